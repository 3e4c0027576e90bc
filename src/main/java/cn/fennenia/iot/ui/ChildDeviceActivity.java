/*
 * Lists the units of one device passed in the starting intent and lets the user open or add them.
 * The screen first fills the list from the device's units, then asks IotService for child devices
 * with commandid getchilddevice and refills when the getdeviceinfo broadcast arrives. The tag
 * extra decides the mode: with "study", taps and the add view lead to RemoteStudyAddActivity;
 * otherwise they lead to EditDeviceActivity or KeyCombinationActivity. Results from those screens
 * trigger a reload or a new service request. An sso broadcast while the screen is visible shows a
 * dialog that returns to login.
 */
package cn.fennenia.iot.ui;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.adapter.ChildAddressAdapter;
import cn.fennenia.iot.handler.IBroadcastHandler;
import cn.fennenia.iot.handler.ListViewonSingleTapUpListenner;
import cn.fennenia.iot.handler.OnSlideActionListioner;
import cn.fennenia.iot.model.Device;
import cn.fennenia.iot.model.Unit;
import cn.fennenia.iot.receiver.MessageReceiver;
import cn.fennenia.iot.service.IotService;
import cn.fennenia.iot.system.ActivitysManager;
import cn.fennenia.iot.system.IotDeviceManager;
import cn.fennenia.iot.util.GSUtil;
import cn.fennenia.iot.widgets.CustomDialog;
import cn.fennenia.iot.widgets.SingleDelSlideListView;
import cn.fennenia.iot.xmpp.IotSd;

import java.util.List;

/**
 *
 *子设备界面
 */
