/*
 * Shows the controllable devices related to one scene as an expandable list, and sends view,
 * refresh and control requests for them. getsqldata builds the rows from the local database.
 * Clicks and refreshes start intents on IotService, and the replies come back as local broadcasts
 * to onMessage, which updates the shared row maps and redraws the adapter. controldevice holds one
 * parent map per device, and ctlstoragedata holds one group per device: that same parent map, then
 * child maps for its units. The fields pos and location carry the row chosen by a click or refresh
 * over to the later reply.
 */
package cn.fennenia.iot.ui;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.adapter.VideoCtlSensorAdapter;
import cn.fennenia.iot.handler.IBroadcastHandler;
import cn.fennenia.iot.handler.IDeviceEventListener;
import cn.fennenia.iot.handler.IDeviceTimerListener;
import cn.fennenia.iot.model.Controller;
import cn.fennenia.iot.model.Device;
import cn.fennenia.iot.model.Scene;
import cn.fennenia.iot.model.Unit;
import cn.fennenia.iot.receiver.MessageReceiver;
import cn.fennenia.iot.service.IotService;
import cn.fennenia.iot.util.GSUtil;
import cn.fennenia.iot.xmpp.IotDev;
import cn.fennenia.iot.xmpp.IotDevice;
import cn.fennenia.iot.xmpp.IotDeviceAddress;
import cn.fennenia.iot.xmpp.IotResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.litepal.crud.DataSupport;

/*
 * 查看与控制
 *
 */
public class SeeControlFragment extends Fragment implements IBroadcastHandler, IDeviceEventListener, VideoCtlSensorAdapter.menuadapterdelhandler, AdapterView.OnItemClickListener {

