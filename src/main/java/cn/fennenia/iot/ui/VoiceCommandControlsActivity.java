/*
 * Edits the list of actions bound to one custom voice command. onCreate loads the Command row and
 * parses its arrdev JSON into controls, the list shown by ControlsAdapter. The add button runs a
 * chain of pickers: a device or camera, then one of its units or presets, then on or off for
 * switch units only. selectedDevice and selectedUnit carry the choices from one picker to the
 * next. Each finished choice becomes a string map that goes to addControl. addControl, like a
 * slide delete, writes the whole list back to the Command row at once through saveControls.
 */
package cn.fennenia.iot.ui;

import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.adapter.CommandControlDeviceAdapter;
import cn.fennenia.iot.adapter.CommandControlUnitAdapter;
import cn.fennenia.iot.adapter.ControlsAdapter;
import cn.fennenia.iot.adapter.StringListAdapter;
import cn.fennenia.iot.handler.OnSlideActionListioner;
import cn.fennenia.iot.model.Command;
import cn.fennenia.iot.model.Controller;
import cn.fennenia.iot.model.Device;
import cn.fennenia.iot.model.PresetPoint;
import cn.fennenia.iot.model.Scene;
import cn.fennenia.iot.model.Unit;
import cn.fennenia.iot.receiver.MessageReceiver;
import cn.fennenia.iot.system.ActivitysManager;
import cn.fennenia.iot.system.ChineseLetter;
import cn.fennenia.iot.util.GSUtil;
import cn.fennenia.iot.util.SqlManager;
import cn.fennenia.iot.widgets.CustomDialog;
import cn.fennenia.iot.widgets.SelectDeviceDialog;
import cn.fennenia.iot.widgets.SingleDelSlideListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

/**
 * 自定义语音指令的控制项界面
 * 
 * Binds the actions of one custom voice command. The actions live in Command.arrdev as a JSON
 * array of string maps, the form the voice screens read back with ChineseLetter.toHashMap:
 * dev_id, dev_type, dev_name, type (unit type, -2 for a camera preset), button_code/button_name
 * for remote buttons (8, 504) and presets, address_data/address_name/address_CV for RS485 units,
 * and operationN, the operation text shown in the list.
 */
