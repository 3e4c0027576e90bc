/*
 * Shows the current controller's devices of types 8 and 12 in a slide-to-edit list, with a second
 * tab listing the devices reported as hidden. Work goes out as IotService requests, and replies
 * come back as local broadcasts that onMessage dispatches by action and msgid. Device replies are
 * written to SqlManager and then reloaded by getSqlData. Hide-tab replies rebuild hideDevices in
 * place. showType decides which list is in the adapter, whether sliding offers edit, and what a
 * row tap does. editPosition ties a hide-tab tap to the popup, the delete confirmation and the row
 * removed on a successful reply.
 */
package cn.fennenia.iot.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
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

/***
 * 设备管理页面
 */
public class ManagementActivity extends BaseActivity implements
		ListViewonSingleTapUpListenner, OnSlideActionListioner,View.OnClickListener,
		IBroadcastHandler, android.widget.AdapterView.OnItemClickListener,AbsListView.OnScrollListener {

	/**
	 * Holds the "gsiot_setting" preferences; its "cfg" string is compared with the cfg of each
	 * change broadcast to decide whether to refetch the device list.
	 */
	private SharedPreferences gsSetting;
	private TextView title,add;
	private TextView back,nocontent;
	private LinearLayout tabMenu,ll_show_selected,ll_hide_selected;
	private SingleDelSlideListView listView;
	private ManagementAdapter adapter;
	private MessageReceiver receiver;
	/**
	 * Built by getSqlData: null until the first call, then cleared and refilled in place. Show-tab
	 * positions in onEdit and onItemClick index into it.
	 */
	private List<Device> devs = null;
	private Controller controller;
	private CustomDialog customdialog;
	/**
	 * True from onPause until onResume; while true, an sso broadcast does not show the dialog.
	 */
	private boolean pause=false;
	/**
	 * Read from the "tag" extra; the value "study" shows the add button and registers this
	 * activity with ActivitysManager. It is also forwarded to ChildDeviceActivity.
	 */
	private String TAG="";
	/**
	 * Defaults to 1; the value 4 makes getSqlData drop type 12 devices. It is forwarded to the add
	 * and child screens.
	 */
	private int studyType=1;
	private IotSd sd;
	private int sc;
	private TextView show,hide;
	/**
	 * showType is either "show" or "hide". jid is taken from the controller in getSqlData and sent
	 * with every getdevices request.
	 */
	private String showType="show",jid;
	/**
	 * Refilled from each getHide reply, skipping objects of type 6; rows in the hide tab index
	 * into it.
	 */
	private List<Device> hideDevices=new ArrayList<Device>();
	/**
	 * True for the user's own controller (append 0), or once the authority reply grants "al" for
	 * both D and M; it is passed to EditDeviceActivity.
	 */
	private boolean canSetShowHide=false;
	/**
	 * position and scrolledY are recorded whenever scrolling stops, and restored in onResume and
	 * after each show-tab rebuild.
	 */
	private int position;
	private int scrolledY;
	private DeviceDeleteDialog dialog;
	/**
	 * Index of the hide-tab row last tapped. It is read when the popup buttons or the delete
	 * confirmation fire, and again when a successful setShow or delete reply removes that row.
	 */
	private int editPosition;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.layout_triggers);
		super.onCreate(savedInstanceState);
		gsSetting = getSharedPreferences("gsiot_setting", MODE_PRIVATE);
		TAG=getIntent().getStringExtra("tag");
		studyType=getIntent().getIntExtra("studyType",1);
		controller = SqlManager.getcontroller();
		// Views must exist before the visibility changes below and before getSqlData, which
		// touches nocontent and listView.
		initViews();
		
		// 记录该activity
		if(TAG.equals("study"))
		{
			add.setVisibility(View.VISIBLE);
			ActivitysManager.addActivity(this);
		}
		sd=getIntent().getParcelableExtra("sd");
		sc=getIntent().getIntExtra("sc",1);
		title.setText(R.string.menu4);

		// 注册广播接收者
		receiver = new MessageReceiver(this);
		// The receiver hands each matching broadcast to onMessage. It is registered before any
		// IotService request so the replies are not missed, and unregistered in onDestroy.
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.fennenia.iot.getdevices");
		filter.addAction("cn.fennenia.iot.result");
		filter.addAction("cn.fennenia.iot.change");
		filter.addAction("cn.fennenia.iot.sso");
		filter.addAction("cn.fennenia.iot.userauthority");
		filter.addAction("cn.fennenia.iot.showhide");
		localBroadcastManager.registerReceiver(receiver, filter);

		// For a shared controller the edit tabs stay hidden until the getsimple authority reply,
		// handled in onMessage, grants full rights.
		if(controller.getAppend()==0){//自己的设备
			tabMenu.setVisibility(View.VISIBLE);
			canSetShowHide=true;
		}else{//共享设备
			canSetShowHide=false;
			tabMenu.setVisibility(View.GONE);
			Intent iotService = new Intent(this, IotService.class);
			iotService.setAction("cn.fennenia.iot.userauthority");
			iotService.putExtra("userjid", base_appInfo.getUsername());
			iotService.putExtra("method", "getsimple");
			iotService.putExtra("commandid", "getSelfInfo");
			startService(iotService);
		}

		getSqlData();
		if (nocontent.getVisibility() == View.VISIBLE && devs.size() > 0) {
			nocontent.setVisibility(View.GONE);
		}
		
		// The change reply reaches the "cn.fennenia.iot.change" branch of onMessage, which
		// refetches the list only when its cfg differs from the stored one.
		Intent iotService = new Intent(this, IotService.class);
		iotService.setAction("cn.fennenia.iot.change");
		iotService.putExtra("ordername", "management_equipmentchange");
		startService(iotService);
	}

	// 释放Broadcast Receiver
	@Override
	protected void onDestroy() {
		// Nulling the field after unregistering makes a repeated call do nothing.
		if (receiver != null) {
			localBroadcastManager.unregisterReceiver(receiver);
			receiver = null;
		}
		super.onDestroy();
	}


	// 初始化View
	private void initViews() {
		listView = (SingleDelSlideListView) findViewById(R.id.list);
		back = (TextView) findViewById(R.id.back);
		add=(TextView) findViewById(R.id.add);
		nocontent = (TextView) findViewById(R.id.nocontent);
		listView.setSingleTapUpListenner(this);
		listView.setDeleteListioner(this);
		title = (TextView) findViewById(R.id.title);
		tabMenu = (LinearLayout) findViewById(R.id.tabMenu);

		ll_show_selected=(LinearLayout)findViewById(R.id.ll_show_bottom_view);
		ll_hide_selected=(LinearLayout)findViewById(R.id.ll_hide_bottom_view);
		show = (TextView) findViewById(R.id.showTrigger);
		hide = (TextView) findViewById(R.id.hideTrigger);

		back.setOnClickListener(this);
		add.setOnClickListener(this);
		show.setOnClickListener(this);
		hide.setOnClickListener(this);
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(this);
	}

	// 点击事件处理
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.add:
			Intent intent=new Intent(this,RemoteStudyAddActivity.class);
			intent.putExtra("sd", sd);
			intent.putExtra("sc", sc);
			intent.putExtra("studyType",studyType);
			startActivity(intent);
			break;
		//总提示的Dialog消息
			case R.id.btn_ok:
				gssetting.edit().putBoolean("safetoexit", true).commit();
				if(customdialog.getMessage()==R.string.loggedinother)
					GSUtil.moveLoginInfo(base_appInfo.getUsername());
				Intent loginintent = new Intent();
				loginintent.setClass(this, LoginActivity.class);
				startActivity(loginintent);
				ActivitysManager.removeAllActivity();
				customdialog.dismiss();
				finish();
				break;
		// Redraws at once from the local database, then asks the service for a fresh list; that
		// reply goes through the getdevices branch and calls getSqlData again.
		case R.id.showTrigger:
			ll_hide_selected.setVisibility(View.GONE);
			ll_show_selected.setVisibility(View.VISIBLE);
			show.setTextColor(getResources().getColor(R.color.textcolor_blue));
			hide.setTextColor(getResources().getColor(R.color.black));
			showType="show";
			getSqlData();

			Intent iotService = new Intent(this, IotService.class);
			iotService.setAction("cn.fennenia.iot.getdevices");
			iotService.putExtra("jid", jid);
			iotService.putExtra("commandid", "getiotlist_management");
			startService(iotService);
			break;
		case R.id.hideTrigger:
			ll_hide_selected.setVisibility(View.VISIBLE);
			ll_show_selected.setVisibility(View.GONE);
			hide.setTextColor(getResources().getColor(R.color.textcolor_blue));
			show.setTextColor(getResources().getColor(R.color.black));
			showType="hide";
			// The cached hidden list is shown first; the getHide reply refills hideDevices and
			// notifies this adapter.
			if (hideDevices.size() == 0) {
				nocontent.setVisibility(View.VISIBLE);
			} else {
				nocontent.setVisibility(View.GONE);
			}
			adapter = new ManagementAdapter(this,null,null,hideDevices,"manager");
			listView.setAdapter(adapter);

			Intent service=new Intent(this,IotService.class);
			service.setAction("cn.fennenia.iot.showhide");
			service.putExtra("orderName","getHide");
			startService(service);
			break;
		default:
			break;
		}
	}

	@Override
	public boolean isCandelete(int position) {
		boolean flag;
		// Only show-tab rows allow the slide action; hide-tab rows are edited through the popup
		// from onItemClick instead.
		if(showType.equals("hide")){
			flag=false;
		}else {
			flag = true;
		}
		return flag;
	}

	@Override
	public void onDelete(int ID) {

	}

	@Override
	public void onEdit(int ID)
	{
		Intent editintent =new Intent(ManagementActivity.this,EditDeviceActivity.class);
		// ID is an index into devs. The result is handled in onActivityResult by resultCode alone,
		// so the request code 11 is not checked there.
		editintent.putExtra("device", devs.get(ID));
		editintent.putExtra("setVisbility", canSetShowHide);
		startActivityForResult(editintent,11);
		listView.deleteItem();
	}

	@Override
	public void onBack() {

	}

	// ListView单击事件
	@Override
	public void onSingleTapUp() {

	}

	// 消息观察者
	@Override
	public void onMessage(Intent intent) {
		String action = intent.getAction();
		// The sso branch does not return, so the intent still goes through the msgid check below.
		// The dialog is built only once, so a later sso intent with other resources reshows the
		// first title and message.
		if (action.equals("cn.fennenia.iot.sso")) {
			ActivitysManager.addActivity(this);
			// 仅当前界面未暂停时才弹出对话框
		   if (!pause) {
				int title_resid = intent.getIntExtra("dialog_title", 0);
				if (title_resid == 0)
					title_resid = R.string.hints;
				int msg_resid = intent.getIntExtra("dialog_msg", 0);
				if (msg_resid == 0)
					msg_resid = R.string.loggedinother;
				// 若dialog为空则创建dialog
				if (customdialog == null) {
					customdialog = new CustomDialog(this, title_resid, msg_resid, this);
					customdialog.setCancelable(false);
				}
				customdialog.show();
			}
		}
		String msgid = intent.getStringExtra("msgid");
		// 判断消息是否是这个activity的消息
	if (msgid==null||msgid.startsWith("edit")||msgid.startsWith("study"))
			return;

		// 获取所有设备返回
		if (action.equals("cn.fennenia.iot.getdevices")) {
			ArrayList<IotDevice> devices = intent.getParcelableArrayListExtra("devicelist");
			List<Integer> types = new ArrayList<Integer>();
			// These five type codes go to SqlManager.updateDevices with the received list;
			// getSqlData then rebuilds the screen from the updated database.
			types.add(12);
			types.add(6);
			types.add(10);
			types.add(7);
			types.add(8);
			SqlManager.updateDevices(devices, types,
					SqlManager.getcontroller());
			getSqlData();

			// 错误结果返回
		} else if (action.equals("cn.fennenia.iot.result")) {
			IotResult result = intent.getParcelableExtra("result");
			int code = result.code();

			// Only code -5 is acted on: it shows the no-permission text and empties the shown
			// list. Any other result code is ignored here.
			if (code == -5) {
				nocontent.setText(R.string.tip_nouserpermission);
				nocontent.setVisibility(View.VISIBLE);
				devs.clear();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

			// 总推送变更
		} else if (action.equals("cn.fennenia.iot.change")) {
			IotChange change = intent.getParcelableExtra("change");
			String cfg = gsSetting.getString("cfg", "");
			// With nothing stored, cfg is "", so any non-empty cfg in a change broadcast triggers
			// a refetch.
			if (!change.getCfg().equals(cfg)) {
				Intent iotService = new Intent(this, IotService.class);
				iotService.setAction("cn.fennenia.iot.getdevices");
				iotService.putExtra("jid", jid);
				iotService.putExtra("commandid", "getiotlist_management");
				startService(iotService);
			}
		}else if("cn.fennenia.iot.showhide".equals(action)){
			IotShowHide showHide=intent.getParcelableExtra("showHide");
			// Replies are told apart by the same words used in the orderName strings sent from
			// this screen: getHide, setShow and delete.
			if(msgid.contains("getHide")){
				List<IotObj> objects=showHide.getObjectList().getObjs();
				hideDevices.clear();
				for(int i=0;i<objects.size();i++){
					Device device=new Device();
					device.setDevid(objects.get(i).getDid());
					device.setType(objects.get(i).getDtp());
					device.setName(objects.get(i).getName());
					if(device.getType()!=6){
						hideDevices.add(device);
					}
				}

				if (hideDevices.size() == 0) {
					nocontent.setVisibility(View.VISIBLE);
				} else {
					nocontent.setVisibility(View.GONE);
				}
				adapter.notifyDataSetChanged();
			}else if((msgid.contains("setShow")||msgid.contains("delete"))&&showHide.getResult() == 1){
				// Only result 1 removes a row. For example, with three hidden devices and
				// editPosition 1, the list drops to two. The device list is then refetched so the
				// show tab reflects the change.
				hideDevices.remove(editPosition);
				if (hideDevices.size() == 0) {
					nocontent.setVisibility(View.VISIBLE);
				} else {
					nocontent.setVisibility(View.GONE);
				}
				adapter.notifyDataSetChanged();

				Intent iotService = new Intent(this, IotService.class);
				iotService.setAction("cn.fennenia.iot.getdevices");
				iotService.putExtra("jid", jid);
				iotService.putExtra("commandid", "getiotlist_management");
				startService(iotService);
			}else {
				// This branch also catches setShow and delete replies whose result is not 1. -35
				// and -34 get fixed messages, and any other code is shown as a number.
				if (showHide.getResult() == -35) {
					GSUtil.showToast(this, "是预设配置，不能删除", 0, 2, 1);
				} else if (showHide.getResult() == -34) {
					GSUtil.showToast(this, "还有子单元,不能删除", 0, 2, 1);
				} else {
					GSUtil.showToast(this, "操作失败，错误码:" + showHide.getResult(), 0, 2, 1);
				}
			}
		}else if("cn.fennenia.iot.userauthority".equals(action)){
			IotUserAuthority userAuthority=intent.getParcelableExtra("authority");
			if(userAuthority.users().size()>0){
				IotUser iotUser=userAuthority.users().get(0);
				// Only the first user entry is checked, and both D and M must equal "al" before
				// the tabs are enabled.
				if(iotUser.getD().equals("al")&&iotUser.getM().equals("al")){
					canSetShowHide=true;
					tabMenu.setVisibility(View.VISIBLE);
				}
			}
		}
	}
// 设备管理的ListView点击事件
	@Override
	public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
		if(showType.equals("show")){
			Intent childintent =new Intent(ManagementActivity.this,ChildDeviceActivity.class);
			childintent.putExtra("device", devs.get(position));
			childintent.putExtra("sd", sd);
			childintent.putExtra("sc", sc);
			childintent.putExtra("tag", TAG);
			childintent.putExtra("studyType",studyType);
			startActivity(childintent);
		}else {
			// Remembers the tapped row for the popup and its follow-up reply. Gravity 81 is
			// Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, so the popup sits at the bottom centre
			// of R.id.main.
			editPosition=position;
			dialog = new DeviceDeleteDialog(this, dialogOnClick,"编辑设备");
			dialog.showAtLocation(findViewById(R.id.main), 81, 0,0);
		}
	}

	/**
	 * Asks for confirmation before a hidden device is deleted. The positive button sends
	 * "delete_<type>_<devid>" for the row at editPosition as read at click time; the reply is
	 * handled in the showhide branch of onMessage.
	 */
	private void showNormalDialog(String deviceName){
		AlertDialog.Builder normalDialog = new AlertDialog.Builder(this);
		normalDialog.setTitle("提示");
		normalDialog.setMessage("确认删除\""+deviceName+"\"吗？");
		normalDialog.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent service=new Intent(ManagementActivity.this,IotService.class);
						service.setAction("cn.fennenia.iot.showhide");
						service.putExtra("orderName","delete_"+hideDevices.get(editPosition).getType()+"_"+hideDevices.get(editPosition).getDevid());
						startService(service);
					}
				});
		normalDialog.setNegativeButton("关闭",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		// 显示
		normalDialog.show();
	}

	/**
	 * Handles the two popup buttons for the selected hidden device. deleteDevice opens the
	 * confirmation, and hideDevice sends a "setShow_<type>_<devid>" order; either way the popup is
	 * dismissed.
	 */
	private View.OnClickListener dialogOnClick=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()){
				case R.id.deleteDevice:
					showNormalDialog(hideDevices.get(editPosition).getName());
					dialog.dismiss();
					break;
				case R.id.hideDevice:
					Intent service=new Intent(ManagementActivity.this,IotService.class);
					service.setAction("cn.fennenia.iot.showhide");
					service.putExtra("orderName","setShow_"+hideDevices.get(editPosition).getType()+"_"+hideDevices.get(editPosition).getDevid());
					startService(service);
					dialog.dismiss();
					break;
				default:
					break;
			}
		}
	};

	@Override
	protected void onResume() {
		pause=false;
		super.onResume();
		// Brings the list back to the row and offset saved by onScrollStateChanged.
		listView.setSelectionFromTop(position, scrolledY);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode 101 reloads from the local database, and 102 refetches from the service; any
		// other result does nothing.
		if(resultCode==101){
			getSqlData();
		}else if(resultCode==102){
			Intent iotService = new Intent(this, IotService.class);
			iotService.setAction("cn.fennenia.iot.getdevices");
			iotService.putExtra("jid", jid);
			iotService.putExtra("commandid", "getiotlist_management");
			startService(iotService);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Saves the first visible row and its top offset; the offset is 0 when the list has no
		// child views.
		if (scrollState == SCROLL_STATE_IDLE) {
			position = view.getFirstVisiblePosition();
			View v = view.getChildAt(0);
			scrolledY = (v == null) ? 0 : v.getTop();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

	}

	/**
	 * Rebuilds devs from the database controller, keeping only types 8 and 12. For example, stored
	 * types [8, 12, 6] give [8, 12], or [8] when studyType is 4. In the hide tab the adapter is
	 * left untouched. After the rebuild, a getdeviceinfo request is sent for each kept device that
	 * has no units.
	 */
	private void getSqlData(){
		if(devs!=null){
			devs.clear();
		}else{
			devs=new ArrayList<Device>();
		}
		Controller controller = SqlManager.getcontroller();
		jid=controller.getJid();
		List<Device> devices = controller.getDevices();

		// When the show tab has no devices, the method returns early, so the old adapter stays in
		// place and no unit requests are sent.
		if (devices.size() == 0&&showType.equals("show")) {
			nocontent.setVisibility(View.VISIBLE);
			return;
		}
		if(showType.equals("show"))nocontent.setVisibility(View.GONE);

		for (int i = 0; i < devices.size(); i++) {
			if (devices.get(i).getType() == 8 || devices.get(i).getType() == 12) {
				devs.add(devices.get(i));
			}
		}
		if(studyType==4){
			// Walking backwards keeps the not-yet-visited indices valid as items are removed.
			for (int i = devs.size() -1 ; i >= 0; i--) {
				if (devs.get(i).getType() == 12) {
					devs.remove(i);
				}
			}
		}
		if(showType.equals("show")){
			adapter = new ManagementAdapter(this,null,null,devs,"manager");
			listView.setAdapter(adapter);
			adapter.setOnSlideActionListioner(this);
			listView.setSelectionFromTop(position, scrolledY);
		}
		for (int i = 0; i < devs.size(); i++) {
			if (devs.get(i).getUnits().size() == 0) {
				Intent iotService = new Intent(this, IotService.class);
				iotService.setAction("cn.fennenia.iot.getdeviceinfo");
				iotService.putExtra("type", devs.get(i).getType());
				iotService.putExtra("id", devs.get(i).getDevid());
				iotService.putExtra("commandid", "getunits");
				startService(iotService);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Set only after super.onPause() has run, so sso dialogs are suppressed from this point
		// until onResume.
		pause=true;
	}

}
