/*
 * Lets the user rename a scene, a standalone device, or a sub-unit of a device, and for scenes
 * shows camera cut and motion-track switches. onCreate picks the mode from which Intent extras are
 * non-null (unit with device, device alone, or scene) and lays out the screen for it. Each request
 * is an Intent started on IotService. Each reply comes back as a local broadcast to onMessage,
 * which updates the LitePal rows, sets a result code and finishes. The progress dialog, the delete
 * dialog and the two touch flags are shared between the request side and onMessage.
 */
package cn.fennenia.iot.ui;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.handler.IBroadcastHandler;
import cn.fennenia.iot.model.Device;
import cn.fennenia.iot.model.Scene;
import cn.fennenia.iot.model.Unit;
import cn.fennenia.iot.receiver.MessageReceiver;
import cn.fennenia.iot.service.IotService;
import cn.fennenia.iot.system.ActivitysManager;
import cn.fennenia.iot.system.IotDeviceManager;
import cn.fennenia.iot.util.GSUtil;
import cn.fennenia.iot.util.SqlManager;
import cn.fennenia.iot.widgets.CustomDialog;
import cn.fennenia.iot.widgets.DeleteDialog;
import cn.fennenia.iot.widgets.SwitchButton;
import cn.fennenia.iot.xmpp.IIotDeviceControl;
import cn.fennenia.iot.xmpp.IotCameraControl;
import cn.fennenia.iot.xmpp.IotDevice;
import cn.fennenia.iot.xmpp.IotRFRemoteControl;
import cn.fennenia.iot.xmpp.IotRemoteButton;
import cn.fennenia.iot.xmpp.IotResult;
import cn.fennenia.iot.xmpp.IotShowHide;

import java.util.List;

import org.litepal.crud.DataSupport;

/***
 * 编辑环境名称 和 编辑设备名称 以及查看设备信息
 * 
 */
