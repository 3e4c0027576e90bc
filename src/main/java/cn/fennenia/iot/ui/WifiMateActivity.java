/*
 * Collects a WiFi name and password, plus an optional authentication mode and encryption type, and
 * sends them as one UDP packet to a device through the shared UdpClientConnector. onCreate lays
 * out the views, registers the activity as the connector's listener and builds two option lists.
 * In each list the "ischeck" flags record the chosen entry. Both lists open in one bottom popup
 * served by the shared itemClick listener, which reads listType to know whether to fill auth or
 * enc. The connect button builds the packet and shows a progress dialog, which onReceiveData
 * closes when a reply or the "timeout" string arrives.
 */
package cn.fennenia.iot.ui;

import android.app.Activity;
import android.content.Context;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.fennenia.iot.R;
import cn.fennenia.iot.adapter.PermissionAdapter;
import cn.fennenia.iot.adapter.WifiSSiDAdapter;
import cn.fennenia.iot.util.FormatConversionUtil;
import cn.fennenia.iot.util.GSUtil;
import cn.fennenia.iot.util.StringToAscii;
import cn.fennenia.iot.util.UdpClientConnector;
import cn.fennenia.iot.widgets.PermissionDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WifiMateActivity extends Activity implements View.OnClickListener,UdpClientConnector.ConnectLinstener {
	
	private AutoCompleteTextView SSID; //wifi名称
	private EditText key; //wifi密码
	private TextView txtBack; //返回
	private Button wifiConnect; //连接
	
	private TextView txtAdvanced; //高级设置
	private LinearLayout ll_advanced_detail;//高级设置显示和隐藏内容 
	private TextView txt_safe; //安全模式
	private TextView txt_encrypt; //加密方式
	private ImageView img_encrypt_handle;
	private ImageView img_safe_handle;
	private LinearLayout ll_encrypt;
	private LinearLayout ll_safeMode;
	private ImageView password_toggle;
	
	private PermissionDialog dialog;
	private PermissionAdapter dialogAdapter;
	private CustomProgressDialog progerss; 
	
	private UdpClientConnector udpClientConnector=null;
	
	/**
	 * Each entry maps "name" to the option label and "ischeck" to "true" or "false"; after
	 * itemClick runs, at most one entry per list holds "true".
	 */
	private List<HashMap<String, String>> safeModes=null;
	private List<HashMap<String, String>> encrypts=null;
	
	/**
	 * An empty string keeps the field out of the packet; these are filled only by the list popup
	 * or by reopening the advanced panel.
	 */
	private String auth = "";
	private String enc = "";
	
	/**
	 * Set by onClick just before openList, so the shared itemClick listener writes to the matching
	 * list and field.
	 */
	private int listType = 0; // 列表类型		0:安全模式   1:加密方式
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wifi_mate);
        
        // initView runs before the option lists exist, so nothing in it may touch safeModes or
        // encrypts.
        initView();
        //绑定侦听器
        udpClientConnector = UdpClientConnector.getInstance();
        
        // Makes this activity the receiver of onReceiveData callbacks from the connector
        // singleton.
        udpClientConnector.setOnConnectLinstener(this);    
        
        
        //安全模式列表
        safeModes = new ArrayList<HashMap<String,String>>();
        // Six authentication options in fixed order; the position picked in the popup indexes
        // straight into this list.
        for(int i=0;i<6;i++){
        	HashMap<String, String> map = new HashMap<String, String>();
        	map.put("ischeck", "false");
        	if(i==0) map.put("name", "open");
        	else
        	if(i==1) map.put("name", "shared");
        	else
        	if(i==2) map.put("name", "WPA");
        	else
        	if(i==3) map.put("name", "WPA2");
        	else
        	if(i==4) map.put("name", "WPAPSK");
        	else
        	if(i==5) map.put("name", "WPA2PSK");
        	
        	safeModes.add(map);
        }
        
        //加密列表
        encrypts = new ArrayList<HashMap<String,String>>();
        // Four encryption options, indexed by popup position in the same way.
        for (int i = 0; i < 4; i++) {
        	HashMap<String, String> map = new HashMap<String, String>();
        	map.put("ischeck", "false");
        	if(i==0) map.put("name", "none");
        	else
        	if(i==1) map.put("name", "WEP");
        	else
        	if(i==2) map.put("name", "TKIP");
        	else
        	if(i==3) map.put("name", "AES");
        	encrypts.add(map);
		}
	}
	private void initView(){
		WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Saved networks are used only when scanning gives null or an empty list.
        List<ScanResult> list = wifiManager.getScanResults();
        List<String> wifis = new ArrayList<String>();
        if(list!=null&&list.size()>0){
        	for (int i = 0; i < list.size(); i++) {
    			wifis.add(list.get(i).SSID);		
    		}
        }else{
        	List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        	if(configs!=null){
        		for (int i = 0; i < configs.size(); i++) {
        			// Saved network SSIDs are stored in quotes, which are stripped so the
        			// suggestions show plain names.
        			wifis.add(configs.get(i).SSID.replace("\"", ""));
        		}
        	}
        }

        @SuppressWarnings({ "unchecked", "rawtypes" })
		WifiSSiDAdapter wifiSSiDAdapter= new WifiSSiDAdapter(this, wifis);
		//ssid
		SSID = (AutoCompleteTextView) findViewById(R.id.edt_wifi_ssid);
		//ssid密码
		key = (EditText) findViewById(R.id.edt_wifi_key);
		//返回
		txtBack=(TextView) findViewById(R.id.back);
		//连接按钮
		wifiConnect=(Button) findViewById(R.id.btn_wifi_connect);
		//高级模式
		txtAdvanced=(TextView) findViewById(R.id.advanced);
		txt_safe = (TextView) findViewById(R.id.txt_safe_mode);
		txt_encrypt = (TextView) findViewById(R.id.txt_encrypt);
		img_safe_handle=(ImageView) findViewById(R.id.img_safe_handle);
		img_encrypt_handle = (ImageView) findViewById(R.id.img_encrypt_handle);
		ll_encrypt = (LinearLayout) findViewById(R.id.ll_encrypt);
		ll_safeMode = (LinearLayout) findViewById(R.id.ll_safe_mode);
		ll_advanced_detail=(LinearLayout) findViewById(R.id.advanced_detail);
		password_toggle = (ImageView) findViewById(R.id.watch_password);
		// The tag holds the toggle state, "hidden" or "show", which onClick reads to decide the
		// next state.
		password_toggle.setTag("hidden");
		SSID.setAdapter(wifiSSiDAdapter);
		SSID.setSingleLine();
		// Suggestions appear after the first typed character.
		SSID.setThreshold(1);
		
		 //为指定视图设置事件监听
		wifiConnect.setOnClickListener(this);
		txtBack.setOnClickListener(this);
		txtAdvanced.setOnClickListener(this);
		txt_encrypt.setOnClickListener(this);
		txt_safe.setOnClickListener(this);
		ll_encrypt.setOnClickListener(this);
		ll_safeMode.setOnClickListener(this);
		img_safe_handle.setOnClickListener(this);
		img_encrypt_handle.setOnClickListener(this);
		password_toggle.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_safe_handle:
		case R.id.ll_safe_mode:
		case R.id.txt_safe_mode:
			listType = 0; //安全模式
			openList(0);
			break;
		case R.id.img_encrypt_handle:
		case R.id.ll_encrypt:
		case R.id.txt_encrypt:
			listType = 1; //加密方式
			openList(1);
			break;

		case R.id.advanced:
			//显示和隐藏高级设置内容
			if(ll_advanced_detail.getVisibility()==View.VISIBLE){
				ll_advanced_detail.setVisibility(View.GONE);
				auth = "";
				enc = "";
				txtAdvanced.setText("高级模式");
			}else if(ll_advanced_detail.getVisibility()==View.GONE){
				ll_advanced_detail.setVisibility(View.VISIBLE);
				txtAdvanced.setText("常规模式");
				for (int i = 0; i < safeModes.size(); i++) {
					if(safeModes.get(i).get("ischeck").equals("true")){
						auth = safeModes.get(i).get("name");
						break;
					}
				}
				for (int i = 0; i < encrypts.size(); i++) {
					if(encrypts.get(i).get("ischeck").equals("true")){
						enc = encrypts.get(i).get("name");
						break;
					}
				}
			}
			break;
		case R.id.btn_wifi_connect://连接
			
			String Str_SSID = SSID.getText().toString();
			String Str_key = key.getText().toString();
			
			// The key may be empty only when the open mode is chosen; while auth is still "" an
			// empty key is refused.
			if(Str_SSID.equals("")||(Str_key.equals("")&&!auth.equals("open"))){
				GSUtil.showToast(WifiMateActivity.this, "WiFi名称，密码不能为空", Toast.LENGTH_SHORT, 2, 0);
				break;
			}

			// A new progress dialog is made on each attempt; onReceiveData cancels it and clears
			// the field.
			progerss = CustomProgressDialog.createDialog(this);
	        progerss.setMessage("连接中...");
	        progerss.setCancelable(true); //物理返回键取消
	        progerss.setCanceledOnTouchOutside(true);//点击对话框外部时取消
	        progerss.show();
			
			// Fields are joined as comma separated pairs, for example
			// "ssid=Home,key=abc123,auth=WPA2PSK,enc=AES"; auth and enc are appended only when
			// set.
			String wifiInfo = "ssid="+Str_SSID+",key="+Str_key;
			
			if(!auth.equals("")){
				wifiInfo += ",auth="+auth;
			}
			if(!enc.equals("")){
				wifiInfo += ",enc="+enc;
			}
			
			String string2ASCIIStr = StringToAscii.parseAscii(wifiInfo);
			
			String header = "GSKJ";
			byte[] headerData=header.getBytes();

			String protocol = "000001000100000014ac";
			byte[] protocolData = FormatConversionUtil.hexStringToBytes(protocol);

			// Half the length of the converted string is stored low byte first: a value of 20
			// becomes reverseBytes 0x14000000, formatted as "14000000", which yields the bytes 14
			// 00 00 00.
			String dataLength = String.format("%08x", Integer.reverseBytes(string2ASCIIStr.toLowerCase().length()/2));	
			int length = dataLength.length();
			for (int i = length; i < 8; i++) {
				dataLength +="0";
			} 
			byte[] lengthData = FormatConversionUtil.hexStringToBytes(dataLength);
			
			byte[] wifiInfoData = wifiInfo.getBytes();
			
			// The packet is header, protocol bytes, length field and raw payload laid end to end;
			// each loop below writes at the sum of the lengths before it.
			byte[] sendData = new byte[headerData.length+protocolData.length+lengthData.length+wifiInfoData.length];
			
			//组合发送数据包
			for (int i = 0; i < headerData.length; i++) sendData[i] = headerData[i];
			for (int i = 0; i < protocolData.length; i++) sendData[headerData.length+i] = protocolData[i];
			for (int i = 0; i < lengthData.length; i++) sendData[headerData.length+i+protocolData.length] = lengthData[i];
			for (int i = 0; i < wifiInfoData.length; i++) sendData[headerData.length+i+protocolData.length+lengthData.length] = wifiInfoData[i];

		// The connector is set up again on every click, before the packet is sent.
		udpClientConnector.createConnector("192.0.0.26", 21680, 6000);
			udpClientConnector.sendStr(sendData);
			break;
		case R.id.back:
			finish();
			break;
		case R.id.watch_password:
			if (password_toggle.getTag().equals("hidden")) {
				password_toggle.setTag("show");
				password_toggle.setImageResource(R.drawable.wm_password_hidden);
				key.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
			} else if (password_toggle.getTag().equals("show")) {
				password_toggle.setTag("hidden");
				password_toggle.setImageResource(R.drawable.wm_password_show); 
				key.setTransformationMethod(PasswordTransformationMethod.getInstance());
			}
			// Puts the cursor back at the end of the text after the transformation change.
			key.setSelection(key.getText().length());
			break;
		}  
	}
	
	@SuppressWarnings({ "deprecation", "unchecked", "rawtypes" })
	private void openList(int type){
		if(type==0){
			// The adapter is rebuilt over the same map list each time, so flags set earlier still
			// show as checked.
			dialogAdapter = new PermissionAdapter(WifiMateActivity.this, safeModes);
		}else{
			dialogAdapter = new PermissionAdapter(WifiMateActivity.this, encrypts);
		}
		
		// The dialog and adapter are kept in fields so that itemClick can refresh and dismiss the
		// popup that is currently open.
		dialog = new PermissionDialog(WifiMateActivity.this,null,itemClick,dialogAdapter);
		dialog.showAtLocation(WifiMateActivity.this.findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}
	
	
	
	private AdapterView.OnItemClickListener itemClick=new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if(listType == 0){ //安全模式
				txt_safe.setText(safeModes.get(position).get("name"));
				auth = safeModes.get(position).get("name");
				// Every flag is cleared before the chosen one is set, which keeps one checked
				// entry per list.
				for (int i = 0; i < safeModes.size(); i++) {
					safeModes.get(i).put("ischeck", "false");
				}
				safeModes.get(position).put("ischeck", "true");
			}else if(listType==1){ //加密方式
				txt_encrypt.setText(encrypts.get(position).get("name"));
				enc =	encrypts.get(position).get("name");
				for (int i = 0; i < encrypts.size(); i++) {
					encrypts.get(i).put("ischeck", "false");
				}
				encrypts.get(position).put("ischeck", "true");
			}
			
			// The adapter is refreshed before dismissing so the new check mark is already in place
			// when the list is opened again.
			dialogAdapter.notifyDataSetChanged();
			dialog.dismiss(); 		 
		}
	};

	@Override
	public void onReceiveData(String data) {
		// Guarded because a reply can arrive when no dialog is showing, for example after an
		// earlier reply already cleared it.
		if(progerss!=null){
			progerss.cancel();
			progerss.dismiss();
			progerss=null;
		}
		// The string "timeout" is handled as a timed out attempt; any other text is treated as a
		// reply.
		if(data.equals("timeout")){
			GSUtil.showToast(this, "连接超时", Toast.LENGTH_SHORT, 2, 0);
		}else{
			// Only replies longer than 24 characters are examined, looking at the text that
			// follows the first 24; if it begins with "14e0" the screen reports that the network
			// is connecting and closes, while other replies leave it open without a message.
			if(data.length()>24){
			if(data.substring(24).startsWith("14e0")){
				GSUtil.showToast(this, "网络连接中", Toast.LENGTH_SHORT, 2, 0);
				finish();
				}
			}
		}
	}
}
