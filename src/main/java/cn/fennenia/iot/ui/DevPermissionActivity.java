/*
 * Shows and edits one user's permissions on IoT devices and feature modules. onCreate builds a
 * fixed module list, loads the device list and asks IotService for the user's current authority.
 * The reply comes back through MessageReceiver into onMessage, which passes it through toarr and
 * getlist to build the rows that loadview shows. Tapping a row opens a PermissionDialog with four
 * levels, and picking one sends a set request to IotService. A success reply updates the row lists
 * and rebuilds them through getlist, while onItemClick prepares the dialog state (hm, oldposition,
 * initpostion, iotUserAuthority) that itemClick and onMessage then read.
 */
package cn.fennenia.iot.ui;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.adapter.DevPermissionAdapter;
import cn.fennenia.iot.adapter.PermissionAdapter;
import cn.fennenia.iot.handler.IBroadcastHandler;
import cn.fennenia.iot.handler.ListViewonSingleTapUpListenner;
import cn.fennenia.iot.handler.OnSlideActionListioner;
import cn.fennenia.iot.receiver.MessageReceiver;
import cn.fennenia.iot.service.IotService;
import cn.fennenia.iot.system.ActivitysManager;
import cn.fennenia.iot.system.IotDeviceManager;
import cn.fennenia.iot.system.IotViewUserDevice;
import cn.fennenia.iot.util.GSUtil;
import cn.fennenia.iot.widgets.CustomDialog;
import cn.fennenia.iot.widgets.PermissionDialog;
import cn.fennenia.iot.widgets.SingleDelSlideListView;
import cn.fennenia.iot.xmpp.IotDevice;
import cn.fennenia.iot.xmpp.IotResult;
import cn.fennenia.iot.xmpp.IotUser;
import cn.fennenia.iot.xmpp.IotUserAuthority;
import cn.fennenia.iot.xmpp.IotUserDevice;
import cn.fennenia.iot.xmpp.IotUserModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DevPermissionActivity extends BaseActivity implements View.OnClickListener,ListViewonSingleTapUpListenner,AdapterView.OnItemClickListener,OnSlideActionListioner,IBroadcastHandler {
	private TextView back	;
	private TextView title;
	private TextView nocontent;
	private TextView childname;
	private SingleDelSlideListView listView;
	private DevPermissionAdapter adapter;
	private IotUser iotUser;
	private CustomProgressDialog progerss;
	/**
	 * Working copies of the device and module permissions from the last userauthority reply,
	 * refilled by toarr.
	 */
	private ArrayList<IotUserDevice> uDevice = null;
	private ArrayList<IotUserModule> uModule = null;
	/**
	 * Rows shown in the list: the "all devices" entry at index 0, then one entry per known device
	 * when that entry's authority is 0.
	 */
	private ArrayList<IotViewUserDevice> showdevice = new ArrayList<IotViewUserDevice>();

	/**
	 * Fixed module set built once by getModules, with "all" first; its authorities are overwritten
	 * from each reply.
	 */
	private ArrayList<IotUserModule> usermodules = new ArrayList<IotUserModule>();
	/**
	 * Module rows shown after the device rows, holding the same objects as usermodules: all of
	 * them when the "all" module's authority is 0, otherwise only "all".
	 */
	private ArrayList<IotUserModule> showModule = new ArrayList<IotUserModule>();
	
	private MessageReceiver receiver;
	private List<IotDevice> mDevice = null;
	private List<IotUserDevice> userdevpermission;
	private List<IotUserModule> usermodpermission;
	private PermissionDialog dialog;
	/**
	 * The four dialog rows (custom, read only, write, read write), where the row index is also the
	 * authority value sent to the service.
	 */
	private ArrayList<HashMap<String, String>> hm = null;
	private PermissionAdapter dialogadapter;
	/**
	 * oldposition is the row currently checked in the dialog; initpostion is the last confirmed
	 * row, used to restore the checks after a rejected change.
	 */
	private int oldposition = -1;
	private int initpostion = -1;
	private IotUserAuthority iotUserAuthority;
	/**
	 * List position of the row last tapped, which tells device rows (below showdevice.size()) from
	 * module rows.
	 */
	private int index;
	private CustomDialog customdialog;
	/**
	 * Snapshot of showdevice taken while "all devices" is custom, so the per-device rows can be
	 * restored after "all devices" is set back to custom.
	 */
	private ArrayList<IotViewUserDevice> backupdevice;
	private ArrayList<IotUserDevice> devices = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.layout_triggers);
		super.onCreate(savedInstanceState);
		initView();
		title.setText(R.string.device_permission);
		iotUser = getIntent().getParcelableExtra("user");
		childname.setVisibility(View.VISIBLE);
		childname.setText(iotUser.name());
		getModules();
		IotDeviceManager iot=IotDeviceManager.getInstance();
		mDevice=iot.getDeviceList();
		if(mDevice==null){
			// Fallback when the device manager has no cached list; getlist later walks mDevice, so
			// it needs a list here.
			mDevice=GSUtil.GetIotDevices(base_appInfo.getUsername(),base_appInfo.getJid());
		}
		progerss = CustomProgressDialog.createDialog(this);
		progerss.setMessage(R.string.loadusers);
		progerss.setCancelable(true);
		progerss.setCanceledOnTouchOutside(true);
		// The dialog is cancelled by onMessage on the first broadcast that carries an action.
		progerss.show();
		
		receiver = new MessageReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.fennenia.iot.userauthority");
		filter.addAction("cn.fennenia.iot.authority");
		filter.addAction("cn.fennenia.iot.sso");
		filter.addAction("cn.fennenia.iot.result");
		// Registering before starting the service ensures the userauthority reply, which is sent
		// as a local broadcast, is not missed.
		localBroadcastManager.registerReceiver(receiver, filter);
		Intent iotService = new Intent(this, IotService.class);
		iotService.setAction("cn.fennenia.iot.userauthority");
		iotService.putExtra("userjid", iotUser.jid());
		startService(iotService);
	}

	private void initView() {
		back	 = (TextView)findViewById(R.id.back);
		listView = (SingleDelSlideListView)findViewById(R.id.list);
		nocontent=(TextView) findViewById(R.id.nocontent);
		title = (TextView)findViewById(R.id.title);
		childname =(TextView) findViewById(R.id.childname);
		back.setOnClickListener(this);
		listView.setOnItemClickListener(this);
		listView.setSingleTapUpListenner(this);
		listView.setDeleteListioner(this);
		
	}
