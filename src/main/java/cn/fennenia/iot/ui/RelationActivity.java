/*
 * Shows the devices related to one scene and lets the user add, remove and reorder them, keeping
 * the list in step with a server through IotService. onCreate reads the scene from the launching
 * intent, loads the controller's devices, builds the shown list from RelatedDevice rows via
 * getdata, registers for local broadcasts and asks the service for the relation list. Changes (add
 * dialog, multi-delete, swipe, drag) send the whole of showDevice to the service under an order
 * name. Replies arrive in onMessage, which reconciles the RelatedDevice table with showDevice and
 * rebuilds the adapter. The edit flag, mirrored into the adapter, switches the list between
 * viewing and multi-select mode.
 */
package cn.fennenia.iot.ui;

import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.adapter.AddRelationAdapter;
import cn.fennenia.iot.adapter.RelationAdapter;
import cn.fennenia.iot.handler.Drag;
import cn.fennenia.iot.handler.IBroadcastHandler;
import cn.fennenia.iot.handler.ListViewonSingleTapUpListenner;
import cn.fennenia.iot.handler.OnSelectListioner;
import cn.fennenia.iot.handler.OnSlideActionListioner;
import cn.fennenia.iot.model.Controller;
import cn.fennenia.iot.model.Device;
import cn.fennenia.iot.model.RelatedDevice;
import cn.fennenia.iot.model.Scene;
import cn.fennenia.iot.receiver.MessageReceiver;
import cn.fennenia.iot.service.IotService;
import cn.fennenia.iot.system.ActivitysManager;
import cn.fennenia.iot.util.GSUtil;
import cn.fennenia.iot.util.SqlManager;
import cn.fennenia.iot.widgets.AddRelationDialog;
import cn.fennenia.iot.widgets.CustomDialog;
import cn.fennenia.iot.widgets.SingleDelSlideListView;
import cn.fennenia.iot.xmpp.IotRelation;
import cn.fennenia.iot.xmpp.IotResult;

import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.DataSupport;

/**
 * The activity is itself the listener for list taps, swipe actions, row selection, scrolling and
 * drag completion, so each callback below works on the same showDevice list and adapter.
 */
