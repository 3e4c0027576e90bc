/*
 * Lets the user read and change the device's trigger alarm interval through IotService. onCreate
 * registers a MessageReceiver for four broadcast actions and sends a "getfun" request. onMessage
 * handles replies whose msgid starts with "TriggerInterval": it fills the field, syncs the local
 * ControllerFun table and saves the protocol version. The OK button validates the entry and sends
 * a "setfun" request, and a successful reply closes the screen. The pause flag is set in onPause
 * and cleared in onResume, and it keeps the single-sign-on dialog from showing while the screen is
 * not in front.
 */
package cn.fennenia.iot.ui;

import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.model.Controller;
import cn.fennenia.iot.model.ControllerFun;
import cn.fennenia.iot.model.SystemCommand;
import cn.fennenia.iot.receiver.MessageReceiver;
import cn.fennenia.iot.service.IotService;
import cn.fennenia.iot.system.ActivitysManager;
import cn.fennenia.iot.util.GSUtil;
import cn.fennenia.iot.util.SqlManager;
import cn.fennenia.iot.widgets.CustomDialog;
import cn.fennenia.iot.xmpp.IotFun;
import cn.fennenia.iot.xmpp.IotFunList;
import cn.fennenia.iot.xmpp.IotSystemSetting;

import java.util.List;

import org.litepal.crud.DataSupport;

public class TriggerIntervalActivity extends BaseActivity {

	private static final String TAG = "TriggerInterval";
	private TextView back;
	private TextView ok;
	private EditText edt_interval;
	private CustomDialog customdialog;