public class VoiceCommandControlsActivity extends BaseActivity implements
		View.OnClickListener, OnSlideActionListioner {

	private TextView back, title, add, nocontent;
	private SingleDelSlideListView listView;
	private ControlsAdapter adapter;
	private SelectDeviceDialog selectDialog;
	private CustomDialog customdialog;

	private Command command;
	private Controller controller;
	/**
	 * Bound actions, in the order they run.
	 */
	private List<HashMap<String, String>> controls = new ArrayList<HashMap<String, String>>();
	/**
	 * Picker rows: "type" is "device" or "scene", the object itself sits under "device", and
	 * "checked" marks the highlighted row for the adapter.
	 */
	private List<HashMap<String, Object>> HP_devices = new ArrayList<HashMap<String, Object>>();
	/**
	 * Rows of the second picker, "unit" or "preset"; rebuilt each time a device is picked.
	 */
	private List<HashMap<String, Object>> HP_units = new ArrayList<HashMap<String, Object>>();
	private CommandControlDeviceAdapter deviceAdapter;
	private CommandControlUnitAdapter unitAdapter;
	private StringListAdapter operationAdapter;
	// 开、关 : position 0 sends "1", position 1 sends "0"
	private List<String> switchList = new ArrayList<String>();

	// the device (or scene) row and the unit (or preset) row being bound
	private HashMap<String, Object> selectedDevice;
	/**
	 * Set in unitItemClick for a device's unit and read later by operationItemClick.
	 */
	private Unit selectedUnit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.layout_controls);
		super.onCreate(savedInstanceState);
		initViews();
		controller = SqlManager.getcontroller();
		Intent intent = getIntent();
		// CommandList passes the row, AddCommand and the voice screens pass its name. Either way
		// the row is read again so arrdev is current.
		Command sortModel = intent.getParcelableExtra("SortModel");
		if (sortModel != null) {
			command = DataSupport.find(Command.class, sortModel.getId());
		} else {
			String order = intent.getStringExtra("order");
			// Takes the first command with this name under the current controller; with no match,
			// command stays null and the screen finishes.
			List<Command> commands = DataSupport.where(
					"ordername=? and controller_id=?", order,
					controller.getId() + "").find(Command.class);
			if (commands.size() > 0) {
				command = commands.get(0);
			}
		}
		if (command == null) {
			finish();
			// Returns so nothing below runs with a null command.
			return;
		}
		title.setText(command.getOrdername());

		String arrdev = command.getArrdev();
		// An empty text or "[]" means no actions, and parsing is skipped.
		if (arrdev != null && !arrdev.equals("") && !arrdev.equals("[]")) {
			controls.addAll(ChineseLetter.toHashMap(arrdev));
		}
		adapter = new ControlsAdapter(this, controls);
		adapter.setOnSlideActionListioner(this);
		listView.setAdapter(adapter);
		showNoContent();

		// The order counts: operationItemClick maps position 0 to "1" and position 1 to "0".
		switchList.add(getString(R.string.event_switch_on));
		switchList.add(getString(R.string.event_switch_off));
		// Built once, so every add offers the same device list.
		initDevices();

		receiver = new MessageReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.fennenia.iot.sso");
		localBroadcastManager.registerReceiver(receiver, filter);
	}

	private void initViews() {
		back = (TextView) findViewById(R.id.back);
		title = (TextView) findViewById(R.id.title);
		add = (TextView) findViewById(R.id.add);
		nocontent = (TextView) findViewById(R.id.nocontent);
		listView = (SingleDelSlideListView) findViewById(R.id.list);
		back.setOnClickListener(this);
		add.setOnClickListener(this);
		listView.setDeleteListioner(this);
	}

	/**
	 * Remotes (8) and RS485 devices (12) of the controller, then its cameras (scenes of type 7)
	 * whose presets can be bound.
	 */
	private void initDevices() {
		List<Device> devices = DataSupport.where("controller_id=?",
				controller.getId() + "").find(Device.class);
		for (int i = 0; i < devices.size(); i++) {
			// Devices of any other type are not offered.
			if (devices.get(i).getType() == 8 || devices.get(i).getType() == 12) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("type", "device");
				map.put("device", devices.get(i));
				map.put("checked", false);
				HP_devices.add(map);
			}
		}
		List<Scene> scenes = DataSupport.where("controller_id=? and type=?",
				controller.getId() + "", "7").find(Scene.class);
		for (int i = 0; i < scenes.size(); i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("type", "scene");
			map.put("device", scenes.get(i));
			map.put("checked", false);
			HP_devices.add(map);
		}
		deviceAdapter = new CommandControlDeviceAdapter(this, HP_devices);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.add:
			listView.deleteItem();
			// With nothing to bind, only a toast is shown and no picker opens.
			if (HP_devices.size() == 0) {
				GSUtil.showToast(this, null, R.string.nocontrol, 2, 0);
				break;
			}
			selectDialog = new SelectDeviceDialog(this, deviceItemClick,
					deviceAdapter, getString(R.string.event_select_device));
			selectDialog.showAtLocation(findViewById(R.id.main),
					Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			break;
		case R.id.btn_ok:
			gssetting.edit().putBoolean("safetoexit", true).commit();
			if (customdialog.getMessage() == R.string.loggedinother) {
				GSUtil.moveLoginInfo(base_appInfo.getUsername());
			}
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

	/**
	 * A device lists its units, a camera its presets; the second picker opens at once.
	 */
	private AdapterView.OnItemClickListener deviceItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Single choice: every row is unchecked before the clicked one is checked.
			for (int i = 0; i < HP_devices.size(); i++) {
				HP_devices.get(i).put("checked", false);
			}
			HP_devices.get(position).put("checked", true);
			deviceAdapter.notifyDataSetChanged();
			selectDialog.dismiss();
			// Kept for the unit and operation pickers, which need the device's id, type and name.
			selectedDevice = HP_devices.get(position);

			HP_units.clear();
			if ("device".equals(selectedDevice.get("type"))) {
				List<Unit> units = ((Device) selectedDevice.get("device"))
						.getUnits();
				for (int i = 0; i < units.size(); i++) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("type", "unit");
					map.put("unit", units.get(i));
					map.put("checked", false);
					HP_units.add(map);
				}
			} else {
				List<PresetPoint> presets = ((Scene) selectedDevice
						.get("device")).getPresets();
				for (int i = 0; i < presets.size(); i++) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("type", "preset");
					map.put("preset", presets.get(i));
					map.put("checked", false);
					HP_units.add(map);
				}
			}
			// With no units or presets, the chain stops here and nothing is bound.
			if (HP_units.size() == 0) {
				GSUtil.showToast(VoiceCommandControlsActivity.this, null,
						R.string.nocontrolitem, 2, 0);
				return;
			}
			unitAdapter = new CommandControlUnitAdapter(
					VoiceCommandControlsActivity.this, HP_units);
			selectDialog = new SelectDeviceDialog(
					VoiceCommandControlsActivity.this, unitItemClick,
					unitAdapter, getString(R.string.event_select_unit));
			selectDialog.showAtLocation(findViewById(R.id.main),
					Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		}
	};

	/**
	 * Remote buttons and presets have the single "click" operation and are bound at once. A
	 * switch unit (type 3) asks for on/off; other RS485 units are bound without a value.
	 */
	private AdapterView.OnItemClickListener unitItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			for (int i = 0; i < HP_units.size(); i++) {
				HP_units.get(i).put("checked", false);
			}
			HP_units.get(position).put("checked", true);
			unitAdapter.notifyDataSetChanged();
			selectDialog.dismiss();

			HashMap<String, String> control = new HashMap<String, String>();
			if ("preset".equals(HP_units.get(position).get("type"))) {
				Scene scene = (Scene) selectedDevice.get("device");
				PresetPoint preset = (PresetPoint) HP_units.get(position).get("preset");
				// A preset is stored under the camera scene: its mid becomes dev_id, its type
				// becomes dev_type, and the preset's mid becomes button_code.
				control.put("dev_id", scene.getMid() + "");
				control.put("dev_type", scene.getType() + "");
				control.put("dev_name", scene.getName());
				control.put("type", "-2");
				control.put("button_code", preset.getMid() + "");
				control.put("button_name", preset.getName());
				control.put("operationN", getString(R.string.event_switch_click));
				addControl(control);
				return;
			}
			Device device = (Device) selectedDevice.get("device");
			selectedUnit = (Unit) HP_units.get(position).get("unit");
			control.put("dev_id", device.getDevid() + "");
			control.put("dev_type", device.getType() + "");
			control.put("dev_name", device.getName());
			control.put("type", selectedUnit.getType() + "");
			// Remote keys (8 and 504) are bound right away with the click operation.
			if (selectedUnit.getType() == 8 || selectedUnit.getType() == 504) {
				control.put("button_code", selectedUnit.getMid() + "");
				control.put("button_name", selectedUnit.getName());
				control.put("operationN", getString(R.string.event_switch_click));
				addControl(control);
			} else if (selectedUnit.getType() == 3) {
				operationAdapter = new StringListAdapter(
						VoiceCommandControlsActivity.this, switchList, -1);
				selectDialog = new SelectDeviceDialog(
						VoiceCommandControlsActivity.this, operationItemClick,
						operationAdapter,
						getString(R.string.event_select_operation));
				selectDialog.showAtLocation(findViewById(R.id.main),
						Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			} else {
				// Other units get an empty value and an empty operation text.
				control.put("address_data", selectedUnit.getMid() + "");
				control.put("address_name", selectedUnit.getName());
				control.put("address_CV", "");
				control.put("operationN", "");
				addControl(control);
			}
		}
	};

	private AdapterView.OnItemClickListener operationItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Marks the chosen position in the operation list.
			operationAdapter.setselect(position);
			operationAdapter.notifyDataSetChanged();
			selectDialog.dismiss();
			Device device = (Device) selectedDevice.get("device");
			HashMap<String, String> control = new HashMap<String, String>();
			control.put("dev_id", device.getDevid() + "");
			control.put("dev_type", device.getType() + "");
			control.put("dev_name", device.getName());
			control.put("type", selectedUnit.getType() + "");
			control.put("address_data", selectedUnit.getMid() + "");
			control.put("address_name", selectedUnit.getName());
			// Position 0 (on) sends "1", and any other position (off) sends "0".
			control.put("address_CV", position == 0 ? "1" : "0");
			control.put("operationN", switchList.get(position));
			addControl(control);
		}
	};

	/**
	 * The same target (device, unit or preset) is bound only once; binding it again with another
	 * operation replaces the old operation.
	 */
	private void addControl(HashMap<String, String> control) {
		for (int i = 0; i < controls.size(); i++) {
			HashMap<String, String> old = controls.get(i);
			// For example, a switch unit bound with "on" and then again with "off" is replaced at
			// the same index, so the run order stays. Binding "on" a second time only shows a
			// toast and saves nothing.
			if (sameTarget(old, control)) {
				if (control.get("operationN").equals(old.get("operationN"))) {
					GSUtil.showToast(this, null, R.string.tip_control_exist, 2, 0);
					return;
				}
				controls.set(i, control);
				saveControls();
				return;
			}
		}
		controls.add(control);
		saveControls();
	}

	private boolean sameTarget(HashMap<String, String> a, HashMap<String, String> b) {
		if (!a.get("dev_id").equals(b.get("dev_id"))
				|| !a.get("dev_type").equals(b.get("dev_type"))
				|| !a.get("type").equals(b.get("type"))) {
			return false;
		}
		// button_code wins when present, for remote keys and presets; RS485 units use
		// address_data. For example, two units of one device and type with address_data "3" and
		// "4" are different targets. If both codes are null, the result is false and nothing
		// matches.
		String codeA = a.get("button_code") != null ? a.get("button_code") : a.get("address_data");
		String codeB = b.get("button_code") != null ? b.get("button_code") : b.get("address_data");
		return codeA != null && codeA.equals(codeB);
	}

	/**
	 * Writes the list back to the command row as a JSON array ("[]" when empty).
	 */
	private void saveControls() {
		JSONArray array = new JSONArray();
		for (int i = 0; i < controls.size(); i++) {
			// Each map becomes a JSON object with string values, the form ChineseLetter.toHashMap
			// reads back.
			array.put(new JSONObject(controls.get(i)));
		}
		String arrdev = array.toString();
		command.setArrdev(arrdev);
		ContentValues values = new ContentValues();
		values.put("arrdev", arrdev);
		// Only the arrdev column of this row is updated; setArrdev keeps the in-memory command the
		// same as the stored row.
		DataSupport.update(Command.class, values, command.getId());
		// The adapter shares the controls list, so notifying it is enough to show the change.
		adapter.notifyDataSetChanged();
		showNoContent();
	}

	private void showNoContent() {
		if (controls.size() > 0) {
			nocontent.setVisibility(View.GONE);
		} else {
			nocontent.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onDelete(int index) {
		listView.deleteItem();
		// The row is removed by index and the list is saved at once.
		controls.remove(index);
		saveControls();
	}

	/**
	 * Edit and back slide actions do nothing on this screen.
	 */
	@Override
	public void onEdit(int index) {

	}

	@Override
	public void onBack() {

	}

	@Override
	public boolean isCandelete(int index) {
		// Every row may be deleted.
		return true;
	}

	@Override
	public void onMessage(Intent intent) {
		if ("cn.fennenia.iot.sso".equals(intent.getAction())) {
			int title_resid = intent.getIntExtra("dialog_title", 0);
			if (title_resid == 0) {
				title_resid = R.string.hints;
			}
			int msg_resid = intent.getIntExtra("dialog_msg", 0);
			if (msg_resid == 0) {
				msg_resid = R.string.loggedinother;
			}
			// The dialog is built once; later broadcasts show it again with its first title and
			// message.
			if (customdialog == null) {
				customdialog = new CustomDialog(this, title_resid, msg_resid, this);
				customdialog.setCancelable(false);
			}
			customdialog.show();
		}
	}

	@Override
	protected void onDestroy() {
		// The receiver is unregistered so no broadcast reaches this activity after destroy.
		if (receiver != null) {
			localBroadcastManager.unregisterReceiver(receiver);
			receiver = null;
		}
		super.onDestroy();
	}
}
