/*
 * Runs the screen that adds, edits or deletes an SMS action inside a device event. onCreate reads
 * the device, the event and a thing index from the launching Intent. If the event holds an
 * IotSMSThing at that index, the form is filled in edit mode; otherwise it starts empty in add
 * mode. submit and the delete dialog listener each wrap one IotSMSThing in a new IotEvent and
 * start IotService with it. Replies come back as local broadcasts to onMessage, which closes the
 * page on success, warns about missing permission, or forces a return to login.
 */
package cn.fennenia.iot.ui;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.handler.IBroadcastHandler;
import cn.fennenia.iot.model.Device;
import cn.fennenia.iot.receiver.MessageReceiver;
import cn.fennenia.iot.service.IotService;
import cn.fennenia.iot.system.ActivitysManager;
import cn.fennenia.iot.system.IotDeviceManager;
import cn.fennenia.iot.util.GSUtil;
import cn.fennenia.iot.widgets.CustomDialog;
import cn.fennenia.iot.widgets.DeleteDialog;
import cn.fennenia.iot.widgets.SwitchButton;
import cn.fennenia.iot.xmpp.IEventThing;
import cn.fennenia.iot.xmpp.IotDeviceThing;
import cn.fennenia.iot.xmpp.IotEvent;
import cn.fennenia.iot.xmpp.IotEventDo;
import cn.fennenia.iot.xmpp.IotEventThing;
import cn.fennenia.iot.xmpp.IotMessageThing;
import cn.fennenia.iot.xmpp.IotResult;
import cn.fennenia.iot.xmpp.IotSMSThing;

/**
 * 短信事件制定Activity的<br>
 * 用于制定短息事件<br>
 * */
