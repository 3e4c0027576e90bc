/*
 * Lists the stored scenes of type 7 for the current controller. A tap opens PlayVideoActivity, and
 * the slide actions open EditDeviceActivity or RelationActivity. On creation it starts IotService
 * with the change action. A change broadcast whose cfg differs from the value stored in
 * gsiot_setting triggers a device-list request for type 7. The resulting getdevices broadcast
 * updates the database, and getdata rebuilds the list from it. Apart from sso, which shows the
 * logged-in-elsewhere dialog, only broadcasts whose msgid starts with "videos" are acted on.
 */
package cn.fennenia.iot.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.adapter.VideosAdapter;
import cn.fennenia.iot.handler.IBroadcastHandler;
import cn.fennenia.iot.handler.ListViewonSingleTapUpListenner;
import cn.fennenia.iot.handler.OnDeleteListioner;
import cn.fennenia.iot.handler.OnSlideActionListioner;
import cn.fennenia.iot.model.Controller;
import cn.fennenia.iot.model.Scene;
import cn.fennenia.iot.receiver.MessageReceiver;
import cn.fennenia.iot.service.IotService;
import cn.fennenia.iot.system.ActivitysManager;
import cn.fennenia.iot.system.IotDeviceManager;
import cn.fennenia.iot.util.GSUtil;
import cn.fennenia.iot.util.SqlManager;
import cn.fennenia.iot.widgets.CustomDialog;
import cn.fennenia.iot.widgets.DelSlideListView;
import cn.fennenia.iot.xmpp.IotChange;
import cn.fennenia.iot.xmpp.IotDevice;
import cn.fennenia.iot.xmpp.IotResult;
import cn.fennenia.iot.xmpp.IotType;
import cn.fennenia.iot.xmpp.IotTypelist;

import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.DataSupport;

