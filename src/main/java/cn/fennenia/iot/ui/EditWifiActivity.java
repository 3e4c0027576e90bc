/*
 * Lets the user enter a Wi‑Fi SSID and password, and optionally an auth mode and cipher, then
 * sends them to IotService as a "setfun" WLAN request and closes once a successful reply arrives.
 * onCreate builds the views, registers a local receiver for the system-setting, error and result
 * actions, and fills two option lists whose "ischeck" flags mark the chosen entry. onClick routes
 * every tap: the option rows open a popup, and its shared item listener, steered by listType,
 * updates auth or enc. The finish button builds the request string from those fields, and
 * onMessage closes any progress dialog before reading the reply.
 */
package cn.fennenia.iot.ui;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.adapter.PermissionAdapter;
import cn.fennenia.iot.adapter.WifiSSiDAdapter;
import cn.fennenia.iot.receiver.MessageReceiver;
import cn.fennenia.iot.service.IotService;
import cn.fennenia.iot.util.GSUtil;
import cn.fennenia.iot.widgets.PermissionDialog;
import cn.fennenia.iot.xmpp.IotFun;
import cn.fennenia.iot.xmpp.IotFunList;
import cn.fennenia.iot.xmpp.IotResult;
import cn.fennenia.iot.xmpp.IotSystemSetting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EditWifiActivity extends BaseActivity {

	private AutoCompleteTextView wifiName;
	private EditText wifiPassword;
	private TextView back;
	private TextView finish;
	private ImageView toggle;
	private TextView txtAdvanced;
	private LinearLayout ll_advanced_detail;
	private TextView txt_safe;
	private TextView txt_encrypt;
	/**
	 * Each map holds a "name" shown in the popup and sent as the value, and an "ischeck" string
	 * "true" or "false"; after any pick, only one entry is "true".
	 */
	private List<HashMap<String, String>> safeModes = null;// 安全模式列表
	private List<HashMap<String, String>> encrypts = null;// 加密方式列表
	private ImageView img_safe_handle;// 安全模式箭头方向
	private ImageView img_encrypt_handle;// 加密方式箭头方向
	private LinearLayout ll_encrypt;// 加密方式
	private LinearLayout ll_safeMode;// 安全模式
	/**
	 * An empty value leaves that pair out of the request; it is filled by a popup pick or when the
	 * advanced panel is reopened.
	 */
	private String auth = "";// 安全模式
	private String enc = "";// 加密方式
	private PermissionDialog dialog;
	private PermissionAdapter dialogAdapter;
	/**
	 * Set in onClick before openList so the shared itemClick listener knows which list the clicked
	 * position indexes into.
	 */
	private int listType = 0;// 0-安全模式; 1-加密方式
	/**
	 * Non-null only while a change request waits for a reply; onMessage cancels it and sets it
	 * back to null.
	 */
	private CustomProgressDialog progerss;
	private MessageReceiver receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_wifi);
		initViews();
		receiver = new MessageReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.fennenia.iot.systemsetting");
		filter.addAction("cn.fennenia.iot.error");
		filter.addAction("cn.fennenia.iot.result");
		// Paired with the unregister in onDestroy, so messages arrive only while this activity
		// exists.
		localBroadcastManager.registerReceiver(receiver, filter);
		safeModes = new ArrayList<HashMap<String, String>>();
		// Positions 0 to 5 hold the six auth names in this order, which is the position the popup
		// reports back to itemClick.
		for (int i = 0; i < 6; i++) {
			HashMap<String, String> hashMap = new HashMap<String, String>();
			hashMap.put("ischeck", "false");
			if (i == 0)
				hashMap.put("name", "open");
			else if (i == 1)
				hashMap.put("name", "shared");
			else if (i == 2)
				hashMap.put("name", "WPA");
			else if (i == 3)
				hashMap.put("name", "WPA2");
			else if (i == 4)
				hashMap.put("name", "WPAPSK");
			else if (i == 5)
				hashMap.put("name", "WPA2PSK");
			safeModes.add(hashMap);
		}
		encrypts = new ArrayList<HashMap<String, String>>();
		// Positions 0 to 3 hold the four cipher names; the same position mapping applies to the
		// encrypt popup.
		for (int i = 0; i < 4; i++) {
			HashMap<String, String> hashMap = new HashMap<String, String>();
			hashMap.put("ischeck", "false");
			if (i == 0)
				hashMap.put("name", "none");
			else if (i == 1)
				hashMap.put("name", "WEP");
			else if (i == 2)
				hashMap.put("name", "TKIP");
			else if (i == 3)
				hashMap.put("name", "AES");
			encrypts.add(hashMap);
		}
	}

	@Override
	protected void onDestroy() {
		localBroadcastManager.unregisterReceiver(receiver);
		super.onDestroy();
	}

	private void initViews() {
		WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// Reads the results the system already holds; nothing here starts a new scan.
		List<ScanResult> scansList = wm.getScanResults();// 扫描到的wifi列表
		List<String> ssidList = new ArrayList<String>();
		if (scansList != null && scansList.size() > 0) {
			for (int i = 0; i < scansList.size(); i++) {
				// Every scan entry is added, so an SSID seen from several access points appears
				// more than once.
				ssidList.add(scansList.get(i).SSID);
			}
		} else {
			// 没有扫描结果时使用已保存的网络
			List<WifiConfiguration> configuredList = wm.getConfiguredNetworks();
			if (configuredList != null) {
				for (int i = 0; i < configuredList.size(); i++) {
					// Saved networks store the SSID in quotes, for example "\"MyWifi\"" becomes
					// "MyWifi" so it matches typed text.
					ssidList.add(configuredList.get(i).SSID.replace("\"", ""));
				}
			}
		}
		WifiSSiDAdapter<String> dataAdapter = new WifiSSiDAdapter<String>(this, ssidList);
		wifiName = (AutoCompleteTextView) findViewById(R.id.edt_wifi_ssid);
		wifiPassword = (EditText) findViewById(R.id.edt_wifi_key);
		back = (TextView) findViewById(R.id.back);
		finish = (TextView) findViewById(R.id.finish);
		toggle = (ImageView) findViewById(R.id.watch_password);
		txtAdvanced = (TextView) findViewById(R.id.advanced);
		txt_safe = (TextView) findViewById(R.id.txt_safe_mode);
		txt_encrypt = (TextView) findViewById(R.id.txt_encrypt);
		img_safe_handle = (ImageView) findViewById(R.id.img_safe_handle);
		img_encrypt_handle = (ImageView) findViewById(R.id.img_encrypt_handle);
		ll_encrypt = (LinearLayout) findViewById(R.id.ll_encrypt);
		ll_safeMode = (LinearLayout) findViewById(R.id.ll_safe_mode);
		ll_advanced_detail = (LinearLayout) findViewById(R.id.advanced_detail);
		wifiName.setAdapter(dataAdapter);
		wifiName.setSingleLine();
		// Suggestions appear after the first typed character.
		wifiName.setThreshold(1);
		// The tag string, not the icon, records whether the password is visible; the
		// watch_password case tests it.
		toggle.setTag("hidden");
		back.setOnClickListener(this);
		finish.setOnClickListener(this);
		toggle.setOnClickListener(this);
		txtAdvanced.setOnClickListener(this);
		txt_encrypt.setOnClickListener(this);
		txt_safe.setOnClickListener(this);
		ll_encrypt.setOnClickListener(this);
		ll_safeMode.setOnClickListener(this);
		img_safe_handle.setOnClickListener(this);
		img_encrypt_handle.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:// 返回
			finish();
			break;
		case R.id.finish:// 修改wifi
			String ssid = wifiName.getText().toString();
			String key = wifiPassword.getText().toString();
			// Only zero-length input is rejected; a password of spaces passes.
			if (ssid.isEmpty() || key.isEmpty()) {
				// toast提示：WiFi名称和密码不能为空
				GSUtil.showToast(this, "WiFi名称，密码不能为空", 0, 2, 0);
			} else {
				// The dialog stays until onMessage receives any of the three registered actions;
				// being cancelable lets the user close it if no reply comes.
				progerss = CustomProgressDialog.createDialog(this);
				progerss.setMessage("修改中...");
				progerss.setCancelable(true);
				progerss.setCanceledOnTouchOutside(true);
				progerss.show();
				// 请求控制器，修改wifi
				IotSystemSetting setting = new IotSystemSetting();
				IotFunList funList = new IotFunList();
				IotFun fun = new IotFun();
				fun.setNm("WLAN");
				// Example: ssid "Lab", key "abc123", auth "WPA2PSK", enc "AES" gives
				// "f=1,ssid=Lab,key=abc123,auth=WPA2PSK,enc=AES"; an empty auth or enc drops that
				// pair, and values are joined as typed.
				String vString = "f=1,ssid=" + ssid + ",key=" + key;
				if (!auth.equals(""))
					vString = vString + ",auth=" + auth;
				if (!enc.equals(""))
					vString = vString + ",enc=" + enc;
				fun.setV(vString);
				funList.addfun(fun);
				setting.setFunlist(funList);
				setting.setMethod("setfun");
				// 修改wifi
				Intent intent = new Intent(this, IotService.class);
				intent.putExtra("setting", setting);
				// onMessage acts on a system-setting reply only when its msgid contains "setfun",
				// which this order name includes.
				intent.putExtra("ordername", "setfun_changeWifi");
				intent.setAction("cn.fennenia.iot.systemsetting");
				startService(intent);
			}
			break;
		case R.id.watch_password:// 隐藏或者显示密码
			if (toggle.getTag().equals("hidden")) {
				toggle.setTag("show");
				toggle.setImageResource(R.drawable.wm_password_hidden);
				wifiPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
			} else if (toggle.getTag().equals("show")) {
				toggle.setTag("hidden");
				toggle.setImageResource(R.drawable.wm_password_show);
				wifiPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
			}
			// Keeps the cursor at the end of the text after the transformation method changes.
			wifiPassword.setSelection(wifiPassword.getText().length());
			break;
		case R.id.txt_safe_mode:
		case R.id.img_safe_handle:
		case R.id.ll_safe_mode:
			// listType must be set before the popup opens, because itemClick reads it only when an
			// item is tapped.
			listType = 0;
			openList(0);
			break;
		case R.id.txt_encrypt:
		case R.id.img_encrypt_handle:
		case R.id.ll_encrypt:
			listType = 1;
			openList(1);
			break;
		case R.id.advanced:// 高级模式
			// Hiding the advanced panel clears auth and enc
			// so the next request omits them, but the "ischeck" flags are kept.
			if (ll_advanced_detail.getVisibility() == View.VISIBLE) {//常规模式
				ll_advanced_detail.setVisibility(View.GONE);
				auth = "";
				enc = "";
				txtAdvanced.setText("高级模式");
			} else if (ll_advanced_detail.getVisibility() == View.GONE) {//高级模式
				ll_advanced_detail.setVisibility(View.VISIBLE);
				txtAdvanced.setText("常规模式");
				for (int i = 0; i < safeModes.size(); i++) {
					if(safeModes.get(i).get("ischeck").equals("true")){
						auth=safeModes.get(i).get("name");
						break;
					}
				}
				for (int i = 0; i < encrypts.size(); i++) {
					if(encrypts.get(i).get("ischeck").equals("true")){
						enc=encrypts.get(i).get("name");
						break;
					}
				}
			}
			break;
		}
	}
	
	//打开列表
	private void openList(int type){
		// A new adapter and popup are built on each open, but over the same list objects, so the
		// check flags carry over between openings.
		if (type == 0) {
			dialogAdapter = new PermissionAdapter(this, safeModes);
		} else {
			dialogAdapter = new PermissionAdapter(this, encrypts);
		}
		dialog = new PermissionDialog(this, null, itemClick, dialogAdapter);
		dialog.showAtLocation(findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	@Override
	public void onMessage(Intent intent) {
		String action = intent.getAction();
		String orderName = intent.getStringExtra("msgid");
		// Any incoming message ends the wait, including errors that show no toast.
		if (progerss != null) {
			progerss.cancel();
			progerss.dismiss();
			progerss = null;
		}
		if ("cn.fennenia.iot.systemsetting".equals(action)) {
			final IotSystemSetting systemSetting = intent.getParcelableExtra("systemsetting");
			if (systemSetting != null && orderName.contains("setfun")) {
				// A result of 1 closes the screen; any other value is shown to the user as the
				// error code.
				if (systemSetting.getResult() == 1) {// 修改成功
					finish();
				} else {// 修改失败
					GSUtil.showToast(this, "操作失败，错误码：" + systemSetting.getResult(), 0, 2, 0);
				}
				return;
			}
		} else if ("cn.fennenia.iot.result".equals(action)) {
			IotResult result = (IotResult) intent.getParcelableExtra("result");
			// Only code -5 produces feedback, a no-permission tip; other result codes are ignored.
			if (result.code() == -5) {
				GSUtil.showToast(getApplicationContext(), null, R.string.tip_nopermission, 2, 0);
			}
		} else if ("cn.fennenia.iot.error".equals(action)) {
			int code = intent.getIntExtra("code", -1);
			// Only 503 shows a toast; -1 is the fallback when the intent carries no code.
			if (code == 503) {
				GSUtil.showToast(this, "控制器不在线", 0, 2, 0);
			}
		}
	}

	/**
	 * Initialized with the field, before onCreate runs, so it is non-null when openList passes it
	 * to the popup.
	 */
	private AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Example: tapping position 3 in the safe-mode list sets the label and auth to "WPA2"
			// and leaves only that entry flagged "true", even while the advanced panel is hidden.
			if (listType == 0) {//安全模式
				txt_safe.setText(safeModes.get(position).get("name"));
				auth=safeModes.get(position).get("name");
				for (int i = 0; i < safeModes.size(); i++) {
					safeModes.get(i).put("ischeck", "false");
				}
				safeModes.get(position).put("ischeck", "true");
			} else if (listType == 1) {//加密方式
				txt_encrypt.setText(encrypts.get(position).get("name"));
				enc=encrypts.get(position).get("name");
				for (int i = 0; i < encrypts.size(); i++) {
					encrypts.get(i).put("ischeck", "false");
				}
				encrypts.get(position).put("ischeck", "true");
			}
			// Redraws the changed flags before the popup closes.
			dialogAdapter.notifyDataSetChanged();
			dialog.dismiss();
		}
	};
}
