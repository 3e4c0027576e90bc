/*
 * Shows a screen with only a back button and listens for "cn.fennenia.iot.sso" local broadcasts.
 * Each such broadcast shows a non-cancelable dialog; its OK button marks "safetoexit" in
 * gssetting, moves the stored login info when the message is loggedinother, opens LoginActivity
 * and removes all tracked activities. localBroadcastManager, gssetting and base_appInfo come from
 * BaseActivity.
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

public class FriendActivity extends BaseActivity implements View.OnClickListener{
	private TextView back;
	private CustomDialog customdialog;
	private MessageReceiver receiver;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.layout_friend);
		super.onCreate(savedInstanceState);
		back = (TextView) findViewById(R.id.back);
		back.setOnClickListener(this);
		
		receiver = new MessageReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.fennenia.iot.sso");
		localBroadcastManager.registerReceiver(receiver, filter);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		// btn_ok belongs to the dialog, which was given this activity as its click listener.
		case R.id.btn_ok:
			gssetting.edit().putBoolean("safetoexit", true).commit();
			// The stored login info is moved only when the dialog shows the loggedinother message.
			if(customdialog.getMessage()==R.string.loggedinother){
				GSUtil.moveLoginInfo(base_appInfo.getUsername());
			}
			Intent loginintent = new Intent();
			loginintent.setClass(this, LoginActivity.class);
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
			// A missing or 0 extra falls back to the hints title and the loggedinother message.
			int title_resid=intent.getIntExtra("dialog_title", 0);
			if(title_resid==0) title_resid=R.string.hints;
			int msg_resid=intent.getIntExtra("dialog_msg", 0);
			if(msg_resid==0) msg_resid=R.string.loggedinother;
			// The dialog is built once; later broadcasts show it again with its first title and
			// message.
			if (customdialog == null) {
				customdialog = new CustomDialog(FriendActivity.this,title_resid, msg_resid, FriendActivity.this);
				customdialog.setCancelable(false);
			}
			customdialog.show();
		}
	}
	@Override
	protected void onDestroy() {
		if (receiver != null) {
			localBroadcastManager.unregisterReceiver(receiver);
			receiver = null;
		}
		super.onDestroy();
	}
}
