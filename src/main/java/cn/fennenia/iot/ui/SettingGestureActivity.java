/*
 * Screen for turning the app's gesture lock on or off and for clearing a gesture. The switch and
 * reset button mirror whether the logged-in user's LitePal row has a non-empty gesturepwd, re-read
 * on every resume. Toggling the switch never changes that value itself; it opens the
 * pattern-creation or unlock screen instead. The reset path clears the gesture only after the
 * login password typed into a dialog matches the stored one, and an sso broadcast shows a blocking
 * dialog whose OK returns to login.
 */
package cn.fennenia.iot.ui;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.model.User;
import cn.fennenia.iot.receiver.MessageReceiver;
import cn.fennenia.iot.system.ActivitysManager;
import cn.fennenia.iot.system.EncodeHelper;
import cn.fennenia.iot.system.GSEncryptionAndDecryption;
import cn.fennenia.iot.util.GSUtil;
import cn.fennenia.iot.widgets.CustomDialog;
import cn.fennenia.iot.widgets.SwitchButton;

import java.util.List;

import org.litepal.crud.DataSupport;

/**
 * 程序手势密码设置界面
 * */
public class SettingGestureActivity extends BaseActivity implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	private TextView back, reset;
	private SwitchButton switchbtn;
	private CustomDialog customdialog;
	private MessageReceiver receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.layout_settinggesture);
		super.onCreate(savedInstanceState);
		initViews();
		receiver = new MessageReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.fennenia.iot.sso");
		localBroadcastManager.registerReceiver(receiver, filter);
		// Tracked so that removeAllActivity in the sso OK path closes this screen too.
		ActivitysManager.addActivity(this);
	}

	private void initViews() {
		back = (TextView) findViewById(R.id.back);
		reset = (TextView) findViewById(R.id.reset);
		switchbtn = (SwitchButton) findViewById(R.id.gesture_switch);
		back.setOnClickListener(this);
		reset.setOnClickListener(this);
		switchbtn.setOnCheckedChangeListener(this);
	}

	/**
	 * 检查手势密是否设置
	 * 
	 * @return true 设置 false 未设置
	 * */
	private boolean GesturePWD() {
		// Returns true only when a user row exists and its gesturepwd is neither null nor empty.
		String sel_gesturepwd = null;
		User user = getuser();
		if (null != user) {
			sel_gesturepwd = user.getGesturepwd();
		}
		if (null != sel_gesturepwd && !sel_gesturepwd.equals(""))
			return true;
		return false;
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.back:
			// Result code 103 is handed back to the caller when this screen is left by back.
			setResult(103);
			finish();
			break;
		case R.id.btn_ok:
			gssetting.edit().putBoolean("safetoexit", true).commit();
			if (customdialog.getMessage() == R.string.loggedinother) {
				GSUtil.moveLoginInfo(base_appInfo.getUsername());
			}
			Intent loginintent = new Intent();
			loginintent.setClass(SettingGestureActivity.this,LoginActivity.class);
			startActivity(loginintent);
			ActivitysManager.removeAllActivity();
			customdialog.dismiss();
			finish();
			break;
		case R.id.reset:
			// Reset is offered only when a gesture exists; otherwise a toast reports that none is
			// set.
			if (GesturePWD())
				dialog();
			else
				GSUtil.showToast(getApplicationContext(), null,
						R.string.nogesture, 2, 0);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		// Resume re-syncs the switch and reset button with the database, since the screens opened
		// from here may have changed the stored gesture while this one was paused.
		if (GesturePWD()) {
			reset.setVisibility(View.VISIBLE);
			switchbtn.setChecked(true);
		}
		else {
			switchbtn.setChecked(false);
			reset.setVisibility(View.GONE);
		}
		super.onResume();
	}

	private void dialog() {
		final EditText et = new EditText(this);
		// The input is masked like a password field.
		et.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		et.setTransformationMethod(PasswordTransformationMethod.getInstance());
		new AlertDialog.Builder(this).setTitle(R.string.login_pass).setView(et)
				.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						String sel_pwd = null;
						User u = getuser();
						if (null != u)
							sel_pwd = GSEncryptionAndDecryption
									.decryptionPassword(u.getPassword());
						String input_pwd = et.getText().toString();
						// Hashes the typed text and keeps characters 8 to 23 of the result, the
						// form compared against the decrypted stored password.
						input_pwd = EncodeHelper.md5(input_pwd).substring(8, 24);
						if (null != sel_pwd && sel_pwd.equals(input_pwd)) {// 输入密码与登录密码一致，重置手势密码
							ContentValues values = new ContentValues();
							// Clears the gesture and sets verifynum to 5 for the current username,
							// which makes GesturePWD return false afterwards.
							values.put("gesturepwd", "");
							values.put("verifynum", 5);
							DataSupport.updateAll(User.class, values,
									"username=?",
									base_appInfo.getUsername());
							switchbtn.setChecked(false);
							GSUtil.showToast(getApplicationContext(), null,
									R.string.reset_gesture,
									2, 0);
							reset.setVisibility(View.GONE);
						} else {
							// On a wrong password the switch stays on because the gesture is still
							// stored.
							switchbtn.setChecked(true);
							GSUtil.showToast(getApplicationContext(), null,
									R.string.error_pwd, 2, 0);
						}

					}
				}).setNegativeButton(R.string.cancel, null).show();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Turning on without a gesture keeps the switch on and opens pattern creation; turning off
		// with a gesture snaps it back on and opens the unlock screen with close_gesture set. The
		// other two combinations do nothing, since the switch already matches the stored state.
		if (isChecked) {
			if (!GesturePWD()) {// 未设置手势密码，启用手势
				switchbtn.setChecked(true);
				Intent intent = new Intent(SettingGestureActivity.this,
						CreatPatternPassword.class);
				startActivity(intent);
			}
		} else {// 取消手势密码
			if (!isChecked && GesturePWD()) {
				switchbtn.setChecked(true);
				Intent intent = new Intent(SettingGestureActivity.this,
						UnlockGesturePasswordActivity.class);
				intent.putExtra("close_gesture", true);
				startActivity(intent);
			}
		}
	}

	/**
	 * Returns the first user row for the logged-in username, or null when none exists.
	 */
	private User getuser() {
		User user = null;
		List<User> users = DataSupport.where("username=?",base_appInfo.getUsername()).find(User.class);
		if(users.size() > 0) {
			user = users.get(0);
		}
		return user;
	}

	@Override
	public void onMessage(Intent intent) {
		if (intent.getAction().equals("cn.fennenia.iot.sso")) {
			int title_resid = intent.getIntExtra("dialog_title", 0);
			if (title_resid == 0)
				title_resid = R.string.hints;
			int msg_resid = intent.getIntExtra("dialog_msg", 0);
			if (msg_resid == 0)
				msg_resid = R.string.loggedinother;

			// Built once, so later sso broadcasts reuse the first dialog's title and message.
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
