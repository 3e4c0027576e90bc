/*
 * Holds the shared session state for one login: the credentials, the jid chosen for them, the last
 * parsed GSIOTAPI reply and the device list. buildInstance creates the shared instance,
 * getInstance reads it and initInstance clears it so the next build can use new credentials.
 * queryIotJid sends a signed HTTP request, parses the reply and picks the jid that matches the
 * locally stored AppInfo record. OnDeviceList and OnDeviceInfo fill and update the list that
 * getDeviceList and getDevice read.
 */
package cn.fennenia.iot.system;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.Gravity;

import cn.fennenia.iot.R;
import cn.fennenia.iot.model.AppInfo;
import cn.fennenia.iot.util.GSUtil;
import cn.fennenia.iot.xmpp.IotDevice;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.litepal.crud.DataSupport;
import org.xmlpull.v1.XmlPullParserException;

public class IotDeviceManager {
	// ==========================================================
	// private field definitions
	// ==========================================================
	private String username;
	private String password;
	/**
	 * Set by queryIotJid when a listed jid matches the stored AppInfo, or directly through
	 * setIotJid; null until then.
	 */
	private String jid;
	private static IotDeviceManager _instance = null;

	
	/**
	 * Null means no device list has arrived yet, which is what readyToQueryIot checks.
	 */
	private ArrayList<IotDevice> mDevices = null;
	/**
	 * Last reply parsed by queryIotJid, kept even when it reports an error; read back through
	 * getapi.
	 */
	private GSIOTAPI api=null;
	private static final String iotApiUrl = "http://api.vendor.example/iot.ashx";
	
	private static AlertDialog dialogAlert;
	
	// ==========================================================
	// constructors
	// ==========================================================
	public IotDeviceManager(String username,String password)
	{
		
		this.username = username;
		this.password = password;
		
	}

	// ==========================================================
	// class static method definitions
	// ==========================================================
	public static IotDeviceManager getInstance() {
        return _instance;
    }
	
	// ==========================================================
	// class static method definitions
	// ==========================================================
	public static void initInstance() {

		// The next buildInstance then creates a fresh instance, because it only builds when this
		// is null; until then getInstance returns null.
		_instance=null;
    }
	
	//需要查询物联信息
	public boolean readyToQueryIot()
	{
		
		// True only before OnDeviceList has supplied a list and while both credentials are
		// non-empty; for example a set username with an empty password gives false.
		return (mDevices==null)&&(!TextUtils.isEmpty(username)&&!TextUtils.isEmpty(password));
	}
	
	public static IotDeviceManager buildInstance(String username,String password) {
		// An existing instance is returned unchanged and the passed credentials are ignored, so
		// call initInstance first to switch accounts.
		if(_instance == null) {
			_instance = new IotDeviceManager(username,password);    		
		}
		return _instance;
	}

	public String getIotJid() {		
		return jid;
	}
	
	public void setIotJid(String jid)
	{
		this.jid = jid;
	}
	
	public GSIOTAPI queryIotJid(Context ctx)throws IOException, XmlPullParserException
	{		
		InputStream stream = null;	
		// Signing values for the getjid method; each entry is copied into the query string below
		// under the same key.
		HashMap<String, String> resultHashMap = GSUtil.getSign("getjid",username,password,null,null);
		String local_name="";
		String local_jid="";
		String url= iotApiUrl+"?method=" + resultHashMap.get("method") + "&ts=" + resultHashMap.get("ts") + "&rv=" + resultHashMap.get("rv") + "&v=" + resultHashMap.get("v")
                + "&user=" + resultHashMap.get("user") + "&sign=" + resultHashMap.get("sign");		
		GSIOTAPIXmlParser parser = new GSIOTAPIXmlParser();
		// Without a stored AppInfo the two locals keep their initial values and the loop below
		// saves nothing.
		AppInfo appInfo=DataSupport.findFirst(AppInfo.class);
		if(appInfo!=null){
			local_name=appInfo.getUsername();
			local_jid=appInfo.getJid();
		}
			
		try {
			stream = HttpHelper.downloadUrl(GSUtil.removeAllSpace(url));			
			api = parser.parse(stream);
			// Only a reply with no error and at least one jid is scanned; otherwise jid keeps its
			// previous value, but api is still stored and returned.
			if(api!=null&&api.getError()==0&&api.jidlist().size()!=0){
				for(int i=0;i<api.jidlist().size();i++){
					// A jid is accepted only if it equals the stored jid and the stored name
					// equals the current username. Each entry that fails this rewrites and saves
					// the stored username. Example: list j1, j2, stored jid j2 with a matching
					// name: j1 triggers a save, j2 sets jid and ends the scan.
					if(api.jidlist().get(i).equals(local_jid)&&local_name.equals(username)){
						jid=api.jidlist().get(i);
						break;
					}else if(appInfo!=null){				
						appInfo.setUsername(username);
						appInfo.save();						
					}	
				}				
			}
			
		} finally {
			if (stream != null) {
				stream.close();
			}			
		}
		
		return api;
	}	
	public GSIOTAPI getapi() {		
		return api;
	}
	
	public void OnDeviceList(ArrayList<IotDevice> devices) {
		mDevices = devices;
	}
	
	/**
	 * Stores the xml on the first listed device with the same id and type; does nothing when no
	 * list is set or nothing matches.
	 */
	public void OnDeviceInfo(IotDevice device,String xml) {
		if(mDevices != null) {
			for(IotDevice dev : mDevices) {
				if(dev.getId() == device.getId() && dev.getType() == device.getType()) {
					dev.setControlXml(xml);
					break;
				}
			}
		}
	}
	
	public ArrayList<IotDevice> getDeviceList(){
		return mDevices;
	}
	
	/**
	 * Expects OnDeviceList to have set the list first; returns null when no device has both the id
	 * and the type.
	 */
	public IotDevice getDevice(int deviceId, int deviceType) {
		for(IotDevice dev : mDevices) {
			if(dev.getId() == deviceId && dev.getType() == deviceType) {
				return dev;
			}
		}
		return null;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
	
	/**
	 * Each call replaces the shared dialogAlert with a new dialog showing the string resource,
	 * placed at the bottom, whose OK button closes it.
	 */
	public static void showDialog(Context ctx,int resId){
		dialogAlert = new AlertDialog.Builder(ctx)
		.setMessage(resId)
		.setPositiveButton(R.string.button_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						dialog.cancel();
						dialog.dismiss();
					}
				}).create();		
		dialogAlert.getWindow().setGravity(Gravity.BOTTOM);
		dialogAlert.show();
	}
	/**
	 * Same as the resource variant, but shows the given text.
	 */
	public static void showDialog(Context ctx,String err){
		dialogAlert = new AlertDialog.Builder(ctx)
		.setMessage(err)
		.setPositiveButton(R.string.button_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						dialog.cancel();
						dialog.dismiss();
					}
				}).create();		
		dialogAlert.getWindow().setGravity(Gravity.BOTTOM);
		dialogAlert.show();
	}
}
