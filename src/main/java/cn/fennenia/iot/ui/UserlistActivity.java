/*
 * Shows the controller's users in a slide-to-edit/delete list, sorted by pinyin initial with the
 * guest account moved to the top. Each onResume asks IotService for the authority list under
 * command id "list_userInfo". Replies come back as local broadcasts through MessageReceiver into
 * onMessage, which fills mUsers, converts them with filledData and binds a fresh UsersAdapter.
 * When append is 0 a WebService "DevSubGet" call also fetches empower data for the adapter.
 * Deletion is confirmed in a DeleteDialog: with append 0 the web service unbinds the sub-user
 * first and OnResult then sends the authority delete, otherwise the authority delete is sent
 * directly. removeid and index are list positions shared between these callbacks.
 */
package cn.fennenia.iot.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.TextView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.adapter.UsersAdapter;
import cn.fennenia.iot.handler.IBroadcastHandler;
import cn.fennenia.iot.handler.ListViewonSingleTapUpListenner;
import cn.fennenia.iot.handler.OnDeleteListioner;
import cn.fennenia.iot.handler.OnSlideActionListioner;
import cn.fennenia.iot.model.Controller;
import cn.fennenia.iot.model.User;
import cn.fennenia.iot.receiver.MessageReceiver;
import cn.fennenia.iot.service.IotService;
import cn.fennenia.iot.system.ActivitysManager;
import cn.fennenia.iot.system.CharacterParser;
import cn.fennenia.iot.system.GSEncryptionAndDecryption;
import cn.fennenia.iot.system.IotDeviceManager;
import cn.fennenia.iot.system.UserPinyinComparator;
import cn.fennenia.iot.system.UserSortModel;
import cn.fennenia.iot.system.WebListener;
import cn.fennenia.iot.system.WebService;
import cn.fennenia.iot.util.GSUtil;
import cn.fennenia.iot.util.SqlManager;
import cn.fennenia.iot.widgets.CustomDialog;
import cn.fennenia.iot.widgets.DelSlideListView;
import cn.fennenia.iot.widgets.DeleteDialog;
import cn.fennenia.iot.xmpp.IotResult;
import cn.fennenia.iot.xmpp.IotUser;
import cn.fennenia.iot.xmpp.IotUserAuthority;
import cn.fennenia.iot.xmpp.IotUserDevice;
import cn.fennenia.iot.xmpp.IotUserModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * 用户列表类<br>
 * 用于显示所有用户，并对用户进行删除和修改
 */
