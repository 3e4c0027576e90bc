/*
 * Shows today's date and weekday, the city of the first stored home address, and a grid of
 * readable units from the current controller's devices. Whenever the page becomes visible, either
 * resumed while not hidden or unhidden, it reloads all of these and asks IotService for a fresh
 * reading of every unit. Each request carries an order name that encodes the unit's list position
 * and id. Replies come back as local broadcasts through MessageReceiver into onMessage. onMessage
 * checks that the position and id still match before writing the value into the units list that
 * the adapter draws from.
 */
package cn.fennenia.iot.ui;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.adapter.WatchmenUnitAdapter;
import cn.fennenia.iot.handler.IBroadcastHandler;
import cn.fennenia.iot.model.Address;
import cn.fennenia.iot.model.Controller;
import cn.fennenia.iot.model.Device;
import cn.fennenia.iot.model.Unit;
import cn.fennenia.iot.receiver.MessageReceiver;
import cn.fennenia.iot.service.IotService;
import cn.fennenia.iot.util.GSUtil;
import cn.fennenia.iot.util.SqlManager;
import cn.fennenia.iot.xmpp.IIotDeviceControl;
import cn.fennenia.iot.xmpp.IotDevice;
import cn.fennenia.iot.xmpp.IotDeviceAddress;
import cn.fennenia.iot.xmpp.IotRS485DeviceControl;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.litepal.crud.DataSupport;

/**
 * Watchmen 首页 (tab 0 of WatchmenIndexActivity)
 * 
 * Shows the date, the home city and a grid of the controller's readable units (indoor
 * environment). Their values are read fresh from the controller ("wmsensorValue_<pos>_<unit id>");
 * IotService does not store these replies, so the values live only in this page.
 */
