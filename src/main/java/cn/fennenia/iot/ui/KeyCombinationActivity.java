/*
 * Lets the user build a new combination key, or edit an existing one, as an ordered list of
 * control items (IotDeviceThing), each bound to one unit of the parent device mDevice and shown in
 * a draggable grid. In create mode, items are collected locally. Finish sends an addchild request
 * to IotService; a successful remoteStudy reply passes the new key's id and type to addEvent,
 * which uploads every item. The add-event reply then closes the screen with result 101. In edit
 * mode, the existing events are loaded through getKeyEvent, each added item is sent to the server
 * at once and the list is reloaded, and drag reorders send an edit carrying new lv values. All
 * replies arrive as local broadcasts that MessageReceiver hands to onMessage, which dispatches on
 * the action and the msgid extra.
 */
package cn.fennenia.iot.ui;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.fennenia.iot.R;
import cn.fennenia.iot.adapter.EventUnitAdapter;
import cn.fennenia.iot.adapter.KeysAdapter;
import cn.fennenia.iot.model.Device;
import cn.fennenia.iot.model.Unit;
import cn.fennenia.iot.receiver.MessageReceiver;
import cn.fennenia.iot.service.IotService;
import cn.fennenia.iot.util.GSUtil;
import cn.fennenia.iot.util.SoftKeyboardStateHelper;
import cn.fennenia.iot.widgets.AddRelationDialog;
import cn.fennenia.iot.widgets.DeviceDeleteDialog;
import cn.fennenia.iot.widgets.DragGridView;
import cn.fennenia.iot.xmpp.IEventThing;
import cn.fennenia.iot.xmpp.IotDevice;
import cn.fennenia.iot.xmpp.IotDeviceThing;
import cn.fennenia.iot.xmpp.IotEvent;
import cn.fennenia.iot.xmpp.IotEventDo;
import cn.fennenia.iot.xmpp.IotRFRemoteControl;
import cn.fennenia.iot.xmpp.IotRemoteButton;
import cn.fennenia.iot.xmpp.IotRemoteStudy;
import cn.fennenia.iot.xmpp.IotResult;

import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.DataSupport;

