/*
 * Lists the current controller's sensor devices from the local LitePal database and keeps that
 * list in step with the IoT service. On create it loads rows whose type is 12 or 8, then asks
 * IotService to report equipment changes. A change broadcast whose cfg differs from the saved one
 * triggers a device-list request, and the resulting getdevices broadcast is written to the
 * database and reloaded through getSqldData. Tapping a row opens SensorViewActivity, the slide
 * actions open the child-device or edit screens, and an sso broadcast shows a blocking dialog
 * whose OK sends the user back to login.
 */
package cn.fennenia.iot.ui;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.adapter.SensorsAdapter;
import cn.fennenia.iot.handler.IBroadcastHandler;
import cn.fennenia.iot.handler.ListViewonSingleTapUpListenner;
import cn.fennenia.iot.handler.OnDeleteListioner;
import cn.fennenia.iot.handler.OnSlideActionListioner;
import cn.fennenia.iot.model.Controller;
import cn.fennenia.iot.model.Device;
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

import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.DataSupport;

public class SensorsActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener,
		IBroadcastHandler, ListViewonSingleTapUpListenner, OnDeleteListioner,
		OnSlideActionListioner, AbsListView.OnScrollListener {

	private DelSlideListView listView;

	private TextView back, nocontent;
	private CustomDialog customdialog;
	private MessageReceiver receiver;
	private SensorsAdapter adapter;
	/**
	 * Index and pixel offset of the first visible row, saved when scrolling stops and reapplied in
	 * onResume so the list returns to the same place after another screen.
	 */
	private int mFirstItem = 0, mFirstItemTop = 0;
	private TextView title;
	
	/**
	 * Backing list shared with the adapter; getSqldData clears and refills this same instance, so
	 * it is null only before the first load.
	 */
	private List<Device> ShowSensors = null;
	/**
	 * True between onPause and onResume; while set, sso broadcasts do not show the dialog.
	 */
	private boolean puase = false;
	/**
	 * Settings file holding the "cfg" value that incoming change broadcasts are compared against.
	 */
	private SharedPreferences gsSetting; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.layout_videos);
		super.onCreate(savedInstanceState);
		
		gsSetting = getSharedPreferences("gsiot_setting", MODE_PRIVATE);
		initViews();
		title.setText(R.string.device_ctl);
		receiver = new MessageReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.fennenia.iot.getdevices");
		filter.addAction("cn.fennenia.iot.change");
		filter.addAction("cn.fennenia.iot.result");
		filter.addAction("cn.fennenia.iot.sso");
		// The receiver feeds all four actions into onMessage; it is unregistered in onDestroy.
		localBroadcastManager.registerReceiver(receiver, filter);
		getSqldData();
		if (nocontent.getVisibility() == View.VISIBLE && ShowSensors.size() > 0)
			nocontent.setVisibility(View.GONE);
		// Asks the service to start reporting equipment changes; replies arrive as
		// cn.fennenia.iot.change broadcasts handled in onMessage.
		Intent changeService = new Intent(this, IotService.class);
		changeService.setAction("cn.fennenia.iot.change");
		changeService.putExtra("ordername", "sensorsactivity_equipmentchange");
		startService(changeService);
	}

	private void initViews() {

		listView = (DelSlideListView) findViewById(R.id.videolist);

		back = (TextView) findViewById(R.id.back);
		nocontent = ((TextView) findViewById(R.id.nocontent));
		
		listView.setSingleTapUpListenner(this);
		listView.setDeleteListioner(this);
		title = (TextView) findViewById(R.id.title);
		back.setOnClickListener(this);
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(this);
	}

	@Override
	public boolean isCandelete(int position) {
		return true;
	}

	@Override
	public void onDelete(int ID) {
		Intent childintent = new Intent(SensorsActivity.this, ChildDeviceActivity.class);
		childintent.putExtra("device", ShowSensors.get(ID));
		childintent.putExtra("tag", "index");
		startActivity(childintent);
		listView.deleteItem();
	}

	@Override
	public void onEdit(int ID) {
		Intent editintent = new Intent(SensorsActivity.this,EditDeviceActivity.class);
		editintent.putExtra("device", ShowSensors.get(ID));
		// Request code 11; onActivityResult does not check it and reloads whenever the result code
		// is 101.
		startActivityForResult(editintent, 11);
		listView.deleteItem();
	}

	@Override
	public void onBack() {

	}

	@Override
	public void onSingleTapUp() {
		
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.back:
			// When a row's slide menu is open, the first back press only closes it; a later press
			// finishes the screen.
			if (listView.getScroll()) {
				listView.deleteItem();
				return;
			} else {
				finish();
			}
			break;
		case R.id.btn_ok:
			// OK on the sso dialog marks the exit as intended, moves saved login info aside only
			// for the logged-in-elsewhere message, then clears every tracked activity and opens
			// the login screen.
			gssetting.edit().putBoolean("safetoexit", true).commit();
			if (customdialog.getMessage() == R.string.loggedinother) {
				GSUtil.moveLoginInfo(base_appInfo.getUsername());
			}
			Intent loginintent = new Intent();
			loginintent.setClass(SensorsActivity.this, LoginActivity.class);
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
		String action = intent.getAction();
		if (action.equals("cn.fennenia.iot.getdevices")) {
			ArrayList<IotDevice> devices = intent.getParcelableArrayListExtra("devicelist");

			// Types handed to updateDevices; getSqldData then shows only types 12 and 8 from what
			// was stored.
			List<Integer> types = new ArrayList<Integer>();
			types.add(12);
			types.add(8);
			types.add(10);

			SqlManager.updateDevices(devices,types,SqlManager.getcontroller());
			getSqldData();
		} else if (action.equals("cn.fennenia.iot.change")) {
			IotChange change = intent.getParcelableExtra("change");
			String cfg = gsSetting.getString("cfg", "");
			// Only when the received cfg differs from the saved one is the full list requested
			// again, with a commandid naming types 8, 10 and 12.
			if (!cfg.equals(change.getCfg())){
				Intent iotService = new Intent(this, IotService.class);
				iotService.setAction("cn.fennenia.iot.getdevices");
				iotService.putExtra("jid", IotDeviceManager.getInstance().getIotJid());
				iotService.putExtra("commandid", "getiotlist_sensors-8-10-12");
				startService(iotService);
			}
		} else if (action.equals("cn.fennenia.iot.result")) {
			IotResult result = intent.getParcelableExtra("result");
			// -5: the user has no permission
			if (result.code() == -5){
				nocontent.setText(R.string.tip_nouserpermission);
				nocontent.setVisibility(View.VISIBLE);
				// Empties the shared list in place so the adapter shows no rows under the
				// permission message.
				ShowSensors.clear();
				adapter.notifyDataSetChanged();
			}
		} 
		else if (action.equals("cn.fennenia.iot.sso")) {
			// Tracks this activity so it is among those closed by removeAllActivity when the
			// dialog's OK is pressed.
			ActivitysManager.addActivity(this);
			if (!puase) {
				// A missing extra reads as 0, which falls back to the hints title and the
				// logged-in-elsewhere message.
				int title_resid = intent.getIntExtra("dialog_title", 0);
				if (title_resid == 0)
					title_resid = R.string.hints;
				int msg_resid = intent.getIntExtra("dialog_msg", 0);
				if (msg_resid == 0)
					msg_resid = R.string.loggedinother;

				// The dialog is built once; later sso broadcasts reuse it, so a second message
				// carrying other resource ids still shows the first title and text.
				if (null == customdialog) {
					customdialog = new CustomDialog(this, title_resid, msg_resid, this);
					customdialog.setCancelable(false);
				}
				customdialog.show();
			}
		}
		// Every action, handled here or not, is also passed to the base class handler.
		super.onMessage(intent);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Device device = ShowSensors.get(position);
		Intent intent = new Intent(this,SensorViewActivity.class);
		intent.putExtra("device", device);
		startActivity(intent);
	}

	@Override
	protected void onDestroy() {
		if (null != receiver) {
			localBroadcastManager.unregisterReceiver(receiver);
			receiver = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any request returning result code 101 reloads from the database; other codes leave the
		// list as it is.
		if (resultCode == 101) {
			getSqldData();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 0 is AbsListView.SCROLL_STATE_IDLE, so the position is recorded only once scrolling
		// settles. Example: resting with row 3 scrolled 20 px above the top stores mFirstItem 3
		// and mFirstItemTop -20.
		if (scrollState == 0) {
			mFirstItem = view.getFirstVisiblePosition();
			View v = view.getChildAt(0);
			// With no child views, as in an empty list, the offset defaults to 0.
			mFirstItemTop = (v == null) ? 0 : v.getTop();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		puase = false;
		listView.setSelectionFromTop(mFirstItem, mFirstItemTop);
	}

	/**
	 * Reloads the list for the controller from SqlManager: query rows by controller_id, keep types
	 * 12 and 8, attach a fresh adapter, then toggle the empty-state text. Example: rows of types
	 * 8, 10 and 12 yield two entries; no matching rows make nocontent visible.
	 */
	private void getSqldData() {
		if (ShowSensors != null)
			ShowSensors.clear();
		else {
			ShowSensors = new ArrayList<Device>();

		}
		Controller mcontroller = SqlManager.getcontroller();
		List<Device> devices = DataSupport.where("controller_id=?",mcontroller.getId()+"").find(Device.class);

		for (int i = 0; i < devices.size(); i++) {
			if (devices.get(i).getType() == 12 || devices.get(i).getType() == 8) {
				ShowSensors.add(devices.get(i));
			}
		}
		
		// A new adapter is created on every reload instead of notifying the old one, so setAdapter
		// also resets the list's scroll position.
		adapter = new SensorsAdapter(this, ShowSensors);
		adapter.setOnSlideActionListioner(this);
		listView.setAdapter(adapter);
		if (ShowSensors.size() > 0) {
			if (nocontent.getVisibility() == View.VISIBLE) {
				nocontent.setVisibility(View.GONE);
			}
		} else {
			nocontent.setVisibility(View.VISIBLE);
		}
	}
	@Override
	protected void onPause() {
		// Set before the base class runs, so sso dialogs are skipped while this screen is paused.
		puase = true;
		super.onPause();
	}
}
