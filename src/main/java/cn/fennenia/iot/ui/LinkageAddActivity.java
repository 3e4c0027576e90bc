/*
 * Lets the user create a linkage rule or edit an existing one, and sends it to IotService as an
 * IotLinkage holding one IotRule. When the launching intent carries a Device, the screen switches
 * to edit mode: it asks the service for that rule with get_full and fills the form from the reply
 * in onMessage. The time and condition rows open picker screens, and their results update the
 * shared cont and conv fields that onClick later packs into the rule. Replies arrive on the
 * cn.fennenia.iot.linkage local broadcast and are dispatched by their msgid. A successful new or
 * edit reply sets result 121212 and closes the screen.
 */
package cn.fennenia.iot.ui;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.handler.IBroadcastHandler;
import cn.fennenia.iot.model.Controller;
import cn.fennenia.iot.model.Device;
import cn.fennenia.iot.receiver.MessageReceiver;
import cn.fennenia.iot.service.IotService;
import cn.fennenia.iot.util.GSUtil;
import cn.fennenia.iot.util.SqlManager;
import cn.fennenia.iot.widgets.SwitchButton;
import cn.fennenia.iot.xmpp.IotCont;
import cn.fennenia.iot.xmpp.IotConv;
import cn.fennenia.iot.xmpp.IotLinkage;
import cn.fennenia.iot.xmpp.IotLinkageList;
import cn.fennenia.iot.xmpp.IotRule;

import java.util.List;

import org.litepal.crud.DataSupport;

/**
 * 联动新增activity 联动编辑activity
 * 
 */
