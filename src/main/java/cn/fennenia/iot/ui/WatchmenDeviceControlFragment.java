/*
 * Lists the controller's controllable devices as expandable rows, sends control and refresh
 * commands for their units through IotService, and updates the rows from the local broadcasts that
 * come back. controldevice holds one parent map per device. ctlstoragedata holds, at the same
 * index, a list whose first entry is that same parent map, followed by one child map per unit; the
 * "location" stored in each parent is that index. Command ids start with "dc" and carry a row
 * position or unit fields separated by "_", which onMessage splits to find the row to update.
 * getsqldata rebuilds both lists on each resume and after a device list reply.
 */
package cn.fennenia.iot.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.fennenia.iot.R;
import cn.fennenia.iot.adapter.VideoCtlSensorAdapter;
import cn.fennenia.iot.handler.IBroadcastHandler;
import cn.fennenia.iot.handler.IDeviceEventListener;
import cn.fennenia.iot.handler.IDeviceTimerListener;
import cn.fennenia.iot.model.Controller;
import cn.fennenia.iot.model.Device;
import cn.fennenia.iot.model.Unit;
import cn.fennenia.iot.receiver.MessageReceiver;
import cn.fennenia.iot.service.IotService;
import cn.fennenia.iot.util.GSUtil;
import cn.fennenia.iot.util.SqlManager;
import cn.fennenia.iot.xmpp.IotDev;
import cn.fennenia.iot.xmpp.IotDevice;
import cn.fennenia.iot.xmpp.IotDeviceAddress;
import cn.fennenia.iot.xmpp.IotResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.litepal.crud.DataSupport;

/**
 * pos, location and device hold the row being expanded or refreshed between a command and its
 * reply; onMessage and getunitdata read them, so they must be set before the reply is handled.
 */