public class EventSMSActivity extends BaseActivity implements IBroadcastHandler,
		View.OnFocusChangeListener, TextWatcher, CompoundButton.OnCheckedChangeListener {
	private EditText phone, content, nulledit;
	private Device device;
	private TextView back, ok, childtitle, content_hint, txt_sms;
	private Button delete;
	private SwitchButton switchbtn;
	private MessageReceiver receiver;
	// 元素IotSMSThing
	private IotSMSThing _smsthing = null;
	private IotEvent _event;
	private DeleteDialog deletedialog;
	/**
	 * Sent as the "type" extra on every service request, for both save and delete.
	 */
	private String type = "set";
	// add,edit
	private String method;
	/**
	 * Upper bound on message length, used by submit's check and by the remaining-characters
	 * counter.
	 */
	private int MAX_LENGTH = 70;
	/**
	 * Defaults to 5 when the Intent has no "lv" extra. A newly added SMS thing gets lv + 1, so 5
	 * becomes 6.
	 */
	private int lv;
	/**
	 * Updated only by onCheckedChanged. submit turns it into enable 1 or 0.
	 */
	private boolean switch_state = false;
	private CustomDialog customdialog;

	/**
	 * 
	 * 初始化sms界面 传递sms参数 sms元素 Intent extras
	 * 
	 * */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.eventsms);
		super.onCreate(savedInstanceState);
		// Must run after setContentView, because it looks up the views by id in the inflated
		// layout.
		initView();
		childtitle.setText(R.string.smsthing);
		Intent intent = getIntent();
		device = intent.getParcelableExtra("dev");
		_event = intent.getParcelableExtra("event");
		lv = intent.getIntExtra("lv", 5);
		int thing_index = intent.getIntExtra("thing_index", -1);
		// With no event in the Intent, _smsthing stays null and the page opens in add mode.
		if (_event != null)
			_smsthing = (IotSMSThing) _event.getEventDo().getThings()
					.get(thing_index);
		if (_smsthing != null) {
			method = "edit";
			if (_smsthing.getEnable() == 1) {
				switchbtn.setChecked(true);
			} else {
				switchbtn.setChecked(false);
			}
			// A stored recipient equal to the literal text "null" is shown as an empty field.
			if (_smsthing.getTo().equals("null")) {
				phone.setText("");
			} else {
				phone.setText(_smsthing.getTo());
			}
			content.setText(_smsthing.getText());
			// The hint shows how many characters remain, e.g. a 12-character message gives 70 - 12
			// = 58.
			int lenght = MAX_LENGTH - content.length();
			content_hint.setText(getString(R.string.event_sms_hint) + lenght
					+ getString(R.string.event_sms_hint2));
		} else {
			// In add mode nothing exists yet, so the delete button is hidden.
			delete.setVisibility(View.GONE);
			method = "add";
			switchbtn.setChecked(true);
			content_hint.setText(getString(R.string.event_sms_hint)
					+ MAX_LENGTH + getString(R.string.event_sms_hint2));
		}
		// 注册广播
		receiver = new MessageReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.fennenia.iot.event");
		filter.addAction("cn.fennenia.iot.result");
		filter.addAction("cn.fennenia.iot.sso");
		localBroadcastManager.registerReceiver(receiver, filter);
	}

	/**
	 * initview
	 * */
	private void initView() {
		back = (TextView) findViewById(R.id.back);
		ok = (TextView) findViewById(R.id.ok);
		childtitle = (TextView) findViewById(R.id.childname);
		phone = (EditText) findViewById(R.id.num);
		content = (EditText) findViewById(R.id.sms_content);
		content_hint = (TextView) findViewById(R.id.sms_hint);
		delete = (Button) findViewById(R.id.delete);
		nulledit = (EditText) findViewById(R.id.nulltext);
		switchbtn = (SwitchButton) findViewById(R.id.sms_switch);
		txt_sms = (TextView) findViewById(R.id.sms);
		phone.setOnFocusChangeListener(this);
		content.setOnFocusChangeListener(this);
		back.setOnClickListener(this);
		ok.setOnClickListener(this);
		delete.setOnClickListener(this);
		content.addTextChangedListener(this);
		switchbtn.setOnCheckedChangeListener(this);

	}

	/**
	 * 需要响应的view回调函数 删除dialog按钮 提交[submit()]
	 * */
	@Override
	public void onClick(View v) {
		// btn_ok comes from the CustomDialog, which receives this activity as its click listener
		// in onMessage.
		switch (v.getId()) {
		// 返回,直接关闭activity
		case R.id.back:
			super.onClick(v);
			// Result code 11 tells the caller the page was left without saving. The hardware back
			// key uses the same code.
			setResult(11);
			finish();
			break;
		// 显示删除dialog
		case R.id.delete:
			deletedialog = new DeleteDialog(this, OnClick,
					R.string.delete_dialog_msg);
			deletedialog.showAtLocation(findViewById(R.id.main),
					Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			break;
		// 提交
		case R.id.ok:
			submit();
			break;
		case R.id.btn_ok:
			// Sets "safetoexit" before going to login. For the "logged in elsewhere" message it
			// also moves the saved login info for the current username.
			gssetting.edit().putBoolean("safetoexit", true).commit();
			if (customdialog.getMessage() == R.string.loggedinother) {
				GSUtil.moveLoginInfo(base_appInfo
						.getUsername());
			} 
			
			Intent loginintent = new Intent();
			loginintent.setClass(EventSMSActivity.this, LoginActivity.class);
			startActivity(loginintent);
			// Clears the tracked activities so that only LoginActivity remains reachable.
			ActivitysManager.removeAllActivity();
			customdialog.dismiss();
			finish();
			break;
		default:
			break;
		}
	};

	/**
	 * <br>
	 * 提交,对输入的控制进行制定
	 * */
	private void submit() {
		// Checks run in order, and the first failure shows a toast and aborts: phone first, then
		// text, then connectivity.
		String to = phone.getText().toString();

		String text = content.getText().toString();
		// 空则提交空串
		if (to.length() == 0)
			to = "";
		// 输入手机格式不合法,不允许提交
		else if (!GSUtil.isMobileNO(to)) {
			GSUtil.showToast(this, null, R.string.tip_check_mobile,
					2, 0);
			return;
		}
		// An empty text is allowed. Text longer than 70 characters is rejected. Text made only of
		// spaces is rejected with a toast that starts with the label shown in txt_sms.
		if (text.length() == 0)
			text = "";
		else if (text.length() > this.MAX_LENGTH) {
			GSUtil.showToast(this, null, R.string.content_toolong,
					2, 0);
			return;
		} else if (text.trim().isEmpty()) {
			GSUtil.showToast(this,
					txt_sms.getText().toString()
							+ getString(R.string.notallspace),
					-1, 2, 0);
			return;
		}

		if (GSUtil.isConnectingToInternet(this)) {
			IotEvent event = null;
			IotEventDo eventDo = null;
			// enable is 1 when the switch is on and 0 otherwise.
			int enable = 0;
			if (switch_state)
				enable = 1;
			// In edit mode the existing thing's attributes are overwritten and its other
			// attributes are kept. In add mode a fresh thing is built, carrying the next level.
			if (_smsthing != null) {
				_smsthing.addAttr("enable", new StringBuilder(String
						.valueOf(enable)).toString());
				_smsthing.addAttr("text", text);
				_smsthing.addAttr("to", to);
				eventDo = new IotEventDo();
				eventDo.addEvent(_smsthing);
				event = new IotEvent();
				event.setEventDo(eventDo);
				event.setMethod(method);
			} else {
				IotSMSThing sms = new IotSMSThing();
				sms.setText(text);
				sms.setTo(to);
				sms.setEnable(enable);
				sms.setLv(lv + 1);
				eventDo = new IotEventDo();
				eventDo.addEvent(sms);
				event = new IotEvent();
				event.setEventDo(eventDo);
				event.setMethod(method);
			}
			// onMessage handles only broadcasts whose "msgid" starts with "sms". Both command ids
			// used here, "smsevent" and "smsdeleteevent", match that prefix.
			Intent iotService = new Intent(this, IotService.class);
			iotService.setAction("cn.fennenia.iot.event");
			iotService.putExtra("jid", IotDeviceManager.getInstance()
					.getIotJid());
			iotService.putExtra("event", event);
			iotService.putExtra("type", type);
			iotService.putExtra("device", device);
			iotService.putExtra("commandid", "smsevent");
			startService(iotService);

			// The delete dialog, if one was created, is closed once the request has been sent.
			if (deletedialog != null)
				deletedialog.dismiss();
			ActivitysManager.removeMostActivity(DeviceEventsDragActivity.class);
		} else {
			GSUtil.showToast(this, null, R.string.check_internet,
					2, 0);
		}
	}

	/**
	 * onMesage:case cn.fennenia.iot.event<br>
	 * 接收到需要操作事件的回调<br>
	 * 通过当前activity获取service传递回来的操作事件的处理结果<br>
	 * 1、若结果为succeed(成功)，关闭当前页面<br>
	 * 2、fail(失败)且code为-5时提示无权限<br>
	 * */
	@Override
	public void onMessage(Intent intent) {
		// The sso branch does not return. The msgid checks below still run for the same intent.
		String action = intent.getAction();
		if(action.equals("cn.fennenia.iot.sso")){
			// A missing or zero title or message falls back to the hints title and the "logged in
			// elsewhere" text.
			int title_resid = intent.getIntExtra("dialog_title", 0);
			if (title_resid == 0) {
				title_resid = R.string.hints;
			}
			int msg_resid = intent.getIntExtra("dialog_msg", 0);
			if (msg_resid == 0) {
				msg_resid = R.string.loggedinother;
			}
			// The dialog is built on the first sso broadcast and reused after that, kept open by
			// setCancelable(false) until its button is pressed.
			if (customdialog == null) {
				customdialog = new CustomDialog(this, title_resid, msg_resid,
						this);
				customdialog.setCancelable(false);
			}
			customdialog.show();
		}
		String commandid = intent.getStringExtra("msgid");
		if (commandid != null)
			if (commandid.startsWith("sms")) {
				if (action.equals("cn.fennenia.iot.event")) {
					IotEvent event = intent.getParcelableExtra("event");
					if (event.getMethod() != null) {
						String result = "";
						// Only the first thing in the reply is inspected. The result is read
						// through the concrete class that matches its element name.
						IEventThing evtthing = event.getEventDo().getThings()
								.get(0);
						if (evtthing.getElementName().equals("smsthing")) {
							IotSMSThing _smsthing = (IotSMSThing) evtthing;
							result = _smsthing.getResult();
						} else if (evtthing.getElementName().equals(
								"messagething")) {
							IotMessageThing _msgthing = (IotMessageThing) evtthing;
							result = _msgthing.getResult();
						} else if (evtthing.getElementName().equals(
								"devicething")) {
							IotDeviceThing _devthing = (IotDeviceThing) evtthing;
							result = _devthing.getResult();
						} else if (evtthing.getElementName().equals(
								"eventthing")) {
							IotEventThing _eventthing = (IotEventThing) evtthing;
							result = _eventthing.getResult();
						}
						if (result != "")
							if (result.equals("succeed")) {
								finish();
							}
					}
				} else if (action.equals("cn.fennenia.iot.result")) {
					IotResult message = intent.getParcelableExtra("result");
					// Of the failures, only code -5 gets a message, a no-permission toast. Other
					// failure codes pass silently.
					if (message.message().equals("fail")) {
						if (message.code() == -5) {
							GSUtil.showToast(getApplicationContext(), null,
									R.string.tip_nopermission,
									2, 0);
						} 
					}
				}
			}
	}

	@Override
	protected void onDestroy() {
		if (receiver != null)
			localBroadcastManager.unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// A focused field is left-aligned for typing and goes back to right alignment when it
		// loses focus.
		if (hasFocus)
			switch (v.getId()) {
			case R.id.num:
				phone.setGravity(Gravity.LEFT);
				break;
			case R.id.sms_content:
				content.setGravity(Gravity.LEFT);
				break;
			}
		else
			switch (v.getId()) {
			case R.id.num:
				phone.setGravity(Gravity.RIGHT);
				break;
			case R.id.sms_content:
				content.setGravity(Gravity.RIGHT);
				break;
			}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// On touch-down outside the focused input, the keyboard is hidden and focus moves to the
		// hidden nulledit. That move makes the edited field lose focus and switch back to right
		// alignment.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			// 如果不是落在EditText区域，则需要关闭输入法
			if (GSUtil.isShouldHideInput(v, ev)) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
				nulledit.requestFocus();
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
	public void afterTextChanged(Editable s) {
		String text = content.getText().toString();
		// Recomputes the counter after every edit, e.g. 70 characters leaves 0, and the hint turns
		// red only at exactly zero.
		int lastlength = MAX_LENGTH - text.length();
		content_hint.setText(getString(R.string.event_sms_hint) + lastlength
				+ getString(R.string.event_sms_hint2));
		if(lastlength==0){
			int color = getResources().getColor(R.color.sensor_red);
			content_hint.setTextColor(color);
		}else{
			int color = getResources().getColor(R.color.world_color);
			content_hint.setTextColor(color);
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
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		 // Records the switch state for submit to read.
		 if(isChecked){
			 switch_state=true;
		 }else{
			 switch_state=false;
		 }
		
	}

	/**
	 * 删除dialog接口
	 */
	private View.OnClickListener OnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Sends the current _smsthing with method "delete". The page stays open until
			// onMessage sees a "succeed" reply.
			if (GSUtil.isConnectingToInternet(EventSMSActivity.this)) {
				IotEvent Devent = new IotEvent();
				IotEventDo DeventDo = new IotEventDo();
				Devent.setMethod("delete");
				DeventDo.addEvent(_smsthing);
				Devent.setEventDo(DeventDo);
				Intent iotdelService = new Intent(EventSMSActivity.this,
						IotService.class);
				iotdelService.setAction("cn.fennenia.iot.event");
				iotdelService.putExtra("jid", IotDeviceManager.getInstance()
						.getIotJid());
				iotdelService.putExtra("event", Devent);
				iotdelService.putExtra("commandid", "smsdeleteevent");
				iotdelService.putExtra("device", device);
				iotdelService.putExtra("type", type);
				startService(iotdelService);
			} else {
				GSUtil.showToast(EventSMSActivity.this, null,R.string.check_internet,
						2, 0);
			}

			// The dialog closes whether or not the request was sent.
			deletedialog.dismiss();
		}
	};
	/**
	 * 按下手机返回键时触发的回调<br>
	 * 返回键 关闭当前页面
	 * */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware back key leaves with result code 11, the same as the back view, then still
		// passes the key to the base class.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(11);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
