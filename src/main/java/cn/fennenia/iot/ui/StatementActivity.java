/*
 * Shows a static statement page with a back button, and listens for sso broadcasts to show a
 * blocking dialog whose OK clears all tracked activities and opens the login screen.
 */
package cn.fennenia.iot.ui;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.receiver.MessageReceiver;
import cn.fennenia.iot.system.ActivitysManager;
import cn.fennenia.iot.util.GSUtil;
import cn.fennenia.iot.widgets.CustomDialog;

/*
 * 免责声明
 * */
public class StatementActivity extends BaseActivity implements View.OnClickListener {
	private TextView back;
	private CustomDialog customdialog;
	private MessageReceiver receiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.statement);
		super.onCreate(savedInstanceState);
		back = (TextView) findViewById(R.id.back);
		back.setOnClickListener(this);
		receiver = new MessageReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.fennenia.iot.sso");
		// Registered here and unregistered in onDestroy, so only sso broadcasts arriving while
		// this activity exists reach onMessage.
		localBroadcastManager.registerReceiver(receiver, filter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.btn_ok:
			// Marks the exit as intended and moves saved login info aside only for the
			// logged-in-elsewhere message before switching to login.
			gssetting.edit().putBoolean("safetoexit", true).commit();
			if (customdialog.getMessage() == R.string.loggedinother) {
				GSUtil.moveLoginInfo(base_appInfo.getUsername());
			}
			Intent loginintent = new Intent();
			loginintent.setClass(StatementActivity.this, LoginActivity.class);
			startActivity(loginintent);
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
			// A missing extra reads as 0 and falls back to the hints title or the
			// logged-in-elsewhere message.
			int title_resid = intent.getIntExtra("dialog_title", 0);
			if (title_resid == 0)
				title_resid = R.string.hints;
			int msg_resid = intent.getIntExtra("dialog_msg", 0);
			if (msg_resid == 0)
				msg_resid = R.string.loggedinother;

			// Created once; later broadcasts reuse the first dialog's title and text.
			if (null == customdialog) {
				customdialog = new CustomDialog(this, title_resid,
						msg_resid, this);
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
		super.onDestroy();
	}
}
