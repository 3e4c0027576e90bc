/*
 * Runs the login screen: it pre-fills the last account from the local database, lets the user pick
 * or delete saved accounts from a drop-down list, and sends a UserState web request when the login
 * button is pressed. The WebService calls back into OnWebUserState with a mode value, or into
 * OnResult with a method name and code, which is forwarded through the handler to update the UI.
 * OnWebUserState either opens a controller screen from the saved jid and device data, or calls
 * login to store the credentials and start IotService with a login action. Connection broadcasts
 * from the service reach onMessage through MessageReceiver. The flags fromsql and editpwd, kept by
 * the text watchers and list clicks, decide whether the typed password is sent as-is or hashed
 * first.
 */
package cn.fennenia.iot.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.fennenia.iot.R;
import cn.fennenia.iot.adapter.AccountAdapter;
import cn.fennenia.iot.adapter.AccountAdapter.adapterdelhandler;
import cn.fennenia.iot.handler.IBroadcastHandler;
import cn.fennenia.iot.model.AppInfo;
import cn.fennenia.iot.model.Controller;
import cn.fennenia.iot.model.Device;
import cn.fennenia.iot.model.Scene;
import cn.fennenia.iot.model.User;
import cn.fennenia.iot.receiver.MessageReceiver;
import cn.fennenia.iot.service.IotService;
import cn.fennenia.iot.system.ActivitysManager;
import cn.fennenia.iot.system.EncodeHelper;
import cn.fennenia.iot.system.GSEncryptionAndDecryption;
import cn.fennenia.iot.system.IotDeviceManager;
import cn.fennenia.iot.system.WebListener;
import cn.fennenia.iot.system.WebService;
import cn.fennenia.iot.util.GSUtil;
import cn.fennenia.iot.util.SqlManager;
import cn.fennenia.iot.widgets.CustomDialog;
import cn.fennenia.iot.xmpp.IotDevice;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.litepal.crud.DataSupport;

