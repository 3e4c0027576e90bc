/*
 * Fragment that shows the security (arm/disarm) switch and a list of type-6 trigger devices, all
 * driven by messages to and from IotService. onResume loads the controller and JID and asks the
 * service for the current state. Replies come back through a local broadcast receiver registered
 * in onCreateView and removed in onDestroy. onMessage only handles messages whose msgid is null or
 * starts with "leftmenu", and the commands sent from here carry ids with that prefix. The list
 * rows, the main switch, main_state and orgst are shared between the outgoing requests and the
 * replies that confirm or undo them.
 */
package cn.fennenia.iot.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.adapter.StateDevAdapter;
import cn.fennenia.iot.handler.IBroadcastHandler;
import cn.fennenia.iot.handler.IDeviceEventListener;
import cn.fennenia.iot.handler.IDeviceTimerListener;
import cn.fennenia.iot.model.AppInfo;
import cn.fennenia.iot.model.Controller;
import cn.fennenia.iot.model.Device;
import cn.fennenia.iot.model.Unit;
import cn.fennenia.iot.receiver.MessageReceiver;
import cn.fennenia.iot.service.IotService;
import cn.fennenia.iot.system.IotStateDev;
import cn.fennenia.iot.util.GSUtil;
import cn.fennenia.iot.util.SqlManager;
import cn.fennenia.iot.widgets.SwitchButton;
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

