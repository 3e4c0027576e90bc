/*
 * Shows the units of one device passed in the starting intent and relays the user's actions to
 * IotService. On start it builds a SensorViewAdapter from the device's units, registers for four
 * local broadcasts and asks the service for device info. Adapter callbacks send switch, remote and
 * per-unit read requests whose order names encode positions and ids. onMessage splits those names
 * on "_" to find which unit to update from the database. refresh_finiish, count and runnable
 * together allow one refresh round at a time, which ends when every reply arrives or after a three
 * second timeout.
 */
package cn.fennenia.iot.ui;

import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.adapter.SensorViewAdapter;
import cn.fennenia.iot.handler.IBroadcastHandler;
import cn.fennenia.iot.handler.IDeviceEventListener;
import cn.fennenia.iot.handler.IDeviceTimerListener;
import cn.fennenia.iot.model.Device;
import cn.fennenia.iot.model.Unit;
import cn.fennenia.iot.receiver.MessageReceiver;
import cn.fennenia.iot.service.IotService;
import cn.fennenia.iot.system.ActivitysManager;
import cn.fennenia.iot.util.GSUtil;
import cn.fennenia.iot.widgets.CustomDialog;
import cn.fennenia.iot.xmpp.IotDev;
import cn.fennenia.iot.xmpp.IotDevice;
import cn.fennenia.iot.xmpp.IotDeviceAddress;
import cn.fennenia.iot.xmpp.IotResult;

import java.util.List;

import org.litepal.crud.DataSupport;

/**
 * 控制界面
 *
 */

