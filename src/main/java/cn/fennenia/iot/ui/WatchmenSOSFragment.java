/*
 * Builds a help message and sends it to the controller's family members. On view creation it shows
 * the disclaimer panel instead of the form until the controller's wm_disclaimer is set, marks the
 * stored choices and fills in the phone's last known position. onResume and the guard fragment's
 * message 17 refresh the home and company addresses and the members string. Every option click
 * commits the preference and redraws through showOptions, so sendHelp reads the same values the
 * screen shows. sendHelp checks for members, text and at least one selected way, then starts
 * IotService once per selected way with the same message.
 */
package cn.fennenia.iot.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.model.Address;
import cn.fennenia.iot.model.Controller;
import cn.fennenia.iot.model.Menber;
import cn.fennenia.iot.service.IotService;
import cn.fennenia.iot.util.GSUtil;
import cn.fennenia.iot.util.SqlManager;
import cn.fennenia.iot.xmpp.IotMessageForHelp;

import java.util.List;
import java.util.Locale;

import org.litepal.crud.DataSupport;

/**
 * 报警求助页面 (page 5 of the Guard pager)
 * 
 * Sends a help message about the user to the family members: with "emergency_call" selected as
 * the msgforhelp IQ to the web service (which reaches each member), with "quick_alarm" selected
 * as direct messages to the members (msgtouser). The choices are kept in "watchmen_config":
 * smstype (0 personal, 1 disease, 2 other), addresstype (0 current location, 1 home, 2 company),
 * emergency_call and quick_alarm ("selected"/"unselected").
 */
public class WatchmenSOSFragment extends Fragment implements View.OnClickListener {

	/**
	 * onAttach casts the host, so attaching to any other activity throws ClassCastException.
	 */
	private WatchmenIndexActivity mActivity;
	private SharedPreferences sp_watchmen;
	/**
	 * Reloaded by updateMenbers. The disclaimer button writes wm_disclaimer both to the database
	 * row and to this object.
	 */
	private Controller controller;

	private LinearLayout ll_sos, ll_disclaimer, ll_home, ll_company;
	private RelativeLayout rl_location;
	private TextView recipient, emergency_call, quick_alarm, location_add,
			home_add, company_add;
	private TextView[] tags;
	private ImageView location_refresh;
	private EditText sms_content;
	private Button send, disclaimer_sure;
	private CheckBox disclaimer_checkbox;

	/**
	 * "ctljid<=>m1<=>m2", the members argument of IS:message; null without members.
	 */
	private String menbers;

