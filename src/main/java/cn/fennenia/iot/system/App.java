package cn.fennenia.iot.system;

import android.app.Application;

import org.litepal.LitePal;

/**
 * 应用程序类（清单中的application）：初始化LitePal数据库，持有手势密码工具
 */
public class App extends Application {
	private static App instance;
	private LockPatternUtils mLockPatternUtils;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		LitePal.initialize(this);
		mLockPatternUtils = new LockPatternUtils();
		// the app's folder on the card: screens make only their own level below it (gsiot/<user>/<jid>/)
		new java.io.File(android.os.Environment.getExternalStorageDirectory() + "/gsiot/").mkdir();
	}

	public static App getInstance() {
		return instance;
	}

	public LockPatternUtils getLockPatternUtils() {
		return mLockPatternUtils;
	}
}