public class ChildDeviceActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener,
		IBroadcastHandler, ListViewonSingleTapUpListenner, OnSlideActionListioner, AbsListView.OnScrollListener {
	private List<Unit> units;
	private ChildAddressAdapter childAddressAdapter;
	private SingleDelSlideListView listView;
	private TextView back;
	private TextView title;
	private TextView add;
	private TextView nocontent;
	private TextView childname;
	/**
	 * The scroll position is saved when scrolling stops and reapplied after each reload, so
	 * rebuilding the adapter keeps the user's place.
	 */
	private int mFirstItem = 0;
	private int mFirstItemTop = 0;
	private Device mdevice;
	private MessageReceiver receiver;
	private CustomProgressDialog progress;
	private CustomDialog customdialog;
	/**
	 * True between onPause and onResume; an sso broadcast in that window shows no dialog.
	 */
	private boolean pause = false;
	private IotSd sd;
	private int sc;
	private String TAG;
	private int studyType = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.layout_triggers);
		super.onCreate(savedInstanceState);
		initViews();
		title.setText(R.string.manager_unit);
		childname.setVisibility(View.VISIBLE);
		Intent i = getIntent();
		// Missing extras give studyType 1 and sc 1. The device and tag are used right away without
		// checks, so the starting intent must supply them.
		studyType = i.getIntExtra("studyType", 1);
		sc = i.getIntExtra("sc", 1);
		mdevice = i.getParcelableExtra("device");
		sd = i.getParcelableExtra("sd");
		TAG = i.getStringExtra("tag");
		childname.setText(mdevice.getName());
		// The add view is shown, and the screen registered with ActivitysManager, in study mode or
		// for a device of type 8.
		if (TAG.equals("study") || mdevice.getType() == 8) {
			add.setVisibility(View.VISIBLE);
			ActivitysManager.addActivity(this);
		}

		receiver = new MessageReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.fennenia.iot.getdeviceinfo");
		filter.addAction("cn.fennenia.iot.sso");
		localBroadcastManager.registerReceiver(receiver, filter);

		getSqlData();
		Intent intent = new Intent(this, IotService.class);
		intent.setAction("cn.fennenia.iot.getdeviceinfo");
		intent.putExtra("type", mdevice.getType());
		intent.putExtra("id", mdevice.getDevid());
		intent.putExtra("commandid", "getchilddevice");
		startService(intent);
	}

	private void initViews() {
		listView = (SingleDelSlideListView) findViewById(R.id.list);
		back = (TextView) findViewById(R.id.back);
		add = (TextView) findViewById(R.id.add);
		nocontent = (TextView) findViewById(R.id.nocontent);
		title = (TextView) findViewById(R.id.title);
		childname = (TextView) findViewById(R.id.childname);
		back.setOnClickListener(this);
		add.setOnClickListener(this);
		listView.setOnItemClickListener(this);
		listView.setSingleTapUpListenner(this);
		listView.setDeleteListioner(this);
		listView.setOnScrollListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.add:
			// Outside study mode, add opens KeyCombinationActivity in add mode with request 111,
			// and the reply is handled by its resultCode in onActivityResult.
			if (TAG.equals("study")) {
				Intent intent = new Intent(ChildDeviceActivity.this, RemoteStudyAddActivity.class);
				intent.putExtra("sd", sd);
				intent.putExtra("sc", sc);
				intent.putExtra("device", mdevice);
				intent.putExtra("studyType", studyType);
				startActivity(intent);
			} else {
				Intent intent = new Intent(ChildDeviceActivity.this, KeyCombinationActivity.class);
				intent.putExtra("device", mdevice);
				intent.putExtra("mode", "add");
				startActivityForResult(intent, 111);
			}
			break;
		// btn_ok belongs to the sso dialog. It sets safetoexit, drops stored login info only for
		// the loggedinother message, opens LoginActivity and calls
		// ActivitysManager.removeAllActivity.
		case R.id.btn_ok:
			gssetting.edit().putBoolean("safetoexit", true).commit();
			if(customdialog.getMessage()==R.string.loggedinother){
				GSUtil.moveLoginInfo(base_appInfo.getUsername());
			}
			Intent loginintent = new Intent();
			loginintent.setClass(ChildDeviceActivity.this, LoginActivity.class);
			startActivity(loginintent);
			ActivitysManager.removeAllActivity();
			customdialog.dismiss();
			finish();
			break;

		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent();
		// position indexes units, the list the current adapter was built from in getSqlData;
		// studyType 4 also passes modify=true.
		if (TAG.equals("study")) {
			intent.setClass(ChildDeviceActivity.this, RemoteStudyAddActivity.class);
			intent.putExtra("studyType", studyType);
			if (studyType == 4) {
				intent.putExtra("modify", true);
			}
			intent.putExtra("sd", sd);
			intent.putExtra("sc", sc);
		} else {
			intent.setClass(ChildDeviceActivity.this, EditDeviceActivity.class);
		}
		intent.putExtra("device", mdevice);
		intent.putExtra("unit", units.get(position));
		intent.putExtra("child", true);
		startActivityForResult(intent, 11);
	}

	@Override
	public void onMessage(Intent intent) {
		// Any broadcast closes a pending progress dialog before its action is checked.
		if (progress != null) {
			progress.cancel();
			progress.dismiss();
			progress = null;
		}
		String action = intent.getAction();
		if (action != null) {
			if (action.equals("cn.fennenia.iot.getdeviceinfo")) {
				IotDeviceManager iot = IotDeviceManager.getInstance();
				if (iot != null) {
					getSqlData();
				}
			} else if (action.equals("cn.fennenia.iot.sso")) {
				// The screen is registered with ActivitysManager even while paused, when no dialog
				// is shown.
				ActivitysManager.addActivity(this);
				if (!pause) {
					int title_resid = intent.getIntExtra("dialog_title", 0);
					if (title_resid == 0) {
						title_resid = R.string.hints;
					}
					int msg_resid = intent.getIntExtra("dialog_msg", 0);
					if (msg_resid == 0) {
						msg_resid = R.string.loggedinother;
					}
					if (customdialog == null) {
						customdialog = new CustomDialog(this, title_resid, msg_resid, this);
						customdialog.setCancelable(false);
					}
					customdialog.show();
				}

			}
		}
	}

	@Override
	protected void onDestroy() {

		if (receiver != null) {
			localBroadcastManager.unregisterReceiver(receiver);
			receiver = null;
		}
		super.onDestroy();
	}

	@Override
	public void onSingleTapUp() {

	}

	@Override
	public boolean isCandelete(int position) {
		// Returns false for each position, and onDelete and onEdit below do nothing.
		return false;
	}

	@Override
	public void onDelete(int ID) {

	}

	@Override
	public void onEdit(int ID) {

	}

	@Override
	public void onBack() {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// State 0 is idle: the first visible position and its top offset are stored, and with no
		// child view the offset is 0.
		if (scrollState == 0) {
			mFirstItem = view.getFirstVisiblePosition();
			View v = view.getChildAt(0);
			mFirstItemTop = (v == null) ? 0 : v.getTop();
		}
	}

	private void getSqlData() {
		// With no units, the empty-state text shows and the adapter already set is left unchanged.
		// Otherwise a new adapter replaces the old one and the saved scroll position is reapplied.
		units = mdevice.getUnits();
		if (units.size() > 0) {
			nocontent.setVisibility(View.GONE);
			childAddressAdapter = new ChildAddressAdapter(this, units);
			listView.setAdapter(childAddressAdapter);
			listView.setSelectionFromTop(mFirstItem, mFirstItemTop);
		} else {
			nocontent.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only resultCode is checked, whatever the request: 10 and 102 reload from the device's
		// units, and 101 asks IotService again and waits for the getdeviceinfo broadcast.
		if (resultCode == 10) {
			getSqlData();
		} else if (resultCode == 101) {
			Intent intent = new Intent(this, IotService.class);
			intent.setAction("cn.fennenia.iot.getdeviceinfo");
			intent.putExtra("type", mdevice.getType());
			intent.putExtra("id", mdevice.getDevid());
			intent.putExtra("commandid", "getchilddevice");
			startService(intent);
		} else if (resultCode == 102) {
			getSqlData();
		}
	}

	@Override
	protected void onResume() {
		pause = false;
		super.onResume();
	}

	@Override
	protected void onPause() {

		pause = true;
		super.onPause();
	}

}