public class UserlistActivity extends BaseActivity implements OnItemClickListener,IBroadcastHandler, ListViewonSingleTapUpListenner, OnDeleteListioner, OnSlideActionListioner,
OnScrollListener,WebListener {
	/**添加用户按钮*/
	private TextView add;
	/**返回*/
	private TextView back;
	/**用户列表*/
	private DelSlideListView listView;
	/**
	 * Empty-state text, shown when there is no device list, no users, no permission to list users,
	 * or a 503 error.
	 */
	private TextView nocontent;
	/**
	 * Loading dialog shown in onCreate and dismissed by the first "list" reply handled in
	 * onMessage.
	 */
	private CustomProgressDialog progerss;
	/**
	 * Created only when a controller exists; its replies arrive through the WebListener callbacks
	 * OnWebEmpower and OnResult.
	 */
	private WebService wservice;
	
	/**广播接收器*/
	private MessageReceiver receiver;
	/**列表适配器*/
	private UsersAdapter adapter;
	/**标题*/
	private TextView title;
	/**
	 * 要删除的用户在列表中的位置
	 */
	private int removeid;
	/**删除对话框*/
	private DeleteDialog dialog;
	/**
	 * Controller's user, whose username and stored encrypted password are sent with every web
	 * request.
	 */
	private User modleUser;
	/**用户集合*/
	private List<IotUser> mUsers = null;
	/**  存放经过解析后的数据  */
	private List<UserSortModel> SourceDateList;

	/**
	 * Converts user names to pinyin so filledData can derive sort letters.
	 */
	private CharacterParser characterParser;
	
	/** 根据拼音进行排序 */
	private UserPinyinComparator pinyinComparator;
	/**控制器的append标识,为0时通过web服务管理子用户*/
	private int append;
	/**
	 * Position of the user opened for editing in onEdit, read back in onActivityResult.
	 */
	private int index;
	/**
	 * Scroll position saved when scrolling stops and restored after loaduserView replaces the
	 * adapter.
	 */
	private int mFirstItem = 0;
	private int mFirstItemTop = 0;
	/**
	 * Session-invalid dialog, built once on the first "sso" broadcast and reused after that; its
	 * OK button is handled in onClick under btn_ok.
	 */
	private CustomDialog customdialog;
	private Controller controller;
	/**当前 activity是否处于暂停状态*/
	private boolean pause=false;
	/**用户点击了删除按钮，所以这次消息是删除后的消息*/
	private boolean todelete=false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.layout_users);
		super.onCreate(savedInstanceState);
		characterParser = CharacterParser.getInstance();
		pinyinComparator = new UserPinyinComparator();
		initView();
		controller=SqlManager.getcontroller();
		modleUser=controller != null ? controller.getUser() : null;
		// Without a controller the screen is left bare: no title, web service or progress dialog
		// is set up.
		if (controller != null) {
			append = controller.getAppend();
			title.setText(R.string.menu6);
			wservice=new WebService();
			wservice.setweb(this);
			IotDeviceManager iot=IotDeviceManager.getInstance();
			// Only with a device list is the loading dialog shown and the receiver registered
			// here; onResume registers it only if it is still null, so it is never registered
			// twice.
			if(iot!=null&&iot.getDeviceList()!=null){
				if (progerss == null) {//等待进度条
					progerss = CustomProgressDialog.createDialog(this);
					progerss.setMessage(R.string.loadusers);
					progerss.setCancelable(true);
					progerss.setCanceledOnTouchOutside(true);
					progerss.show();
				}
				receiver = new MessageReceiver(this);
				IntentFilter filter = new IntentFilter();
				filter.addAction("cn.fennenia.iot.result"); 
				filter.addAction("cn.fennenia.iot.authority");
				filter.addAction("cn.fennenia.iot.error");
				filter.addAction("cn.fennenia.iot.sso");
				localBroadcastManager.registerReceiver(receiver,filter);
			}else{
				nocontent.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		add = (TextView) findViewById(R.id.add);
		back = (TextView) findViewById(R.id.back);
		listView = (DelSlideListView) findViewById(R.id.list);
		nocontent = (TextView) findViewById(R.id.nocontent);
		title = (TextView) findViewById(R.id.title);
		add.setOnClickListener(this);
		back.setOnClickListener(this);
		listView.setOnItemClickListener(this);
		listView.setSingleTapUpListenner(this);
		listView.setDeleteListioner(this);
		listView.setOnScrollListener(this);
	}
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch(v.getId()){
			case R.id.back:
				finish();
				break;
			case R.id.add://用于跳转到添加用户界面
				Intent intent = new Intent(this, AddUserActivity.class);
				intent.putExtra("method", "add");
				startActivity(intent);
				break;
			// OK on the session dialog: marks that exiting is allowed, drops saved login info when
			// the message is "logged in elsewhere", opens the login screen and closes every
			// tracked activity.
			case R.id.btn_ok:
				gssetting.edit().putBoolean("safetoexit", true).commit();
				if(customdialog.getMessage()==R.string.loggedinother){
					GSUtil.moveLoginInfo(base_appInfo.getUsername());
				}
				Intent loginintent=new Intent();
				loginintent.setClass(this, LoginActivity.class);
				startActivity(loginintent);
				ActivitysManager.removeAllActivity();
				customdialog.dismiss();
				finish();
				break;
		}
	}
	@Override
	public boolean isCandelete(int position) {
		return true;
	}
	@Override
	public void onDelete(int ID) {
		// removeid records which row the confirmation refers to; it is read when pop_delete is
		// pressed and again when the delete result arrives.
		dialog =new DeleteDialog(this,OnClick,R.string.delete_dialog_msg);
		dialog.showAtLocation(findViewById(R.id.main),Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		removeid=ID;
	}

	@Override
	public void onEdit(int ID) {
		index=ID;
		UserSortModel sortuser=(UserSortModel)adapter.getItem(ID);
		Intent intent = new Intent(this, AddUserActivity.class);
		intent.putExtra("type", sortuser.getEmpower());
		intent.putExtra("method", "edit");
		// Guests (empower 4) open AddUserActivity with only jid, name and type and no result is
		// awaited; other users receive the full IotUser under request code 103, and
		// onActivityResult applies the edit.
		if(sortuser.getEmpower()==4){
			Intent guestIntent = new Intent(this, AddUserActivity.class);
			guestIntent.putExtra("jid",sortuser.jid());
			guestIntent.putExtra("name", sortuser.getName());
			guestIntent.putExtra("type", sortuser.getEmpower());
			startActivity(guestIntent);
		}else{
			intent.putExtra("user", toiotuser(sortuser));
			startActivityForResult(intent, 103);
		}
		listView.deleteItem();
	}
	@Override
	public void onBack() {
	}
	/**
	 * 点击列表项跳转到游客设置或用户权限界面
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Guests go to the guest settings in AddUserActivity; all other users go to
		// DevPermissionActivity with their devices and modules.
		UserSortModel sortuser=(UserSortModel)adapter.getItem(position);
				if(sortuser.getEmpower()==4){
					Intent intent = new Intent(this, AddUserActivity.class);
					intent.putExtra("jid", sortuser.jid());
					intent.putExtra("name", sortuser.getName());
					intent.putExtra("type", sortuser.getEmpower());
					startActivity(intent);
				}else{
					Intent intent = new Intent(this, DevPermissionActivity.class);
					intent.putExtra("user",toiotuser((UserSortModel)adapter.getItem(position)));
					startActivity(intent);
				}
	}
	/**
	 * 将一个排序的用户模型转化为一个用户
	 * @param sortmodel
	 * @return
	 */
	private IotUser toiotuser(UserSortModel sortmodel){
		// Copies name, enable, jid, result, devices and modules; the empower value and sort letter
		// are not carried over.
		IotUser user=new IotUser();
		user.setName(sortmodel.getName());
		user.setEnable(sortmodel.enable());
		user.setJid(sortmodel.jid());
		user.setResult(sortmodel.result());
		for (int j = 0; j <sortmodel.devices().size();j++) {
			user.addDevice(sortmodel.devices().get(j));
		}
		for (int l = 0; l <sortmodel.modules().size();l++) {
			user.addModule(sortmodel.modules().get(l));
		}
		return user;
	}
	@Override
	public void onSingleTapUp() {
	}
	
	@Override
	public void onMessage(Intent intent) {
		String action=intent.getAction();
		String msgid=intent.getStringExtra("msgid");
		if(action.equals("cn.fennenia.iot.sso")){//登录状态失效
			// Registering here lets ActivitysManager.removeAllActivity close this screen when the
			// session dialog's OK is pressed.
			ActivitysManager.addActivity(this);
			// While paused the dialog is not shown; when the extras are missing (read as 0), a
			// default title and the "logged in elsewhere" message are used.
			if(!pause){
				int title_resid=intent.getIntExtra("dialog_title", 0);
				if(title_resid==0){
					title_resid=R.string.hints;
				}
				int msg_resid=intent.getIntExtra("dialog_msg", 0);
				if(msg_resid==0){
					msg_resid=R.string.loggedinother;
				}
				// Once created the dialog keeps its first title and message, so later broadcasts
				// only show it again.
				if(customdialog==null){
					customdialog=new CustomDialog(this, title_resid, msg_resid, this);
					customdialog.setCancelable(false);
				}
				customdialog.show();
			}
		}
		// Only replies whose id starts with "list" are handled, which covers the "list_userInfo"
		// and "list_deleteautority" commands this screen sends.
		if(msgid!=null&&msgid.startsWith("list")){
			if(action!=null){
				// Any reply of this kind ends the initial loading state.
				if(progerss!=null){
					progerss.cancel();
					progerss.dismiss();
					progerss=null;
				}
				if(action.equals("cn.fennenia.iot.authority")){
					IotUserAuthority ua = intent.getParcelableExtra("authority");
					if(ua.method()==null){//初始化获取用户列表
						IotDeviceManager iot=IotDeviceManager.getInstance();
						if(iot!=null){
							List<IotUser> users=ua.users();
							loaduser(users);
							loaduserView();
						}
					}else{
						// A reply to the "delete" set request carries the target user first:
						// "succeed" removes row removeid from the list, and "fail" with code -8
						// shows that the user cannot act on their own account.
						String result= ua.users().get(0).result();
						if(result != null && result.equals("succeed")){
							if(dialog!=null){
								dialog.dismiss();
								dialog=null;
							}
							listView.deleteItem();
							SourceDateList.remove(removeid);
							adapter.notifyDataSetChanged();
						}else if("fail".equals(result) && (ua.users().get(0).getCode()==-8)){
							GSUtil.showToast(getApplicationContext(), null, R.string.notoperateonown, 2, 0);
						}
					}
				}else if(action.equals("cn.fennenia.iot.result")){
					IotResult message=intent.getParcelableExtra("result");
					if(message.message().equals("fail")){
						// Code -5 means no permission: for the initial list it replaces the list
						// with an explanation, and for a delete it shows a toast and closes the
						// confirmation.
						if(message.code()==-5){
							if(msgid.equals("list_userInfo")){
								listView.setVisibility(View.GONE);
								nocontent.setText(R.string.tip_nouserpermission);
								nocontent.setVisibility(View.VISIBLE);
							}else{
								GSUtil.showToast(getApplicationContext(), null,R.string.tip_nopermission, 2, 0);
								if(listView!=null){
									listView.deleteItem();
								}
								if(dialog!=null){
									dialog.dismiss();
									dialog=null;
								}
							}
						}else if(message.code()==-2){
							GSUtil.showToast(getApplicationContext(), "目标不存在，删除失败", 0, 2, 0);
							if(dialog!=null){
								dialog.dismiss();
								dialog=null;
							}
						}else{
							GSUtil.showToast(getApplicationContext(), "删除失败（"+message.code()+")", 0, 2, 0);
							if(dialog!=null){
								dialog.dismiss();
								dialog=null;
							}
						}
					}
				}else if("cn.fennenia.iot.error".equals(action)){
					// Code defaults to -1 when absent; only 503 (controller offline) is handled.
					int code=intent.getIntExtra("code", -1);
					if(code==503){
						nocontent.setVisibility(View.VISIBLE);
						GSUtil.showToast(getApplicationContext(), "控制器不在线", 0, 2,0);
					}
				}
			}
		}
	}
	/**
	 * Runs UI updates on the thread that created the activity: what 1 refreshes the adapter after
	 * empower data arrives, and what 2 removes the deleted row at removeid.
	 */
	Handler myhandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
				switch (msg.what) {
					case 1:
						adapter.notifyDataSetChanged();
						break;
					case 2://删除成功，从列表中移除
						if(dialog!=null){
							dialog.dismiss();
							dialog=null;
						}
						listView.deleteItem();
						SourceDateList.remove(removeid);
						adapter.notifyDataSetChanged();
						break;
				}
		}
	};
	/**
	 * 加载用户列表
	 * @param users
	 */
	private void loaduser(List<IotUser> users){
		// The list is reused and refilled in place, so mUsers always holds exactly the latest
		// reply's users.
		if (mUsers == null) {
			mUsers=new ArrayList<IotUser>();
		} else {
			mUsers.clear();
		}
		for (IotUser dev : users) {
			mUsers.add(dev);
		}
	}

	/**
	 * 显示用户列表,在加载用户列表中调用
	 */
	private void loaduserView(){
		// The old rows are cleared and the adapter told before rebuilding, so the list never shows
		// stale data; if the new reply is empty, SourceDateList stays as that cleared list.
		if (SourceDateList != null) {
			SourceDateList.clear();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
		if (mUsers.size() != 0) {
			// 根据a-z进行排序源数据
			SourceDateList = filledData(mUsers);
			Collections.sort(SourceDateList, pinyinComparator);
			nocontent.setVisibility(View.GONE);
			
			//修改游客排序在最前面
			for (int i = 0; i < SourceDateList.size(); i++) {
				// Moving the guest to index 0 shifts the earlier rows right without skipping
				// anything: [A, B, guest, C] becomes [guest, A, B, C] at i = 2, and the loop then
				// goes on with C.
				if (SourceDateList.get(i).jid().equals("guest@iot.example")) {
					UserSortModel guestser = SourceDateList.get(i);
					SourceDateList.remove(i);
					SourceDateList.add(0, guestser);
				}
			}
			// A new adapter is created on every load, which resets scrolling, so the saved first
			// item and offset are reapplied.
			adapter = new UsersAdapter(this, SourceDateList);
			adapter.setOnSlideActionListioner(this);
			listView.setAdapter(adapter);
			listView.setSelectionFromTop(mFirstItem, mFirstItemTop);
		} else {
			nocontent.setVisibility(View.VISIBLE);
		}
		
		// With append 0, sub-user empower data is also requested from the web service, using the
		// decrypted password; the reply reaches OnWebEmpower.
		if(append==0 && controller != null){
			wservice.setMethod("DevSubGet");
			String pwd = modleUser.getPassword();
			HashMap<String, String> paramMap = new HashMap<String, String>();
			paramMap.put("username", modleUser.getUsername());
			paramMap.put("password", GSEncryptionAndDecryption.decryptionPassword(pwd));
			paramMap.put("devjid",controller.getJid());
			paramMap.put("devtoken", GSUtil.getUniversalID(getApplicationContext()));
			wservice.request(paramMap);
		}
	}
	@Override
	protected void onDestroy() {
		if(receiver!=null){
			localBroadcastManager.unregisterReceiver(receiver);
			receiver=null;
		}
		ActivitysManager.removeActivity(this);
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result code 90 from the edit screen updates the row at index in place (enable, jid and
		// name only); the request code is not checked.
		if(resultCode==90){//表示修改成功，修改列表中的用户信息
			IotUser returnuser=data.getParcelableExtra("returnuser");
			UserSortModel edituser=SourceDateList.get(index);
			edituser.setEnable(returnuser.enable());
			edituser.setJid(returnuser.jid());
			edituser.setName(returnuser.name());
			adapter.notifyDataSetChanged();
		}
	};
	
	@Override
	protected void onResume() {
		super.onResume();
		pause=false;
		// The receiver is registered here only if onCreate did not already register it.
		if(receiver==null){
			receiver = new MessageReceiver(this);
			IntentFilter filter = new IntentFilter();
			filter.addAction("cn.fennenia.iot.result"); 
			filter.addAction("cn.fennenia.iot.authority");
			filter.addAction("cn.fennenia.iot.error");
			filter.addAction("cn.fennenia.iot.sso");
			localBroadcastManager.registerReceiver(receiver, filter);
		}
		// Each resume reloads the user list, so edits made in other screens are reflected on
		// return; without a device manager the app is restarted.
		IotDeviceManager iot=IotDeviceManager.getInstance();
		if(iot!=null){
			Intent iotService = new Intent(this, IotService.class);
			iotService.setAction("cn.fennenia.iot.authority");
			iotService.putExtra("type", "get");
			iotService.putExtra("jid", iot.getIotJid());
			iotService.putExtra("commandid", "list_userInfo");
			startService(iotService);
		}else{
			GSUtil.restartApp(this);
		}
	}

	private OnClickListener OnClick=new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()){
				case R.id.pop_delete:
					// Without a network connection a toast is shown and deleteItem is called on
					// the list; nothing is sent.
					if(GSUtil.isConnectingToInternet(UserlistActivity.this)){
						if(append==0){
							//删除用户
							todelete=true;
							wservice.setMethod("DevSubUser");
							String pwd=modleUser.getPassword();
							String subuser=((UserSortModel) adapter.getItem(removeid)).jid();
							HashMap<String, String> paramMap = new HashMap<String, String>();
							paramMap.put("username",modleUser.getUsername());
							paramMap.put("password", GSEncryptionAndDecryption.decryptionPassword(pwd));
							paramMap.put("devjid", controller.getJid());
							if(subuser.endsWith("@iot.example")){
								subuser=subuser.substring(0, subuser.length()-12);
							}
							paramMap.put("subuser", subuser);
							paramMap.put("opt", "unbind");
							paramMap.put("devtoken", GSUtil.getUniversalID(getApplicationContext()));
							wservice.request(paramMap);
						}else{
							// Without web management the authority delete goes straight to
							// IotService; its reply arrives in onMessage as an "authority"
							// broadcast.
							IotUserAuthority autority=new IotUserAuthority();
							autority.setMethod("delete");
							autority.addUser(toiotuser((UserSortModel) adapter.getItem(removeid)));
							Intent service=new Intent(UserlistActivity.this,IotService.class);
							service.setAction("cn.fennenia.iot.authority");
							service.putExtra("jid", IotDeviceManager.getInstance().getIotJid());
							service.putExtra("auth", autority);
							service.putExtra("type", "set");
							service.putExtra("commandid", "list_deleteautority");
							startService(service);
						}
					}else{
						GSUtil.showToast(UserlistActivity.this, null, R.string.check_internet, 2, 0);
						listView.deleteItem();
					}
					break;
			}
		}
	};
	@SuppressLint("DefaultLocale") 
	private List<UserSortModel> filledData(List<IotUser> date) {
		List<UserSortModel> mSortList = new ArrayList<UserSortModel>();

		for (int i = 0; i < date.size(); i++) {
			UserSortModel sortModel = new UserSortModel();
			sortModel.setName(date.get(i).name());
			sortModel.setEnable(date.get(i).enable());
			sortModel.setJid(date.get(i).jid());
			sortModel.setResult(date.get(i).result());
			for (int j = 0; j < date.get(i).devices().size();j++) {
				sortModel.addDevice(date.get(i).devices().get(j));
			}
			for (int l = 0; l < date.get(i).modules().size();l++) {
				sortModel.addModule(date.get(i).modules().get(l));
			}
			// 汉字转换成拼音
			String pinyin = characterParser.getSelling(date.get(i).name());
			// The sort letter is the upper-cased first pinyin character, e.g. "zhangsan" gives
			// "Z"; anything outside A–Z, such as a digit, gives "#".
			String sortString = pinyin.substring(0, 1).toUpperCase();

			// 正则表达式，判断首字母是否是英文字母
			if (sortString.matches("[A-Z]")) {
				sortModel.setSortLetters(sortString.toUpperCase());
			} else {
				sortModel.setSortLetters("#");
			}

			mSortList.add(sortModel);
		}
		return mSortList;

	}
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// State 0 is the idle state: once scrolling stops, the first visible position and its
		// pixel offset are saved (0 if there is no child view).
		if (scrollState == 0) {
			this.mFirstItem = view.getFirstVisiblePosition();
			View startView = view.getChildAt(0);
			this.mFirstItemTop = startView != null ? startView.getTop() : 0;
		}		
	}
	
	@Override
	protected void onPause() {
		// Suppresses the session dialog while the screen is not visible.
		pause=true;
		super.onPause();
	}
	
	@Override
	public void OnWebUserState(int mod) {
		
	}
	@Override
	public void OnWebJids(String method,List<String> jids) {
	}
	@Override
	public void OnWebEmpower(
			List<HashMap<String, String>> empowers) {
		// Empower data that arrives before the first list load is dropped; otherwise it goes to
		// the adapter with the current username and the list is refreshed through the handler.
		if (adapter == null) {
			return;
		}
		adapter.setempowers(empowers, base_appInfo.getUsername());
		myhandler.sendEmptyMessage(1);
	}
	@Override
	public void OnResult(String method, int code) {
		// Codes 0, 3 and 11003 count as success, but only a "DevSubUser" call made from a delete
		// goes further.
		if(code==0||code==3||code==11003){//删除用户、解绑定
			UserSortModel userSortModel = (UserSortModel) adapter.getItem(removeid);
			if(method.equals("DevSubUser") && todelete){
				// A guest is removed after the unbind alone; any other user must also have its
				// authority deleted through IotService, and that reply removes the row in
				// onMessage.
				if(userSortModel.getEmpower()==4){
					myhandler.sendEmptyMessage(2);
				}else{
					IotUserAuthority autority=new IotUserAuthority();
					autority.setMethod("delete");
					autority.addUser(toiotuser((UserSortModel) adapter.getItem(removeid)));
					Intent service=new Intent(UserlistActivity.this,IotService.class);
					service.setAction("cn.fennenia.iot.authority");
					service.putExtra("jid", IotDeviceManager.getInstance().getIotJid());
					service.putExtra("auth", autority);
					service.putExtra("type", "set");
					service.putExtra("commandid", "list_deleteautority");
					startService(service);
				}
				
				
			}
		}
	}
}
