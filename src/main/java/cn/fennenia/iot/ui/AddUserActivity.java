/*
 * Screen for adding, editing or deleting a sub-user of the current controller. onCreate reads the
 * stored controller and the intent extras to pick add or edit mode and prefill the fields, while
 * onCheckedChanged mirrors the two switches into switch_state and empower_state. nextaction and
 * the delete popup either send an authority request straight to IotService, or, on an owned
 * controller (append 0), first call the DevSubUser web method and finish the work in OnResult when
 * it answers. Service replies come back as local broadcasts to onMessage, which closes the
 * progress dialog and reports the outcome. The receiver registered in onCreate is unregistered in
 * onDestroy.
 */
package cn.fennenia.iot.ui;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.fennenia.iot.R;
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
import cn.fennenia.iot.widgets.DeleteDialog;
import cn.fennenia.iot.widgets.SwitchButton;
import cn.fennenia.iot.xmpp.IotDevice;
import cn.fennenia.iot.xmpp.IotResult;
import cn.fennenia.iot.xmpp.IotUser;
import cn.fennenia.iot.xmpp.IotUserAuthority;
import cn.fennenia.iot.xmpp.IotUserModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.litepal.crud.DataSupport;

/**
 * Acts as its own click, focus, checked-change, broadcast and web-result listener, so each
 * callback below is wired to views or services set up in onCreate.
 */
