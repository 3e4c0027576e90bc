/*
 * Shows the controller's security mode (at home or leave home) and a switchable list of type-6
 * devices, talking to IotService through intents and getting replies as local broadcasts.
 * onCreateView registers a MessageReceiver, loads the controller and requests the state. onMessage
 * then handles each reply. A state reply rebuilds the device rows through toarrayList and addname
 * and repaints the mode visuals. Switch taps from the adapter land in the IotDev overloads of
 * OnSwitchOn and OnSwitchOff, which send an event whose command id encodes the row and the target
 * state, so the later event or result broadcast can find that row again.
 */
package cn.fennenia.iot.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.fennenia.iot.R;
import cn.fennenia.iot.adapter.StateDevAdapter;
import cn.fennenia.iot.handler.IBroadcastHandler;
import cn.fennenia.iot.handler.IDeviceEventListener;
import cn.fennenia.iot.handler.IDeviceTimerListener;
import cn.fennenia.iot.model.Controller;
import cn.fennenia.iot.model.Device;
import cn.fennenia.iot.model.Unit;
import cn.fennenia.iot.receiver.MessageReceiver;
import cn.fennenia.iot.service.IotService;
import cn.fennenia.iot.system.IotStateDev;
import cn.fennenia.iot.util.GSUtil;
import cn.fennenia.iot.util.SqlManager;
import cn.fennenia.iot.xmpp.IotDev;
import cn.fennenia.iot.xmpp.IotDevice;
import cn.fennenia.iot.xmpp.IotDeviceAddress;
import cn.fennenia.iot.xmpp.IotEvent;
import cn.fennenia.iot.xmpp.IotResult;
import cn.fennenia.iot.xmpp.IotState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.litepal.crud.DataSupport;

