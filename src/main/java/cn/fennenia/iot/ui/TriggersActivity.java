/*
 * Shows the controller's type-6 devices (triggers) in a slide list, with a tab for shown devices
 * and a tab for hidden ones. Requests go out as startService intents to IotService. Replies come
 * back as local broadcasts to a MessageReceiver, which hands them to onMessage. getSqlData
 * rebuilds the shown list from the controller stored by SqlManager, while the hidden list is
 * filled from "getHide" replies. Taps on hidden items record editPosition, which both the
 * follow-up order and its reply rely on.
 */
package cn.fennenia.iot.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.adapter.ManagementAdapter;
import cn.fennenia.iot.handler.IBroadcastHandler;
import cn.fennenia.iot.handler.ListViewonSingleTapUpListenner;
import cn.fennenia.iot.handler.OnSlideActionListioner;
import cn.fennenia.iot.model.Controller;
import cn.fennenia.iot.model.ControllerFun;
import cn.fennenia.iot.model.Device;
import cn.fennenia.iot.receiver.MessageReceiver;
import cn.fennenia.iot.service.IotService;
import cn.fennenia.iot.system.ActivitysManager;
import cn.fennenia.iot.util.GSUtil;
import cn.fennenia.iot.util.SqlManager;
import cn.fennenia.iot.widgets.CustomDialog;
import cn.fennenia.iot.widgets.DeviceDeleteDialog;
import cn.fennenia.iot.widgets.SingleDelSlideListView;
import cn.fennenia.iot.xmpp.IotChange;
import cn.fennenia.iot.xmpp.IotDevice;
import cn.fennenia.iot.xmpp.IotObj;
import cn.fennenia.iot.xmpp.IotResult;
import cn.fennenia.iot.xmpp.IotSd;
import cn.fennenia.iot.xmpp.IotShowHide;
import cn.fennenia.iot.xmpp.IotUser;
import cn.fennenia.iot.xmpp.IotUserAuthority;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own listener for list slides, clicks, item taps, scrolling and broadcasts, so all
 * callbacks share one set of fields; showType decides which of the two lists they act on.
 */
public class TriggersActivity extends BaseActivity implements ListViewonSingleTapUpListenner,OnSlideActionListioner,View.OnClickListener,IBroadcastHandler,AdapterView.OnItemClickListener,AbsListView.OnScrollListener{

	private SingleDelSlideListView listView;
	private TextView add;
	private TextView back;
	private TextView title;
	private TextView nocontent;
	private ManagementAdapter adapter;
	/**
	 * Filled by getSqlData with devices of type 6; once created it is cleared and refilled rather
	 * than replaced, and onEdit and shown-tab taps index into it by list position.
	 */
	private List<Device> triggers =null;
	private CustomDialog customdialog;
	/**
	 * True between onPause and onResume; onMessage checks it so the sign-out dialog is not shown
	 * while this screen is in the background.
	 */
	private boolean pause=false;
	/**
	 * Holds the "tag" intent extra; the value "study" routes the add button and item taps to
	 * RemoteStudyAddActivity.
	 */
	private String TAG="";
	private MessageReceiver receiver;
	private IotSd sd;
	private int sc;
	private int studyType=1;
	private SharedPreferences gsSetting;
	/**
	 * Refreshed from the stored controller on every getSqlData call and sent with each device-list
	 * request.
	 */
	private String jid;

	private LinearLayout tabMenu;
	private TextView show;
	private TextView hide;

	private String showType="show";
	/**
	 * Starts empty, so the hide tab shows the empty notice until the first "getHide" reply refills
	 * this same list object.
	 */
	private List<Device> hideDevices=new ArrayList<Device>();
	/**
	 * Together with scrolledY, saved when scrolling stops and restored in onResume.
	 */
	private int position;
	private int scrolledY;
	private DeviceDeleteDialog dialog;

	private boolean canSetShowHide=false;
	private Controller controller;
	/**
	 * Index into hideDevices of the item last tapped on the hide tab; the dialog buttons and the
	 * later setShow/delete reply all use it, so it must still point at the same item when the
	 * reply arrives.
	 */
	private int editPosition;

