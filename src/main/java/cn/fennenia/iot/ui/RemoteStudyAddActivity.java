/*
 * Lets the user name the device, and usually its unit, at the end of a remote learning session,
 * then sends the result to `IotService` and reacts to the broadcasts that come back. `onCreate`
 * reads the session extras, shapes the form by study type, locks the fields for an existing device
 * or unit, and registers a `MessageReceiver` for five actions. `onClick` checks the names and
 * builds the `IotRemoteStudy` request. `onMessage` handles the reply. For a trigger it refreshes
 * the trigger list, then either reads the device's events or adds a default message event; a later
 * event reply closes both learning screens. `dev`, `unit`, `type` and `controller` are shared by
 * these steps.
 */
package cn.fennenia.iot.ui;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.handler.IBroadcastHandler;
import cn.fennenia.iot.model.Controller;
import cn.fennenia.iot.model.Device;
import cn.fennenia.iot.model.Unit;
import cn.fennenia.iot.receiver.MessageReceiver;
import cn.fennenia.iot.service.IotService;
import cn.fennenia.iot.system.ActivitysManager;
import cn.fennenia.iot.util.GSUtil;
import cn.fennenia.iot.util.RingUtil;
import cn.fennenia.iot.util.SqlManager;
import cn.fennenia.iot.xmpp.IotDevice;
import cn.fennenia.iot.xmpp.IotEvent;
import cn.fennenia.iot.xmpp.IotEventDo;
import cn.fennenia.iot.xmpp.IotMessageThing;
import cn.fennenia.iot.xmpp.IotRemoteStudy;
import cn.fennenia.iot.xmpp.IotResult;
import cn.fennenia.iot.xmpp.IotSd;

import java.util.ArrayList;
import java.util.List;