public class VideosActivity extends BaseActivity implements
		IBroadcastHandler, ListViewonSingleTapUpListenner,
		OnSlideActionListioner, View.OnClickListener,
		AdapterView.OnItemClickListener, OnDeleteListioner, AbsListView.OnScrollListener {

	private DelSlideListView listView;
	private Controller mController;
	private VideosAdapter adapter;
	private MessageReceiver receiver;
	private SharedPreferences gssetting;
	private TextView back;
	private TextView title;
	private TextView nocontent;
	private CustomDialog customdialog;
	private List<Scene> videos;

	/**
	 * The first visible row and its top offset in pixels, saved whenever scrolling stops so that
	 * onResume can put the list back where it was.
	 */
	private int mFirstItem = 0;
	private int mFirstItemTop = 0;
	/**
	 * Set in onPause and cleared in onResume. The sso dialog is shown only while it is false.
	 */
	private boolean pause = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.layout_videos);
		super.onCreate(savedInstanceState);
		initViews();
		mController = SqlManager.getcontroller();
		gssetting = getSharedPreferences("gsiot_setting", Activity.MODE_PRIVATE);
		title.setText(R.string.videostitle);
		receiver = new MessageReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.fennenia.iot.getdevices");
		filter.addAction("cn.fennenia.iot.change");
		filter.addAction("cn.fennenia.iot.result");
		filter.addAction("cn.fennenia.iot.sso");
		localBroadcastManager.registerReceiver(receiver, filter);

		getdata();

		// Starts IotService with the change action. The change broadcasts that come back are
		// handled in onMessage.
		Intent iotService = new Intent(this, IotService.class);
		iotService.setAction("cn.fennenia.iot.change");
		iotService.putExtra("ordername", "videos_equipmentchange");
		startService(iotService);

	}

	private void initViews() {
		listView = (DelSlideListView) findViewById(R.id.videolist);
		back = (TextView) findViewById(R.id.back);
		nocontent = (TextView) findViewById(R.id.nocontent);
		title = (TextView) findViewById(R.id.title);
		listView.setSingleTapUpListenner(this);
		listView.setDeleteListioner(this);
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(this);

		back.setOnClickListener(this);
	}

	@Override
	public void onMessage(Intent intent) {
		String action = intent.getAction();
		if (action.equals("cn.fennenia.iot.sso")) {
			ActivitysManager.addActivity(this);
			if (!pause) {// 界面处于前台时才弹出提示框
				int title_resid = intent.getIntExtra("dialog_title", 0);
				if (title_resid == 0)
					title_resid = R.string.hints;
				int msg_resid = intent.getIntExtra("dialog_msg", 0);
				if (msg_resid == 0)
					msg_resid = R.string.loggedinother;
				if (customdialog == null) {
					customdialog = new CustomDialog(this, title_resid,
							msg_resid, this);
					customdialog.setCancelable(false);
				}
				customdialog.show();
			}
		}
		String msgid = intent.getStringExtra("msgid");
		// After the sso check, handling continues here. A broadcast with no msgid, a msgid not
		// starting with "videos", or no action stops here.
		if (msgid == null || !(msgid.startsWith("videos")) || action == null)
			return;
		else if (action.equals("cn.fennenia.iot.getdevices")) {

			// Received devices are written through SqlManager.updateDevices, limited to type 7,
			// only while an IotDeviceManager instance exists. getdata then reloads the list from
			// the database.
			if (IotDeviceManager.getInstance() != null) {

				ArrayList<IotDevice> devices = intent
						.getParcelableArrayListExtra("devicelist");
				List<Integer> typeList = new ArrayList<Integer>();
				typeList.add(7);
				SqlManager.updateDevices(devices, typeList,
						SqlManager.getcontroller());
				getdata();

			}

		} else if (action.equals("cn.fennenia.iot.change")) {
			IotChange change = intent.getParcelableExtra("change");
			// Compares the incoming cfg with the stored one, which defaults to an empty string.
			// Only when they differ is the new value saved and a type-7 device list requested from
			// the IoT jid.
			String cfg = gssetting.getString("cfg", "");
			if (!cfg.equals(change.getCfg())) {
				gssetting.edit().putString("cfg", change.getCfg()).commit();
				IotType devtype = new IotType();
				devtype.setType(7);
				IotTypelist deviceTypelist = new IotTypelist();
				deviceTypelist.addType(devtype);
				IotDevice device = new IotDevice();
				device.setDeviceTypelist(deviceTypelist);
				Intent iotService = new Intent(this, IotService.class);
				iotService.setAction("cn.fennenia.iot.getdevices");
				iotService.putExtra("jid", IotDeviceManager.getInstance()
						.getIotJid());
				iotService.putExtra("commandid", "videosgetiotlist_videos-"
						+ 7);
				iotService.putExtra("device", device);
				startService(iotService);
			}
		} else if (action.equals("cn.fennenia.iot.result")) {
			IotResult message = intent.getParcelableExtra("result");
			// A fail result with code -5 empties the list and shows the permission tip in its
			// place. Every other result is ignored.
			if (message.message().equals("fail")) {
				if (message.code() == -5) {
					videos.clear();
					adapter.notifyDataSetChanged();
					nocontent.setText(R.string.tip_nouserpermission);
					nocontent.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {

		case R.id.back:
			finish();
			break;
		// Same login-return path as the other screens: safetoexit is set, and the login info is
		// moved only for the loggedinother message.
		case R.id.btn_ok:
			gssetting.edit().putBoolean("safetoexit", true).commit();
			if (customdialog.getMessage() == R.string.loggedinother)
				GSUtil.moveLoginInfo(base_appInfo.getUsername());
			Intent loginintent = new Intent();
			loginintent.setClass(VideosActivity.this, LoginActivity.class);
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
	public boolean isCandelete(int position) {
		// Every row may be slid open.
		return true;
	}

	@Override
	public void onEdit(int position) {
		// Opens EditDeviceActivity for the row with request code 11. A result code of 101 from it
		// makes onActivityResult reload the list. The slid row is closed after launching.
		Intent editintent = new Intent(VideosActivity.this,
				EditDeviceActivity.class);
		editintent.putExtra("scene", videos.get(position));
		startActivityForResult(editintent, 11);
		listView.deleteItem();
	}

	@Override
	public void onDelete(int position) {
		// Opens RelationActivity for the row's scene. Nothing is removed from the list or the
		// database here.
		Intent intent = new Intent(VideosActivity.this, RelationActivity.class);
		intent.putExtra("scene", videos.get(position));
		startActivity(intent);
		listView.deleteItem();

	}

	@Override
	public void onSingleTapUp() {

	}

	@Override
	public void onBack() {

	}

	@Override
	protected void onDestroy() {
		if (receiver != null) {
			localBroadcastManager.unregisterReceiver(receiver);
			receiver = null;
		}
		ActivitysManager.removeActivity(this);
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(VideosActivity.this, PlayVideoActivity.class);
		intent.putExtra("device", videos.get(position));
		startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result code of 101 reloads the list, whatever the request code.
		if (resultCode == 101)
			getdata();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Saves the position only when scrolling stops. getChildAt(0) returns null for an empty
		// list, and the offset is then 0.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			mFirstItem = view.getFirstVisiblePosition();
			View v = view.getChildAt(0);
			mFirstItemTop = (v == null) ? 0 : v.getTop();
		}
	}

	@Override
	protected void onResume() {
		pause = false;
		super.onResume();
		// Restores the saved position. If nothing was saved, both values are 0, which is the top
		// of the list.
		listView.setSelectionFromTop(mFirstItem, mFirstItemTop);
	}

	/**
	 * Reloads the controller's type-7 scenes and shows the empty-state text when there are none.
	 * It then builds a new VideosAdapter on the fresh list, so adapter and videos share the list
	 * object that the code -5 branch clears.
	 */
	private void getdata() {
		if (videos == null) {
			videos = new ArrayList<Scene>();
		} else {
			videos.clear();
		}

		videos = DataSupport.where("controller_id = ? AND type = ?",
				String.valueOf(mController.getId()), String.valueOf(7)).find(
				Scene.class);

		if (videos.size() != 0) {
			nocontent.setVisibility(View.GONE);
		} else {
			nocontent.setVisibility(View.VISIBLE);
		}

		adapter = new VideosAdapter(this, videos);
		adapter.setOnSlideActionListioner(this);
		listView.setAdapter(adapter);

	}

	@Override
	protected void onPause() {
		pause = true;
		super.onPause();
	}

}
