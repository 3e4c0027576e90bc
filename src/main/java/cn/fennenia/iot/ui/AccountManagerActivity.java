/*
 * Lists every stored account, shows which one is logged in, and lets the user switch to another
 * account, add one, or delete one that is not current. A switch starts in onItemClick: it records
 * the old and new rows, resolves the stored password, then sends a logout and, 300 ms later, a
 * login to IotService. The outcome comes back as a local broadcast to onMessage, which moves the
 * check mark, saves the new user and controller into base_appInfo, and starts a WebService chain
 * (from-list, then blacklist) that finishes in OnWebJids. The iscut and pause flags, toggled by
 * onResume and onPause, decide whether broadcasts are acted on. ActivityFinish picks the next
 * screen when leaving.
 */
package cn.fennenia.iot.ui;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.adapter.AccountManagerAdapter;
import cn.fennenia.iot.handler.IBroadcastHandler;
import cn.fennenia.iot.handler.OnSelectListioner;
import cn.fennenia.iot.model.Controller;
import cn.fennenia.iot.model.Device;
import cn.fennenia.iot.model.User;
import cn.fennenia.iot.receiver.MessageReceiver;
import cn.fennenia.iot.service.IotService;
import cn.fennenia.iot.system.ActivitysManager;
import cn.fennenia.iot.system.GSEncryptionAndDecryption;
import cn.fennenia.iot.system.IotDeviceManager;
import cn.fennenia.iot.system.WebListener;
import cn.fennenia.iot.system.WebService;
import cn.fennenia.iot.util.GSUtil;
import cn.fennenia.iot.util.SqlManager;
import cn.fennenia.iot.widgets.CustomDialog;
import cn.fennenia.iot.widgets.DeleteDialog;
import cn.fennenia.iot.xmpp.IotDevice;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.litepal.crud.DataSupport;

/**
 * The activity is its own list-click, view-click, broadcast, row-select and web-result listener,
 * so every callback below shares the same fields.
 */
