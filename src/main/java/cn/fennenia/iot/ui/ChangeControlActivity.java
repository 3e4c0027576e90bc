/*
 * Lets a signed-in user choose which controller (by jid) the app talks to, listing the user's
 * controllers stored in the local database. On create it shows the stored list and may refresh it
 * in the background against the server's jid list. Tapping a row stores the choice and starts a
 * chain of IotService requests: a find request, then a function-list and a device-list request,
 * whose broadcast answers come back through onMessage. The device-list answer completes the
 * switch. A 503 error, a -5 failure, the timeout or Back on the progress dialog restore the
 * previous controller kept in lastjid, lastname and lastpos.
 */
package cn.fennenia.iot.ui;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.fennenia.iot.R;
import cn.fennenia.iot.adapter.JidAdapter;
import cn.fennenia.iot.handler.IBroadcastHandler;
import cn.fennenia.iot.handler.ListViewonSingleTapUpListenner;
import cn.fennenia.iot.handler.OnSlideActionListioner;
import cn.fennenia.iot.model.AppInfo;
import cn.fennenia.iot.model.Controller;
import cn.fennenia.iot.model.ControllerFun;
import cn.fennenia.iot.model.SystemCommand;
import cn.fennenia.iot.model.User;
import cn.fennenia.iot.model.VoicePinyin;
import cn.fennenia.iot.receiver.MessageReceiver;
import cn.fennenia.iot.service.IotService;
import cn.fennenia.iot.system.ActivitysManager;
import cn.fennenia.iot.system.ChineseLetter;
import cn.fennenia.iot.system.GSIOTAPI;
import cn.fennenia.iot.system.IotDeviceManager;
import cn.fennenia.iot.util.GSUtil;
import cn.fennenia.iot.util.SqlManager;
import cn.fennenia.iot.widgets.CustomDialog;
import cn.fennenia.iot.widgets.SingleDelSlideListView;
import cn.fennenia.iot.xmpp.IotDevice;
import cn.fennenia.iot.xmpp.IotFun;
import cn.fennenia.iot.xmpp.IotResult;
import cn.fennenia.iot.xmpp.IotSystemSetting;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.litepal.crud.DataSupport;
import org.xmlpull.v1.XmlPullParserException;