public class WatchmenHealthyFragment extends Fragment implements
		IBroadcastHandler, IDeviceEventListener, View.OnClickListener {
	/**
	 * Prefix for every outgoing ordername and commandid; onMessage drops broadcasts whose msgid
	 * lacks it, so replies meant for other screens are ignored.
	 */
	private static final String MSGID = "wmHealthy";

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			}
		}
	};

	private IotState state;
	private WatchmenIndexActivity mActivity;
	private ListView event_listview;
	private MessageReceiver receiver;
	private StateDevAdapter adapter;
	private Controller controller;
	private TextView no_content;
	/**
	 * One row per matched device, with keys "Sdev" (the IotStateDev), "isclick" (request pending),
	 * "state" (shown on/off value) and "mdevice" (the stored Device). A row's index travels in the
	 * command id, so rows must not be reordered while a switch request is outstanding.
	 */
	private List<HashMap<String, Object>> maps = new ArrayList<HashMap<String, Object>>();
	private ArrayList<IotStateDev> stateDevs;
	/**
	 * The pro value from the last switch tap, used to roll back on a permission failure: 0
	 * restores state 0, 100 restores state 1, and any other value leaves the toggled state in
	 * place.
	 */
	private int orgst;
	private TextView mode_tip;
	private ImageView animate_round;
	private ImageView mode_img;
	private ImageView mode_bg_circle;
	private RelativeLayout mode_bg;
	private RelativeLayout title;
	private RelativeLayout rl_animate;
	private RotateAnimation animation;
	private ImageView animate_light;
	/**
	 * Stays false until the first state reply; before that, tapping the mode circle only
	 * re-requests the state instead of setting a mode.
	 */
	private boolean hasGetState = false;
	private TextView playback;
	private TextView time_range;
	private TextView security_msg;

	/**
	 * The cast means attaching to any activity other than WatchmenIndexActivity throws
	 * ClassCastException.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.mActivity = (WatchmenIndexActivity) activity;
		mActivity.setHandler(handler);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_healthy, container,
				false);
		// The view can be created more than once per fragment, so the old receiver is removed
		// first; otherwise each broadcast would be handled twice.
		if (receiver != null)
			LocalBroadcastManager.getInstance(getActivity())
					.unregisterReceiver(receiver);
		receiver = new MessageReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.fennenia.iot.state");
		filter.addAction("cn.fennenia.iot.event");
		filter.addAction("cn.fennenia.iot.result");
		filter.addAction("cn.fennenia.iot.error");
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				receiver, filter);
		initViews(view);
		controller = SqlManager.getcontroller();
		// Runs after the controller is loaded; the reply comes back as a "cn.fennenia.iot.state"
		// broadcast.
		getstate();
		return view;
	}

	private void initViews(View view) {
		event_listview = (ListView) view.findViewById(R.id.list_wm_events);
		no_content = (TextView) view.findViewById(R.id.txt_nocontent);
		mode_tip = (TextView) view.findViewById(R.id.wm_mode_tip);
		playback = (TextView)view.findViewById(R.id.txt_playback);
		time_range = (TextView)view.findViewById(R.id.txt_timerange);
		security_msg = (TextView)view.findViewById(R.id.txt_security_msg);
		animate_round = (ImageView) view
				.findViewById(R.id.img_animate_round);
		mode_img = (ImageView) view.findViewById(R.id.wm_mode_img);
		mode_bg_circle = (ImageView) view
				.findViewById(R.id.mode_bg_circle);
		mode_bg = (RelativeLayout) view.findViewById(R.id.rl_mode_bg);
		title = (RelativeLayout) view.findViewById(R.id.rl_title);
		rl_animate = (RelativeLayout) view.findViewById(R.id.rl_animate);
		animate_light = (ImageView) view.findViewById(R.id.img_animate_light);
		
		playback.setOnClickListener(this);
		time_range.setOnClickListener(this);
		security_msg.setOnClickListener(this);
		mode_bg.setOnClickListener(this);
	}

	@Override
	public void onMessage(Intent intent) {
		String action = intent.getAction();
		String msgid = intent.getStringExtra("msgid");
		if (null == msgid || !msgid.startsWith(MSGID))
			return;
		if ("cn.fennenia.iot.state".equals(action)) {
			hasGetState = true;
			state = intent.getParcelableExtra("state");
			// Each state reply rebuilds both the row list and the adapter from the devices carried
			// in the state.
			toarrayList(state.getEventList().getDevs());
			animate_round.setVisibility(View.GONE);

			// The rotation is created on the first reply only; later replies leave the running
			// animation alone.
			if (animation == null || !animation.hasStarted())
				rotate();
			// events 0 paints at-home and 1 paints leave-home; any other value leaves the visuals
			// as they were. The tag set here is what onClick reads to choose the next mode.
			if (state.events() == 0) {
				mode_img.setImageResource(R.drawable.wm_mode_at_home);
				mode_img.setTag("athome");
				mode_tip.setText(getText(R.string.mode_athome));
				mode_bg_circle.setBackgroundResource(R.drawable.shape_watchmen_mode_at_bg_circle);
				mode_bg_circle.setVisibility(View.VISIBLE);

				title.setBackgroundResource(R.drawable.wm_mode_athome_bg);
				mode_bg.setBackgroundResource(R.drawable.wm_mode_athome_bg_circle);

			} else if (state.events() == 1) {
				mode_img.setImageResource(R.drawable.wm_mode_leave_home);

				mode_img.setTag("leavehome");
				mode_tip.setText(getText(R.string.mode_leavehome));

				mode_bg_circle.setBackgroundResource(R.drawable.shape_watchmen_mode_leave_bg_circle);
				mode_bg_circle.setVisibility(View.VISIBLE);

				title.setBackgroundResource(R.drawable.wm_mode_leavehome_bg);
				mode_bg.setBackgroundResource(R.drawable.wm_mode_leavehome_bg_circle);

			}
		} else if ("cn.fennenia.iot.event".equals(action)) {
			// The command id has the form "wmHealthyeventchange-<row>-<state>", e.g.
			// "wmHealthyeventchange-3-1" splits into ["wmHealthyeventchange", "3", "1"], so row 3
			// is cleared of its pending flag and its device st becomes 1.
			if (msgid.startsWith(MSGID + "eventchange")) {
				if (msgid.length() > 10) {
					String[] mid = msgid.split("-");
					maps.get(Integer.parseInt(mid[1])).put("isclick", false);
					IotDev mDev = (IotDev) maps.get(Integer.parseInt(mid[1]))
							.get("Sdev");
					mDev.setSt(Integer.parseInt(mid[2]));
					adapter.notifyDataSetChanged();
				}
			}
		} else if ("cn.fennenia.iot.result".equals(action)) {
			IotResult result = (IotResult) intent.getParcelableExtra("result");
			String msg = result.message();
			int code = result.code();
			// A "fail" with code -5 is shown as a permission error. A switch request also has its
			// row reverted using orgst; a failed state query only shows the toast.
			if (msg.equals("fail") && code == -5) {
				if (msgid.startsWith(MSGID + "eventchange")) {
					String[] mid = msgid.split("-");
					maps.get(Integer.parseInt(mid[1])).put("isclick", false);
					if (orgst == 0) {
						maps.get(Integer.parseInt(mid[1])).put("state", 0);
					} else if (orgst == 100) {
						maps.get(Integer.parseInt(mid[1])).put("state", 1);
					}
					adapter.notifyDataSetChanged();
					GSUtil.showToast(getActivity(),
							null, R.string.tip_nopermission, 2, 0);
				} else if (msgid.equals(MSGID + "_getstate")){
					GSUtil.showToast(getActivity(),
							null, R.string.tip_nopermission, 2, 0);
				}
			} else if (msg.equals("succeed") && code == 1) {
				getstate();
			}
		} else if (action.equals("cn.fennenia.iot.error")) {
			int code = intent.getIntExtra("code", -1);
			// Code 503 shows the offline toast; the empty placeholder appears only when no rows
			// are loaded, so an existing list stays visible.
			if (code == 503) {
				if(maps!=null&&maps.size()==0){
					no_content.setVisibility(View.VISIBLE);
				}
				GSUtil.showToast(getActivity(), "控制器不在线", Toast.LENGTH_SHORT, 2, 1);
			}
		}
	}

	/**
	 * Reuses the same list across replies. Type 0 is treated as type 6, and only type 6 is kept:
	 * device types [0, 6, 3] yield two entries, both of type 6.
	 */
	private void toarrayList(List<IotDev> devs) {
		if (stateDevs == null)
			stateDevs = new ArrayList<IotStateDev>();
		else
			stateDevs.clear();
		for (IotDev dev : devs) {
			IotStateDev sDev = new IotStateDev();
			if (dev.getType() == 0) {
				sDev.setType(6);
			} else
				sDev.setType(dev.getType());
			sDev.setId(dev.getId());
			sDev.setSt(dev.getSt());
			if (sDev.getType() == 6)
				stateDevs.add(sDev);
		}
		addname(stateDevs);
	}

	/**
	 * Joins the state devices with stored Device rows of type 6 for this controller, matching
	 * devid to id. The break makes each stored device add at most one row, and rows follow the
	 * query order, not the order in the state. A new adapter is bound only when at least one row
	 * matched.
	 */
	private void addname(ArrayList<IotStateDev> stateDevs) {

		List<Device> triggers = DataSupport.where(
				"type=? and controller_id=?", String.valueOf(6),
				String.valueOf(controller.getId())).find(Device.class);
		if (maps.size() != 0)
			maps.clear();
		if (triggers != null && triggers.size() > 0) {
			for (int i = 0; i < triggers.size(); i++) {
				for (int j = 0; j < stateDevs.size(); j++) {
					if (triggers.get(i).getDevid() == stateDevs.get(j).getId()) {
						stateDevs.get(j).setName(triggers.get(i).getName());
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("Sdev", stateDevs.get(j));
						map.put("isclick", false);
						map.put("state", stateDevs.get(j).getSt());
						map.put("mdevice", triggers.get(i));
						maps.add(map);
						break;
					}
				}
			}

			if (maps.size() > 0) {
				no_content.setVisibility(View.GONE);
				adapter = new StateDevAdapter(getActivity(), maps, this,
						"watchmen");
				event_listview.setAdapter(adapter);
			} else {
				no_content.setVisibility(View.VISIBLE);
			}
		} else {
			no_content.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The Device/Unit callbacks are empty here; only the IotDev overloads below act.
	 */
	@Override
	public void OnSensorTimer(IotDevice device, IotDeviceAddress address) {
	}

	@Override
	public void OnSensorItemClick(Device device, Unit unit) {
	}

	@Override
	public void OnSensorTimeSetClick(IDeviceTimerListener callback) {
	}

	@Override
	public void OnSwitchOn(Device device, Unit unit) {
	}

	@Override
	public void OnSwitchOff(Device device, Unit unit) {
	}

	@Override
	public void OnRemoteClick(Device device, Unit unit) {
	}

	/**
	 * id is the row index in maps. The row is marked pending and shown as on before any reply
	 * arrives. pro is kept for rollback, and an "edit" event with state "1" is sent for the
	 * device.
	 */
	@Override
	public void OnSwitchOn(IotDev dev, int id, int pro) {
		maps.get(id).put("isclick", true);
		maps.get(id).put("state", 1);
		orgst = pro;

		IotDevice device = new IotDevice();
		device.setId(dev.getId());
		device.setType(dev.getType());
		Device mdev = (Device) maps.get(id).get("mdevice");

		IotEvent event = new IotEvent();
		event.setMethod("edit");
		event.addAttr("state", "1");
		event.setDevice(device);
		SendEvent(event, id, 1, mdev);
	}

	/**
	 * Mirrors OnSwitchOn with target state 0; the row shows off at once and reverts only on a
	 * permission failure.
	 */
	@Override
	public void OnSwitchOff(IotDev dev, int id, int pro) {
		maps.get(id).put("isclick", true);
		maps.get(id).put("state", 0);
		orgst = pro;

		IotDevice device = new IotDevice();
		device.setId(dev.getId());
		device.setType(dev.getType());
		Device mdev = (Device) maps.get(id).get("mdevice");

		IotEvent event = new IotEvent();
		event.setState(1);
		event.setMethod("edit");
		event.addAttr("state", "0");
		event.setDevice(device);
		SendEvent(event, id, 0, mdev);
	}

	/**
	 * The adapter is refreshed first so the pending flag and optimistic state appear before the
	 * request goes out. For id 2 and state 0 the command id is "wmHealthyeventchange-2-0", which
	 * onMessage splits back into the row index and the state.
	 */
	private void SendEvent(IotEvent event, int id, int state, Device device) {
		adapter.notifyDataSetChanged();
		Intent service = new Intent(getActivity(), IotService.class);
		service.setAction("cn.fennenia.iot.event");
		service.putExtra("jid", controller.getJid());
		service.putExtra("event", event);
		service.putExtra("device", device);
		service.putExtra("type", "set");
		service.putExtra("commandid", MSGID + "eventchange-" + id + "-" + state);
		getActivity().startService(service);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Flips the mode. The athome tag sends value "1"; leavehome or no tag sends "0".
		// animate_round stays visible until the next state reply hides it.
		case R.id.rl_mode_bg:
			if(!hasGetState){
				getstate();
				break;
			}
			IotState iotstate;
			String value = "";
			String tag = (String) mode_img.getTag();
			iotstate = new IotState();
			if (tag == null) {
				value = "0";
				iotstate.setEvents(0);
			} else {
				if (tag.equals("athome")) {
					iotstate.setEvents(1);
					value = "1";
				} else if (tag.equals("leavehome")) {
					value = "0";
					iotstate.setEvents(0);
				}
			}
			Intent iotService = new Intent(getActivity(), IotService.class);
			iotService.setAction("cn.fennenia.iot.state");
			iotService.putExtra("value", value);
			iotService.putExtra("type", "set");
			iotService.putExtra("state", iotstate);
			// The success result for this set comes back through the result branch and triggers
			// getstate.
			iotService.putExtra("ordername", MSGID + "_setstate");
			getActivity().startService(iotService);
			animate_round.setVisibility(View.VISIBLE);
			break;
		case R.id.txt_playback:
			Intent intent = new Intent(getActivity(),VideoPlayBackActivity.class);
			getActivity().startActivity(intent);
			break;
		case R.id.txt_timerange:
			IotState mstate = null;
			Intent intent_time = new Intent(getActivity(),SecurityTimesActivity.class);
			intent_time.putExtra("state", mstate);
			getActivity().startActivity(intent_time);
			break;
		case R.id.txt_security_msg:
			Intent intent_msg = new Intent(getActivity(),LogsActivity.class); 
			getActivity().startActivity(intent_msg);
			break;
		}
	}

	/**
	 * This ordername is the one the result branch compares against to report a refused state
	 * query.
	 */
	private void getstate() {
		Intent stateService = new Intent(getActivity(), IotService.class);
		stateService.setAction("cn.fennenia.iot.state");
		stateService.putExtra("ordername", MSGID + "_getstate");
		stateService.putExtra("type", "get");
		getActivity().startService(stateService);
	}

	/**
	 * rl_animate turns one full circle every 5 s forever, while animate_light fades between 0.3
	 * and 1.0 alpha every 2 s, reversing each cycle.
	 */
	private void rotate() {
		LinearInterpolator lir = new LinearInterpolator();
		animation = new RotateAnimation(0f, 359f, Animation.RELATIVE_TO_SELF,
				0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(5000);// 设置动画持续时间
		animation.setFillAfter(true);
		animation.setRepeatCount(Animation.INFINITE);
		animation.setInterpolator(lir);
		AlphaAnimation alphaAnimation1 = new AlphaAnimation(0.3f, 1.0f);
		alphaAnimation1.setDuration(2000);
		alphaAnimation1.setRepeatCount(Animation.INFINITE);
		alphaAnimation1.setRepeatMode(Animation.REVERSE);
		animate_light.setAnimation(alphaAnimation1);
		alphaAnimation1.start();
		rl_animate.startAnimation(animation);
	}

	@Override
	public void onResume() {
		// Reloads the controller so later requests use its current jid and id.
		controller = SqlManager.getcontroller();
		super.onResume();
	}

	@Override
	public void onDestroy() {
		// Undoes the registration made in onCreateView.
		if (receiver != null) {
			LocalBroadcastManager.getInstance(getActivity())
					.unregisterReceiver(receiver);
			receiver = null;
		}
		super.onDestroy();
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Re-queries the state each time the fragment becomes visible again, so the mode and rows
		// reflect changes made while it was hidden.
		if(!hidden){
			getstate();
		}
	}
}
