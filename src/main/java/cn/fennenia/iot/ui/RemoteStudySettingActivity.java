/*
 * Settings screen shown before remote learning starts: the user picks a signal type, a frequency
 * (wireless only) and a simulation count. The learning mode comes from the `typeName` extra. The
 * start button shows a progress dialog and sends an `init` `IotRemoteStudy` to `IotService`.
 * Broadcasts carrying msgid `startStudy` then close the dialog, report errors, or open
 * `RemoteStudyActivity` with the name and count.
 */
package cn.fennenia.iot.ui;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.handler.IBroadcastHandler;
import cn.fennenia.iot.receiver.MessageReceiver;
import cn.fennenia.iot.service.IotService;
import cn.fennenia.iot.util.GSUtil;
import cn.fennenia.iot.xmpp.IotRemoteStudy;
import cn.fennenia.iot.xmpp.IotResult;

/**
 * 学习前的设置界面
 */
public class RemoteStudySettingActivity extends BaseActivity implements
		View.OnClickListener, IBroadcastHandler {

	private TextView back;
	private TextView childName;
	private TextView simulation_count;
	private LinearLayout ll_frequency;
	private ImageView subtract_count;
	private ImageView add_count;
	private TextView auto_type;
	private TextView encode_type;
	private TextView original_type;
	private TextView auto_frequency;
	private TextView threeOneOne_frequency;
	private TextView fourThreeThree_frequency;
	private Button startStudy;

	/**
	 * 0 auto, 1 encode, 2 original, set by the three type buttons and sent as `sigtype`.
	 */
	private int signalType = 0;
	/**
	 * Sent as `freq`: 0 auto, 315 or 433 from the frequency buttons; the user can change it only
	 * in mode 1, because the row is hidden otherwise.
	 */
	private int frequencyType = 0;
	/**
	 * Mode sent as `mod`: 1 wireless, 2 trigger, 3 infrared; it stays 0 if `typeName` matches none
	 * of the three names.
	 */
	private int type;

	/**
	 * Created on each start click and set back to null by whichever reply handler closes it.
	 */
	private CustomProgressDialog progerss;
	private MessageReceiver receiver;

	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_remote_study_setting);
		super.onCreate(savedInstanceState);
		String name = getIntent().getStringExtra("typeName");
		initView();
		// Wireless learning starts with a count of 20; the other two modes start with 1.
		if (name.equals("无线遥控学习")) {
			type = 1;
			simulation_count.setText("20");
		} else if (name.equals("触发器信号学习")) {
			type = 2;
			simulation_count.setText("1");
		} else if (name.equals("红外遥控学习")) {
			type = 3;
			simulation_count.setText("1");
		}
		childName.setText(name);

		// Only mode 1 lets the user pick a frequency; mode 1 resets to auto (0).
		if (type == 1) {
			ll_frequency.setVisibility(LinearLayout.VISIBLE);
			frequencyType = 0;
		} else {
			ll_frequency.setVisibility(LinearLayout.GONE);
			
			//频率为-99时为无要求
			frequencyType = -99;
		}

		receiver = new MessageReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.fennenia.iot.remotestudy");
		filter.addAction("cn.fennenia.iot.result");
		filter.addAction("cn.fennenia.iot.error");
		localBroadcastManager.registerReceiver(receiver, filter);

	}

	// 初始化控件
	private void initView() {
		back = (TextView) findViewById(R.id.back);
		childName = (TextView) findViewById(R.id.childname);
		simulation_count = (TextView) findViewById(R.id.simulation_count);
		ll_frequency = (LinearLayout) findViewById(R.id.ll_frequency);
		subtract_count = (ImageView) findViewById(R.id.study_subtract);
		add_count = (ImageView) findViewById(R.id.study_add);
		auto_type = (TextView) findViewById(R.id.auto_type);
		encode_type = (TextView) findViewById(R.id.encode_type);
		original_type = (TextView) findViewById(R.id.original_type);
		auto_frequency = (TextView) findViewById(R.id.auto_frequency);
		threeOneOne_frequency = (TextView) findViewById(R.id.threeOneOne_frequency);
		fourThreeThree_frequency = (TextView) findViewById(R.id.fourThreeThree_frequency);
		startStudy = (Button) findViewById(R.id.start_study);

		back.setOnClickListener(this);
		subtract_count.setOnClickListener(this);
		add_count.setOnClickListener(this);
		auto_type.setOnClickListener(this);
		encode_type.setOnClickListener(this);
		original_type.setOnClickListener(this);
		auto_frequency.setOnClickListener(this);
		threeOneOne_frequency.setOnClickListener(this);
		fourThreeThree_frequency.setOnClickListener(this);
		startStudy.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.study_subtract:
			// The count is kept only as the label text and parsed on each click; 1 is the floor,
			// so subtracting at 1 leaves it at 1.
			int count = Integer.valueOf(simulation_count.getText().toString());
			if (count > 1) {
				count--;
				simulation_count.setText(count + "");
			}
			break;
		case R.id.study_add:
			int mCount = Integer.valueOf(simulation_count.getText().toString());
			// 100 is the ceiling: adding at 100 leaves it at 100, and adding at 99 gives 100.
			if (mCount < 100) {
				mCount++;
				simulation_count.setText(mCount + "");
			}
			break;
		case R.id.auto_type:
			// The type buttons act as a radio group: the chosen one turns `sensor_green`, the
			// others `world_color`, and `signalType` records the choice.
			auto_type.setTextColor(getResources().getColor(
					R.color.sensor_green));
			encode_type.setTextColor(getResources().getColor(
					R.color.world_color));
			original_type.setTextColor(getResources().getColor(
					R.color.world_color));
			signalType = 0;
			break;
		case R.id.encode_type:
			auto_type.setTextColor(getResources().getColor(
					R.color.world_color));
			encode_type.setTextColor(getResources().getColor(
					R.color.sensor_green));
			original_type.setTextColor(getResources().getColor(
					R.color.world_color));
			signalType = 1;
			break;
		case R.id.original_type:
			auto_type.setTextColor(getResources().getColor(
					R.color.world_color));
			encode_type.setTextColor(getResources().getColor(
					R.color.world_color));
			original_type.setTextColor(getResources().getColor(
					R.color.sensor_green));
			signalType = 2;
			break;
		case R.id.auto_frequency:
			// Same radio behaviour for frequency, storing 0, 315 or 433.
			auto_frequency.setTextColor(getResources().getColor(
					R.color.sensor_green));
			threeOneOne_frequency.setTextColor(getResources().getColor(
					R.color.world_color));
			fourThreeThree_frequency.setTextColor(getResources().getColor(
					R.color.world_color));
			frequencyType = 0;
			break;
		case R.id.threeOneOne_frequency:
			auto_frequency.setTextColor(getResources().getColor(
					R.color.world_color));
			threeOneOne_frequency.setTextColor(getResources().getColor(
					R.color.sensor_green));
			fourThreeThree_frequency.setTextColor(getResources().getColor(
					R.color.world_color));
			frequencyType = 315;
			break;
		case R.id.fourThreeThree_frequency:
			auto_frequency.setTextColor(getResources().getColor(
					R.color.world_color));
			threeOneOne_frequency.setTextColor(getResources().getColor(
					R.color.world_color));
			fourThreeThree_frequency.setTextColor(getResources().getColor(
					R.color.sensor_green));
			frequencyType = 433;
			break;
		case R.id.start_study:
			// The dialog can be cancelled by the user; each click creates a new dialog and
			// replaces the reference.
			progerss = CustomProgressDialog.createDialog(this);
			progerss.setMessage("加载中");
			progerss.setCancelable(true);
			progerss.setCanceledOnTouchOutside(true);
			progerss.show();
			IotRemoteStudy remoteStudy = new IotRemoteStudy();
			remoteStudy.setCmd("init");
			remoteStudy.setFreq(frequencyType);
			remoteStudy.setSigtype(signalType);
			// This order name is the `startStudy` msgid that `onMessage` filters on.
			String orderName = "startStudy";
			remoteStudy.setMod(type);
			Intent iotService = new Intent(RemoteStudySettingActivity.this,
					IotService.class);
			iotService.putExtra("study", remoteStudy);
			iotService.putExtra("orderName", orderName);
			iotService.setAction("cn.fennenia.iot.remotestudy");
			this.startService(iotService);

			break;
		}
	}

	@Override
	public void onMessage(Intent intent) {
		String action = intent.getAction();
		// Every handled broadcast must carry msgid "startStudy", and the filter registers the
		// remotestudy, result and error actions.
		if ("startStudy".equals(intent.getStringExtra("msgid"))) {
			if ("cn.fennenia.iot.remotestudy".equals(action)) {
				IotRemoteStudy remoteStudy = intent
						.getParcelableExtra("remoteStudy");
				// -16 means the hub does not support this learning mode; only result 1 with the
				// `init` command moves on.
				if (Integer.valueOf(remoteStudy.getResult()) == -16) {
					GSUtil.showToast(this, "不支持该功能", 0, 2, 1);
				} else if (Integer.valueOf(remoteStudy.getResult()) == 1
						&& remoteStudy.getCmd().equals("init")) {
					if (progerss != null) {
						progerss.cancel();
						progerss.dismiss();
						progerss = null;
					}
					// The count is passed as a String extra taken from the label, with the mode
					// name as `typeName`.
					Intent studyIntent = new Intent(
							RemoteStudySettingActivity.this,
							RemoteStudyActivity.class);
					studyIntent.putExtra("typeName", childName.getText()
							.toString());
					studyIntent.putExtra("sc", simulation_count.getText()
							.toString());
					this.startActivity(studyIntent);
				}
			} else if ("cn.fennenia.iot.result".equals(action)) {
				IotResult result = (IotResult) intent
						.getParcelableExtra("result");
				// Only -5 (no permission) closes the dialog here; other result codes leave it
				// showing.
				if (result.code() == -5) {
					if (progerss != null) {
						progerss.cancel();
						progerss.dismiss();
						progerss = null;
					}
					GSUtil.showToast(getApplicationContext(), null,
							R.string.tip_nopermission, 2, 0);
				}
			} else if ("cn.fennenia.iot.error".equals(action)) {
				int errorcode = intent.getIntExtra("code", -1);
				// Any error closes the dialog before the message is shown; 503 has its own text,
				// and other codes are shown in brackets.
				if (progerss != null) {
					progerss.cancel();
					progerss.dismiss();
					progerss = null;
				}
				if (errorcode == 503) {
					GSUtil.showToast(getApplicationContext(), null, R.string.nocontrol,
							2, 0);
				} else {
					GSUtil.showToast(getApplicationContext(), "(错误：" + errorcode + ")", 0, 2,
							0);
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters the receiver added in `onCreate` and clears it, so a repeated `onDestroy`
		// does nothing.
		if(receiver!=null){
			localBroadcastManager.unregisterReceiver(receiver);
			receiver = null;
		}
		
	}

}
