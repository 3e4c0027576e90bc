/*
 * Lists a scene's related sensing devices as expandable parent rows and fills in their unit rows
 * on demand. getsqldata reads the scene's related device ids from the local database, keeps the
 * matching devices of the chosen controller, and builds one parent row per device plus one group
 * list per device in seestoragedata. Tapping a collapsed parent builds its unit rows and asks
 * IotService for device info. Broadcast replies whose message id starts with "si_" reload the list
 * or swap in fresh unit values. pos, device and location hold the last tapped row and are read by
 * those reply handlers, so a tap must come before a getdeviceinfo reply.
 */
package cn.fennenia.iot.ui;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.adapter.VideoSensorAdapter;
import cn.fennenia.iot.handler.IBroadcastHandler;
import cn.fennenia.iot.model.Controller;
import cn.fennenia.iot.model.Device;
import cn.fennenia.iot.model.Scene;
import cn.fennenia.iot.model.Unit;
import cn.fennenia.iot.receiver.MessageReceiver;
import cn.fennenia.iot.service.IotService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.litepal.crud.DataSupport;

public class SeeInduceFragment extends Fragment implements IBroadcastHandler, AdapterView.OnItemClickListener, VideoSensorAdapter.adapterdelhandler{
    public static final String TAG = "SeeInduceFragment";
    private ListView listview;
    private TextView nocontent;
    private Scene scene;
    private VideoSensorAdapter adapter;
    private MessageReceiver receiver;
    private Device device;
    /**
     * Parent rows only, in sortNum order. Each map holds the device, its location index and the
     * "show", "refresh" and "level" string flags that the adapter reads.
     */
    private ArrayList<HashMap<String,Object>> seedevice;
    /**
     * Holds one list per parent row, indexed by location. Element 0 is the same map object as that
     * parent row in seedevice, and it is followed by the device's unit rows, so a flag written
     * through either list is seen by both.
     */
    private List<List<HashMap<String,Object>>> seestoragedata = new ArrayList<>();
    /**
     * Index of the last tapped or refreshed row; a controlinfo reply also sets it from its message
     * id.
     */
    private int pos;
    SharedPreferences gssetting;
    private int controller_id = -1;
    private int location;
    private boolean voice_update = false;
    private boolean induce_update = false;
    private boolean control_update = false;
    Handler handler = new Handler();
    /**
     * Clears the refresh indicator of the row at pos and redraws; pos is read when the runnable
     * runs, not when it is posted.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            seedevice.get(pos).put("refresh", "false");
            adapter.notifyDataSetChanged();
        }
    };
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.menu_seeinduce, container, false);
        gssetting = getActivity().getSharedPreferences("gsiot_setting", Context.MODE_PRIVATE);
        voice_update = gssetting.getBoolean("videovoice_updated", false);
        induce_update = gssetting.getBoolean("induce_update", false);
        control_update = gssetting.getBoolean("control_update", false);
        scene = getArguments().getParcelable("iotdevice");
        controller_id = getArguments().getInt("controller_id");
        listview =(ListView)view.findViewById(R.id.list);
        nocontent = (TextView)view.findViewById(R.id.nocontent);
        listview.setOnItemClickListener(this);
        // Drops a receiver left over from an earlier view of this same fragment instance, so
        // broadcasts are not handled twice.
        if(receiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        }
        receiver = new MessageReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("cn.fennenia.iot.relation");
        filter.addAction("cn.fennenia.iot.getdeviceinfo");
        filter.addAction("cn.fennenia.iot.controlinfo");
        filter.addAction("cn.fennenia.iot.result");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, filter);
        getsqldata();
        // The relation list is requested only while none of the three update flags is stored as
        // true. The relation reply sets induce_update, so later views skip the request and use the
        // database copy.
        if(!voice_update && !induce_update && !control_update){
			Intent iotService = new Intent(getActivity(),
					IotService.class); 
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
        // Only replies whose message id starts with "si_" belong to this screen; every order name
        // built here carries that prefix.
        if(msgid.startsWith("si_")){
		if(action.equals("cn.fennenia.iot.relation")) {
		       gssetting.edit().putBoolean("induce_update", true).commit();
			getsqldata();
		}else if(action.equals("cn.fennenia.iot.getdeviceinfo")){
			getunitdata();
		}else if(action.equals("cn.fennenia.iot.controlinfo")){
			String[] msgs=msgid.split("_");
			if(msgs.length>1)
				pos=Integer.parseInt(msgs[2]);
			List<Unit> units = ((Device) seedevice.get(pos).get("device")).getUnits();
			// j is the device's group index in seestoragedata, taken from the parent row's
			// location value.
			int j=(int) seedevice.get(pos).get("location");
			for(int i=0;i<units.size();i++){
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("address", units.get(i));
				map.put("show", "false");
				map.put("refresh", "false");
				map.put("level", "child");
				map.put("name", units.get(i).getName());
				// replace the matching child row of this device with the fresh unit
				for(int k=0;k<seestoragedata.get(j).size();k++){
					if(seestoragedata.get(j).get(k).get("level").equals("child")){
						Unit address=(Unit) seestoragedata.get(j).get(k).get("address");
						// A child row matches when both mid and type equal those of the fresh
						// unit. It is replaced at the same index, so the row order is kept.
						if(address.getMid()==units.get(i).getMid()&&address.getType()==units.get(i).getType()){
							seestoragedata.get(j).remove(k);
							seestoragedata.get(j).add(k, map);
						}
					}
				}
			}
			// Ends the refresh indicator that onRefresh turned on for this device.
			seedevice.get(j).put("refresh", "false");
			adapter.setdate(seestoragedata);
			adapter.notifyDataSetChanged();
		}
        }
     }
    
    /**
     * Builds a new adapter over the parent rows. With no rows, the empty text is shown and the
     * adapter is not replaced.
     */
    private void loadSensorView(ArrayList<HashMap<String,Object>> childs){
    	if(childs.size()>0){
    		nocontent.setVisibility(View.GONE);
    		adapter = new VideoSensorAdapter(getActivity(), childs, null);
            adapter.setHandler(this);
            listview.setAdapter(adapter);
    	}else {
            nocontent.setVisibility(View.VISIBLE);
        }
    }


