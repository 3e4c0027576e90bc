/*
 * Lets the user create, edit or delete one state-type action of a controller event, choosing a
 * target device (or all devices), an enable/disable operation, an enable switch, a force switch
 * and a delay in seconds. onCreate reads the event and thing index from the intent, loads the
 * candidate devices and pre-fills the form, while the list dialogs and switch listeners keep the
 * selection fields up to date. Submit and the delete confirmation both pack an IotEvent into an
 * intent for IotService. The screen only closes itself once a matching event broadcast comes back
 * through onMessage.
 */
package cn.fennenia.iot.ui;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.adapter.SelDeviceAdapter;
import cn.fennenia.iot.adapter.StringListAdapter;
import cn.fennenia.iot.handler.IBroadcastHandler;
import cn.fennenia.iot.model.Controller;
import cn.fennenia.iot.model.Device;
import cn.fennenia.iot.receiver.MessageReceiver;
import cn.fennenia.iot.service.IotService;
import cn.fennenia.iot.system.ActivitysManager;
import cn.fennenia.iot.system.EventInfo;
import cn.fennenia.iot.util.GSUtil;
import cn.fennenia.iot.util.SqlManager;
import cn.fennenia.iot.widgets.CustomDialog;
import cn.fennenia.iot.widgets.DeleteDialog;
import cn.fennenia.iot.widgets.SelectDeviceDialog;
import cn.fennenia.iot.widgets.SwitchButton;
import cn.fennenia.iot.xmpp.IotDevice;
import cn.fennenia.iot.xmpp.IotEvent;
import cn.fennenia.iot.xmpp.IotEventDo;
import cn.fennenia.iot.xmpp.IotEventThing;
import cn.fennenia.iot.xmpp.IotResult;

import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.DataSupport;

/**
 * Adds or edits one state thing of a controller event. method is "edit" when an event and thing
 * index arrive in the intent, otherwise "add". The delete confirmation sends "delete" without changing it.
 */
public class EventStateActivity extends BaseActivity implements OnClickListener,IBroadcastHandler,OnCheckedChangeListener,TextWatcher{
	private TextView back,ok,childtitle;
	private TextView txtdevice,txtoperation;
	private EditText intervalEditText;
	private Button delete;
	private RelativeLayout rl_device,rl_operatio,rl_unit;
	/**
	 * Devices of type 6 for the current controller, followed by one synthetic "all devices" entry
	 * of type 999 that loadtrigger always appends last.
	 */
	private List<Device> _deviceList=null;
	private View line;
	private  Device mdevice;
	private Controller controller;
	/**
	 * Device sent with the thing; stays null in add mode until the user picks one, and in edit
	 * mode until a list entry matches the stored device.
	 */
	private IotDevice postdev;
	/**
	 * Index of the highlighted entry in _deviceList, or -1 when nothing is chosen.
	 */
	private int devsel=-1;
	/**
	 * Index into actionList, where 0 is enable and 1 is disable; -1 means no operation is chosen
	 * yet.
	 */
	private int actionsel=-1;
	private List<String> actionList = new ArrayList<String>();
	private StringListAdapter actionadapter;
	private SwitchButton switchbtn,force_switchbtn;
	private String method;
	/**
	 * No shown code reassigns this field, so both the delete and submit intents carry "set".
	 */
	private String type="set";
	private IotEventThing _eventthing=null;
	private IotEvent _event;
	
	private boolean switch_state=false;
	private boolean switch_force=false;
	
	private CustomDialog customdialog;
	private MessageReceiver receiver;
	
	private DeleteDialog deletedialog;
	private OnClickListener OnClick = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The delete button is hidden in add mode, so this handler only runs when _eventthing
			// came from the intent. It sends that thing under method "delete" with commandid
			// "event" and no eventInfo.
			IotEvent event = new IotEvent();
			IotEventDo eventDo = new IotEventDo();
			String method = "delete";
			event.setMethod(method);
			eventDo.addEvent(_eventthing);
			event.setEventDo(eventDo);
			Intent service = new Intent(EventStateActivity.this, IotService.class);
			service.setAction("cn.fennenia.iot.event");
			service.putExtra("jid", controller.getJid());
			service.putExtra("event", event);
			service.putExtra("device", mdevice);
			service.putExtra("type", type); 
			service.putExtra("commandid", "event");
			startService(service);
			