public class KeyCombinationActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, TextWatcher, KeysAdapter.DataMove {
	/**
	 * Only the value "edit" selects server-backed editing; any other value is treated as create
	 * mode.
	 */
	private String mode;
	private cn.fennenia.iot.adapter.KeysAdapter adapter;
	/**
	 * Backing list of the grid adapter; its order is the order that addEvent and onMove number as
	 * lv 1..n.
	 */
	private List<IotDeviceThing> deviceThings;
	/**
	 * Controllable units of mDevice; the add dialog lists them in this order, and onMessage uses
	 * them to resolve item names.
	 */
	private List<Unit> units = new ArrayList<Unit>();
	private MessageReceiver receiver;
	private TextView back, finish, title;
	/**
	 * deviceKey is the combination key itself, built in edit mode from the passed unit (devid =
	 * unit mid); mDevice is the parent device whose units the items control.
	 */
	private Device deviceKey, mDevice;
	private EditText name, interval;
	private ImageView img_clear;
	private DragGridView gridView;
	private LinearLayout llInterval;
	private Button setInterval;
	/**
	 * Shown while a sort request is pending and closed by whichever event reply arrives next.
	 */
	private CustomProgressDialog progerss;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_key_combination);
		initViews();
		mDevice = getIntent().getParcelableExtra("device");
		mode = getIntent().getStringExtra("mode");
		// Edit mode hides the finish button and the name field, since the key already exists and
		// changes go to the server one by one.
		if (mode.equals("edit")) {
			finish.setVisibility(View.GONE);
			Unit buttonKey = getIntent().getParcelableExtra("unit");
			deviceKey = new Device();
			deviceKey.setType(buttonKey.getType());
			deviceKey.setDevid(buttonKey.getMid());
			name.setVisibility(View.GONE);
			title.setText("组合键编辑");
			getKeyEvent();
		}
		deviceThings = new ArrayList<IotDeviceThing>();
		adapter = new KeysAdapter(this, deviceThings);
		adapter.setMoveListener(this);
		gridView.setAdapter(adapter);
		// Excludes units whose extype is 506 and orders the rest by sortnum. The add dialog's row
		// positions index straight into this list.
		units = DataSupport
				.where("device_id = ? and extype != ?",
						String.valueOf(mDevice.getId()),
						String.valueOf(506))
				.order("sortnum asc").find(Unit.class);
		// Registered for the four actions onMessage handles and unregistered in onDestroy.
		receiver = new MessageReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.fennenia.iot.remotestudy");
		filter.addAction("cn.fennenia.iot.event");
		filter.addAction("cn.fennenia.iot.error");
		filter.addAction("cn.fennenia.iot.result");
		localBroadcastManager.registerReceiver(receiver, filter);
	}

	private void initViews() {
		name = (EditText) findViewById(R.id.keyName);
		img_clear = (ImageView) findViewById(R.id.clearInput);
		gridView = (DragGridView) findViewById(R.id.key_view);
		gridView.setDragModel(1);
		back = (TextView) findViewById(R.id.back);
		finish = (TextView) findViewById(R.id.finish);
		title = (TextView) findViewById(R.id.title);
		interval = (EditText) findViewById(R.id.interval);
		// Caps the interval input at three characters, such as "2.5" or "5".
		interval.setFilters(new InputFilter[] { new InputFilter.LengthFilter(3) });
		llInterval = (LinearLayout) findViewById(R.id.ll_interval);
		setInterval = (Button) findViewById(R.id.submitInterval);
		// Closing the soft keyboard anywhere under the main view also hides the interval panel.
		setListenerFotEditText(findViewById(R.id.main));
		gridView.setOnItemClickListener(this);
		// Keeps the trailing add cell in place, so dragging only reorders real items.
		gridView.setFootNoPositionChangeItemCount(1);
		name.addTextChangedListener(this);
		img_clear.setOnClickListener(this);
		back.setOnClickListener(this);
		finish.setOnClickListener(this);
		setInterval.setOnClickListener(this);
	}

	/**
	 * Requests every event of deviceKey. The reply, tagged keyCombt_getevents, rebuilds
	 * deviceThings. It is called after the initial load, after each edit-mode add, and after a
	 * failed sort, so that the server's order is restored.
	 */
	private void getKeyEvent() {
		Intent iotService = new Intent(this, IotService.class);
		iotService.setAction("cn.fennenia.iot.event");
		iotService.putExtra("jid", base_appInfo.getJid());
		iotService.putExtra("device", deviceKey);
		iotService.putExtra("event", new IotEvent());
		iotService.putExtra("type", "get");
		iotService.putExtra("commandid", "keyCombt_getevents");
		startService(iotService);
	}

	private AddRelationDialog addrelation;
	private EventUnitAdapter stringadapter;
	private Unit selectUnit;

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(parent.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		// A position equal to the list size is the add cell after the last item; any other
		// position opens the delete/interval dialog for that item.
		if (position == deviceThings.size()) {
			// A selection of -1 means no unit is chosen yet.
			stringadapter = new EventUnitAdapter(this, units, null, -1);
			addrelation = new AddRelationDialog(this, OnClick, itemClick,
					stringadapter, "添加控制项");
			addrelation.showAtLocation(
					this.findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		} else {
			// Remembered for both the delete action and the later interval submit.
			dialogPosition = position;
			dialog = new DeviceDeleteDialog(KeyCombinationActivity.this,
					dialogOnClick, "删除控制项");
			dialog.showAtLocation(findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		}
	}

	private View.OnClickListener OnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ok:
				// This check guarantees that itemClick has set selectUnit before it is read below.
				if (stringadapter.getSelect() == -1) {
					GSUtil.showToast(getApplicationContext(), "请选择控制项",
							Toast.LENGTH_SHORT, 2, 1);
				} else {
					IotDeviceThing deviceThing = new IotDeviceThing();
					// New items start forced and enabled, with a 0 ms interval.
					deviceThing.setForce(1);
					deviceThing.setInterval(0);
					deviceThing.setEnable(1);
					deviceThing.setCtl_addr(selectUnit.getMid());
					deviceThing.setCtl_addrname(selectUnit.getName());
					if (mode.equals("edit")) {
						// The new item takes one more than the highest lv already present, or 1 when
						// the list is empty; e.g. lvs 1, 2, 3 give 4.
						int lv = 0;
						for (int j = 0; j < deviceThings.size(); j++) {
							if (deviceThings.get(j).getLv() > lv) {
								lv = deviceThings.get(j).getLv();
							}
						}
						IotEvent event = new IotEvent();
						event.setMethod("add");
						IotEventDo eventDo = new IotEventDo();
						// Targets mDevice with one remote button whose code is the chosen unit's
						// mid.
						IotDevice device = new IotDevice();
						device.setId(mDevice.getDevid());
						device.setType(mDevice.getType());
						deviceThing.setLv(lv + 1);
						IotRFRemoteControl remoteControl = new IotRFRemoteControl();
						IotRemoteButton button = new IotRemoteButton();
						button.setCode(deviceThing.getCtl_addr() + "");
						remoteControl.addButton(button);
						device.setDeviceControl(remoteControl);
						deviceThing.setDevice(device);
						eventDo.addEvent(deviceThing);
						event.setEventDo(eventDo);
						Intent iotService = new Intent(
								KeyCombinationActivity.this, IotService.class);
						iotService.setAction("cn.fennenia.iot.event");
						iotService.putExtra("event", event);
						iotService.putExtra("device", deviceKey);
						// Its reply is handled in onMessage; in edit mode it triggers getKeyEvent,
						// which refreshes the grid.
						iotService.putExtra("commandid", "remoteStudy_addevent");
						startService(iotService);
						addrelation.dismiss();
					} else {
						// In create mode the item stays local until addEvent uploads the whole
						// list.
						deviceThings.add(deviceThing);
						adapter.notifyDataSetChanged();
						addrelation.dismiss();
					}
				}
				break;
			case R.id.cancel:
				addrelation.dismiss();
				break;
			}
		}
	};

	private AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			stringadapter.setselect(position);
			stringadapter.notifyDataSetChanged();
			// The position maps straight into units because the dialog adapter was built from the
			// same list.
			selectUnit = units.get(position);
		}
	};

	private DeviceDeleteDialog dialog;
	private int dialogPosition = -1;
	private View.OnClickListener dialogOnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.deleteDevice:
				// Removes the item only from the local list and grid.
				deviceThings.remove(dialogPosition);
				adapter.notifyDataSetChanged();
				dialog.dismiss();
				break;

			// This dialog button opens the interval panel for the item at dialogPosition and
			// focuses its input with the keyboard shown.
			case R.id.hideDevice:
				dialog.dismiss();
				InputMethodManager imm = (InputMethodManager) getApplication()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				llInterval.setVisibility(View.VISIBLE);
				interval.setFocusable(true);
				interval.setFocusableInTouchMode(true);
				interval.requestFocus();
				interval.findFocus();
				break;
			}
		}
	};

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// The clear icon shows only while the name field has text.
		if (s.length() > 0)
			img_clear.setVisibility(View.VISIBLE);
		else
			img_clear.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			this.finish();
			break;
		case R.id.finish:
			// Names that are empty or consist only of whitespace are rejected; otherwise the child
			// key is requested.
			if (name.getText().toString().isEmpty()
					|| GSUtil.removeAllSpace(name.getText().toString()).length() == 0)
				GSUtil.showToast(this, "请输入名称", Toast.LENGTH_SHORT, 2, 1);
			else
				addChild();
			break;
		case R.id.clearInput:
			name.setText("");
			break;
		case R.id.submitInterval:
			String strInterval = interval.getText().toString();
			double time;
			// The input is read as seconds, capped at 5 and stored as milliseconds. For example,
			// "" gives 0, "2.5" gives 2500 and "9" gives 5000.
			if (strInterval.equals(""))
				time = 0;
			else {
				time = Double.valueOf(strInterval);
				if (time > 5)
					time = 5;
			}
			time = time * 1000;
			// Updates only the local item at dialogPosition.
			deviceThings.get(dialogPosition).setInterval((int) time);
			adapter.notifyDataSetChanged();
			llInterval.setVisibility(View.GONE);
			interval.setText("");
			((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(
							getCurrentFocus().getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
			break;
		}
	}

	/**
	 * Asks the service to create a cmbctl_btn child under mDevice with the typed name. The reply
	 * under the remotestudy action carries the new key's aid and atp.
	 */
	private void addChild() {
		IotRemoteStudy remoteStudy = new IotRemoteStudy();
		remoteStudy.setCmd("addchild");
		remoteStudy.setDid(mDevice.getDevid());
		remoteStudy.setDtp(mDevice.getType());
		remoteStudy.setAnm(name.getText().toString());
		remoteStudy.setAddType("cmbctl_btn");
		Intent iotService = new Intent(this, IotService.class);
		iotService.setAction("cn.fennenia.iot.remotestudy");
		iotService.putExtra("study", remoteStudy);
		iotService.putExtra("orderName", "remoteStudy_addchild");
		startService(iotService);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (receiver != null)
			localBroadcastManager.unregisterReceiver(receiver);
	}

	@Override
	public void onMessage(Intent intent) {
		String action = intent.getAction();
		String ordername = intent.getStringExtra("msgid");
		if ("cn.fennenia.iot.remotestudy".equals(action)) {
			IotRemoteStudy remoteStudy = intent
					.getParcelableExtra("remoteStudy");
			// Only a result of 1 continues to the upload of the collected items.
			if (Integer.valueOf(remoteStudy.getResult()) == 1) {
				int aid = remoteStudy.getAid();
				int aType = remoteStudy.getAtp();
				addEvent(aid, aType);
			}
		} else if ("cn.fennenia.iot.event".equals(action)) {
			IotEvent event = intent.getParcelableExtra("event");
			List<IEventThing> things = event.getEventDo().getThings();
			// Any event reply ends a pending sort's progress dialog, whatever its msgid.
			if (progerss != null) {
				progerss.cancel();
				progerss.dismiss();
				progerss=null;
			}
			// Rebuilds the list from the server's things. Each item's name is taken from the unit
			// whose mid equals its ctl_addr; with no match, the item keeps the name it came with.
			if (ordername.equals("keyCombt_getevents")) {
				if (deviceThings != null)
					deviceThings.clear();
				else
					deviceThings = new ArrayList<IotDeviceThing>();
				for (int i = 0; i < things.size(); i++) {
					IotDeviceThing deviceThing = (IotDeviceThing) things.get(i);
					for (int j = 0; j < units.size(); j++) {
						if (deviceThing.getCtl_addr() == units.get(j).getMid())
							deviceThing.setCtl_addrname(units.get(j).getName());
					}
					deviceThings.add(deviceThing);
				}
				adapter.notifyDataSetChanged();
			} else if (ordername.equals("remoteStudy_addevent")) {
				// A thing counts as failed only when its result is non-null and differs from
				// "succeed", so a null result passes.
				boolean failed = false;
				for (int i = 0; i < things.size(); i++) {
					IotDeviceThing deviceThing = (IotDeviceThing) things.get(i);
					if (deviceThing.getResult() != null
							&& !deviceThing.getResult().equals("succeed")) {
						failed = true;
					}
				}
				if (failed)
					GSUtil.showToast(getApplicationContext(), "控制项添加失败",
							Toast.LENGTH_SHORT, 2, 0);
				// Edit mode reloads the list; create mode returns result 101 to the caller and
				// closes.
				if (mode.equals("edit"))
					getKeyEvent();
				else {
					setResult(101);
					finish();
				}
			}
		} else if (action.equals("cn.fennenia.iot.error")) {
			int errorcode = intent.getIntExtra("code", -1);
			// On error 503 the offline toast is shown, and a failed sort reloads the server's
			// order so the grid no longer shows the unsaved drag.
			if (errorcode == 503) {
				GSUtil.showToast(KeyCombinationActivity.this, "控制器不在线",
						Toast.LENGTH_SHORT, 2, 0);
				if (ordername.equals("key_sortEvent")) {
					getKeyEvent();
				}
			}
		}else if ( action.equals("cn.fennenia.iot.result") ) {
			IotResult message = intent.getParcelableExtra("result");
			// A "fail" result with code -5 shows the no-permission toast and likewise reloads
			// after a failed sort.
			if ( message.message().equals("fail") ){
				if (message.code()==-5){
					GSUtil.showToast(KeyCombinationActivity.this,null,R.string.tip_nopermission,2,0);
					if (ordername.equals("key_sortEvent")) {
						getKeyEvent();
					}
				}
			}
		}
	}

	/**
	 * Sends every local item as one add event to the newly created key. Each item's lv is
	 * renumbered by list position, so three items get lv 1, 2 and 3, and each item is pointed at
	 * mDevice with a button code equal to its ctl_addr.
	 */
	private void addEvent(int id, int type) {
		IotEvent event = new IotEvent();
		event.setMethod("add");
		Device keyDevice = new Device();
		keyDevice.setDevid(id);
		keyDevice.setType(type);
		IotEventDo eventDo = new IotEventDo();
		for (int i = 0; i < deviceThings.size(); i++) {
			IotDevice device = new IotDevice();
			device.setId(mDevice.getDevid());
			device.setType(mDevice.getType());
			deviceThings.get(i).setLv(i + 1);
			IotRFRemoteControl remoteControl = new IotRFRemoteControl();
			IotRemoteButton btn = new IotRemoteButton();
			btn.setCode(deviceThings.get(i).getCtl_addr() + "");
			remoteControl.addButton(btn);
			device.setDeviceControl(remoteControl);
			deviceThings.get(i).setDevice(device);
			eventDo.addEvent(deviceThings.get(i));
		}
		event.setEventDo(eventDo);
		Intent iotService = new Intent(this, IotService.class);
		iotService.setAction("cn.fennenia.iot.event");
		iotService.putExtra("event", event);
		iotService.putExtra("device", keyDevice);
		iotService.putExtra("commandid", "remoteStudy_addevent");
		startService(iotService);
	}

	/**
	 * Only edit mode talks to the server here. In create mode the current list order is simply
	 * used later by addEvent.
	 */
	@Override
	public void onMove(int from, int to) {
		if (mode.equals("edit")) {
			progerss = CustomProgressDialog.createDialog(this);
			progerss.setMessage("处理中");
			progerss.setCancelable(true);
			progerss.setCanceledOnTouchOutside(true);
			progerss.show();
			IotEventDo eventDo = new IotEventDo();
			for (int i = 0; i < deviceThings.size(); i++) {
				IotDeviceThing thing = deviceThings.get(i);
				// Each item's new position goes out as an "lv" attribute, numbered from 1 in the
				// current list order, within a single edit request.
				thing.addAttr("lv", String.valueOf(i + 1));
				eventDo.addEvent(deviceThings.get(i));
			}
			IotEvent event = new IotEvent();
			event.setEventDo(eventDo);
			event.setMethod("edit");
			Intent iotService = new Intent(this, IotService.class);
			iotService.setAction("cn.fennenia.iot.event");
			iotService.putExtra("jid", base_appInfo.getJid());
			iotService.putExtra("event", event);
			iotService.putExtra("type", "set");
			iotService.putExtra("device", deviceKey);
			iotService.putExtra("commandid", "key_sortEvent");
			startService(iotService);
		}
	}

	private void setListenerFotEditText(View view) {
		SoftKeyboardStateHelper softKeyboardStateHelper = new SoftKeyboardStateHelper(
				view);
		softKeyboardStateHelper
				.addSoftKeyboardStateListener(new SoftKeyboardStateHelper.SoftKeyboardStateListener() {
					@Override
					public void onSoftKeyboardOpened(int keyboardHeightInPx) {
					}

					@Override
					public void onSoftKeyboardClosed() {
						if (llInterval.getVisibility() == View.VISIBLE) {
							llInterval.setVisibility(View.GONE);
						}
					}
				});
	}
}