public class RemoteStudyAddActivity extends BaseActivity implements
		View.OnClickListener, IBroadcastHandler {
	private TextView back;
	private TextView finish;
	private TextView txt_dev_name;
	private LinearLayout ll_unit;
	private EditText device_name;
	private EditText unit_name;
	private LinearLayout ll_device;
	private View line;

	private Controller controller;
	private MessageReceiver receiver;

	private int devType = 0;
	private int devID = 0;
	/**
	 * Learned item whose id is sent as `itemid`; it is read only for study types other than 4.
	 */
	private IotSd sd;
	/**
	 * Study type from `studyType` (default 1); 2 hides the unit row and asks for a trigger name, 4
	 * sends `addchild`/`modifychild` instead of `complete`, and the value is also passed on in
	 * `addMsgThing`.
	 */
	private int type;
	/**
	 * Existing device; when present its name is locked and its id and type are sent, otherwise
	 * `did` is 0.
	 */
	private Device dev;
	/**
	 * Existing unit; when present its `mid` is sent as `aid` and a non-trigger success reports
	 * overwrite instead of add.
	 */
	private Unit unit;
	/**
	 * Count from the `sc` extra (default 1), sent only with the `complete` command.
	 */
	private int sc;
	
	/**
	 * For type 4 only, chooses `modifychild` over `addchild`.
	 */
	private boolean isModify = false;

	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_remote_study_add);
		super.onCreate(savedInstanceState);
		sd = getIntent().getParcelableExtra("sd");
		dev = getIntent().getParcelableExtra("device");
		unit = getIntent().getParcelableExtra("unit");
		type = getIntent().getIntExtra("studyType", 1);
		sc = getIntent().getIntExtra("sc", 1);
		isModify = getIntent().getBooleanExtra("modify",false);
		initViews();
		// Its jid is used for the trigger list request and the robot check, and it is passed to
		// `SqlManager.updateDevices`.
		controller = SqlManager.getcontroller();
		// Hiding the unit row also makes `onClick` skip the unit check, so a trigger is sent with
		// an empty unit name.
		if (type == 2) {
			ll_unit.setVisibility(View.GONE);
			line.setVisibility(View.GONE);

			txt_dev_name.setText("触发器名称");
		} else {
			ll_unit.setVisibility(View.VISIBLE);
			line.setVisibility(View.VISIBLE);
			txt_dev_name.setText(getText(R.string.device_name));
		}
		// An existing device cannot be renamed here: its name is shown on the disabled background
		// and the field is locked.
		if (dev != null) {
			device_name.setText(dev.getName());
			device_name.setBackground(null);
			ll_device.setBackgroundColor(getResources().getColor(
					R.color.disable_bg));
			lock(device_name);
		}
		if (unit != null) {
			unit_name.setText(unit.getName());
			unit_name.setBackground(null);
			ll_unit.setBackgroundColor(getResources().getColor(
					R.color.disable_bg));

			lock(unit_name);
		}

		// The receiver stays registered until `onDestroy`; replies to the service requests below
		// arrive through it.
		receiver = new MessageReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.fennenia.iot.remotestudy");
		filter.addAction("cn.fennenia.iot.getdevices");
		filter.addAction("cn.fennenia.iot.result");
		filter.addAction("cn.fennenia.iot.event");
		filter.addAction("cn.fennenia.iot.error");
		localBroadcastManager.registerReceiver(receiver, filter);

	}

	private void initViews() {
		back = (TextView) findViewById(R.id.back);
		finish = (TextView) findViewById(R.id.ok);
		txt_dev_name = (TextView) findViewById(R.id.txt_device_name);
		device_name = (EditText) findViewById(R.id.edt_device_name);
		unit_name = (EditText) findViewById(R.id.edt_unit_name);

		ll_device = (LinearLayout) findViewById(R.id.ll_device_name);
		ll_unit = (LinearLayout) findViewById(R.id.ll_unit_name);
		line = findViewById(R.id.endline);

		back.setOnClickListener(this);
		finish.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.ok:
			String deviceName = device_name.getText().toString();
			// All spaces are removed before the empty check, so a name of only spaces is rejected,
			// and this cleaned name is what is sent as `dnm`.
			deviceName = GSUtil.removeAllSpace(deviceName);
			if (deviceName.equals("")) {
				GSUtil.showToast(this, "请输入设备名称", 0, 2, 1);
				break;
			}
			String unitName = "";
			// Unit validation depends on row visibility, which `onCreate` sets from `type`.
			if (ll_unit.getVisibility() == View.VISIBLE) {
				unitName = GSUtil.removeAllSpace(unit_name.getText().toString());
				if (unitName.equals("")) {
					GSUtil.showToast(this, "请输入单元名称", 0, 2, 1);
					break;
				}
			}
			IotRemoteStudy remoteStudy = new IotRemoteStudy();
			// Type 4 builds a child button from a template; every other type completes the learned
			// item with its id and `sc`.
			if(type == 4){
				if(isModify){
					remoteStudy.setCmd("modifychild");
				}else{
					remoteStudy.setCmd("addchild");
				}
				remoteStudy.setSigfrom("template");
				remoteStudy.setSigparam("recreate=1,templ=1");
				remoteStudy.setAddType("btn");
			}else{
				remoteStudy.setCmd("complete");
				remoteStudy.setItemid(sd.getId());
				remoteStudy.setSc(sc);
			}
			if (dev != null) {
				remoteStudy.setDid(dev.getDevid());
				remoteStudy.setDtp(dev.getType());
			} else {
				remoteStudy.setDid(0);
				if (this.type == 2) {
					remoteStudy.setDtp(6);
				} else {
					remoteStudy.setDtp(8);
				}
			}
			remoteStudy.setDnm(deviceName);
			// `atp` is 0 on both paths; only `aid` depends on whether a unit was given.
			if (unit != null) {
				remoteStudy.setAid(unit.getMid());
				remoteStudy.setAtp(0);
			} else {
				remoteStudy.setAid(0);
				remoteStudy.setAtp(0);
			}
			remoteStudy.setAnm(unitName);
			// The reply comes back as a `cn.fennenia.iot.remotestudy` broadcast and is handled in
			// `onMessage`.
			Intent intent = new Intent(this, IotService.class);
			intent.setAction("cn.fennenia.iot.remotestudy");
			intent.putExtra("study", remoteStudy);
			intent.putExtra("orderName", "completeStudy");
			this.startService(intent);
			break;
		}
	}

	@Override
	public void onMessage(Intent intent) {
		String action = intent.getAction();

		if ("cn.fennenia.iot.remotestudy".equals(action)) {
			IotRemoteStudy remoteStudy = intent
					.getParcelableExtra("remoteStudy");
			if (remoteStudy != null) {
				// A result of 1 means success; -30 and -23 have their own messages, and any other
				// code is shown to the user.
				int resultCode = Integer.valueOf(remoteStudy.getResult());
				if (resultCode == 1) {
					if (remoteStudy.getCmd().equals("complete")) {
						String message = "添加成功";
						// For a trigger (`dtp` 6) the screen stays open: the refreshed list comes
						// back as a `getdevices` broadcast, and the screen closes only after the
						// later event reply.
						if (remoteStudy.getDtp() == 6) {
							Intent msgIntent = new Intent(this,
									IotService.class);
							msgIntent
									.setAction("cn.fennenia.iot.getdevices");
							msgIntent.putExtra("jid", controller.getJid());
							msgIntent.putExtra("commandid",
									"study_getlist_trigger-6");
							this.startService(msgIntent);

							Device device = new Device();
							device.setType(remoteStudy.getDtp());
							device.setDevid(remoteStudy.getDid());
							// The `Device` is built from the returned id and type but from the raw
							// field text, not the space-stripped name.
							device.setName(device_name.getText().toString());

							// An existing trigger may already have events, so they are read first
							// (`study_getevents`); a new one gets the default message event
							// directly.
							if (dev != null) {
								IotEvent event = new IotEvent();

								Intent iotService = new Intent(this,
										IotService.class);
								iotService
										.setAction("cn.fennenia.iot.event");
								iotService.putExtra("jid", base_appInfo
										.getJid());
								iotService.putExtra("device", device);
								iotService.putExtra("event", event);
								iotService.putExtra("type", "get");
								iotService.putExtra("commandid",
										"study_getevents");

								this.startService(iotService);
							} else {
								addMsgThing(device);
							}

						} else {

							if (unit != null) {
								message = "覆盖成功";
							}
							GSUtil.showToast(this, message, 0, 2, 1);
							// Removing `RemoteStudyActivity` and then finishing closes both
							// learning screens together.
							ActivitysManager
									.removeMostActivity(RemoteStudyActivity.class);
							this.finish();
						}

					} else if(remoteStudy.getCmd().equals("addchild")){
						GSUtil.showToast(this, "添加成功", 0, 2, 1);
						ActivitysManager
								.removeMostActivity(RemoteStudyActivity.class);
						this.finish();
					}else if(remoteStudy.getCmd().equals("modifychild")){
						GSUtil.showToast(this, "覆盖成功", 0, 2, 1);
						ActivitysManager
								.removeMostActivity(RemoteStudyActivity.class);
						this.finish();
					}
				} else if (resultCode == -30) {
					GSUtil.showToast(this, "无效操作", 0, 2, 1);
				} else if (resultCode == -23) {
					GSUtil.showToast(this, "名称已存在", 0, 2, 1);
				} else {
					GSUtil.showToast(this, "操作失败，错误码：" + resultCode, 0, 2, 1);
				}
			}
		} else if ("cn.fennenia.iot.result".equals(action)) {
			int code = ((IotResult) intent.getParcelableExtra("result")).code();
			// Only -5 (no permission) is reported; other result codes are ignored here.
			if (code == -5) {
				GSUtil.showToast(getApplicationContext(), null,
						R.string.tip_nopermission, 2, 0);
			}
		} else if ("cn.fennenia.iot.error".equals(action)) {
			int errorcode = intent.getIntExtra("code", -1);
			// 503 shows the no-control message; any other code is shown in brackets, and -1 means
			// the broadcast had no code.
			if (errorcode == 503) {
				GSUtil.showToast(getApplicationContext(), null, R.string.nocontrol,
						2, 0);
			} else {
				GSUtil.showToast(getApplicationContext(), "(错误：" + errorcode + ")", 0, 2,
						0);
			}
		} else if ("cn.fennenia.iot.event".equals(action)) {
			String orderName = intent.getStringExtra("msgid");
			IotEvent evt = intent.getParcelableExtra("event");
			if ("study_getevents".equals(orderName)) {
				// A default message is added only when the device's event has no things; a null
				// event goes to the else branch and closes the screens as a success.
				if (evt != null && evt.getEventDo().getThings().size() == 0) {
					IotDevice iotDevice = evt.getDevice();
					Device device = new Device();
					device.setDevid(iotDevice.getId());
					device.setType(iotDevice.getType());
					device.setName(iotDevice.getName());
					addMsgThing(device);
				} else {
					GSUtil.showToast(this, "操作成功", 0, 2, 1);
					ActivitysManager
							.removeMostActivity(RemoteStudyActivity.class);
					this.finish();
				}
			} else if ("studyEvent_add".equals(orderName)) {
				// Only the first thing's result is checked; with an empty list no toast is shown,
				// but the screens still close.
				if (evt.getEventDo().getThings().size() > 0) {
					if (((IotMessageThing) evt.getEventDo().getThings().get(0))
							.getResult().equals("succeed")) {
						GSUtil.showToast(this, "操作成功", 0, 2, 1);
					} else {
						GSUtil.showToast(this,
								"操作成功，消息添加失败", 0, 2, 1);
					}
				}
				ActivitysManager.removeMostActivity(RemoteStudyActivity.class);
				this.finish();
			}
		} else if ("cn.fennenia.iot.getdevices".equals(action)) {
			ArrayList<IotDevice> devices = intent
					.getParcelableArrayListExtra("devicelist");
			List<Integer> types = new ArrayList<Integer>();
			types.add(6);
			// The type list `[6]` limits the stored update to trigger devices.
			SqlManager.updateDevices(devices, types, controller);
		}
	}

	// 根据状态，限制输入框是否可输入
	private void lock(View view) {
		((EditText) view).setFilters(new InputFilter[] { new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) {
				// Deleting passes an empty `source`, so returning the replaced slice of `dest`
				// keeps it: deleting the "p" from "Lamp" returns "p" and the text stays "Lamp".
				// Any typed or pasted text is replaced by "", so the locked field cannot change.
				if (source.length() < 1)
					return dest.subSequence(dstart, dend);
				return "";
			}
		} });
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters the receiver added in `onCreate`, so no broadcast reaches this finished
		// screen.
		if(receiver!=null){
			localBroadcastManager.unregisterReceiver(receiver);
		}
		receiver = null;
	}

	/**
	 * Sends one `add` event holding a single message thing with the device's default ring code as
	 * subject; the reply is handled under `studyEvent_add` in `onMessage`.
	 */
	private void addMsgThing(Device device) {
		String defaultRingName = RingUtil.getDefultRing(device, this);
		String defaultRingCode = RingUtil.getRingCode(defaultRingName, this);

		IotEvent event = new IotEvent();
		IotEventDo msgdo = new IotEventDo();
		IotMessageThing msg = new IotMessageThing();
		// The recipient depends on whether the controller jid is a robot jid; otherwise it is left
		// empty.
		if (GSUtil.isRobotJid(controller.getJid())) {
			msg.setTo("all@robot.example");
		} else {
			msg.setTo("");
		}
		msg.setSubject(defaultRingCode + "");
		msg.setEnable(1);
		msg.setText("");
		// `force` is 1 only when the device name is judged a danger event by `RingUtil`.
		if (RingUtil.isDangerEvent(device.getName())) {
			msg.setForce(1);
		} else {
			msg.setForce(0);
		}
		msg.setInterval(0);
		msgdo.addEvent(msg);
		event.setEventDo(msgdo);
		event.setMethod("add");
		Intent iotService = new Intent(this, IotService.class);
		iotService.setAction("cn.fennenia.iot.event");
		iotService.putExtra("jid", base_appInfo.getJid());
		iotService.putExtra("type", type);
		iotService.putExtra("device", device);
		iotService.putExtra("event", event);
		iotService.putExtra("commandid", "studyEvent_add");
		this.startService(iotService);
	}

}