			deletedialog.dismiss();
		}
	};

	private SelDeviceAdapter adapter;
	private SelectDeviceDialog selectDialog;
	private OnItemClickListener itemClick = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			// Picking the "all devices" entry also lands here, giving postdev type 999 and id 0;
			// Submit tests that type.
			if(postdev==null){
				postdev=new IotDevice();
			}
			postdev.setId(_deviceList.get(position).getDevid());
			postdev.setType(_deviceList.get(position).getType());
			devsel=position;
			adapter.setindex(position);
			adapter.notifyDataSetChanged();
			selectDialog.dismiss();
			
			txtdevice.setText(_deviceList.get(position).getName());
			// A new device invalidates the earlier operation choice, so the operation is cleared
			// and must be picked again.
			if(actionsel!=-1){
				actionsel=-1;
				txtoperation.setText(R.string.Pleaseselect);
			}
		}

	};
	
	
	private OnItemClickListener actionClick = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			actionsel=position;
			actionadapter.setselect(position);
			actionadapter.notifyDataSetChanged();
			selectDialog.dismiss();
			txtoperation.setText(actionList.get(position));
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initViews has to run before the intent is read, because pre-filling writes into the
		// switches, text views and the delete button it looks up.
		setContentView(R.layout.eventdevice);
		super.onCreate(savedInstanceState);
		initViews();
		
		Intent intent = getIntent();
		mdevice=intent.getParcelableExtra("dev");
		childtitle.setText(R.string.eventthing);
		_event = intent.getParcelableExtra("event");
		int thing_index = intent.getIntExtra("thing_index", -1);
		if(_event != null)
		{
			// thing_index selects which thing of the event's do-list this screen edits; the cast
			// expects a state thing at that position.
			_eventthing = (IotEventThing) _event.getEventDo().getThings().get(thing_index);
		}
		// The controller must be loaded before loadtrigger, whose query filters devices by
		// controller.getId().
		controller=SqlManager.getcontroller();
		loadtrigger();
		// The order here fixes the meaning of actionsel: enable is index 0 and disable is index 1.
		actionList.add(getString(R.string.enable));
		actionList.add(getString(R.string.disable));
		if(_eventthing!=null){
			method="edit";
			if(_eventthing.getEnable()==1){
				switchbtn.setChecked(true);
			}else{
				switchbtn.setChecked(false);
			}
			
			if( _eventthing.getForce()== 1){
				force_switchbtn.setChecked(true);
			}else{
				force_switchbtn.setChecked(false);
			}
			// The stored interval is in milliseconds (Submit multiplies by 1000), so it is passed
			// with 1000 to GSUtil.division for display. A "-0.0" result is normalised to "0".
			String itv = GSUtil.division(Math.abs(_eventthing.getInterval()), 1000);
			if(itv.equals("-0.0"))
			{
				itv = "0";
			}
			intervalEditText.setText(itv);
			intervalEditText.setSelection(itv.length());
			if(_eventthing.getAll()){
				txtdevice.setText(R.string.all_device);
				// loadtrigger appends the all-devices entry last, so size()-1 highlights it in the
				// device dialog.
				devsel = _deviceList.size()-1;
			}
			else
			{
				for(int i=0;i<_deviceList.size();i++)
				{
					// A list entry counts as the stored device only when both type and id match;
					// postdev is left null if none does.
					if(_deviceList.get(i).getType() == _eventthing.getDevice().getType())
					{
						
						if(_deviceList.get(i).getDevid() == _eventthing.getDevice().getId())
						{
							postdev=new IotDevice();
							postdev.setId(_deviceList.get(i).getDevid());
							postdev.setType(_deviceList.get(i).getType());
							txtdevice.setText(_deviceList.get(i).getName());
							devsel = i;
						}
					}
				}
			}
			// State 0 maps to "disable" (index 1) and state 1 to "enable" (index 0). Any other
			// state leaves the operation unselected.
			if(_eventthing.getState()==0){
				txtoperation.setText(R.string.disable);
				actionsel=1;
			}else if(_eventthing.getState()==1){
				txtoperation.setText(R.string.enable);
				actionsel=0;
			}
		}else{
			delete.setVisibility(View.GONE);
			method="add";
			switchbtn.setChecked(true);
		}
		receiver=new MessageReceiver(this);
		IntentFilter filter=new IntentFilter();
		filter.addAction("cn.fennenia.iot.event");
		filter.addAction("cn.fennenia.iot.result");
		filter.addAction("cn.fennenia.iot.sso");
		// Registered here and unregistered in onDestroy. Event results, permission failures and
		// single-sign-on notices reach onMessage through this receiver.
		localBroadcastManager.registerReceiver(receiver, filter);
	}
	private void initViews(){
		back = (TextView) findViewById(R.id.back);
		ok = (TextView) findViewById(R.id.ok);
		childtitle=(TextView) findViewById(R.id.childname);
		txtdevice=(TextView) findViewById(R.id.device);
		txtoperation=(TextView) findViewById(R.id.operation);
		
		rl_device=(RelativeLayout) findViewById(R.id.rl_seldevice);
		rl_unit=(RelativeLayout) findViewById(R.id.rl_selunit);
		rl_operatio=(RelativeLayout) findViewById(R.id.rl_seloperation);
		delete = (Button) findViewById(R.id.delete);
		
		line=findViewById(R.id.view3);
		rl_unit.setVisibility(View.GONE);
		line.setVisibility(View.GONE);
		switchbtn=(SwitchButton) findViewById(R.id.state_switch);
		force_switchbtn = (SwitchButton) findViewById(R.id.force_switch);
		intervalEditText =(EditText) findViewById(R.id.edt_interval);
		// Decimal input combined with the three-character LengthFilter allows values such as
		// "4.5", and afterTextChanged caps them at 5.
		intervalEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		 intervalEditText.setFilters(new InputFilter[]{
					new InputFilter.LengthFilter(3)});
		back.setOnClickListener(this);
		ok.setOnClickListener(this);
		rl_device.setOnClickListener(this);
		rl_unit.setOnClickListener(this);
		rl_operatio.setOnClickListener(this);
		delete.setOnClickListener(this);
		switchbtn.setOnCheckedChangeListener(this);
		force_switchbtn.setOnCheckedChangeListener(this);
		intervalEditText.addTextChangedListener(this);
        
	}
	/**
	 * select device
	 */
	public void loadtrigger(){
		if(_deviceList==null){
			_deviceList= new ArrayList<Device>();
		}else{
			_deviceList.clear();
		}
		// The query result replaces the list object outright, and the all-devices sentinel is then
		// added at its end.
		_deviceList=DataSupport.where("controller_id = ? and type = ?", controller.getId()+"", "6").find(Device.class);
		Device alldevice = new Device();
		alldevice.setType(999);
		alldevice.setDevid(0);
		alldevice.setName(getResources().getText(R.string.all_device).toString());
		_deviceList.add(alldevice);
	}

	
	@Override
	protected void onDestroy() {
		if(receiver!=null){
			localBroadcastManager.unregisterReceiver(receiver);
		}
		super.onDestroy();
	}
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch(v.getId()){
			case R.id.back:
				// Result code 11 tells EventTypesActivity to stay open rather than finish as well.
				setResult(11);
				finish();
				break;
			case R.id.ok:
				Submit(); 
				break;
			case R.id.delete:
				deletedialog=new DeleteDialog(this, OnClick, R.string.delete_dialog_msg);
	    		deletedialog.showAtLocation(findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				break;
			
			case R.id.rl_seldevice:
	    		adapter=new SelDeviceAdapter(this, _deviceList, null, devsel);
	    		selectDialog=new SelectDeviceDialog(this,itemClick,adapter,getString(R.string.event_select_device));
	    		selectDialog.showAtLocation(findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				
				break;
			case R.id.rl_seloperation:
				actionadapter = new StringListAdapter(this,actionList, actionsel);
				selectDialog = new SelectDeviceDialog(this, actionClick,actionadapter, getString(R.string.event_select_operation));
				selectDialog.showAtLocation(findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				break;
				
			// CustomDialog was given this activity as its listener, so its confirm button lands
			// here. Stored login info is moved only when the dialog shows the logged-in-elsewhere
			// message, and then every activity is cleared and the login screen is opened.
			case R.id.btn_ok:
				gssetting.edit().putBoolean("safetoexit", true).commit();
				if(customdialog.getMessage() == R.string.loggedinother)
				{
					GSUtil.moveLoginInfo(base_appInfo.getUsername());
				}
				Intent loginintent=new Intent();
				loginintent.setClass(this, LoginActivity.class);
				startActivity(loginintent);
				ActivitysManager.removeAllActivity();
				customdialog.dismiss();
				finish();
				break;
				
			default:break;
		}
		
	}
	@Override
	public void onMessage(Intent intent) {
		String action=intent.getAction();
		String msgid=intent.getStringExtra("msgid");
		// The dialog is built only on the first single-sign-on broadcast, with hints/loggedinother
		// used when the extras are 0. Later broadcasts reshow that same dialog.
		if(action.equals("cn.fennenia.iot.sso"))
		{
			int title_resid=intent.getIntExtra("dialog_title", 0);
			if(title_resid == 0)
			{
				title_resid=R.string.hints;
			}
			int msg_resid=intent.getIntExtra("dialog_msg", 0);
			if(msg_resid == 0)
			{
				msg_resid=R.string.loggedinother;
			}
			if(customdialog ==null)
			{
				customdialog = new CustomDialog(this,title_resid, msg_resid, this);
				customdialog.setCancelable(false);
			}
			customdialog.show();
		}
		// Broadcasts without a msgid, or with one beginning "DE", are not handled as replies to
		// this screen.
		if(msgid != null && !msgid.startsWith("DE"))
		{
			if(action.equals("cn.fennenia.iot.event"))
			{
				IotEvent _event = intent.getParcelableExtra("event");
				// Neither Submit nor delete finishes the activity; it closes only when an event
				// reply carrying a method comes back.
				if(_event.getMethod() != null)
				{
					finish();
				}
			}else if(action.equals("cn.fennenia.iot.result")){
				IotResult message = intent.getParcelableExtra("result");
				// Only a "fail" result with code -5 is surfaced, as a no-permission toast; other
				// results are ignored.
				if(message.message().equals("fail") && message.code() == -5)
				{
					GSUtil.showToast(this, null, R.string.tip_nopermission, 2, 0);
				}
			}
		}
	}
	private void Submit(){
		IotEvent event = new IotEvent();
		IotEventDo eventDo = new IotEventDo();
		
		EventInfo eventInfo = new EventInfo();		
		int enable = -1;
		if (switch_state )//true is 1,false 0;
		{
			enable = 1;
		}else if(!switch_state)
		{
			enable = 0;
		}
		// Both switch values are taken from the fields kept by onCheckedChanged rather than read
		// from the widgets.
		int force = 0;
		if(switch_force)
		{
			force = 1;
		}
		String interval = intervalEditText.getText().toString();
		double db_interval = 0;
		// An empty box or a lone "." counts as 0. Otherwise seconds become milliseconds, so "2.5"
		// gives 2500 after the int cast below.
		if (!interval.equals("") && !interval.equals("."))
		{
			db_interval = Double.parseDouble(interval);
			db_interval *= 1000;
		}
		// Edit path: the thing from the intent is modified in place. eventInfo is filled only on
		// this path; in add mode it is sent unfilled.
		if(_event != null)
		{
			_eventthing.addAttr("enable", enable+"");
			eventInfo.setEnable(enable);
			eventInfo.setForce(force);
			eventInfo.setInterval((int) db_interval);
			// The operation is recovered by comparing the displayed text with the string
			// resources; if neither matches, the state stays as it was.
			if(txtoperation.getText().toString().equals(getString(R.string.enable)))
			{
				_eventthing.setState(1);
			}else if(txtoperation.getText().toString().equals(getString(R.string.disable)))
			{
				_eventthing.setState(0);
			}
			// postdev is null when no list entry matched and the user picked nothing, and then the
			// stored device and all flag are kept.
			if( postdev != null)
			{
				if(postdev.getType() != 999)
				{
					_eventthing.setAll(false);
					_eventthing.setDevice(postdev);
				}else{
					_eventthing.setAll(true);
				}
			}else{
				if(_eventthing.getAll())
				{
					_eventthing.setAll(true);
				}
				_eventthing.setDevice(_eventthing.getDevice());
			}
			eventDo.addEvent(_eventthing);
		}else{
			IotEventThing levent=new IotEventThing();
			levent.setEnable(enable);
			levent.setForce(force);
			levent.setInterval((int)db_interval);
			
			// Add path: a device and then an operation are both required, and each missing choice
			// shows a toast and sends nothing.
			if(postdev==null){//device
				GSUtil.showToast(this, null, R.string.tip_select_device, 2, 0);
				return;
			}else if(postdev.getType() != 999) {
				levent.setDevice(postdev);
			}else {
				levent.setAll(true);
			}
			
			if(actionsel==-1)
			{
				GSUtil.showToast(this, null, R.string.tip_select_operate, 2, 0);
				return;
			}else if(txtoperation.getText().toString().equals(getString(R.string.enable)))
			{
				levent.setState(1);
			}else if(txtoperation.getText().toString().equals(getString(R.string.disable)))
			{
				levent.setState(0);
			}
			eventDo.addEvent(levent);
		}
		
		event.setMethod(method);
		event.setEventDo(eventDo);
		// When offline, only a toast is shown and nothing is sent, so the form stays open for a
		// retry.
		if (GSUtil.isConnectingToInternet(this)) {
			
			Intent service = new Intent(this, IotService.class);
			service.setAction("cn.fennenia.iot.event");
			service.putExtra("jid", controller.getJid());
			service.putExtra("event", event);
			service.putExtra("device", mdevice);
			// Submit sends commandid "stateevent" and includes eventInfo, whereas delete sends
			// "event" without it.
			service.putExtra("commandid", "stateevent"); 
			service.putExtra("eventInfo", eventInfo);
			service.putExtra("type", type);
			startService(service);
			if(deletedialog!=null){
				deletedialog.dismiss();
			}
			ActivitysManager.removeMostActivity(DeviceEventsDragActivity.class);
		} else {
			GSUtil.showToast(this, null, R.string.check_internet, 2, 0);
		}
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The switch states are mirrored into fields so that Submit does not have to query the
		// widgets.
		switch(buttonView.getId()){
		case R.id.state_switch:
			if(isChecked){
				switch_state = true;
			}else {
				switch_state = false;
			}
			break;
		case R.id.force_switch:
			if( isChecked ){
				switch_force = true;
			}else {
				switch_force = false;
			}
			break;
		default:
			break;
		}
		
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key returns the same result code 11 as the back button and then still passes
		// the key on to super.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			setResult(11);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {}
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}
	@Override
	public void afterTextChanged(Editable s) {
		String limit_interval = s.toString();
		if(limit_interval !=null && !limit_interval.equals(""))
		{
			// a lone decimal point is not a number yet
			if(limit_interval.equals(".")){
				return;
			}
			// Typing "7" is replaced with "5". The rewrite triggers this method again with "5",
			// which is not above 5, so it stops there.
			double interval = Double.parseDouble(limit_interval);
			if(interval > 5)
			{
				intervalEditText.setText("5");
				intervalEditText.setSelection(1);
			}
			
		}
		
	}
}
