/*
 * Lets the user add, edit or delete one device action (an IotDeviceThing) inside an event. The
 * user picks a target from stored devices and scenes, then a unit or preset, then an on/off or
 * click operation, and sets enable, force and a delay interval. onCreate loads the candidates
 * through getdevices and, when editing, preselects the stored target and asks IotService for its
 * details. The replies arrive as local broadcasts in onMessage, which calls updateUnit or
 * updatePreset to fill the unit list. The item-click listeners and those two methods share the
 * selection fields, and Submit reads them to build an "add" or "edit" IotEvent for IotService; an
 * event reply then closes the screen.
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.adapter.EventUnitAdapter;
import cn.fennenia.iot.adapter.Nocontentdapter;
import cn.fennenia.iot.adapter.SelDeviceAdapter;
import cn.fennenia.iot.adapter.StringListAdapter;
import cn.fennenia.iot.handler.IBroadcastHandler;
import cn.fennenia.iot.model.Controller;
import cn.fennenia.iot.model.ControllerFun;
import cn.fennenia.iot.model.Device;
import cn.fennenia.iot.model.PresetPoint;
import cn.fennenia.iot.model.Scene;
import cn.fennenia.iot.model.Unit;
import cn.fennenia.iot.receiver.MessageReceiver;
import cn.fennenia.iot.service.IotService;
import cn.fennenia.iot.system.ActivitysManager;
import cn.fennenia.iot.system.EventInfo;
import cn.fennenia.iot.system.IotDeviceManager;
import cn.fennenia.iot.util.GSUtil;
import cn.fennenia.iot.util.SqlManager;
import cn.fennenia.iot.widgets.CustomDialog;
import cn.fennenia.iot.widgets.DeleteDialog;
import cn.fennenia.iot.widgets.SelectDeviceDialog;
import cn.fennenia.iot.widgets.SwitchButton;
import cn.fennenia.iot.xmpp.IotDevice;
import cn.fennenia.iot.xmpp.IotDeviceAddress;
import cn.fennenia.iot.xmpp.IotDeviceThing;
import cn.fennenia.iot.xmpp.IotEvent;
import cn.fennenia.iot.xmpp.IotEventDo;
import cn.fennenia.iot.xmpp.IotRFRemoteControl;
import cn.fennenia.iot.xmpp.IotRS485DeviceControl;
import cn.fennenia.iot.xmpp.IotRemoteButton;
import cn.fennenia.iot.xmpp.IotResult;

import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.DataSupport;

/**
 * Acts as its own listener for clicks, both switch buttons and interval edits, and as the
 * IBroadcastHandler that MessageReceiver hands the registered broadcasts to through onMessage.
 */
public class EventDeviceActivity extends BaseActivity implements View.OnClickListener,IBroadcastHandler,CompoundButton.OnCheckedChangeListener,TextWatcher{

	/**
	 * Loaded from SqlManager in getdevices; its id scopes every database query in this screen.
	 */
	private Controller controller;
	private TextView back, ok,childtitle,txtdevice,txtunit,txtoperation;
	private Button delete;
	private Device mdevice;
	private RelativeLayout rl_device,rl_unit,rl_operatio;
	private DeleteDialog deletedialog;
	private SelectDeviceDialog selectDialog;
	/**
	 * The thing being edited, taken from the passed event at index thing_index. It stays null in
	 * add mode, and Submit uses that null to choose between "add" and "edit".
	 */
	private IotDeviceThing _deviceThing = null;
	private MessageReceiver receiver;
	/**
	 * mdevices and mscenes form one combined picker list: positions below mdevices.size() are
	 * devices, and the rest are scenes offset by mdevices.size().
	 */
	private List<Device> mdevices = new ArrayList<Device>();
	private List<Scene> mscenes = new ArrayList<Scene>();
	/**
	 * The order matters: index 0 maps to operation "1" and index 1 maps to "0" in the listeners
	 * and in updateUnit.
	 */
	private List<String> switchList = new ArrayList<String>();
	/**
	 * Its single "click" entry is the only operation offered for type 8 and type 7 targets.
	 */
	private List<String> remoteList = new ArrayList<String>();
	private List<Unit> units;
	private List<PresetPoint> presets;
	private PresetPoint preset;
	private SelDeviceAdapter devAdapter;
	private EventUnitAdapter unitadapter;	
	private StringListAdapter stringadapter;
	private IotEvent _event;
	/**
	 * Carries only the id and type of the chosen target. Submit branches on that type: 7 for
	 * scenes, 8 for the RF remote path, and 12 or other types for the RS485 path.
	 */
	private IotDevice selectdev;
	private Unit unit;

	/**
	 * Indexes into the combined device list, the unit or preset list and the operation list; -1
	 * means nothing is selected.
	 */
	private int devindex=-1,unitindex=-1,operaindex=-1;