public class ChangeControlActivity extends BaseActivity implements AdapterView.OnItemClickListener, IBroadcastHandler, View.OnClickListener, ListViewonSingleTapUpListenner, OnSlideActionListioner,android.content.DialogInterface.OnKeyListener {
	private JidAdapter adapter;
	private SingleDelSlideListView list;
	private List<HashMap<String, Object>> maps;
	private TextView btnadd, nocontent;
	private TextView back, title;
	private Controller mcontroller;
	/**
	 * Position in maps of the row marked checked, or -1 when none; datafromsql sets it and each
	 * switch or rollback changes it.
	 */
	private int selete_index = -1;
	/**
	 * Seconds counted by runnable since the last management-mode tap; reset to 0 just before the
	 * timer is posted.
	 */
	private int timing = 0;
	/**
	 * Position of the row that was checked before the current switch, used by every rollback path;
	 * stays -1 if nothing was checked then.
	 */
	private int lastpos = -1;
	private boolean unablectl;
	/**
	 * islogin comes from the "login" extra and selects the login flow: pick a controller, then go
	 * on to the next screen, with slide actions off. Otherwise the screen manages controllers.
	 */
	private boolean islogin, autologin;
	private MessageReceiver receiver;
	private String verifytime, username;
	private CustomDialog customdialog;
	private RelativeLayout mainLayout;
	private CustomProgressDialog progress;
	private IotDeviceManager iot;
	private ArrayList<IotDevice> mDevices = null;
	/**
	 * lastjid and lastname hold the controller chosen before the current switch. backjid and
	 * backname are what ActivityFinish returns with result 101, and stay empty until a switch or
	 * rollback sets them.
	 */
	private String lastjid = "", lastname = "", backname = "", backjid = "",jid;
	/**
	 * True from OnIotUserFind until the device list or a 503 error arrives; cancleSend only asks
	 * the service to cancel while it is set.
	 */
	private boolean hasRequest = false;
	private String sel_jid;
	private SharedPreferences wm_sp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.layout_change_control);
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		islogin = intent.getBooleanExtra("login", false);
		autologin = intent.getBooleanExtra("autologin", false);
		wm_sp= getSharedPreferences("watchmen_config", Context.MODE_PRIVATE);
		initViews();
		if (unablectl)
			back.setText(R.string.backtologin);
		if (islogin)
			title.setText(R.string.jidlist);
		else
			title.setText(R.string.control_manager);
		username = base_appInfo.getUsername();
		jid = base_appInfo.getJid();
		iot = IotDeviceManager.getInstance();
		// The background refresh runs only when the shared manager belongs to the signed-in user.
		// Its result calls datafromsql again, so the list is first filled from stored rows and may
		// be refilled later.
		if (iot != null && iot.getUsername().equals(username)){
			new FindIotTask(this).execute(iot);
		}
		datafromsql();
		receiver = new MessageReceiver(this);
		// Only broadcasts with these actions reach the receiver, which hands them to onMessage.
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.fennenia.iot.connection");
		filter.addAction("cn.fennenia.iot.getdevices");
		filter.addAction("cn.fennenia.iot.error");
		filter.addAction("cn.fennenia.iot.result");
		filter.addAction("cn.fennenia.iot.sso");
		filter.addAction("cn.fennenia.iot.checkgsiot");
		filter.addAction("cn.fennenia.iot.systemsetting");
		localBroadcastManager.registerReceiver(receiver, filter);
		progress = CustomProgressDialog.createDialog(this);
		// Back pressed while the progress dialog shows goes to onKey, which cancels the pending
		// switch.
		progress.setOnKeyListener(this);
		ActivitysManager.addActivity(this);
	}

	private void initViews() {
		list = (SingleDelSlideListView) findViewById(R.id.list);
		btnadd = (TextView) findViewById(R.id.add);
		back = (TextView) findViewById(R.id.back);
		title = (TextView) findViewById(R.id.title);
		mainLayout = (RelativeLayout) findViewById(R.id.main);
		nocontent = (TextView) findViewById(R.id.nocontent);
		btnadd.setOnClickListener(this);
		back.setOnClickListener(this);
		list.setOnItemClickListener(this);
		list.setSingleTapUpListenner(this);
		list.setDeleteListioner(this);
		mainLayout.setBackgroundColor(getResources().getColor(R.color.poptitle));
	}

	/**
	 * Rebuilds maps from the user's stored controllers and sets a new adapter each time. Each row
	 * holds jid, names, serial number, append text, the Controller itself and "checked" as the
	 * string "true" or "false". Only a row whose jid equals the stored AppInfo jid is checked; its
	 * position becomes selete_index, and its name is saved into AppInfo.
	 */
	private void datafromsql() {
		if (adapter != null)
			adapter = null;
		if (maps == null)
			maps = new ArrayList<HashMap<String, Object>>();
		else
			maps.clear();
		List<User> muser = DataSupport.where("username=?", username).find(User.class);
		if (muser.size() > 0) {
			List<Controller> mctls = new ArrayList<Controller>();
			mctls = muser.get(0).getControllers();
			int sel = 0;
			for (int i = 0; i < mctls.size(); i++) {
				// Rows with effective 0 are deleted and skipped; listing goes on with the next row.
				if (mctls.get(i).getEffective() == 0) {
					SqlManager.removeController(mctls.get(i));
					mctls.remove(i);
					i--;
					continue;
				}
				// The scan stops at the first of the two fixed service jids, so neither they nor
				// any rows after them are listed.
				if(mctls.get(i).getJid().equals("webservice@fennenia.cn")||mctls.get(i).getJid().equals("system@fennenia.cn")){
					break;
				}
				// sel counts listed rows, so sel - 1 is the row's position in maps. Example: with
				// A and B listed and B matching the AppInfo jid, sel is 2 and selete_index becomes
				// 1.
				sel++;
				HashMap<String, Object> map = new HashMap<String, Object>();
				String temp_jid = mctls.get(i).getJid();
				String temp_name = mctls.get(i).getDisplayname();
				String temp_SrcName = mctls.get(i).getSrcName();
				String temp_sn = mctls.get(i).getSerialNumber();
				if (temp_jid.equals(base_appInfo.getJid())) {
					map.put("jid", temp_jid);
					map.put("displayname", temp_name);
					map.put("srcName", temp_SrcName);
					map.put("sn", temp_sn);
					map.put("checked", "true");
					map.put("append", mctls.get(i).getAppend() + "");
					map.put("controller", mctls.get(i));
					selete_index = sel - 1;
					base_appInfo.setDisplayname(temp_name);
					base_appInfo.save();
				} else {
					map.put("jid", temp_jid);
					map.put("displayname", temp_name);
					map.put("srcName", temp_SrcName);
					map.put("sn", temp_sn);
					map.put("checked", "false");
					map.put("controller", mctls.get(i));
					map.put("append", mctls.get(i).getAppend() + "");
				}
				maps.add(map);
			}
		}
		// The empty-state text shows only when no row was listed.
		if (maps.size() == 0){
			nocontent.setVisibility(View.VISIBLE);
		}else{
			nocontent.setVisibility(View.GONE);
		}
		adapter = new JidAdapter(this, maps);
		adapter.setOnSlideActionListioner(this);
		list.setAdapter(adapter);
	}

	/**
	 * Tapping an already checked row does nothing. In login mode the progress dialog always shows,
	 * but the find request is sent only when a manager exists and readyToQueryIot allows it. In
	 * management mode the check marks move at once, the previous choice is remembered for
	 * rollback, and the timeout timer starts. Both modes then write the tapped controller into the
	 * first AppInfo row, creating that row if none exists.
	 */
	public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
		// With no current stored controller nothing counts as selected. The previously checked row
		// then keeps its mark, and lastpos, lastjid and lastname keep their old values.
		Controller controller = SqlManager.getcontroller();
		if (controller == null)
			selete_index = -1;
		Controller ctler = (Controller) maps.get(position).get("controller");
		jid = ctler.getJid();
		if (!maps.get(position).get("checked").equals("true")) {
			if (islogin) {
				selete_index = position;
				progress.setMessage(R.string.load_dev);
				progress.setCancelable(true);
				progress.setCanceledOnTouchOutside(true);
				progress.show();
				if (iot != null && iot.readyToQueryIot()) {
						sel_jid = ctler.getJid();
						updatelastctl(sel_jid, ctler.getDisplayname());
						OnIotUserFind(sel_jid);
				}
			} else {
				progress.setMessage(R.string.load_info);
				progress.setCancelable(true);
				progress.setCanceledOnTouchOutside(true);
				progress.show();
				timing = 0;
				// Removing any earlier post before posting again keeps a single timer chain
				// running, since runnable reposts itself every second.
				handler.removeCallbacks(runnable);
				handler.postDelayed(runnable, 1000);
				if (selete_index != -1)
					maps.get(selete_index).put("checked", "false");
				maps.get(position).put("checked", "true");
				backname = ctler.getDisplayname();
				backjid = ctler.getJid();
				adapter.notifyDataSetChanged();
				if (selete_index != -1) {
					lastpos = selete_index;
					Controller last_ctl = (Controller) maps.get(selete_index).get("controller");
					lastjid = last_ctl.getJid();
					lastname = last_ctl.getDisplayname();
				}
				selete_index = position;
				if (iot != null){
					// The manager's current device list is kept so the timeout can put it back
					// with OnDeviceList.
					mDevices = iot.getDeviceList();
				}
				updatelastctl(jid, ctler.getDisplayname());
				OnIotUserFind(jid);
				base_appInfo.setDisplayname(ctler.getDisplayname());
				base_appInfo.setJid(jid);
				base_appInfo.save();
			}
			AppInfo info = DataSupport.findFirst(AppInfo.class);
			if (info != null) {
				info.setJid(ctler.getJid());
				info.setDisplayname(ctler.getDisplayname());
				info.setUsername(username);
				info.save();
			} else {
				AppInfo appInfo = new AppInfo();
				appInfo.setJid(ctler.getJid());
				appInfo.setDisplayname(ctler.getDisplayname());
				appInfo.setUsername(username);
				appInfo.save();
			}
		}
	}

	/**
	 * Asks IotService to find the controller with jid, under command id "findiot". The answer
	 * comes back as a checkgsiot broadcast handled in onMessage.
	 */
	public void OnIotUserFind(String jid) {
		hasRequest = true;
		Intent iotService = new Intent(this, IotService.class);
		iotService.setAction("cn.fennenia.iot.checkgsiot");
		iotService.putExtra("jid", jid);
		iotService.putExtra("commandid", "findiot");
		startService(iotService);
	}

	@Override
	public void onMessage(Intent intent) {
		// Broadcasts without a msgid are ignored, and so are answers to addController requests.
		// Every other broadcast stops the timeout timer, even one whose action matches no branch
		// below.
		String action = intent.getAction();
		String orderName = intent.getStringExtra("msgid");
		if (orderName == null)
			return ;
		if (orderName.startsWith("addController")){
			return ;
		}
		if (handler != null)
			handler.removeCallbacks(runnable);
		if (action.equals("cn.fennenia.iot.checkgsiot")) {
			String jid = intent.getStringExtra("jid");
			// Anything after the first slash is dropped, so "a@b/res" is stored as "a@b".
			jid = jid.split("/")[0];
			base_appInfo.setJid(jid);
			base_appInfo.save();
			// In login mode onItemClick did not set the display name in base_appInfo, so it is
			// taken from the listed row with the same jid.
			if(islogin){
				for(int j = 0;j < maps.size();j++){
					Controller mctl = (Controller) maps.get(j).get("controller");
					if(mctl.getJid().equals(jid)){
						base_appInfo.setDisplayname(mctl.getDisplayname());
						base_appInfo.save();
						break;
					}
				}
			}
			// The function-list request goes out before the device-list request. The device-list
			// answer, handled next, is the step that completes the switch.
			getFuns();
			Intent iotService = new Intent(this, IotService.class);
			iotService.setAction("cn.fennenia.iot.getdevices");
			iotService.putExtra("jid", jid);
			iotService.putExtra("commandid", "getiotlist_changecontrol");
			startService(iotService);
		} else if (action.equals("cn.fennenia.iot.getdevices")) {
			// Every device-list answer resets these watchmen_config entries to the same fixed
			// values before anything else.
			Controller mController = SqlManager.getcontroller();
			SharedPreferences.Editor editor = wm_sp.edit();
			editor.putInt("smstype", 0);
			editor.putInt("addresstype", 0);
			editor.putString("quick_alarm", "unselected");
			editor.putString("emergency_call", "selected");
			editor.commit();
			// A controller with no system commands gets one seeded with effective 0. It becomes
			// effective 1 once the controller's function list reports "Picpre" (that list, asked
			// first, may already be stored). Its voice entries are keyed by username + "_" + jid.
			if (mController.getSystemCommands().size() == 0) {
				SystemCommand mSystemCommand = new SystemCommand();
				mSystemCommand.setEffective(DataSupport.where("controller_id = ? and funName = ?", mController.getId() + "", "Picpre").count(ControllerFun.class) > 0 ? 1 : 0);
				mSystemCommand.setName("抓图");
				mSystemCommand.setController(mController);
				mSystemCommand.save();
				ArrayList<VoicePinyin> voicepys = ChineseLetter.getVoicePinyins(mSystemCommand.getName(), username + "_" + mController.getJid());
				for (int i = 0; i < voicepys.size(); i++) {
					voicepys.get(i).setSystemCommand(mSystemCommand);
					voicepys.get(i).save();
				}
			}
			dismissdialog();
			hasRequest = false;
			// These type codes are passed unchanged to SqlManager.updateDevices on both paths
			// below.
			List<Integer> types = new ArrayList<Integer>();
			types.add(12);
			types.add(6);
			types.add(10);
			types.add(7);
			types.add(8);
			// Without a manager nothing is stored and no navigation happens, although the dialog
			// is already dismissed.
			if (iot != null) {
				ArrayList<IotDevice> devices = intent.getParcelableArrayListExtra("devicelist");
				iot.OnDeviceList(devices);
				// Login mode stores the devices, then opens the gesture unlock screen when
				// autologin is set and leaves this screen open. Otherwise it opens the loading
				// screen and finishes this one. Either way the SecurityActivity tracked by
				// ActivitysManager is removed.
				if (islogin) {
					List<User> muser_v = DataSupport.where("username=?", username).find(User.class);
					if (muser_v.size() > 0) {
						verifytime = muser_v.get(0).getVerifytime();
					}
					SqlManager.updateDevices(devices, types, SqlManager.getcontroller());
					if (autologin) {
						Intent unlock = new Intent(this, UnlockGesturePasswordActivity.class);
						startActivity(unlock);
					} else {
						Intent Security = new Intent(this, LoadingDataActivity.class);
						startActivity(Security);
						islogin = false;
						finish();
					}
					ActivitysManager.removeMostActivity(SecurityActivity.class);
				} else {
					// Management mode points the manager at the field jid set by onItemClick,
					// stores the devices and sets checkMessageInRange. A screen that had its
					// controller disabled closes once a switch succeeds.
					iot.setIotJid(jid);
					SqlManager.updateDevices(devices, types, SqlManager.getcontroller());
					gssetting.edit().putBoolean("checkMessageInRange", true).commit();
					if (unablectl) {
						finish();
						unablectl = false;
					} 
				}
			}
		} else if (action.equals("cn.fennenia.iot.error")) {
			int code = intent.getIntExtra("code", 0);
			// Only code 503 is handled. It rolls back to the previous controller, and if one was
			// checked its row is checked again. Message 2 then refreshes the list, closes the
			// dialog and shows the offline toast. Other codes leave the dialog and the timer's
			// removal as they are.
			if (code == 503) {
				hasRequest = false;
				base_appInfo.setJid(lastjid);
				base_appInfo.setDisplayname(lastname);
				base_appInfo.save();
				jid = lastjid;
				backjid = lastjid;
				backname = lastname;
				updatelastctl(lastjid, lastname);
				if (lastpos != -1) {
					selete_index = lastpos;
					for (int i = 0; i < maps.size(); i++) {
						if (i == lastpos)
							maps.get(i).put("checked", "true");
						else
							maps.get(i).put("checked", "false");
					}
				}
				handler.sendEmptyMessage(2);
			}
		} else if (action.equals("cn.fennenia.iot.sso")) {
			// The broadcast may name title and message string resources; a missing or 0 value
			// falls back to the defaults. The dialog is built only once, so later broadcasts show
			// the first title and message again. onClick's btn_ok case reads which message it
			// holds.
			int title_resid = intent.getIntExtra("dialog_title", 0);
			if (title_resid == 0)
				title_resid = R.string.hints;
			int msg_resid = intent.getIntExtra("dialog_msg", 0);
			if (msg_resid == 0)
				msg_resid = R.string.loggedinother;
			if (customdialog == null) {
				customdialog = new CustomDialog(ChangeControlActivity.this, title_resid, msg_resid, this);
				customdialog.setCancelable(false);
			}
			customdialog.show();
		} else if(action.equals("cn.fennenia.iot.connection")){
			intent.getIntExtra("connectstate", 0);
		}
		else if(action.equals("cn.fennenia.iot.systemsetting")){
			// Answers whose msgid contains changeWifi are skipped. The reported functions are
			// merged into stored ControllerFun rows by name: unknown names are inserted with v and
			// w, and known names get v and w updated by row id. The protocol version is saved to
			// watchmen_config on every answer that carries a setting.
			if(orderName.contains("changeWifi")){
				return ;
			}
			Controller mController = SqlManager.getcontroller();
			List<ControllerFun> contrllerFuns = mController.getFuns();
			IotSystemSetting systemSetting=(IotSystemSetting) intent.getParcelableExtra("systemsetting");
			if(systemSetting!=null){
				List<IotFun> funs=systemSetting.getFunlist().getFuns();
				int prover=systemSetting.getProver();
				wm_sp.edit().putInt("protocolVersion", prover).commit();
				for(int i=0;i<funs.size();i++){
					boolean needAdd=true;
					int funID=0;
					// No break here, so when several stored rows share a name, the last one's id
					// is kept.
					for(int j=0;j < contrllerFuns.size();j++){
						if(funs.get(i).getNm().equals(contrllerFuns.get(j).getFunName())){
							funID=contrllerFuns.get(j).getId();
							needAdd=false;
						}
					}
					if(needAdd){
						ControllerFun controllerFun=new ControllerFun();
						controllerFun.setFunName(funs.get(i).getNm());
						controllerFun.setV(funs.get(i).getV());
						controllerFun.setW(funs.get(i).getW());
						controllerFun.setController(mController);
						controllerFun.save();
						// Only a newly inserted Picpre function sets the seeded system command to
						// effective 1; an already stored Picpre leaves it unchanged.
						if(funs.get(i).getNm().equals("Picpre")){
							ContentValues values = new ContentValues();
							values.put("effective", 1);
							DataSupport.updateAll(SystemCommand.class, values, "controller_id = ? and name = ?", mController.getId()+"", "抓图");
						}
					}else{
						ContentValues values = new ContentValues();
						values.put("v", funs.get(i).getV());
						values.put("w", funs.get(i).getW());
						// An id of 0 is never passed to update.
						if(funID!=0){
							DataSupport.update(ControllerFun.class, values, funID);
						}
					}
				}
			}
		}
		else if (action.equals("cn.fennenia.iot.result")) {
			// Result msgids containing "state" are ignored. Only a "fail" message with code -5 is
			// acted on. It rolls back like the timeout, but it unchecks the row at selete_index
			// directly, so it expects selete_index to point at a row. It ends with the
			// no-permission toast.
			if(orderName.contains("state"))
				return ;
			IotResult message = intent.getParcelableExtra("result");
			if (message.message().equals("fail") && message.code() == -5) {
				dismissdialog();
				base_appInfo.setJid(lastjid);
				base_appInfo.setDisplayname(lastname);
				base_appInfo.save();
				backjid = lastjid;
				backname = lastname;
				maps.get(selete_index).put("checked", "false");
				if (lastpos != -1)
					maps.get(lastpos).put("checked", "true");
				selete_index = lastpos;
				adapter.notifyDataSetChanged();
				updatelastctl(lastjid, lastname);
				GSUtil.showToast(getApplicationContext(), null, R.string.tip_nopermission, 2, 0);
			}
		}
	}

	// Reverts to the previous controller when no answer arrives within 15 seconds
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			// timing grows by one each tick, so the rollback runs on the sixteenth tick, about 16
			// seconds after the tap. sendEmptyMessage(1) is queued with no delay, ahead of the
			// repost below, which waits 1000 ms. Its handler therefore removes this runnable
			// before it can run again, ending the chain.
			timing++;
			if (timing > 15) {
				dismissdialog();
				selete_index = lastpos;
				base_appInfo.setJid(lastjid);
				base_appInfo.setDisplayname(lastname);
				base_appInfo.save();
				updatelastctl(lastjid, lastname);
				backjid = lastjid;
				backname = lastname;
				for (int i = 0; i < maps.size(); i++) {
					if (i == lastpos)
						maps.get(i).put("checked", "true");
					else
						maps.get(i).put("checked", "false");
				}
				handler.sendEmptyMessage(1);
				iot.OnDeviceList(mDevices);
			}
			handler.postDelayed(this, 1000);
		}
	};
	/**
	 * Both messages run on the main thread. Message 1 is the timeout failure and also stops the
	 * timer; message 2 is the 503 offline case and closes the progress dialog.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				adapter.notifyDataSetChanged();
				GSUtil.showToast(ChangeControlActivity.this, null, R.string.fialchangecontrol, Toast.LENGTH_LONG, 0);
				handler.removeCallbacks(runnable);
				break;
			case 2:
				adapter.notifyDataSetChanged();
				dismissdialog();
				GSUtil.showToast(getApplicationContext(), null, R.string.offline, Toast.LENGTH_LONG, 0);
				break;
			}
		}
	};

	@Override
	protected void onDestroy() {
		// The receiver is unregistered first, so no broadcast reaches onMessage after maps and
		// adapter are cleared. onMessage's null check on handler guards the timer removal there.
		if (receiver != null) {
			localBroadcastManager.unregisterReceiver(receiver);
			receiver = null;
		}
		ActivitysManager.removeActivity(this);
		maps = null;
		adapter = null;
		handler.removeCallbacksAndMessages(null);
		handler = null;
		super.onDestroy();
	}

	/**
	 * Acts only while the dialog is showing; cancel and then dismiss both close it.
	 */
	private void dismissdialog() {
		if (progress.isShowing()) {
			progress.cancel();
			progress.dismiss();
		}
	}

	/**
	 * Back runs ActivityFinish. Add opens AddControlActivity with request code 10, and its result
	 * codes are read in onActivityResult. btn_ok belongs to the sign-in-elsewhere dialog: saved
	 * login data is removed only when that dialog shows loggedinother, then the login screen opens
	 * and every tracked activity is closed.
	 */
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.back:
			ActivityFinish();
			break;
		case R.id.add:
			Intent intent = new Intent(this, AddControlActivity.class);
			intent.putExtra("username", username);
			startActivityForResult(intent, 10);
			break;
		case R.id.btn_ok:
			gssetting.edit().putBoolean("safetoexit", true).commit();
			if(customdialog.getMessage()==R.string.loggedinother){
				GSUtil.moveLoginInfo(base_appInfo.getUsername());
			}
			Intent loginintent = new Intent();
			loginintent.setClass(ChangeControlActivity.this, LoginActivity.class);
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
	 * Clears lastcontroller on all of the user's controllers, then sets it to 1 on rows with this
	 * jid, so an empty jid leaves every flag at 0. Writes jid and name into the AppInfo row with
	 * id 1. Nothing happens when the user has no stored row.
	 */
	private void updatelastctl(String jid, String displayname) {
		List<User> musers = DataSupport.where("username=?", username).find(User.class);
		if (musers.size() > 0) {
			int userid = musers.get(0).getId();
			ContentValues reset_value = new ContentValues();
			reset_value.put("lastcontroller", 0);
			DataSupport.updateAll(Controller.class, reset_value, "user_id=?", userid + "");
			ContentValues update_value = new ContentValues();
			update_value.put("lastcontroller", 1);
			DataSupport.updateAll(Controller.class, update_value, "jid=? and user_id=?", jid, userid + "");
			ContentValues app_value = new ContentValues();
			app_value.put("jid", jid);
			app_value.put("displayname", displayname);
			DataSupport.update(AppInfo.class, app_value, 1);
		}
	}

	/**
	 * Slide actions are allowed only in management mode.
	 */
	@Override
	public boolean isCandelete(int position) {
		boolean isCandelete = false;
		if (!islogin)
			isCandelete = true;
		return isCandelete;
	}

	@Override
	public void onDelete(int ID) {
	}

	/**
	 * ID is the row's position in maps. The slide item closes and the edit screen gets the
	 * controller, with "select" true only for the checked row. mcontroller is kept for
	 * alertdialog.
	 */
	@Override
	public void onEdit(int ID) {
		mcontroller = (Controller) maps.get(ID).get("controller");
		list.deleteItem();
		Intent intent = new Intent(this, EditControlActivity.class);
		if (maps.get(ID).get("checked").equals("true"))
			intent.putExtra("select", true);
		intent.putExtra("controller", mcontroller);
		startActivityForResult(intent, 10);
	}

	@Override
	public void onBack() {
	}

	/**
	 * Only result codes are checked. 11 reloads the list; 12 means the edited controller was
	 * disabled; 13 reruns the background refresh, fetching the manager first if there is none.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == 11) {
			datafromsql();
		} else if (resultCode == 12) {
			alertdialog();
		}else if (resultCode == 13) {
			if(iot == null){
				iot = IotDeviceManager.getInstance();
			}
			new FindIotTask(this).execute(iot);
		}
	}

	/**
	 * The dialog cannot be dismissed without its button. The button removes the controller last
	 * opened in onEdit, reloads the list and sets unablectl, so Back then leads to the login
	 * screen.
	 */
	protected void alertdialog() {
		AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle(R.string.dialog_title).setMessage(R.string.controller_disable).setPositiveButton(R.string.controller_select, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				selete_index = -1;
				unablectl = true;
				back.setText(R.string.backtologin);
				SqlManager.removeController(mcontroller);
				datafromsql();
				adapter.notifyDataSetChanged();
			}
		}).create();
		alertDialog.setCancelable(false);
		alertDialog.show();
	}

	/**
	 * Decides where leaving leads. With no current controller, login mode finishes if rows exist;
	 * management mode shows the type 1 dialog when rows exist and the type 0 dialog when none do.
	 * With a current controller, management mode may first open the loading, index or security
	 * screen, depending on which tracked screen exists, whether the jid is a robot jid and on
	 * wm_updated. Then a disabled controller leads to login; otherwise result 101 carries backjid
	 * and backname.
	 */
	private void ActivityFinish(){
		Controller controller = SqlManager.getcontroller();
		if (controller == null) {
			if (maps.size() > 0){
				if (islogin) {
					finish();
				} else {
					showDialog("当前控制器不可用，请重新选择控制器",1);
				}
			}
			else {
				if(!islogin){
					showDialog("无可用控制器，请添加控制器或登录其他帐号",0);
				}else finish();
			}
		} else {
			if (! islogin) {
				if (ActivitysManager.isActivityExist(WatchmenIndexActivity.class)) {
					if (GSUtil.isRobotJid(controller.getJid())) {
						if (controller.getWm_updated() == 0) {
							Intent updataIntent = new Intent(this,LoadingDataActivity.class);
							startActivity(updataIntent);
						}
					} else {
						Intent securityintent = new Intent(this, SecurityActivity.class);
						startActivity(securityintent);
						ActivitysManager.removeAllActivity();
					}
				} else if (ActivitysManager.isActivityExist(SecurityActivity.class)&& GSUtil.isRobotJid(controller.getJid())) {
					if (controller.getWm_updated() == 0) {
						Intent updataIntent = new Intent(this,LoadingDataActivity.class);
						startActivity(updataIntent);
					} else {
						Intent indexintent = new Intent(this, WatchmenIndexActivity.class);
						startActivity(indexintent);
					}
					ActivitysManager.removeAllActivity();
				}
			}
			if (unablectl) {
				ActivitysManager.removeAllActivity();
				Intent intent1 = new Intent(this, LoginActivity.class);
				startActivity(intent1);
			} else {
				Intent data = new Intent();
				data.putExtra("displayname", backname);
				data.putExtra("jid", backjid);
				setResult(101, data);
			}
			finish();
		}
	}
	
	/**
	 * Back goes through ActivityFinish instead of the default finish. Returning true marks every
	 * key as handled here.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			ActivityFinish();
		}
		return true;
	}


	@Override
	public void onSingleTapUp() {
	}

	/**
	 * A cancel is sent only while a request is pending; cmds names both command ids joined by
	 * "<=>". The stored choice reverts every time, but the check marks and lastcontroller flag
	 * revert only when a row is selected.
	 */
	private void cancleSend() {
		if (hasRequest) {
			handler.removeCallbacks(runnable);
			Intent service = new Intent(this, IotService.class);
			service.putExtra("cmds", "findiot<=>getiotlist_changecontrol");
			service.setAction("cancle");
			startService(service);
		} 
		base_appInfo.setJid(lastjid);
		base_appInfo.setDisplayname(lastname);
		base_appInfo.save();
		backjid = lastjid;
		backname = lastname;
		if (selete_index != -1) {
			maps.get(selete_index).put("checked", "false");
			if (lastpos != -1){
				maps.get(lastpos).put("checked", "true");
				selete_index = lastpos;
			}
			adapter.notifyDataSetChanged();
			updatelastctl(lastjid,  lastname);
		}
	}

	/**
	 * Returning false lets the dialog also process the key after the pending switch has been
	 * undone.
	 */
	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && progress.isShowing()) {
			cancleSend();
			progress.cancel();
			progress.dismiss();
		}
		return false;
	}

	/**
	 * Type 0 gets two buttons: the negative one logs out through IotService and opens the login
	 * screen, and the positive one opens AddControlActivity. Any other type gets only the negative
	 * button, which just closes the dialog. The dialog cannot be cancelled.
	 */
	private void showDialog(String content,final int whichType) {
		String ButtonOKString = "确定";
		String ButtonCancelString = "取消";
		if (whichType == 0) {
			ButtonOKString = "返回登录";
			ButtonCancelString = "添加控制器";
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		builder.setIcon(null);
		builder.setMessage(content);
		builder.setNegativeButton(ButtonOKString, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				if (whichType == 0) {
					Intent iotservice = new Intent(ChangeControlActivity.this, IotService.class);
					iotservice.setAction("cn.fennenia.iot.logout");
					startService(iotservice);
					finish();
					ActivitysManager.removeAllActivity();
					Intent intent1 = new Intent();
					intent1.setClass(ChangeControlActivity.this, LoginActivity.class);
					startActivity(intent1);
				}
			}
		});
		if (whichType == 0) {
			builder.setPositiveButton(ButtonCancelString, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(ChangeControlActivity.this, AddControlActivity.class);
					intent.putExtra("username", username);
					startActivityForResult(intent, 10);
				}
			});
		}
		builder.setCancelable(false).create().show();
	}
	
	/**
	 * Asks IotService for the function list under order name "getfun". The answer arrives as a
	 * systemsetting broadcast.
	 */
	private void getFuns(){
		IotSystemSetting systemSetting=new IotSystemSetting();
		systemSetting.setMethod("getfun");
		Intent iotservice=new Intent(this,IotService.class);
		iotservice.setAction("cn.fennenia.iot.systemsetting");
		iotservice.putExtra("setting", systemSetting);
		iotservice.putExtra("ordername", "getfun");
		startService(iotservice);
	}
	
	/**
	 * Runs queryIotJid off the main thread. IO and parse errors are logged and give a null result.
	 * onPostExecute then updates the database and the list on the main thread.
	 */
	private class FindIotTask extends AsyncTask<IotDeviceManager, Void, GSIOTAPI> {

		private Context ctx;

		public FindIotTask(Context context) {
			ctx = context;
		}

		@Override
		protected GSIOTAPI doInBackground(IotDeviceManager... params) {
			GSIOTAPI gsiotapi = null;
			IotDeviceManager iot;
			try {
				iot = params[0];
				gsiotapi = iot.queryIotJid(ctx);
			} catch (IOException e) {
				Log.e("ChangeControlActivity", "queryIotJid failed", e);
			} catch (XmlPullParserException e) {
				Log.e("LoginActivity", e.getMessage());
			}
			return gsiotapi;
		}

		@Override
		protected void onPostExecute(GSIOTAPI result) {

			if(result != null){
				// Only error codes 0, 5 and 11005 update stored controllers; a null result or any
				// other code leaves them unchanged.
				if(result.getError() == 0
					|| result.getError() == 5
					|| result.getError() == 11005 ){
					List<User> users = DataSupport.where("username=?", username).find(User.class);
					if(users.size() > 0){
						User user = users.get(0);
						// The jid, display name, source name, append and serial-number lists are
						// read at the same index i, so they must have equal length.
						List<Controller> controls = DataSupport.where("user_id = ?", user.getId()+"").find(Controller.class);
						if(result.jidlist().size() > 0){
							// For a missing list, every server controller is saved with sortNum
							// equal to its index. Then the two fixed service entries are added,
							// both with sortNum equal to the controller count.
							if(controls == null){
								controls = new ArrayList<Controller>();
								for(int i = 0;i < result.jidlist().size();i++){
									Controller ctl = new Controller();
									ctl.setJid(result.jidlist().get(i));
									ctl.setDisplayname(result.displaynamelist().get(i));
									ctl.setSrcName(result.srcNamelist().get(i));
									ctl.setAppend(result.appendlist().get(i));
									ctl.setSerialNumber(result.getSnlist().get(i));
									ctl.setEnable(1);
									ctl.setSortNum(i);
									ctl.setCtl_type(1);
									ctl.setUser(user);
									ctl.save();
									controls.add(ctl);
									user.setControllers(controls);
									user.save();
								}
								Controller ctl = new Controller();
								ctl.setJid("webservice@fennenia.cn");
								ctl.setDisplayname("系统消息");
								ctl.setEnable(1);
								ctl.setSortNum(result.jidlist().size());
								ctl.setCtl_type(0);
								ctl.setUser(user);
								ctl.save();
								controls.add(ctl);
								Controller bulletinCtl = new Controller();
								bulletinCtl.setJid("system@fennenia.cn");
								bulletinCtl.setDisplayname("系统公告");
								bulletinCtl.setEnable(1);
								bulletinCtl.setSortNum(result.jidlist().size());
								bulletinCtl.setCtl_type(0);
								bulletinCtl.setUser(user);
								bulletinCtl.save();
								controls.add(bulletinCtl);
								user.setControllers(controls);
								user.save();
							}else{
								// Merges by jid. A stored match is updated in place and taken out
								// of controls, and an unknown jid is inserted. Example: stored A,
								// B and both service entries, server returns B, C. B is updated, C
								// is added, and afterwards controls holds A and the service
								// entries. A is then removed and the service entries are kept.
								List<Controller> tempcontroller = new ArrayList<Controller>();
								for(int i = 0;i < result.jidlist().size();i++){
									boolean needtoadd = true;
									for(int j = 0;j < controls.size();j++){
										if(controls.get(j).getJid().equals(result.jidlist().get(i))){
											needtoadd = false;
											ContentValues values = new ContentValues();
											values.put("displayname", result.displaynamelist().get(i));
											values.put("srcname", result.srcNamelist().get(i));
											values.put("sortNum", i);
											values.put("ctl_type", 1);
											values.put("append", result.appendlist().get(i));
											values.put("serialnumber", result.getSnlist().get(i));
											DataSupport.updateAll(Controller.class, values, "jid=? and user_id=?", result.jidlist().get(i),user.getId()+"");
											tempcontroller.add(controls.get(j));
											// The break right after removal stops the scan before
											// index j can shift.
											controls.remove(j);
											break;
										}
									}
									if(needtoadd){
										Controller ctl = new Controller();
										ctl.setJid(result.jidlist().get(i));
										ctl.setDisplayname(result.displaynamelist().get(i));
										ctl.setSrcName(result.srcNamelist().get(i));
										ctl.setEnable(1);
										ctl.setAppend(result.appendlist().get(i));
										ctl.setSerialNumber(result.getSnlist().get(i));
										ctl.setSortNum(i);
										ctl.setCtl_type(1);
										ctl.setUser(user);
										ctl.save();
										tempcontroller.add(ctl);
									}
								}
								boolean hasSystemJid = false;
								boolean hasBulletinJid = false;
								for(int i = 0;i < controls.size();i++){
									if(controls.get(i).getJid().equals("webservice@fennenia.cn"))
										hasSystemJid = true;
									else 
										if(controls.get(i).getJid().equals("system@fennenia.cn"))
											hasBulletinJid = true;
										else
											SqlManager.removeController(controls.get(i));
								}
								if(!hasSystemJid){
									Controller ctl = new Controller();
									ctl.setJid("webservice@fennenia.cn");
									ctl.setDisplayname("系统消息");
									ctl.setEnable(1);
									ctl.setSortNum(result.jidlist().size());
									ctl.setCtl_type(0);
									ctl.setUser(user);
									ctl.save();
									tempcontroller.add(ctl);
								}
								if(!hasBulletinJid){
									Controller ctl = new Controller();
									ctl.setJid("system@fennenia.cn");
									ctl.setDisplayname("系统公告");
									ctl.setEnable(1);
									ctl.setSortNum(result.jidlist().size());
									ctl.setCtl_type(0);
									ctl.setUser(user);
									ctl.save();
									tempcontroller.add(ctl);
								}
								user.setControllers(tempcontroller);
								user.save();
								tempcontroller.clear();
							}
						}else{
							// An empty server list removes every stored controller except the two
							// service entries. If the current controller is among them, AppInfo is
							// cleared and the reselect dialog shows.
							for(int i = 0;i < controls.size();i++){
								if(!controls.get(i).getJid().equals("webservice@fennenia.cn")&&!controls.get(i).getJid().equals("system@fennenia.cn")){
									if(base_appInfo.getJid().equals(controls.get(i).getJid())){
										base_appInfo.setJid("");
										base_appInfo.setDisplayname("");
										base_appInfo.save();
										showDialog("当前控制器不可用，请重新选择控制器",1);
									}
									SqlManager.removeController(controls.get(i));
								}
							}
						}
						// The list reloads after every accepted result for a stored user.
						datafromsql();
					}
				} else {
					isFinishing();
				}
			} else {
				isFinishing();
			}
		}
	}
}
