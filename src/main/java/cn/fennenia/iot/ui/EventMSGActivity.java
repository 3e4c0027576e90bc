/*
 * Screen for adding, editing or deleting one message action of a device event; changes go to
 * IotService as an intent, and the answer comes back as a local broadcast. onCreate reads the
 * device, event, level and thing index from the launching intent. It then fills the form from the
 * chosen IotMessageThing, or sets the defaults for adding, and registers MessageReceiver. submit
 * turns the form into a recipient, a subject string and an interval in milliseconds, then starts
 * the service. onMessage closes the screen when a matching event reply arrives.
 */
package cn.fennenia.iot.ui;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.handler.IBroadcastHandler;
import cn.fennenia.iot.model.Device;
import cn.fennenia.iot.receiver.MessageReceiver;
import cn.fennenia.iot.service.IotService;
import cn.fennenia.iot.system.ActivitysManager;
import cn.fennenia.iot.system.EventInfo;
import cn.fennenia.iot.system.IotDeviceManager;
import cn.fennenia.iot.util.GSUtil;
import cn.fennenia.iot.util.RingUtil;
import cn.fennenia.iot.widgets.CustomDialog;
import cn.fennenia.iot.widgets.DeleteDialog;
import cn.fennenia.iot.widgets.SwitchButton;
import cn.fennenia.iot.xmpp.IotEvent;
import cn.fennenia.iot.xmpp.IotEventDo;
import cn.fennenia.iot.xmpp.IotMessageThing;
import cn.fennenia.iot.xmpp.IotResult;

import java.util.HashMap;

/**
 * Screen for adding, editing or deleting one message thing of an event. The method field ("add"
 * or "edit") picks the service command "msgevent_" + method; a delete sends "msgevent_delete".
 */