	/**
	 * Stays true until the user opens the device picker. While it is true, updateUnit and
	 * updatePreset reapply the edited thing's stored unit, preset and operation.
	 */
	private boolean editload = true;
	/**
	 * type is always "set" and is only passed on to IotService; operation holds "1" or "0" for
	 * RS485 units.
	 */
	private String type = "set" , operation; 
	private IotRemoteButton remoteButton = null;
	private IotDeviceAddress deviceAddress = null;
	private CustomDialog customdialog;
	private SwitchButton switchbtn,force_switchbtn;
	private List<String> nocontentlist = new ArrayList<String>();
	private Nocontentdapter nocontentadapter ; 
	/**
	 * Mirrors of the two switch buttons, kept by onCheckedChanged; Submit reads these fields, not
	 * the views.
	 */
	private boolean switch_state= false;
	private boolean switch_force= false;
	private EditText intervalEditText;
	private View operationLine;
	/**
	 * Picture-capture mode from the "isDefaultPic" extra: only scenes are offered, and the unit is
	 * fixed to the "抓图" preset with mid 0.
	 */
	private boolean defaultPic = false;
	/**
	 * Level from the "lv" extra, 5 by default; a newly added thing is stored with lv + 1.
	 */
	private int lv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.eventdevice);
		super.onCreate(savedInstanceState);		
		initViews();
		Intent intent = getIntent();
		// The device, the "isDefaultPic" flag and the level are read before getdevices, which
		// checks defaultPic to decide whether to load devices at all.
		mdevice = intent.<Device>getParcelableExtra("dev");
		defaultPic = intent.getBooleanExtra("isDefaultPic", false);
		lv = intent.getIntExtra("lv", 5);
		childtitle.setText(R.string.device_ctl);
		// Must run before the edit lookup below, because that lookup searches mdevices and
		// mscenes.
		getdevices();

		int thing_index = intent.getIntExtra("thing_index", -1);
		_event = intent.<IotEvent>getParcelableExtra("event");
		if(_event != null){
			// thing_index selects which thing in the event's do-list this screen edits.
			_deviceThing = (IotDeviceThing) _event.getEventDo().getThings().get(thing_index);
		}

		if(_event != null){
			//编辑事件
			if(_deviceThing.getEnable() == 1){
				switchbtn.setChecked(true);
			}else{
				switchbtn.setChecked(false);
			}
			if(_deviceThing.getForce() == 1){
				force_switchbtn.setChecked(true);
			}else{
				force_switchbtn.setChecked(false);
			}
			// The stored interval is in milliseconds (Submit multiplies by 1000), so it is divided
			// back into seconds for display; a "-0.0" result is shown as "0".
			String intervalString = GSUtil.division(Math.abs(_deviceThing.getInterval()), 1000);
			if(intervalString.equals("-0.0"))intervalString = "0";
			intervalEditText.setText(intervalString);
			intervalEditText.setSelection(intervalString.length());
			
			IotDevice thingdev = _deviceThing.getDevice();
			// A device thing is restored only when it carries a device control. The device is
			// matched on both devid and type, so the same id under another type is not taken.
			if(thingdev != null){//是设备
				if(thingdev.getDeviceControl() != null){
					delete.setVisibility(View.VISIBLE);
					for(int i = 0;i < mdevices.size();i++){
						if(mdevices.get(i).getDevid() == _deviceThing.getDevice().getId()&& mdevices.get(i).getType() == _deviceThing.getDevice().getType()){
							if(selectdev ==null){
								selectdev = new IotDevice();
							}
							selectdev.setType(mdevices.get(i).getType());
							selectdev.setId(mdevices.get(i).getDevid());
							txtdevice.setText(mdevices.get(i).getName());
							// The reply comes back as a "cn.fennenia.iot.getdeviceinfo" broadcast, and
							// onMessage then loads the units from the database.
							Intent iotService = new Intent(EventDeviceActivity.this,IotService.class);
							iotService.setAction("cn.fennenia.iot.getdeviceinfo");
							iotService.putExtra("type", selectdev.getType());
							iotService.putExtra("id", selectdev.getId());
							iotService.putExtra("commandid", "getdeviceinfo");
							startService(iotService);
							// Kept so that devAdapter, built later in onCreate, highlights the
							// restored device.
							devindex = i;
							break;
						}
					}
				}
			}else if(_deviceThing.getCtl_devtype() == 7){//是场景
				delete.setVisibility(View.VISIBLE);
				hideOperation();
				for(int i = 0;i < mscenes.size();i++){
					if(mscenes.get(i).getMid() == _deviceThing.getCtl_devid()&& mscenes.get(i).getType() == _deviceThing.getCtl_devtype()){
						if(selectdev ==null){
							selectdev = new IotDevice();
						}
						selectdev.setType(mscenes.get(i).getType());
						selectdev.setId(mscenes.get(i).getMid());
						txtdevice.setText(mscenes.get(i).getName());
						Intent iotService = new Intent(EventDeviceActivity.this,IotService.class);
						iotService.setAction("cn.fennenia.iot.preset");
						iotService.putExtra("type", "get");
						iotService.putExtra("scene", mscenes.get(i));
						iotService.putExtra("commandid", "ED_getpreset");
						startService(iotService);
						devindex = mdevices.size() + i;
						break;
					}
				}
			}else{
				// A thing that is neither a controlled device nor a scene leaves the picker with
				// no selection.
				devindex = -1;
			}
		}else{
			// Picture-capture add mode: the first scene is preselected, and the unit and operation
			// rows are locked to the "抓图" preset (mid 0). The interval defaults to 0.5 seconds,
			// which Submit stores as 500 ms.
			if(defaultPic){
				hideOperation();
				if(selectdev == null){
					selectdev = new IotDevice();
				}
				if(mscenes.size() > 0){
					devindex = 0;
					txtdevice.setText(mscenes.get(0).getName());
					selectdev.setId(mscenes.get(0).getMid());
					selectdev.setType(mscenes.get(0).getType());
				}
				txtunit.setText("抓图");
				txtunit.setEnabled(false);
				txtoperation.setText(R.string.event_switch_click);
				txtoperation.setEnabled(false);
				rl_unit.setEnabled(false);
				rl_operatio.setEnabled(false);
				rl_unit.setBackgroundResource(R.color.disable_bg);
				rl_operatio.setBackgroundResource(R.color.disable_bg);
				if(preset == null){
					preset = new PresetPoint();
				}
				preset.setName("抓图");
				preset.setMid(0);
				intervalEditText.setText("0.5");
				intervalEditText.setSelection(intervalEditText.getText().length());
			}
			// In add mode there is nothing to delete, and the new thing starts enabled.
			delete.setVisibility(View.GONE);
			switchbtn.setChecked(true);
		}

		// Routes the five actions below to onMessage; onDestroy unregisters this receiver.
		receiver = new MessageReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.fennenia.iot.getdeviceinfo");
		filter.addAction("cn.fennenia.iot.event");
		filter.addAction("cn.fennenia.iot.preset");
		filter.addAction("cn.fennenia.iot.sso");
		filter.addAction("cn.fennenia.iot.result");
		localBroadcastManager.registerReceiver(receiver, filter);

		// Built after the selection logic so that devindex can mark the restored entry.
		devAdapter = new SelDeviceAdapter(this, mdevices, mscenes, devindex);
		switchList.add(getString(R.string.event_switch_on));
		switchList.add(getString(R.string.event_switch_off));
		remoteList.add(getString(R.string.event_switch_click));

		// A single "nocontent" row, shown by the unit picker when no units or presets are loaded.
		nocontentlist.add(getString(R.string.nocontent));
		nocontentadapter = new Nocontentdapter(this, nocontentlist);
	}

	private void initViews(){
		back = (TextView) findViewById(R.id.back);
		ok = (TextView) findViewById(R.id.ok);
		childtitle = (TextView) findViewById(R.id.childname);
		txtdevice = (TextView) findViewById(R.id.device);
		txtunit = (TextView) findViewById(R.id.unit);
		txtoperation = (TextView) findViewById(R.id.operation);
		rl_device = (RelativeLayout) findViewById(R.id.rl_seldevice);
		rl_unit = (RelativeLayout) findViewById(R.id.rl_selunit);
		rl_operatio = (RelativeLayout) findViewById(R.id.rl_seloperation);
		delete = (Button) findViewById(R.id.delete);

		switchbtn = (SwitchButton) findViewById(R.id.state_switch);
		force_switchbtn = (SwitchButton) findViewById(R.id.force_switch);
		intervalEditText = (EditText) findViewById(R.id.edt_interval);
		//限制输入的类型
		intervalEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		//限制输入的字符个数
		intervalEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
		operationLine = findViewById(R.id.view4);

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

	//监听事件
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch(v.getId()){
		case R.id.back://返回
			// Result code 11 is also set by the hardware back key in onKeyDown.
			setResult(11);
			finish();
			break;
		case R.id.delete://删除
			deletedialog = new DeleteDialog(EventDeviceActivity.this,OnClick,R.string.delete_dialog_msg);
			deletedialog.showAtLocation(findViewById(R.id.main), Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, 0);
			break;
		case R.id.ok://确定
			Submit();
			break;

		// This is the confirm button of customdialog, shown after an "sso" broadcast. For the
		// "logged in elsewhere" message it first removes the stored login info, then opens
		// LoginActivity and clears the activity stack.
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

		case R.id.rl_seldevice:
			// Opening the device picker clears editload, so later calls to updateUnit and
			// updatePreset no longer reapply the edited thing's stored selection.
			operaindex = -1;//设备切换时操作重置
			editload = false;
			selectDialog = new SelectDeviceDialog(this, itemClick, devAdapter,getString(R.string.event_select_device));
			selectDialog.showAtLocation(findViewById(R.id.main), Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, 0);
			break;
		case R.id.rl_selunit:
			// With no units or presets loaded, the picker shows the single "nocontent" row with no
			// click listener, so nothing can be chosen.
			if((units !=null && units.size()>0)||(presets != null && presets.size()>0)){
				selectDialog = new SelectDeviceDialog(this, unititemClick, unitadapter,getString(R.string.event_select_unit));
			}else{
				selectDialog = new SelectDeviceDialog(this, null, nocontentadapter,getString(R.string.event_select_unit));
			}
			if(selectDialog != null){
				selectDialog.showAtLocation(findViewById(R.id.main), Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, 0);
			}

			break;
		case R.id.rl_seloperation:
			selectDialog = new SelectDeviceDialog(this, operetionitemClick, stringadapter,getString(R.string.event_select_operation));
			selectDialog.showAtLocation(findViewById(R.id.main), Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, 0);
			break;
		}
	}

	/**删除监听**/
	private View.OnClickListener OnClick = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			//删除事件
			IotEvent Devent = new IotEvent();
			IotEventDo DeletedevDo = new IotEventDo();
			DeletedevDo.addEvent(_deviceThing);
			Devent.setEventDo(DeletedevDo);
			Devent.setMethod("delete");
			Intent DiotService = new Intent(EventDeviceActivity.this,IotService.class);
			DiotService.setAction("cn.fennenia.iot.event");
			DiotService.putExtra("jid",IotDeviceManager.getInstance().getIotJid());
			DiotService.putExtra("event", Devent);
			DiotService.putExtra("commandid", "eventdevice_delete");
			DiotService.putExtra("device", mdevice);
			DiotService.putExtra("type", type);
			deletedialog.dismiss();
			startService(DiotService);
		}
	};

	/**确定**/
	private void Submit(){

		// enable ends up as either 1 or 0, taken from switch_state.
		int enable = -1;
		if(switch_state){
			enable = 1;
		}else if(!switch_state){
			enable = 0;
		}
		int force = 0;
		if(switch_force){
			force = 1;
		}
		// An empty field or a lone "." gives 0. Otherwise seconds become milliseconds: "0.5" gives
		// 500.0, which is later cast to 500.
		String intervalString = intervalEditText.getText().toString();
		double interval = 0;
		if(!intervalString.equals("") && !intervalString.equals(".")){
			interval = Double.parseDouble(intervalString)*1000;	
		}
		IotEvent event = new IotEvent();
		IotEventDo deviceDo = new IotEventDo();
		EventInfo eventInfo = new EventInfo();
		IotRS485DeviceControl rs485Control = new IotRS485DeviceControl();//RS485
		IotRFRemoteControl rfrRemote = new IotRFRemoteControl();//按键

		// Checks the selection for each target type before anything is sent, and returns with a
		// hint toast when a required choice is missing.
		if(selectdev != null){

			// For type 8 the chosen remote button is added to rfrRemote. Without a button a hint
			// is shown, but submission stops only if no unit is chosen either.
			if(selectdev.getType() == 8){
				if(remoteButton != null){
					rfrRemote.addButton(remoteButton);
				}else{
					GSUtil.showToast(getApplicationContext(), null, R.string.select_unit_hint, 2, 0);
					if(unit == null){
						return;
					}
				}
			}else if(selectdev.getType() == 7){//申明是场景预制点
				if(preset == null){
					GSUtil.showToast(getApplicationContext(), null, R.string.select_unit_hint, 2, 0);
					return;
				}
			}else{
				// For the RS485 path a unit is required, and the listed unit types are refused.
				// The RS485 id comes from the matching device in mdevices, the loop keeping the
				// last match, and the chosen operation becomes the address's current value.
				if(unit != null){									

					if(unit.getType()==4 || unit.getType()==5 || unit.getType()==13 || unit.getType()==19 || unit.getType()==15 || unit.getType()==16){
						GSUtil.showToast(this, null, R.string.unsupported_dev, 2, 0);
						return;
					}

					String RS485_id = "";
					for(int i = 0;i < mdevices.size();i++){
						if(mdevices.get(i).getType() == selectdev.getType()&&mdevices.get(i).getDevid()==selectdev.getId()){
							RS485_id = mdevices.get(i).getRs485_id();
						}
					}

					deviceAddress.setCurValue(operation);
					rs485Control.addDeviceAddress(deviceAddress);
					rs485Control.setDeviceId(Integer.parseInt(RS485_id));
					selectdev.setDeviceControl(rs485Control);		
				}else{
					GSUtil.showToast(getApplicationContext(), null, R.string.select_unit_hint, 2, 0);
					return;
				}
			}

		}else{
			GSUtil.showToast(getApplicationContext(), null, R.string.select_device_hint, 2, 0);
			return;
		}


		// Nothing is sent without connectivity; the user only gets a toast.
		if(GSUtil.isConnectingToInternet(this)){
			// Add mode builds a new thing. Only types 7, 8 and 12 get a control target; other
			// types keep just force, interval, enable and level.
			if(_deviceThing == null){//添加事件
				IotDeviceThing devthing = new IotDeviceThing();
				devthing.setForce(force);
				//执行间隔时间
				devthing.setInterval((int)interval);
				if(selectdev == null){
					return;
				}
				else if(selectdev.getType() == 7){//判断预置点
					// The "抓图" pseudo-preset is recognised by its name and mid 0 and is marked
					// with ctl_value "m=pic"; ctl_addr is always the preset mid.
					if(preset.getName().equals("抓图") && preset.getMid() == 0){//抓图标识
						devthing.setCtl_value("m=pic");
					}
					devthing.setCtl_addr(preset.getMid());
					devthing.setCtl_devtype(selectdev.getType());
					devthing.setCtl_devid(selectdev.getId());

				}
				else if(selectdev.getType() == 8){//判断遥控器
					if(unit != null){
						devthing.setCtl_devid(selectdev.getId());
						devthing.setCtl_devtype(selectdev.getType());
						devthing.setCtl_addr(unit.getMid());
					}

				}else if(selectdev.getType() == 12){//判断设备

					if(unit != null){
						if(unit.getType() == 13||unit.getType() == 5||unit.getType() == 4){
							GSUtil.showToast(this, null, R.string.unsupported_dev, 2, 0);
							return;
						}
						devthing.setCtl_devid(selectdev.getId());
						devthing.setCtl_devtype(selectdev.getType());
						devthing.setCtl_addr(unit.getMid());
						devthing.setCtl_value(operation);
					}else{
						GSUtil.showToast(getApplicationContext(), null, R.string.select_unit_hint, 2, 0);
					}
				}
				devthing.setEnable(enable);
				devthing.setLv(lv+1);
				deviceDo.addEvent(devthing);
				event.setEventDo(deviceDo);
				event.setMethod("add");
			}else{

				//编辑事件
				eventInfo.setEnable(enable);
				// In edit mode, enable, force and interval travel in the EventInfo extra rather
				// than being written onto the thing.
				eventInfo.setForce(force);
				eventInfo.setInterval((int)interval);

				if(selectdev.getType() == 7){//申明是场景预置点编辑
					// Any preset other than "抓图" clears ctl_value, so switching away from picture
					// capture removes the "m=pic" marker.
					if(preset.getName().equals("抓图") && preset.getMid() == 0){
						_deviceThing.setCtl_value("m=pic");
					}else{
						_deviceThing.setCtl_value("");
					}
					_deviceThing.setCtl_addr(preset.getMid());
					_deviceThing.setCtl_devtype(selectdev.getType());
					_deviceThing.setCtl_devid(selectdev.getId());

				}else if(selectdev.getType() == 8){//判断遥控器编辑

					if(unit != null){
						_deviceThing.setCtl_devid(selectdev.getId());
						_deviceThing.setCtl_devtype(selectdev.getType());
						_deviceThing.setCtl_addr(unit.getMid());
						_deviceThing.setCtl_value("");

					}


				}
				else if(selectdev.getType() == 12){//判断设备编辑


					if(unit != null){
						if(unit.getType() == 13||unit.getType() == 5||unit.getType() == 4){
							GSUtil.showToast(this, null, R.string.unsupported_dev, 2, 0);
							return;
						}
						_deviceThing.setCtl_devid(selectdev.getId());
						_deviceThing.setCtl_devtype(selectdev.getType());
						_deviceThing.setCtl_addr(unit.getMid());
						_deviceThing.setCtl_value(operation);
					}else{
						GSUtil.showToast(getApplicationContext(), null, R.string.select_unit_hint, 2, 0);
					}
				}
				// selectdev carries the RS485 control set earlier in this method for the RS485
				// path, and enable is also written as an attribute.
				_deviceThing.setDevice(selectdev);
				_deviceThing.addAttr("enable", String.valueOf(enable));
				deviceDo.addEvent(_deviceThing);
				event.setEventDo(deviceDo);
				event.setMethod("edit");
			}

			// Both add and edit go out with commandid "deviceevent". The reply comes back as a
			// "cn.fennenia.iot.event" broadcast, and onMessage finishes the activity on it.
			Intent iotService = new Intent(this, IotService.class);
			iotService.setAction("cn.fennenia.iot.event");
			iotService.putExtra("jid",IotDeviceManager.getInstance().getIotJid());
			iotService.putExtra("event", event);
			iotService.putExtra("commandid", "deviceevent");
			iotService.putExtra("device", mdevice);
			iotService.putExtra("eventInfo", eventInfo);
			iotService.putExtra("type", type);
			startService(iotService);
			if(deletedialog != null){
				deletedialog.dismiss();
			}
			ActivitysManager.removeMostActivity(DeviceEventsDragActivity.class);
		}else{
			GSUtil.showToast(getApplicationContext(), null, R.string.check_internet, 2, 0);
		}
	}

	/*************************dialog点击事件监听*******************************************/
	private AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
			// position indexes the combined list. For example, with 2 devices, position 3 selects
			// mscenes[1].
			devindex = position;
			devAdapter.setindex(devindex);
			devAdapter.notifyDataSetChanged();
			// In picture-capture mode the fixed "抓图" preset and its labels are kept. Otherwise
			// every earlier unit, preset, button and address choice is cleared, so no stale
			// selection from the previous target reaches Submit.
			if (!defaultPic) {//不是抓图事件
				unit = null;
				preset = null;
				remoteButton = null;
				deviceAddress = null;

				txtunit.setText(R.string.Pleaseselect);
				txtoperation.setText(R.string.Pleaseselect);
				txtoperation.setEnabled(true);
			}

			if (selectdev==null) {
				selectdev = new IotDevice();
			}
			// A device loads its units and a scene loads its presets. Either update may ask the
			// service for data, and the reply is handled later through onMessage.
			if(position < mdevices.size()){//是设备
				updateUnit(mdevices.get(position));
				txtdevice.setText(mdevices.get(position).getName());
				selectdev.setId(mdevices.get(position).getDevid());
				selectdev.setType(mdevices.get(position).getType());
			}else{
				updatePreset(mscenes.get(position - mdevices.size()));
				selectdev.setId(mscenes.get(position - mdevices.size()).getMid());
				selectdev.setType(mscenes.get(position - mdevices.size()).getType());
				txtdevice.setText(mscenes.get(position - mdevices.size()).getName());
			}
			// The operation row is shown only for type 12 targets.
			if (selectdev.getType() != 12) {
				hideOperation();
			}else{
				showOperation();
			}
			selectDialog.dismiss();
		}
	};
	private AdapterView.OnItemClickListener unititemClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
			unitindex = position;
			unitadapter.setselect(unitindex);
			unitadapter.notifyDataSetChanged();
			selectDialog.dismiss();
			// For a remote, the unit becomes the button whose code is the unit mid as text, and
			// the operation is fixed to "click".
			if(selectdev.getType() == 8){
				unit = units.get(position);	
				operaindex = 0;
				stringadapter = new StringListAdapter(EventDeviceActivity.this, remoteList,operaindex);
				txtoperation.setText(R.string.event_switch_click);
				if(remoteButton == null){
					remoteButton = new IotRemoteButton();
				}
				remoteButton.setCode(String.valueOf(unit.getMid()));
				remoteButton.setName(unit.getName());
			}else if(selectdev.getType() == 7){//预制点
				preset = presets.get(position);
				operaindex = 0;
				stringadapter = new StringListAdapter(EventDeviceActivity.this, remoteList,operaindex);
				txtoperation.setText(R.string.event_switch_click);

			}
			else{
				// For RS485 units a supported type defaults to "on" (operation "1"), and the
				// unit's fields are copied into deviceAddress for Submit. The listed unsupported
				// types hide the operation row.
				unit = units.get(position);
				operaindex = -1;
				stringadapter = new StringListAdapter(EventDeviceActivity.this,
						switchList,operaindex);
				int unittype = unit.getType();
				if (unittype != 4 && unittype != 5 && unittype != 13
						&& unittype != 19 && unittype != 15&& unittype != 16) {
					showOperation();
					operaindex = 0;
					operation = "1";
					txtoperation.setText(switchList.get(operaindex));
					rl_operatio.setEnabled(true);

					if(deviceAddress == null){
						deviceAddress = new IotDeviceAddress();
					}
					deviceAddress.setData(unit.getMid());
					deviceAddress.setReadtype(unit.getReadtype());
					deviceAddress.setCurValue(unit.getCur_value());
					deviceAddress.setName(unit.getName());
					deviceAddress.setType(unit.getType());		

				}else{
					hideOperation();
					txtoperation.setText(R.string.unsupported_dev);
					rl_operatio.setEnabled(false);
				}
			}

			// The unit row shows the preset name for scenes and the unit name otherwise.
			if(selectdev.getType() == 7){
				txtunit.setText(preset.getName());
			}else{
				txtunit.setText(unit.getName());
			}

		}
	};

	private AdapterView.OnItemClickListener operetionitemClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
			// Remotes and scenes only have the "click" entry, so no operation value is stored. For
			// the other types, position 0 sets operation "1" and position 1 sets "0".
			if(selectdev.getType() == 8||selectdev.getType() == 7){
				operaindex= position;
				stringadapter.setselect(operaindex);
				stringadapter.notifyDataSetChanged();
				selectDialog.dismiss();
				txtoperation.setText(remoteList.get(position));
			}else{
				operaindex= position;
				stringadapter.setselect(operaindex);
				stringadapter.notifyDataSetChanged();
				selectDialog.dismiss();
				txtoperation.setText(switchList.get(position));
				if(position == 0){
					operation = "1";
				}else{
					operation = "0";
				}
			}

		}
	};


	//广播监听
	@Override
	public void onMessage(Intent intent) {
		String action = intent.getAction();
		// The dialog is created once and then reused, so the title and message extras of later
		// "sso" broadcasts have no effect. A missing extra (0) falls back to hints /
		// loggedinother.
		if(action.equals("cn.fennenia.iot.sso")){//登录信息
			int title_resid = intent.getIntExtra("dialog_title",0);
			if(title_resid == 0) title_resid = R.string.hints;
			int msg_resid = intent.getIntExtra("dialog_msg", 0) ;
			if(msg_resid ==0) msg_resid = R.string.loggedinother;
			if(customdialog == null){
				customdialog=new CustomDialog(this,title_resid,msg_resid,this);
				customdialog.setCancelable(false);
			}
			customdialog.show();
		}

		// Only broadcasts that carry a msgid not starting with "DE" are handled below; a broadcast
		// without a msgid is ignored here.
		String msgid = intent.getStringExtra("msgid");
		if(msgid != null && !msgid.startsWith("DE")){//不是获取设备事件
			if(action.equals("cn.fennenia.iot.getdeviceinfo")){//获取设备信息
				// Reloads the selected device by controller, devid and type, then rebuilds its
				// unit list from the refreshed database rows.
				List<Device> devices = DataSupport.where("controller_id=? and devid=? and type= ?",
						String.valueOf(controller.getId()),
						String.valueOf(selectdev.getId()),
						String.valueOf(selectdev.getType())
						).find(Device.class);
				if(devices.size()>0){
					updateUnit(devices.get(0));

				}

			}else if(action.equals("cn.fennenia.iot.result")){//发送消息结果
				IotResult message = intent.getParcelableExtra("result");	
				// Only a "fail" result with code -5 is reported, as a missing permission.
				if(message.message().equals("fail")&&message.code()==-5){
					GSUtil.showToast(getApplicationContext(), null, R.string.tip_nopermission, 2, 0);
				}
			}else if(action.equals("cn.fennenia.iot.event")){//获取事件
				IotEvent event = intent.getParcelableExtra("event");
				// Any event reply that has a method closes the screen; this covers add, edit and
				// delete alike.
				if(event.getMethod()!=null){
					finish();
				}
			}else if(action.equals("cn.fennenia.iot.preset")){//预置点
				// retcode 0 reloads the scene and refreshes its presets. -7 means the camera has
				// no presets, -5 means no permission, and any other code is reported as a failed
				// preset fetch.
				int retcode = intent.getIntExtra("retcode", 0);
				if(retcode == 0){
					List<Scene> scenes = DataSupport.where("controller_id=? and mid=? and type= ?",
							String.valueOf(controller.getId()),
							String.valueOf(selectdev.getId()),
							String.valueOf(selectdev.getType())
							).find(Scene.class);
					if(scenes.size()>0){
						updatePreset(scenes.get(0));
					}
				}
				else if(retcode == -7){
					GSUtil.showToast(getApplicationContext(), "该摄像头不支持预置点", 0, 2, 0);
				}
				else if(retcode == -5){
					GSUtil.showToast(getApplicationContext(), null, R.string.tip_nopermission, 2, 0);
				}
				else{
					GSUtil.showToast(getApplicationContext(), "预置点获取失败", 0, 2, 0);
				}

			}
		}
	}

	@Override
	protected void onDestroy() {
		// Unregisters the receiver that onCreate registered.
		if(receiver != null){
			localBroadcastManager.unregisterReceiver(receiver);
		}
		super.onDestroy();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only records the new state; nothing is sent until Submit.
		switch(buttonView.getId()){
		case R.id.state_switch:
			if(isChecked){
				switch_state = true;
			}else{
				switch_state = false;
			}			
			break;
		case R.id.force_switch:
			if(isChecked){
				switch_force = true;
			}else{
				switch_force = false;
			}			
			break;
		}
	}

	/**
	 * 获取设备和场景列表
	 */
	private void getdevices() {
		// In picture-capture mode no devices are loaded, so only scenes can be picked.
		controller = SqlManager.getcontroller();
		if (!defaultPic) {
			List<Device> devices = DataSupport.where("controller_id=?",String.valueOf(controller.getId())).find(Device.class);
			for(int i = 0; i< devices.size();i++){
				// Only device types 8, 9, 10 and 12 are offered as targets.
				if( devices.get(i).getType() == 8||devices.get(i).getType() == 9||devices.get(i).getType() == 12||devices.get(i).getType() == 10){
					mdevices.add(devices.get(i));//设备列表
				}
			}
		}
		// Walks backwards so that removing an entry does not shift the ones still to be visited. A
		// type 12 device stays only if at least one of its units has type 3.
		int i = mdevices.size()-1;
		while(i>=0){
			Device sDevice = mdevices.get(i);
			if(sDevice.getType() == 12){
				List<Unit> units = sDevice.getUnits();
				boolean isSwitch = false;
				for(int j=0;j<units.size();j++){
					if(units.get(j).getType() == 3){
						isSwitch = true;
					}
				}
				if(!isSwitch){
					mdevices.remove(i);
				}	
			}
			i--;
		}
		// Scenes of any type other than 7 are dropped, again scanning from the end.
		mscenes=DataSupport.where("controller_id=?", String.valueOf(controller.getId())).find(Scene.class);
		//遍历场景集合
		int j = mscenes.size()-1; 
		while(j>=0){
			if(mscenes.get(j).getType() !=7){
				mscenes.remove(j);
			}
			j--;
		}
	}

	//更新设备
	private void updateUnit(Device device){
		// Loads the units by the device's database row id and resets the selection, with a fresh
		// adapter.
		units=DataSupport.where("device_id=?",String.valueOf(device.getId())).find(Unit.class);	
		unitindex = -1;
		unitadapter = new EventUnitAdapter(getApplicationContext(), units, null, unitindex);

		if(units.size()>0){//是否有点位设备

			// A single unit is selected automatically. A remote gets only the "click" operation;
			// an RS485 unit defaults to "on" and fills deviceAddress.
			if(units.size() == 1){//只有一个点位//默认第一个点位
				unitindex = 0;
				operaindex = 0;
				unit = units.get(0);
				unitadapter.setselect(unitindex);
				txtunit.setText(unit.getName());	

				//判断是否为不支持设备
				int unittype = unit.getType();
				if (unittype != 4 && unittype != 5
						&& unittype != 13
						&& unittype != 19
						&& unittype != 15
						&& unittype != 16) {
					txtoperation.setText(R.string.event_switch_click);
					rl_operatio.setEnabled(true);
					if (device.getType()==8) {
						stringadapter = new StringListAdapter(this, remoteList,0);
					}else{
						operation = "1";
						if(deviceAddress == null){
							deviceAddress = new IotDeviceAddress();
						}
						deviceAddress.setData(unit.getMid());
						deviceAddress.setReadtype(unit.getReadtype());
						deviceAddress.setCurValue(unit.getCur_value());
						deviceAddress.setName(unit.getName());
						deviceAddress.setType(unit.getType());
						stringadapter = new StringListAdapter(this, switchList,operaindex);
						txtoperation.setText(switchList.get(operaindex));
					}
				}
				else{
					txtoperation.setText(R.string.unsupported_dev);
					rl_operatio.setEnabled(false);
				}
			}

			// Restores the edited thing only on the first load. A remote matches its first stored
			// button code against each unit mid as text; an RS485 device matches the first
			// address's data against the unit mid and reuses that stored address.
			if(editload && _event != null){//编辑打开前显示选中的信息
				if(device.getType() == 8){
					hideOperation();
					IotRFRemoteControl remote = (IotRFRemoteControl) _deviceThing.getDevice().getDeviceControl();
					for(int i = 0;i<units.size();i++){//遍历控件
						if(Integer.toString(units.get(i).getMid()).equals(remote.getButtonList().get(0).getCode())){
							unit = units.get(i);
							txtunit.setText(units.get(i).getName());
							remoteButton = remote.getButtonList().get(0);
							unitadapter.setselect(i);
							unitadapter.notifyDataSetChanged();
						}
					}

					txtoperation.setText(R.string.event_switch_click);
					stringadapter = new StringListAdapter(this, remoteList,0);
				}else{
					IotRS485DeviceControl rs485ctl = (IotRS485DeviceControl) _deviceThing.getDevice().getDeviceControl();
					int data = Integer.valueOf(rs485ctl.getDeviceAddressesList().get(0).getData());
					for(int i = 0;i<units.size();i++){//遍历控件
						if(units.get(i).getMid() ==  data){
							unit = units.get(i);
							txtunit.setText(units.get(i).getName());
							unitindex = i;
							unitadapter.setselect(i);
							unitadapter.notifyDataSetChanged();
							deviceAddress = rs485ctl.getDeviceAddressesList().get(0);
						}
					}

					// Gives operaindex 0 when the stored value is "1"; any other value runs both
					// passes and ends at index 1, which is "off" with operation "0".
					for(int i = 0;i<switchList.size();i++){//遍历开关
						if(rs485ctl.getDeviceAddressesList().get(0).getCurValue().equals("1")){
							txtoperation.setText(switchList.get(0));
							operation = "1";
							operaindex = i;
							break;
						}else{
							txtoperation.setText(switchList.get(1));
							operation = "0";
							operaindex = i;
						}
					}                    
					stringadapter = new StringListAdapter(this, switchList,operaindex);
				}
			}
		}else{
			// With no units stored, the service is asked for child devices. The reply arrives as a
			// "getdeviceinfo" broadcast, and onMessage calls this method again with reloaded data.
			Intent iotService = new Intent(EventDeviceActivity.this,IotService.class);
			iotService.setAction("cn.fennenia.iot.getdeviceinfo");
			iotService.putExtra("type", device.getType());
			iotService.putExtra("id", device.getDevid());
			iotService.putExtra("commandid", "getchilddevice");
			startService(iotService);
		}
	}

	//更新预置点
	private void updatePreset(Scene scene){
		// A "抓图" pseudo-preset (mid 0) is put first when the controller has a "Picpre" function.
		// In that case the list is never empty, and no preset request is sent.
		List<ControllerFun> funs = controller.getFuns();
		boolean hasPic = false;
		for(int i = 0;i< funs.size();i++){//查找支持抓图的功能
			if(funs.get(i).getFunName().equals("Picpre")){
				hasPic = true;
				break;
			}
		}

		presets = DataSupport.where("scene_id=?", String.valueOf(scene.getId())).find(PresetPoint.class);
		if(hasPic){
			PresetPoint picPresetPoint = new PresetPoint();
			picPresetPoint.setName("抓图");
			picPresetPoint.setMid(0);
			presets.add(0, picPresetPoint);
		}
		unitindex = -1;
		unitadapter = new EventUnitAdapter(getApplicationContext(), null, presets, unitindex);


		if(presets.size()>0){//是否有预置点

			// A single preset is selected automatically, with the "click" operation as its only
			// choice.
			if(presets.size() == 1){//只有一个预置点//默认第一个预置点
				unitindex = 0;
				operaindex = 0;
				preset = presets.get(0);				
				txtunit.setText(preset.getName());	
				txtoperation.setText(R.string.Pleaseselect);
				rl_operatio.setEnabled(true);
				stringadapter = new StringListAdapter(this, remoteList,0);
			}

			// On the first load when editing, ctl_addr is matched against each preset mid; an
			// address of 0 selects the "抓图" entry when it is present.
			if(editload && _event != null){//编辑打开前显示选中的信息

				int pre_id = _deviceThing.getCtl_addr();
				if(pre_id == 0){
					_deviceThing.getCtl_value().equals("m=pic");
				}
				for(int i = 0;i<presets.size();i++){//遍历预置点
					if(presets.get(i).getMid() == pre_id ){
						preset = presets.get(i);
						txtunit.setText(preset.getName());
						unitadapter.setselect(i);
						unitadapter.notifyDataSetChanged();
					}
				}
				txtoperation.setText(R.string.event_switch_click);
				stringadapter = new StringListAdapter(this, remoteList,0);
			}

		}else{
			// With no presets stored, they are requested; the reply comes back through onMessage,
			// which calls updatePreset again.
			Intent iotService = new Intent(EventDeviceActivity.this,IotService.class);
			iotService.setAction("cn.fennenia.iot.preset");
			iotService.putExtra("type", "get");
			iotService.putExtra("scene", scene);
			iotService.putExtra("commandid", "ED_getpreset");
			startService(iotService);
		}
	}

	/**back键返回**/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Matches the on-screen back button by returning result code 11 before finishing.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			setResult(11);
			finish();
		}
		return super.onKeyDown(keyCode, event);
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
		// A lone "." counts as 0. A value above 5 is replaced by "5", and setText runs this
		// watcher again with "5", which passes. For example, typing "7" leaves "5".
		String intervalString = s.toString();
		if(intervalString != null&&!intervalString.equals("")){
			if(intervalString.equals("."))intervalString = "0.0";
			if(Double.parseDouble(intervalString) >5 ){
				intervalEditText.setText("5");
				intervalEditText.setSelection(1);
			}
		}

	}

	/**
	 * Hides both the operation row and its divider line; showOperation brings both back.
	 */
	private void hideOperation(){
		rl_operatio.setVisibility(View.GONE);
		operationLine.setVisibility(View.GONE);
	}

	private void showOperation(){
		rl_operatio.setVisibility(View.VISIBLE);
		operationLine.setVisibility(View.VISIBLE);
	}
}
