/*
 * Shows a screen where the signed-in account picks which devices and modules a new user may use,
 * then submits that choice. onCreate builds one row per known device, plus an "all devices" row,
 * then six module rows, all starting at authority 0. Tapping a row flips its authority between 0
 * and 3. Depending on append and type, submit either sends the permissions straight to IotService
 * or first binds the sub-user through WebService "DevSubUser", and OnResult sends them after a
 * code 0. Replies arrive as local broadcasts in onMessage, and an sso broadcast opens a dialog
 * that leads back to login.
 */
package cn.fennenia.iot.ui;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.adapter.UserPermissionAdapter;
import cn.fennenia.iot.handler.IBroadcastHandler;
import cn.fennenia.iot.model.Controller;
import cn.fennenia.iot.model.User;
import cn.fennenia.iot.receiver.MessageReceiver;
import cn.fennenia.iot.service.IotService;
import cn.fennenia.iot.system.ActivitysManager;
import cn.fennenia.iot.system.GSEncryptionAndDecryption;
import cn.fennenia.iot.system.IotDeviceManager;
import cn.fennenia.iot.system.IotViewUserDevice;
import cn.fennenia.iot.system.WebListener;
import cn.fennenia.iot.system.WebService;
import cn.fennenia.iot.util.GSUtil;
import cn.fennenia.iot.util.SqlManager;
import cn.fennenia.iot.widgets.CustomDialog;
import cn.fennenia.iot.xmpp.IotDevice;
import cn.fennenia.iot.xmpp.IotResult;
import cn.fennenia.iot.xmpp.IotUser;
import cn.fennenia.iot.xmpp.IotUserAuthority;
import cn.fennenia.iot.xmpp.IotUserModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.litepal.crud.DataSupport;

public class AddPermissionActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener, IBroadcastHandler,WebListener {

	/**
	 * Read from the "newuser" extra. Submission sends a Parcel copy of it, so the toggled rows are
	 * never added to this object.
	 */
	private IotUser user;
	/**
	 * Defaults to 1. A value of 0 makes the web request use opt "unbind"; any other value uses
	 * "bind".
	 */
	private int empower;

	private TextView back, ok, title;
	private ListView listView;
	private UserPermissionAdapter adapter;
	private CustomDialog customdialog;
	private List<IotDevice> mDevice = null;
	/**
	 * onItemClick treats the first userDevice.size() list positions as device rows and every later
	 * position as a module row, indexed by position minus userDevice.size().
	 */
	private ArrayList<IotUserModule> UserModules = new ArrayList<IotUserModule>();
	private ArrayList<IotViewUserDevice> userDevice = new ArrayList<IotViewUserDevice>();
	private MessageReceiver receiver;
	private Controller controller;
	/**
	 * Together with append, this picks the path submit takes.
	 */
	private int type;
	private int append;
	private WebService wservice;

	/**
	 * OnResult posts what 1 for the not-registered codes and what 2 for the already-exists codes,
	 * and this handler shows the matching toast.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				GSUtil.showToast(getApplicationContext(), null,
						R.string.user_not_register, 2,0);
				break;
			case 2:
				GSUtil.showToast(getApplicationContext(), null,
						R.string.user_exist, 2,0);
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.setContentView(R.layout.adduserpermission);
		super.onCreate(savedInstanceState);
		initViews();
		controller = SqlManager.getcontroller();
		// All setup, including the receiver registration, runs only when a controller is stored.
		// Otherwise user, wservice and the row lists stay empty or null.
		if (controller != null) {
			append = controller.getAppend();
			wservice = new WebService();
			wservice.setweb(this);
			title.setText(R.string.add_user);
			Intent intent = getIntent();
			user = (IotUser) intent.getParcelableExtra("newuser");
			empower = intent.getIntExtra("empower", 1);
			type=intent.getIntExtra("type", 1);
			IotDeviceManager iot = IotDeviceManager.getInstance();
			mDevice = iot.getDeviceList();
			// Falls back to loading the devices for the current username and jid when the manager
			// holds no list.
			if (mDevice == null) {
				mDevice = GSUtil.GetIotDevices(base_appInfo.getUsername(),
						base_appInfo.getJid());
			}
			// Must run after mDevice is set, because initDevices iterates it.
			loadview();
			receiver = new MessageReceiver(this);
			IntentFilter filter = new IntentFilter();
			filter.addAction("cn.fennenia.iot.authority");
			filter.addAction("cn.fennenia.iot.result");
			filter.addAction("cn.fennenia.iot.sso");
			// These three actions are exactly the ones onMessage handles. onDestroy unregisters
			// the receiver.
			localBroadcastManager.registerReceiver(receiver, filter);
		}
	}

	private void initViews() {
		back = (TextView) findViewById(R.id.back);
		ok = (TextView) findViewById(R.id.ok);
		title = (TextView) findViewById(R.id.title);
		listView = (ListView) findViewById(R.id.pms_list);
		back.setOnClickListener(this);
		ok.setOnClickListener(this);
		listView.setOnItemClickListener(this);
	}

	/**
	 * Both init methods append to the field lists instead of replacing them, so each call adds
	 * another full set of rows.
	 */
	public void loadview() {
		adapter = new UserPermissionAdapter(this, initDevices(), initModules());
		listView.setAdapter(adapter);

	}