public class LoginActivity extends Activity implements OnTouchListener, OnItemClickListener,
		adapterdelhandler, OnFocusChangeListener, IBroadcastHandler,
		OnClickListener, WebListener, CustomDialog.LeaveDialogListener {

	/**
	 * Mode passed to OnWebUserState; login writes it to the User row and into the IotService
	 * intent.
	 */
	private int sso;
	private RelativeLayout bgrl;
	private ListView accounts;
	/**
	 * One map per saved account, with key "name" for the username and key "delete" holding the
	 * string "true" or "false" for the row's delete state.
	 */
	private List<HashMap<String, String>> list;
	private EditText userEdit, passEdit;
	private Button loginBtn;
	private TextView login_register, login_forget, error, nologin,wifimate;
	private ImageView dropdown, clear;
	private MessageReceiver receiver;
	private AccountAdapter adapter;
	private View deleteAllView;
	private String username;
	private ArrayList<IotDevice> backlist, mDevices;
	private AppInfo appInfo;
	private WebService wservice;
	private String single_jid;
	/**
	 * Set the first time the drop-down opens, so the delete-all footer is added to the ListView
	 * only once.
	 */
	boolean addfoot = false;
	/**
	 * Set in OnWebUserState from the stored password and jid; when only one of the two is present,
	 * the value from an earlier call is kept.
	 */
	boolean autologin = false;
	boolean hsagseture = false;
	/**
	 * True when the password field no longer matches the decrypted stored password for the typed
	 * username; set by pwdwatcher.
	 */
	private boolean editpwd = false;
	private CustomProgressDialog progerss;
	/**
	 * isloginactivity is true only between onResume and onPause, so broadcasts are ignored while
	 * the screen is not in front; fromsql means the password field holds the stored password,
	 * which is then sent without hashing.
	 */
	private boolean isloginactivity, fromsql = false,hasDrawWifiMateBG=false;
	private TextWatcher watcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Any typing in the username field closes an open account list and clears all delete
			// flags, the same as closing it by hand.
			if (accounts.getVisibility() == View.VISIBLE) {
				accounts.setVisibility(View.GONE);
				userEdit.setTextColor(getResources().getColor(R.color.black));
				deletefalse();
			}
		}
	};

	private TextWatcher pwdwatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Runs after every change to the password field, including setText calls from this
			// class, so callers that need fromsql set must set it after calling setText.
			String uname = userEdit.getText().toString();
			String sqlpwd = "";
			List<User> users = DataSupport.select("password")
					.where("username=?", uname).find(User.class);
			// With no stored row, sqlpwd stays empty, so any non-empty password counts as edited.
			if (users.size() > 0) {
				sqlpwd = GSEncryptionAndDecryption
						.decryptionPassword(users.get(0).getPassword());
			}
			if (passEdit.getText().toString().equals(sqlpwd)) {
				editpwd = false;
			} else {
				editpwd = true;
				fromsql = false;
			}
		}
	};
	/**
	 * Created when the activity is built, so OnResult can post to it and the dialog and text
	 * changes run on the main thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Case 1: rejected credentials; the stored password for the current username is
			// blanked, so the next launch does not pre-fill it.
			case 1:
			    error.setVisibility(View.VISIBLE);
				error.setText(getString(R.string.name_pass_error));
				error.setTextColor(Color.RED);
				ContentValues values = new ContentValues();
				values.put("password", "");
				DataSupport.updateAll(User.class, values, "username=?",
						username);
				if (progerss != null) {
					progerss.dismiss();
					progerss = null;
				}
				break;
			case 2:
				if (progerss != null) {
					progerss.dismiss();
					progerss = null;
				}
				// obj is the wait time taken from the method name in OnResult, shown in seconds.
				String waitTime = (String) msg.obj;
				GSUtil.showToast(getApplicationContext(), "请等待" + waitTime
						+ "秒后重试", 0, 2, 0);
				break;
			case 3:
				if (progerss != null) {
					progerss.dismiss();
					progerss = null;
				}
				// Case 3 covers every other UserState code; obj holds the integer code for the
				// toast.
				int code = (Integer) msg.obj;
				GSUtil.showToast(getApplicationContext(), "登录失败，错误码：" + code, 0,
						2, 1);
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login);
		initViews();

		wservice = new WebService();
		wservice.setweb(this);
		deleteAllView = getLayoutInflater().inflate(R.layout.login_delete_all,
				null);
		// Reads the first AppInfo row; its username is the account pre-filled on launch.
		appInfo = DataSupport.findFirst(AppInfo.class);
		username = appInfo.getUsername();
		if (!TextUtils.isEmpty(username)) {
			userEdit.setText(username);
			userEdit.setSelection(userEdit.length());
			List<User> users = DataSupport.select("password")
					.where("username=?", username).find(User.class);
			// fromsql is set before passEdit.setText, so when pwdwatcher runs and finds the text
			// equal to the stored password it leaves fromsql true.
			if (users.size() > 0) {
				if (users.get(0).getPassword() != null
						&& !users.get(0).getPassword().equals(""))
					fromsql = true;
				passEdit.setText(GSEncryptionAndDecryption
						.decryptionPassword(users.get(0).getPassword()));
				passEdit.setSelection(passEdit.length());
			}
		}
		// Listens for connection, result and error actions; the receiver hands each intent to
		// onMessage and is unregistered in onDestroy.
		receiver = new MessageReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.fennenia.iot.connection");
		filter.addAction("cn.fennenia.iot.result");
		filter.addAction("cn.fennenia.iot.error");

		LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
				filter);
		List<User> users = DataSupport.findAll(User.class);

		list = new ArrayList<HashMap<String, String>>();
		for (int i = 0; i < users.size(); i++) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("name", users.get(i).getUsername());
			map.put("delete", "false");
			list.add(map);
		}
		adapter = new AccountAdapter(LoginActivity.this, list);
		adapter.setHandler(LoginActivity.this);
		accounts.setAdapter(adapter);
		// The drop-down arrow is only offered when at least two accounts are stored.
		if (list.size() < 2) {
			dropdown.setVisibility(View.GONE);
		} else {
			dropdown.setVisibility(View.VISIBLE);
		}
		ActivitysManager.addActivity(this);

	}

	/**
	 * 获取控件并绑定监听器
	 */
	private void initViews() {
		userEdit = (EditText) findViewById(R.id.login_username);
		passEdit = (EditText) findViewById(R.id.login_pass);
		dropdown = (ImageView) findViewById(R.id.dropdown_button);
		bgrl = (RelativeLayout) findViewById(R.id.background);
		accounts = (ListView) findViewById(R.id.accounts);
		loginBtn = (Button) findViewById(R.id.login_btn);
		clear = (ImageView) findViewById(R.id.clear);
		nologin = (TextView) findViewById(R.id.nologin);
		error = (TextView) findViewById(R.id.login_error);
		login_register = (TextView) findViewById(R.id.txt_login_register);
		login_forget = (TextView) findViewById(R.id.txt_login_forget);
		wifimate=(TextView) findViewById(R.id.wifiMate);


		accounts.setOnItemClickListener(this);
		loginBtn.setOnClickListener(this);
		bgrl.setOnClickListener(this);
		passEdit.setOnTouchListener(this);
		userEdit.setOnTouchListener(this);
		dropdown.setOnClickListener(this);
		userEdit.setOnFocusChangeListener(this);
		clear.setOnClickListener(this);
		nologin.setOnClickListener(this);
		login_register.setOnClickListener(this);
		login_forget.setOnClickListener(this);
		wifimate.setOnClickListener(this);

		userEdit.addTextChangedListener(watcher);
		passEdit.addTextChangedListener(pwdwatcher);
		// Scrolls bgrl so loginBtn stays visible when the window's visible area shrinks.
		controlKeyboardLayout(bgrl, loginBtn);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onMessage(Intent intent) {
		String action = intent.getAction();
		// Broadcasts that arrive while paused are dropped, not queued.
		if (!isloginactivity || action == null) {
			return;
		}
		if (action.equals("cn.fennenia.iot.connection")) {
			int code = intent.getIntExtra("connectstate", 0);
			switch (code) {
			// connectstate 1 closes the progress dialog and opens ChangeControlActivity with login
			// set to true.
			case 1:
				if (progerss != null) {
					progerss.cancel();
					progerss.dismiss();
					progerss = null;
				}
				Intent intent2 = new Intent(LoginActivity.this,
						ChangeControlActivity.class);
				intent2.putExtra("login", true);
				startActivity(intent2);
				break;
			// connectstate 2 shows the credential error and blanks the stored password for the
			// current username, as handler case 1 does.
			case 2:
				TextView error = (TextView) findViewById(R.id.login_error);
				error.setText(getString(R.string.name_pass_error));
				error.setTextColor(Color.RED);
				ContentValues values = new ContentValues();
				values.put("password", "");
				DataSupport.updateAll(User.class, values, "username=?",
						username);
				if (progerss != null) {
					progerss.cancel();
					progerss.dismiss();
					progerss = null;
				}
				break;
			default:
				break;
			}
		} else if (action.equals("cn.fennenia.iot.result")) {

		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.clear:
			userEdit.setText("");
			passEdit.setText("");
			clear.setVisibility(View.GONE);
			break;
		// Tapping the background hides the keyboard and closes the account list with all delete
		// flags reset.
		case R.id.background:
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus()
					.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);

			if (accounts.getVisibility() == View.VISIBLE) {
				accounts.setVisibility(View.GONE);
				userEdit.setTextColor(getResources().getColor(R.color.black));
				deletefalse();
			}
			break;
            case R.id.wifiMate:
				Intent wifiMateIntent=new Intent(LoginActivity.this,WifiMateActivity.class);
				startActivity(wifiMateIntent);
				break;
		case R.id.dropdown_button:
			// Opening the list greys the username text and hides the keyboard; closing it restores
			// black text and resets the delete flags.
			if (accounts.getVisibility() == View.GONE) {
				accounts.setVisibility(View.VISIBLE);
				userEdit.setTextColor(getResources().getColor(
						R.color.world_color));
				View view =getWindow().peekDecorView();
				if (view != null) {
					InputMethodManager inputmanger = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					inputmanger.hideSoftInputFromWindow(view.getWindowToken(),0);
				}

				if (!addfoot) {
					addfoot = true;
					accounts.addFooterView(deleteAllView);
					deleteAllView.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							Dialog();
						}
					});
				}
			} else {
				accounts.setVisibility(View.GONE);
				deletefalse();
				userEdit.setTextColor(getResources().getColor(R.color.black));
			}
			break;
			case R.id.login_btn:
				error.setVisibility(View.INVISIBLE);

				InputMethodManager imm1 = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm1 != null && imm1.isActive())
					imm1.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);

				// The username field is also saved here, because handler case 1 and login use it
				// after the request returns.
				username =userEdit.getText().toString();
			String password =passEdit.getText().toString();


			// Empty username or password stops here with an inline message; no request is sent and
			// no dialog is shown.
			if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
				error.setText("用户名或密码不能为空");
				error.setVisibility(View.VISIBLE);
				break;
			}
			HashMap<String, String> paramMap = new HashMap<String, String>();
			paramMap.put("username", username);
			paramMap.put("devtoken",GSUtil.getUniversalID(getApplicationContext()));
			// A password filled from the database goes out unchanged; a typed one is passed
			// through MD5pwd first.
			if (fromsql) {
				paramMap.put("password", password);
			} else {
				paramMap.put("password", GSUtil.MD5pwd(password));
			}
			// The reply comes back through OnWebUserState or OnResult; the progress dialog shown
			// below is closed there or by onMessage.
			wservice.setMethod("UserState");
			wservice.request(paramMap);
			if (progerss != null) {
				progerss.dismiss();
			}
			progerss = CustomProgressDialog.createDialog(LoginActivity.this);
			progerss.setMessage(R.string.login);
			progerss.setCancelable(true);
			progerss.setCanceledOnTouchOutside(true);
			progerss.show();
			break;
		case R.id.txt_login_register:
			Intent regintent = new Intent(this, RegisterActivity.class);
			regintent.putExtra("type", "register");
			// Request code 110 pairs with result code 111 in onActivityResult, which copies the
			// new username into the field.
			startActivityForResult(regintent, 110);
			break;
		case R.id.txt_login_forget:
			Intent forgetintent = new Intent(this, RegisterActivity.class);
			forgetintent.putExtra("type", "forgetpwd");
			startActivity(forgetintent);
			break;
		case R.id.nologin:
			startActivity(new Intent(this, ForegroundActivity.class));
			break;
		default:
			break;
		}

	}


	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// On finger lift over either input field the error text is cleared; returning false lets
		// the field still take focus and move its cursor.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			if (v.getId() == R.id.login_username
					|| v.getId() == R.id.login_pass) {
				TextView error = (TextView) findViewById(R.id.login_error);
				error.setText("");
			}

		}
		return false;
	}

	/**
	 * Stores the credentials in the IotDeviceManager singleton, remembers the username in AppInfo,
	 * saves or updates the User row with an encrypted password, then starts IotService with a
	 * login action.
	 */
	public void login(String username, String password) {
		IotDeviceManager iot = IotDeviceManager.getInstance();
		if (iot == null) {
			iot = IotDeviceManager.buildInstance(username, password);
		} else {
			iot.setUsername(username);
			iot.setPassword(password);
		}
		appInfo.setUsername(username);
		appInfo.save();
		List<User> users = DataSupport.select("username")
				.where("username=?", username).find(User.class);
		// An existing row gets the new sso and re-encrypted password; a new row only receives sso
		// when it is 1 or 2.
		if (users.size() > 0) {
			if (users.get(0).getUsername().equals(username)) {
				ContentValues values = new ContentValues();
				values.put("sso", sso);
				values.put("password",
						GSEncryptionAndDecryption.encryptionPassword(password));
				DataSupport
						.updateAll(User.class, values, "username=?", username);
			}
		} else {
			User newuser = new User();
			newuser.setUsername(username);
			newuser.setPassword(GSEncryptionAndDecryption
					.encryptionPassword(password));
			if (sso == 1 || sso == 2)
			newuser.setSso(sso);
			newuser.saveThrows();
		}
		// Called with null here, so the manager gets no locally cached devices on this path.
		iot.OnDeviceList(null);

		Intent iotService = new Intent(this, IotService.class);
		iotService.setAction("cn.fennenia.iot.login");
		iotService.putExtra("username", username);
		iotService.putExtra("password", password);
		iotService.putExtra("sso", sso);
		startService(iotService);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		String pwd = "";
		accounts.setVisibility(View.GONE);
		deletefalse();
		userEdit.setTextColor(getResources().getColor(R.color.black));
		// Setting the name runs the username watcher, which does nothing here because the list was
		// hidden just above.
		userEdit.setText(list.get(position).get("name"));
		userEdit.setSelection(userEdit.length());
		List<User> userlist = DataSupport.select("password")
				.where("username=?", list.get(position).get("name"))
				.find(User.class);
		if (userlist.size() > 0)
			pwd = userlist.get(0).getPassword();
		if (pwd != null && !pwd.equals("")) {
			// A stored value containing "_" is treated as encrypted and decrypted for display; a
			// value without it is shown as-is and rewritten to the row in encrypted form.
			if (pwd.indexOf("_") != -1)
				passEdit.setText(GSEncryptionAndDecryption
						.decryptionPassword(pwd));
			else {
				passEdit.setText(pwd);
				ContentValues values = new ContentValues();
				values.put("password",
						GSEncryptionAndDecryption.encryptionPassword(pwd));
				DataSupport.update(User.class, values, userlist.get(0).getId());
			}
			// Set after passEdit.setText so a reset made by pwdwatcher during that call does not
			// stick.
			fromsql = true;
		} else {
			passEdit.setText("");
			fromsql = false;
		}
	}

	@Override
	public void ondelete(int pos) {
		// Every step reads the name through list.get(pos), so the list entry must only be removed
		// after them.
		SqlManager.RemoveAccount(list.get(pos).get("name"));
		DataSupport.deleteAll(User.class, "username=?",
				list.get(pos).get("name"));
		// Deletes the account's folder under external storage, named gsiot/ followed by the
		// username.
		GSUtil.RecursionDeleteFile(new File(Environment
				.getExternalStorageDirectory() + "/gsiot/"
				+ list.get(pos).get("name") + "/"));
		if (list.get(pos).get("name").equals(userEdit.getText().toString())) {
			userEdit.setText("");
			passEdit.setText("");
		}
		list.remove(pos);
		adapter.notifyDataSetChanged();

		// 同步下拉框布局
		if (list.size() == 0) {
			accounts.setVisibility(View.GONE);
			userEdit.setTextColor(getResources().getColor(R.color.black));
			userEdit.setText("");
			passEdit.setText("");
			dropdown.setVisibility(View.GONE);
		}
	}

	/**
	 * Asks for confirmation; OK deletes every User row, empties the list, removes the footer and
	 * clears both fields; Cancel only closes the dialog.
	 */
	private void Dialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
		builder.setMessage(R.string.tip_deleteall);
		builder.setTitle(R.string.dialog_title);
		builder.setPositiveButton(R.string.button_ok,
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						DataSupport.deleteAll(User.class);
						list.removeAll(list);
						adapter.notifyDataSetChanged();
						accounts.removeFooterView(deleteAllView);
						dropdown.setVisibility(View.GONE);
						accounts.setVisibility(View.GONE);
						userEdit.setTextColor(getResources().getColor(R.color.black));
						userEdit.setText("");
						passEdit.setText("");
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	@Override
	public void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// The clear button shows only while the username field has focus and holds text.
		if (hasFocus == true) {
			if (userEdit.length() != 0) {
				clear.setVisibility(View.VISIBLE);
			} else {
				clear.setVisibility(View.GONE);
			}
		} else {
			clear.setVisibility(View.GONE);
		}
	}

	/**
	 * Sets every entry marked "true" back to "false" and redraws the list so no row stays in
	 * delete mode.
	 */
	private void deletefalse() {
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).get("delete").equals("true")) {
				list.get(i).put("delete", "false");
			}
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * On each layout pass it compares the root view's height with the bottom of the visible frame.
	 * When more than 100 pixels are hidden, it scrolls by the distance the target's bottom edge
	 * falls below the visible bottom; for example, a target bottom at 1500 and a visible bottom at
	 * 1200 gives a scroll of 300. Otherwise it scrolls back to 0.
	 */
	private void controlKeyboardLayout(final View root, final View scrollToView) {
		root.getViewTreeObserver().addOnGlobalLayoutListener(
				new OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						Rect rect = new Rect();
						root.getWindowVisibleDisplayFrame(rect);
						int rootInvisibleHeight = root.getRootView()
								.getHeight() - rect.bottom;
						if (rootInvisibleHeight > 100) {
							int[] location = new int[2];
							scrollToView.getLocationInWindow(location);
							int srollHeight = (location[1]
									+ scrollToView.getHeight() - rect.bottom);
							root.scrollTo(0, srollHeight);
						} else {
							root.scrollTo(0, 0);
						}
					}
				});
	}

	/**
	 * Rebuilds mDevices and backlist in place, filling both with the same IotDevice objects,
	 * devices first and then scenes, taken only from controllers of the current username whose jid
	 * equals single_jid.
	 */
	private ArrayList<IotDevice> GetDevices() {
		if (mDevices != null) {
			mDevices.clear();
		} else {
			mDevices = new ArrayList<IotDevice>();
		}
		if (backlist != null) {
			backlist.clear();
		} else {
			backlist = new ArrayList<IotDevice>();
		}
		List<User> musers = DataSupport.where("username=?", username).find(
				User.class);

		if (musers.size() > 0) {
			List<Controller> mctls = musers.get(0).getControllers();
			for (int i = 0; i < mctls.size(); i++) {
				if (mctls.get(i).getJid().equals(single_jid)) {

					List<Device> mdevs = mctls.get(i).getDevices();
					List<Scene> mscenes = mctls.get(i).getScenes();
					for (int j = 0; j < mdevs.size(); j++) {
						IotDevice device = new IotDevice();
						device.setId(mdevs.get(j).getDevid());
						device.setName(mdevs.get(j).getName());
						device.setReadType(mdevs.get(j).getReadtype());
						device.setType(mdevs.get(j).getType());
						device.setUseAble(mdevs.get(j).getEnable());
						mDevices.add(device);
						backlist.add(device);
					}
					for (int j = 0; j < mscenes.size(); j++) {
						IotDevice device = new IotDevice();
						device.setId(mscenes.get(j).getMid());
						device.setName(mscenes.get(j).getName());
						device.setType(mscenes.get(j).getType());
						device.setUseAble(mscenes.get(j).getEnable());
						mDevices.add(device);
						backlist.add(device);
					}
				}

			}
		}
		return mDevices;
	}

	@Override
	protected void onResume() {
		// Cancels notification id 0 whenever the screen comes to the front.
		isloginactivity = true;
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		manager.cancel(0); // 取消
		super.onResume();
	}

	@Override
	protected void onPause() {
		isloginactivity = false;
		super.onPause();
	}

	@Override
	public void OnWebUserState(int mod) {
		// Reads the fields again instead of the request parameters, so edits made while the
		// request was pending are used.
		sso = mod;
		username =userEdit.getText().toString();
			
		String password =passEdit.getText().toString();
		
		if (username.equals("") || password.equals("")) {
			if (progerss != null) {
				progerss.cancel();
				progerss.dismiss();
				progerss = null;
			}
			Toast.makeText(this, R.string.u_p_notnull, Toast.LENGTH_SHORT)
					.show();
			return;
		}

		// connect iot

		List<User> users = DataSupport.where("username=?", username).find(
				User.class);
		String pwd = "", gpwd = "";
		
		String jid = appInfo.getJid();
		if (users.size() > 0) {
			User user = users.get(0);
			pwd = user.getPassword();
			gpwd = user.getGesturepwd();

			
			// Auto-login needs both a stored password and a saved jid; if both are empty it is
			// turned off, and otherwise the earlier value is kept.
			if (pwd != null && jid != null && !pwd.equals("") && !jid.equals(""))
				autologin = true;
			else if ((pwd == null || pwd.equals("")) && (jid == null || jid.equals("")))
				autologin = false;
		}

		// Auto-login is taken only when the password field still matches the stored one.
		if (autologin && !editpwd) {
			IotDeviceManager iot = IotDeviceManager.getInstance();
			if (iot == null) {
				iot = IotDeviceManager.buildInstance(username, password);
			} else {
				iot.setUsername(username);
				iot.setPassword(password);
			}
			iot.setIotJid(jid);
			iot.OnDeviceList(GetDevices());
			String displayname = "";
			List<Controller> ctls = users.get(0).getControllers();
			for (int i = 0; i < ctls.size(); i++) {
				// If several controllers share the jid, the last match's display name is used.
				if (ctls.get(i).getJid().equals(jid))
					displayname = ctls.get(i).getDisplayname();
			}
			appInfo.setUsername(username);
			appInfo.setJid(jid);
			appInfo.setDisplayname(displayname);
			appInfo.save();
			if (gpwd != null && !gpwd.equals(""))
				hsagseture = true;
			else
				hsagseture = false;
			// With at least one controller, the service gets the stored password rather than the
			// typed one, and the target screen is chosen by jid prefix, ignoring case: gie, mie or
			// gir open WatchmenIndexActivity, and any other prefix opens SecurityActivity.
			if (ctls.size() > 0) {
				Intent iotService = new Intent(this, IotService.class);
				iotService.setAction("cn.fennenia.iot.login");
                iotService.putExtra("username", username);
                iotService.putExtra("password", pwd);
                iotService.putExtra("sso", mod);
                startService(iotService);

                if (jid.toLowerCase().startsWith("gie")
                        || jid.toLowerCase().startsWith("mie")
                        || jid.toLowerCase().startsWith("gir")) {
                    Intent wmindex = new Intent(this,
                            WatchmenIndexActivity.class);
                    wmindex.putExtra("hasGesture", hsagseture);
                    startActivity(wmindex);
                } else {
                    Intent security = new Intent(this,
                            SecurityActivity.class);
                    security.putExtra("hasGesture", hsagseture);
                    startActivity(security);
                }
                finish();
                return;
            }
            // With no controllers stored, it falls back to a plain login with the typed password.
            login(username, password);
        }
        else {
            // A typed password is hashed with EncodeHelper.md5 and cut to the 16 characters from
            // index 8 to 23, so the digest string must be at least 24 characters long.
            if (!fromsql){
                password = EncodeHelper.md5(password);
                password = password.substring(8,8+16);
            }
            login(username, password);
        }
    }

    @Override
    public void OnWebJids(String method, List<String> jids) {
    }

    @Override
    public void OnWebEmpower(List<HashMap<String, String>> empowers) {

    }

    @Override
    public void OnResult(String method, int code) {
        // Only UserState results are handled; every branch hands the UI work to the handler.
        if (method.startsWith("UserState")) {
            if (code == 11019) {
                Message msg = handler.obtainMessage();
                msg.what = 1;
                handler.sendMessage(msg);
            }
            else if (code ==11007)	{
				Message msg = handler.obtainMessage();
				// The wait time is the part after the first "_" in the method name; for example,
				// "UserState_30" gives "30".
				String wait=method.split("_")[1];
				msg.obj=wait;
				msg.what = 2;
				handler.sendMessage(msg);
			}
            else {
				Message msg = handler.obtainMessage();
				msg.obj = code;
				msg.what = 3;
				handler.sendMessage(msg);
			}
        }
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the result of the registration screen started with request code 110 is used; the
		// returned username is filled in and the password field cleared.
		if (requestCode == 110 && resultCode == 111) {
			String newUser = data.getStringExtra("username");
			if (newUser != null && !newUser.equals("")) {
				userEdit.setText(newUser);
				userEdit.setSelection(userEdit.getText().length());
				passEdit.setText("");
			}

		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Each time the window gains focus, the screen size and status bar height are written to
		// the AppInfo row with id 1. The landscape values swap width and height; for example, 1080
		// by 1920 stores lan_phoneh as 1080 and lan_phonew as 1920.
		if (hasFocus) {
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			int phonewidth = dm.widthPixels;
			int phoneheight = dm.heightPixels;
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
			// Runs once. The view is resized to a square twice its current width, and a quarter
			// pie is drawn as its background. The new layout params only take effect on the next
			// layout pass, so getWidth still returns the old width throughout. For example, a
			// width of 50 gives a 100 by 100 bitmap and a 200 by 200 oval centred on the bitmap's
			// bottom-right corner; sweeping from 180 to 270 degrees fills the upper-left quarter,
			// which is the whole bitmap.
			if(!hasDrawWifiMateBG){
				RelativeLayout.LayoutParams params=(RelativeLayout.LayoutParams)wifimate.getLayoutParams();
				params.height=wifimate.getWidth()*2;
				params.width=wifimate.getWidth()*2;
				wifimate.setLayoutParams(params);
				Bitmap bitmap=Bitmap.createBitmap(wifimate.getWidth()*2, wifimate.getWidth()*2, Bitmap.Config.ARGB_4444);
				Canvas avgcanvas1=new Canvas(bitmap);
				Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
				paint.setAntiAlias(true);
				paint.setColor(getResources().getColor(R.color.edit_hover_color));
				avgcanvas1.drawArc(new RectF(0,0,wifimate.getWidth()*4,wifimate.getWidth()*4), 180, 90,
						true, paint);
				Drawable first_daw=new BitmapDrawable(getResources(),bitmap);
				wifimate.setBackground(first_daw);
				hasDrawWifiMateBG=true;
			}
		}
	}

}
