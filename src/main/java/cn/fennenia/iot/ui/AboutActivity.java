/*
 * Shows the app version, opens the help and statement screens, and reacts to the single-sign-on
 * broadcast with a modal dialog whose confirm button sends the user back to login. onCreate
 * registers a MessageReceiver for that action and onDestroy unregisters it; onMessage builds and
 * shows the dialog. The activity also adds itself to ActivitysManager, so the confirm path can
 * remove every tracked activity.
 */
package cn.fennenia.iot.ui;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.receiver.MessageReceiver;
import cn.fennenia.iot.system.ActivitysManager;
import cn.fennenia.iot.util.GSUtil;
import cn.fennenia.iot.widgets.CustomDialog;

/*
 * 关于：版本号，帮助，免责声明
 * */
public class AboutActivity extends BaseActivity implements View.OnClickListener {
	private TextView back, versionName;
	private View help, statement;
	private CustomDialog customdialog;
	private MessageReceiver receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.about);
		super.onCreate(savedInstanceState);
		back = (TextView) findViewById(R.id.back);
		versionName = (TextView) findViewById(R.id.versionName);
		help = findViewById(R.id.help);
		statement = findViewById(R.id.statement);
		back.setOnClickListener(this);
		help.setOnClickListener(this);
		statement.setOnClickListener(this);
		// 当前版本
		try {
			// versionName is read from the installed package; if the lookup fails, the label keeps
			// its layout text.
			String name = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			versionName.setText(getString(R.string.version) + " " + name);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		receiver = new MessageReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.fennenia.iot.sso");
		localBroadcastManager.registerReceiver(receiver, filter);
		ActivitysManager.addActivity(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.help:
			startActivity(new Intent(this, HelpActivity.class));
			break;
		case R.id.statement:
			startActivity(new Intent(this, StatementActivity.class));
			break;
		case R.id.btn_ok:
			// commit writes synchronously, so the flag is stored before the activities are torn
			// down.
			gssetting.edit().putBoolean("safetoexit", true).commit();
			// Login info is moved only when the dialog shows the logged-in-elsewhere message, not
			// for other messages that came with the broadcast.
			if (customdialog.getMessage() == R.string.loggedinother) {
				GSUtil.moveLoginInfo(base_appInfo.getUsername());
			}
			Intent loginintent = new Intent();
			loginintent.setClass(AboutActivity.this, LoginActivity.class);
			startActivity(loginintent);
			// After login is started every tracked activity is removed, and the dialog is
			// dismissed before this activity finishes.
			ActivitysManager.removeAllActivity();
			customdialog.dismiss();
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onMessage(Intent intent) {
		if (intent.getAction().equals("cn.fennenia.iot.sso")) {
			int title_resid = intent.getIntExtra("dialog_title", 0);
			// An extra of 0 means it is absent, so the title falls back to hints and the message
			// to logged-in-elsewhere.
			if (title_resid == 0)
				title_resid = R.string.hints;
			int msg_resid = intent.getIntExtra("dialog_msg", 0);
			if (msg_resid == 0)
				msg_resid = R.string.loggedinother;

			// The dialog is built once; later broadcasts only show it again, keeping the title and
			// message of the first.
			if (null == customdialog) {
				customdialog = new CustomDialog(this, title_resid,
						msg_resid, this);
				// Not cancelable, so the confirm button is the only way out of the dialog.
				customdialog.setCancelable(false);
			}
			customdialog.show();
		}
	}

	@Override
	protected void onDestroy() {
		if (null != receiver) {
			localBroadcastManager.unregisterReceiver(receiver);
			receiver = null;
		}
		ActivitysManager.removeActivity(this);
		super.onDestroy();
	}
}