public class SensorViewActivity extends BaseActivity implements IBroadcastHandler, View.OnClickListener, IDeviceEventListener{
    private ListView listview;
    private TextView back;
    private TextView nocontent;
    private TextView title;
    private TextView refresh;
    private TextView childname;
    private CustomDialog customdialog;
    private CustomProgressDialog progerss;
    private MessageReceiver receiver;
    private Device mdevice;
    private SensorViewAdapter adapter = null;
    private List<Unit> units;
    /**
     * Number of controlinfo replies received in the current refresh round; it is reset when a
     * round starts.
     */
    private int count;
    /**
     * False while a refresh round runs. Item clicks and new refresh presses are ignored until it
     * is true again.
     */
    private boolean refresh_finiish = true;
    /**
     * True between onPause and onResume; an sso broadcast that arrives during that time does not
     * show its dialog.
     */
    private boolean pause = false;
    private Handler handler = new Handler();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sensor_view);
		super.onCreate(savedInstanceState);
		mdevice=getIntent().getParcelableExtra("device");
		initViews();
		getsqldata();
		receiver = new MessageReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("cn.fennenia.iot.getdeviceinfo");
        filter.addAction("cn.fennenia.iot.controlinfo");
        filter.addAction("cn.fennenia.iot.result");
        filter.addAction("cn.fennenia.iot.sso");
        localBroadcastManager.registerReceiver(receiver, filter);
		Intent iotService = new Intent(SensorViewActivity.this,
				IotService.class); // 建立服务，为后台传递数据服务
		iotService.setAction("cn.fennenia.iot.getdeviceinfo");
		iotService.putExtra("id", mdevice.getDevid());
		iotService.putExtra("type", mdevice.getType());
		// The reply arrives as a getdeviceinfo broadcast and rebuilds the list through getsqldata.
		iotService.putExtra("commandid","sensorInfo");
		startService(iotService);
	}
	private void initViews(){
		title=(TextView) findViewById(R.id.title);
		refresh=(TextView) findViewById(R.id.refresh);
		childname=(TextView) findViewById(R.id.childname);
		back=(TextView) findViewById(R.id.back);
		listview=(ListView) findViewById(R.id.sensor_info_list);
		nocontent=(TextView) findViewById(R.id.nocontent);
		title.setText(R.string.control_unit);
		childname.setText(mdevice.getName());
		back.setOnClickListener(this);;
		refresh.setOnClickListener(this);
	}
	
	@Override
	public void OnSensorTimer(IotDevice device, IotDeviceAddress iotunit) {
	}

	@Override
	public void OnSensorItemClick(Device device, Unit iotunit) {
		// Opens the curve screen only when no refresh round is running.
		if(refresh_finiish){
		Intent intent = new Intent(this, CurveActivity.class);
		intent.putExtra("device", device);
		intent.putExtra("unit", iotunit);
		startActivity(intent);
		}
	}

	@Override
	public void OnSensorTimeSetClick(IDeviceTimerListener listener) {

	}
	
	@Override
	public void OnSwitchOn(Device device, Unit iotunit) {
		// The order name carries mid, type, unit id, target value and device id. The result
		// handler reads the unit id back from split index 4.
		sendControlUnit(iotunit, "1", "rs485Control_switch_"+iotunit.getMid()+"_"+iotunit.getType()+"_"+iotunit.getId()+"_"+"1"+"_"+iotunit.getDevice().getDevid());
	}

	@Override
	public void OnSwitchOff(Device device, Unit iotunit) {
		sendControlUnit(iotunit, "0", "rs485Control_switch_"+iotunit.getMid()+"_"+iotunit.getType()+"_"+iotunit.getId()+"_"+"0"+"_"+iotunit.getDevice().getDevid());
	}

	@Override
	public void OnRemoteClick(Device device, Unit iotunit) {
		// Here the name is remoteControl_mid_type, so the result handler stores its second field,
		// the mid, as the device's lastctl.
		sendControlUnit(iotunit, "", "remoteControl_"+iotunit.getMid()+"_"+iotunit.getType());
	}
	
	@Override
	public void OnSwitchOn(IotDev dev, int id, int pro) {
		
	}

	@Override
	public void OnSwitchOff(IotDev dev, int id, int pro) {
		
	}
    
    private void sendControlUnit(Unit unit, String value, String ordername) {
    	
    	Intent iotService = new Intent(SensorViewActivity.this,
				IotService.class);
		iotService.setAction("cn.fennenia.iot.controlinfo");
		iotService.putExtra("unit", unit);
		iotService.putExtra("cur_value", value);
		iotService.putExtra("ordername", ordername);
		startService(iotService);
    }
    private void refresh(Unit unit, String ordername) {
    	
    	Intent iotService = new Intent(SensorViewActivity.this,
				IotService.class);
		iotService.setAction("cn.fennenia.iot.controlinfo");
		iotService.putExtra("unit", unit);
		iotService.putExtra("ordername", ordername);
		startService(iotService);
    }
	
	@Override
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.back:
			SensorViewActivity.this.finish();
			break;
			
		// Confirm button of the dialog shown on an sso broadcast. It sets safetoexit and clears
		// the stored login info when the message is the logged-in-elsewhere one. It then opens
		// LoginActivity and closes every tracked activity.
		case R.id.btn_ok:{
			gssetting.edit().putBoolean("safetoexit", true).commit();
			if(customdialog.getMessage() == R.string.loggedinother) {
				GSUtil.moveLoginInfo(base_appInfo.getUsername());
			}
			Intent loginintent = new Intent();
			loginintent.setClass(SensorViewActivity.this, LoginActivity.class);
			startActivity(loginintent);
			ActivitysManager.removeAllActivity();
			customdialog.dismiss();
			SensorViewActivity.this.finish();
			break;
		}
		
		case R.id.refresh:
			if(refresh_finiish == true){
				count = 0;
				refresh_finiish = false;
				// Timeout: if not every reply arrives within 3000 ms, runnable ends the round so
				// the button works again.
				handler.postDelayed(runnable, 1000*3);
				// Type 8 devices are refreshed by re-requesting device info instead of reading
				// each unit. That reply does not touch count, so this round ends only by the
				// timeout.
				if(mdevice.getType() == 8){
					Intent iotService = new Intent(SensorViewActivity.this,
							IotService.class); 
					iotService.setAction("cn.fennenia.iot.getdeviceinfo");
					iotService.putExtra("id", mdevice.getDevid());
					iotService.putExtra("type", mdevice.getType());
					iotService.putExtra("commandid","sensorInfo");
					startService(iotService);
					break;
				}
				
				for(int i=0;i<units.size();i++){
					Unit munit = units.get(i);
					// For the unit at index 2 with id 17 the name is "sensorValue_2_17_single".
					// The reply handler takes split index 1 as the list position and index 2 as
					// the database id.
					refresh(munit,"sensorValue_"+i+"_"+munit.getId() +"_single");
				}
			}
			break;
			default:
		}
	}
	@Override
	public void onMessage(Intent intent) {
		String action = intent.getAction();
		// Any incoming broadcast first closes a pending progress dialog.
		if(progerss != null) {
			progerss.cancel();
			progerss.dismiss();
			progerss = null;
		}
		
		String ordername=intent.getStringExtra("msgid");
		String[] split_ordername;
		if(action.equals("cn.fennenia.iot.getdeviceinfo")) {
			getsqldata();
		} else if(action.equals("cn.fennenia.iot.controlinfo")){
			// Replies without a message id are ignored.
			if(ordername == null || ordername.equals(""))
				return;
			split_ordername = ordername.split("_");
			int operated_postion=Integer.parseInt(split_ordername[1]);
			Unit operated_unit = units.get(operated_postion);
			Unit acquire_unit = DataSupport.find(Unit.class, Integer.parseInt(split_ordername[2]));
			// Units are matched by type and mid rather than by id. When the unit at the encoded
			// position does not match, every unit with the same type and mid gets the stored value
			// and name.
			if(operated_unit.getType() == acquire_unit.getType() && operated_unit.getMid() == acquire_unit.getMid()){
				operated_unit.setCur_value(acquire_unit.getCur_value());
				operated_unit.setName(acquire_unit.getName());
			}else{
				for(int i=0; i<units.size(); i++){
					if(units.get(i).getType() == acquire_unit.getType() && units.get(i).getMid() == acquire_unit.getMid()){
						units.get(i).setCur_value(acquire_unit.getCur_value());
						units.get(i).setName(acquire_unit.getName());
					}
				}
			}
			adapter.notifyDataSetChanged();
			count++;
			// With four units, the fourth reply ends the round and cancels the timeout.
			if (count==units.size()) {
				handler.removeCallbacks(runnable);
				refresh_finiish = true;
			}
		} else if(action.equals("cn.fennenia.iot.result")){
			if(ordername == null || ordername.equals(""))
				return;
			
			IotResult message = intent.getParcelableExtra("result");
			
			split_ordername = ordername.split("_");
			if(ordername.startsWith("remote")){
				mdevice.setLastctl(Integer.parseInt(split_ordername[1]));
				ContentValues values = new ContentValues();
				values.put("lastctl", Integer.parseInt(split_ordername[1]));
				DataSupport.update(Device.class, values, mdevice.getId());
				adapter.notifyDataSetChanged();
			}else{
				Unit acquire_unit = DataSupport.find(Unit.class, Integer.parseInt(split_ordername[4]));
				for(int i=0; i<units.size(); i++){
					if(units.get(i).getType() == acquire_unit.getType() && units.get(i).getMid() == acquire_unit.getMid()){
						units.get(i).setCur_value(acquire_unit.getCur_value());
						units.get(i).setName(acquire_unit.getName());
					}
				}
				adapter.notifyDataSetChanged();
			}
			// Code -5 with message "fail" is shown as a missing-permission toast, after the local
			// state has been updated.
			if (message.message().equals("fail") && message.code() == -5) {
				GSUtil.showToast(getApplicationContext(), null, R.string.tip_nopermission, 2, 0);
			}
		} else if(action.equals("cn.fennenia.iot.sso")) {
			ActivitysManager.addActivity(SensorViewActivity.this);
			if(!pause) {
			// Title and message fall back to the hints string and the logged-in-elsewhere string
			// when the broadcast carries 0. The dialog is created once and reused.
			int title = intent.getIntExtra("dialog_title", 0);
			if(title == 0) {
				title = R.string.hints;
			}
			int message = intent.getIntExtra("dialog_msg", 0);
			if(message == 0) {
				message = R.string.loggedinother;
			}
	        if(customdialog == null) {
	        	customdialog = new CustomDialog(this, title, message, this);
	        	customdialog.setCancelable(false);
		    }
	        customdialog.show();
			}
		}
	}
	
	/**
	 * Reloads units from mdevice and creates a fresh adapter; dividers are used only when the
	 * first unit's type is not 8. With no units, the empty text is shown and any earlier adapter
	 * stays.
	 */
	private void getsqldata(){
		units = mdevice.getUnits();
		if (units.size()>0){
			nocontent.setVisibility(View.GONE);
			if(units.get(0).getType() != 8){
				listview.setDivider(getResources().getDrawable(R.drawable.divider));
			}
			adapter = new SensorViewAdapter(this,units,mdevice,getLayoutInflater(), this);
            
            listview.setAdapter(adapter);
            
		}else {
	        nocontent.setVisibility(View.VISIBLE);
	    }
	}
	@Override
	protected void onDestroy() {
		// Unregisters the receiver and lets the adapter release its own resources.
		super.onDestroy();
        if(receiver != null) {
            localBroadcastManager.unregisterReceiver(receiver);
            receiver = null;
        }
        if (adapter != null) {
            adapter.onDestroy();
        }
	}
	
	@Override
	protected void onPause() {
		pause = true;
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		pause = false;
		super.onResume();
	}
	
	Runnable runnable = new Runnable() {  
        @Override  
        public void run() {  
                refresh_finiish = true;  
        }  
       };
}