/**
 * Empty listener, only passed to PermissionDialog as its click handler.
 */
private View.OnClickListener OnClick=new View.OnClickListener(){
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		}
	}
};
	@Override
	public void onClick(View v) {
		// The base class handles the click first, and then this method handles back and the
		// confirm button of the session dialog.
		super.onClick(v);
		switch(v.getId()){
		case R.id.back:finish();break;
		// Confirm button of the dialog opened on the sso broadcast: marks the exit as expected,
		// clears stored login data only for the logged-in-elsewhere message, then returns to login
		// and closes every tracked activity.
		case R.id.btn_ok:
			gssetting.edit().putBoolean("safetoexit", true).commit();
			if(customdialog.getMessage()==R.string.loggedinother){
				GSUtil.moveLoginInfo(base_appInfo.getUsername());
			}
			Intent loginintent=new Intent();
			loginintent.setClass(this, LoginActivity.class);
			startActivity(loginintent);
			ActivitysManager.removeAllActivity();
			customdialog.dismiss();
			finish();
			break;
		}

	}
	@Override
	public boolean isCandelete(int position) {
		// Rows of the slide list cannot be deleted here, so the slide callbacks below do nothing.
		return false;
	}
	@Override
	public void onDelete(int ID) {	
	}
	@Override
	public void onEdit(int ID) {
	}
	@Override
	public void onBack() {		
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Saved so that itemClick and onMessage know whether the pending change targets a device
		// or a module.
		index = position;
		if(hm!=null){
			hm.clear();
		}else{
		    hm = new ArrayList<HashMap<String,String>>();
		}
	    // Refills hm with the four unchecked rows, so a fresh list is built on every tap.
	    getPermissiondata();
		iotUserAuthority = new IotUserAuthority();
		if(position < showdevice.size()){
			// Tapping "all devices" while it is custom saves the full row list, because a
			// successful change to another level leaves only this one row in showdevice.
			if(showdevice.get(position).type()==999&&showdevice.get(position).authority()==0){
				if(backupdevice!=null){
					backupdevice.clear();
				}else{
					backupdevice=new ArrayList<IotViewUserDevice>();
				}
				backupdevice.addAll(showdevice);
			}
			// The request carries exactly one device or one module, and itemClick edits index 0 of
			// that list.
			iotUser.devices().clear();
			iotUser.modules().clear();
			iotUser.addDevice(showdevice.get(position));
			// For any row other than "all devices" or the "all" module, the custom row is
			// relabelled as no permission.
			if(showdevice.get(position).type()!=999){
				hm.get(0).put("name", getString(R.string.no_permission));
			}
			// Checks the row whose index equals the current authority, for example authority 2
			// checks the write row and sets both positions to 2; an authority outside 0 to 3
			// leaves no row checked and both positions unchanged.
			if(showdevice.get(position).authority() == 0){
				hm.get(0).put("ischeck", "true");
				oldposition = 0;
				initpostion = 0;
			}else if(showdevice.get(position).authority() == 1){
				hm.get(1).put("ischeck", "true");
				oldposition = 1;
				initpostion = 1;
			}else if(showdevice.get(position).authority() == 2){
				hm.get(2).put("ischeck", "true");
				oldposition = 2;
				initpostion = 2;
			}else if(showdevice.get(position).authority() == 3){
				hm.get(3).put("ischeck", "true");
				oldposition = 3;
				initpostion = 3;
			}
		}else{
			iotUser.modules().clear();
			iotUser.devices().clear();
			// Module rows are taken from usermodules at the same offset as in showModule, which
			// works because both lists start with "all" and hold the same objects.
			iotUser.addModule(usermodules.get(position - showdevice.size()));
			if(!(showModule.get(position - showdevice.size()).type().equals("all"))){
				hm.get(0).put("name", getString(R.string.no_permission));
			}
			if(showModule.get(position - showdevice.size()).authority() == 0){
				hm.get(0).put("ischeck", "true");
				oldposition = 0;
				initpostion = 0;
			}else if(showModule.get(position - showdevice.size()).authority() == 1){
				hm.get(1).put("ischeck", "true");
				oldposition = 1;
				initpostion = 1;
			}else if(showModule.get(position - showdevice.size()).authority() == 2){
				hm.get(2).put("ischeck", "true");
				oldposition = 2;
				initpostion = 2;
			}else if(showModule.get(position - showdevice.size()).authority() == 3){
				hm.get(3).put("ischeck", "true");
				oldposition = 3;
				initpostion = 3;
			}
		}
		iotUserAuthority.addUser(iotUser);
		iotUserAuthority.setMethod("add");
		dialogadapter = new PermissionAdapter(this,hm);
		dialog = new PermissionDialog(this,OnClick, itemClick ,dialogadapter);
		dialog.showAtLocation(DevPermissionActivity.this.findViewById(R.id.main),
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}
	private AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			if(GSUtil.isConnectingToInternet(DevPermissionActivity.this)){
				// Moves the check mark right away; if the server rejects the change, onMessage
				// moves it back to initpostion.
				if(oldposition != -1){
					hm.get(oldposition).put("ischeck", "false");
				}
				hm.get(position).put("ischeck", "true");
				dialogadapter.notifyDataSetChanged();
				oldposition = position;
				if(index< showdevice.size()){
				  // The row index is stored directly as the authority, for example choosing read
				  // write sets 3.
				  iotUserAuthority.users().get(0).devices().get(0).setAuthority(position);
				} else {
				   iotUserAuthority.users().get(0).modules().get(0).setAuthority(position);
				}
				Intent iotService = new Intent(DevPermissionActivity.this,IotService.class);
				iotService.setAction("cn.fennenia.iot.authority");
				iotService.putExtra("jid", IotDeviceManager.getInstance().getIotJid());
				iotService.putExtra("auth", iotUserAuthority);
				iotService.putExtra("type", "set");
				iotService.putExtra("commandid", "autority");
				startService(iotService);
			}else{
				GSUtil.showToast(DevPermissionActivity.this, null, R.string.check_internet, 2, 0);
			}
		}
	};
	@Override
	public void onSingleTapUp() {
	}
	@Override
	public void onMessage(Intent intent) {
		String action = intent.getAction(); 
		if(action!=null){
		// Any broadcast with an action ends the loading dialog, including replies that come after
		// the first load.
		if(progerss!=null){
		    progerss.cancel();
		    progerss.dismiss();
		}
		if (action.equals("cn.fennenia.iot.userauthority")) {
			IotUserAuthority iotuserauthority = intent.getParcelableExtra("authority");
			List<IotUser> userdevices = iotuserauthority.users();
			for (IotUser user : userdevices) {
				// Only the last user's lists are kept, since the request names a single user.
				userdevpermission = user.devices();
				usermodpermission = user.modules();
			}
			toarr(userdevpermission, usermodpermission);
			return;
		}
		if (action.equals("cn.fennenia.iot.authority")) {
			// Replies whose msgid starts with "list_" belong to list queries and are ignored here.
			if(intent.getStringExtra("msgid").startsWith("list_")){
				return;
			}
			IotUserAuthority result = intent.getParcelableExtra("authority");
			if(result.users().get(0).result()!=null &&
					!result.users().get(0).result().isEmpty()){
			if (result.users().get(0).result().equals("succeed") && iotUserAuthority != null) {
				// Confirms the new level so that later failures revert to it.
				initpostion = oldposition;
				if(index< showdevice.size()){
					IotUserDevice dev = iotUserAuthority.users().get(0).devices().get(0);
					for(int i = 0;i<showdevice.size();i++){
						if( showdevice.get(i).id()== dev.id()&& showdevice.get(i).type()==dev.type()){
							showdevice.get(i).setAuthority(dev.authority());
						}
				    }
				} else{
					IotUserModule dev = iotUserAuthority.users().get(0).modules().get(0);
					for(int i = 0;i<showModule.size();i++){
						if( showModule.get(i).type().equals(dev.type())){
							showModule.get(i).setAuthority(dev.authority());
						}
					}
				}
				dialog.dismiss();
				 // Builds the device list that getlist will read, using devices, not the original
				 // reply.
				 if(devices!=null){
					 devices.clear();
				 }else{
					 devices = new ArrayList<IotUserDevice>();
				 }
				// Only "all devices" is shown when it is not custom. If it now stands at custom
				// again, the saved snapshot brings back the per-device rows, with its "all" entry
				// set to the new level. For example, going from read only back to custom restores
				// every device with the authorities it had before.
				if(   showdevice.size()==1&&
						showdevice.get(0).type()==999
						&&backupdevice!=null){
					for(int i = 0;i<backupdevice.size();i++){
						if(backupdevice.get(i).type()==999){
							backupdevice.get(i).setAuthority(showdevice.get(0).authority());
						}
						devices.add(backupdevice.get(i));
					}
				}else{
			        for(int i = 0;i<showdevice.size();i++){
					    devices.add(showdevice.get(i));
				    }	
				}	 
				// getlist only appends, so both lists are cleared first. The empty module list
				// leaves usermodules unchanged, but the new module authority is already on
				// usermodules because showModule holds the same objects.
				showdevice.clear();
				showModule.clear();
				getlist( devices, showModule);
				// Clearing the pending request makes a late duplicate success reply do nothing.
				iotUserAuthority = null;
			} else if (result.users().get(0).result().equals("fail")) {
				// Code -8 restores the checks to the last confirmed level and shows the
				// notoperateonown message.
				if(result.users().get(0).getCode()==-8){
					for(int i = 0;i<hm.size();i++){
						hm.get(i).put("ischeck", "false");
					}
					hm.get(initpostion).put("ischeck", "true");
					dialogadapter.notifyDataSetChanged();

				GSUtil.showToast(getApplicationContext(), null, R.string.notoperateonown, 2, 0);
				}
			}
			} else {
				System.out.println("fail");
			}
		} else if (action.equals("cn.fennenia.iot.result")) {
			IotResult message = intent.getParcelableExtra("result");
			if(message.message().equals("fail")){
				// Code -5 reverts the dialog the same way and shows the no-permission message; hm
				// is checked because this can arrive before any row was tapped.
				if( message.code() == -5){
					if(hm!=null){
					for(int i = 0;i<hm.size();i++){
						hm.get(i).put("ischeck", "false");
					}
					hm.get(initpostion).put("ischeck", "true");
					dialogadapter.notifyDataSetChanged();
					}

					GSUtil.showToast(getApplicationContext(), null, R.string.tip_nopermission, 2, 0);
				}
				}
		}else if(action.equals("cn.fennenia.iot.sso")){   //登录在其他终端查看详情时，在此处接收信息，并弹出对话框。
			int title_resid = intent.getIntExtra("dialog_title",0);
			// A missing extra reads as 0, which selects the default title or message.
			if(title_resid==0)
				title_resid = R.string.hints;
			int msg_resid = intent.getIntExtra("dialog_msg",0);
			if(msg_resid==0)
				msg_resid = R.string.loggedinother;
			
			// The dialog is built only once, so later broadcasts show it with the first title and
			// message it got.
			if(customdialog==null){
				customdialog = new CustomDialog(this, title_resid, msg_resid,this);
				customdialog.setCancelable(false);
			}
			customdialog.show();
		  }
		}
	}
	 
	/**
	 * Copies the reply lists into uDevice and uModule, which getlist needs as ArrayList, then
	 * rebuilds the rows.
	 */
	public void toarr(List<IotUserDevice> device,List<IotUserModule> module){
		if(uDevice==null){
			uDevice = new ArrayList<IotUserDevice>();
		}else{
			uDevice.clear();
		}
		for(IotUserDevice dev:device){
			uDevice.add(dev);
		}
		if(uModule==null){
			uModule = new ArrayList<IotUserModule>();
		}else{
			uModule.clear();
		}
		for(IotUserModule mod:module){
			uModule.add(mod);
		}
		getlist(uDevice,uModule);
	}
	/**
	 * Appends the rows to showdevice and showModule, so callers clear those lists first when a
	 * rebuild is wanted.
	 */
	public void getlist(ArrayList<IotUserDevice> devices,ArrayList<IotUserModule> module){
		IotViewUserDevice allDevice = new IotViewUserDevice();
		boolean hasall = false;
		// The first type 999 entry gives the "all devices" authority; without one, it defaults to
		// custom (0).
		for(int j = 0;j< devices.size();j++){
			if(devices.get(j).type()==999){
				hasall = true;
				allDevice.setType(999);
				allDevice.setId(0);
				allDevice.setName(getString(R.string.all_device));
				allDevice.setAuthority(devices.get(j).authority());
				break;
			}
		}
		if(hasall){
			showdevice.add(allDevice);
		}else{
			allDevice.setType(999);
			allDevice.setId(0);
			allDevice.setName(getString(R.string.all_device));
			allDevice.setAuthority(0);
			showdevice.add(allDevice);
		}
		// Each device is listed only under custom. It takes its authority from the entry with the
		// same id and type, or 0 if it has none.
		if(allDevice.authority()==0){
			for(int i = 0; i < mDevice.size();i++){
				int authority = 0;
				for(int j = 0;j< devices.size();j++){
					if(mDevice.get(i).getId()== devices.get(j).id()
							&& mDevice.get(i).getType()==devices.get(j).type()){
					   authority = devices.get(j).authority();
					   break;
					}
				}
				IotViewUserDevice viewDevice = new IotViewUserDevice();
				viewDevice.setId(mDevice.get(i).getId());
				viewDevice.setType(mDevice.get(i).getType());
				viewDevice.setAuthority(authority);
				viewDevice.setName(mDevice.get(i).getName());
				showdevice.add(viewDevice);
			}
		}
		// Copies the authority for each type found in the reply onto the fixed modules; modules
		// not mentioned keep their earlier value.
		for(int i = 0;i<usermodules.size();i++){
			for(int j = 0;j<module.size();j++){
				if(usermodules.get(i).type().equals(module.get(j).type())){
					usermodules.get(i).setAuthority(module.get(j).authority());
					break;
				}
			}
		}
		// Adds the rows of the fixed module set only when "all" is custom, otherwise just the
		// "all" row.
		for(int i = 0;i< usermodules.size();i++){
			if(usermodules.get(i).type().equals("all")){
				if(usermodules.get(i).authority()==0){
					 showModule.addAll(usermodules);
				}else{
					showModule.add(usermodules.get(i));
				}
				break;
			}
		}	
	 loadview();
	}
	/**
	 * Called once from onCreate, since each call appends six more modules to usermodules.
	 */
	private ArrayList<IotUserModule> getModules(){
		IotUserModule module_au = new IotUserModule();
		IotUserModule module_all = new IotUserModule();
		
		module_all.setAuthority(0);
		module_all.setType("all");
		usermodules.add(module_all);

		module_au.setAuthority(0);
		module_au.setType("authority");
		usermodules.add(module_au);
		
		IotUserModule module_record = new IotUserModule();
		module_record.setAuthority(0);
		module_record.setType("record");
		usermodules.add(module_record);
		
		IotUserModule module_system = new IotUserModule();
		module_system.setAuthority(0);
		module_system.setType("system");
		usermodules.add(module_system);
		
		IotUserModule module_manager = new IotUserModule();
		module_manager.setAuthority(0);
		module_manager.setType("manager");
		usermodules.add(module_manager);
		
		IotUserModule module_event = new IotUserModule();
		module_event.setAuthority(0);
		module_event.setType("event");
		usermodules.add(module_event);
		
		return usermodules;
	}
	public void loadview(){
		// The empty-state text shows only when both lists are empty, and the adapter is not
		// replaced in that case.
		if(showdevice.size() + showModule.size() == 0){
			nocontent.setVisibility(View.VISIBLE);
		}else{
		adapter = new  DevPermissionAdapter(this,showdevice,showModule);
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		nocontent.setVisibility(View.GONE);
		}
	}
	@Override
	protected void onDestroy() {
		// Matches the registration in onCreate; the null check covers an activity that ended
		// before registering.
		if(receiver!=null)
			localBroadcastManager.unregisterReceiver(receiver);
		receiver = null;
		super.onDestroy();
	}
	/**
	 * Adds rows to hm, so onItemClick clears or creates hm before calling it.
	 */
	private ArrayList<HashMap<String, String>> getPermissiondata(){
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("name", getString(R.string.custom));//自定义
		map.put("ischeck", "false");
		hm.add(map);
		
		HashMap<String, String> map1 = new HashMap<String, String>();
		map1.put("name", getString(R.string.read_only));//只读
		map1.put("ischeck", "false");
		hm.add(map1);
		
		HashMap<String, String> map2 = new HashMap<String, String>();
		map2.put("name", getString(R.string.write));//只写
		map2.put("ischeck", "false");
		hm.add(map2);
		
		HashMap<String, String> map3 = new HashMap<String, String>();
		map3.put("name", getString(R.string.read_write));//读写
		map3.put("ischeck", "false");
		hm.add(map3);
		
		return hm;
	}

}
