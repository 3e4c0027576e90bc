/*
 * Shows a per-device alert settings screen: the switch for everyone reflects the user's
 * notification flag and the per-device switch reflects the controller's blacklist flag, both
 * loaded from the LitePal database in onCreate. A finger press sets switch_touch in onTouch.
 * onCheckedChanged then stores the pending operation in checkType and sends a "Blacklist" request
 * through WebService. When OnWebJids reports that method, the matching flag is written back to the
 * database. The clear action deletes the controller's stored security messages, resets its MsgMark
 * rows, and both back paths return that fact under result code 11. A local broadcast on the sso
 * action opens a non-cancellable dialog whose OK button leads to the login screen.
 */
package cn.fennenia.iot.ui;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.model.AppInfo;
import cn.fennenia.iot.model.Controller;
import cn.fennenia.iot.model.MsgMark;
import cn.fennenia.iot.model.SecurityMessages;
import cn.fennenia.iot.model.User;
import cn.fennenia.iot.receiver.MessageReceiver;
import cn.fennenia.iot.system.ActivitysManager;
import cn.fennenia.iot.system.GSEncryptionAndDecryption;
import cn.fennenia.iot.system.WebListener;
import cn.fennenia.iot.system.WebService;
import cn.fennenia.iot.util.GSUtil;
import cn.fennenia.iot.widgets.CustomDialog;
import cn.fennenia.iot.widgets.SwitchButton;

import java.util.HashMap;
import java.util.List;

import org.litepal.crud.DataSupport;

/**
 * 安全设置界面
 */
public class SecuritySetActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener, CompoundButton.OnCheckedChangeListener,WebListener {
	private TextView back, clear, child;
	private RelativeLayout rl_one;
	private SwitchButton one_switch, anyone_switch;
	private View vOne;
	private User user;
	private Controller controller;
	private CustomDialog customdialog;//用于被顶
	/**
	 * Device count from the intent extra "size"; when it is 1 the child-name label is hidden.
	 */
	private int size;
	private String displayname,strjid,name,userName;
	private AppInfo appInfo;
	private MessageReceiver receiver;
	private WebService mwebService;
	/**
	 * Set when the clear dialog is confirmed, and returned to the caller under the "clear" extra.
	 */
	private boolean hasclear=false;

