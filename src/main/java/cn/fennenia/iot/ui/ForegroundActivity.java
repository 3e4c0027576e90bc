/*
 * Welcome screen that shows a web portal in a WebView and drives account login through IotService.
 * onCreate registers a MessageReceiver for connection, device-list, gateway-check, error and
 * single-sign-on broadcasts, then either marks an existing stored login or logs in with the
 * built-in visitor account and fetches the server address on a background thread. A special portal
 * URL makes doWithMap back up the current account, switch to the one from the page and log in. The
 * next connection broadcast runs FindIotTask to resolve jids, and the checkgsiot and getdevices
 * replies end by opening SecurityActivity. A 503 error on the gateway check restores the backed-up
 * account and logs in again.
 */
package cn.fennenia.iot.ui;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.model.AppInfo;
import cn.fennenia.iot.model.Controller;
import cn.fennenia.iot.model.User;
import cn.fennenia.iot.receiver.MessageReceiver;
import cn.fennenia.iot.service.IotService;
import cn.fennenia.iot.system.ActivitysManager;
import cn.fennenia.iot.system.GSEncryptionAndDecryption;
import cn.fennenia.iot.system.GSIOTAPI;
import cn.fennenia.iot.system.IotDeviceManager;
import cn.fennenia.iot.system.ServerInfoParser;
import cn.fennenia.iot.util.GSUtil;
import cn.fennenia.iot.util.SqlManager;
import cn.fennenia.iot.widgets.CustomDialog;
import cn.fennenia.iot.xmpp.IotDevice;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.litepal.crud.DataSupport;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 欢迎页类
 * 
 */
