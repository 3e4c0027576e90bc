/*
 * Hosts the main screen: a bottom tab bar that switches among four fragments sharing one
 * container, plus background checks tied to the activity lifecycle. onCreate loads the account
 * from the first AppInfo row, registers a local broadcast receiver, schedules an update check and
 * requests the from list through WebService; its OnWebJids callback then chains a blacklist
 * request. onStart and onResume register an accelerometer listener, and a strong shake jumps to
 * the guard tab. onPause saves a verify time that onResume compares with the clock to decide
 * whether a gesture unlock is needed. A static handler and a worker thread share the static
 * username, jid and preferences to flag unread messages.
 */
package cn.fennenia.iot.ui;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.handler.IBroadcastHandler;
import cn.fennenia.iot.model.AppInfo;
import cn.fennenia.iot.model.Controller;
import cn.fennenia.iot.model.MsgMark;
import cn.fennenia.iot.model.User;
import cn.fennenia.iot.receiver.MessageReceiver;
import cn.fennenia.iot.service.GetuiService;
import cn.fennenia.iot.service.IotService;
import cn.fennenia.iot.service.PushService;
import cn.fennenia.iot.system.ActivitysManager;
import cn.fennenia.iot.system.GSEncryptionAndDecryption;
import cn.fennenia.iot.system.GSIOTAPI;
import cn.fennenia.iot.system.GSVoiceRecgnizer;
import cn.fennenia.iot.system.IotControllerManager;
import cn.fennenia.iot.system.MessageParser;
import cn.fennenia.iot.system.UpdateManager;
import cn.fennenia.iot.system.WebListener;
import cn.fennenia.iot.system.WebService;
import cn.fennenia.iot.util.CustomToastUtil;
import cn.fennenia.iot.util.GSUtil;
import cn.fennenia.iot.util.SqlManager;
import cn.fennenia.iot.widgets.CustomDialog;
import cn.fennenia.iot.xmpp.IotChange;

import com.igexin.sdk.PushManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.litepal.crud.DataSupport;
import org.xmlpull.v1.XmlPullParserException;

/**
 * @Title Watchmen 首页活动
 */