	private boolean pause = false;
	private MessageReceiver receiver;
	private SharedPreferences wm_sp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_trigger_interval);
		super.onCreate(savedInstanceState);

		wm_sp = getSharedPreferences("watchmen_config", MODE_PRIVATE);

		initViews();

		receiver = new MessageReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.fennenia.iot.systemsetting");
		filter.addAction("cn.fennenia.iot.result");
		filter.addAction("cn.fennenia.iot.error");
		filter.addAction("cn.fennenia.iot.sso");
		localBroadcastManager.registerReceiver(receiver, filter);

		// 获取功能ID
		IotSystemSetting systemSetting = new IotSystemSetting();
		systemSetting.setMethod("getfun");
		Intent iotservice = new Intent(TriggerIntervalActivity.this,
				IotService.class);
		iotservice.setAction("cn.fennenia.iot.systemsetting");
		iotservice.putExtra("setting", systemSetting);
		// onMessage acts only on a msgid that starts with "TriggerInterval" and contains "getfun"
		// or "setfun", matching the names used for these requests.
		iotservice.putExtra("ordername", "TriggerInterval_getfun");
		startService(iotservice);
	}

	@Override
	protected void onDestroy() {
		if (receiver != null) {
			localBroadcastManager.unregisterReceiver(receiver);
			// Clearing the field keeps a second pass from unregistering the receiver again.
			receiver = null;
		}
		ActivitysManager.removeActivity(this);
		super.onDestroy();
	}

	private void initViews() {
		back = (TextView) findViewById(R.id.back);
		ok = (TextView) findViewById(R.id.ok);
		edt_interval = (EditText) findViewById(R.id.trigger_interval);

		back.setOnClickListener(this);
		ok.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.ok:
			String interval = edt_interval.getText().toString();
			// The getfun reply fills the field as the number followed by 秒, so the suffix is
			// stripped before parsing; e.g. "30秒" becomes "30".
			if (interval.endsWith("秒")) {
				interval = interval.replace("秒", "");
			}
			if (interval.isEmpty()) {
				GSUtil.showToast(this, "请输入触发间隔", 0, 2, 1);
				return;
			}
			int value;
			try {
				value = Integer.parseInt(interval);
			} catch (NumberFormatException e) {
				GSUtil.showToast(this, "请输入触发间隔", 0, 2, 1);
				return;
			}
			// Values below 15 send nothing; e.g. entering 10 resets the field to "15" with the
			// cursor after its two characters.
			if (value < 15) {
				GSUtil.showToast(this, "触发间隔最小为15秒", 0, 2, 1);
				edt_interval.setText("15");
				edt_interval.setSelection(2);
				return;
			}

			IotSystemSetting systemSetting = new IotSystemSetting();
			IotFunList funList = new IotFunList();
			IotFun fun = new IotFun();
			fun.setNm("TrigAlmInt");
			// Sends the stripped text rather than the parsed int, so input such as "030" goes out
			// as typed.
			fun.setV(interval);
			funList.addfun(fun);
			systemSetting.setFunlist(funList);
			systemSetting.setMethod("setfun");
			Intent iotService = new Intent(TriggerIntervalActivity.this,
					IotService.class);
			iotService.putExtra("setting", systemSetting);
			iotService.putExtra("ordername", "TriggerInterval_setfun");
			iotService.setAction("cn.fennenia.iot.systemsetting");
			startService(iotService);
			break;
		}
	}

	@Override
	public void onMessage(Intent intent) {
		String action = intent.getAction();

		if (action.equals("cn.fennenia.iot.sso")) {
			ActivitysManager.addActivity(TriggerIntervalActivity.this);
			if (!pause) {
				// Missing dialog extras read as 0 and are replaced with the hints title and the
				// logged-in-elsewhere message.
				int title_resid = intent.getIntExtra("dialog_title", 0);
				if (title_resid == 0) {
					title_resid = R.string.hints;
				}
				int msg_resid = intent.getIntExtra("dialog_msg", 0);
				if (msg_resid == 0) {
					msg_resid = R.string.loggedinother;
				}
				// The dialog is built once, so later sso broadcasts reuse the title and message of
				// the first one.
				if (customdialog == null) {
					customdialog = new CustomDialog(
							TriggerIntervalActivity.this, title_resid, msg_resid,
							TriggerIntervalActivity.this);
					customdialog.setCancelable(false);
				}
				customdialog.show();
			}
		}

		String msgid = intent.getStringExtra("msgid");
		if (msgid != null && msgid.startsWith("TriggerInterval")) {
			if ("cn.fennenia.iot.systemsetting".equals(action)) {
				Controller mController = SqlManager.getcontroller();
				List<ControllerFun> contrllerFuns = mController.getFuns();
				IotSystemSetting systemSetting = (IotSystemSetting) intent
						.getParcelableExtra("systemsetting");
				if (msgid.contains("getfun")) {
					if (systemSetting != null) {
						List<IotFun> funs = systemSetting.getFunlist()
								.getFuns();
						int prover = systemSetting.getProver();
						// Saves the reported version under the key that StudyTypesActivity reads
						// to decide whether to list the fourth study type.
						wm_sp.edit()
								.putInt("protocolVersion", prover)
								.commit();
						for (int i = 0; i < funs.size(); i++) {
							if (funs.get(i).getNm().equals("TrigAlmInt")) {
								edt_interval.setText(funs.get(i).getV() + "秒");
								edt_interval.setSelection(edt_interval
										.getText().length());
							}

							// Finds the local ControllerFun with the same name; if several match,
							// the id of the last one is kept.
							int funID = 0;
							boolean needAdd = true;
							for (int j = 0; j < contrllerFuns.size(); j++) {
								if (funs.get(i).getNm()
										.equals(contrllerFuns.get(j)
												.getFunName())) {
									funID = contrllerFuns.get(j).getId();
									needAdd = false;
								}
							}
							if(needAdd) {
								ControllerFun controllerFun = new ControllerFun();
								controllerFun.setFunName(funs.get(i).getNm());
								controllerFun.setV(funs.get(i).getV());
								controllerFun.setW(funs.get(i).getW());
								controllerFun.setController(mController);
								controllerFun.save();
								
								// A newly added Picpre function also marks this controller's
								// SystemCommand rows named 抓图 as effective.
								if (funs.get(i).getNm().equals("Picpre")) {
									ContentValues values = new ContentValues();
									values.put("effective", 1);
									DataSupport.updateAll(SystemCommand.class, values,
											"controller_id = ? and name = ?",
											mController.getId() + "", "抓图");
								}
							} else {
								ContentValues values = new ContentValues();
								values.put("v", funs.get(i).getV());
								values.put("w", funs.get(i).getW());
								
								// An id of 0 means there is no row to update, so the update is
								// skipped.
								if (funID != 0)
									DataSupport.update(ControllerFun.class, values, funID);
							}

						}
					}
				} else if (msgid.contains("setfun")) {
					// Only a result of 1 shows success and closes the screen; any other result
					// leaves it open for another try.
					if (systemSetting.getResult() == 1) {
						GSUtil.showToast(this, "设置成功", 0, 2, 1);
						finish();
					}
				}
			}
		}
	}

	@Override
	protected void onResume() {
		pause = false;
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		pause = true;
	}

}