	private LinearLayout ll_hide_selected,ll_show_selected;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.layout_triggers);
		super.onCreate(savedInstanceState);
		gsSetting=getSharedPreferences("gsiot_setting", MODE_PRIVATE);
		controller= SqlManager.getcontroller();
		// Must run before any view field is used, including add, tabMenu and the nocontent view
		// that getSqlData updates.
		initViews();
		title.setText(R.string.triggermanage);
		TAG=getIntent().getStringExtra("tag");
		studyType=getIntent().getIntExtra("studyType", 1);
		// Outside study mode the add button appears only when the controller lists the
		// "TrigAlmInt" function, and its label becomes the exact text onClick compares against to
		// open the interval screen.
		if(!"study".equals(TAG)){
			List<ControllerFun> funs=controller.getFuns();
			boolean showButton=false;
			for(int i=0;i<funs.size();i++){
				if(funs.get(i).getFunName().equals("TrigAlmInt")){
					showButton=true;
					break;
				}
			}
			if(showButton){
				add.setText("间隔");
				add.setVisibility(View.VISIBLE);
			}
		}else{
			add.setVisibility(View.VISIBLE);
			ActivitysManager.addActivity(this);
		}
		sd=getIntent().getParcelableExtra("sd");
		sc=getIntent().getIntExtra("sc", 1);
		// The filter must cover every action onMessage handles; a reply whose action is not listed
		// never reaches this screen. It is unregistered in onDestroy.
		receiver=new MessageReceiver(this);
		IntentFilter filter=new IntentFilter();
		filter.addAction("cn.fennenia.iot.getdevices");
		filter.addAction("cn.fennenia.iot.result");
		filter.addAction("cn.fennenia.iot.change");
		filter.addAction("cn.fennenia.iot.error");
		filter.addAction("cn.fennenia.iot.showhide");
		filter.addAction("cn.fennenia.iot.userauthority");
		filter.addAction("cn.fennenia.iot.sso");
		localBroadcastManager.registerReceiver(receiver, filter);
		// An append value of 0 enables show/hide editing right away; any other value keeps it off
		// until a userauthority reply grants full rights in onMessage.
		if(controller.getAppend()==0){
			tabMenu.setVisibility(View.VISIBLE);
			canSetShowHide=true;//本人创建该控制器，可以显示和隐藏
		}else{
			canSetShowHide=false;//授权的控制器，不显示不隐藏
			tabMenu.setVisibility(View.GONE);
			Intent iotService = new Intent(this, IotService.class);
			iotService.setAction("cn.fennenia.iot.userauthority");
			iotService.putExtra("userjid",base_appInfo.getUsername());
			iotService.putExtra("method", "getsimple");
			iotService.putExtra("commandid","getSelfInfo");
			startService(iotService);
		}
		// Fills the list from stored data first, then asks for a change notice; if its cfg differs
		// from the stored one, onMessage requests a fresh device list.
		getSqlData();
		Intent iotService = new Intent(this, IotService.class);
		iotService.setAction("cn.fennenia.iot.change");
		iotService.putExtra("ordername", "management_equipmentchange");
		startService(iotService);
	}

	@Override
	protected void onDestroy() {
		// Clearing the field after unregistering means a repeated call skips this block.
		if(receiver!=null){
			localBroadcastManager.unregisterReceiver(receiver);
			receiver=null;
		}
		ActivitysManager.removeActivity(this);
		super.onDestroy();
	}

	private void initViews(){
		listView=(SingleDelSlideListView) findViewById(R.id.list);
		back=(TextView) findViewById(R.id.back);
		add=(TextView)findViewById(R.id.add);
		nocontent=(TextView)findViewById(R.id.nocontent);
		listView.setSingleTapUpListenner(this);
		listView.setDeleteListioner(this);
		title=(TextView)findViewById(R.id.title);
		tabMenu=(LinearLayout)findViewById(R.id.tabMenu);
		ll_hide_selected=(LinearLayout) findViewById(R.id.ll_hide_bottom_view);
		ll_show_selected=(LinearLayout) findViewById(R.id.ll_show_bottom_view);
		show=(TextView)findViewById(R.id.showTrigger);
		hide=(TextView)findViewById(R.id.hideTrigger);
		back.setOnClickListener(this);
		add.setOnClickListener(this);
		show.setOnClickListener(this);
		hide.setOnClickListener(this);
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(this);
	}

	@Override
	public void onClick(View v){
		switch(v.getId()){
		case R.id.back:
			finish();
			break;
		case R.id.add:
			Intent intent;
			// The label set in onCreate picks the target: the interval screen, or the study screen
			// with the sd, sc and studyType values received by this activity.
			if(add.getText().equals("间隔")){
				intent = new Intent(this, TriggerIntervalActivity.class);
			}else{
				 intent = new Intent(this, RemoteStudyAddActivity.class);
				 intent.putExtra("sd", sd);
				 intent.putExtra("sc", sc);
				 intent.putExtra("studyType", studyType);
			}
			startActivity(intent);
			break;
		// Sent by the CustomDialog built in onMessage, which receives this activity as its click
		// listener; the saved login is cleared only for the logged-in-elsewhere message, then the
		// activity stack is cleared and login opens.
		case R.id.btn_ok:
			gssetting.edit().putBoolean("safetoexit", true).commit();
			if(customdialog.getMessage()==R.string.loggedinother){//被踢出
				GSUtil.moveLoginInfo(base_appInfo.getUsername());
			}
			Intent loginintent=new Intent();
			loginintent.setClass(this, LoginActivity.class);
			startActivity(loginintent);
			ActivitysManager.removeAllActivity();
			customdialog.dismiss();
			finish();
			break;
		case R.id.showTrigger:
			ll_show_selected.setVisibility(View.VISIBLE);
			ll_hide_selected.setVisibility(View.GONE);
			show.setTextColor(getResources().getColor(R.color.textcolor_blue));
			hide.setTextColor(getResources().getColor(R.color.black));
			showType="show";
			// Shows the stored list at once, then asks for a fresh device list whose reply updates
			// storage and calls getSqlData again.
			getSqlData();
			Intent iotService = new Intent(this, IotService.class);
			iotService.setAction("cn.fennenia.iot.getdevices");
			iotService.putExtra("jid",jid);
			iotService.putExtra("commandid","getiotlist_management");
			startService(iotService);
			break;
		case R.id.hideTrigger:
			ll_show_selected.setVisibility(View.GONE);
			ll_hide_selected.setVisibility(View.VISIBLE);
			hide.setTextColor(getResources().getColor(R.color.textcolor_blue));
			show.setTextColor(getResources().getColor(R.color.black));
			showType="hide";
			if(hideDevices.size()==0){
				nocontent.setVisibility(View.VISIBLE);
			}else{
				nocontent.setVisibility(View.GONE);
			}
			// Shows hideDevices as it stands and then requests a new hidden list; the reply
			// refills this same list and notifies the adapter set here, which gets no slide
			// listener.
			adapter=new ManagementAdapter(this, hideDevices,null,null,"trigger");
			listView.setAdapter(adapter);
			Intent service=new Intent(this,IotService.class);
			service.setAction("cn.fennenia.iot.showhide");
			service.putExtra("orderName", "getHide_6");
			startService(service);
			break;
		}
	}

	@Override
	public boolean isCandelete(int position) {
		// Sliding actions are allowed only on the shown list.
		if(showType.equals("hide")){
			return false;
		}else{
			return true;
		}
	}

	@Override
	public void onDelete(int ID) {
	}

	@Override
	public void onEdit(int ID) {
		Intent editintent=new Intent(this,EditDeviceActivity.class);
		// ID is a position in triggers; onActivityResult reloads local data on result 101 and
		// requests a device list on result 102.
		editintent.putExtra("device", triggers.get(ID));
		editintent.putExtra("setVisbility",canSetShowHide);
		startActivityForResult(editintent,11);
		listView.deleteItem();
	}

	@Override
	public void onBack() {
	}

	@Override
	public void onSingleTapUp() {
	}

	@Override
	public void onMessage(Intent intent) {
		String action=intent.getAction();
		// After handling the sso notice, execution continues to the msgid check instead of
		// returning. A missing or 0 title or message extra falls back to a default string. The
		// dialog is built once and reused.
		if(action.equals("cn.fennenia.iot.sso")){
			ActivitysManager.addActivity(this);
			if(!pause){
				int title_resid=intent.getIntExtra("dialog_title", 0);
				if(title_resid==0){
					title_resid=R.string.hints;
				}
				int msg_resid=intent.getIntExtra("dialog_msg", 0);
				if(msg_resid==0){
					msg_resid=R.string.loggedinother;
				}
				if(customdialog==null){
					customdialog=new CustomDialog(this,title_resid,msg_resid,this);
					customdialog.setCancelable(false);
				}
				customdialog.show();
			}
		}
		// Replies with no msgid, or with one starting "edit" or "study", are dropped before any
		// branch below runs.
		String msgid=intent.getStringExtra("msgid");
		if(msgid==null||msgid.startsWith("edit")||msgid.startsWith("study")){
			return;
		}
		if(action.equals("cn.fennenia.iot.getdevices")){
			ArrayList<IotDevice> devices=intent.getParcelableArrayListExtra("devicelist");
			// These types go to SqlManager.updateDevices together with the received list, but this
			// screen then shows only type 6 from the updated store.
			List<Integer> types=new ArrayList<Integer>();
			types.add(12);
			types.add(6);
			types.add(10);
			types.add(7);
			types.add(8);
			SqlManager.updateDevices(devices, types,SqlManager.getcontroller());
			getSqlData();
		}else if(action.equals("cn.fennenia.iot.result")){
			IotResult rs=intent.getParcelableExtra("result");
			int code=rs.code();
			// Code -5 empties the shown list and changes the empty notice to the no-permission
			// message.
			if(code==-5){
				nocontent.setText(R.string.tip_nouserpermission);
				nocontent.setVisibility(View.VISIBLE);
				triggers.clear();
				adapter.notifyDataSetChanged();
			}
		}else if(action.equals("cn.fennenia.iot.change")){
			IotChange change=intent.getParcelableExtra("change");
			String cfg=gsSetting.getString("cfg","");
			// The stored "cfg" defaults to an empty string; any mismatch triggers a device-list
			// request whose reply is handled above.
			if(!change.getCfg().equals(cfg)){
				Intent iotService = new Intent(this, IotService.class);
				iotService.setAction("cn.fennenia.iot.getdevices");
				iotService.putExtra("jid",jid);
				iotService.putExtra("commandid","getiotlist_management");
				startService(iotService);
			}
		}else if(action.equals("cn.fennenia.iot.error")){
			int errorcode=intent.getIntExtra("code", -1);
			if(errorcode==503){
				GSUtil.showToast(getApplicationContext(), "控制器不在线", 0,2,0);
			}
		}else if(action.equals("cn.fennenia.iot.showhide")){
			IotShowHide showHide=intent.getParcelableExtra("showHide");
			// Rebuilds hideDevices from the returned objects, keeping type 6 only. For example,
			// objects of types 6, 7 and 6 give two entries. It then notifies whichever adapter is
			// current.
			if(msgid.contains("getHide")){
				List<IotObj> objects=showHide.getObjectList().getObjs();
				hideDevices.clear();
				for(int i=0;i<objects.size();i++){
					Device device=new Device();
					device.setDevid(objects.get(i).getDid());
					device.setType(objects.get(i).getDtp());
					device.setName(objects.get(i).getName());
					if(device.getType()==6){
						hideDevices.add(device);
					}
				}
				if(hideDevices.size()==0){
					nocontent.setVisibility(View.VISIBLE);
				}else{
					nocontent.setVisibility(View.GONE);
				}
				adapter.notifyDataSetChanged();
			}else if((msgid.contains("setShow")||msgid.contains("delete"))&&showHide.getResult()==1){
				hideDevices.remove(editPosition);
				if(hideDevices.size()==0){
					nocontent.setVisibility(View.VISIBLE);
				}else{
					nocontent.setVisibility(View.GONE);
				}
				adapter.notifyDataSetChanged();
			}else{
				if(showHide.getResult()==-35){
					GSUtil.showToast(this, "是预设配置，不能删除", 0, 2, 1);
				}else if(showHide.getResult()==-34){
					GSUtil.showToast(this, "还有子单元,不能删除", 0, 2, 1);
				}
			}

		}else if("cn.fennenia.iot.userauthority".equals(action)){//用户权限
			IotUserAuthority userAuthority=intent.getParcelableExtra("authority");
			// Only the first user entry is checked; "al" in both fields enables editing and shows
			// the tab menu.
			if(userAuthority.users().size()>0){//该控制器授权中有自己的信息
				IotUser iotUser=userAuthority.users().get(0);
				String d=iotUser.getD();
				String m=iotUser.getM();
				if(d.equals("al")&&m.equals("al")){
					canSetShowHide=true;
					tabMenu.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// On the show tab, a tap opens the study screen or the trigger events screen for
		// triggers.get(position). On the hide tab, it stores the position and opens the bottom
		// dialog.
		if(showType.equals("show")){
			Intent evtIntent=new Intent();
			if(TAG!=null&&TAG.equals("study")){//编辑,设置,创建情景
				evtIntent.setClass(this, RemoteStudyAddActivity.class);
				evtIntent.putExtra("sd", sd);
				evtIntent.putExtra("studyType", studyType);
			}else{//查看触发事件
				evtIntent.setClass(this, DeviceEventsDragActivity.class);
			}
			evtIntent.putExtra("device", triggers.get(position));
			startActivity(evtIntent);
		}else{
			editPosition=position;
			dialog=new DeviceDeleteDialog(this, dialogOnClick, "编辑设备");
			dialog.showAtLocation(findViewById(R.id.main), Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 0);
		}

	}

	/**
	 * Both buttons act on hideDevices.get(editPosition); orders take the form action_type_devid,
	 * so a type-6 device with id 12 gives "setShow_6_12".
	 */
	private View.OnClickListener dialogOnClick=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.hideDevice://显示该隐藏设备
				Intent service=new Intent(TriggersActivity.this,IotService.class);
				service.setAction("cn.fennenia.iot.showhide");
				service.putExtra("orderName", "setShow_"+hideDevices.get(editPosition).getType()
						+"_"+hideDevices.get(editPosition).getDevid());
				startService(service);
				dialog.dismiss();
				break;
			case R.id.deleteDevice:
				showNormalDialog(hideDevices.get(editPosition).getName());
				dialog.dismiss();
				break;
			}

		}
	};
	@Override
	protected void onResume() {
		pause=false;
		super.onResume();
		// Restores the spot saved by onScrollStateChanged; both values are 0 before any scroll has
		// stopped.
		listView.setSelectionFromTop(position, scrolledY);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode==101){
			getSqlData();
		}else if(resultCode==102){
			Intent iotService = new Intent(this, IotService.class);
			iotService.setAction("cn.fennenia.iot.getdevices");
			iotService.putExtra("jid",jid);
			iotService.putExtra("commandid","getiotlist_management");
			startService(iotService);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	    // State 0 is idle. The first visible row and its top offset are kept, with the offset set
	    // to 0 when no child view is laid out.
	    if(scrollState == 0){  
	    	position  = view.getFirstVisiblePosition();  
	        View v = view.getChildAt(0);  
	        scrolledY = (v == null) ? 0 : v.getTop();  
	    } 
	}

	/**
	 * Reads the controller from SqlManager again, so jid and the list follow the latest stored
	 * update. The empty notice always follows triggers, but the adapter is replaced only on the
	 * show tab, so a reload during the hide tab leaves the hidden list on screen.
	 */
	private void getSqlData() {
		if(triggers!=null){
			triggers.clear();
		}else{
			triggers=new ArrayList<Device>();
		}
		Controller controller=SqlManager.getcontroller();
		jid=controller.getJid();
		List<Device> devices=controller.getDevices();
		for(int i=0;i<devices.size();i++){
			if(devices.get(i).getType()==6){
				triggers.add(devices.get(i));
			}
		}
		if(triggers.size()>0){
			nocontent.setVisibility(View.GONE);
		}else{
			nocontent.setVisibility(View.VISIBLE);
		}
		if(showType.equals("show")){
			adapter=new ManagementAdapter(this, triggers,null,null,"trigger");
			listView.setAdapter(adapter);
			adapter.setOnSlideActionListioner(this);
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Read by onMessage to decide whether the sign-out dialog may be shown.
		pause=true;
	}

	private void showNormalDialog(String deviceName){
		AlertDialog.Builder normalDialog = new AlertDialog.Builder(this);
		normalDialog.setTitle("提示");
		normalDialog.setMessage("确认删除\""+deviceName+"\"吗？");
		normalDialog.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Sends a delete order for the item at editPosition; a successful reply removes it
				// through the setShow/delete branch in onMessage.
				Intent service=new Intent(TriggersActivity.this,IotService.class);
				service.setAction("cn.fennenia.iot.showhide");
				service.putExtra("orderName", "delete_"+hideDevices.get(editPosition).getType()
						+"_"+hideDevices.get(editPosition).getDevid());
				startService(service);
			}
		});
		normalDialog.setNegativeButton("关闭", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		normalDialog.show();
	}
}