	/**
	 * Set only on ACTION_DOWN over a switch and reset at the end of every onCheckedChanged, so
	 * setChecked calls made in code change visibility but send no request.
	 */
	private boolean switch_touch = false;
	/**
	 * Holds "all" or "one", then "<=>", then "add" or "del"; OnWebJids splits it on "<=>" to
	 * choose which column to store, and it stays empty until the first touched toggle.
	 */
	private String checkType = "";
	/**
	 * Runs on the main thread; what 1 carries an Integer error code from OnResult and shows it in
	 * a failure toast.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 1:
				int errorcode = (Integer) msg.obj;
				GSUtil.showToast(getApplicationContext(), "操作失败,错误码:("+errorcode+")", 0,2,0);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.layout_log_setting);
		super.onCreate(savedInstanceState);
		mwebService=new WebService();
		mwebService.setweb(this);
		
		appInfo=DataSupport.findFirst(AppInfo.class);
		Intent intent = getIntent();
		size = intent.getIntExtra("size", 0);
		controller = (Controller)(intent.getParcelableExtra("controller"));
		// Only the id of the parcelled controller is used; the stored row is loaded again and
		// supplies the user, names and flags below.
		controller = DataSupport.find(Controller.class, controller.getId());
		user = controller.getUser();
		displayname = controller.getDisplayname();
		strjid =controller.getJid();
		// MsgMark rows are keyed by this full name (username plus "@fennenia.cn"), not by the bare
		// username.
		name = new StringBuilder(String.valueOf(appInfo.getUsername())).append("@fennenia.cn").toString();
		userName=appInfo.getUsername();
		initViews();
		// 判断是否为多子设备
		if (size == 1) {
			child.setVisibility(View.GONE);
		}else{
			// 没有显示名时显示jid
			if(displayname == null || displayname.equals("")){
				child.setText(strjid);
			}else{
				child.setText(displayname);
			}
		}

		// 设置switch开关
		if (user.getNotification() == 1) {
			// These setChecked calls fire onCheckedChanged, which sets the per-device row's
			// visibility, but switch_touch is still false here, so no request is sent.
			anyone_switch.setChecked(true);
		} else {
			anyone_switch.setChecked(false);
		}
		if (controller.getBlacklist() == 1) {
			one_switch.setChecked(true);
		} else {
			one_switch.setChecked(false);
		}
		
		// The receiver hands sso broadcasts to onMessage and is unregistered in onDestroy.
		receiver = new MessageReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.fennenia.iot.sso");
		localBroadcastManager.registerReceiver(receiver, filter);
	}

	/**
	 * function:初始化各控件
	 */
	private void initViews() {
		back = (TextView) findViewById(R.id.back);
		clear = (TextView) findViewById(R.id.clear);
		child = (TextView) findViewById(R.id.childname);
		rl_one = (RelativeLayout) findViewById(R.id.rl_one);
		one_switch = (SwitchButton) findViewById(R.id.switch_one);
		anyone_switch = (SwitchButton) findViewById(R.id.switch_anyone);
		vOne = findViewById(R.id.view_one);

		back.setOnClickListener(this);
		clear.setOnClickListener(this);
		// Each switch gets both listeners: the touch listener marks the change as user-made, and
		// the checked-change listener acts on that mark.
		one_switch.setOnTouchListener(this);
		one_switch.setOnCheckedChangeListener(this);
		anyone_switch.setOnTouchListener(this);
		anyone_switch.setOnCheckedChangeListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			// Same result as the back key in onKeyDown: code 11 with whether logs were cleared.
			Intent data = new Intent();
			data.putExtra("clear", hasclear);
			setResult(11, data);
			finish();
			break;
		// OK button of customdialog, which onMessage creates with this activity as its click
		// listener; the login info is moved only when the dialog shows the loggedinother message.
		case R.id.btn_ok:
			gssetting.edit().putBoolean("safetoexit", true).commit();
			if(customdialog.getMessage()==R.string.loggedinother){
				// 将配置文件移动到其他文件夹
				GSUtil.moveLoginInfo(base_appInfo.getUsername());
			}
			Intent loginintent = new Intent();
			loginintent.setClass(this, LoginActivity.class);
			startActivity(loginintent);
			ActivitysManager.removeAllActivity();
			customdialog.dismiss();
			this.finish();
			break;
		case R.id.clear:
			// The confirm step deletes data only on the positive button; cancel just dismisses.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.tip_clear);
			builder.setTitle(R.string.dialog_title);
			builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					/** 清除数据库 */
					List<User> userlist=DataSupport.where("username=?", base_appInfo.getUsername()).find(User.class);
					
					// Looks up the controller with jid strjid among the first matching user's
					// controllers, then deletes every SecurityMessages row tied to its id.
					if(userlist.size()>0){
						Controller ctrl=null;
						List<Controller> ctrlList=DataSupport.where("user_id = ?",String.valueOf(userlist.get(0).getId())).find(Controller.class);
						for(int i=0;i<ctrlList.size();i++){
							if(ctrlList.get(i).getJid().equals(strjid)){
								ctrl=ctrlList.get(i);
								break;
							}
						}
						DataSupport.deleteAll(SecurityMessages.class,"controller_id=?",String.valueOf(ctrl.getId()));
					}
					
					// Replaces all marks for this user and jid with a single mark whose startid is
					// the largest start or end id found and whose endid is 0; for example, marks
					// (5,12) and (20,30) become one mark (30,0). Nothing is written when no marks
					// exist.
					List<MsgMark> marklist=DataSupport.where("username=? and mjid=?", name,strjid).find(MsgMark.class);
					if(marklist.size()>0){
						int max=0;
						for(int i=0;i<marklist.size();i++){
							max=Math.max(marklist.get(i).getStartid(), max);
							max=Math.max(marklist.get(i).getEndid(), max);
						}
						DataSupport.deleteAll(MsgMark.class,"username=? and mjid=?", name,strjid);
						
						MsgMark tempmark=new MsgMark();
						tempmark.setStartid(max);
						tempmark.setEndid(0);
						tempmark.setMjid(strjid);
						tempmark.setUsername(name);
						tempmark.save();
					}

					hasclear=true;
					
					GSUtil.showToast(getApplicationContext(), null, R.string.logs_cleared,2,0);
				}
			});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).create();
			builder.show();
			break;
		}

	}

	@Override
	protected void onDestroy() {
		if (receiver != null) {
			localBroadcastManager.unregisterReceiver(receiver);
			receiver = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		super.onKeyDown(keyCode, event);
		// Any back key press returns the same result as the back button before finishing.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent data = new Intent();
			data.putExtra("clear", hasclear);
			setResult(11, data);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onMessage(Intent intent) {
		// A missing extra reads as 0 and falls back to the hints title or the loggedinother
		// message.
		if(intent.getAction().equals("cn.fennenia.iot.sso")){
			int title_resid = intent.getIntExtra("dialog_title", 0);
			if (title_resid == 0) {
				title_resid = R.string.hints;
			}
			int msg_resid = intent.getIntExtra("dialog_msg", 0);
			if (msg_resid == 0) {
				msg_resid = R.string.loggedinother;
			}
			// The dialog is built once, so later broadcasts show it again with the ids from the
			// first one.
			if (customdialog == null) {
				customdialog = new CustomDialog(this, title_resid, msg_resid, this);
				customdialog.setCancelable(false);
			}
			customdialog.show();
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (buttonView.getId() == R.id.switch_anyone) {
			if (isChecked) {
				// While the switch for everyone is on, the per-device row is hidden.
				rl_one.setVisibility(View.GONE);
				vOne.setVisibility(View.GONE);
				if (switch_touch) {
					checkType = "all<=>add";
					// "(all)" targets every device, while the per-device branch below sends the
					// controller's jid.
					BlackList("add", "(all)");
				}
			} else {
				rl_one.setVisibility(View.VISIBLE);
				vOne.setVisibility(View.VISIBLE);
				if (switch_touch) {
					checkType = "all<=>del";
					BlackList("del", "(all)");
				}
			}
		} else if (buttonView.getId() == R.id.switch_one) {
			if (isChecked) {
				if (switch_touch) {
					checkType = "one<=>add";
					BlackList("add", controller.getJid());
				}
			} else {
				if (switch_touch) {
					checkType = "one<=>del";
					BlackList("del", controller.getJid());
				}
			}
		}
		// Reset after every change, so the next programmatic setChecked is not mistaken for a user
		// action.
		switch_touch = false;
	}

	/** 黑名单操作 */
	private void BlackList(String opt, String optjid) {
		

		/** 获取用户数据 */
		String password = DataSupport.where("username=?", userName).find(User.class).get(0).getPassword();
		/** 将密码解密 */
		password = GSEncryptionAndDecryption.decryptionPassword(password);
		
		// The password is read from the first User row for userName and decrypted, then sent with
		// opt, optjid and this device's universal id as the "Blacklist" web method; the reply
		// arrives through the WebListener callbacks.
		HashMap<String, String> pa = new HashMap<String, String>();
		pa.put("username", userName);
		pa.put("password", password);
		pa.put("opt", opt);
		pa.put("optjid", optjid);
		pa.put("devtoken",GSUtil.getUniversalID(getApplicationContext()));
		
		mwebService.setMethod("Blacklist");
		mwebService.request(pa);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			switch (v.getId()) {

			case R.id.switch_anyone:
			case R.id.switch_one:
				switch_touch = true;
				break;
			}

		}
		// Returning false leaves the touch to the switch itself, which then toggles and fires
		// onCheckedChanged.
		return false;
	}

	@Override
	public void OnResult(String method, int code) {
		/** 发送到UI线程 */
		Message msg = handler.obtainMessage();
		// Every code reported here is shown as a failure toast, whatever the method.
		msg.what = 1;
		msg.obj = code;
		handler.sendMessage(msg);
	}

	@Override
	public void OnWebUserState(int mod) {		
	}

	@Override
	public void OnWebJids(String method, List<String> jids) {
		// The database changes only after the server reports the method; for example, checkType
		// "one<=>del" sets blacklist to 0 on this controller's row, and "all<=>add" sets
		// notification to 1 on the user's row. checkType is not cleared here.
		if(!checkType.equals("")){
			if( method.equals("Blacklist")){
				if(checkType.startsWith("all")){
					ContentValues c = new ContentValues();
					if(checkType.split("<=>")[1].equals("add")){
						c.put("notification", 1);
					}else if(checkType.split("<=>")[1].equals("del")){
						c.put("notification", 0);
					}
					DataSupport.update(User.class, c, user.getId());
				}else if(checkType.startsWith("one")){
					ContentValues c = new ContentValues();
					if(checkType.split("<=>")[1].equals("add")){
						c.put("blacklist", 1);
					}else if(checkType.split("<=>")[1].equals("del")){
						c.put("blacklist", 0);
					}
					DataSupport.update(Controller.class, c, controller.getId());
				}
			}
		}
	}

	@Override
	public void OnWebEmpower(List<HashMap<String, String>> empowers) {
	}
}
