/*
 * Lets the user pick one of four header colour schemes. On create it reads the user's skintype
 * from LitePal, defaulting to 1 when no row exists, and shows the matching check mark and header
 * colour. Each tap on a colour row updates the check marks and header at once and passes its code
 * to SkinManager.setskin. An sso broadcast shows a blocking dialog whose OK returns to login.
 */
package cn.fennenia.iot.ui;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.model.User;
import cn.fennenia.iot.receiver.MessageReceiver;
import cn.fennenia.iot.system.ActivitysManager;
import cn.fennenia.iot.system.SkinManager;
import cn.fennenia.iot.util.GSUtil;
import cn.fennenia.iot.widgets.CustomDialog;

import java.util.List;

import org.litepal.crud.DataSupport;

/**
 * 程序换肤设置界面
 * */
public class SkinActivity extends BaseActivity implements View.OnClickListener {
	private TextView back;
	private RelativeLayout blue, black,red,green;
	private ImageView blue_ck, black_ck,red_ck,white_ck;
	private LinearLayout headbg;
	/**
	 * SkinCode is the last code picked on this screen; code is the one loaded on create.
	 */
	private int SkinCode,code;
	private CustomDialog customdialog;
	private MessageReceiver receiver;
	private SkinManager mManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.layout_skin);
		super.onCreate(savedInstanceState);
		initViews();
		List<User> musers = DataSupport.where("username=?",base_appInfo.getUsername()).find(User.class);
		if(musers.size() > 0){
			code = musers.get(0).getSkintype();
		}else
			code = 1;
		// Codes map 0 to blue, 1 to black, 2 to red and 3 to blue_green, marked by white_ck; any
		// other value leaves every check mark in its layout state and the header background
		// unchanged.
		if (code == 0) {
			blue_ck.setVisibility(View.VISIBLE);
			headbg.setBackgroundResource(R.color.skin_blue);
		} else if (code == 1) {
			black_ck.setVisibility(View.VISIBLE);
			headbg.setBackgroundResource(R.color.skin_black);
		}else if(code == 2){
			red_ck.setVisibility(View.VISIBLE);
			headbg.setBackgroundResource(R.color.skin_red);
		}else if(code == 3){
			white_ck.setVisibility(View.VISIBLE);
			headbg.setBackgroundResource(R.color.blue_green);
		}
		
		// Created after the initial display, so showing the saved skin does not call setskin.
		mManager = new SkinManager(this);
		receiver = new MessageReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.fennenia.iot.sso");
		localBroadcastManager.registerReceiver(receiver, filter);
	}

	private void initViews() {
		back = (TextView) findViewById(R.id.back);
		blue = (RelativeLayout) findViewById(R.id.blue);
		blue_ck = (ImageView) findViewById(R.id.blue_check);
		red = (RelativeLayout) findViewById(R.id.red);
		red_ck = (ImageView) findViewById(R.id.red_check);
		black = (RelativeLayout) findViewById(R.id.black);
		black_ck = (ImageView) findViewById(R.id.black_check);
		green = (RelativeLayout) findViewById(R.id.Green);
		white_ck = (ImageView) findViewById(R.id.white_check);
		headbg = (LinearLayout) findViewById(R.id.head_bg);
		back.setOnClickListener(this);
		blue.setOnClickListener(this);
		red.setOnClickListener(this);
		black.setOnClickListener(this);
		green.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.btn_ok:
			// OK on the sso dialog marks the exit as intended, moves saved login info aside only
			// for the logged-in-elsewhere message, then clears tracked activities and opens login.
			gssetting.edit().putBoolean("safetoexit", true).commit();
			if (customdialog.getMessage() == R.string.loggedinother) {
				GSUtil.moveLoginInfo(base_appInfo.getUsername());
			}
			Intent loginintent = new Intent();
			loginintent.setClass(SkinActivity.this, LoginActivity.class);
			startActivity(loginintent);
			ActivitysManager.removeAllActivity();
			customdialog.dismiss();
			finish();
			break;
		case R.id.blue:
			// Each colour case shows its own check mark and hides the other three, so exactly one
			// stays visible, then saves the code through SkinManager.
			blue_ck.setVisibility(View.VISIBLE);
			headbg.setBackgroundResource(R.color.skin_blue);
			black_ck.setVisibility(View.GONE);
			red_ck.setVisibility(View.GONE);
			white_ck.setVisibility(View.GONE);
			SkinCode = 0;
			mManager.setskin(SkinCode);
			break;
		case R.id.black:
			black_ck.setVisibility(View.VISIBLE);
			headbg.setBackgroundResource(R.color.skin_black);
			blue_ck.setVisibility(View.GONE);
			red_ck.setVisibility(View.GONE);
			white_ck.setVisibility(View.GONE);
			SkinCode = 1;
			mManager.setskin(SkinCode);
			break;
		case R.id.red:
			red_ck.setVisibility(View.VISIBLE);
			headbg.setBackgroundResource(R.color.skin_red);
			black_ck.setVisibility(View.GONE);
			blue_ck.setVisibility(View.GONE);
			white_ck.setVisibility(View.GONE);
			SkinCode = 2;
			mManager.setskin(SkinCode);
			break;
		case R.id.Green:
			white_ck.setVisibility(View.VISIBLE);
			headbg.setBackgroundResource(R.color.blue_green);
			black_ck.setVisibility(View.GONE);
			red_ck.setVisibility(View.GONE);
			blue_ck.setVisibility(View.GONE);
			SkinCode = 3;
			mManager.setskin(SkinCode);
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

			// Built once; later broadcasts reuse the first dialog's title and text.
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
		// Unregisters the receiver registered in onCreate so no broadcast reaches a destroyed
		// screen.
		if (null != receiver) {
			localBroadcastManager.unregisterReceiver(receiver);
			receiver = null;
		}
		super.onDestroy();
	}
}