public class RelationActivity extends BaseActivity implements IBroadcastHandler,AdapterView.OnItemClickListener,OnSlideActionListioner,ListViewonSingleTapUpListenner,OnSelectListioner,
        AbsListView.OnScrollListener,Drag {

	private TextView title;
	private TextView childname;
	private TextView nocontent;
	private SingleDelSlideListView listView;
	private TextView back;
	private TextView action;
	private AddRelationDialog addrelation;
	/**
	 * True while the list is in multi-select mode; relationedit and relationok copy it into
	 * adapter.edit and show or hide the menu bar.
	 */
	private boolean edit=false;
	/**
	 * Set by postExec after a drag reorder; when true, leaving edit mode with back reloads the
	 * list from the database first.
	 */
	private boolean isdrag=false;
	private Button add;
	private Button delete;
	private Button selectall;
	private CustomProgressDialog progress;
	/**
	 * Candidates for the add dialog: this controller's devices whose type is 12 or 8, with those
	 * already in showDevice removed by loadaddlist.
	 */
	private List<Device> mDevice;
	private RelationAdapter adapter=null;
	private AddRelationAdapter addadapter=null;
	/**
	 * Devices related to the scene in display order; the index of each entry becomes its sortNum
	 * when onMessage reconciles the table.
	 */
	private List<Device> showDevice=null;
	private RelativeLayout menu;
	private int visibleLastIndex = 0;
	private Scene mScene;
	private Controller controller;
	/**
	 * All devices of the controller; getdata fills showDevice with references to these objects, so
	 * flags set here show up in the list.
	 */
	private List<Device> mdevs;
	/**
	 * Device ids read from RelatedDevice by getdata, in sortNum order.
	 */
	private List<Integer> deviceIDs=null;
	private CustomDialog customdialog;
	private MessageReceiver receiver;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.layout_relation);
		super.onCreate(savedInstanceState);
		mScene=getIntent().getParcelableExtra("scene");
		initViews();
		controller=SqlManager.getcontroller();
		mdevs=controller.getDevices();
		// Builds showDevice from the database before any server reply, so the list is not empty
		// while the request below is pending.
		getdata();
		// Clears the isnew mark on every controller device; only devices added through the dialog
		// in this screen get it set again.
		for(Device device:mdevs){
			device.setIsnew(false);
		}
		title.setText(R.string.relation_device);
		childname.setText(mScene.getName());
		receiver=new MessageReceiver(this);
		IntentFilter filter=new IntentFilter();
		filter.addAction("cn.fennenia.iot.relation");
		filter.addAction("cn.fennenia.iot.result");
		filter.addAction("cn.fennenia.iot.error");
		filter.addAction("cn.fennenia.iot.sso");
		localBroadcastManager.registerReceiver(receiver, filter);
		mDevice=DataSupport.
				where("controller_id = ? and (type = ? or type = ?)", 
						controller.getId()+"","12","8").
						find(Device.class);
		creatdialog();
		// Sending no device list with this order name requests the scene's relations; the progress
		// dialog opened just before stays up until onMessage receives any broadcast.
		SendRelation(null, "relationacyrelationlist");
		
	}
	
	private void initViews() {
		title=(TextView)findViewById(R.id.title);
		childname=(TextView)findViewById(R.id.childname);
		nocontent=(TextView)findViewById(R.id.nocontent);
		listView = (SingleDelSlideListView) findViewById(R.id.list);
		back = (TextView) findViewById(R.id.back);
		action = (TextView) findViewById(R.id.action);
		add = (Button) findViewById(R.id.menu_add);
		delete = (Button) findViewById(R.id.menu_delete);
		selectall = (Button) findViewById(R.id.menu_selectall);
		selectall.setVisibility(View.GONE);
		menu = (RelativeLayout) findViewById(R.id.menu);
		listView.setdrag(this);
		action.setOnClickListener(this);
		back.setOnClickListener(this);
		add.setOnClickListener(this);	
		selectall.setOnClickListener(this);
		delete.setOnClickListener(this);
		listView.setSingleTapUpListenner(this);
		listView.setDeleteListioner(this);
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(this);
     }	
	

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Taps only toggle selection in edit mode; unchecking a row resets the select-all label
		// because the list is no longer fully selected.
		if(edit){
			if(showDevice.get(position).isChecked()){
				showDevice.get(position).setChecked(false);
				selectall.setText(R.string.select_all);
				}
			else {
				showDevice.get(position).setChecked(true);
				}
			adapter.notifyDataSetChanged();
		}
	}

	
	@Override
	public void onClick(View v) {
       super.onClick(v);
	   switch (v.getId()) {

		case R.id.back:
			// Back in edit mode only leaves edit mode without sending anything; outside it, the
			// screen closes.
			if (edit) {
				if(isdrag){
					getdata();
				}
				action.setText(R.string.edit);
				relationok();
			} else
				finish();
			break;
		case R.id.action:
			// The button text decides the step: Edit enters multi-select mode, Finish reloads from
			// the database, which drops any checkmarks, and returns to view mode.
			if(action.getText().equals(getString(R.string.edit))){
				relationedit();
				action.setText(R.string.finish);
			}else if(action.getText().equals(getString(R.string.finish))){
				getdata();
				relationok();
				action.setText(R.string.edit);
			}
			
			break;
		case R.id.menu_add:
			if(showDevice==null)showDevice=new ArrayList<Device>();
			// The candidate list is queried afresh on each press, since earlier dialogs removed
			// entries from it and moved checked ones into showDevice.
			mDevice=DataSupport.
					where("controller_id = ? and (type = ? or type = ?)", 
							controller.getId()+"","12","8").
							find(Device.class);
			loadaddlist(showDevice);
			// When every candidate is already shown, a toast replaces the dialog.
			if(mDevice.size()==0){
				GSUtil.showToast(this, null, R.string.all_relation, 2, 0);
			}else{
				adddevice();
			}
			break;
		case R.id.menu_selectall:
			if(showDevice!=null){
					if(showDevice.size()!=0){
						// The label doubles as state: Select all checks every row and switches the
						// label, the other label unchecks every row.
						if(selectall.getText().equals(getString(R.string.select_all))){
							for(int i=0;i<showDevice.size();i++){
								showDevice.get(i).setChecked(true);
								}
							selectall.setText(R.string.cancel_select_all);
						}
						else if(selectall.getText().equals(getString(R.string.cancel_select_all))){
							for(int i=0;i<showDevice.size();i++){
								showDevice.get(i).setChecked(false);
								}
							selectall.setText(R.string.select_all);
						}
					adapter.notifyDataSetChanged();
					}else GSUtil.showToast(getApplicationContext(), null, R.string.first_add_dev, 2, 0);
			}else {
				GSUtil.showToast(getApplicationContext(), null, R.string.first_add_dev, 2, 0);
			}
			break;
		case R.id.menu_delete:
			removedevice();
			break;
		case R.id.btn_ok:
			// OK on the sign-in conflict dialog marks the exit as intended, clears the stored
			// login when the message was the logged-in-elsewhere one, opens the login screen and
			// closes every activity.
			gssetting.edit().putBoolean("safetoexit", true).commit();
			if(customdialog.getMessage()==R.string.loggedinother){
				//清除登录信息
				GSUtil.moveLoginInfo(base_appInfo.getUsername());
			}
			//彻底退出
			Intent loginintent = new Intent();
			loginintent.setClass(this, LoginActivity.class);
			startActivity(loginintent);
			ActivitysManager.removeAllActivity();
			customdialog.dismiss();
			finish();
			break;
		default:
			break;
		}
	   
	}

	@Override
	public void onMessage(Intent intent) {
		String action=intent.getAction();
		if(action!=null){
			// The conflict dialog is built once with the broadcast's title and message, falling
			// back to defaults when an extra is 0, and cannot be cancelled.
			if(action.equals("cn.fennenia.iot.sso")){
				int title=intent.getIntExtra("dialog_title", 0);
				title=title==0?R.string.hints:title;
				int msg=intent.getIntExtra("dialog_msg", 0);
				msg=msg==0?R.string.loggedinother:msg;
				if(customdialog==null){
					customdialog=new CustomDialog(this, title, msg, this);
					customdialog.setCancelable(false);
				}
				customdialog.show();
			}
			// Any broadcast ends the pending request, so the progress dialog closes before the
			// action is handled.
			dismissdialog();
			if(action.equals("cn.fennenia.iot.relation")){
				IotRelation relation=intent.getParcelableExtra("relation");
				// On success the RelatedDevice rows are reconciled with showDevice: a shown device
				// already in the table gets sortNum equal to its index, a shown device not in the
				// table gets a new row, and table ids left over are unrelated. Example: table ids
				// [5, 7], showDevice [7, 9] gives 7 sortNum 0, a new row for 9 with sortNum 1, and
				// removal of 5.
				if(relation.getResult()!=null&&relation.getResult().equals("succeed")){
					if(addrelation!=null)addrelation.dismiss();
					List<Integer> deviceIDs=new ArrayList<Integer>();
					Cursor cursor=DataSupport.findBySQL(
	            			"select * from RelatedDevice where scene_id=='"+mScene.getId()+"' order by sortNum asc");
	            	cursor.moveToFirst();
	            	if(cursor.getCount()>0){
	            		int deviceid=cursor.getColumnIndex("device_id");
	            		do {
		            		deviceIDs.add(Integer.parseInt(cursor.getString(deviceid)));
		            	}while(cursor.moveToNext());
	            	}
	            	cursor.close();
	            	for(int i=0;i<showDevice.size();i++){
	    				boolean needtoadd=true;
	    				for(int j=0;j<deviceIDs.size();j++){
							if(showDevice.get(i).getId()==deviceIDs.get(j).intValue()){
								needtoadd=false;
								//更新SORTNUM
	        					ContentValues values = new ContentValues();
	        		    		values.put("sortNum", i);
	        		    		DataSupport.updateAll(RelatedDevice.class, values,
	        		    				"scene_id=? and device_id=?", 
	        		    				mScene.getId()+"",showDevice.get(i).getId()+"");
								// Removing the matched id means each row is matched once and
								// whatever stays in deviceIDs after the loop is no longer shown.
								deviceIDs.remove(j);
								break;
							}
						}
						if(needtoadd){
    	      				//creat new RelatedDevice associate with it
        			 		Scene sc=DataSupport.find(Scene.class, mScene.getId());
        					RelatedDevice relateddevice=new RelatedDevice();
        					relateddevice.setSortNum(i);
        					relateddevice.setEffective(1);
        					relateddevice.setScene(sc);
        					relateddevice.setDevice(showDevice.get(i));
        					relateddevice.save();
        				}
	    			}
	            	//删除服务器不存在的关联
	            	for(int i=0;i<deviceIDs.size();i++){
	            		Device device=DataSupport.find(Device.class, deviceIDs.get(i).intValue());
	            		SqlManager.RemoveRelation(device, mScene);
	            	}
				}
				// The list is rebuilt from the database whether or not the server reported
				// success.
				getdata();
			}else if(action.equals("cn.fennenia.iot.result")){
				if(addrelation!=null)addrelation.dismiss();
				IotResult message=intent.getParcelableExtra("result");
				String msgid=intent.getStringExtra("msgid");
				if(message.message().equals("fail")){
					// Code -5 is shown as a missing-permission toast, and reloading from the
					// database discards the local change that was sent.
					if(message.code()==-5){
						selectall.setText(R.string.select_all);
						GSUtil.showToast(getApplicationContext(), null, R.string.tip_nopermission, 2, 0);
						getdata();
					}
				}else if(message.message().equals("succeed")){
					adapter.notifyDataSetChanged();
					if(msgid.equals("drag_relation")){
						for(int i=0;i<showDevice.size();i++){
							showDevice.get(i).getName();
						}
					}
				}
			}
		}
	}

	
	private void relationedit(){
		edit=true;
		if(adapter!=null){
			adapter.edit=edit;
			adapter.notifyDataSetChanged();
		}
		menu.setVisibility(View.VISIBLE);
	}
	private void relationok(){
		edit=false;
		if(adapter!=null){
			adapter.edit=edit;
			adapter.notifyDataSetChanged();
		}
		menu.setVisibility(View.GONE);
	}
	
	
	
	private void removedevice(){
		boolean hassel=false;
		if(showDevice!=null){
			// Walking backwards keeps indices of unvisited rows valid after each removal; the
			// check is cleared first so the object is unchecked if it appears again.
			for(int i=showDevice.size()-1;i>=0;i--){
				if(showDevice.get(i).isChecked()){
					showDevice.get(i).setChecked(false);
					showDevice.remove(i);
					hassel=true;
					}
			}
			if(!hassel)GSUtil.showToast(getApplicationContext(), null, R.string.select_to_delete, 2, 0);
			else {
				creatdialog();
				// What remains in showDevice is sent as the new full relation list.
				SendRelation((ArrayList<Device>)showDevice, "relationacysetRelation");
			}
		}
		else GSUtil.showToast(getApplicationContext(), null, R.string.no_delete_dev, 2, 0);
	}
	
	
	
	private void adddevice(){
		if(showDevice.size()!=0){
			loadaddlist(showDevice);
		}
		loadpopupview();
	}
	
   
	/**
	 * Handles the add dialog's buttons; OK moves every checked candidate into showDevice, marks it
	 * new and sends the list, or simply closes the dialog when nothing was checked.
	 */
	private View.OnClickListener OnClick=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ok:
				if(mDevice.size()!=0){
					creatdialog();
					boolean haschecked=false;
					for(int i=0;i<mDevice.size();i++){
						if(mDevice.get(i).isChecked()){
							haschecked=true;
							showDevice.add(mDevice.get(i));
							mDevice.get(i).setChecked(false);
							mDevice.get(i).setIsnew(true);
							// The candidate comes from a separate query, so the matching
							// controller device with the same devid and type is also marked new;
							// getdata later rebuilds the list from the controller devices, and
							// only this mark survives that rebuild.
							for(int j=0;j<mdevs.size();j++){
								
								if(mdevs.get(j).getDevid()==mDevice.get(i).getDevid()
										&&mdevs.get(j).getType()==mDevice.get(i).getType()){
									mdevs.get(j).setIsnew(true);
									break;
								}
							}
						}
					}
					if(haschecked)SendRelation((ArrayList<Device>)showDevice, "relationacysetRelation");
					else {
						dismissdialog();
						addrelation.dismiss();
					}
				}else addrelation.dismiss();
				break;
			case R.id.cancel:
				addrelation.dismiss();
                break;
			default:
				break;
			}
		}
	};

		
	/**
	 * Drops from mDevice every candidate whose id and type match an entry of the given list,
	 * walking backwards so removals do not skip entries. Example: candidates [A, B, C] with B
	 * already shown leaves [A, C].
	 */
	private void loadaddlist(List<Device> devices){
		for(int i=mDevice.size()-1;i>=0;i--){
			for(int j=0;j<devices.size();j++){
				if(mDevice.get(i).getId()==devices.get(j).getId()
						&&mDevice.get(i).getType()==devices.get(j).getType()){
					mDevice.remove(i);
					break;
				}
			}
		}
	}
	
   
	/**
	 * Builds a fresh adapter over the current candidates and shows the dialog at the bottom centre
	 * of the main layout.
	 */
	public void loadpopupview(){
		mDevice.size();
		addadapter =new AddRelationAdapter(this, mDevice);
		addrelation=new AddRelationDialog(this, OnClick, itemClick, addadapter, getString(R.string.relation_add));
		addrelation.showAtLocation(findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}
	
	   
	//点击列表选中
	private AdapterView.OnItemClickListener itemClick= new AdapterView.OnItemClickListener(){

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				// The row icon is changed directly on the tapped view instead of through
				// notifyDataSetChanged, so only that row is redrawn.
				if(!mDevice.get(position).isChecked()){
					mDevice.get(position).setChecked(true);
					ImageView checkchild=((ImageView)view.findViewById(R.id.check));
					checkchild.setBackgroundResource(R.drawable.global_check_green_on);
				}else{
					mDevice.get(position).setChecked(false);
					ImageView checkchild=((ImageView)view.findViewById(R.id.check));
					checkchild.setBackgroundResource(R.drawable.global_check_off);
				}
		}

	};

	@Override
	protected void onDestroy() {
		showDevice=null;
		mDevice=null;
		// Unregisters the broadcast receiver so no replies reach this activity after it is
		// destroyed.
		if(receiver!=null){
			localBroadcastManager.unregisterReceiver(receiver);
			receiver=null;
		}
		super.onDestroy();
	}

	@Override
	public void onSelect(int ID) {
		// Toggles the row's check like onItemClick does but without testing edit mode.
		if(showDevice.get(ID).isChecked()){
		showDevice.get(ID).setChecked(false);
		selectall.setText(R.string.select_all);
		}
		else {
		showDevice.get(ID).setChecked(true);
	    }
	    adapter.notifyDataSetChanged();
		
	}

	@Override
	public boolean isCandelete(int position) {
		// Swipe deletion is offered only outside edit mode, so it cannot overlap with
		// multi-select.
		if(edit)return false;
		else return true;
	}

	@Override
	public void onDelete(int ID) {
		
	}

	@Override
	public void onEdit(int ID) {
		// Removes the swiped row and sends the shortened list under the relationset order name.
		showDevice.remove(ID);
		SendRelation((ArrayList<Device>)showDevice
				, "relationset");
	}
	
	
	@Override
	public void onSingleTapUp() {
		
	}

	@Override
	public void onBack() {
		
	}
	
	/**
	 * Cancels, dismisses and clears the dialog so the next creatdialog builds a new one.
	 */
	private void dismissdialog(){
		if(progress!=null){
			progress.cancel();
			progress.dismiss();
			progress=null;
		}
	}
	
	/**
	 * At most one progress dialog is showing at a time. It can be cancelled by the user while a
	 * request is still pending.
	 */
	private void creatdialog(){
		// A dialog the user cancelled is no longer showing, so the next call replaces it with a
		// new one.
		if(progress==null||!progress.isShowing()){
			progress = CustomProgressDialog.createDialog(this);
			progress.setMessage(R.string.list_loading);
			progress.setCancelable(true);
			progress.setCanceledOnTouchOutside(true);
			progress.show();
		}
	}
		

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
       // Index just past the last visible row, for example first visible 10 plus 6 visible gives
       // 16.
       visibleLastIndex = firstVisibleItem + visibleItemCount;
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		adapter.getCount();
	}

	/**
	 * Called when a drag reorder finishes; showDevice is already in the new order, and sending it
	 * lets the success reply write each index as sortNum.
	 */
	@Override
	public void postExec() {
		this.isdrag=true;
		SendRelation((ArrayList<Device>)showDevice
				, "relationacysetRelation");
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Rebuilds showDevice from the RelatedDevice rows in sortNum order, mapping each stored device
	 * id to the controller device object with that id; ids with no such device are skipped. It
	 * then clears their checks, shows the empty label when nothing matched and sets a new adapter
	 * that starts in the current edit mode.
	 */
	private void getdata(){
		if(deviceIDs!=null){
			deviceIDs.clear();
		}else {
			deviceIDs=new ArrayList<Integer>();
		}
		if(showDevice==null){
			showDevice=new ArrayList<Device>();
			}
		else showDevice.clear();
		//获取关联设备的设备ID，并和设备池此设备类别进行比较
		Cursor cursor=DataSupport.findBySQL(
    			"select * from RelatedDevice where scene_id=='"+mScene.getId()+"' order by sortNum asc");
    	cursor.moveToFirst();
    	// With no rows, moveToFirst fails, and the count test keeps the do-while from reading an
    	// empty cursor.
    	if(cursor.getCount()>0){
    		int deviceid=cursor.getColumnIndex("device_id");
    		do {
        		int ID=Integer.parseInt(cursor.getString(deviceid));
				deviceIDs.add(ID);
            }while(cursor.moveToNext());
    	}
    	cursor.close();
		for(int j=0;j<deviceIDs.size();j++){
			for(int k=0;k<mdevs.size();k++){
				if(deviceIDs.get(j).intValue()==mdevs.get(k).getId()){
					mdevs.get(k).setChecked(false);
					showDevice.add(mdevs.get(k));
					break;
				}
			}
    	}
	    if(showDevice.size()>0)nocontent.setVisibility(View.GONE);
		else nocontent.setVisibility(View.VISIBLE);
		adapter=new RelationAdapter(this, showDevice,edit);
		adapter.setHandler(this);
		adapter.setOnSlideActionListioner(this);
		listView.setAdapter(adapter);
	}
	
	/**
	 * Sends the scene, the device list (null when only requesting the relations) and the order
	 * name to IotService as one relation intent.
	 */
	private void SendRelation(ArrayList<Device> devices,String OrderName){
		Intent iotService=new Intent(RelationActivity.this,IotService.class);
		iotService.setAction("cn.fennenia.iot.relation");
		iotService.putExtra("scene", mScene);
		iotService.putParcelableArrayListExtra("re_devices", devices);
		iotService.putExtra("ordername", OrderName);
		startService(iotService);
		
	}
}