public class EventMSGActivity extends BaseActivity implements
		OnClickListener, IBroadcastHandler, OnFocusChangeListener,
		OnCheckedChangeListener, TextWatcher {
	private TextView back, ok, childtitle;
	private EditText user, msg_content, msg_title,nulledit;
	private Button delete;
	/**
	 * Event handed in by the caller; it is only used to pick out the message thing being edited.
	 */
	private IotEvent _event;
	/**
	 * Stays null when adding, and that null is what selects "add" over "edit" in onCreate and
	 * submit.
	 */
	private IotMessageThing _messageThing = null;
	private DeleteDialog deletedialog;
	private MessageReceiver receiver;
	/**
	 * Level passed by the caller, default 5; a newly added thing is sent with lv + 1.
	 */
	private int lv;// 事件的等级
	private SwitchButton switchbtn,force_switchbtn,dbc_switchbtn;
	/**
	 * Sent unchanged as the "type" extra with every add, edit and delete request.
	 */
	private String type = "set";// 标示添到设备add到设备组
	private Device device;// 添加设备
	/**
	 * submit reads these flags rather than the switches, so they hold only what onCheckedChanged
	 * has recorded.
	 */
	private boolean switch_state = false, switch_force = false;// 记录打开开关和关闭开关
	private String dbc = "";
	private CustomDialog customdialog;
	private String method;// 事件的method add或者edit
	private TextView txttitle, txtcontent;
	private EditText  intervalEditText;
	private RelativeLayout ringLayout;
	private TextView txtRing;

	// 确认删除当前消息事件
	private OnClickListener OnClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			IotEvent Devent = new IotEvent();
			IotEventDo DeventDo = new IotEventDo();
			Devent.setMethod("delete");
			DeventDo.addEvent(_messageThing);
			Devent.setEventDo(DeventDo);
			Intent iotdelService = new Intent(EventMSGActivity.this,
					IotService.class);
			iotdelService.setAction("cn.fennenia.iot.event");
			iotdelService.putExtra("jid", IotDeviceManager.getInstance().getIotJid());
			iotdelService.putExtra("event", Devent);
			iotdelService.putExtra("commandid", "msgevent_delete");
			iotdelService.putExtra("device", device);
			iotdelService.putExtra("type", type);
			startService(iotdelService);
			deletedialog.dismiss();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.eventmsg);
		super.onCreate(savedInstanceState);
		initView();
		childtitle.setText(R.string.messagething);
		Intent intent = this.getIntent();
		device = intent.getParcelableExtra("dev");
		_event = intent.getParcelableExtra("event");// 获取事件
		lv = intent.getIntExtra("lv", 5);// 获取事件的等级
		// Position of the thing inside the event's list, chosen by the caller; -1 when absent.
		int thing_index = intent.getIntExtra("thing_index", -1);
		// 修改事件
		if (_event != null) {
			_messageThing = (IotMessageThing) _event.getEventDo().getThings()
					.get(thing_index);

		}
		if (_messageThing != null) {
			method = "edit";
			if (_messageThing.getEnable() == 1) {
				switchbtn.setChecked(true);
			} else {
				switchbtn.setChecked(false);
			}
			if (_messageThing.getForce() == 1) {
				force_switchbtn.setChecked(true);
			} else {
				force_switchbtn.setChecked(false);
			}

			// The stored interval is in milliseconds; its absolute value is divided by 1000 to
			// show seconds, and submit multiplies by 1000 on the way back.
			String intervalString = GSUtil.division(Math.abs(_messageThing.getInterval()), 1000);
			if (intervalString.equals("-0.0")) {
				intervalString = "0";
			}
			intervalEditText.setText(intervalString);
			intervalEditText.setSelection(intervalString.length());
			// Recipients at the fennenia.cn domain show only the part before "@". "all", in either
			// form, shows the all-users label, and a literal "null" shows the default-account
			// string. submit reverses this mapping.
			String msg_to = _messageThing.getTo();
			if (msg_to.endsWith("@fennenia.cn")) {
				if(msg_to.split("@")[0].equals("all")){
					user.setText("所有用户");
				}else{
					user.setText(msg_to.split("@")[0]);
				}
			} else if (msg_to.equals("all")) {
				user.setText("所有用户");
			} else if (msg_to.equals("null")) {
				user.setText(R.string.defalut_account);
			} else {
				user.setText(msg_to);
			}
			// The subject carries the title plus ring and do-not-disturb markers; GSUtil.subtitle
			// splits it into the "title", "s" and "dbc" keys. A dbc of "99" means do-not-disturb
			// is off, which submit writes as "/dbc:99".
			HashMap<String, String> hashMap = GSUtil.subtitle(_messageThing.getSubject());
			if (hashMap.get("title").equals("")) {
				msg_title.setText("");
			} else {
				msg_title.setText(hashMap.get("title"));
			}
			txtRing.setText(RingUtil.getRingName(hashMap.get("s"), this));
			if (hashMap.get("dbc") != null && hashMap.get("dbc").equals("99")) {
				dbc_switchbtn.setChecked(false);
			} else {
				dbc_switchbtn.setChecked(true);
			}
			msg_content.setText(_messageThing.getText());
		} else {
			// 添加新事件
			delete.setVisibility(View.GONE);
			method = "add";
			switchbtn.setChecked(true);
			if(GSUtil.isRobotJid(base_appInfo.getJid())){
				user.setText("所有用户");
			}
		}
		// Registered only after the form is filled, and unregistered in onDestroy; replies on the
		// event, result and sso actions reach onMessage.
		receiver = new MessageReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.fennenia.iot.event");
		filter.addAction("cn.fennenia.iot.result");
		filter.addAction("cn.fennenia.iot.sso");
		localBroadcastManager.registerReceiver(receiver, filter);
		if(method.equals("add")){
			// New things take the device's default ring, and danger events start with force on.
			txtRing.setText(RingUtil.getDefultRing(device,this));
			if(device!=null){
				if (RingUtil.isDangerEvent(device.getName())) {
					force_switchbtn.setChecked(true);
				}
			}
		}
	}

	private void initView() {
		back = (TextView) this.findViewById(R.id.back);
		ok = (TextView) this.findViewById(R.id.ok);
		childtitle = (TextView) this.findViewById(R.id.childname);
		user = (EditText) this.findViewById(R.id.userjid);
		msg_content = (EditText) this.findViewById(R.id.content);
		msg_title = (EditText) this.findViewById(R.id.title_content);
		delete = (Button) this.findViewById(R.id.delete);
		txttitle = (TextView) this.findViewById(R.id.msgtitle);
		txtcontent = (TextView) this.findViewById(R.id.msg);
		nulledit = (EditText) this.findViewById(R.id.nulltext);
		switchbtn=(SwitchButton) this.findViewById(R.id.msg_switch);
		force_switchbtn=(SwitchButton) this.findViewById(R.id.force_switch);
		dbc_switchbtn = (SwitchButton) this.findViewById(R.id.notDisturb_switch);
		ringLayout = (RelativeLayout) this.findViewById(R.id.rl_rings);
		txtRing = (TextView) this.findViewById(R.id.ring_selected);
		intervalEditText = (EditText) this.findViewById(R.id.edt_interval);
		// Numeric decimal input, three characters at most; afterTextChanged also caps the value at
		// 5.
		intervalEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		intervalEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(3) });
		back.setOnClickListener(EventMSGActivity.this);
		ok.setOnClickListener(EventMSGActivity.this);
		delete.setOnClickListener(this);
		user.setOnFocusChangeListener(this);
		msg_title.setOnFocusChangeListener(this);
		msg_content.setOnFocusChangeListener(this);
		switchbtn.setOnCheckedChangeListener(this);
		force_switchbtn.setOnCheckedChangeListener(this);
		dbc_switchbtn.setOnCheckedChangeListener(this);
		ringLayout.setOnClickListener(this);
		intervalEditText.addTextChangedListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.back:
			// Result 11 tells the caller nothing was saved; the hardware back key returns the same
			// code.
			this.setResult(11);
			this.finish();
			break;
		case R.id.ok:
			submit();
			break;
		case R.id.delete:
			deletedialog = new DeleteDialog(EventMSGActivity.this, OnClick,
					R.string.delete_dialog_msg);
			deletedialog.showAtLocation(EventMSGActivity.this.findViewById(R.id.main),
					Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			break;
		// Button of the session dialog created in onMessage. It flags a safe exit and clears
		// stored login info only for the logged-in-elsewhere message. It then opens LoginActivity
		// and clears every tracked activity.
		case R.id.btn_ok:
			gssetting.edit().putBoolean("safetoexit", true).commit();
			if(customdialog.getMessage()==R.string.loggedinother){
				GSUtil.moveLoginInfo(base_appInfo.getUsername());
			}
			Intent loginintent = new Intent();
			loginintent.setClass(EventMSGActivity.this, LoginActivity.class);
			EventMSGActivity.this.startActivity(loginintent);
			ActivitysManager.removeAllActivity();
			customdialog.dismiss();
			finish();
			break;
		case R.id.rl_rings:
			// Opens the ring picker with the current ring name; the choice comes back through
			// onActivityResult.
			Intent ringIntent=new Intent(this,RingsActivity.class);
			ringIntent.putExtra("ring", txtRing.getText());
			this.startActivityForResult(ringIntent, 111);
			break;
		default:
			break;
		}
	}

	private void submit() {
		// Seconds typed by the user become milliseconds: "1.5" gives 1500.0, which is cast to int
		// when sent. An empty field or a lone "." sends 0.
		String intervalString = intervalEditText.getText().toString();
		double interval = 0;
		// 单独的"."按0处理
		if (!intervalString.equals("") && !intervalString.equals(".")) {
			interval = Double.parseDouble(intervalString)*1000;
		}
		String to = user.getText().toString();
		String subject = msg_title.getText().toString();
		String content = msg_content.getText().toString();
		if (to.length() == 0) {
			to = "";
		} else if (to.trim().isEmpty()) {
			to = "";
		} else if (to.equals("所有用户")) {
			to = "all@fennenia.cn"; 
		} else {
			if (!to.endsWith("@fennenia.cn")) {
				to = to + this.getString(R.string.end_email);
			}
		}
		// An empty title is allowed, but a title of only spaces shows a toast and sends nothing;
		// the content check below works the same way.
		if (subject.length() == 0) {
			subject = "";
		} else {
			if (subject.trim().isEmpty()) {
				GSUtil.showToast(getApplicationContext(), txttitle.getText().toString()+getString(R.string.notallspace),- 1,2,0);
				return;
			}
		}
		// The displayed ring name is turned back into its code and appended to the title, then
		// "/dbc:99" is added when do-not-disturb is off.
		String ring = txtRing.getText().toString();
		String SubjectEnd=RingUtil.getRingCode(ring, this);
		subject=subject+SubjectEnd;
		if (!dbc_switchbtn.isChecked()){
			subject=subject+"/dbc:99";
		}
		if (content.length() == 0) {
			content = "";
		} else {
			if (content.trim().isEmpty()) {
				GSUtil.showToast(getApplicationContext(), txtcontent.getText().toString()+getString(R.string.notallspace), -1,2,0);
				return;
			}
		}

		// Nothing is sent while offline; only a toast is shown.
		if (GSUtil.isConnectingToInternet(EventMSGActivity.this)) {
			IotEvent event = new IotEvent();
			IotEventDo msgdo = new IotEventDo();
			// enable is 1 or 0 from switch_state, and force is 1 only when the force switch was
			// last turned on.
			int enable = -1, force = 0;
			if (switch_state) {
				enable = 1;
			} else if (!switch_state) {
				enable = 0;
			}
			if (switch_force){
				force = 1;
			}
			EventInfo eventInfo = new EventInfo();
			// Editing overwrites the existing thing's attributes in place and mirrors the same
			// values into eventInfo. Adding builds a fresh thing and leaves eventInfo empty.
			if (_messageThing != null) {
				_messageThing.addAttr("enable", enable+"");
				_messageThing.addAttr("text", content);
				_messageThing.addAttr("to", to);
				_messageThing.addAttr("subject", subject);
				_messageThing.addAttr("force", force+"");
				_messageThing.addAttr("interval",(int)interval+"");
				msgdo.addEvent(_messageThing);
				event.setEventDo(msgdo);
				event.setMethod(method);
				eventInfo.setForce(force);
				eventInfo.setEnable(enable);
				eventInfo.setContent(content);
				eventInfo.setTo(to);
				eventInfo.setSubject(subject);
				eventInfo.setInterval((int)interval);
			} else {
				IotMessageThing msg = new IotMessageThing();
				msg.setTo(to);
				msg.setSubject(subject);
				msg.setEnable(enable);
				msg.setText(content);
				msg.setForce(force);
				// 事件每次增加，等级加一
				msg.setLv(lv + 1);
				msg.setInterval((int)interval);
				msgdo.addEvent(msg);
				event.setEventDo(msgdo);
				event.setMethod(method);
			}
			Intent iotService = new Intent(EventMSGActivity.this,
					IotService.class);
			iotService.setAction("cn.fennenia.iot.event");
			iotService.putExtra("jid", IotDeviceManager.getInstance().getIotJid());
			iotService.putExtra("type", type);
			iotService.putExtra("device", device);
			iotService.putExtra("event", event);
			iotService.putExtra("eventInfo", eventInfo);
			// Gives "msgevent_add" or "msgevent_edit", matching the method set on the event.
			iotService.putExtra("commandid", "msgevent_" + method);
			startService(iotService);
			if (deletedialog != null) {
				deletedialog.dismiss();
			}
		} else {
			GSUtil.showToast(EventMSGActivity.this, null,R.string.check_internet, 2,0);
		}

	}

	@Override
	public void onMessage(Intent intent) {
		String action = intent.getAction();
		// A single-sign-on broadcast shows a non-cancelable dialog, falling back to default title
		// and message resources when the extras are 0. The dialog is created once, so later
		// broadcasts reuse the first title and message.
		if (action.equals("cn.fennenia.iot.sso")) {
			int title_resid=intent.getIntExtra("dialog_title", 0);
			if(title_resid==0){
				title_resid=R.string.hints;
			}
			int msg_resid=intent.getIntExtra("dialog_msg", 0);
			if(msg_resid==0){
				msg_resid=R.string.loggedinother;
			}
			if (customdialog == null) {
				customdialog = new CustomDialog(EventMSGActivity.this, title_resid,msg_resid,this);
				customdialog.setCancelable(false);
			}
			customdialog.show();
		}
		String msgid = intent.getStringExtra("msgid");
		// Replies with no msgid, or one starting with "DE", are ignored.
		if (msgid!=null&&!msgid.startsWith("DE")) {
			if (action.equals("cn.fennenia.iot.event")) {
				IotEvent event = intent.getParcelableExtra("event");
				if (event.getMethod() != null) {
					// Delete and edit replies just close the screen. An add reply returns result
					// 121 and also removes DeviceEventsDragActivity through ActivitysManager.
					if (event.getMethod().equals("delete")||event.getMethod().equals("edit")) {
						finish();
					} else {
						if (event.getMethod().equals("add")) {
							this.setResult(121);		
							finish();
							ActivitysManager.removeMostActivity(DeviceEventsDragActivity.class);
						}
					}
				}
			}else if (action.equals("cn.fennenia.iot.result")) {
				IotResult message = (IotResult)intent.getParcelableExtra("result");
				// Among failures, only code -5 shows a message, a no-permission toast; the others
				// pass silently.
				if(message.message().equals("fail")){
					if (message.code()==-5) {
						GSUtil.showToast(EventMSGActivity.this.getApplicationContext(), null, R.string.tip_nopermission, 2, 0);
					}
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		if (receiver != null) {
			localBroadcastManager.unregisterReceiver(receiver);
		}
		super.onDestroy();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// On a touch down that GSUtil judges to be outside the input, the keyboard is hidden and
		// focus moves to nulledit. The field losing focus then goes through onFocusChange and is
		// right-aligned again.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (GSUtil.isShouldHideInput(v, ev)) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
				nulledit.requestFocus();
			}
			return super.dispatchTouchEvent(ev);

		}
		// Touches other than down go straight to the window, falling back to onTouchEvent when the
		// window does not consume them.
		return getWindow().superDispatchTouchEvent(ev) ? true : onTouchEvent(ev);
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Focused fields are left-aligned for typing and right-aligned when idle; only the
		// recipient field also swaps its background.
		if (hasFocus) {
			switch (v.getId()) {
			case R.id.userjid:
				user.setGravity(Gravity.LEFT);
				user.setBackgroundResource(R.drawable.textfield_activated_holo_dark);
				break;
			case R.id.title_content:
				msg_title.setGravity(Gravity.LEFT);
				break;
			case R.id.content:
				msg_content.setGravity(Gravity.LEFT);
				break;
			default:
				break;
			}
		} else {
			switch (v.getId()) {
			case R.id.userjid:
				user.setGravity(Gravity.RIGHT);
				user.setBackgroundResource(R.drawable.textfield_default_holo_dark);
				break;
			case R.id.title_content:
				msg_title.setGravity(Gravity.RIGHT);
				break;
			case R.id.content:
				msg_content.setGravity(Gravity.RIGHT);
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Keeps switch_force and switch_state in step with the force and enable switches for
		// submit to read.
		if (buttonView.getId() == R.id.force_switch) {
			if (isChecked) {
				switch_force = true;
			} else {
				switch_force = false;
			}
		}else if (buttonView.getId() == R.id.msg_switch) {
			if (isChecked) {
				switch_state = true;
			} else {
				switch_state = false;
			}
		} else if(buttonView.getId() ==R.id.notDisturb_switch){
			if (isChecked) {
				dbc = "";
			}else {
				dbc = "99";
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Marks the screen as cancelled with result 11 before the default back handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.setResult(11);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			// Only result 112 from the ring picker carries "ringName"; submit later converts the
			// displayed name back to a code.
			if(resultCode==112){
				String name=data.getStringExtra("ringName");
				txtRing.setText(name);
			}
		}
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
		public void afterTextChanged(Editable s) {
			String intervalString = s.toString();
			// Empty text is left alone, so the field can be cleared. A lone "." is read as 0.0,
			// and any value above 5 is reset to "5": typing "7" shows "5", while "4.5" stays. The
			// reset fires this watcher again with "5", which passes.
			if(intervalString==null||intervalString.equals("")){
				return;
			}else{
				if (intervalString.equals(".")) {
					intervalString = "0.0";
				}
				if(Double.parseDouble(intervalString)>5){
					intervalEditText.setText("5");
					intervalEditText.setSelection(1);
				}
			}
		}
}