    @Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
    	pos=position;
    	// Only a collapsed parent row expands; child rows and parents that are already expanded
    	// are ignored.
    	if(seedevice.get(position).get("level").equals("parent")&&seedevice.get(position).get("show").equals("false")){
			device=(Device) (seedevice.get(position).get("device"));
			location=(int) seedevice.get(position).get("location");
			// Unit rows are built at once from the units the device already holds. The device info
			// request then lets its reply rebuild them through getunitdata.
			getunitdata();	
			Intent iotService = new Intent(getActivity(),
					IotService.class); 
			iotService.setAction("cn.fennenia.iot.getdeviceinfo");
			iotService.putExtra("id", device.getDevid());
			iotService.putExtra("type", device.getType());
			iotService.putExtra("commandid","si_sensorInfo");
			getActivity().startService(iotService);
		}
	}
    /**
     * Rebuilds the unit rows of the last tapped device from the device, pos and location fields
     * that onItemClick sets, so it must not run before a tap.
     */
    private void getunitdata(){
    	List<Unit> units = device.getUnits();
		seedevice.get(pos).put("show", "true");
		seestoragedata.get(location).get(0).put("show", "true");
		int j=(int) seedevice.get(pos).get("location");
		
		seedevice.get(pos).put("device", device);
		
		// keep only the parent row before adding the unit rows again
		if(seestoragedata.get(j).size()!=1){
			// Removes entries from the end back to index 1 so earlier indices do not shift. A
			// parent with 3 units (size 4) loses indices 3, 2 and 1.
			for(int i=seestoragedata.get(j).size()-1;i>=1;i--){
				seestoragedata.get(j).remove(i);
			}
		}
		
		for(int i=0;i<units.size();i++){
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("address", units.get(i));
			map.put("show", "false");
			map.put("refresh", "false");
			map.put("level", "child");
			map.put("name", units.get(i).getName());
			seestoragedata.get(j).add(map);
		}
		// adapter is still null when the list was empty at load time.
		if(adapter!=null){
			adapter.setdate(seestoragedata);
			adapter.notifyDataSetChanged();
		}
    }
    
    
	@Override
	public void onHide(int pos) {
	    seedevice.get(pos).put("refresh", "false");
		adapter.notifyDataSetChanged();
	}
	@Override
	public void onRefresh(int pos) {
		seedevice.get(pos).put("refresh", "true");
		adapter.notifyDataSetChanged();
		Device dev=(Device) (seedevice.get(pos).get("device"));
		List<Unit> units = dev.getUnits();
		for(int i=0;i<units.size();i++){
			Unit munit = units.get(i);
			// For row 2 and unit id 17 the name is "si_sensorValue_2_17_single", which onMessage
			// splits to recover the row.
			refresh(munit, "si_sensorValue_"+pos+"_"+munit.getId() +"_single");
		}
	}

	private void refresh(Unit unit, String ordername) {
		Intent iotService = new Intent(getActivity(),
				IotService.class); 
		iotService.setAction("cn.fennenia.iot.controlinfo");
		iotService.putExtra("unit", unit);
		iotService.putExtra("ordername", ordername);
		getActivity().startService(iotService);
	}

	@Override
    public void onResume() {
        if(adapter != null) {
            adapter.notifyDataSetChanged();
        }
        super.onResume();
    }

    @Override
    public void onDestroy() {
        if(receiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
            receiver = null;
        }
        super.onDestroy();
    }
    
    /**
     * Rebuilds both row lists: it collects the device ids related to the scene, keeps the
     * controller's devices that pass the type and readtype test, then creates one parent row and
     * one group for each kept device.
     */
    private void getsqldata(){
    	if(this.seedevice==null){
    		this.seedevice=new ArrayList<HashMap<String, Object>>();
    	}else {
    		this.seedevice.clear();
		}
    	if(this.seestoragedata==null){
    		this.seestoragedata=new ArrayList<List<HashMap<String,Object>>>();
    	}else {
    		this.seestoragedata.clear();;
		}
         List<Integer> deviceIDs=new ArrayList<Integer>();
         // The devices of the controller named in the fragment arguments form the pool that the
         // scene's related ids are matched against.
         Controller ctl=DataSupport.find(Controller.class, controller_id);
         List<Device> contrast=new ArrayList<Device>();
         List<Device> mdevs=ctl.getDevices();
         // Rows come back in ascending sortNum, which fixes the order of the parent rows.
         Cursor cursor = DataSupport.findBySQL("select * from RelatedDevice where scene_id=='" + scene.getId()+"' order by sortNum asc");
     	 cursor.moveToFirst();
     	 // moveToFirst runs before the count check, and the do-while reads the current row before
     	 // advancing, so each row is read once.
     	 if(cursor.getCount()>0){
     		int deviceid=cursor.getColumnIndex("device_id");
     		do  {
     		int ID=Integer.parseInt(cursor.getString(deviceid));
     		deviceIDs.add(ID);
     		}while (cursor.moveToNext());
     	}
     	 cursor.close();
     	 // keep the related devices of types 12, 10 and 8 with readtype 1
     	 for(int i=0;i<deviceIDs.size();i++){
     		 for(int j=0;j<mdevs.size();j++){
     			 if(deviceIDs.get(i)==mdevs.get(j).getId() && (mdevs.get(j).getType() == 12 || mdevs.get(j).getType() == 10
     			         || mdevs.get(j).getType() == 8)&&mdevs.get(j).getReadtype()==1){
     				contrast.add(mdevs.get(j));
     				// break stops at the first controller device with that id, so each related id
     				// adds at most one device.
     				break;
     			 }
     		 }
     	 }
     	// lac numbers the kept devices in order; with three devices the locations are 0, 1 and 2,
     	// matching their indices in both lists.
     	int lac=0;
    	for(int i=0;i<contrast.size();i++){
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("device", contrast.get(i));
            map.put("show", "false");
            map.put("refresh", "false");
            map.put("level", "parent");
            map.put("location", lac);
    		lac++;
            seedevice.add(map);
        }
    	if(seedevice.size() !=0){
    		for(int i=0;i<seedevice.size();i++){
    			List<HashMap<String,Object>> templist = new ArrayList<HashMap<String, Object>>();
    			// The parent map itself, not a copy, becomes the head of its group.
    			templist.add(seedevice.get(i));
    			seestoragedata.add(templist);
            }
    	}
    	loadSensorView(seedevice);
    }
}