public class WatchmenDeviceControlFragment extends Fragment implements
		AdapterView.OnItemClickListener, IBroadcastHandler, IDeviceEventListener,
		VideoCtlSensorAdapter.menuadapterdelhandler {
	private MessageReceiver receiver;
	private WatchmenIndexActivity mActivity;
	private ListView listView;
	private TextView noContent;
	private Controller controller;
	private Device device;
	private ArrayList<HashMap<String, Object>> controldevice;
	private VideoCtlSensorAdapter adapter;
	private List<List<HashMap<String, Object>>> ctlstoragedata = new ArrayList<List<HashMap<String, Object>>>();
	private int pos;
	private int location;
	private int orientation = 0;

	/**
	 * Message 0x12 asks the service to fetch the device list again with a "dc" command id. Its
	 * getdevices reply rebuilds the rows. This handler is handed to the guard fragment in
	 * onAttach.
	 */
	public Handler childHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0x12: {
				// 重新获取设备
				Intent iotService = new Intent(getActivity(), IotService.class);
				iotService.setAction("cn.fennenia.iot.getdevices");
				iotService.putExtra("jid", controller.getJid());
				iotService.putExtra("commandid", "dc_wmgetdevice");
				getActivity().startService(iotService);
				break;
			}
			}
		};
	};

	@Override
	public void onAttach(Activity activity) {
		// The host must be a WatchmenIndexActivity whose fragment manager already holds a
		// WatchmenGuardFragment tagged "guardfrag"; otherwise the cast or the setHandler call
		// fails.
		mActivity = (WatchmenIndexActivity) activity;
		WatchmenGuardFragment guardFragment = (WatchmenGuardFragment) mActivity
				.getSupportFragmentManager().findFragmentByTag("guardfrag");
		guardFragment.setHandler(childHandler);
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_device_control,
				container, false);
		// Without this, a view recreated on the same fragment instance would register a second
		// receiver and handle each broadcast twice.
		if (receiver != null) {
			LocalBroadcastManager.getInstance(getActivity())
					.unregisterReceiver(receiver);
		}
		receiver = new MessageReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.fennenia.iot.controlinfo");
		filter.addAction("cn.fennenia.iot.getdeviceinfo");
		filter.addAction("cn.fennenia.iot.getdevices");
		filter.addAction("cn.fennenia.iot.result");
		filter.addAction("cn.fennenia.iot.error");
		
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				receiver, filter);
		initViews(view);
		return view;
	}

	private void initViews(View view) {
		listView = (ListView) view.findViewById(R.id.list_watacmen_control_units);
		noContent = (TextView) view.findViewById(R.id.no_content);
		listView.setOnItemClickListener(this);

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Only parent rows react. A collapsed row is expanded at once from the stored units, and a
		// dc_sensorInfo request is sent. That reply carries no position, so the getdeviceinfo
		// branch reuses the pos saved here. An expanded row is collapsed by clearing its show
		// flag, which also changes the first entry of its ctlstoragedata list, since both hold the
		// same map.
		pos = position;
		if (controldevice.get(position).get("level").equals("parent")) {
			if (controldevice.get(position).get("show").equals("false")) {
				device = (Device) controldevice.get(position).get("device");
				location = (Integer) controldevice.get(position).get(
						"location");
				getunitdata();
				Intent iotService = new Intent(getActivity(),
						IotService.class);
				iotService.setAction("cn.fennenia.iot.getdeviceinfo");
				iotService.putExtra("id", device.getDevid());
				iotService.putExtra("type", device.getType());
				iotService.putExtra("commandid",
						"dc_sensorInfo");
				getActivity().startService(iotService);
			} else if (controldevice.get(position).get("show").equals("true")) {
				controldevice.get(position).put("show", "false");
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onMessage(Intent intent) {
		String action = intent.getAction();
		String msgid = intent.getStringExtra("msgid");
		// Broadcasts whose msgid is missing or does not start with "dc" are ignored here.
		if (msgid == null) {
			return;
		} else if (msgid.startsWith("dc")) {
			if ("cn.fennenia.iot.controlinfo".equals(action)) {
				// The third "_" field is taken as the row position, so
				// "dc_sensorValue_2_17_single" from onRefresh selects row 2.
				String[] msgs = msgid.split("_");
				if (msgs.length > 1) {
					pos = Integer.parseInt(msgs[2]);
				}
				// For each unit of that device, a fresh child map replaces any child row with the
				// same mid and type in the row's list. The refresh flag set by onRefresh is then
				// cleared.
				int j = (Integer) controldevice.get(pos).get("location");
				List<Unit> units = ((Device) controldevice.get(pos).get("device")).getUnits();
				for (int i = 0; i < units.size(); i++) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("address", units.get(i));
					map.put("show", "false");
					map.put("refresh", "false");
					map.put("level", "child");
					map.put("name", units.get(i).getName());
					for (int k = 0; k < ctlstoragedata.get(j).size(); k++) {
						if (ctlstoragedata.get(j).get(k).get("level")
								.equals("child")) {
							Unit address = (Unit) ctlstoragedata.get(j).get(k)
									.get("address");
							if (address.getMid() == units.get(i).getMid()
									&& address.getType() == units.get(i)
											.getType()) {
								ctlstoragedata.get(j).remove(k);
								ctlstoragedata.get(j).add(k, map);
							}
						}
					}
				}
				controldevice.get(j).put("refresh", "false");
				adapter.setdate(ctlstoragedata);
				adapter.notifyDataSetChanged();
			} else if (action.equals("cn.fennenia.iot.getdeviceinfo")) {
				// A "refresh" suffix comes from onRefresh as "dc_sensorInfo_<pos>_refresh", so the
				// row position is read from it. Without the suffix, pos and location stay as
				// onItemClick set them.
				if (msgid.endsWith("refresh")) {
					pos = Integer.parseInt(msgid.split("_")[2]);
					location = (Integer) controldevice.get(pos).get("location");
					controldevice.get(pos).put("refresh", "false");
				}
				device = (Device) controldevice.get(pos).get("device");
				// The Device is read again from the database by id before getunitdata lists its
				// units.
				device = DataSupport
						.find(Device.class, device.getId());
				getunitdata();
			} else if (action.equals("cn.fennenia.iot.result")) {
				IotResult message = intent.getParcelableExtra("result");
				// On success, the third msgid field is stored as lastctl in memory and in the
				// database. "dc_rs485Control_3_5_17_1" stores 3, the unit mid.
				if (message.message().equals("succeed")) {
					String[] split_ordername = msgid.split("_");
					device.setLastctl(Integer.parseInt(split_ordername[2]));
					ContentValues values = new ContentValues();
					values.put("lastctl", Integer.parseInt(split_ordername[2]));
					DataSupport.update(Device.class, values, device.getId());
					// A switch order ends with the value sent: the unit keeps it, stored and on screen.
					if (split_ordername.length > 5) {
						ContentValues unitValues = new ContentValues();
						unitValues.put("cur_value", split_ordername[5]);
						DataSupport.update(Unit.class, unitValues, Integer.parseInt(split_ordername[4]));
						for (List<HashMap<String, Object>> rows : ctlstoragedata) {
							for (HashMap<String, Object> row : rows) {
								if (row.get("address") != null && ((Unit) row.get("address")).getId() == Integer.parseInt(split_ordername[4])) {
									((Unit) row.get("address")).setCur_value(split_ordername[5]);
								}
							}
						}
					}
					for (int i = 0; i < controldevice.size(); i++) {
						Device device = (Device) controldevice.get(i).get(
								"device");
					}
					adapter.notifyDataSetChanged();
				} else {
					if (message.code() == -5){
						GSUtil.showToast(mActivity, "无权限控制", Toast.LENGTH_SHORT, 2, 0);
					}
				}

			} else if (action.equals("cn.fennenia.iot.getdevices")) {
				// These device types are passed to SqlManager.updateDevices together with the
				// received list; getsqldata then rebuilds the rows from the controller.
				List<Integer> types = new ArrayList<Integer>();
				types.add(12);
				types.add(6);
				types.add(10);
				types.add(7);
				types.add(8);
				ArrayList<IotDevice> devices = intent
						.getParcelableArrayListExtra("devicelist");
				SqlManager.updateDevices(devices, types, SqlManager.getcontroller());
				getsqldata();

			}else if (action.equals("cn.fennenia.iot.error")) {
				int code = intent.getIntExtra("code", -1);
				// On code 503 a row that was refreshing is reset, using the position in its msgid.
				// The controller-offline toast is shown for every 503 reply, with or without the
				// suffix.
				if (code == 503) {
					if (msgid.endsWith("refresh")) {
						String[] msgs = msgid.split("_");
						if (msgs.length > 1) {
							pos = Integer.parseInt(msgs[2]);
						}
						int j = (Integer) controldevice.get(pos).get(
								"location");
						controldevice.get(j).put("refresh", "false");
						adapter.setdate(ctlstoragedata);
						adapter.notifyDataSetChanged();
					}
					GSUtil.showToast(getActivity(), "控制器不在线", Toast.LENGTH_SHORT, 2, 1);
				}
			}
		}
	}

	/**
	 * Rebuilds the parent rows from the controller's devices and refills ctlstoragedata with one
	 * inner list per parent. Runs on every onResume and after each device list reply.
	 */
	private void getsqldata() {
		controller = SqlManager.getcontroller();
		if (controldevice == null)
			controldevice = new ArrayList<HashMap<String, Object>>();
		else
			controldevice.clear();

		List<Device> contrast = new ArrayList<Device>();
		List<Device> mdevs = controller.getDevices();
		for (int i = 0; i < mdevs.size(); i++) {
			// Only devices of type 12, 10 or 8 with readtype 2 become rows.
			if (mdevs.get(i).getType() == 12 || mdevs.get(i).getType() == 10
					|| mdevs.get(i).getType() == 8) {
				if (mdevs.get(i).getReadtype() == 2) {
					contrast.add(mdevs.get(i));
				}
			}

		}

		// lock counts rows in order, so each parent's location equals its index in both
		// controldevice and ctlstoragedata.
		int lock = 0;
		for (int i = 0; i < contrast.size(); i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("device", contrast.get(i));
			map.put("show", "false");
			map.put("refresh", "false");
			map.put("level", "parent");
			map.put("location", lock);
			controldevice.add(map);
			lock++;
		}
		// Each inner list starts with the very map object of its parent row, so flags set through
		// either list are seen by both.
		ctlstoragedata.clear();
		if (controldevice.size() != 0) {
			for (int i = 0; i < controldevice.size(); i++) {
				List<HashMap<String, Object>> templist = new ArrayList<HashMap<String, Object>>();
				templist.add(controldevice.get(i));
				ctlstoragedata.add(templist);
			}
		}
		loadSensorView(controldevice);
	}

	private void loadSensorView(ArrayList<HashMap<String, Object>> childs) {
		// A new adapter over the parent rows is set on every rebuild; getunitdata and onMessage
		// later hand it ctlstoragedata through setdate. With no rows, only the no-content text is
		// made visible.
		if (childs.size() > 0) {
			noContent.setVisibility(View.GONE);
			adapter = new VideoCtlSensorAdapter(getActivity(), childs, this, "watchmen");
			adapter.setHandler(this);
			listView.setAdapter(adapter);
		} else {
			noContent.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void OnSensorTimer(IotDevice device, IotDeviceAddress address) {

	}

	@Override
	public void OnSensorItemClick(Device device, Unit unit) {
	}

	@Override
	public void OnSensorTimeSetClick(IDeviceTimerListener listener) {

	}

	@Override
	public void OnSwitchOn(Device device, Unit unit) {
		this.device = device;
		// Ordername is "dc_rs485Control_<mid>_<type>_<id>_<value>" with value "1" for on and "0" for
		// off. For example, mid 3, type 5, id 17 switched on gives "dc_rs485Control_3_5_17_1".
		sendControlUnit(unit, "1", "dc_rs485Control_" + unit.getMid()
				+ "_" + unit.getType() + "_" + unit.getId() + "_1");
	}

	@Override
	public void OnSwitchOff(Device device, Unit unit) {
		this.device = device;
		sendControlUnit(unit, "0", "dc_rs485Control_" + unit.getMid()
				+ "_" + unit.getType() + "_" + unit.getId() + "_0");
	}

	@Override
	public void OnSwitchOn(IotDev dev, int id, int pro) {

	}

	@Override
	public void OnSwitchOff(IotDev dev, int id, int pro) {

	}

	@Override
	public void OnRemoteClick(Device mdevice, Unit unit) {
		// dev_loc is the row of the device with the same type and devid. It stays -1 when none
		// matches, and device is then left unchanged. The order name has five fields, so mid 2,
		// type 9 at row 1 gives "dc_remoteControl_2_9_1". On success the result branch stores
		// field 2, the mid, as lastctl and skips the unit value update, which needs more than five
		// fields.
		int dev_loc = -1;
		Device dev = null;
		for (int i = 0; i < controldevice.size(); i++) {

			dev = (Device) controldevice.get(i).get(
					"device");
			if (dev.getType() == mdevice.getType()
					&& dev.getDevid() == mdevice.getDevid()) {
				dev_loc = i;
				device = mdevice;
				break;
			}
		}
		sendControlUnit(unit, "", "dc_remoteControl_" + unit.getMid()
				+ "_" + unit.getType() + "_" + dev_loc);
	}

	@Override
	public void onRefresh(int pos) {
		// Runs only while the rotation saved by onConfigurationChanged is 0, its starting value.
		// The row is first flagged as refreshing. Then a type 8 device requests device info as
		// "dc_sensorInfo_<pos>_refresh", and any other device sends one read per unit as
		// "dc_sensorValue_<pos>_<unit id>_single", e.g. "dc_sensorValue_2_17_single" for row 2,
		// unit 17.
		if (orientation == 0) {
			controldevice.get(pos).put("refresh", "true");
			adapter.notifyDataSetChanged();
			Device dev = (Device) controldevice.get(pos).get("device");
			List<Unit> units = dev.getUnits();
			if (dev.getType() == 8) {
				Intent iotService = new Intent(getActivity(), IotService.class);
				iotService.setAction("cn.fennenia.iot.getdeviceinfo");
				iotService.putExtra("id", dev.getDevid());
				iotService.putExtra("type", dev.getType());
				iotService.putExtra("commandid", "dc_sensorInfo" + "_" + pos
						+ "_refresh");
				getActivity().startService(iotService);
			} else {
				for (int i = 0; i < units.size(); i++) {
					Unit munit = units.get(i);
					refresh(munit, "dc_sensorValue_" + pos + "_" + munit.getId()
							+ "_single");
				}
			}
		}

	}

	@Override
	public void onHide(int pos) {

	}

	private void getunitdata() {
		// The caller must set device, pos and location first. Marks the row expanded and stores
		// the device on it, then removes every child row so only the parent at index 0 remains,
		// then adds one child per unit. Type 8 units go under the "button" key, others under
		// "address".
		List<Unit> units = device.getUnits();
		controldevice.get(pos).put("show", "true");
		ctlstoragedata.get(location).get(0).put("show", "true");
		int j = (Integer) controldevice.get(pos).get("location");
		controldevice.get(pos).put("device", device);
		if (ctlstoragedata.get(j).size() != 1) {
			for (int i = ctlstoragedata.get(j).size() - 1; i >= 1; i--) {
				ctlstoragedata.get(j).remove(i);
			}
		}
		for (int i = 0; i < units.size(); i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			if (device.getType() == 8) {
				map.put("button", units.get(i));
			} else {
				map.put("address", units.get(i));
			}
			map.put("show", "false");
			map.put("refresh", "false");
			map.put("level", "child");
			map.put("name", units.get(i).getName());
			ctlstoragedata.get(j).add(map);
		}
		// The adapter is refreshed even with no units, so removed child rows are redrawn.
		if (adapter != null) {
			adapter.setdate(ctlstoragedata);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Sends one controlinfo command with the new value. onMessage parses reply msgids in the same
	 * "_"-separated format as ordername.
	 */
	private void sendControlUnit(Unit unit, String value, String ordername) {
		Intent iotService = new Intent(getActivity(), IotService.class);
		iotService.setAction("cn.fennenia.iot.controlinfo");
		iotService.putExtra("unit", unit);
		iotService.putExtra("cur_value", value);
		iotService.putExtra("ordername", ordername);
		getActivity().startService(iotService);
	}

	private void refresh(Unit unit, String ordername) {
		// Same command as sendControlUnit but without a cur_value extra; onRefresh uses it to read
		// each unit.
		Intent iotService = new Intent(getActivity(), IotService.class);
		iotService.setAction("cn.fennenia.iot.controlinfo");
		iotService.putExtra("unit", unit);
		iotService.putExtra("ordername", ordername);
		getActivity().startService(iotService);
	}

	@Override
	public void onResume() {
		// Rows are rebuilt from the database on every resume, before super.onResume.
		getsqldata();
		super.onResume();
	}

	@Override
	public void onDestroy() {
		// Unregisters the receiver registered in onCreateView.
		if (receiver != null) {
			LocalBroadcastManager.getInstance(getActivity())
					.unregisterReceiver(receiver);
			receiver = null;
		}
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// getRotation returns 0 in the display's natural orientation; any other value makes
		// onRefresh do nothing.
		orientation = getActivity().getWindowManager().getDefaultDisplay()
				.getRotation();
		super.onConfigurationChanged(newConfig);
	}

}
