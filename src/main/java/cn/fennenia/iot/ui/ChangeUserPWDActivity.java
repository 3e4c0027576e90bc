/*
 * Screen for changing the signed-in user's password. The user types the old password, a new one
 * and its confirmation, and the OK view sends a ChangeUserPWD request through WebService. The
 * reply arrives in OnResult, which turns the server code into a Handler message; handleMessage
 * then closes the progress dialog and shows a toast. On success the new password's hash is
 * encrypted and stored in the local User row. The screen also listens for the cn.fennenia.iot.sso
 * broadcast and shows a dialog whose OK button leads back to LoginActivity.
 */
package cn.fennenia.iot.ui;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.model.User;
import cn.fennenia.iot.receiver.MessageReceiver;
import cn.fennenia.iot.system.ActivitysManager;
import cn.fennenia.iot.system.EncodeHelper;
import cn.fennenia.iot.system.GSEncryptionAndDecryption;
import cn.fennenia.iot.system.WebListener;
import cn.fennenia.iot.system.WebService;
import cn.fennenia.iot.util.GSUtil;
import cn.fennenia.iot.widgets.CustomDialog;

import java.util.HashMap;
import java.util.List;

import org.litepal.crud.DataSupport;

public class ChangeUserPWDActivity extends BaseActivity implements View.OnClickListener, WebListener {
	private TextView txt_submit;
	private TextView txt_back;
	private TextView txt_title;
	private EditText edt_pwd;
	private EditText edt_choosepwd;
	private EditText edt_comfrimpwd;
	private TextView txt_childname;
	private EditText edt_null;
	private WebService wservice;
	/**
	 * This field hides BaseActivity's receiver, so BaseActivity.onDestroy sees null there and this
	 * class unregisters its own receiver in its onDestroy.
	 */
	private MessageReceiver receiver;
	private CustomDialog customdialog;
	private CustomProgressDialog progerss;
	private String user = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.layout_changeuserpwd);
		super.onCreate(savedInstanceState);
		initviews();
		txt_title.setText(R.string.edit_pwd);
		// base_appInfo was loaded in super.onCreate; user is the name sent with the request and
		// the key for the local User row.
		user = base_appInfo.getUsername();
		txt_childname.setText(base_appInfo.getUsername());
		wservice = new WebService();
		wservice.setweb(ChangeUserPWDActivity.this);
		receiver = new MessageReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.fennenia.iot.sso");
		localBroadcastManager.registerReceiver(receiver, filter);

	}

	private void initviews() {
		edt_null = (EditText) findViewById(R.id.nulltxt);
		edt_pwd = (EditText) findViewById(R.id.edt_pwd);
		edt_choosepwd = (EditText) findViewById(R.id.edt_chooespwd);
		edt_comfrimpwd = (EditText) findViewById(R.id.edt_comfirmpwd);
		txt_back = (TextView) findViewById(R.id.back);
		txt_submit = (TextView) findViewById(R.id.ok);
		txt_childname = (TextView) findViewById(R.id.childname);
		txt_title = (TextView) findViewById(R.id.title);
		txt_back.setOnClickListener(this);
		txt_submit.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.ok:
			String password = edt_pwd.getText().toString();
			String choosepwd = edt_choosepwd.getText().toString();
			String comfirmpwd = edt_comfrimpwd.getText().toString();
			// Checks run in order and stop at the first failure: empty old password, empty new
			// password, a new password under 6 characters, then a confirmation that differs. For
			// example, a new password "abc12" fails the length check before the match is tested.
			if (password.equals("")) {
				GSUtil.showToast(ChangeUserPWDActivity.this, null, R.string.inputoldpwd, 2, 0);
				edt_pwd.setFocusable(true);
				break;
			} else if (choosepwd.equals("")) {
				GSUtil.showToast(ChangeUserPWDActivity.this, null, R.string.newpwdnotnull, 2, 0);
				edt_choosepwd.setFocusable(true);
				break;
			} else if (choosepwd.length() < 6) {
				GSUtil.showToast(ChangeUserPWDActivity.this, null, R.string.newpwdlengthsix, 2, 0);
				edt_choosepwd.setFocusable(true);
				break;
			} else if (!choosepwd.equals(comfirmpwd)) {
				GSUtil.showToast(ChangeUserPWDActivity.this, null, R.string.twicepwddif, 2, 0);
				edt_comfrimpwd.setFocusable(true);
				break;
			}
			progerss = CustomProgressDialog.createDialog(this);
			progerss.setMessage(R.string.changing);
			progerss.setCancelable(true);
			progerss.setCanceledOnTouchOutside(true);
			progerss.show();
			// The old password is sent as characters 8 to 23 of its MD5 string, 16 characters in
			// all.
			password = EncodeHelper.md5(password).substring(8, 24);
			HashMap<String, String> paramMap = new HashMap<String, String>();
			paramMap.put("username", user);
			paramMap.put("password", password);
			paramMap.put("newpassword", comfirmpwd);
			paramMap.put("devtoken",GSUtil.getUniversalID(getApplicationContext()));
			wservice.setMethod("ChangeUserPWD");
			wservice.request(paramMap);
			break;
		// btn_ok belongs to the sso dialog. It sets safetoexit, drops stored login info only for
		// the loggedinother message, opens LoginActivity and calls
		// ActivitysManager.removeAllActivity.
		case R.id.btn_ok:
			gssetting.edit().putBoolean("safetoexit", true).commit();
			if(customdialog.getMessage()==R.string.loggedinother){
				GSUtil.moveLoginInfo(base_appInfo.getUsername());
			}
			Intent loginintent = new Intent();
			loginintent.setClass(ChangeUserPWDActivity.this, LoginActivity.class);
			startActivity(loginintent);
			ActivitysManager.removeAllActivity();
			customdialog.dismiss();
			finish();
			break;
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// On a finger-down that GSUtil.isShouldHideInput accepts for the focused view, the
		// keyboard is hidden and focus moves to edt_null, so the password fields lose focus.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();

			if (GSUtil.isShouldHideInput(v, ev)) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

				if (imm != null) {
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
				edt_null.requestFocus();
			}
			return super.dispatchTouchEvent(ev);
		}
		// Other events go to the window first and reach onTouchEvent only if the window does not
		// consume them.
		if (getWindow().superDispatchTouchEvent(ev)) {
			return true;
		}
		return onTouchEvent(ev);

	}

	@Override
	public void OnResult(String method, int code) {
		if (method.equals("ChangeUserPWD")) {
			// Server codes map to Handler messages: 1 or 11001 to 1, 0 to 0, and 6 or 11006 to 6.
			// Any other code sends nothing, so the progress dialog stays open.
			if (code == 1 || code == 11001) {
				Message msg = handler.obtainMessage();
				msg.what = 1;
				handler.sendMessage(msg);
			} else if (code == 0) {
				// The local copy is rebuilt from the new-password field: characters 8 to 23 of its
				// MD5 string are passed through GSEncryptionAndDecryption.encryptionPassword and
				// written to every User row with this username.
				String Npwd = edt_choosepwd.getText().toString();
				Npwd = GSEncryptionAndDecryption.encryptionPassword(EncodeHelper.md5(Npwd).substring(8, 24));
				ContentValues values = new ContentValues();
				values.put("password", Npwd);
				DataSupport.updateAll(User.class, values, "username=?",user);
				Message msg = handler.obtainMessage();
				msg.what = 0;
				handler.sendMessage(msg);
			}else if(code==6||code==11006){
				Message msg = handler.obtainMessage();
				msg.what = 6;
				handler.sendMessage(msg);
			}
		}
	}

	@Override
	public void OnWebJids(String method, List<String> jids) {
	}

	@Override
	public void OnWebEmpower(List<HashMap<String, String>> empowers) {
	}

	/**
	 * The Handler is created while the activity is being constructed, so OnResult's messages are
	 * handled on that thread. Each message first closes and clears the progress dialog.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (progerss != null) {
				progerss.cancel();
				progerss.dismiss();
				progerss = null;
			}
			switch (msg.what) {
			case 1:
				GSUtil.showToast(getApplicationContext(), null, R.string.error_pwd, 2, 0);
				break;
			case 0:
				GSUtil.showToast(getApplicationContext(), null, R.string.edit_success, 2, 0);
				// Only success closes the screen; the error cases leave the fields filled for
				// another try.
				finish();
				break;
			case 6:
				GSUtil.showToast(getApplicationContext(), null, R.string.check_systemtime, 2, 0);
				break;
			}
		}
	};

	@Override
	public void OnWebUserState(int mod) {

	}

	@Override
	public void onMessage(final Intent intent) {
		String action = intent.getAction();
		if (action.equals("cn.fennenia.iot.sso")) {
			int title_resid = intent.getIntExtra("dialog_title", 0);
			if (title_resid == 0) {
				title_resid = R.string.hints;
			}
			int msg_resid = intent.getIntExtra("dialog_msg", 0);
			if (msg_resid == 0) {
				msg_resid = R.string.loggedinother;
			}
			// The dialog is built once, so the title and message of later broadcasts are ignored.
			// A zero extra falls back to hints and loggedinother.
			if (customdialog == null) {
				customdialog = new CustomDialog(this, title_resid, msg_resid, this);
				customdialog.setCancelable(false);
			}
			customdialog.show();
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (receiver != null) {
			localBroadcastManager.unregisterReceiver(receiver);
			receiver = null;
		}
	}

}