	/**
	 * getsqldata looks up the Controller with this id, read from the fragment arguments.
	 */
	private int controller_id = -1;
	private MessageReceiver receiver;
	private Scene scene;
	private Device device;
	private SharedPreferences gssetting;
	private TextView nocontent;
	private ListView listview;
	private VideoCtlSensorAdapter adapter;
	/**
	 * Parent rows only, one map per device, with keys device, show, refresh, level and location.
	 */
	private ArrayList<HashMap<String, Object>> controldevice;
	private boolean voice_update=false;//是否更新过声光报警
	private boolean induce_update=false;//是否更新过感应功能
	private boolean control_update=false;//是否更新过控制功能
	private int location;//控制的设备在哪个位置
	/**
	 * Row index shared between a request and its reply; onItemClick sets it, and onMessage sets it
	 * from the msgid when the reply carries an index.
	 */
	private int pos;
	/**
	 * Each inner list starts with the very map object stored in controldevice, so a flag put on a
	 * parent row shows in both structures.
	 */
	private List<List<HashMap<String,Object>>> ctlstoragedata=new ArrayList<List<HashMap<String,Object>>>();//使用此数据来显示到listview中
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.menu_seecontrol, container,
				false);
		gssetting = getActivity().getSharedPreferences("gsiot_setting", Context.MODE_PRIVATE);
		// The three flags only decide whether onCreateView asks IotService for the relation list.
		voice_update = gssetting.getBoolean("videovoice_updated", false);
		induce_update = gssetting.getBoolean("induce_update", false);
		control_update = gssetting.getBoolean("control_update", false);
		scene = getArguments().getParcelable("iotdevice");
		controller_id=getArguments().getInt("controller_id");
		listview = (ListView) view.findViewById(R.id.list);
		listview.setOnItemClickListener(this);	
		nocontent=(TextView) view.findViewById(R.id.nocontent);
		// onCreateView can run again for the same fragment instance, so any earlier receiver is
		// removed first to avoid a second registration.
		if (receiver != null) {
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
		}
		receiver = new MessageReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.fennenia.iot.relation");// 从服务中返回list
		filter.addAction("cn.fennenia.iot.getdeviceinfo");// 获取设备传回的信息
		filter.addAction("cn.fennenia.iot.controlinfo");// 自动更新单元数据
		filter.addAction("cn.fennenia.iot.result");
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, filter);
		//从数据库获取数据
		getsqldata();
		// The relation list is requested only when no flag is set yet; its reply sets
		// control_update, so later openings read the database alone.
		if(! voice_update && ! control_update && ! induce_update){
			Intent iotService = new Intent(getActivity(), IotService.class);
			iotService.setAction("cn.fennenia.iot.relation");
			iotService.putExtra("scene", scene);
			iotService.putParcelableArrayListExtra("re_devices", null);
			iotService.putExtra("ordername", "si_relationlist");
			getActivity().startService(iotService);
		}
		return view;
	}

	@Override
	public void onMessage(Intent intent) {
		String action = intent.getAction();
		String msgid = intent.getStringExtra("msgid");
		// Only msgids with the sc_ prefix are handled; any other broadcast on these actions is
		// ignored.
		if(msgid.startsWith("sc_")){
			if (action.equals("cn.fennenia.iot.relation")) {// 从服务中返回list
				//表示相关设备已经更新
				gssetting.edit().putBoolean("control_update", true).commit();
				// Rebuilds every row from the database once the service reports the updated
				// relation list.
				getsqldata();
			} else if (action.equals("cn.fennenia.iot.getdeviceinfo")) {// 获取设备传回的信息
				if(msgid.endsWith("refresh")){
					// For example, sc_sensorInfo_3_refresh splits into sc, sensorInfo, 3, refresh,
					// so pos becomes 3 and that row's refresh flag is cleared.
					pos=Integer.parseInt(msgid.split("_")[2]);
					controldevice.get(pos).put("refresh", "false");
				}
				// A reply without the refresh suffix comes from onItemClick, which sends plain
				// sc_sensorInfo, so it relies on the pos that click set.
				Device mdevice = (Device) controldevice.get(pos).get("device");
				// The device is read again from the database so its latest units are used.
				device = DataSupport.find(Device.class, mdevice.getId());
				getunitdata();
				
			}else if(action.equals("cn.fennenia.iot.controlinfo")){//自动更新单元数据
				String[] msgs = msgid.split("_");
				if (msgs.length>1){
					// For example, sc_sensorValue_2_15_single gives pos 2; token 3 is the unit id
					// and is not used here.
					pos =Integer.parseInt(msgs[2]);
				}
				List<Unit> units = ((Device) controldevice.get(pos).get("device")).getUnits();
				int j = (Integer)controldevice.get(pos).get("location");
				for (int i = 0; i < units.size(); i++) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("address", units.get(i));
					map.put("show", "false");
					map.put("refresh", "false");
					map.put("level", "child");
					map.put("name", units.get(i).getName());
					// Matching by mid and type, each old child is removed and the new map inserted
					// at the same index, so the order of children stays unchanged.
					for (int k = 0;k < ctlstoragedata.get(j).size();k++){
						if (ctlstoragedata.get(j).get(k).get("level").equals("child")){
							Unit address = (Unit) ctlstoragedata.get(j).get(k).get("address");
							if (address.getMid() == units.get(i).getMid() && address.getType() == units.get(i).getType()){
								ctlstoragedata.get(j).remove(k);
								ctlstoragedata.get(j).add(k, map);
							}
						}
					}
				}				
				// j equals pos here, because getsqldata sets each row's location to its own index.
				controldevice.get(j).put("refresh", "false");
				adapter.setdate(ctlstoragedata);
				adapter.notifyDataSetChanged();
				return;
			}
			else if("cn.fennenia.iot.result".equals(action)){
				IotResult message = intent.getParcelableExtra("result");
				if (message.message().equals("succeed")){
					String [] split_ordername = msgid.split("_");
					// For sc_remoteControl_5_3_2, token 4 gives row 2, and token 2, the unit mid
					// 5, becomes the device's lastctl.
					int row = Integer.parseInt(split_ordername[4]);
					// OnRemoteClick sends -1 when no listed device matched, and that reply changes
					// nothing.
					if (row >= 0){
						Device rowdevice = (Device) controldevice.get(row).get("device");
						rowdevice.setLastctl(Integer.parseInt(split_ordername[2]));
						ContentValues values = new ContentValues();
						values.put("lastctl", Integer.parseInt(split_ordername[2]));
						// Stores lastctl in the database as well as on the cached Device, so a
						// later getsqldata keeps it.
						DataSupport.update(Device.class, values, rowdevice.getId());
						controldevice.get(row).put("device", rowdevice);
						adapter.notifyDataSetChanged();
					}
				}else if (message.code() == -5){
					//提示权限错误
					GSUtil.showToast(getActivity(), "\u65e0\u6743\u9650\u63a7\u5236", 0, 2, 0);
				}				
			}
		}		
	}

	// 从Device的unit数据更新到controldevice数据中
	private void getunitdata() {
		List<Unit> units = device.getUnits();
		// These two puts usually hit the same map, because the first entry of a group is the
		// parent row itself.
		controldevice.get(pos).put("show", "true");
		ctlstoragedata.get(location).get(0).put("show", "true");
		int j = (Integer) controldevice.get(pos).get("location");
		controldevice.get(pos).put("device", device);
		// Child rows are removed from the end down to index 1, so the parent entry at index 0
		// stays and indexes do not shift during removal.
		if (ctlstoragedata.get(j).size() != 1){
			for (int i = ctlstoragedata.get(j).size()-1;i >= 1;i--){
				ctlstoragedata.get(j).remove(i);
			}
		}
		for (int i = 0;i < units.size();i++){
			HashMap<String,Object> map = new HashMap<String, Object>();
			// Type 8 units are stored under button instead of address; their refresh goes through
			// getdeviceinfo and returns here, never to the controlinfo branch that reads address.
			if (device.getType() == 8){
				map.put("button", units.get(i));
			}else {
				map.put("address", units.get(i));
			}
			map.put("show", "false");
			map.put("refresh", "false");
			map.put("level", "child");
			map.put("name", units.get(i).getName());
			ctlstoragedata.get(j).add(map);
		}
		// The adapter is refreshed even with no units, so removed child rows are redrawn.
		if (adapter != null){
			adapter.setdate(ctlstoragedata);
			adapter.notifyDataSetChanged();
		}
	}
	
	// 加载感应器列表
	private void loadSensorView(ArrayList<HashMap<String, Object>> childs) {
		// A new adapter is made on each load; with no rows the adapter stays as before and only
		// the empty text is shown.
		if (childs.size() > 0) {
			nocontent.setVisibility(View.GONE);
			adapter = new VideoCtlSensorAdapter(getActivity(), childs,this,"seecontrol");
			adapter.setHandler(this);			 
			listview.setAdapter(adapter);
		} else {
			nocontent.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void OnSensorTimer(IotDevice device, IotDeviceAddress address) {
		
	}
	
	@Override
	public void OnSensorItemClick(Device device, Unit sensor) {
		// 查看/控制 时的单元点击
		
	}
	
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		pos=position;
		// Opening a closed parent shows the cached units at once, then asks the service for fresh
		// info; any other click sets show to false.
		if (controldevice.get(position).get("level").equals("parent")  && controldevice.get(position).get("show").equals("false")){
			location =(Integer) controldevice.get(position).get("location");
			device=(Device) controldevice.get(position).get("device");
			getunitdata();
			Intent iotService = new Intent(getActivity(), IotService.class);
			iotService.setAction("cn.fennenia.iot.getdeviceinfo");
			iotService.putExtra("id",this.device.getDevid());
			iotService.putExtra("type",this.device.getType());
			// No row index is sent, so the reply is applied to whatever pos holds when it arrives.
			iotService.putExtra("commandid", "sc_sensorInfo");
			getActivity().startService(iotService);
		}else{
			controldevice.get(position).put("show", "false");
			adapter.notifyDataSetChanged();
		}


	}
	
	

	@Override
	public void OnSensorTimeSetClick(IDeviceTimerListener listener) {
		
	}

	@Override
	public void OnSwitchOn(IotDev dev, int id, int pro) {
		
	}

	@Override
	public void OnSwitchOff(IotDev dev, int id, int pro) {
		
	}

	@Override
	public void onRefresh(int pos) {
		// 更新
		controldevice.get(pos).put("refresh", "true");
		adapter.notifyDataSetChanged();
		Device dev=(Device) controldevice.get(pos).get("device");
		List<Unit> units = dev.getUnits();
		// Type 8 devices are refreshed as a whole, with the row index and refresh suffix in the
		// command id; other types send one request per unit.
		if (dev.getType() == 8){
			if (getActivity() != null){
				Intent iotService = new Intent(getActivity(), IotService.class);
				iotService.setAction("cn.fennenia.iot.getdeviceinfo");
				iotService.putExtra("id", dev.getDevid());
				iotService.putExtra("type", dev.getType());
				iotService.putExtra("commandid", "sc_sensorInfo_" + pos + "_refresh");
				getActivity().startService(iotService);
			}			
		}else {
			for (int i = 0;i < units.size();i++){
				Unit munit = units.get(i);				
				refresh(munit,"sc_sensorValue_" + pos + "_" + munit.getId()+"_single");
			}
		}
		
	}
	private void refresh(Unit unit,String ordername) {
		// Same request as sendControlUnit but with no cur_value, so it only reads the unit.
		Intent iotService = new Intent(getActivity(), IotService.class);
		iotService.setAction("cn.fennenia.iot.controlinfo");
		iotService.putExtra("unit", unit);
		iotService.putExtra("ordername", ordername);
		getActivity().startService(iotService);
	}
	@Override
	public void OnSwitchOn(Device device, Unit unit) {
		// Switching sends value 1, and OnSwitchOff sends 0; these order names carry no sc_ prefix.
		sendControlUnit(unit, "1", "rs485Control_"+unit.getMid()+"_"+ unit.getType() +"_"+unit.getId());
	}
	
	@Override
	public void OnSwitchOff(Device device, Unit unit) {
		sendControlUnit(unit, "0", "rs485Control_"+unit.getMid()+"_"+ unit.getType() +"_"+unit.getId());
	}

	@Override
	public void OnRemoteClick(Device device, Unit unit) {
		// Finds the row of the clicked device by type and device id, so the reply can update that
		// row's lastctl.
		int dev_loc = -1;
		for (int i = 0;i < controldevice.size();i++){
			Device dev = (Device) controldevice.get(i).get("device");
			if (dev.getType() == device.getType() && dev.getDevid() == device.getDevid() ){
				dev_loc = i;
				break;
			}
		}
		sendControlUnit(unit, "", "sc_remoteControl_"+unit.getMid()+"_"+ unit.getType() +"_"+dev_loc);
	}
	

	private void sendControlUnit(Unit unit,String value, String ordername) {
		Intent iotService = new Intent(getActivity(), IotService.class);
		iotService.setAction("cn.fennenia.iot.controlinfo");
		iotService.putExtra("unit", unit);
		iotService.putExtra("cur_value", value);
		iotService.putExtra("ordername", ordername);
		getActivity().startService(iotService);
		
	}
	@Override
	public void onHide(int pos) {
		// 隐藏
		
	}	
	@Override
	public void onResume() {
		// Redraws on return, since replies may have changed the row maps while the fragment was
		// paused.
		if (adapter != null){
			adapter.notifyDataSetChanged();
		}
		super.onResume();
	}
	@Override
	public void onDestroy() {
		if (receiver != null) {
			// Nulling the field keeps a later onDestroy from unregistering it a second time.
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
			receiver = null;
		}
		super.onDestroy();
	}
	//读取数据库的三种控制设备类型
	private void getsqldata(){
		// The same list object is kept and cleared on reloads instead of being replaced.
		if(controldevice==null){
			controldevice =new ArrayList<HashMap<String,Object>>();
		}else
		{
			controldevice.clear();
		}
		ctlstoragedata.clear();
		List<Integer> deviceIDs =new ArrayList<Integer>();
		Controller ctl = DataSupport.find(Controller.class, controller_id);
		List<Device> contrast=new ArrayList<Device>();
		List<Device> mdevs=ctl.getDevices();
		// Related device ids for the scene come in sortNum order, and that order becomes the row
		// order.
		Cursor cursor = DataSupport.findBySQL("select * from RelatedDevice where scene_id=='"+ scene.getId() +"' order by sortNum asc");
		cursor.moveToFirst();
		if (cursor.getCount() > 0) {
			int deviceid = cursor.getColumnIndex("device_id");
			do {
				int ID = Integer.parseInt(cursor.getString(deviceid));	
				deviceIDs.add(ID);
			} while (cursor.moveToNext());
		}
		cursor.close();
		for(int i=0;i<deviceIDs.size();i++){
			for (int j = 0 ;j<mdevs.size();j++){
				// Only devices of type 12, 10 or 8 that belong to this controller and whose
				// readtype is not 1 are listed; a repeated id in the related rows adds that device
				// again.
				if (deviceIDs.get(i) == mdevs.get(j).getId() && ( mdevs.get(j).getType() == 12
						|| mdevs.get(j).getType() == 10 || mdevs.get(j).getType() == 8)
                        && mdevs.get(j).getReadtype() != 1){
					contrast.add(mdevs.get(j));
					break;
				}
			}
		}
		int lac = 0;
		for(int i=0;i<contrast.size();i++){
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("device", contrast.get(i));
			map.put("show", "false");
			map.put("refresh", "false");
			map.put("level", "parent");
			// location is simply the row's index, counted from 0.
			map.put("location", lac);
			controldevice.add(map);
			lac++;
		}

		if (controldevice.size() != 0){
			for (int i = 0 ; i< controldevice.size();i++){
				List<HashMap<String,Object>> templist =new ArrayList<HashMap<String,Object>>();
				// Each group starts with the parent map itself, not a copy.
				templist.add(controldevice.get(i));
				ctlstoragedata.add(templist);
			}
		}
		loadSensorView(controldevice);
	}
}