public class LinkageAddActivity extends BaseActivity implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener,
		View.OnFocusChangeListener, IBroadcastHandler, TextWatcher {

	private TextView title;
	private TextView back;
	private TextView next;

	private RelativeLayout rl_time;
	private RelativeLayout rl_condition;

	private TextView time;
	private TextView condition;
	private EditText name;
	private EditText interval;
	private SwitchButton state_switch;

	/**
	 * Created once and reused, so each press of next overwrites its command and rule list before
	 * sending.
	 */
	private IotLinkage linkage = new IotLinkage();
	/**
	 * cont, conv and rule stay null until a picker returns or the get_full reply fills them;
	 * onClick creates defaults for any still null.
	 */
	private IotCont cont;
	private IotConv conv;
	private IotRule rule;

	private Controller controller;
	/**
	 * 1 when the switch is on and 0 when off; copied into the rule on send.
	 */
	private int enable = 0;

	private MessageReceiver receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.setContentView(R.layout.activity_linkage_add);
		super.onCreate(savedInstanceState);
		initViews();
		controller = SqlManager.getcontroller();
		Device device = getIntent().getParcelableExtra("device");
		// A Device extra means edit mode; add mode sends the new command instead.
		if (device != null) {// 编辑的联动
			next.setText(R.string.finish);
			title.setText("联动编辑");
			IotLinkage link = new IotLinkage();
			IotLinkageList linkageList = new IotLinkageList();
			// Only the id is set, because the get_full reply carries the rest of the rule.
			IotRule rule = new IotRule();
			rule.setId(device.getDevid());
			linkageList.addRule(rule);
			link.setLinkageList(linkageList);
			link.setCmd("get_full");
			Intent intent = new Intent(this, IotService.class);
			intent.putExtra("linkage", link);
			intent.putExtra("orderName", "get_full");
			intent.setAction("cn.fennenia.iot.linkage");
			startService(intent);
		}
		receiver = new MessageReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.fennenia.iot.linkage");
		// Registered after the request is sent and unregistered in onDestroy.
		localBroadcastManager.registerReceiver(receiver, filter);
	}

	private void initViews() {
		back = (TextView) findViewById(R.id.back);
		title = (TextView) findViewById(R.id.title);
		next = (TextView) findViewById(R.id.next);

		rl_time = (RelativeLayout) findViewById(R.id.rl_time);
		rl_condition = (RelativeLayout) findViewById(R.id.rl_condition);

		interval = (EditText) findViewById(R.id.interval_content);
		name = (EditText) findViewById(R.id.name_content);
		state_switch = (SwitchButton) findViewById(R.id.state_switch);

		time = (TextView) findViewById(R.id.txt_time);
		condition = (TextView) findViewById(R.id.txt_condition);

		// These defaults are the strings onClick and onActivityResult compare against, so
		// untouched rows are sent with F set to 1.
		time.setText("全天");
		interval.setText("60秒");
		condition.setText("执行时间内生效");

		back.setOnClickListener(this);
		next.setOnClickListener(this);
		rl_time.setOnClickListener(this);
		rl_condition.setOnClickListener(this);

		state_switch.setOnCheckedChangeListener(this);
		interval.setOnFocusChangeListener(this);
		interval.addTextChangedListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.next:
			String linkName = name.getText().toString();
			// A name made only of spaces is rejected the same as an empty one.
			if (GSUtil.removeAllSpace(linkName).equals("")) {
				GSUtil.showToast(getApplicationContext(), "请输入联动名称",
						0, 2, 1);
				return;
			}
			if (cont == null) {
				cont = new IotCont();
			}
			// For any other text, cont keeps the hour and minute fields set by the time picker or
			// by the get_full reply.
			if (time.getText().equals("全天")) {
				cont.setF(1);
			}
			if (conv == null) {
				conv = new IotConv();
			}
			if (condition.getText().equals("执行时间内生效")) {
				conv.setF(1);
			}
			IotLinkageList linkageList = new IotLinkageList();
			// In edit mode this is the rule from the get_full reply, so its id is kept and
			// set_full updates the same rule; in add mode a fresh rule is made.
			if (rule == null) {
				rule = new IotRule();
			}
			rule.setName(name.getText().toString());
			// The seconds are sent without the "秒" the field shows, e.g. "60秒" is sent as "60".
			rule.setInter(interval.getText().toString().replace("秒", ""));
			rule.setEnable(enable);
			rule.setApval(1);
			rule.setConv(conv);
			rule.setCont(cont);
			linkageList.addRule(rule);
			linkage.setLinkageList(linkageList);
			// The finish label is set only in edit mode, so the label tells the two modes apart.
			if(next.getText().equals(getText(R.string.finish))){
				linkage.setCmd("set_full");
			}else{
				linkage.setCmd("new");
			}
			Intent service = new Intent(this, IotService.class);
			if(next.getText().equals(getText(R.string.finish))){
				service.putExtra("orderName", "editLinkage");
			}else{
				service.putExtra("orderName", "newLinkage");
			}
			service.putExtra("linkage", linkage);
			service.setAction("cn.fennenia.iot.linkage");
			startService(service);

			break;
		case R.id.rl_time:
			Intent timeIntent = new Intent(this, LinkageTimeActivity.class);
			timeIntent.putExtra("times", time.getText());
			// Both pickers use request code 11111; onActivityResult tells them apart by result
			// code instead.
			startActivityForResult(timeIntent, 11111);
			break;
		case R.id.rl_condition:
			Intent intent = new Intent(this, LinkageConditionActivity.class);
			intent.putExtra("condition", conv);
			startActivityForResult(intent, 11111);
			break;
		default:
			break;
		}

	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// isPressed filters out setChecked calls made while filling the form from the get_full
		// reply, which sets enable itself.
		if (buttonView.isPressed()) {
			if (isChecked) {
				enable = 1;
			} else {
				enable = 0;
			}

		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// On focus the suffix is stripped so the user edits a bare number, with the cursor at the
		// end.
		if (v.getId() == R.id.interval_content && hasFocus) {
			if (interval.getText().toString().endsWith("秒")) {
				interval.setText(interval.getText().toString()
						.replace("秒", ""));
			}
			interval.setSelection(interval.getText().length());
		} else if (v.getId() == R.id.interval_content && !hasFocus) {
			// On blur the suffix is added back exactly once, e.g. "30" and "30秒" both become
			// "30秒".
			String text = interval.getText().toString();
			if (text.endsWith("秒")) {
				text = text.replace("秒", "");
			}
			interval.setText(text + "秒");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 11112 comes from the time picker and 101 from the condition picker; other result codes
		// change nothing.
		if (resultCode == 11112) {
			String timeString = data.getStringExtra("time");
			time.setText(timeString);
			if (cont == null) {
				cont = new IotCont();
			}
			if (timeString.equals("全天")) {
				cont.setF(1);
			} else {
				// e.g. "08:30-17:45" gives bh "08", bm "30", eh "17", em "45", with F set to 0.
				String[] linkTimes = timeString.split("-");
				cont.setBh(linkTimes[0].split(":")[0]);
				cont.setBm(linkTimes[0].split(":")[1]);
				cont.setEh(linkTimes[1].split(":")[0]);
				cont.setEm(linkTimes[1].split(":")[1]);
				cont.setF(0);
			}

		} else if (resultCode == 101) {
			conv = data.getParcelableExtra("conv");
			if (conv != null) {
				if (conv.getF() == 1) {
					condition.setText("执行时间内生效");
				} else {
					condition.setText("");
				}
			} else {
				// With no conv returned, the field is left null, so onClick later creates a new
				// IotConv with F set to 1.
				condition.setText("执行时间内生效");
			}

		}

	}

	@Override
	public void onMessage(Intent intent) {
		String action = intent.getAction();
		String orderName = intent.getStringExtra("msgid");
		if ("cn.fennenia.iot.linkage".equals(action)) {
			IotLinkage iotLinkage = intent.getParcelableExtra("linkage");
			if (iotLinkage != null) {
				// Only replies with result 1 are acted on; any other result leaves the screen as
				// it is.
				if (iotLinkage.getResult() == 1) {
					if (orderName.equals("newLinkage")) {
						// The new rules are saved first so the lookup below can find the stored
						// Device of type 8003 by the first rule's id and open its event editor.
						saveData(iotLinkage.getLinkageList().rules());// 将下发下来的新增联动保存到本地数据库
						IotRule iotRule = iotLinkage.getLinkageList().rules()
								.get(0);
						Device device = DataSupport
								.where("controller_id = ? and type = ? and devid = ?",
										controller.getId() + "", "8003",
										iotRule.getId() + "").find(
										Device.class).get(0);
						Intent eventIntent = new Intent(this,
								DeviceEventsDragActivity.class);
						eventIntent.putExtra("device", device);
						startActivity(eventIntent);
						// 121212 tells the list screen to fetch the rule list again.
						setResult(121212);
						finish();
					} else if (orderName.equals("get_full")) {
						// Kept in the field so a later press of next sends set_full with this
						// rule's id.
						rule = iotLinkage.getLinkageList().rules().get(0);
						name.setText(rule.getName());
						if (rule.getEnable() == 1) {
							state_switch.setChecked(true);
							enable = 1;
						} else {
							state_switch.setChecked(false);
							enable = 0;
						}
						// Shown as the add screen shows it, e.g. "60秒".
						interval.setText(rule.getInter() + "秒");
						cont = rule.getCont();
						conv = rule.getConv();
						if (cont.getF() == 1) {
							time.setText("全天");
						} else {
							// The stored strings are parsed and zero padded, e.g. bh "8" and bm
							// "5" show as "08:05".
							int bh = Integer.valueOf(cont.getBh());
							int bm = Integer.valueOf(cont.getBm());
							int eh = Integer.valueOf(cont.getEh());
							int em = Integer.valueOf(cont.getEm());
							time.setText(String.format("%02d", bh) + ":"
									+ String.format("%02d", bm) + "-"
									+ String.format("%02d", eh) + ":"
									+ String.format("%02d", em));
						}

						if (conv.getF() == 1) {
							condition.setText("执行时间内生效");
						} else {
							condition.setText("");
						}
					} else if (orderName.equals("editLinkage")) {
						setResult(121212);
						finish();
					}
				}
			}
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable s) {
		// An emptied field is refilled with "0" so the interval is never sent blank; the setText
		// call runs this watcher again, but with length 1 it stops there.
		if (s.length() == 0) {
			interval.setText("0");
			interval.setSelection(interval.getText().length());
		}
	}

	/**
	 * Stores each rule as a type 8003 Device of the current controller, using its position in the
	 * list as sortNum; no check for an existing row is made here.
	 */
	private void saveData(List<IotRule> rules) {
		StringBuilder owner = new StringBuilder();
		owner.append(controller.getUser().getUsername()).append("_")
				.append(controller.getJid());
		for (int j = 0; j < rules.size(); j++) {
			IotRule rule = rules.get(j);
			Device newDevice = new Device();
			newDevice.setDevid(rule.getId());
			newDevice.setName(rule.getName());
			newDevice.setSortNum(j);
			newDevice.setType(8003);
			newDevice.setEffective(1);
			newDevice.setEnable(rule.getEnable());
			newDevice.setController(controller);
			newDevice.save();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (receiver != null) {
			localBroadcastManager.unregisterReceiver(receiver);
			receiver = null;
		}
	}
}