public class WatchmenIndexFragment extends Fragment implements
		View.OnClickListener, AdapterView.OnItemClickListener, IBroadcastHandler {

	/**
	 * Prefix of every order name this page sends. onMessage drops any broadcast whose msgid does
	 * not start with it, so replies to other pages' requests are ignored.
	 */
	private static final String MSGID = "wmsensorValue";

	private TextView txt_loc, txt_date, txt_week;
	private RelativeLayout rl_location;
	private ImageView img_change;
	private GridView gridView;
	private WatchmenUnitAdapter adapter;
	/**
	 * initData and onMessage change this list in place and then call notifyDataSetChanged on the
	 * adapter that was built from it.
	 */
	private ArrayList<Unit> units = new ArrayList<Unit>();
	private MessageReceiver receiver;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_index, container, false);
		// Registration lasts from view creation until onDestroy, so replies are still handled
		// while this tab is hidden.
		receiver = new MessageReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.fennenia.iot.controlinfo");
		filter.addAction("cn.fennenia.iot.error");
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				receiver, filter);
		initViews(view);
		adapter = new WatchmenUnitAdapter(getActivity(), units, "index");
		gridView.setAdapter(adapter);
		return view;
	}

	private void initViews(View view) {
		txt_loc = (TextView) view.findViewById(R.id.txt_index_loc);
		rl_location = (RelativeLayout) view.findViewById(R.id.rl_location);
		txt_date = (TextView) view.findViewById(R.id.txt_date);
		txt_week = (TextView) view.findViewById(R.id.txt_week);
		img_change = (ImageView) view.findViewById(R.id.img_change);
		gridView = (GridView) view.findViewById(R.id.gd_index_datas);
		rl_location.setOnClickListener(this);
		img_change.setOnClickListener(this);
		gridView.setOnItemClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Resumes of the activity while another tab is shown leave this page alone.
		if (isHidden()) {
			return;
		}
		showDate();
		showLocation();
		initData();
		refresh();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Back on this tab: the controller or its units may have changed meanwhile.
		if (!hidden) {
			showDate();
			showLocation();
			initData();
			refresh();
		}
	}

	private void showDate() {
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
		txt_date.setText(sdf.format(calendar.getTime()));
		int[] weeks = { R.string.sunday, R.string.monday, R.string.tuesday,
				R.string.wednesday, R.string.thursday, R.string.friday,
				R.string.saturday };
		// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting 1 indexes the array. A
		// Wednesday gives 4 - 1 = 3, which is R.string.wednesday.
		txt_week.setText(weeks[calendar.get(Calendar.DAY_OF_WEEK) - 1]);
	}

	/**
	 * The city of the home address set on the SOS page.
	 */
	private void showLocation() {
		List<Address> homes = DataSupport.where("addressType=?", "home").find(
				Address.class);
		// Only the first home row is used if several exist.
		if (homes.size() > 0) {
			txt_loc.setText(homes.get(0).getCity());
		} else {
			txt_loc.setText("未设置");
		}
	}

	/**
	 * Units with readtype 1 on the current controller's devices, as on the environment page.
	 */
	private void initData() {
		Controller controller = SqlManager.getcontroller();
		// Clearing first keeps repeated resumes and tab switches from duplicating units in the
		// grid.
		units.clear();
		List<Device> devices = DataSupport.where("controller_id = ?",
				controller.getId() + "").find(Device.class);
		for (int i = 0; i < devices.size(); i++) {
			// Each device contributes its own units in query order, so grid positions follow
			// device order and then unit order.
			units.addAll(DataSupport.where("readtype=? and device_id=?", "1",
					devices.get(i).getId() + "").find(Unit.class));
		}
		adapter.notifyDataSetChanged();
	}

	private void refresh() {
		// One service start per unit. The unit at position 2 with id 15 is sent as
		// "wmsensorValue_2_15", which onMessage splits back apart.
		for (int i = 0; i < units.size(); i++) {
			Intent iotService = new Intent(getActivity(), IotService.class);
			iotService.setAction("cn.fennenia.iot.controlinfo");
			iotService.putExtra("unit", units.get(i));
			iotService.putExtra("ordername", MSGID + "_" + i + "_"
					+ units.get(i).getId());
			getActivity().startService(iotService);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_location:
			startActivity(new Intent(getActivity(), WatchmenAddressMGTActivity.class));
			break;
		case R.id.img_change:
			GSUtil.showToast(getActivity(), "正在刷新", 0, 1, 0);
			refresh();
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Unit unit = units.get(position);
		Intent intent = new Intent(getActivity(), CurveActivity.class);
		intent.putExtra("unit", unit);
		intent.putExtra("device", unit.getDevice());
		startActivity(intent);
	}

	@Override
	public void onMessage(Intent intent) {
		String action = intent.getAction();
		String msgid = intent.getStringExtra("msgid");
		// A missing msgid also drops the broadcast, for errors as well as control replies.
		if (msgid == null || !msgid.startsWith(MSGID)) {
			return;
		}
		if ("cn.fennenia.iot.controlinfo".equals(action)) {
			// "wmsensorValue_2_15" splits into ["wmsensorValue", "2", "15"]: parts[1] is the grid
			// position and parts[2] the unit id. This works only because MSGID itself contains no
			// underscore.
			String[] parts = msgid.split("_");
			int pos = Integer.parseInt(parts[1]);
			// The list may have been reloaded since the request was sent.
			if (pos >= units.size()
					|| !(units.get(pos).getId() + "").equals(parts[2])) {
				return;
			}
			Unit unit = units.get(pos);
			IotDevice device = intent.getParcelableExtra("device");
			IIotDeviceControl control = device.getDeviceControl();
			// Only an RS485 control carries the address list. A reply with any other control
			// leaves the grid unchanged.
			if (control instanceof IotRS485DeviceControl) {
				List<IotDeviceAddress> addresses = ((IotRS485DeviceControl) control)
						.getDeviceAddressesList();
				for (IotDeviceAddress address : addresses) {
					// An address matches a unit by data/mid and by type. If several match, the
					// last one's value stays. A null current value is skipped, so the previous
					// reading is kept.
					if (address.getData() == unit.getMid()
							&& address.getType() == unit.getType()
							&& address.getCurValue() != null) {
						unit.setCur_value(address.getCurValue());
					}
				}
				adapter.notifyDataSetChanged();
			}
		} else if ("cn.fennenia.iot.error".equals(action)) {
			// Only code 503 produces a message, the controller-offline toast. Other error codes,
			// or a missing code (default 0), pass silently.
			if (intent.getIntExtra("code", 0) == 503) {
				GSUtil.showToast(getActivity(), "控制器不在线", 0, 2, 1);
			}
		}
	}

	@Override
	public void onDestroy() {
		// The null check and reset keep a second onDestroy from unregistering twice.
		if (receiver != null) {
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
					receiver);
			receiver = null;
		}
		super.onDestroy();
	}
}