public class LeftMenuActivity extends Fragment implements IBroadcastHandler,
		IDeviceEventListener,View.OnClickListener,CompoundButton.OnCheckedChangeListener,View.OnTouchListener {

	private ListView list;
	private StateDevAdapter adapter;
	private ArrayList<IotStateDev> stateDevs;
	private TextView txtmessage;
	private TextView state;
	private TextView tip;
	private TextView st_title;
	private RelativeLayout rl_times;
	private LinearLayout security_times;
	private MessageReceiver receiver;
	private AppInfo appinfo;
	private String jid;
	/**
	 * One entry per list row, indexed by row position; keys are "Sdev" (the state device),
	 * "isclick" (a change is pending), "state" (0/1 shown on the row) and "mdevice" (the stored
	 * Device); the index is written into command ids and read back from replies.
	 */
	private List<HashMap<String, Object>> maps = new ArrayList<HashMap<String, Object>>();
	private Controller controller;
	private IotState State;
	/**
	 * Holds 0 when disarmed or 100 when armed, and is used to restore the switch after a denied
	 * set request.
	 */
	private int main_state;
	private SwitchButton switchbtn;
	private ProgressBar progress;
	private boolean nopermission = false;
	/**
	 * Set on ACTION_DOWN over the switch so that onCheckedChanged can tell a user toggle from a
	 * programmatic setChecked.
	 */
	private boolean switch_touch=false;
	/**
	 * The pro value passed with the last row toggle; on a denied reply, 0 restores the row state
	 * to 0 and 100 restores it to 1.
	 */
	private int orgst;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.layout_leftmenu, null);
		list = (ListView) view.findViewById(R.id.dev_list);
		
		txtmessage = (TextView) view.findViewById(R.id.security_msg);
		txtmessage.setOnClickListener(this);
		
		rl_times = (RelativeLayout) view.findViewById(R.id.rl_security);
		rl_times.setOnClickListener(this);
		security_times = (LinearLayout) view
				.findViewById(R.id.security_time);
		security_times.setOnClickListener(this);
		state = (TextView) view.findViewById(R.id.state);
		tip = (TextView) view.findViewById(R.id.left_tip);
		st_title = (TextView) view.findViewById(R.id.state_title);
		
		progress = (ProgressBar) view.findViewById(R.id.progressbar);
		
		// The JID comes from the first stored AppInfo row and is refreshed again in onResume.
		appinfo = DataSupport.findFirst(AppInfo.class);
		jid = appinfo.getJid();
		
		
		switchbtn = (SwitchButton) view.findViewById(R.id.security_switch);
		switchbtn.setOnTouchListener(this);
		switchbtn.setOnCheckedChangeListener(this);
		
		// This receiver feeds onMessage for the state, event, result and error actions.
		receiver = new MessageReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.fennenia.iot.state");
		filter.addAction("cn.fennenia.iot.event");
		filter.addAction("cn.fennenia.iot.result");
		filter.addAction("cn.fennenia.iot.error");
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				receiver, filter);
		return view;
	}
	
	/**
	 * Requests the current state with ordername "leftmenu_getstate"; the same name is matched in
	 * the result branch when permission is denied.
	 */
	private void getstate() {

		Intent state_service = new Intent(getActivity(), IotService.class);
		state_service.setAction("cn.fennenia.iot.state");
		state_service.putExtra("ordername", "leftmenu_getstate");
		state_service.putExtra("type", "get");
		getActivity().startService(state_service);

	}

	@Override
	public void onMessage(Intent intent) {

		String msgid = intent.getStringExtra("msgid");
		// A null msgid is accepted too, so broadcasts without an id also update this screen.
		if(msgid==null||msgid.startsWith("leftmenu"))
		{
			String action = intent.getAction();
			
			// A state reply clears any earlier no-permission flag, rebuilds the device list, and
			// sets the switch for events 0 or 1; any other events value leaves the switch and
			// main_state unchanged.
			if (action.equals("cn.fennenia.iot.state")) {
				nopermission = false;
				tip.setText(R.string.security_tip);
				list.setVisibility(View.VISIBLE);
				State = intent.getParcelableExtra("state");
				toarrayList(State.getEventList().getDevs());
				
				if (State.events() == 0) {
					main_state = 0;
					// setChecked fires onCheckedChanged, which only sends a request while
					// switch_touch is set.
					switchbtn.setChecked(false);
					state.setText(R.string.unable);
				} else if (State.events() == 1) {
					main_state = 100;
					switchbtn.setChecked(true);
					state.setText(R.string.hasenable);
				}
	
			}
			else if (action.equals("cn.fennenia.iot.event")) {
				// The id format is "leftmenueventchange-<row>-<state>", so
				// "leftmenueventchange-3-1" clears the pending flag on row 3 and sets its device
				// st to 1.
				if(msgid!=null&&msgid.startsWith("leftmenueventchange")&&msgid.length()>10)
				{
					String[] mid = msgid.split("-");
					maps.get(Integer.parseInt(mid[1])).put("isclick", false);
					IotDev mDev = (IotDev) maps.get(Integer.parseInt(mid[1])).get("Sdev");
					mDev.setSt(Integer.parseInt(mid[2]));
					adapter.notifyDataSetChanged();
				}
			}
			else if (action.equals("cn.fennenia.iot.result")) {
				IotResult result = intent.getParcelableExtra("result");
				String msg = result.message();
				int code = result.code();
				// A "fail" result with code -5 is handled as a permission denial; what is undone
				// depends on which request the msgid names.
				if (msgid != null && msg.equals("fail") && code == -5) {
					if(msgid.startsWith("leftmenueventchange"))
					{
						String[] mid = msgid.split("-");
						maps.get(Integer.parseInt(mid[1])).put("isclick", false);
						// Puts the row back to its value before the toggle, using the pro value
						// saved in orgst.
						if(orgst==0)
						{
							maps.get(Integer.parseInt(mid[1])).put("state",0);
						}
						else if(orgst==100)
						{
							maps.get(Integer.parseInt(mid[1])).put("state",1);
						}
						adapter.notifyDataSetChanged();
						GSUtil.showToast(getActivity(), null, R.string.tip_nopermission,2,0);
					}
					else if(msgid.equals("leftmenu_setstate"))
					{
						// Hides the progress bar shown by onCheckedChanged and moves the switch
						// back to the value recorded in main_state.
						progress.setVisibility(View.GONE);
						if (main_state == 0) {
							switchbtn.setChecked(false);
							
						} else {
							switchbtn.setChecked(true);
						}
						GSUtil.showToast(getActivity(), null, R.string.tip_nopermission,2,0);
						
					}
					else if(msgid.equals("leftmenu_getstate")||msgid.equals("security_getstate"))
					{
						// A denied state read hides the device list and the state title and marks
						// the fragment as lacking permission; that flag is passed on to
						// SecurityTimesActivity.
						nopermission = true;
						switchbtn.setChecked(false);
						list.setVisibility(View.INVISIBLE);
						tip.setText(R.string.notrigger);
						st_title.setVisibility(View.GONE);
					}
	
				} else if (msg.equals("succeed") && code == 1) {
					// Any success result reaching this branch, whatever its msgid, flips
					// main_state between 0 and 100 and toggles the switch to match, then re-reads
					// the state from the service.
					progress.setVisibility(View.GONE);
					if (main_state == 0) {
						switchbtn.setChecked(true);
						state.setText(R.string.unable);
						main_state = 100;
					} else {
						switchbtn.setChecked(false);
						state.setText(R.string.hasenable);
						main_state = 0;
					}
					getstate();
					
				}
			}
		}
	}
	
	/**
	 * Reuses stateDevs and keeps only type-6 devices, treating type 0 as 6; for incoming types [0,
	 * 6, 3], the first two are kept, both as type 6.
	 */
	private void toarrayList(List<IotDev> devs)
	{
		if (stateDevs == null) {
			stateDevs = new ArrayList<IotStateDev>();
		} else {
			stateDevs.clear();
		}
		
		for (IotDev dev : devs) {
			IotStateDev sDev = new IotStateDev();
			
			if (dev.getType() == 0) {
				sDev.setType(6);
			} else {
				sDev.setType(dev.getType());
			}
			sDev.setId(dev.getId());
			sDev.setSt(dev.getSt());
			if(sDev.getType()==6)
			{
				stateDevs.add(sDev);
			}
			
			
		}
		
		addname(stateDevs);
	}
	
	/**
	 * Rebuilds maps by pairing each stored type-6 Device of the current controller with the first
	 * state device that has the same id. Rows follow the database order, and state devices with no
	 * stored Device are dropped. controller must already be loaded by onResume. The adapter is
	 * created again on every call.
	 */
	private void addname(ArrayList<IotStateDev> stateDevs) {
		List<Device> triggers = DataSupport.where("type=? and controller_id=?",
				String.valueOf(6), String.valueOf(controller.getId())).find(
				Device.class);
		if(maps.size()!=0)
		{
			maps.clear();
		}
		if (triggers != null) {
			
			for (int i = 0; i < triggers.size(); i++) {
				for (int j = 0; j < stateDevs.size(); j++) {
					if (triggers.get(i).getDevid() == stateDevs.get(j).getId()) {
						stateDevs.get(j).setName(triggers.get(i).getName());
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("Sdev", stateDevs.get(j));
						map.put("isclick", false);
						map.put("state", stateDevs.get(j).getSt());
						map.put("mdevice",triggers.get(i));					
						maps.add(map);
						break;
					}
				}
			}
			adapter = new StateDevAdapter(getActivity(), maps, this,"gs");
			list.setAdapter(adapter);
		}
	}

	@Override
	public void OnSensorTimer(final IotDevice device,
			IotDeviceAddress deviceAddress) {
		
	}

	@Override
	public void OnSensorItemClick(final Device device, final Unit unit) {
		
	}
	
	@Override
	public void OnSensorTimeSetClick(IDeviceTimerListener timerListener) {
		
	}
	

	/**
	 * id is the row index in maps; the row is marked pending and shown on right away, and orgst
	 * keeps pro in case the service denies the change.
	 */
	@Override
	public void OnSwitchOn(IotDev dev, int id, int pro) {
		
		
			maps.get(id).put("isclick", true);
			maps.get(id).put("state", 1);
			orgst = pro;
			IotDevice device = new IotDevice();
			device.setId(dev.getId());
			device.setType(dev.getType());
			Device mdev = (Device)maps.get(id).get("mdevice");
			IotEvent event = new IotEvent();
			event.setMethod("edit");
			event.addAttr("state", "1");
			event.setDevice(device);
			
			SendEvent(event, id, 1, mdev);
		
	}

	/**
	 * Refreshes the list so the pending row shows, then sends the event with a command id that
	 * encodes the row and the target state; onMessage splits that id on "-" to find the row again.
	 */
	public void SendEvent(IotEvent event, int id, int state, Device device) {
		adapter.notifyDataSetChanged();
		Intent service = new Intent(getActivity(), IotService.class);
		service.setAction("cn.fennenia.iot.event");
		service.putExtra("jid", jid);

		service.putExtra("event", event);
		service.putExtra("device", device);
		service.putExtra("type", "set");

		service.putExtra("commandid", "leftmenueventchange-" + id + "-" + state);
		getActivity().startService(service);
	}

	/**
	 * Mirrors OnSwitchOn with target state 0; unlike OnSwitchOn, it also calls setState(1) on the
	 * event.
	 */
	@Override
	public void OnSwitchOff(IotDev dev, int id , int pro) {
		
		
			maps.get(id).put("isclick", true);
			maps.get(id).put("state", 0);
			orgst = pro;
			IotDevice device = new IotDevice();
			device.setId(dev.getId());
			device.setType(dev.getType());
			Device mdev = (Device)maps.get(id).get("mdevice");
			IotEvent event = new IotEvent();
			event.setState(1);
			event.setMethod("edit");
			event.addAttr("state", "0");
			event.setDevice(device);
			
			SendEvent(event, id, 0,mdev);
		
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

	@Override
	public void onDestroy() {
		if (receiver != null) {
			LocalBroadcastManager.getInstance(getActivity())
					.unregisterReceiver(receiver);
			receiver = null;
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// The rl_security view also has this listener but reaches the default case, so tapping it
		// does nothing.
		switch (v.getId()) {
		case R.id.security_msg:
			Intent intent = new Intent(getActivity(),LogsActivity.class);
			getActivity().startActivity(intent);
			break;
		case R.id.security_time:
			Intent timesintent = new Intent(getActivity(),SecurityTimesActivity.class);
			// State is whatever the last state reply held, and stays null if no reply has arrived
			// yet.
			timesintent.putExtra("state", State);
			timesintent.putExtra("permission", nopermission);
			getActivity().startActivity(timesintent);
			break;
		default:
			break;
		}
	}

	@Override
	public void onResume() {
		// Reloads the controller and JID before requesting state, so the next addname query uses
		// the current controller.
		controller = SqlManager.getcontroller();
		jid = appinfo.getJid();
		getstate();
		super.onResume();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// only react to changes made by the user touching the switch
		if(switch_touch)
		{
			IotState iotstate = new IotState();
			String value;
			if (isChecked) {
				iotstate.setEvents(1);
				value = "1";
			} else {
				value = "0";
				iotstate.setEvents(0);
			}
			// The progress bar stays visible until a set result arrives in onMessage.
			progress.setVisibility(View.VISIBLE);
			Intent iotService = new Intent(getActivity(), IotService.class);
			iotService.setAction("cn.fennenia.iot.state");
			iotService.putExtra("value", value);
			iotService.putExtra("type", "set");
			iotService.putExtra("state", iotstate);
			iotService.putExtra("ordername", "leftmenu_setstate");
			
			getActivity().startService(iotService);
			// Clearing the flag here means the later setChecked calls in onMessage send no
			// request.
			switch_touch=false;
		}
		
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if(event.getAction()==MotionEvent.ACTION_DOWN)
		{
			switch (v.getId()) {
			case R.id.security_switch:
				switch_touch=true;
				break;

			default:
				break;
			}
		}
		
		// Returning false lets the switch handle the touch itself; this listener only records that
		// a touch started.
		return false;
	}

}