	/**
	 * Module order is fixed: authority, record, system, manager, event, all.
	 */
	private ArrayList<IotUserModule> initModules() {
		IotUserModule module_au = new IotUserModule();
		module_au.setAuthority(0);
		module_au.setType("authority");
		UserModules.add(module_au);

		IotUserModule module_record = new IotUserModule();
		module_record.setAuthority(0);
		module_record.setType("record");
		UserModules.add(module_record);

		IotUserModule module_system = new IotUserModule();
		module_system.setAuthority(0);
		module_system.setType("system");
		UserModules.add(module_system);
		
		IotUserModule module_manager = new IotUserModule();
		module_manager.setAuthority(0);
		module_manager.setType("manager");
		UserModules.add(module_manager);

		IotUserModule module_event = new IotUserModule();
		module_event.setAuthority(0);
		module_event.setType("event");
		UserModules.add(module_event);

		IotUserModule module_all = new IotUserModule();
		module_all.setAuthority(0);
		module_all.setType("all");
		UserModules.add(module_all);
		return UserModules;
	}

	/**
	 * With two devices the list holds three rows (two devices plus "all" with id 0), so module
	 * rows start at position 3.
	 */
	private ArrayList<IotViewUserDevice> initDevices() {
		for (int i = 0; i < mDevice.size(); i++) {
			IotViewUserDevice vDevice = new IotViewUserDevice();
			vDevice.setName(mDevice.get(i).getName());
			vDevice.setId(mDevice.get(i).getId());
			vDevice.setType(mDevice.get(i).getType());
			vDevice.setAuthority(0);
			userDevice.add(vDevice);
		}
		IotViewUserDevice allDevice = new IotViewUserDevice();
		allDevice.setName(getString(R.string.all_device));
		allDevice.setId(0);
		allDevice.setType(999);
		allDevice.setAuthority(0);
		userDevice.add(allDevice);
		return userDevice;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Example: with 3 device rows, position 4 maps to UserModules index 1, the "record"
		// module.
		if (position < userDevice.size()) {
			// Any non-zero authority goes back to 0; 0 becomes 3.
			if (userDevice.get(position).authority() == 0) {
				userDevice.get(position).setAuthority(3);
			} else {
				userDevice.get(position).setAuthority(0);
			}
		} else {
			if (UserModules.get(position - userDevice.size()).authority() == 0)
				UserModules.get(position - userDevice.size()).setAuthority(3);
			else {
				UserModules.get(position - userDevice.size()).setAuthority(0);
			}
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.ok:
			submit();
			break;
		// The dialog was built with this activity as its listener, so its button lands here. The
		// button marks a safe exit, clears saved login data if the message was loggedinother,
		// opens LoginActivity, and closes every tracked activity.
		case R.id.btn_ok:
			gssetting.edit().putBoolean("safetoexit", true).commit();
			if (customdialog.getMessage() == R.string.loggedinother) {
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

	/**
	 * Makes a deep copy with a Parcel round trip. Rewinding to position 0 makes the read start
	 * where the write began, and recycle returns the parcel to the pool.
	 */
	private IotUser copyUser() {
		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(user, 0);
		parcel.setDataPosition(0);
		IotUser copy = parcel.readParcelable(IotUser.class.getClassLoader());
		parcel.recycle();
		return copy;
	}

	private void submit() {
		if (GSUtil.isConnectingToInternet(this)) {
			// With append 0, any type except 4 binds the sub-user on the web service first. Type 4
			// with append 0, or append 1, submits directly. Any other append value sends nothing.
			if((append==0&&type!=4)){
				String opt="bind";
				if(empower==0){
					opt="unbind";
				}
				// The password comes from the local LitePal User record for this username. If
				// there is no record, no request is sent and no message is shown.
				List<User> modelusers = DataSupport.where("username=?",
						base_appInfo.getUsername()).find(User.class);
				if(modelusers.size()>0){
					String pwd = modelusers.get(0).getPassword();
					HashMap<String,String> paramMap = new HashMap<String,String>();
					paramMap.put("username", base_appInfo.getUsername());
					paramMap.put("password", GSEncryptionAndDecryption
							.decryptionPassword(pwd));
					paramMap.put("devjid", base_appInfo.getJid());
					// The subuser name is the part of the jid before "@".
					paramMap.put("subuser",
							user.jid().split("@")[0]);
					paramMap.put("opt", opt);
					paramMap.put("devtoken", GSUtil.getUniversalID(getApplicationContext()));
					wservice.setMethod("DevSubUser");
					// The outcome comes back through OnResult with command "DevSubUser".
					wservice.request(paramMap);
				}
			}else if((type==4&&append==0) || (append==1)){
				// Every device and module row is added, including the "all" rows and rows still at
				// authority 0.
				IotUser sendUser = copyUser();
				for (int i = 0; i < UserModules.size(); i++) {
					sendUser.addModule(UserModules.get(i));
				}
				for (int i = 0; i < userDevice.size(); i++) {
					sendUser.addDevice(userDevice.get(i));
				}
				IotUserAuthority userauth = new IotUserAuthority();
				userauth.addUser(sendUser);
				userauth.setMethod("add");
				Intent iotService = new Intent(this, IotService.class);
				iotService.setAction("cn.fennenia.iot.authority");
				iotService.putExtra("jid", IotDeviceManager
						.getInstance().getIotJid());
				iotService.putExtra("auth", userauth);
				iotService.putExtra("type", "set");
				// onMessage matches this command id against the msgid of result broadcasts.
				iotService.putExtra("commandid", "adduser");
				startService(iotService);
			}
		} else {
			GSUtil.showToast(getApplicationContext(), null,
					R.string.check_internet, 2,0);

		}
	}

	@Override
	public void onMessage(Intent intent) {
		String action = intent.getAction();
		if (action != null) {
			if (action.equals("cn.fennenia.iot.authority")) {
				IotUserAuthority message = intent
						.getParcelableExtra("authority");
				// Only the first user's result is checked. A null result, or anything other than
				// succeed or fail, is ignored.
				String result = message.users().get(0).result();
				if (result != null && result.equals("succeed")) {
					ActivitysManager
							.removeMostActivity(UserlistActivity.class);
					this.finish();
				} else if (result != null && result.equals("fail")) {
					GSUtil.showToast(getApplicationContext(), "用户添加失败，请检查帐号是否正确", 0,2,1);
				}
			} else if (action.equals("cn.fennenia.iot.result")) {
				IotResult result = intent
						.getParcelableExtra("result");
				String msgid = intent.getStringExtra("msgid");
				// Shows the no-permission toast only for code -5 on the adduser request.
				if (result.code() == -5 && msgid.equals("adduser")) {
					GSUtil.showToast(getApplicationContext(), null,
							R.string.tip_nopermission, 2,0);

				}
			} else if (action.equals("cn.fennenia.iot.sso")) {
				// A missing or 0 title or message falls back to the default hint and the
				// loggedinother text.
				int title = intent.getIntExtra("dialog_title", 0);
				if (title == 0) {
					title = R.string.hints;
				}
				int msg = intent.getIntExtra("dialog_msg", 0);
				if (msg == 0) {
					msg = R.string.loggedinother;
				}
				// The dialog is built once and then reused, so later sso broadcasts show it with
				// its first title and message.
				if (customdialog == null) {
					customdialog = new CustomDialog(this, title, msg, this);
					customdialog.setCancelable(false);
				}
				customdialog.show();
			}
		}
	}

	@Override
	protected void onDestroy() {
		// The null check matters because the receiver exists only when onCreate found a
		// controller.
		if (receiver != null) {
			localBroadcastManager.unregisterReceiver(receiver);
			receiver = null;
		}
		ActivitysManager.removeActivity(AddPermissionActivity.this);
		super.onDestroy();
	}

	@Override
	public void OnWebUserState(int mod) {}

	@Override
	public void OnWebJids(String method, List<String> jids) {}

	@Override
	public void OnWebEmpower(List<HashMap<String, String>> empowers) {}

	@Override
	public void OnResult(String command,int code) {
		// Code 9 and any code not listed here do nothing.
		switch (code) {
		case 9:
			break;
		case 6:// 操作超时
		case 11006:
			GSUtil.showToast(getApplicationContext(),"操作超时", -1,2,0);
			break;
		case 3://用户没有注册
		case 11003:
			Message msg1 = handler.obtainMessage();
			msg1.what = 1;
			handler.sendMessage(msg1);
			break;
		case 4://用户已存在
		case 11004:
			Message msg2 = handler.obtainMessage();
			msg2.what = 2;
			handler.sendMessage(msg2);
			break;
		case 0:// 绑定成功后提交用户权限
			// After a successful bind, sends the same authority "add" request that the direct path
			// in submit sends.
			if(command.equals("DevSubUser")){
				IotUser sendUser = copyUser();
				for (int i = 0; i < UserModules.size(); i++) {
					sendUser.addModule(UserModules.get(i));
				}
				for (int i = 0; i < userDevice.size(); i++) {
					sendUser.addDevice(userDevice.get(i));
				}
				IotUserAuthority userauth = new IotUserAuthority();
				userauth.addUser(sendUser);
				userauth.setMethod("add");
				Intent iotService = new Intent(this, IotService.class);
				iotService.setAction("cn.fennenia.iot.authority");
				iotService.putExtra("jid", IotDeviceManager
						.getInstance().getIotJid());
				iotService.putExtra("auth", userauth);
				iotService.putExtra("type", "set");
				iotService.putExtra("commandid", "adduser");
				startService(iotService);
			}
			break;
		}
	}
}