public class AccountManagerActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, View.OnClickListener, IBroadcastHandler,
		OnSelectListioner, WebListener {

	private ListView list;
	private RelativeLayout rl_addaccount;
	private AccountManagerAdapter adapter;
	private MessageReceiver receiver;
	/**
	 * One map per stored user, with keys "username" and "checked", where "checked" holds the
	 * string "true" or "false". The adapter holds this same list, so it is changed in place and
	 * never replaced once created.
	 */
	private List<HashMap<String, String>> maps = null;
	/**
	 * Row that was checked before a switch began; -1 means unknown. A successful connection
	 * broadcast only updates rows when this is not -1.
	 */
	private int last_pos = -1;
	/**
	 * Row the user asked to switch to.
	 */
	private int pos;
	private DeleteDialog dialog;
	/**
	 * Row waiting for delete confirmation; -1 when none.
	 */
	private int del_pos = -1;
	private String del_name;
	private CustomProgressDialog progress;
	private String username;
	private TextView edit;
	private TextView txt_back;
	private CustomDialog customdialog;
	private boolean isedit = false;
	/**
	 * Gate for onMessage; broadcasts are ignored while false.
	 */
	private boolean iscut = false;
	/**
	 * True between onPause and onResume; stops the sso dialog from appearing while the screen is
	 * not in front.
	 */
	private boolean pause = false;
	
	private WebService wservice;
	/**
	 * Result of GSUtil.isRobotJid for the current jid; ActivityFinish uses it to choose where to
	 * go.
	 */
	private boolean isrobot = false;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result 111 reloads the rows using the username now held in base_appInfo, so that account
		// is the one marked checked.
		if (resultCode == 111) {
			this.username = base_appInfo.getUsername();
			datafromsql();
			adapter.notifyDataSetChanged();
		} else if (resultCode == 112) {
			if (progress != null) {
				progress.cancel();
				progress.dismiss();
				progress = null;
			}
			maps.get(last_pos).put("checked", "false");
			maps.get(pos).put("checked", "true");
			adapter.notifyDataSetChanged();
			String re_jid = data.getStringExtra("jid");
			String re_name = data.getStringExtra("u_name");
			String displayname = "";
			List<User> users = DataSupport.where("username=?", re_name).find(
					User.class);
			if (users.size() > 0) {
				List<Controller> ctls = users.get(0).getControllers();

				if (ctls.size() > 0) {
					for (int i = 0; i < ctls.size(); i++) {
						if (ctls.get(i).getJid().equals(re_jid)) {
							displayname = ctls.get(i).getDisplayname();
							break;
						}
					}
				}
			}
			base_appInfo.setUsername(re_name);
			base_appInfo.setJid(re_jid);
			base_appInfo.setDisplayname(displayname);
			base_appInfo.save();
			// Recomputed so that back navigation follows the account just switched to.
			isrobot = GSUtil.isRobotJid(re_jid);
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.account_manager);
		super.onCreate(savedInstanceState);
		// Web results for this service come back to OnWebJids and OnResult on this activity.
		wservice = new WebService();
		wservice.setweb(this);
		initViews();
		// Must be set before datafromsql, because it decides which row is checked.
		this.username = base_appInfo.getUsername();
		isrobot = GSUtil.isRobotJid(base_appInfo.getJid());
		datafromsql();

		// The adapter gets the same maps list, so later edits only need notifyDataSetChanged.
		adapter = new AccountManagerAdapter(AccountManagerActivity.this, maps,
				isedit);
		adapter.setHandler(this);
		list.setAdapter(adapter);

		// Only the connection and sso actions reach onMessage. The receiver is unregistered in
		// onDestroy.
		receiver = new MessageReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.fennenia.iot.connection");
		filter.addAction("cn.fennenia.iot.sso");
		localBroadcastManager.registerReceiver(receiver, filter);
		ActivitysManager.addActivity(this);

	}

	private void initViews() {
		list = (ListView) findViewById(R.id.account_list);
		rl_addaccount = (RelativeLayout) findViewById(R.id.rl_addnewaccount);
		txt_back = (TextView) findViewById(R.id.back);
		edit = (TextView) findViewById(R.id.edit);
		rl_addaccount.setOnClickListener(this);
		edit.setOnClickListener(this);
		txt_back.setOnClickListener(this);
		list.setOnItemClickListener(this);

	}

	/**
	 * Rebuilds the rows from every User record. It clears the existing list rather than making a
	 * new one, so the adapter's reference stays valid. Example: users "a" and "b" with username
	 * "b" give [{a,false},{b,true}].
	 */
	private void datafromsql() {
		HashMap<String, String> map;
		if (maps == null) {
			maps = new ArrayList<HashMap<String, String>>();
		} else {
			maps.clear();
		}
		List<User> users = DataSupport.findAll(User.class);
		for (int i = 0; i < users.size(); i++) {
			map = new HashMap<String, String>();
			if (users.get(i).getUsername().equals(this.username)) {
				map.put("username", users.get(i).getUsername());
				map.put("checked", "true");
			} else {
				map.put("username", users.get(i).getUsername());
				map.put("checked", "false");
			}
			maps.add(map);
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Clicks do nothing in edit mode or on the row that is already checked.
		if (!this.isedit) {
			if (maps.get(position).get("checked").equals("false")) {
				this.iscut = true;
				progress = CustomProgressDialog.createDialog(this);
				progress.setMessage(R.string.cutting);
				progress.setCancelable(true);
				progress.setCanceledOnTouchOutside(true);
				progress.show();
				// Remembers the first checked row as last_pos. If no row is checked, last_pos
				// keeps its earlier value.
				for (int i = 0; i < maps.size(); i++) {
					String qq = maps.get(i).get("checked");
					if (qq.equals("true")) {
						last_pos = i;
						break;
					}

				}
				pos = position;
				String sel_name = null;
				String sel_pwd = null;
				String sel_jid = null;
				int sso_mode = 0;
				String name = maps.get(position).get("username");
				List<User> musers = DataSupport.where("username=?", name).find(
						User.class);
				// Every user with that name is visited, and the last one sets sso, name, password
				// and jid.
				for (int i = 0; i < musers.size(); i++) {
					sso_mode = musers.get(i).getSso();
					sel_name = musers.get(i).getUsername();
					String pwd = musers.get(i).getPassword();
					// stored passwords containing "_" are already encrypted
					if(pwd.indexOf("_")!=-1)
					{
						sel_pwd = GSEncryptionAndDecryption.decryptionPassword(musers.get(i).getPassword());
					}else{
						// A plain password is used as it is, but is written back encrypted so the
						// next switch takes the decrypt branch.
						sel_pwd = pwd;
						ContentValues values = new ContentValues();
						values.put("password", GSEncryptionAndDecryption.encryptionPassword(pwd));
						DataSupport.update(User.class, values, musers.get(i).getId());
					}
					
					List<Controller> mctls = musers.get(i).getControllers();
					if (mctls.size() > 0) {

						// The jid comes from the controller flagged lastcontroller == 1, and stays
						// null if none is flagged.
						for (int j = 0; j < mctls.size(); j++) {
							if (mctls.get(j).getLastcontroller() == 1) {
								sel_jid = mctls.get(j).getJid();
								break;
							}
						}

					}
				}
				// With no usable password the account cannot log in by itself, so the add-account
				// screen opens prefilled with the name (request 111) and the progress dialog is
				// closed.
				if (sel_pwd.equals("")) {

					Intent intent = new Intent(AccountManagerActivity.this,
							AddAccountActivity.class);
					intent.putExtra("username", sel_name);
					startActivityForResult(intent, 111);
					if (progress != null) {
						progress.dismiss();
					}
				} else {
					// Logout goes first. The IotDeviceManager singleton is then reused or built
					// with the new credentials, and given the last controller's jid and the
					// devices stored for it.
					Intent iotservice = new Intent(AccountManagerActivity.this,
							IotService.class);
					iotservice.setAction("cn.fennenia.iot.logout");
					startService(iotservice);
					IotDeviceManager iot = IotDeviceManager.getInstance();
					if (iot != null) {
						iot.setPassword(sel_pwd);
						iot.setUsername(sel_name);
					} else {
						iot = IotDeviceManager.buildInstance(sel_name, sel_pwd);
					}
					iot.setIotJid(sel_jid);
					iot.OnDeviceList(GetDevices(sel_name,sel_jid));
					final Intent iotService = new Intent(this,
							IotService.class);

					iotService.setAction("cn.fennenia.iot.login");
					iotService.putExtra("username", sel_name);
					iotService.putExtra("password", sel_pwd);
					iotService.putExtra("sso", sso_mode);
					// Login is sent 300 ms after the logout request. Its outcome arrives as the
					// connection broadcast handled in onMessage.
					Handler handler = new Handler();

					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							startService(iotService);
						}
					}, 300);

				}
			}
		}

	}

	@Override
	public void onClick(View v) {
		super.onClick(v);

		switch (v.getId()) {
		case R.id.back:
			ActivityFinish();
			break;
		case R.id.edit:
			// The button switches between its edit and finish labels by comparing its text with
			// the string resources. adapter.edit controls how the rows are drawn.
			if (edit.getText().equals(getString(R.string.edit))) {
				isedit = true;
				if(adapter!=null)
				{
					adapter.edit = isedit;
					adapter.notifyDataSetChanged();
				}
				
				edit.setText(R.string.finish);
			} else if (edit.getText().equals(getString(R.string.finish))) {
				isedit = false;
				if(adapter!=null)
				{
					adapter.edit = isedit;
					adapter.notifyDataSetChanged();
				}
				edit.setText(R.string.edit);
			}

			break;
		// Adding an account leaves edit mode and resets last_pos to -1.
		case R.id.rl_addnewaccount:
			isedit = false;
			if(adapter!=null)
			{
				adapter.edit = isedit;
				adapter.notifyDataSetChanged();
			}
			edit.setText(R.string.edit);
			last_pos = -1;
			Intent intent = new Intent(AccountManagerActivity.this,
					AddAccountActivity.class);
			startActivityForResult(intent, 111);

			break;
		// btn_ok comes from the sso CustomDialog, which was built with this activity as its
		// listener. It sets the safetoexit flag and moves the login info only for the
		// loggedinother message. It then opens LoginActivity and closes every tracked activity.
		case R.id.btn_ok:// 确认退出登录后
			gssetting.edit().putBoolean("safetoexit", true).commit();
			if (customdialog.getMessage() == R.string.loggedinother) {
				GSUtil.moveLoginInfo(base_appInfo.getUsername());
			} 
			Intent loginintent = new Intent();
			loginintent.setClass(AccountManagerActivity.this,
					LoginActivity.class);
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
	 * Turns the Device rows of the first matching user's controller with the given jid into
	 * IotDevice objects. Only the first such controller is used, and the list is empty when the
	 * user, the controllers or the match is missing.
	 */
	private ArrayList<IotDevice> GetDevices(String username,String jid){

			List<User> users = DataSupport.where("username=?", username).find(
					User.class);
			ArrayList<IotDevice> mDevices = new ArrayList<IotDevice>();
			if (users.size() > 0) {
				List<Controller> ctls = users.get(0).getControllers();
				if (ctls.size() > 0) {
					for (int i = 0; i < ctls.size(); i++) {
						if(ctls.get(i).getJid().equals(jid)){
							List<Device> mdevs = ctls.get(i).getDevices();
							for(int j=0;j<mdevs.size();j++){
								IotDevice device = new IotDevice();
								device.setId(mdevs.get(j).getDevid());
								device.setName(mdevs.get(j).getName());
								device.setType(mdevs.get(j).getType());
								device.setReadType(mdevs.get(j).getReadtype());
								device.setUseAble(mdevs.get(j).getEnable());
								mDevices.add(device);
							}
							break;
						}
					}
				}
			}
			return mDevices;
		

	}
	
	

	@Override
	public void onMessage(Intent intent) {
		// Broadcasts are only acted on while iscut is true. onResume sets it, so any connection
		// broadcast while the screen is visible is handled, not only one from a switch.
		if (this.iscut) {
			String action = intent.getAction();
			if (action.equals("cn.fennenia.iot.connection")) {
				if (progress != null) {
					progress.cancel();
					progress.dismiss();
					progress = null;
				}
				// 1 means connected, 2 means wrong name or password. 0, which is also the value
				// when the extra is missing, and any other code show a failure toast.
				int code = intent.getIntExtra("connectstate", 0);

				switch (code) {
				case 0:
					GSUtil.showToast(getApplicationContext(), null,
							R.string.cut_failed, 2, 0);
					break;
				case 1:
					// On success it moves the check mark and saves the new name. It starts the
					// from-list request, which OnWebJids chains to the blacklist, and takes the
					// jid and display name of the controller flagged lastcontroller == 1. It then
					// clears the last message jid and cancels all notifications.
					if (last_pos != -1) {

						String strjid = "";
						String displayname = "";
						maps.get(last_pos).put("checked", "false");
						maps.get(pos).put("checked", "true");
						adapter.notifyDataSetChanged();
						final String name = maps.get(pos).get("username");
						base_appInfo.setUsername(name);
						getJidList(name, "GetFromList");
						List<User> users = DataSupport.where("username=?", name)
								.find(User.class);
						if (users.size() > 0) {
							List<Controller> ctls = users.get(0)
									.getControllers();
							for (int i = 0; i < ctls.size(); i++) {
								if (ctls.get(i).getLastcontroller() == 1) {
									strjid = ctls.get(i).getJid();
									displayname = ctls.get(i).getDisplayname();
									break;
								}
							}
						}
						base_appInfo.setJid(strjid);
						base_appInfo.setDisplayname(displayname);
						base_appInfo.setLastMsgJid("");

						base_appInfo.save();

						NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
						mNotificationManager.cancelAll();

						isrobot = GSUtil.isRobotJid(strjid);

						GSUtil.showToast(getApplicationContext(), null,
								R.string.cut_success, 2, 0);

					}

					break;
				case 2:
					GSUtil.showToast(getApplicationContext(), null,
							R.string.name_pass_error, 2, 0);

					break;
				default:
					GSUtil.showToast(getApplicationContext(), null,
							R.string.cut_failed, 2, 0);
					break;
				}
			} else if (action.equals("cn.fennenia.iot.sso")) {
				if (!pause) {
					// A missing or 0 title or message falls back to hints or loggedinother. The
					// dialog is built only once, so on later broadcasts the new title and message
					// values are not applied.
					int title_resid = intent.getIntExtra("dialog_title", 0);
					if (title_resid == 0)
						title_resid = R.string.hints;
					int msg_resid = intent.getIntExtra("dialog_msg", 0);
					if (msg_resid == 0)
						msg_resid = R.string.loggedinother;
					if (customdialog == null) {
						customdialog = new CustomDialog(this, title_resid,
								msg_resid, this);
						customdialog.setCancelable(false);
					}
					customdialog.show();
				}

			}
		}

	}

	@Override
	public void onSelect(int ID) {
		// The checked (current) account cannot be deleted. For any other row, del_pos and del_name
		// record the target and the DeleteDialog opens at the bottom of the screen.
		if (maps.get(ID).get("checked").equals("true")) {

			GSUtil.showToast(getApplicationContext(), null,// 莫能删除该（当前）登录的用户！
					R.string.no_delete_haslogin, 2, 0);
		} else {
			del_pos = ID;
			dialog = new DeleteDialog(this, OnClick,
					R.string.delete_dialog_msg);

			dialog.showAtLocation(findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			del_name = maps.get(ID).get("username");

		}
	}

	/**
	 * 删除对话框的点击事件监听
	 */
	private View.OnClickListener OnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			// 删除
			case R.id.pop_delete:
				// Confirming removes the account through SqlManager, deletes its folder
				// /gsiot/<name>/ on external storage, then drops the row from maps and resets
				// del_pos.
				SqlManager.RemoveAccount(del_name);
				GSUtil.RecursionDeleteFile(new File(Environment
						.getExternalStorageDirectory() + "/gsiot/" + del_name
						+ "/"));
				if (AccountManagerActivity.this.del_pos >= 0) {

					AccountManagerActivity.this.maps
							.remove(AccountManagerActivity.this.del_pos);
					AccountManagerActivity.this.adapter
							.notifyDataSetChanged();
					AccountManagerActivity.this.del_pos = -1;
				}

				dialog.dismiss();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onDestroy() {
		if (receiver != null) {
			localBroadcastManager.unregisterReceiver(receiver);
			receiver = null;
		}
		ActivitysManager.removeActivity(this);
		super.onDestroy();

	}

	@Override
	protected void onPause() {
		// Leaving the foreground turns off broadcast handling and the sso dialog. onResume turns
		// both back on.
		this.iscut = false;
		this.pause = true;
		super.onPause();
	}

	@Override
	protected void onResume() {
		this.iscut = true;
		this.pause = false;
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back runs ActivityFinish and is still passed on to super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			ActivityFinish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * With no controller it shows a toast and opens ChangeControlActivity. If
	 * WatchmenIndexActivity is open, a robot account goes to LoadingDataActivity when wm_updated
	 * is 0 (otherwise it just finishes), and any other account opens SecurityActivity and clears
	 * the stack. If SecurityActivity is open, a robot account opens LoadingDataActivity or
	 * WatchmenIndexActivity and clears the stack, and any other account finishes.
	 */
	private void ActivityFinish() {
		Controller controller = SqlManager.getcontroller();
		if (controller == null) {
			GSUtil.showToast(getApplicationContext(), "当前帐号无控制器，请先添加控制器",
					0, 2, 0);
			Intent controllerIntent = new Intent(AccountManagerActivity.this,
					ChangeControlActivity.class);
			startActivity(controllerIntent);
			finish();
		}else if (ActivitysManager.isActivityExist(WatchmenIndexActivity.class)) {
			if (isrobot == true) {
				if (controller.getWm_updated() == 0) {
					Intent updataIntent = new Intent(
							AccountManagerActivity.this,
							LoadingDataActivity.class);
					startActivity(updataIntent);
					finish();
				} else {
					finish();
				}
			} else {
				Intent securityintent = new Intent(
						AccountManagerActivity.this,
						SecurityActivity.class);
				startActivity(securityintent);
				ActivitysManager.removeAllActivity();
			}
		}else if (ActivitysManager.isActivityExist(SecurityActivity.class)) {
			if (isrobot == true) {
				if (controller.getWm_updated() == 0) {
					Intent updataIntent = new Intent(
							AccountManagerActivity.this,
							LoadingDataActivity.class);
					startActivity(updataIntent);
				} else {
					Intent indexintent = new Intent(
							AccountManagerActivity.this,
							WatchmenIndexActivity.class);
					startActivity(indexintent);
				}
				ActivitysManager.removeAllActivity();
			} else {
				finish();
			}
		}else {
			finish();
		}
		
	}

	@Override
	public void OnResult(String method,int errorCode) {
		// Web errors are only logged.
		Log.e("accountmanager", method+"errorCode:"+errorCode);
	}
	
	private void getJidList(String userName,String method) {
		// Takes the password of the first user with that name, so such a record must exist. It
		// sends the decrypted password, the name and the device id; the "Blacklist" method also
		// adds opt=get.
		String password = DataSupport.where("username=?",userName).find(User.class).get(0).getPassword();
		password = GSEncryptionAndDecryption.decryptionPassword(password);
		HashMap<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("username", userName);
		paramMap.put("password", password);
		if(method.equals("Blacklist")){
			paramMap.put("opt", "get");
		}
		paramMap.put("devtoken", GSUtil.getUniversalID(getApplicationContext()));
		// The method name picks the request, and its jids come back through OnWebJids.
		wservice.setMethod(method);
		wservice.request(paramMap);
	}

	
	@Override
	public void OnWebJids(String method, List<String> jids) {
		// Uses the username in base_appInfo, which onMessage sets before starting the chain. A
		// GetFromList reply triggers the Blacklist request and then stores the from-list. A
		// Blacklist reply stores the blacklist.
		User user = GSUtil.getUser(base_appInfo.getUsername());
		if (user != null) {
			if (method.equals("Blacklist")) {
				GSUtil.updateBlacklist(jids, user);
			} else if (method.equals("GetFromList")) {
				getJidList(base_appInfo.getUsername(), "Blacklist");
				GSUtil.updateFromlist(jids, user);
			}
		}

	}

	@Override
	public void OnWebEmpower(List<HashMap<String, String>> empowers) {
		
	}

	@Override
	public void OnWebUserState(int mod) {
		
	}

}