public class AddUserActivity extends BaseActivity implements OnClickListener,
		IBroadcastHandler, OnFocusChangeListener, OnCheckedChangeListener,WebListener {
	private EditText jid, name, txt_null;
	private Button next,delete;
	private TextView title,back;
	private SwitchButton switchbtn,empower_switch;	
	private LinearLayout ll_jid;
	private RelativeLayout rl_usersempower;
	/**
	 * Mirrors user_switch; nextaction and OnResult turn it into enable 1 or 0.
	 */
	private boolean switch_state = false;
	private boolean empower_state = false;//授权状态
	private IotUser newUser;
	private MessageReceiver receiver;
	/**
	 * Read from the intent extra "type", -1 when absent; 4 skips the web bind step in addUser, and
	 * 0 or 1 on an owned controller marks an already authorized user.
	 */
	private int type;//添加方式
	private DeleteDialog dialog;
	/**
	 * Filled once by initModules in onCreate and attached to every new user in both add paths.
	 */
	private List<IotUserModule> UserModules = new ArrayList<IotUserModule>();//默认给用户添加的权限模块
	private List<IotViewUserDevice> userDevice = new ArrayList<IotViewUserDevice>();
	private List<IotDevice> mDevice = null;
	/**
	 * Overwritten from the intent extra "method"; nextaction and OnResult branch on "add" or
	 * "edit".
	 */
	private String method = "add";//操作方式 add/edit
	private View line;
	private Controller controller;//解析出来的控制器
	private WebService wservice;
	/**
	 * 0 means the controller is owned, so bind or unbind goes through the web service and the
	 * authorization switch is shown; 1 hides that row and talks to IotService directly.
	 */
	private int append;//控制器所有权
	private User modleUser;//解析出来的用户
	/**
	 * Set by the delete popup so OnResult knows a DevSubUser reply belongs to an unbind and must
	 * be followed by a delete rather than an add or edit.
	 */
	private boolean todelete = false;
    /**
     * Compared with empower_state in nextaction; only a change of this value makes an edit go
     * through DevSubUser.
     */
    private boolean hasEmpower = false;//之前是否已授权  
	private CustomProgressDialog progerss;
	/**
	 * Click handler handed to the DeleteDialog popup opened from onClick.
	 */
	private OnClickListener OnClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {

			case R.id.pop_delete:
				// Owned controller: unbind through the web service first; OnResult sends the
				// actual delete when the reply code is 0, 3 or 11003.
				if(append==0){
					todelete=true;
					
					//删除授权
					String pwd = modleUser.getPassword();
					HashMap<String, String> paramMap = new HashMap<String, String>();
					paramMap.put("username", modleUser.getUsername());
					// The stored password is decrypted before it goes into the request.
					paramMap.put("password", GSEncryptionAndDecryption.decryptionPassword(pwd));
					paramMap.put("devjid", controller.getJid());
					paramMap.put("subuser", jid.getText().toString());
					paramMap.put("opt", "unbind");
					paramMap.put("devtoken", GSUtil.getUniversalID(getApplicationContext()));
 
					//使用WS方式删除授权
					wservice.setMethod("DevSubUser");
					wservice.request(paramMap);
					
				}else{
					// Otherwise the passed-in user is deleted straight through IotService; the
					// commandid begins with "adduser", so onMessage handles the reply.
					IotUserAuthority autority = new IotUserAuthority();
					autority.setMethod("delete");
					autority.addUser(user);
					Intent service = new Intent(AddUserActivity.this,IotService.class);
					service.setAction("cn.fennenia.iot.authority");
					service.putExtra("jid", IotDeviceManager.getInstance().getIotJid());
					service.putExtra("auth", autority);
					service.putExtra("type", "set");
					service.putExtra("commandid", "adduser_autority");
					startService(service);
				}
				break;
			default:
				break;
			}
		}
	};
	private IotUser user;//传递的用户
	private CustomDialog customdialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.layout_adduser);
		super.onCreate(savedInstanceState);
		initViews();
		// Everything below depends on a stored controller; with none, the screen only has its
		// views set up.
		controller = SqlManager.getcontroller();
		modleUser = controller != null ? controller.getUser() : null;
		if (controller!=null) {
			append = controller.getAppend();
			// A non-owned controller hides the authorization switch row and its divider line.
			if(append==1){
				rl_usersempower.setVisibility(View.GONE);
				line.setVisibility(View.GONE);
			}
			Intent intent = getIntent();	
			method = intent.getStringExtra("method");
			user = intent.getParcelableExtra("user");
			wservice = new WebService();
			wservice.setweb(this);
			// 判断传递过来的type ,type=4代表可以直接授权 不需要走验证流程
			type = intent.getIntExtra("type", -1);
			next.setText(R.string.finish);
			// A passed user means edit mode: switches are set from the user, the jid is locked and
			// the delete button shown.
			if (user != null) {
				if (user.enable()==1) {
					switchbtn.setChecked(true);
				}
				//自有控制器上type为0或1的用户视为已授权
				if(append==0&&(type==0||type==1)){
					empower_switch.setChecked(true);
					hasEmpower=true;
				}
				String Strjid = user.jid();
				// The domain part is cut off for display, so "abc@<domain>" shows as "abc"; the
				// edit paths send user.jid() instead of this field text.
				if (Strjid.endsWith("@fennenia.cn")) {
					jid.setText(Strjid.split("@")[0]);
				}else{
					jid.setText(Strjid);
				}
				
				jid.setEnabled(false);
				ll_jid.setBackgroundResource(R.color.disable_bg);
				name.setText(user.name());
				title.setText(R.string.edit_user);
				delete.setVisibility(View.VISIBLE);
			} else {
				// Add mode: name and jid may be prefilled from extras, and a prefilled jid is
				// locked like in edit mode.
				String mname = intent.getStringExtra("name");
				String mjid = intent.getStringExtra("jid");
				if (mname != null&&!mname.equals("")) {
					name.setText(mname);
				}
				if (mjid != null&&!mjid.equals("")) {
					if (mjid.endsWith("@fennenia.cn")) {
						jid.setText(mjid.split("@")[0]);
					}else{
						jid.setText(mjid);
					}
					jid.setEnabled(false);
					ll_jid.setBackgroundResource(R.color.disable_bg);
				}
				title.setText(R.string.add_user);
				// New users start out enabled and authorized.
				switchbtn.setChecked(true);
				//默认授权
                empower_switch.setChecked(true);
			}
				// 注册广播
			receiver = new MessageReceiver(this);
			IntentFilter filter = new IntentFilter();
			filter.addAction("cn.fennenia.iot.authority");
			filter.addAction("cn.fennenia.iot.result");
			filter.addAction("cn.fennenia.iot.error");
			filter.addAction("cn.fennenia.iot.sso");
			localBroadcastManager.registerReceiver(receiver, filter);
			ActivitysManager.addActivity(this);
			// Devices of the logged-in account; initDevices must run after this because it walks
			// mDevice.
			mDevice = GSUtil.GetIotDevices(base_appInfo.getUsername(),base_appInfo.getJid());
			initDevices();
			initModules();

		}
		

	}

	/**
	 * Binds the views and routes their clicks, focus changes and switch changes to this activity.
	 */
	private void initViews() {
		back = (TextView) findViewById(R.id.back);
		next = (Button) findViewById(R.id.next);
		title = (TextView) findViewById(R.id.title);
		delete = (Button) findViewById(R.id.delete);
		jid = (EditText) findViewById(R.id.userjid);
		name = (EditText) findViewById(R.id.username);
		txt_null = (EditText) findViewById(R.id.nulltext);
		ll_jid = (LinearLayout) findViewById(R.id.ll_userid);
		switchbtn = (SwitchButton) findViewById(R.id.user_switch);
		empower_switch = (SwitchButton) findViewById(R.id.user_empower_switch);
		rl_usersempower = (RelativeLayout) findViewById(R.id.rl_usersempower);
		line = findViewById(R.id.empowerline);
		back.setOnClickListener(this);
		next.setOnClickListener(this);
		delete.setOnClickListener(this);
		jid.setOnFocusChangeListener(this);
		name.setOnFocusChangeListener(this);
		switchbtn.setOnClickListener(this);
		switchbtn.setOnCheckedChangeListener(this);
		empower_switch.setOnClickListener(this);
		empower_switch.setOnCheckedChangeListener(this);

	}

	// 默认权限模块：authority record system manager event all
	private List<IotUserModule> initModules() {
		// Five named modules get authority 0 and "all" gets 3; each call appends six more entries.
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
		module_all.setAuthority(3);

		module_all.setType("all");
		UserModules.add(module_all);
		return UserModules;

	}

	// 设置权限的设备列表，末尾附加全部设备项
	private List<IotViewUserDevice> initDevices() {
		// One entry per device of the account, each with authority 0.
		for (int i = 0; i < mDevice.size(); i++) {
			IotViewUserDevice vDevice = new IotViewUserDevice();
			vDevice.setName(mDevice.get(i).getName());
			vDevice.setId(mDevice.get(i).getId());
			vDevice.setType(mDevice.get(i).getType());
			vDevice.setAuthority(0);
			userDevice.add(vDevice);
		}
		// A trailing entry for all devices, with id 0, type 999 and authority 3.
		IotViewUserDevice allDevice = new IotViewUserDevice();
		allDevice.setName(getString(R.string.all_device));
		allDevice.setId(0);
		allDevice.setType(999);
		allDevice.setAuthority(3);
		userDevice.add(allDevice);
		return userDevice;
	}

	@Override
	public void onClick(View v) {
		// BaseActivity handles the click first.
		super.onClick(v);
		switch (v.getId()) {

		case R.id.back:
			finish();
			break;
		case R.id.delete:
			dialog = new DeleteDialog(this, OnClick, R.string.delete_dialog_msg);
			// The confirm popup sits at the bottom center of the R.id.main view; its buttons go to
			// the OnClick field.
			dialog.showAtLocation(findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			break;
		case R.id.next:
			nextaction();

			break;
		// OK button of the dialog opened by onMessage for the "sso" action: it sets safetoexit,
		// clears saved login info when the message is loggedinother, opens LoginActivity and
		// closes all tracked activities.
		case R.id.btn_ok:
			gssetting.edit().putBoolean("safetoexit", true).commit();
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
		default:
			break;
		}

	}
	
	/**
	 * Turns the form into an add or edit request, using the switch states as enable and empower
	 * flags.
	 */
	private void nextaction(){
		// 通过开关 控制用户的可用状态
		int enable = 1;// 用户状态 0: 禁用 1：启用 
		if (!switch_state) {
			enable = 0;
		}
        // 0: 未授权  1：已授权
        int empower = 1;
        if(!empower_state){
        	empower = 0;
        }
		if (method.equals("add")) {
			// Spaces are removed first, so a jid of only spaces counts as empty and shows the
			// toast.
			String JID = GSUtil.removeAllSpace(jid.getText().toString());
			if (JID.length()==0) {				
                GSUtil.showToast(getApplicationContext(), null, R.string.tip_account_notnull, 2, 0);
			}else{
				// A jid without the suffix checked here gets the end_email string appended, so
				// "abc" becomes "abc" plus that string.
				if (!JID.endsWith("@gsss")) {
					JID = JID + getString(R.string.end_email);
				}
					String NSusername = GSUtil.removeAllSpace(name.getText().toString());
					// A non-empty name is required too; addUser then chooses the web path or the
					// direct service path.
					if (NSusername.length() !=0) {
						newUser = new IotUser();
						newUser.setJid(JID);
						newUser.setName(NSusername);
						newUser.setEnable(enable);
						addUser(newUser,empower);	
					}else{
		                GSUtil.showToast(getApplicationContext(), null, R.string.tip_username_notnull, 2, 0);
					}
			}
		} else if (method.equals("edit")) {
			// Shown before either edit path; onMessage closes it on an "adduser" reply, and
			// OnResult on failure codes.
			progerss = CustomProgressDialog.createDialog(this);
			this.progerss.setMessage(R.string.changing);
			this.progerss.setCancelable(true);
			this.progerss.setCanceledOnTouchOutside(true);
			progerss.show();
            // Only a changed authorization on an owned controller goes through DevSubUser; for
            // example hasEmpower true with the switch turned off sends opt "unbind", and OnResult
            // then sends the edit.
            if(append==0&&empower_state!=hasEmpower){
            	String opt ="bind";
            	if(empower == 0){
            		opt ="unbind";
            	}
				String pwd = modleUser.getPassword();
				HashMap<String, String> paramMap = new HashMap<String, String>();
				paramMap.put("username", modleUser.getUsername());
				paramMap.put("password", GSEncryptionAndDecryption.decryptionPassword(pwd));
				paramMap.put("devjid", controller.getJid());
				// Uses the field text, which is the jid without its domain when it was cut off in
				// onCreate.
				paramMap.put("subuser", jid.getText().toString());
				paramMap.put("opt", opt);
				paramMap.put("devtoken", GSUtil.getUniversalID(getApplicationContext()));
	 
				//使用WS方式
				wservice.setMethod("DevSubUser");
				wservice.request(paramMap);
            }else{
				IotUser editUser = new IotUser();
				// Uses the full jid of the user passed in, as the field may show it cut short.
				editUser.setJid(user.jid());
				editUser.setName(name.getText().toString());
				editUser.setEnable(enable);
				IotUserAuthority auth = new IotUserAuthority();
				auth.addUser(editUser);
				auth.setMethod("edit");
				Intent iotService = new Intent(this, IotService.class);
				iotService.setAction("cn.fennenia.iot.authority");
				iotService.putExtra("jid", IotDeviceManager.getInstance().getIotJid());
				iotService.putExtra("auth", auth);
				iotService.putExtra("type", "set");
				iotService.putExtra("commandid", "adduser_autority");
				startService(iotService);
            }
		}	
	}

	@Override
	public void onMessage(Intent intent){
			String action = intent.getAction();
			String msgid = intent.getStringExtra("msgid");
				// Dialog title and message arrive as resource ids, defaulting to hints and
				// loggedinother when absent; the dialog is built once, reused and cannot be
				// cancelled.
				if (action.equals("cn.fennenia.iot.sso")){
					int title_resid = intent.getIntExtra("dialog_title", 0);
					if(title_resid==0){
						title_resid=R.string.hints;
					}
					int msg_resid = intent.getIntExtra("dialog_msg", 0);
					if(msg_resid==0){
						msg_resid=R.string.loggedinother;
					}
					if(customdialog==null){
						customdialog = new CustomDialog(this, title_resid, msg_resid, this);
						customdialog.setCancelable(false);
					}
					customdialog.show();
				}
			// Both commandids used here, "adduser" and "adduser_autority", start with "adduser",
			// so replies to either land here.
			if (msgid != null&&msgid.startsWith("adduser")) {
				if (progerss != null) {
					progerss.cancel();
					progerss.dismiss();
					progerss = null;
				}
				if (action != null) {
					if (action.equals("cn.fennenia.iot.authority")) {
						IotUserAuthority userAuthority = intent
								.getParcelableExtra("authority");
						// Only the first user in the reply is checked; on "succeed" the delete
						// popup is closed and ActivitysManager.removeMostActivity is called with
						// UserlistActivity.
						String result = userAuthority.users().get(0).result();
						if(result!=null&&result.equals("succeed")){
								if (dialog != null) {
									dialog.dismiss();
								}
							ActivitysManager.removeMostActivity(UserlistActivity.class);
						}else if(result!=null&&result.equals("fail")){
							int code = userAuthority.users().get(0).getCode();
						
							// Of the fail codes only -8 gets a message; others pass silently.
							if(code==-8){
				                GSUtil.showToast(getApplicationContext(), null, R.string.notoperateonown, 2, 0);							
							}	
						}

					} else if (action.equals("cn.fennenia.iot.result")) {
						IotResult result = intent
								.getParcelableExtra("result");
						// Result code -5 closes the popup and shows the no-permission toast.
						if (result.code() == -5) {
							if (dialog != null) {
								dialog.dismiss();
							}
			                GSUtil.showToast(getApplicationContext(), null, R.string.tip_nopermission, 2, 0);

						}
					}else if("cn.fennenia.iot.error".equals(action)){
						int code = intent.getIntExtra("code", -1);
						// Error 503 shows a toast saying the operation failed because the
						// controller is offline.
						if(code==503){
		                    GSUtil.showToast(getApplicationContext(), "操作失败，控制器不在线", 0, 2, 0);							
						}
					}
				}
			
		}
	}

	@Override
	protected void onDestroy() {
		// Unregisters the receiver from onCreate and nulls it so a second call does nothing.
		if (receiver != null) {
			localBroadcastManager.unregisterReceiver(receiver);
			receiver = null;
		}
		ActivitysManager.removeActivity(this);
		super.onDestroy();
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Fields are left-aligned while focused and right-aligned otherwise; the jid field also
		// swaps between activated and default backgrounds.
		if (hasFocus) {
			switch (v.getId()) {
			case R.id.username:
				this.name.setGravity(Gravity.LEFT);
				break;
			case R.id.userjid:

				this.jid.setGravity(Gravity.LEFT);
				this.jid.setBackgroundResource(R.drawable.textfield_activated_holo_dark);
				break;

			default:
				break;
			}

		} else {
			switch (v.getId()) {
			case R.id.username:

				this.name.setGravity(Gravity.RIGHT);
				break;
			case R.id.userjid:

				this.jid.setGravity(Gravity.RIGHT);
				this.jid.setBackgroundResource(R.drawable.textfield_default_holo_dark);
				break;
			default:
				break;
			}
		}

	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// On a touch down that GSUtil.isShouldHideInput accepts, the keyboard is hidden and focus
		// moves to txt_null, so the edited field loses focus and onFocusChange right-aligns it.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {

			View v = getCurrentFocus();
			if (GSUtil.isShouldHideInput(v, ev)) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
				this.txt_null.requestFocus();
			}
			return super.dispatchTouchEvent(ev);
		}
		// 必不可少，否则所有的组件都不会有TouchEvent了
		if (getWindow().superDispatchTouchEvent(ev)) {
			return true;
		}
		return onTouchEvent(ev);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Keeps switch_state and empower_state equal to the two switches, which nextaction and
		// OnResult read later.
		if (buttonView.getId() == R.id.user_switch) {
			if (isChecked) {
				switch_state = true;
			} else {
				switch_state = false;
			}
		}else if(buttonView.getId()==R.id.user_empower_switch){
			if(isChecked){
				empower_state=true;
			}else{
				empower_state=false;
			}
		}
	}

	@Override
	public void OnResult(String method, int code) {
		if(code==0&&method.equals("DevSubUser")){
			//通过开关 控制用户的可用状态
			int enable = 1;//用户的可用状态
			if (!switch_state) {
				enable = 0;				
			}	
			IotUserAuthority auth;
			if(!todelete){
				auth = new IotUserAuthority();
					if (this.method.equals("add")) {
							// The modules and devices are attached to the newUser built in
							// nextaction.
							for (int i = 0; i < UserModules.size(); i++) {
								newUser.addModule(UserModules.get(i));
							}
							for (int i = 0; i < userDevice.size(); i++) {
								newUser.addDevice(userDevice.get(i));
							}
							auth.addUser(newUser);
							auth.setMethod("add");
					}else if(this.method.equals("edit")){
						IotUser editUser = new IotUser();
						editUser.setJid(user.jid());
						editUser.setName(name.getText().toString());
						editUser.setEnable(enable);
						auth.addUser(editUser);
						auth.setMethod("edit");
					}
			}else{
				auth = new IotUserAuthority();
				auth.setMethod("delete");
				auth.addUser(user);
			}
	
			Intent iotService = new Intent(this, IotService.class);
			iotService.setAction("cn.fennenia.iot.authority");
			iotService.putExtra("jid", IotDeviceManager.getInstance().getIotJid());
			iotService.putExtra("auth", auth);
			iotService.putExtra("type", "set");
			iotService.putExtra("commandid", "adduser_autority");
			startService(iotService);
		}else if(code==3||code==11003){
			if (progerss != null) {
				progerss.cancel();
				progerss.dismiss();
				progerss = null;
			}
			if(!todelete){
		        Message msg = handler.obtainMessage();
				msg.what=1;
				handler.sendMessage(msg);				
			}else{
				IotUserAuthority auth = new IotUserAuthority();
				auth.setMethod("delete");
				auth.addUser(user);
				Intent iotService = new Intent(this, IotService.class);
				iotService.setAction("cn.fennenia.iot.authority");
				iotService.putExtra("jid", IotDeviceManager.getInstance().getIotJid());
				iotService.putExtra("auth", auth);
				iotService.putExtra("type", "set");
				iotService.putExtra("commandid", "adduser_autority");
				startService(iotService);
			}
		}else if(code==4||code==11004){
			// Codes 4 and 11004 show the user-exists toast through the handler.
			Message msg = handler.obtainMessage();
			msg.what=3;
			handler.sendMessage(msg);			
		}else if(code==6||code==11006){
            // Codes 6 and 11006 show a timeout toast directly.
            GSUtil.showToast(getApplicationContext(), "操作超时", -1, 2, 0);
		}else{
			// Any other code is shown in a toast with the number, e.g. code 7 gives
			// "操作失败,错误码:(7)".
			if (progerss != null) {
				progerss.cancel();
				progerss.dismiss();
				progerss = null;
			}		
	        Message msg = handler.obtainMessage();
			msg.what=2;
			msg.obj=code;
			handler.sendMessage(msg);			
		}
		
	}

	/**
	 * Created on the thread that builds the activity, so the toasts for OnResult run there no
	 * matter which thread the callback comes from.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {

			case 1:
				GSUtil.showToast(getApplicationContext(), null, R.string.user_not_register, 2, 0);
				break;
			case 2:
				int errorcode = (Integer) msg.obj;
                GSUtil.showToast(getApplicationContext(), "操作失败,错误码:("+errorcode+")", 0, 2, 0);
				break;
			case 3:
				GSUtil.showToast(getApplicationContext(), null, R.string.user_exist, 2, 0);
				break;

			default:
				break;
			}
		}
	};

	@Override
	public void OnWebEmpower(List<HashMap<String, String>> empowers) {
		
	}

	@Override
	public void OnWebUserState(int mod) {
		
	}

	@Override
	public void OnWebJids(String method, List<String> jids) {
		
	}
	
	/**
	 * On an owned controller without type 4 the user is bound or unbound through DevSubUser with
	 * the local User row of the logged-in account; if no such row exists nothing is sent.
	 */
	private void addUser(IotUser user,int empower){
		if(append==0&&type!=4){
			String opt = "bind";
			if(empower == 0){
				opt="unbind";
			}
			//添加用户绑定关系
			List<User> modelusers = DataSupport.where("username=?", base_appInfo.getUsername()).find(User.class);
			if(modelusers.size()>0){
				String pwd = modelusers.get(0).getPassword();
				HashMap<String, String> paramMap = new HashMap<String, String>();
				paramMap.put("username", base_appInfo.getUsername());
				paramMap.put("password", GSEncryptionAndDecryption.decryptionPassword(pwd));
				paramMap.put("devjid", base_appInfo.getJid());
				// Only the part before @ is sent, so "abc@host" gives "abc".
				paramMap.put("subuser", user.jid().split("@")[0]);
				paramMap.put("opt", opt);
				paramMap.put("devtoken", GSUtil.getUniversalID(getApplicationContext()));
	 
				//使用WS方式
				wservice.setMethod("DevSubUser");
				wservice.request(paramMap);
			}

		}else if((type==4&&append==0)||append==1){//直接添加用户
			for(int i=0;i<UserModules.size();i++){
				user.addModule(UserModules.get(i));
			}
			for(int i=0;i<userDevice.size();i++){
				user.addDevice(userDevice.get(i));
			}
			IotUserAuthority userauth = new IotUserAuthority();
			userauth.addUser(user);
			userauth.setMethod("add");
			Intent iotService = new Intent(this, IotService.class);
			iotService.setAction("cn.fennenia.iot.authority");
			iotService.putExtra("jid", IotDeviceManager.getInstance().getIotJid());
			iotService.putExtra("auth", userauth);
			iotService.putExtra("type", "set");
			iotService.putExtra("commandid", "adduser");
			startService(iotService);
		}
	}
 

}