	/**
	 * Messages from WatchmenGuardFragment: 17 after the address manager returned, to show the
	 * new addresses and members.
	 */
	public Handler childHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 17:
				getAddress();
				updateMenbers();
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onAttach(Activity activity) {
		// The guard fragment ("guardfrag") posts to the handler of the page that attached last.
		this.mActivity = (WatchmenIndexActivity) activity;
		// The guard fragment must already be in the manager under "guardfrag" when this page
		// attaches. This page's handler is passed to it on every attach.
		WatchmenGuardFragment guardFragment = (WatchmenGuardFragment) mActivity
				.getSupportFragmentManager().findFragmentByTag("guardfrag");
		guardFragment.setHandler(childHandler);
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_sos, container, false);
		sp_watchmen = getActivity().getSharedPreferences("watchmen_config",
				Context.MODE_PRIVATE);
		// Read once here for the disclaimer decision. updateMenbers replaces it later with a fresh
		// copy.
		controller = SqlManager.getcontroller();
		initViews(view);
		// 免责声明未读时先显示声明
		if (controller.getWm_disclaimer() == 0) {
			ll_disclaimer.setVisibility(View.VISIBLE);
			ll_sos.setVisibility(View.GONE);
		} else {
			ll_disclaimer.setVisibility(View.GONE);
			ll_sos.setVisibility(View.VISIBLE);
		}
		showOptions();
		getLocation();
		return view;
	}

	private void initViews(View view) {
		ll_sos = (LinearLayout) view.findViewById(R.id.ll_sos);
		recipient = (TextView) view.findViewById(R.id.txt_sms_recipient);
		sms_content = (EditText) view.findViewById(R.id.edt_sms_content);
		send = (Button) view.findViewById(R.id.btn_sendSMS);
		emergency_call = (TextView) view.findViewById(R.id.txt_emergency_call);
		quick_alarm = (TextView) view.findViewById(R.id.txt_quick_alarm);
		rl_location = (RelativeLayout) view.findViewById(R.id.rl_location);
		location_add = (TextView) view.findViewById(R.id.txt_location_add);
		location_refresh = (ImageView) view.findViewById(R.id.img_location_refresh);
		ll_home = (LinearLayout) view.findViewById(R.id.ll_home);
		home_add = (TextView) view.findViewById(R.id.txt_home_add);
		ll_company = (LinearLayout) view.findViewById(R.id.ll_company);
		company_add = (TextView) view.findViewById(R.id.txt_company_add);
		// index = smstype
		tags = new TextView[] {
				(TextView) view.findViewById(R.id.txt_sos_personal),
				(TextView) view.findViewById(R.id.txt_sos_disease),
				(TextView) view.findViewById(R.id.txt_sos_other) };
		ll_disclaimer = (LinearLayout) view.findViewById(R.id.ll_disclaimer);
		disclaimer_checkbox = (CheckBox) view.findViewById(R.id.disclaimer_checkbox);
		disclaimer_sure = (Button) view.findViewById(R.id.disclaimer_sure_btn);

		send.setOnClickListener(this);
		emergency_call.setOnClickListener(this);
		quick_alarm.setOnClickListener(this);
		rl_location.setOnClickListener(this);
		location_refresh.setOnClickListener(this);
		ll_home.setOnClickListener(this);
		ll_company.setOnClickListener(this);
		for (int i = 0; i < tags.length; i++) {
			tags[i].setOnClickListener(this);
		}
		disclaimer_sure.setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		getAddress();
		updateMenbers();
	}

	/**
	 * Marks the stored choices; the layout's selectors draw the selected state.
	 */
	private void showOptions() {
		// The defaults here (smstype 0, addresstype 0, emergency_call selected, quick_alarm
		// unselected) must match those in sendHelp, or the screen would show one choice while
		// another is sent.
		int smstype = sp_watchmen.getInt("smstype", 0);
		for (int i = 0; i < tags.length; i++) {
			tags[i].setSelected(i == smstype);
		}
		int addresstype = sp_watchmen.getInt("addresstype", 0);
		// Values 0 to 2 select exactly one address row. Any other stored value selects none, and
		// sendHelp then falls back to the current location.
		rl_location.setSelected(addresstype == 0);
		ll_home.setSelected(addresstype == 1);
		ll_company.setSelected(addresstype == 2);
		emergency_call.setSelected("selected".equals(sp_watchmen.getString(
				"emergency_call", "selected")));
		quick_alarm.setSelected("selected".equals(sp_watchmen.getString(
				"quick_alarm", "unselected")));
	}

	/**
	 * Home and company addresses as the address manager shows them.
	 */
	private void getAddress() {
		home_add.setText(addressText("home"));
		company_add.setText(addressText("company"));
	}

	private String addressText(String type) {
		List<Address> addresses = DataSupport.where("addressType=?", type)
				.find(Address.class);
		if (addresses.size() == 0) {
			return "未设置";
		}
		Address address = addresses.get(0);
		// When province and city are equal, the city is written once: province "X", city "X",
		// address "Y" gives "XY" rather than "XXY".
		if (address.getProvince().equals(address.getCity())) {
			return address.getCity() + address.getAddress();
		}
		return address.getProvince() + address.getCity() + address.getAddress();
	}

	/**
	 * Last known position of the phone (latitude, longitude).
	 */
	private void getLocation() {
		LocationManager lm = (LocationManager) getActivity().getSystemService(
				Context.LOCATION_SERVICE);
		Location location = null;
		try {
			// Only enabled providers are asked, and the loop stops at the first one that has a
			// last known location.
			List<String> providers = lm.getProviders(true);
			for (int i = 0; i < providers.size() && location == null; i++) {
				location = lm.getLastKnownLocation(providers.get(i));
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		if (location != null) {
			// Latitude 31.2304 and longitude 121.4737 show as "31.230400,121.473700". This text
			// becomes the address in the body when addresstype is 0.
			location_add.setText(String.format(Locale.CHINA, "%.6f,%.6f",
					location.getLatitude(), location.getLongitude()));
		} else {
			location_add.setText(R.string.relocate);
		}
	}

	/**
	 * Members come from the local Menber rows, or in family mode (wm_family 1) from the
	 * controller's user list cached in "users".
	 */
	private void updateMenbers() {
		controller = SqlManager.getcontroller();
		String show = "";
		// Reset first, so members from an earlier call do not survive when none are found now.
		menbers = null;
		if (controller.getWm_family() == 1) {
			// The cached value has the form "jid<=>u1<=>u2". It is used only if its first entry is
			// this controller's jid and at least one user follows. For "c<=>a<=>b" with jid "c",
			// menbers becomes "c<=>a<=>b" and the shown text "a、b". An empty preference splits to
			// [""] and fails the check.
			String[] users = sp_watchmen.getString("users", "").split("<=>");
			if (users[0].equals(controller.getJid()) && users.length > 1) {
				menbers = controller.getJid();
				for (int i = 1; i < users.length; i++) {
					menbers += "<=>" + users[i];
					show += (i > 1 ? "、" : "") + users[i];
				}
			}
		} else {
			// Outside family mode, the members are the jids of the Menber rows stored for this
			// controller.
			List<Menber> list = DataSupport.where("controller_id=?",
					controller.getId() + "").find(Menber.class);
			if (list.size() > 0) {
				menbers = controller.getJid();
				for (int i = 0; i < list.size(); i++) {
					menbers += "<=>" + list.get(i).getJid();
					show += (i > 0 ? "、" : "") + list.get(i).getJid();
				}
			}
		}
		// Only the background changes with member availability. The button stays clickable, and
		// sendHelp repeats the null check.
		if (menbers != null) {
			recipient.setText(show);
			send.setBackgroundResource(R.drawable.shape_sos_send_bg);
		} else {
			recipient.setText(R.string.msg_user_hint);
			send.setBackgroundResource(R.drawable.shape_sos_send_bg_unusable);
		}
	}

	@Override
	public void onClick(View v) {
		// An editor is made on every click but committed only in the option cases.
		SharedPreferences.Editor editor = sp_watchmen.edit();
		switch (v.getId()) {
		case R.id.btn_sendSMS:
			sendHelp();
			break;
		case R.id.txt_emergency_call:
			// The view's selected state was set from this preference by showOptions, so flipping
			// it toggles the stored value.
			editor.putString("emergency_call", emergency_call.isSelected() ? "unselected" : "selected");
			editor.commit();
			showOptions();
			break;
		case R.id.txt_quick_alarm:
			editor.putString("quick_alarm", quick_alarm.isSelected() ? "unselected" : "selected");
			editor.commit();
			showOptions();
			break;
		case R.id.rl_location:
			editor.putInt("addresstype", 0).commit();
			showOptions();
			break;
		case R.id.img_location_refresh:
			getLocation();
			break;
		case R.id.ll_home:
			editor.putInt("addresstype", 1).commit();
			showOptions();
			break;
		case R.id.ll_company:
			editor.putInt("addresstype", 2).commit();
			showOptions();
			break;
		case R.id.txt_sos_personal:
			editor.putInt("smstype", 0).commit();
			showOptions();
			break;
		case R.id.txt_sos_disease:
			editor.putInt("smstype", 1).commit();
			showOptions();
			break;
		case R.id.txt_sos_other:
			editor.putInt("smstype", 2).commit();
			showOptions();
			break;
		case R.id.disclaimer_sure_btn:
			// Without the checkbox the disclaimer stays up and nothing is stored.
			if (!disclaimer_checkbox.isChecked()) {
				GSUtil.showToast(getActivity(), "请先阅读并同意免责声明", 0, 2, 1);
				break;
			}
			ContentValues values = new ContentValues();
			values.put("wm_disclaimer", 1);
			// Stored on the controller row, so onCreateView skips the disclaimer on later visits.
			DataSupport.update(Controller.class, values, controller.getId());
			controller.setWm_disclaimer(1);
			ll_disclaimer.setVisibility(View.GONE);
			ll_sos.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}

	/**
	 * Subject is the chosen tag, body the typed text plus the chosen address. One IS:message per
	 * selected way; XmppClient sends it to every member in menbers.
	 */
	private void sendHelp() {
		// The checks run in order: members, then non-blank text, then at least one selected way.
		// The first failure shows its hint and nothing is sent.
		if (menbers == null) {
			GSUtil.showToast(getActivity(), null, R.string.msg_user_hint, 2, 0);
			return;
		}
		String content = sms_content.getText().toString().trim();
		if (content.equals("")) {
			GSUtil.showToast(getActivity(), null, R.string.tip_smsnotnull, 2, 0);
			return;
		}
		boolean call = "selected".equals(sp_watchmen.getString("emergency_call", "selected"));
		boolean alarm = "selected".equals(sp_watchmen.getString("quick_alarm", "unselected"));
		if (!call && !alarm) {
			GSUtil.showToast(getActivity(), null, R.string.select_options_hint, 2, 0);
			return;
		}
		int smstype = sp_watchmen.getInt("smstype", 0);
		int addresstype = sp_watchmen.getInt("addresstype", 0);
		String address;
		// The address is taken from the text currently on screen, so it is exactly what the user
		// sees for the chosen type.
		if (addresstype == 1) {
			address = home_add.getText().toString();
		} else if (addresstype == 2) {
			address = company_add.getText().toString();
		} else {
			address = location_add.getText().toString();
		}

		IotMessageForHelp msg = new IotMessageForHelp();
		msg.setType(String.valueOf(smstype));
		msg.setIotjid(controller.getJid());
		// smstype must be 0 to 2. The subject is the label of the tag at that index, and other
		// values would index outside tags.
		msg.setSubject(tags[smstype].getText().toString());
		msg.setBody(content + " " + address);
		// One timestamp is shared, so both order names of a single send end in the same number,
		// such as "msgforhelp_<ts>" and "msgtouser_<ts>".
		long ts = System.currentTimeMillis();
		if (call) {
			sendMessage("msgforhelp_" + ts, msg);
		}
		if (alarm) {
			sendMessage("msgtouser_" + ts, msg);
		}
		GSUtil.showToast(getActivity(), "求助信息已发送", 0, 2, 1);
	}

	private void sendMessage(String ordername, IotMessageForHelp msg) {
		// Both ways send the same message object and the members string as built by updateMenbers.
		Intent iotService = new Intent(getActivity(), IotService.class);
		iotService.setAction("cn.fennenia.iot.message");
		iotService.putExtra("ordername", ordername);
		iotService.putExtra("msg", msg);
		iotService.putExtra("menbers", menbers);
		getActivity().startService(iotService);
	}
}