public class ForegroundActivity extends BaseActivity implements
		View.OnClickListener {
	/** 自动登录用户名 */
	private String name = "sample_visitor";
	/** 自动登录用户密码 */
	private String pwd = "PASSWORD_PLACEHOLDER";
	/** 这是固件本地的jid */
	private String mjid;
	/** 需要一个自动登录的标识来检测登录业务 */
	private boolean haslogin;
	/** 这个标识是为了重新登录时，把密码验证失败和成功之间区分开 */
	private boolean loginerror = false;
	/** 这是加载等待的进度条 */
	private CustomProgressDialog progress;
	/**
	 * Account looked up in the User table at start-up and reused by FindIotTask; set to empty when
	 * safetoexit is set, and replaced by the page's user in doWithMap.
	 */
	private String username;
	private String l_jid;
	/** 注册密码 */
	private String l_pwd;
	/** 注册用户名 */
	private String l_name;
	/**
	 * Registered on the local broadcast manager in onCreate and unregistered and cleared in
	 * onDestroy.
	 */
	private MessageReceiver receiver;
	/**
	 * Read from the "safetoexit" preference, which onClick sets before leaving for LoginActivity,
	 * so the next start does not reuse the stored username.
	 */
	private boolean safetoexit;
	private SharedPreferences gssetting;
	/** 因为webview方式登录导致的账号切换 ，而做的备份 */
	private String backupjid;
	private String backupnane;
	private String backuppassword;
	/**
	 * Set by doWithMap; only then do connection broadcasts start FindIotTask, and onDestroy skips
	 * the logout.
	 */
	private boolean weblogin = false;
	/** 用来判断是否已经弹出提示框了 */
	private CustomDialog customdialog;
	private TextView refresh;
	private TextView cut;
	private String Loadurl = "http://www.media-portal.example/index/getphonepage";
	private WebView webview;
	private LinearLayout ll_reload;
	private ProgressBar pro;
	/**
	 * Written by the getserver background thread, so it may still be null when read from another
	 * thread.
	 */
	private List<HashMap<String, String>> serviceMaps;
	@SuppressLint("SetJavaScriptEnabled") @Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.layout_foreground);
		super.onCreate(savedInstanceState);
		gssetting = getSharedPreferences("gsiot_setting", Context.MODE_PRIVATE);
		// When the user left through the dialog, username is blanked so the User lookup below
		// cannot restore the previous account.
		safetoexit = gssetting.getBoolean("safetoexit", false);
		if (safetoexit) {
			username = "";
		} else {
			username = base_appInfo.getUsername();
		}
		l_jid = base_appInfo.getJid();
		initViews();
		receiver = new MessageReceiver(this);
		IntentFilter mIntentFilter = new IntentFilter();
		mIntentFilter.addAction("cn.fennenia.iot.connection");
		mIntentFilter.addAction("cn.fennenia.iot.getdevices");
		mIntentFilter.addAction("cn.fennenia.iot.checkgsiot");
		mIntentFilter.addAction("cn.fennenia.iot.result");
		mIntentFilter.addAction("cn.fennenia.iot.error");
		mIntentFilter.addAction("cn.fennenia.iot.sso");
		// Registration must come before any Login call so the service's replies are not missed.
		localBroadcastManager.registerReceiver(receiver, mIntentFilter);
		if (GSUtil.isConnectingToInternet(this)) {//网络不错的话才去请求网络
			if (webview.getVisibility() == View.GONE) {
				webview.setVisibility(View.VISIBLE);
			}
			webview.loadUrl(Loadurl);
		} else {
			webview.setVisibility(View.GONE);
		}
		List<User> users = DataSupport.where("username=?", username).find(
				User.class);
		if (users.size() > 0) {
			l_name = users.get(0).getUsername();
			l_pwd = users.get(0).getPassword();
		}
		// A stored login counts only when name, password and jid are all non-empty; otherwise the
		// visitor account logs in and a fresh server address is fetched.
		if (l_name != null && l_pwd != null && l_jid != null
				&& !l_name.equals("") && !l_pwd.equals("")
				&& !l_jid.equals("")) {
			//避免用户手动退出( 连接本地设备)的是时候进行的自动登录
			haslogin = true;
		} else {
			haslogin = false;
			Login(name, pwd);//自动登录
			getserver();
		}
		// Persisted so other screens can read whether this start reused a stored login.
		gssetting.edit().putBoolean("haslogin", haslogin).commit();
		ActivitysManager.addActivity(this);
	}
	@SuppressLint("SetJavaScriptEnabled") private void initViews() {
		refresh = (TextView) findViewById(R.id.refresh);
		cut = (TextView) findViewById(R.id.cut);
		webview = (WebView) findViewById(R.id.web);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.setWebViewClient(new GSWebViewClient());
		webview.setWebChromeClient(new GSWebChromeClient());
		WebSettings webSettings = webview.getSettings(); 
		// The loop below appends the numbers 0 to 199 in turn, so the agent ends in
		// "...537.360123...198199".
		String ua = "Mozilla/5.0 (Linux; Android 4.3; Nexus 7 Build/JSS15Q) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/42.0.2307.2 Safari/537.36";
		for(int i=0;i<200;i++){
			ua=ua+i;
		}
		webSettings.setUserAgentString(ua);
		pro = (ProgressBar) findViewById(R.id.progress);
		ll_reload = (LinearLayout) findViewById(R.id.ll_reload);
		refresh.setOnClickListener(this);
		cut.setOnClickListener(this);
		ll_reload.setOnClickListener(this);
	}
	/** 登录 */
	private void Login(String username, String password) {
		// When no manager exists yet, it is built from the visitor fields name and pwd, not from
		// the parameters; the intent below carries the parameters.
		if (!haslogin) {
			IotDeviceManager iot = IotDeviceManager.getInstance();
			if (iot == null) {
				IotDeviceManager.buildInstance(name, pwd);
			}
		}
		Intent iotservice = new Intent(this, IotService.class);
		iotservice.setAction("cn.fennenia.iot.login");
		iotservice.putExtra("username", username);
		iotservice.putExtra("password", password);
		iotservice.putExtra("sso", 0);
		startService(iotservice);
	}
	@Override
	public void onMessage(Intent intent) {
		String action = intent.getAction();
		String msgid = intent.getStringExtra("msgid");
		if (action != null) {
			// Connection changes are only acted on after a web login; state 1 with an account
			// other than the visitor starts the jid lookup, unless an earlier 503 set loginerror.
			if (action.equals("cn.fennenia.iot.connection")) {
				if (weblogin) {
					int code = intent.getIntExtra("connectstate", 0);
					switch (code) {
					case 1:
						IotDeviceManager iot = IotDeviceManager.getInstance();
						if (iot != null && !iot.getUsername().equals(name)) {
							if (!loginerror) {
								new FindIotTask().execute(iot);
							}
						}
						break;
					default:
						break;
					}
				}
			} else if (action.equals("cn.fennenia.iot.checkgsiot")) {
				// Reply to the check sent by OnIotUserFind: the gateway jid is saved to AppInfo
				// and its device list is requested under the id matched in the getdevices branch.
				IotDeviceManager iot = IotDeviceManager.getInstance();
				if (iot != null) {
					if (!TextUtils.isEmpty(iot.getIotJid())) {
						base_appInfo.setJid(iot.getIotJid());
						base_appInfo.save();
						Intent iotservice = new Intent(this, IotService.class);
						iotservice.setAction("cn.fennenia.iot.getdevices");
						iotservice.putExtra("jid", iot.getIotJid());
						iotservice.putExtra("commandid",
								"getiotlist_foreground");
						startService(iotservice);
					}
				}
			} else if (action.equals("cn.fennenia.iot.getdevices")) {
				/** 获取配件列表 */
				if (msgid.equals("getiotlist_foreground")) {
					IotDeviceManager iot = IotDeviceManager.getInstance();
					ArrayList<IotDevice> devices = intent
							.getParcelableArrayListExtra("devicelist");
					/** 把服务从初始化给删除掉 */
					List<Integer> types = new ArrayList<Integer>();
					types.add(12);
					types.add(6);
					types.add(10);
					types.add(7);
					types.add(8);
					// The devices are merged into the controller's stored list together with the
					// listed type codes before the manager gets them.
					SqlManager.updateDevices(devices, types,
							SqlManager.getcontroller());
					if (iot != null) {
						iot.OnDeviceList(devices);
					}
					if (progress != null) {
						progress.dismiss();
						progress = null;
					}
					Intent security = new Intent(this, SecurityActivity.class);
					startActivity(security);
					// After a stored login every tracked activity is cleared; otherwise all but
					// SecurityActivity are.
					if(haslogin){
						ActivitysManager.removeAllActivity();
					}else{
						ActivitysManager.removeMostActivity(SecurityActivity.class);
					}
				}
			} else if (action.equals("cn.fennenia.iot.error")) {
				// A 503 for the gateway check sent by OnIotUserFind undoes the web login: log out,
				// set loginerror so later connection broadcasts skip FindIotTask, restore the
				// account backed up in doWithMap and log in with it again.
				if (msgid.equals("fg_findiot")) {
					int code = intent.getIntExtra("code", -1);
					if (code == 503) {
						Intent iotservice = new Intent(this, IotService.class);
						iotservice.setAction("cn.fennenia.iot.logout");
						startService(iotservice);
						loginerror = true;
						IotDeviceManager iot = IotDeviceManager.getInstance();
						if (iot == null) {
							iot = IotDeviceManager.buildInstance(backupnane,
									backuppassword);
							iot.setIotJid(backupjid);
						} else {
							iot.setIotJid(backupjid);
							iot.setPassword(backuppassword);
							iot.setUsername(backupnane);
							base_appInfo.setJid(backupjid);
							base_appInfo.save();
						}
						Intent iotService = new Intent(this, IotService.class);
						iotService.setAction("cn.fennenia.iot.login");
						iotService.putExtra("username", backupnane);
						iotService.putExtra("password", backuppassword);
						startService(iotService);
					}
				}
			} else if (action.equals("cn.fennenia.iot.sso")) {
				// Zero means the sender gave no resource, so the default hint title and "logged in
				// elsewhere" message are used.
				int title_resid = intent.getIntExtra("dialog_title", 0);
				if(title_resid==0){
					title_resid=R.string.hints;
				}
				int msg_resid = intent.getIntExtra("dialog_msg", 0);
				if(msg_resid==0){
					msg_resid=R.string.loggedinother;
				}
				// The dialog is built once, with the first broadcast's texts, and shown again on
				// later broadcasts.
				if (customdialog == null) {
					customdialog = new CustomDialog(this, title_resid,msg_resid, this);
					customdialog.setCancelable(false);
				}
				customdialog.show();
			}
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_ok:
			// Setting safetoexit makes the next onCreate blank the username and fall back to the
			// visitor login.
			gssetting.edit().putBoolean("safetoexit", true).commit();
			// The stored login info is moved only when the dialog reported a login from elsewhere,
			// not for other messages.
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
		// Reload repeats the current page, while the reload panel below starts again from Loadurl;
		// both hide the WebView when offline.
		case R.id.refresh:
			if (GSUtil.isConnectingToInternet(this)) {
				if (webview.getVisibility() == View.GONE) {
					webview.setVisibility(View.VISIBLE);
				}
				webview.reload();
			} else {
				webview.setVisibility(View.GONE);
			}
			break;
		case R.id.cut:
			finish();
			break;
		case R.id.ll_reload:
			if (GSUtil.isConnectingToInternet(this)) {
				if (webview.getVisibility() == View.GONE) {
					webview.setVisibility(View.VISIBLE);
				}
				webview.loadUrl(Loadurl);
			} else {
				webview.setVisibility(View.GONE);
			}
			break;
		}
	}
	
	/**
	 * get 请求的方式获取服务器地址
	 */
	private void getserver() {
		new Thread() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				InputStream inStream = null;
				try {
					// Plain GET with a 6-second connect timeout; the XML answer is parsed into a
					// list of maps.
					URL url = new URL("https://api.vendor.example/cloud.ashx?type=media");
					conn = (HttpURLConnection) url.openConnection();
					conn.setConnectTimeout(6000);
					inStream = conn.getInputStream();
					serviceMaps = ServerInfoParser.parseXml(inStream);
					if (serviceMaps != null) {
						// The first map's "code" selects the entry at code + 1, so code "0" reads
						// the server from the second map; the result goes to the preferences and
						// to the AppInfo row with id 1.
						int	code = Integer
								.valueOf(serviceMaps.get(0).get("code"));
						String server = serviceMaps.get(code+1).get("server");
						gssetting.edit().putString("server", server).commit();
						
						ContentValues values=new ContentValues();
						values.put("server", server);
						DataSupport.update(AppInfo.class, values, 1L);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (inStream != null) {
						try {
							inStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		}.start();
	}
	/** 处理网页传来的登录信息 */
	private void doWithMap(HashMap<String, String> info) {
		// The progress dialog shown here is dismissed when the device list arrives or FindIotTask
		// fails, and stays up if no jid is found.
		weblogin = true;
		progress = CustomProgressDialog.createDialog(this);
		progress.setMessage(R.string.login);
		progress.setCancelable(true);
		progress.setCanceledOnTouchOutside(true);
		progress.show();
		// Only the "visitor" type is handled; the map must contain "type" or equals throws.
		if (info.get("type").equals("visitor")) {
			Intent iotservice = new Intent(this, IotService.class);
			iotservice.setAction("cn.fennenia.iot.logout");
			startService(iotservice);
			username = info.get("user");
			// The page sends the password encrypted; it is decrypted for login and encrypted again
			// before being stored.
			String password = GSEncryptionAndDecryption.decryptionPassword(info
					.get("password"));
			IotDeviceManager iot = IotDeviceManager.getInstance();
			if (iot == null) {
				IotDeviceManager.buildInstance(username, password);
			} else {
				// The current account is backed up so a 503 on the gateway check can restore it;
				// when no manager existed, nothing is backed up.
				backupnane = iot.getUsername();
				backuppassword = iot.getPassword();
				backupjid = iot.getIotJid();
				iot.setUsername(username);
				iot.setPassword(password);
			}
			base_appInfo.setUsername(username);
			base_appInfo.save();
			// The user row is updated with the new password if it exists, otherwise inserted,
			// before logging in.
			List<User> users = DataSupport.select("username")
					.where("username=?", username).find(User.class);
			if (users.size() > 0) {
				if (users.get(0).getUsername().equals(username)) {
					ContentValues values = new ContentValues();
					values.put("password",
							GSEncryptionAndDecryption
									.encryptionPassword(password));
					DataSupport.updateAll(User.class, values, "username=?",
							username);
				}
			} else {
				User newuser = new User();
				newuser.setUsername(username);
				newuser.setPassword(GSEncryptionAndDecryption
						.encryptionPassword(password));
				newuser.saveThrows();
			}
			Login(username, password);
		}
	}
	/**
	 * 根据不同的账号获取不同的jid
	 */
	private class FindIotTask extends AsyncTask<IotDeviceManager, Void, GSIOTAPI> {
		@Override
		protected GSIOTAPI doInBackground(IotDeviceManager... params) {
			GSIOTAPI gsiotapi = null;
			try {
				IotDeviceManager iot = params[0];
				gsiotapi = iot.queryIotJid(ForegroundActivity.this);
			} catch (IOException e) {
				Log.e("ForegroundActivity", "queryIotJid failed", e);
			} catch (XmlPullParserException e) {
				Log.e("AddAccountActivity", e.getMessage());
			}
			return gsiotapi;
		}
		@Override
		protected void onPostExecute(GSIOTAPI result) {
			if (result != null) {
				if (result.getError() == 0) {
					// Several gateways: for each index the user's controller count is compared
					// with the jid count, updating the row with that jid when there are enough and
					// adding a new enabled controller otherwise; ChangeControlActivity then lets
					// the user pick one.
					if (result.jidlist().size() > 1) {
						for (int i = 0; i < result.jidlist().size(); i++) {
							List<User> users = DataSupport.where("username=?",
									username).find(User.class);
							if (users.size() > 0) {
								User user = users.get(0);
								List<Controller> controls = user
										.getControllers();
								if (controls.size() >= result.jidlist().size()) {
									ContentValues values = new ContentValues();
									values.put("displayname", result
											.displaynamelist().get(i));
									values.put("sortNum", i);
									values.put("append",
											result.appendlist().get(i));
									values.put("serialnumber",result.getSnlist().get(i));
									DataSupport.updateAll(Controller.class,
											values, "jid=?", result.jidlist().get(i));
								} else {
									Controller ctl = new Controller();
									ctl.setJid(result.jidlist().get(i));
									ctl.setDisplayname(result
											.displaynamelist().get(i));
									ctl.setAppend(result.appendlist()
											.get(i));
									ctl.setSerialNumber(result.getSnlist().get(i));
									ctl.setEnable(1);
									ctl.setSortNum(i);
									ctl.setUser(user);
									ctl.save();
									controls.add(ctl);
									user.setControllers(controls);
									user.save();
								}
							}
						}
						Intent control = new Intent(
								ForegroundActivity.this,
								ChangeControlActivity.class);
						control.putExtra("login", true);
						control.putExtra("autologin", false);
						startActivity(control);
					} else if (result.jidlist().size() == 0) {
						return;
					} else if (result.jidlist().size() == 1) {
						// One gateway: it becomes the manager's and AppInfo's jid, its controller
						// row is updated or created as the first and last-used one, and the
						// gateway check starts.
						mjid = result.jidlist().get(0);
						IotDeviceManager iot = IotDeviceManager.getInstance();
						iot.setIotJid(result.jidlist().get(0));
						base_appInfo.setJid(mjid);
						base_appInfo.setDisplayname(result.displaynamelist()
								.get(0));
						base_appInfo.save();
						List<User> users = DataSupport.where("username=?",
								username).find(User.class);
						if (users.size() > 0) {
							List<Controller> controls = users.get(0)
									.getControllers();
							if (controls.size() > 0) {
								ContentValues values = new ContentValues();
								values.put("displayname", result
										.displaynamelist().get(0));
								values.put("serialnumber",result.getSnlist().get(0));
								// Updates only the row matching both this jid and this user's id.
								DataSupport.updateAll(Controller.class, values,
										"jid=? and user_id=?", mjid, users
												.get(0).getId()
												+ "");
							} else {
								Controller ctl = new Controller();
								ctl.setJid(mjid);
								ctl.setDisplayname(result.displaynamelist()
										.get(0));
								ctl.setAppend(result.appendlist().get(0));
								ctl.setSerialNumber(result.getSnlist().get(0));
								ctl.setEnable(1);
								ctl.setSortNum(1);
								ctl.setLastcontroller(1);
								ctl.setUser(users.get(0));
								ctl.save();
								controls.add(ctl);
								users.get(0).setControllers(controls);
								users.get(0).save();
							}
						}
						OnIotUserFind(result.jidlist().get(0));
					}
				} else {
					if (progress != null) {
						progress.dismiss();
						progress = null;
					}
					GSUtil.showToast(ForegroundActivity.this, null,
							R.string.login_failed, 2, Gravity.NO_GRAVITY);
				}
			} else {
				if (progress != null) {
					progress.dismiss();
					progress = null;
				}
				GSUtil.showToast(ForegroundActivity.this, null,
						R.string.login_failed, 2, Gravity.NO_GRAVITY);
			}
		}
	}
	/** 当有用户进来的时候 */
	public void OnIotUserFind(String jid) {
		// The "fg_findiot" id ties the reply to this request, both in the checkgsiot branch and in
		// the 503 handling of the error branch.
		Intent iotservice = new Intent(this, IotService.class);
		iotservice.setAction("cn.fennenia.iot.checkgsiot");
		iotservice.putExtra("jid", jid);
		iotservice.putExtra("commandid", "fg_findiot");
		startService(iotservice);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The visitor session started here ends with the screen; a stored or web login is kept
		// running.
		if (!haslogin&&!weblogin) {
			Intent iotservice = new Intent(this, IotService.class);
			iotservice.setAction("cn.fennenia.iot.logout");
			startService(iotservice);
		}
		if (receiver != null) {
			localBroadcastManager.unregisterReceiver(receiver);
			receiver = null;
		}
	}

	private class GSWebViewClient extends WebViewClient {
		/**
		 * Only http URLs count; the fixed private address counts only on port 8088, and otherwise
		 * the host must match one of three fixed hosts, ignoring case.
		 */
		private boolean isPortalUrl(String url) {
			Uri uri = Uri.parse(url);
			String host = uri.getHost();
			if (!"http".equals(uri.getScheme()) || host == null) {
				return false;
			}
			if (host.equals("192.168.2.77")) {
				return uri.getPort() == 8088;
			}
			return host.equalsIgnoreCase("www.media-portal.example")
					|| host.equalsIgnoreCase("www.vendor.example")
					|| host.equalsIgnoreCase("www.iot-portal.example");
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, final String url) {
			// Returns true on every path, so the WebView never navigates by itself: URLs that are
			// neither portal nor app links are dropped, and offline the WebView is hidden.
			if (isPortalUrl(url) || url.startsWith("gsiotclientapplive")) {
				if (GSUtil.isConnectingToInternet(ForegroundActivity.this)) {
					// For ".aspx" links the part after "&&" is opened outside the app when
					// present, else the whole URL.
					if (url.endsWith(".aspx")) {
						String[] urls = url.split("&&");
						Uri uri = null;
						if (urls.length > 1) {
							uri = Uri.parse(urls[1]);
						} else {
							uri = Uri.parse(urls[0]);
						}
						Intent intent = new Intent();
						intent.setData(uri);
						startActivity(intent);
					} else if (url.endsWith(".html")) {
						view.loadUrl(url);
					} else {
						if (url.startsWith("gsiotclientapplive")) {
							// App links are split on "&" and fields from the third on are read as
							// key=value; a key with no "=" maps to an empty string.
							String[] infos = url.split("&");
							HashMap<String, String> userinfomap = new HashMap<String, String>();
							for (int i = 2; i < infos.length; i++) {
								String[] keyvalues = infos[i].split("=");
								userinfomap.put(keyvalues[0], keyvalues.length > 1 ? keyvalues[1] : "");
							}
							doWithMap(userinfomap);
						} else {
							// Other portal links name a shared video: the last path segment of the
							// first field is the jid, the second field the device id and the third
							// its name, so "a/b/j1&5&Cam" gives jid "j1", id 5 and name "Cam"; a
							// non-numeric id throws.
							String[] infos = URLDecoder.decode(url).split("&");
							String[] address = infos[0].split("/");
							String jid = address[address.length - 1];
							IotDevice device = new IotDevice();
							device.setId(Integer.parseInt(infos[1]));
							device.setName(infos[2]);
							device.setType(7);
							device.setHasshare(true);
							device.setShare("1");
							Intent intent = new Intent(ForegroundActivity.this,
									ForegroundVideoActivity.class);
							intent.putExtra("device", device);
							intent.putExtra("jid", jid);
							startActivity(intent);
						}
					}
				} else {
					webview.setVisibility(View.GONE);
				}
			}
			return true;
		}
	}

	private class GSWebChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int progress) {
			pro.setVisibility(View.VISIBLE);
			pro.setProgress(progress);
			if (progress == 100) {
				pro.setVisibility(View.GONE);
			}
		}
	}
}