public class EditDeviceActivity extends BaseActivity implements
		OnClickListener, IBroadcastHandler, OnFocusChangeListener,
		OnCheckedChangeListener, OnTouchListener {

	/**
	 * Built with this activity as its handler; registered in onCreate for six actions and
	 * unregistered in onDestroy.
	 */
	private MessageReceiver receiver;
	private IotDeviceManager iot;

	private TextView back;

	private RelativeLayout rlcode, rladdress, rltype;
	private LinearLayout llname;
	private TextView title, chilename, tip;

	private EditText name;
	private TextView num, address, type;
	private TextView ok;

	private Button setHide;
	private Button deleteUnit;

	private DeleteDialog dialog;

	private CustomProgressDialog progerss;

	/**
	 * Which of these three is non-null decides the mode. Unit mode needs both mdevice and munit,
	 * device mode needs mdevice without munit, and scene mode is used only when neither of those
	 * holds.
	 */
	private Device mdevice;
	private Scene mscene;
	private Unit munit;
	private String typename;
	private IotDevice device;
	private CustomDialog customdialog;
	private SwitchButton cut_switch, track_switch;
	private RelativeLayout rlcut, rltrack, rl_key;
	private View v1, v2, v3, v4, v5;
	/**
	 * Filled in from a getdeviceinfo reply whose control element is "camera"; drives which camera
	 * switches are shown.
	 */
	private IotCameraControl cameraCtl;
	private EditText nulltxt;// 没有焦点，点击空白处收起软键盘后，使焦点回到该输入框。

	private boolean cut_touch = false;// 标识剪切开关是由自己控制，还是由其他端控制
	private boolean track_touch = false;// 标识移动跟踪开关是由自己控制，还是由其他端控制

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.layout_editdevice);
		super.onCreate(savedInstanceState);

		initViews();
		Intent intent = getIntent();
		// Defaults to false. In device and scene modes it shows the hide button and makes the name
		// editable; otherwise the name field is disabled and greyed.
		boolean setVisbility = intent.getBooleanExtra("setVisbility", false);
		mdevice = intent.getParcelableExtra("device");
		mscene = intent.getParcelableExtra("scene");
		munit = intent.getParcelableExtra("unit");
		iot = IotDeviceManager.getInstance();

		// receiver
		receiver = new MessageReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.fennenia.iot.getdeviceinfo");
		filter.addAction("cn.fennenia.iot.devicemanager");
		filter.addAction("cn.fennenia.iot.sso");
		filter.addAction("cn.fennenia.iot.result");
		filter.addAction("cn.fennenia.iot.showhide");
		filter.addAction("cn.fennenia.iot.error");

		// Registered before the mode setup below, because the scene branch sends getCameraInfo at
		// once and its reply must find the receiver already listening.
		localBroadcastManager.registerReceiver(receiver, filter);

		// Unit mode. Type 8 shows the unit's mid in the code row, and type 12 shows it as the
		// address plus a translated type name. Any other device type only changes the title and
		// hides the hide button.
		if (mdevice != null && munit != null) {
			title.setText(R.string.edit_unit);
			setHide.setVisibility(View.GONE);
			if (mdevice.getType() == 8) {
				chilename.setText(munit.getName());
				rladdress.setVisibility(View.GONE);
				rltype.setVisibility(View.GONE);
				v2.setVisibility(View.GONE);
				v3.setVisibility(View.GONE);
				v4.setVisibility(View.GONE);
				v5.setVisibility(View.GONE);
				name.setText(munit.getName());
				num.setText(munit.getMid() + "");
				deleteUnit.setVisibility(View.VISIBLE);
				// Only extype 506 gets the key row, whose click opens KeyCombinationActivity in
				// "edit" mode.
				if (munit.getExtype() == 506) {
					rl_key.setVisibility(View.VISIBLE);
				}

			} else if (mdevice.getType() == 12) {
				chilename.setText(munit.getName());
				rlcode.setVisibility(View.GONE);
				v1.setVisibility(View.GONE);
				rladdress.setVisibility(View.VISIBLE);
				rltype.setVisibility(View.VISIBLE);
				v4.setVisibility(View.GONE);
				v5.setVisibility(View.GONE);
				name.setText(munit.getName());
				address.setText(munit.getMid() + "");
				typename = GSUtil.translatetype(munit.getType(),
						munit.getExtype(), this);
				type.setText(typename);
				deleteUnit.setVisibility(View.VISIBLE);
			}

		} else if (mdevice != null && munit == null) {// 独立单元
			if (setVisbility) {
				setHide.setVisibility(View.VISIBLE);
				name.setEnabled(true);
				llname.setBackgroundResource(R.color.White);
			} else {
				setHide.setVisibility(View.GONE);
				name.setEnabled(false);
				llname.setBackgroundResource(R.color.disable_bg);
			}
			rlcode.setVisibility(View.GONE);
			rladdress.setVisibility(View.GONE);
			rltype.setVisibility(View.GONE);
			v1.setVisibility(View.GONE);
			v2.setVisibility(View.GONE);
			v3.setVisibility(View.GONE);
			v4.setVisibility(View.GONE);
			v5.setVisibility(View.GONE);
			chilename.setText(mdevice.getName());
			title.setText(R.string.edit_device);
			name.setText(mdevice.getName());

		} else if (mscene != null) {// 环境
			if (setVisbility) {
				setHide.setVisibility(View.VISIBLE);
				name.setEnabled(true);
				llname.setBackgroundResource(R.color.White);
			} else {
				setHide.setVisibility(View.GONE);
				name.setEnabled(false);
				llname.setBackgroundResource(R.color.disable_bg);
			}
			rlcode.setVisibility(View.GONE);
			rladdress.setVisibility(View.GONE);
			rltype.setVisibility(View.GONE);
			v1.setVisibility(View.GONE);
			v2.setVisibility(View.GONE);
			v3.setVisibility(View.GONE);
			chilename.setText(mscene.getName());
			title.setText(R.string.edit_environment);
			name.setText(mscene.getName());
			getCameraInfo();
		}

	}

	/**
	 * Every view is looked up from layout_editdevice and listeners are attached here, so this must
	 * run after setContentView and before any branch in onCreate touches a view.
	 */
	private void initViews() {
		rlcode = (RelativeLayout) findViewById(R.id.rl_devicecode);
		rladdress = (RelativeLayout) findViewById(R.id.rl_deviceaddress);
		rltype = (RelativeLayout) findViewById(R.id.rl_devicetype);

		rlcut = (RelativeLayout) findViewById(R.id.rl_cut);
		rltrack = (RelativeLayout) findViewById(R.id.rl_track);
		rl_key = (RelativeLayout) findViewById(R.id.rl_key);
		llname = (LinearLayout) findViewById(R.id.rl_devicename);

		back = (TextView) findViewById(R.id.back);
		title = (TextView) findViewById(R.id.title);
		chilename = (TextView) findViewById(R.id.childname);

		name = (EditText) findViewById(R.id.name_content);
		num = (TextView) findViewById(R.id.num_content);
		address = (TextView) findViewById(R.id.address_content);
		type = (TextView) findViewById(R.id.type_content);
		tip = (TextView) findViewById(R.id.tip);

		v1 = findViewById(R.id.view1);
		v2 = findViewById(R.id.view2);
		v3 = findViewById(R.id.view3);
		v4 = findViewById(R.id.view4);
		v5 = findViewById(R.id.view5);
		ok = (TextView) findViewById(R.id.ok);
		nulltxt = (EditText) findViewById(R.id.nulltxt);

		cut_switch = (SwitchButton) findViewById(R.id.cut_switch);
		track_switch = (SwitchButton) findViewById(R.id.track_switch);

		setHide = (Button) findViewById(R.id.btn_hide);
		deleteUnit = (Button) findViewById(R.id.btn_delete);

		back.setOnClickListener(this);
		ok.setOnClickListener(this);
		setHide.setOnClickListener(this);
		deleteUnit.setOnClickListener(this);
		cut_switch.setOnCheckedChangeListener(this);
		track_switch.setOnCheckedChangeListener(this);
		cut_switch.setOnTouchListener(this);
		track_switch.setOnTouchListener(this);
		name.setOnFocusChangeListener(this);
		rl_key.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.back:// 返回
			finish();
			break;
		case R.id.ok:// 确定
			Submit();
			break;
		// Confirm button of the CustomDialog built in the sso branch with this activity as
		// listener. Login info is cleared only for the "logged in elsewhere" message, then every
		// activity is removed and the login screen opens.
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
		case R.id.rl_key:// 环境内单元详情-设置键位按钮
			Intent intent = new Intent(this,
					KeyCombinationActivity.class);
			intent.putExtra("mode", "edit");
			intent.putExtra("device", mdevice);
			intent.putExtra("unit", munit);
			startActivity(intent);
			break;
		// Sends "edit-setHide_<type>_<devid>", e.g. type 8, devid 3 gives "edit-setHide_8_3". The
		// reply comes back as a showhide broadcast whose msgid contains "setHide".
		case R.id.btn_hide:// 隐藏设备
			Intent iotService = new Intent(this, IotService.class);
			iotService.setAction("cn.fennenia.iot.showhide");
			iotService.putExtra("orderName", "edit-setHide_" + mdevice.getType()+ "_" + mdevice.getDevid());
			startService(iotService);
			break;
		case R.id.btn_delete:// 删除 子单元
			// The dialog is kept in a field. A non-null dialog later tells the showhide handler
			// that a delete, not a hide, is pending, so the unit row is removed locally.
			dialog = new DeleteDialog(EditDeviceActivity.this, OnClick,
					R.string.delete_dialog_msg);
			dialog.showAtLocation(findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			break;
		default:
			break;
		}

	}

	/**
	 * Confirm action of the delete dialog. It builds "edit-delete_<type>_<devid>_<mid>" and needs
	 * munit non-null. The delete button is made visible only in unit mode for device types 8 and
	 * 12.
	 */
	private OnClickListener OnClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent iotService = new Intent(EditDeviceActivity.this,
					IotService.class);
			iotService.setAction("cn.fennenia.iot.showhide");
			iotService.putExtra("orderName", "edit-delete" + "_"
					+ mdevice.getType() + "_" + mdevice.getDevid() + "_"
					+ munit.getMid());
			EditDeviceActivity.this.startService(iotService);

		}
	};

	/**
	 * Checks connectivity, validates the name, and finishes without a result when the name is
	 * unchanged. Otherwise it cuts the name to 200 characters, shows progress and sends an
	 * "editdevice" request; the reply is handled in onMessage's devicemanager branch.
	 */
	private void Submit() {
		if (GSUtil.isConnectingToInternet(this)) {
			Intent iotService = new Intent(this, IotService.class);
			String dev_name = name.getText().toString();
			// An invalid first character shows a toast and returns, leaving the screen open with
			// the text as typed.
			if (GSUtil.FirstIsEmpty(dev_name)) {
				GSUtil.showToast(getApplicationContext(), null,
						R.string.firstnoempty, 2, 0);
				return;
			} else {
				// Each unchanged-name test matches one mode. Finishing here sets no result code,
				// so the caller gets no refresh signal.
				if (munit == null && mdevice != null && dev_name.equals(mdevice.getName())) {
					finish();
					return;
				}
				if (mscene != null && dev_name.equals(mscene.getName())) {
					finish();
					return;
				}
				if (munit != null && dev_name.equals(munit.getName())) {
					finish();
					return;
				}
			}

			// For example a 250-character name is sent as its first 200 characters.
			if (dev_name.length() > 200) {
				dev_name = dev_name.substring(0, 200);
			}

			// The progress dialog is created only when none is showing. A second submit while one is
			// open does not stack another. Each reply branch in onMessage clears it to null.
			if (progerss == null || !progerss.isShowing()) {
				progerss = CustomProgressDialog.createDialog(this);
				progerss.setMessage(R.string.changing);
				progerss.setCancelable(true);
				progerss.setCanceledOnTouchOutside(true);
				progerss.show();
			}

			// Uses the same priority as onCreate: unit, then device, then scene. The service
			// receives exactly one of the three extras.
			if (munit != null) {

				iotService.putExtra("unit", munit);

			} else if (mdevice != null && munit == null) {

				iotService.putExtra("device", mdevice);

			} else if (mscene != null) {

				iotService.putExtra("scene", mscene);

			}

			iotService.putExtra("newname", dev_name);
			iotService.setAction("cn.fennenia.iot.devicemanager");
			iotService.putExtra("jid", IotDeviceManager.getInstance()
					.getIotJid());
			iotService.putExtra("commandid", "editdevice");

			startService(iotService);

		} else {
			GSUtil.showToast(this, null, R.string.check_internet,
					2, 0);
		}

	}

	@Override
	public void onMessage(Intent intent) {
		String action = intent.getAction();
		String msgId = intent.getStringExtra("msgid");
		// Reply to getCameraInfo. The device manager is updated first, and the switches are shown
		// only for a camera control.
		if (action.endsWith("cn.fennenia.iot.getdeviceinfo")) {
			IotDevice device = (IotDevice) intent.getParcelableExtra("device");
			String controlXml = intent.getStringExtra("control");
			iot.OnDeviceInfo(device, controlXml);

			if (device != null) {
				IIotDeviceControl ctl = device.getDeviceControl();
				if (ctl != null&&ctl.getElementName().equals("camera")) {
					ctl = (IotCameraControl) ctl;
					cameraCtl = (IotCameraControl) ctl;

					if (cameraCtl.getTrack() != null) {
						rltrack.setVisibility(View.VISIBLE);
						v4.setVisibility(View.VISIBLE);
						// setChecked here fires onCheckedChanged. No command goes out because the
						// touch flags are still false unless the user has just pressed a switch.
						if (cameraCtl.getTrack().getEnable()) {
							track_switch.setChecked(true);
						} else {
							track_switch.setChecked(false);
						}
					}
					if (cameraCtl.getParkaction() != null) {
						rlcut.setVisibility(View.VISIBLE);
						v5.setVisibility(View.VISIBLE);
						// Parkaction enable is an int: 1 checks, 0 unchecks, and any other value
						// leaves the switch as it was.
						if (cameraCtl.getParkaction().getEnable() == 1) {
							cut_switch.setChecked(true);
						} else if(cameraCtl.getParkaction().getEnable() == 0){
							cut_switch.setChecked(false);
						}
					}
					// The tip row appears only when the camera reports both track and parkaction.
					if (cameraCtl.getParkaction() != null&&cameraCtl.getTrack() != null) {
						tip.setVisibility(View.VISIBLE);
					}
				}
			}
		} else if (action.equals("cn.fennenia.iot.devicemanager")) {
			// Progress is cleared before the result is read, so both success and failure close it.
			IotDevice dev = (IotDevice) intent.getParcelableExtra("device");
			String result = dev.getResult();
			if (progerss != null) {
				progerss.cancel();
				progerss.dismiss();
				progerss = null;
			}
			// On success, the local row is renamed with the text in the field when the reply
			// arrives, cut to 200 characters like the sent name. Then the voice pinyin data is
			// rebuilt from the row re-read from the database. Result code 101 tells the caller to
			// refresh.
			if (result != null && result.equals("succeed")) {

				ContentValues values = new ContentValues();
				String newName = name.getText().toString();
				if (newName.length() > 200) {
					newName = newName.substring(0, 200);
				}
				values.put("name", newName);
				if (mscene != null) {
					DataSupport.update(Scene.class, values,
							mscene.getId());
					Scene scene = DataSupport.find(
							Scene.class, mscene.getId());
					SqlManager.DOvoicePY(
							SqlManager.getonwer(), null, 
							scene, null, null, null, null);
				} else if (munit != null) {
					DataSupport.update(Unit.class, values,
							munit.getId());
					Unit unit = DataSupport.find(
							Unit.class, munit.getId());
					SqlManager.DOvoicePY(
							SqlManager.getonwer(), null,
							null, unit, null, null, null);
				} else if (mdevice != null) {
					DataSupport.update(Device.class, values,
							mdevice.getId());
					Device moldedevice = DataSupport.find(
							Device.class, mdevice.getId());
					SqlManager.DOvoicePY(
							SqlManager.getonwer(), moldedevice,
							null, null, null, null, null);
				}

				setResult(101, null);
				finish();

			} else {
				// Failure path. For an rfremote control, success of the first remote button still
				// counts as a rename: the unit row is updated with the untruncated text and code
				// 10 is returned. An empty button list does nothing further; any other control
				// element shows a failure toast.
				if (dev.getDeviceControl().getElementName()
						.equals("rfremote")) {
					IotRFRemoteControl control = (IotRFRemoteControl) dev
							.getDeviceControl();
					List<IotRemoteButton> buttonList = control
							.getButtonList();
					if (buttonList.size() > 0) {
						if (buttonList.get(0).getResult().equals("succeed")) {
							ContentValues values = new ContentValues();
							values.put("name", name.getText().toString());
							if (munit != null) {
								DataSupport.update(Unit.class, values,
										munit.getId());
								Unit unit = DataSupport.find(Unit.class,
										munit.getId());
								SqlManager.DOvoicePY(SqlManager.getonwer(), null,
										null, unit, null, null, null);
							}

							setResult(10, null);
							finish();
						} else {
							GSUtil.showToast(this, "修改失败", 0,
									2, 0);
						}
					}
				} else {
					GSUtil.showToast(this, "修改失败", 0, 2, 0);
				}

			}
		} else if (action.equals("cn.fennenia.iot.result")) {
			// A generic result reply also closes progress. Only "fail" messages are shown: code -5
			// as a permission tip, any other code with its number.
			if (progerss != null) {
				progerss.cancel();
				progerss.dismiss();
				progerss = null;
			}
			IotResult message = (IotResult) intent.getParcelableExtra("result");
			if (message.message().equals("fail")) {
				if (message.code() == -5) {
					GSUtil.showToast(getApplicationContext(), null,
							R.string.tip_nopermission, 2, 0);
				} else {
					GSUtil.showToast(getApplicationContext(), "操作失败，错误码："
							+ message.code(), 0, 2, 0);
				}
			}
		} else if (action.equals("cn.fennenia.iot.sso")) {
			// Extras of 0 fall back to the hints title and the "logged in elsewhere" message. The
			// dialog is created once and reused, so later title and message extras are ignored.
			int title_resid = intent.getIntExtra("dialog_title", 0);
			if (title_resid == 0) {
				title_resid = R.string.hints;
			}

			int msg_resid = intent.getIntExtra("dialog_msg", 0);
			if (msg_resid == 0) {
				msg_resid = R.string.loggedinother;
			}
			if (customdialog == null) {
				customdialog = new CustomDialog(this, title_resid, msg_resid,
						this);
				customdialog.setCancelable(false);
			}

			customdialog.show();
		}

		else if (action.equals("cn.fennenia.iot.error")) {
			// Only code 503 (controller offline) is handled. Other codes leave any progress dialog
			// showing.
			int errorcode = intent.getIntExtra("code", -1);
			if (errorcode == 503) {
				if (progerss != null) {
					progerss.cancel();
					progerss.dismiss();
					progerss = null;
				}
				GSUtil.showToast(getApplicationContext(), "操作失败，控制器不在线",
						0, 2, 0);
			}
		} else if (action.equals("cn.fennenia.iot.showhide")) {// 删除单元返回
			IotShowHide showHide = intent.getParcelableExtra("showHide");
			// Success is result 1 with a msgid naming setHide or delete. The local unit is removed
			// only when the delete dialog exists, and the caller gets code 102 in both cases.
			// Codes -35 and -34 show why the delete was refused.
			if (showHide.getResult() == 1 && 
					(msgId.contains("setHide")||msgId.contains("delete"))) {
				if (dialog != null) {
					SqlManager.RemoveUnit(munit);
					dialog.dismiss();
					dialog = null;
				}
				setResult(102, null);
				finish();
			}
			else if (showHide.getResult() == -35) {
				GSUtil.showToast(this, "是预设配置，不能删除", 0, 2, 1);
			}
			else if (showHide.getResult() == -34) {
				GSUtil.showToast(this, "还有子单元,不能删除", 0, 2, 1);
			}

		}
	}

	@Override
	protected void onDestroy() {
		if (receiver != null) {
			// Skipped when onCreate never created the receiver.
			localBroadcastManager.unregisterReceiver(receiver);
		}
		super.onDestroy();
	}

	/**
	 * 控制命令
	 */
	private void sendControlCommand(String method, String mode, String enable) {
		// Always sends the scene with the request. Method stays null for parkaction and is
		// "motion" for track; enable is a string, "1"/"0" or "true"/"false".
		Intent iotService = new Intent(this, IotService.class);
		iotService.setAction("cn.fennenia.iot.controlinfo");
		iotService.putExtra("scene", mscene);
		iotService.putExtra("mode", mode);
		iotService.putExtra("method", method);
		iotService.putExtra("enable", enable);
		iotService.putExtra("ordername", "EditdeviceInteligent");
		startService(iotService);
	}

	/**
	 * 获取设备信息（camera）
	 */
	private void getCameraInfo() {
		// Reads mscene, so it needs scene mode. It is called from onCreate's scene branch and
		// after each switch command so the switches resync with the device.
		Intent iotService = new Intent(this, IotService.class);
		iotService.setAction("cn.fennenia.iot.getdeviceinfo");
		iotService.putExtra("jid", iot.getIotJid());
		iotService.putExtra("device", device);
		iotService.putExtra("id", mscene.getMid());
		iotService.putExtra("type", mscene.getType());
		iotService.putExtra("commandid", "editdevice_getdeviceinfo");
		startService(iotService);
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// The name text sits left while being edited and right-aligned when not focused.
		if (hasFocus) {
			switch (v.getId()) {
			case R.id.name_content:
				name.setGravity(Gravity.LEFT);
				break;

			default:
				break;
			}
		} else {

			switch (v.getId()) {
			case R.id.name_content:
				name.setGravity(Gravity.RIGHT);
				break;

			default:
				break;
			}
		}
	}

	/**
	 * 触摸屏幕区域外收起软键盘
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean ret = false;
		// On a touch-down where GSUtil.isShouldHideInput says so, the keyboard is hidden and focus
		// moves to nulltxt, which also fires onFocusChange to right-align the name. The touch is
		// still dispatched normally afterwards.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (GSUtil.isShouldHideInput(v, ev)) {
				InputMethodManager imm = (InputMethodManager) (this
						.getSystemService(Context.INPUT_METHOD_SERVICE));
				if (imm != null) {
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
				nulltxt.requestFocus();
			}
			ret = super.dispatchTouchEvent(ev);
		} else {
			// Non-down events take the window dispatch first and fall back to onTouchEvent, the
			// same order the platform's default dispatch uses.
			if (getWindow().superDispatchTouchEvent(ev)) {
				ret = true;
			} else {
				ret = onTouchEvent(ev);
			}
		}
		return ret;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// A change counts only after a touch-down set the matching flag in onTouch, which tells a
		// user toggle from a setChecked in onMessage. The flag is cleared once used, so each touch
		// sends at most one command.
		if(cut_touch||track_touch){
			String mode = null;
			String method = null;
			String enable = null;
			if (isChecked) {
				if (buttonView.getId() == R.id.cut_switch) {
					if(cut_touch){
						mode = "parkaction";
						enable = "1";
						cut_touch = false;
					}
				} else if (buttonView.getId() == R.id.track_switch) {
					if(track_touch){
						mode = "track";
						method = "motion";
						enable = "true";
						track_touch = false;
					}
				}
			} else {
				if (buttonView.getId() == R.id.cut_switch) {
					if(cut_touch){
						mode = "parkaction";
						enable = "0";
						cut_touch = false;
					}
				} else if (buttonView.getId() == R.id.track_switch) {
					if(track_touch){
						mode = "track";
						method = "motion";
						enable = "false";
						track_touch = false;
					}
				}
			}
			// No command is sent when the changed switch was not the touched one. After a command,
			// camera info is re-requested so the switch follows the device's reported state.
			if (mode != null) {
				sendControlCommand(method, mode, enable);
				getCameraInfo();
			}
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only marks which switch was pressed. Returning false lets the switch still handle the
		// touch and toggle, which in turn fires onCheckedChanged.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			switch (v.getId()) {
			case R.id.cut_switch:
				cut_touch = true;
				break;
			case R.id.track_switch:
				track_touch = true;
				break;

			default:
				break;
			}
		}
		return false;
	}
}