public class WatchmenIndexActivity extends FragmentActivity implements
		View.OnClickListener, WatchmenGuardFragment.bottomMenuListener,
		SensorEventListener, IBroadcastHandler, CustomDialog.LeaveDialogListener,
		WebListener {

	// 用于保存Fragment的标记引用
	private static final String[] FRAGMENT_TAG = { "indexfrag", "guardfrag",
			"healthyfrag", "settingfrag" };
	// 底部菜单
	private LinearLayout ll_bottom_menu;
	// 底部菜单Fragment
	private Fragment indexFragment, guardFragment, SettingFragment,
			healthyFragment;
	// 底部菜单控件
	private TextView mIndexTxt, mGuardTxt, mHealthyTxt, mSettingTxt;
	// 是否摇动标记
	private boolean isShake = false;
	// 双击退出标记
	private long exitTime = 0;
	// 当前选中的标签
	private int mselect = 0;
	// 是否检测消息标记
	private boolean toCheckMessage = true;
	// 是否已读消息标记
	private boolean hasRead = false;

	// 验证数据
	private static String username, jid;
	// 密码
	private String password;
	// SharedPreferences 用于存储设置信息
	private static SharedPreferences gssetting;
	/**
	 * Static so the static msghandler can reach it; onPause hides and nulls it and onResume
	 * recreates it, so a message found while paused pops no toast.
	 */
	private static CustomToastUtil mToastUtil;

	// 传感器管理器
	private SensorManager mSensorManager;
	// 传感器
	private Sensor mAccelerometerSensor;
	// x,y,z轴数据，上次更新时间和更新周期
	float mLastX, mLastY, mLastZ;
	long mLastUpdateTime;
	static final int UPDATE_INTERVAL = 100;

	// 广播处理器
	private MessageReceiver receiver;
	// 用户信息数据库处理
	private AppInfo appInfo;
	// 自定义提示对话框
	private CustomDialog customdialog;
	// 控制器信息数据库处理
	private Controller controller;

	/**
	 * Created in onCreate with this activity as its listener; getJidList sets the method on it
	 * before each request, and list results come back through OnWebJids.
	 */
	private WebService wservice;

	// 摇晃阈值
	public int shakeThreshold = 4000;

	/**
	 * 消息处理器，有新消息时记录并弹出提示
	 */
	static Handler msghandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// What 1 is sent by getMessageThread when the server holds a message newer than the
			// stored mark.
			switch (msg.what) {
			case 1:
				// Clearing checkMessageInRange stops onResume from starting further polls, and
				// hasRead false makes the next onResume pop the toast again.
				gssetting.edit().putBoolean("checkMessageInRange", false)
						.commit();
				gssetting.edit().putBoolean("hasRead", false).commit();
				ContentValues values = new ContentValues();
				values.put("lastmsgjid", jid);
				// Records the current jid on the AppInfo row with id 1.
				DataSupport.update(AppInfo.class, values, 1);

				if (mToastUtil != null) {
					mToastUtil.popToast("");
				}

				break;

			default:
				break;
			}
		};
	};

	/**
	 * Fetches one message for the current jid and username, parses the XML reply into maps, and
	 * posts what 1 to msghandler when no mark is stored for this user and jid, or the parsed id
	 * exceeds the stored start id.
	 */
	private static class getMessageThread extends Thread {
		@Override
		public void run() {
			try {
				URL url = new URL(
						"https://api.iot.example/message.ashx?jid="
								+ jid
								+ "&count=1&flag=2&startid=\"\"&order=1&tojid="
								+ username + "@iot.example");
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				// Six-second connect and read limits keep this worker thread from waiting
				// indefinitely on a slow server.
				conn.setConnectTimeout(6 * 1000);
				conn.setReadTimeout(6 * 1000);

				List<HashMap<String, String>> HashMaps;
				InputStream inStream = null;
				try {
					inStream = conn.getInputStream();
					HashMaps = MessageParser.parseXml(inStream);
				} finally {
					// The stream is closed and the connection released even if parsing throws; the
					// exception then reaches the outer catch.
					if (inStream != null) {
						inStream.close();
					}
					conn.disconnect();
				}

				// The id is read from the fourth map, so at least four maps must be parsed; with
				// fewer, nothing is signalled. Example: five maps whose fourth has id 42 against a
				// stored start id of 40 post what 1; a start id of 42 posts nothing.
				if (HashMaps != null && HashMaps.size() > 3) {
					// A missing or non-numeric id makes parseInt throw, which lands in the outer
					// catch and drops this poll.
					int msgid = Integer.parseInt(HashMaps.get(3).get("id"));
					List<MsgMark> msgMarks = DataSupport.where(
							"username=? and mjid=?",
							username + "@iot.example", jid).find(MsgMark.class);
					if (msgMarks.size() == 0) {
						msghandler.sendEmptyMessage(1);
					} else {
						if (msgid > msgMarks.get(0).getStartid()) {
							msghandler.sendEmptyMessage(1);
						}
					}
				}
			} catch (Exception e) {
				// Any network, parse or database failure is only printed; no message is posted,
				// and the next onResume may poll again.
				e.printStackTrace();
			}

		}
	}

	/**
	 * Holds the delayed shake reset and update check; setHandler can replace it. Messages sent
	 * with sendEmptyMessage only do something if a replacement handler handles them.
	 */
	Handler handler = new Handler();
	/**
	 * Posted three seconds after a shake. Clearing isShake lets the next shake register, and the
	 * guard fragment's arguments get the same flag.
	 */
	Runnable runnable = new Runnable() {

		@Override
		public void run() {
			// 把摇晃标志改回false
			isShake = false;

			if (guardFragment != null) {
				guardFragment.getArguments().putBoolean("shake", isShake);
			}

		}
	};

	/**
	 * Runs three seconds after onCreate and checks for an app update, using this activity as
	 * context.
	 */
	Runnable updateRunnable = new Runnable() {

		@Override
		public void run() {
			UpdateManager updateManager = new UpdateManager(
					WatchmenIndexActivity.this);
			updateManager.checkupdate();
		}
	};

	/**
	 * Queries the controller jids for the stored username and password off the main thread.
	 * onPostExecute then walks the returned list, comparing each entry with the locally stored
	 * controller's jid.
	 */
	private class FindIotTask extends
			AsyncTask<IotControllerManager, Void, GSIOTAPI> {
		public FindIotTask(WatchmenIndexActivity watchmenIndexActivity) {
		}

		@Override
		protected GSIOTAPI doInBackground(IotControllerManager... params) {
			GSIOTAPI gsiotapi = null;
			IotControllerManager iot = params[0];
			// IO or XML errors leave the result null, and onPostExecute then does nothing.
			try {
				gsiotapi = iot.queryIotJid(WatchmenIndexActivity.this,
						username, password);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			}
			return gsiotapi;
		}

		@Override
		protected void onPostExecute(GSIOTAPI result) {
			if (result != null) {
				int errorCode = result.getError();
				// Only these error codes lead to the jid comparison; any other code skips it.
				if (errorCode == 0 || errorCode == 5 || errorCode == 11005) {
					Controller controller = SqlManager.getcontroller();
					if (controller != null) {
						List<String> jids = result.jidlist();
						for (int i = 0; i < jids.size(); i++) {
							if (!controller.getJid().equals(jids.get(i))) {
								continue;
							} else {
								return;
							}
						}
					}
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 设置竖屏
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.watchmen_activity_main);
		// Kept in a static field so the static handler can write flags to it.
		gssetting = getSharedPreferences("gsiot_setting", Context.MODE_PRIVATE);
		// safetoexit starts false and is set true only in the dialog branch of onClick.
		// checkMessageInRange is set true so the first onResume polls for messages.
		gssetting.edit().putBoolean("safetoexit", false).commit();
		gssetting.edit().putBoolean("checkMessageInRange", true).commit();
		// Views are bound here, and initViews also selects the first tab.
		initViews();
		wservice = new WebService();
		// Registers this activity as the WebListener, so OnWebJids receives the results of
		// getJidList.
		wservice.setweb(this);
		FragmentManager fragmentManager = getSupportFragmentManager();
		// After recreation, the fragment manager already holds the tab fragments; looking them up
		// by tag lets later setSelect calls show these instances instead of adding new ones.
		if (savedInstanceState != null) {
			indexFragment = (WatchmenIndexFragment) fragmentManager
					.findFragmentByTag(FRAGMENT_TAG[0]);
			guardFragment = (WatchmenGuardFragment) fragmentManager
					.findFragmentByTag(FRAGMENT_TAG[1]);
			healthyFragment = (WatchmenHealthyFragment) fragmentManager
					.findFragmentByTag(FRAGMENT_TAG[2]);
			SettingFragment = (WatchmenSettingFragment) fragmentManager
					.findFragmentByTag(FRAGMENT_TAG[3]);
		}
		// An AppInfo row must exist. Its jid and username fill the static fields read by the
		// message poll.
		appInfo = DataSupport.findFirst(AppInfo.class);
		jid = appInfo.getJid();
		username = appInfo.getUsername();
		// The receiver passes the sso and change actions to onMessage; onDestroy unregisters it.
		receiver = new MessageReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.fennenia.iot.sso");
		filter.addAction("cn.fennenia.iot.change");
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
				filter);

		// Sets verifytime to 1. onResume treats any nonzero value as a stored time, so on the
		// onResume that follows, with a gesture password set, now minus 1 is far above 60 seconds
		// and the unlock screen opens.
		ContentValues values = new ContentValues();
		values.put("verifytime", 1);
		DataSupport.updateAll(User.class, values, "username=?", username);
		ActivitysManager.addActivity(this);
		// The update check waits three seconds after creation.
		handler.postDelayed(updateRunnable, 3000);
		GSUtil.getVideoServer();
		GSUtil.getTalkServer();
		// Starts a chain: the GetFromList result reaches OnWebJids, which then requests the
		// blacklist.
		getJidList(username, "GetFromList");
		mToastUtil = new CustomToastUtil(this);

		// The password is decrypted and the controller query started only when the user row
		// exists.
		User user = GSUtil.getUser(username);
		if (user != null) {
			password = GSEncryptionAndDecryption.decryptionPassword(user
					.getPassword());
			GSVoiceRecgnizer.setTalkWords();
			IotControllerManager controllerManager = new IotControllerManager();
			new FindIotTask(this).execute(controllerManager);
		}
	}

	/**
	 * 初始化控件
	 */
	private void initViews() {
		mIndexTxt = (TextView) findViewById(R.id.txt_tab_index);
		mGuardTxt = (TextView) findViewById(R.id.txt_tab_guard);
		mHealthyTxt = (TextView) findViewById(R.id.txt_tab_healthy);
		mSettingTxt = (TextView) findViewById(R.id.txt_tab_setting);
		ll_bottom_menu = (LinearLayout) findViewById(R.id.ll_bottom_menu);

		mIndexTxt.setOnClickListener(this);
		mGuardTxt.setOnClickListener(this);
		mHealthyTxt.setOnClickListener(this);
		mSettingTxt.setOnClickListener(this);

		// Selects the first tab so a fragment is visible right after creation.
		setSelect(0);

	}

	@Override
	public void onClick(View v) {
		// Every click, the dialog button included, first resets all four tab icons and colours;
		// setSelect then highlights the chosen tab.
		resetImg();
		switch (v.getId()) {
		case R.id.btn_ok:
			// Sets safetoexit before the login screen starts and every tracked activity is
			// removed.
			gssetting.edit().putBoolean("safetoexit", true).commit();
			// GSUtil.moveLoginInfo runs only when the dialog shows the logged-in-elsewhere
			// message.
			if (customdialog.getMessage() == R.string.loggedinother) {
				GSUtil.moveLoginInfo(username);
			}
			Intent loginintent = new Intent();
			loginintent.setClass(this, LoginActivity.class);
			this.startActivity(loginintent);
			ActivitysManager.removeAllActivity();
			customdialog.dismiss();
			this.finish();
			break;
		case R.id.txt_tab_index:
			setSelect(0);
			// mselect mirrors the visible tab, so onSensorChanged can tell whether the guard tab
			// is already shown.
			mselect = 0;
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		case R.id.txt_tab_guard:
			setSelect(1);
			mselect = 1;
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		case R.id.txt_tab_healthy:
			setSelect(2);
			mselect = 2;
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		case R.id.txt_tab_setting:
			setSelect(3);
			mselect = 3;
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		default:
			break;
		}

	}

	/**
	 * 设置选中控件和Fragment
	 * 
	 * @param i
	 *            选中的编号
	 */
	private void setSelect(int i) {
		// Hides every existing fragment, then adds the chosen one on first use or shows it
		// otherwise, all in one committed transaction. The chosen tab gets its hover icon and
		// highlight colour; callers run resetImg first so the other tabs look unselected.
		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		hideFragment(transaction);
		switch (i) {
		case 0:
			if (indexFragment == null) {
				indexFragment = new WatchmenIndexFragment();
				transaction.add(R.id.container, indexFragment,
						FRAGMENT_TAG[(i)]);
			} else {
				transaction.show(indexFragment);
			}
			Drawable indexdrawable = getResources().getDrawable(
					R.drawable.wm_index_hover);
			// setCompoundDrawables draws with the bounds already set on the drawable, so the
			// bounds are set to its minimum size first.
			indexdrawable.setBounds(0, 0,
					indexdrawable.getMinimumWidth(),
					indexdrawable.getMinimumHeight());
			mIndexTxt.setCompoundDrawables(null, indexdrawable, null, null);
			mIndexTxt.setTextColor(getResources().getColor(
					R.color.NavigationBarTextColor));

			break;
		case 1:
			if (guardFragment == null) {
				guardFragment = new WatchmenGuardFragment();
				// The guard fragment reads the shake flag from its arguments. On later selections
				// the same bundle is updated before the fragment is shown, so it sees the current
				// value.
				Bundle bundle = new Bundle();
				bundle.putBoolean("shake", isShake);
				guardFragment.setArguments(bundle);
				transaction.add(R.id.container, guardFragment, FRAGMENT_TAG[i]);
			} else {
				guardFragment.getArguments().putBoolean("shake", isShake);
				transaction.show(guardFragment);
			}
			Drawable guarddrawable = getResources().getDrawable(
					R.drawable.wm_guard_hover);
			guarddrawable.setBounds(0, 0,
					guarddrawable.getMinimumWidth(),
					guarddrawable.getMinimumHeight());
			mGuardTxt.setCompoundDrawables(null, guarddrawable, null, null);
			mGuardTxt.setTextColor(getResources().getColor(
					R.color.NavigationBarTextColor));
			break;
		case 2:
			if (healthyFragment == null) {
				healthyFragment = new WatchmenHealthyFragment();
				transaction.add(R.id.container, healthyFragment,
						FRAGMENT_TAG[(i)]);
			} else {
				transaction.show(healthyFragment);
			}
			Drawable healthydrawable = getResources().getDrawable(
					R.drawable.wm_healthy_hover);
			healthydrawable.setBounds(0, 0,
					healthydrawable.getMinimumWidth(),
					healthydrawable.getMinimumHeight());
			mHealthyTxt
					.setCompoundDrawables(null, healthydrawable, null, null);
			mHealthyTxt.setTextColor(getResources().getColor(
					R.color.NavigationBarTextColor));
			// What 21 goes to whichever handler is current, so a handler set through setHandler
			// can react to the healthy tab opening.
			handler.sendEmptyMessage(21);
			break;
		case 3:
			if (SettingFragment == null) {
				SettingFragment = new WatchmenSettingFragment();
				transaction.add(R.id.container, SettingFragment,
						FRAGMENT_TAG[(i)]);

			} else {
				transaction.show(SettingFragment);
			}
			Drawable settingdrawable = getResources().getDrawable(
					R.drawable.wm_setting_hover);
			settingdrawable.setBounds(0, 0,
					settingdrawable.getMinimumWidth(),
					settingdrawable.getMinimumHeight());
			mSettingTxt
					.setCompoundDrawables(null, settingdrawable, null, null);
			mSettingTxt.setTextColor(getResources().getColor(
					R.color.NavigationBarTextColor));
			break;
		}
		transaction.commit();

	}

	/**
	 * 隐藏所有Fragment
	 * 
	 * @param transaction
	 */
	private void hideFragment(FragmentTransaction transaction) {
		// Null fragments were never added, so only created ones are hidden.
		if (indexFragment != null) {
			transaction.hide(indexFragment);
		}
		if (guardFragment != null) {
			transaction.hide(guardFragment);
		}
		if (healthyFragment != null) {
			transaction.hide(healthyFragment);
		}
		if (SettingFragment != null) {
			transaction.hide(SettingFragment);
		}
	}

	/**
	 * 重置查看块的按钮图片
	 */
	private void resetImg() {
		// Loads the normal icons, with bounds, and the normal text colour for all four tabs,
		// undoing any highlight from setSelect.
		Drawable indexdrawable = getResources().getDrawable(
				R.drawable.wm_index);
		Drawable guarddrawable = getResources().getDrawable(
				R.drawable.wm_guard);
		Drawable healthydrawable = getResources().getDrawable(
				R.drawable.wm_healthy);
		Drawable settingdrawable = getResources().getDrawable(
				R.drawable.wm_setting);
		indexdrawable.setBounds(0, 0, indexdrawable.getMinimumWidth(),
				indexdrawable.getMinimumHeight());
		guarddrawable.setBounds(0, 0, guarddrawable.getMinimumWidth(),
				guarddrawable.getMinimumHeight());
		healthydrawable.setBounds(0, 0,
				healthydrawable.getMinimumWidth(),
				healthydrawable.getMinimumHeight());
		settingdrawable.setBounds(0, 0, settingdrawable.getMinimumWidth(),
				settingdrawable.getMinimumHeight());
		mIndexTxt.setCompoundDrawables(null, indexdrawable, null, null);
		mGuardTxt.setCompoundDrawables(null, guarddrawable, null, null);
		mHealthyTxt.setCompoundDrawables(null, healthydrawable, null, null);
		mSettingTxt.setCompoundDrawables(null, settingdrawable, null, null);

		mIndexTxt.setTextColor(getResources().getColor(
				R.color.index_tab_textcolor));
		mGuardTxt.setTextColor(getResources().getColor(
				R.color.index_tab_textcolor));
		mHealthyTxt.setTextColor(getResources().getColor(
				R.color.index_tab_textcolor));
		mSettingTxt.setTextColor(getResources().getColor(
				R.color.index_tab_textcolor));
	}

	/**
	 * 显示底部导航
	 */
	@Override
	public void showTabMenu() {
		ll_bottom_menu.setVisibility(View.VISIBLE);
	}

	/**
	 * 隐藏底部导航
	 */
	@Override
	public void hideTabMenu() {
		// GONE also removes the menu from layout, unlike INVISIBLE.
		ll_bottom_menu.setVisibility(View.GONE);
	}

	@Override
	protected void onPause() {
		// Saves the current time as verifytime for the user SqlManager returns; onResume compares
		// it with the clock.
		String username = SqlManager.getUserName();
		updateVT(username);
		if (mToastUtil != null) {
			mToastUtil.hideToast();
			mToastUtil = null;
		}
		// The listener is registered in onStart and onResume.
		if (mSensorManager != null)
			mSensorManager.unregisterListener(this);
		super.onPause();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registers here and again in onResume, while onPause unregisters. On a device without an
		// accelerometer the sensor stays null and no listener is added.
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		if (mSensorManager != null) {
			mAccelerometerSensor = mSensorManager
					.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			if (mAccelerometerSensor != null) {
				mSensorManager.registerListener(this, mAccelerometerSensor,
						SensorManager.SENSOR_DELAY_UI);
			}
		}

	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		int sensorType = event.sensor.getType();
		if (sensorType == Sensor.TYPE_ACCELEROMETER) {
			// 获得x,y,z坐标
			float x = event.values[0];
			float y = event.values[1];
			float z = event.values[2];
			// Any single axis beyond 17 m/s² counts as a shake. Gravity alone gives about 9.8 on
			// one axis, so a device at rest does not trigger it. Example: x=3, y=18, z=9 qualifies
			// through y.
			if (Math.abs(x) > 17 || Math.abs(y) > 17 || Math.abs(z) > 17) {
				// 用于防止进入摇动模式就跳转回来.
				if (isShake) {
					return;
				}
				isShake = true;
				// 当摇动手机时，如果当前已是守护项则通知处理器，
				// 否则切换到守护项
				if (mselect == 1) {
					// Already on the guard tab: what 1 goes to the current handler instead of
					// switching tabs.
					handler.sendEmptyMessage(1);
				} else {
					// resetImg runs before setSelect so that only the guard tab ends up
					// highlighted.
					resetImg();
					setSelect(1);
					mselect = 1;
				}
				// 延迟三秒，把摇晃标志改回false
				handler.postDelayed(runnable, 3000);
			}
			
		}

	}

	/**
	 * Accuracy changes need no action.
	 */
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	/**
	 * 消息处理器，处理界面展示
	 * 
	 * @param handler
	 */
	public void setHandler(Handler handler) {
		// Replaces the handler used for shake notices, the healthy-tab message and later delayed
		// runnables; runnables already posted stay queued on the old handler.
		this.handler = handler;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Each time focus is gained, the portrait size, the swapped landscape size and the status
		// bar height (the top of the visible frame) are written to AppInfo row 1. Example:
		// 1080x1920 stores phonew 1080, phoneh 1920, lan_phonew 1920, lan_phoneh 1080.
		if (hasFocus) {
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			int phonewidth = dm.widthPixels;
			int phoneheight = dm.heightPixels;
			// 获得状态栏高度
			Rect frame = new Rect();
			getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
			int statusBarHeight = frame.top;
			ContentValues values = new ContentValues();
			values.put("phoneh", phoneheight);
			values.put("phonew", phonewidth);
			values.put("lan_phoneh", phonewidth);
			values.put("lan_phonew", phoneheight);
			values.put("statusBarHeight", statusBarHeight);
			DataSupport.update(AppInfo.class, values, 1);
		}
	}

	@Override
	public void onMessage(Intent intent) {
		String action = intent.getAction();
		if ("cn.fennenia.iot.sso".equals(action)) {
			// Missing dialog extras fall back to the hints title and the logged-in-elsewhere
			// message.
			int title_resid = intent.getIntExtra("dialog_title", 0);
			if (title_resid == 0) {
				title_resid = R.string.hints;
			}
			int msg_resid = intent.getIntExtra("dialog_msg", 0);
			if (msg_resid == 0) {
				msg_resid = R.string.loggedinother;
			}
			// The dialog is built once and reused, so later broadcasts show it again with its
			// first title and message.
			if (customdialog == null) {
				customdialog = new CustomDialog(this, title_resid, msg_resid,
						this);
				// Not cancelable, so the back key does not dismiss it.
				customdialog.setCancelable(false);
			}

			customdialog.show();
		} else if ("cn.fennenia.iot.change".equals(action)) {
			IotChange change = intent
					.getParcelableExtra("change");
			String msgid = intent.getStringExtra("msgid");
			// Only msgids starting with indexActivity, the prefix of the ordername sent in
			// onResume, update hasUpdate. It is true when the reported cfg differs from the cfg of
			// the controller loaded in onResume.
			if (msgid.startsWith("indexActivity")) {
				String cfg = controller.getCfg();
				if (!change.getCfg().equals(cfg)) {
					gssetting.edit().putBoolean("hasUpdate", true).commit();
				} else {
					gssetting.edit().putBoolean("hasUpdate", false).commit();
				}
			}
		}
	}

	/**
	 * Fragments implementing this receive every touch the activity gets, through
	 * dispatchTouchEvent.
	 */
	public interface FragmentTouchListener {
		public boolean onTouchEvent(MotionEvent event);
	}

	@Override
	protected void onDestroy() {
		// Removes the receiver registered in onCreate and clears the reference, so a second pass
		// skips this step.
		if (receiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
			receiver = null;
		}
		if (mToastUtil != null) {
			mToastUtil.hideToast();
		}
		ActivitysManager.removeActivity(this);
		super.onDestroy();
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		// Registers again only if onStart found an accelerometer.
		if (mSensorManager != null && mAccelerometerSensor != null) {
			mSensorManager.registerListener(this, mAccelerometerSensor,
					SensorManager.SENSOR_DELAY_UI);
		}
		// The controller is cached here for the cfg comparison in onMessage.
		controller = SqlManager.getcontroller();
		// Sends IotService a change request tagged indexActivity_deviceChange.
		Intent indexIntent = new Intent(this, IotService.class);
		indexIntent.setAction("cn.fennenia.iot.change");
		indexIntent.putExtra("ordername",
				"indexActivity_deviceChange");
		startService(indexIntent);
		if (mToastUtil == null) {
			mToastUtil = new CustomToastUtil(this);
		}
		PushManager.getInstance().initialize(
				this.getApplicationContext(),
				PushService.class);
		PushManager.getInstance().registerPushIntentService(
				this.getApplicationContext(),
				GetuiService.class);
		// These flags, written by onCreate and msghandler, decide below whether to poll and
		// whether to pop the toast.
		toCheckMessage = gssetting.getBoolean("checkMessageInRange", true);
		hasRead = gssetting.getBoolean("hasRead", false);
		appInfo = DataSupport.findFirst(AppInfo.class);
		jid = appInfo.getJid();
		username = appInfo.getUsername();

		List<User> users = DataSupport.where("username=?", username).find(
				User.class);

		// verifytime stays 0 when no user row exists, which skips the timeout checks.
		long verifytime = 0, unixtime = 0;
		String gpwd = "";
		try {
			unixtime = GSUtil.NowUnixTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		if (users.size() > 0) {
			// Seconds as written by updateVT, or the 1 set in onCreate; a non-numeric stored value
			// makes parseInt throw.
			verifytime = Integer.parseInt(users.get(0).getVerifytime());
			gpwd = users.get(0).getGesturepwd();
			password = GSEncryptionAndDecryption.decryptionPassword(users.get(0).getPassword());
		}

		if (verifytime != 0) {
			// After 60 seconds or more away, a user with a gesture password is sent to the unlock
			// screen with request code 101, and the rest of onResume is skipped, including the
			// poll. Example: paused at 1000 and resumed at 1075 gives 75, which opens the unlock
			// screen.
			if (unixtime - verifytime >= 60) {
				if (gpwd != null && !gpwd.equals("")) {
					Intent intent2 = new Intent(this,
							UnlockGesturePasswordActivity.class);
					intent2.putExtra("timeout", true);
					this.startActivityForResult(intent2, 101);
					return;
				}
			}
			// Reached only when no gesture password applies or under 60 seconds passed. At 300
			// seconds or more, verifynum is reset to 5; example: 400 seconds with no gesture
			// password resets it.
			if (unixtime - verifytime >= 5 * 60) {
				ContentValues values = new ContentValues();
				values.put("verifynum", 5);
				DataSupport.updateAll(User.class, values, "username=?",
						username);
			}
		}

		// Polls only while the in-range flag is still true; msghandler clears it once a newer
		// message is found.
		if (toCheckMessage) {
			new getMessageThread().start();
		}
		// hideToast runs first so the toast is popped afresh.
		if (!hasRead) {
			mToastUtil.hideToast();
			mToastUtil.popToast("");
		}

	}

	private void updateVT(String username) {
		// A null username skips the write. If reading the clock fails, 0 is stored, which onResume
		// treats as no stored time.
		if (username != null) {
			long unixtime = 0;
			try {
				unixtime = GSUtil.NowUnixTime();
			} catch (ParseException e) {
				e.printStackTrace();
			}
			ContentValues values = new ContentValues();
			values.put("verifytime", unixtime);
			DataSupport
					.updateAll(User.class, values, "username=?", username);
		}
	}

	// 网络请求结果回调
	@Override
	public void OnResult(String method, int code) {

	}

	@Override
	public void OnWebUserState(int mod) {

	}

	@Override
	public void OnWebJids(String method, List<String> jids) {
		// Results are applied only if the user row exists. A GetFromList result first requests the
		// Blacklist and then stores its list; a Blacklist result only stores its list, which ends
		// the chain.
		User user = GSUtil.getUser(appInfo.getUsername());
		if (user != null) {
			if (method.equals("Blacklist")) {
				GSUtil.updateBlacklist(jids, user);
			} else if (method.equals("GetFromList")) {
				getJidList(appInfo.getUsername(), "Blacklist");
				GSUtil.updateFromlist(jids, user);
			}

		}

	}

	@Override
	public void OnWebEmpower(List<HashMap<String, String>> empowers) {

	}

	/**
	 * 获取jid列表
	 */
	private void getJidList(String userName, String method) {
		// Takes the first user row with this name, so one must exist. Its decrypted password goes
		// out with the username and device id, and only a Blacklist request adds opt=get.
		String password = DataSupport
				.where("username=?", userName).find(User.class).get(0)
				.getPassword();
		password = GSEncryptionAndDecryption.decryptionPassword(password);
		HashMap<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("username", userName);
		paramMap.put("password", password);
		if (method.equals("Blacklist")) {
			paramMap.put("opt", "get");
		}
		paramMap.put("devtoken",
				GSUtil.getUniversalID(getApplicationContext()));
		// OnWebJids branches on the method name it receives with the reply.
		wservice.setMethod(method);
		wservice.request(paramMap);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean exit = false;
		// Back is always consumed and routed to exit; other keys get the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit();
			exit = true;
		} else {
			exit = super.onKeyDown(keyCode, event);
		}
		return exit;
	}

	/**
	 * 退出
	 */
	private void exit() {
		// A second back press within one second finishes the activity; otherwise a hint toast
		// shows and the time is recorded. Example: presses at 5000 and 5600 ms finish, while 5000
		// and 6200 show the hint again.
		if ((System.currentTimeMillis() - exitTime) > 1000) {
			GSUtil.showToast(this, null, R.string.clickagaintoexit,
					2, 0);
			exitTime = System.currentTimeMillis();
		} else {
			this.finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Defers to the superclass only; result 101 from the unlock screen gets no extra handling
		// here.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * add allows duplicates, so a listener registered twice sees each event twice; remove drops
	 * one occurrence per call.
	 */
	ArrayList<FragmentTouchListener> mFragmentTouchListeners = new ArrayList<FragmentTouchListener>();

	public void registerFragmentTouchListener(FragmentTouchListener listener) {
		mFragmentTouchListeners.add(listener);
	}

	public void unRegisterFragmentTouchListener(FragmentTouchListener listener) {
		mFragmentTouchListeners.remove(listener);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every registered listener sees each event before normal dispatch, and its return value
		// is ignored, so a listener cannot consume the event.
		for (FragmentTouchListener listener : mFragmentTouchListeners) {
			listener.onTouchEvent(ev);
		}
		return super.dispatchTouchEvent(ev);
	}
}
