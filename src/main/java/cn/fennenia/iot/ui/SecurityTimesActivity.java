/*
 * Shows a device's weekly arming schedule as seven day tabs. For the selected day it shows either
 * an all-day on/off label or a list of custom time ranges. Unless the "permission" extra is true,
 * onCreate registers a local receiver for state, result and sso broadcasts, builds the tabs and
 * asks IotService for the current state behind a progress dialog. Each "cn.fennenia.iot.state"
 * broadcast runs gettimes, which refills the per-day lists and redraws the screen. Picking a mode
 * in the dialog sends a "set" command, and the "cn.fennenia.iot.result" broadcast then commits or
 * reverts that day's mode; a result of 101 from CustomTimesActivity triggers a fresh state
 * request.
 */
package cn.fennenia.iot.ui;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.adapter.HorizontalListViewAdapter;
import cn.fennenia.iot.adapter.PermissionAdapter;
import cn.fennenia.iot.adapter.TimesAdapter;
import cn.fennenia.iot.handler.IBroadcastHandler;
import cn.fennenia.iot.receiver.MessageReceiver;
import cn.fennenia.iot.service.IotService;
import cn.fennenia.iot.system.ActivitysManager;
import cn.fennenia.iot.system.IotDeviceManager;
import cn.fennenia.iot.util.GSUtil;
import cn.fennenia.iot.widgets.CustomDialog;
import cn.fennenia.iot.widgets.HorizontalListView;
import cn.fennenia.iot.widgets.PermissionDialog;
import cn.fennenia.iot.xmpp.IotResult;
import cn.fennenia.iot.xmpp.IotState;
import cn.fennenia.iot.xmpp.IotW1;
import cn.fennenia.iot.xmpp.IotW2;
import cn.fennenia.iot.xmpp.IotW3;
import cn.fennenia.iot.xmpp.IotW4;
import cn.fennenia.iot.xmpp.IotW5;
import cn.fennenia.iot.xmpp.IotW6;
import cn.fennenia.iot.xmpp.IotW7;
import cn.fennenia.iot.xmpp.Iotalarmguard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SecurityTimesActivity extends BaseActivity implements OnItemClickListener, OnClickListener,IBroadcastHandler {

	private HorizontalListViewAdapter adapter;
	private HorizontalListView list;
	private TextView back;
	private ListView times;
	private TextView timetip;
	private IotDeviceManager iot;
	private LinearLayout tip;
	/**
	 * One map per day tab in Monday-to-Sunday order, with keys "day" (label), "adState" (mode),
	 * "select" (the string "true" or "false") and, once state is known, "times" (that day's
	 * schedule object).
	 */
	private List<HashMap<String, Object>> titles;
	private CustomProgressDialog progerss;
	private TextView custom,txt_custom;
	/**
	 * Rows currently bound to the times list; it is one of the seven day lists, not a copy.
	 */
	private List<HashMap<String, String>> showtimes;
	private IotState state;
	private TimesAdapter timesAdapter;
	/**
	 * Rows for one day (w1 is Monday through w7 Sunday); each map holds "time" as "bh:bm-eh:em"
	 * and "f" as "1" or "0".
	 */
	private List<HashMap<String, String>> w1times = new ArrayList<HashMap<String, String>>();
	private List<HashMap<String, String>> w2times = new ArrayList<HashMap<String, String>>();
	private List<HashMap<String, String>> w3times = new ArrayList<HashMap<String, String>>();
	private List<HashMap<String, String>> w4times = new ArrayList<HashMap<String, String>>();
	private List<HashMap<String, String>> w5times = new ArrayList<HashMap<String, String>>();
	private List<HashMap<String, String>> w6times = new ArrayList<HashMap<String, String>>();
	private List<HashMap<String, String>> w7times = new ArrayList<HashMap<String, String>>();
	/**
	 * The seven day lists in tab order, so index i holds the rows for tab i; it stays empty until
	 * the first state broadcast reaches gettimes.
	 */
	private List<List<HashMap<String, String>>> weektimes = new ArrayList<List<HashMap<String, String>>>();
	private MessageReceiver receiver;
	/**
	 * Index of the day tab whose rows are shown.
	 */
	private int select = 0;
	/**
	 * Tab currently flagged "select"; onItemClick unflags it on a switch, and the mode dialog and
	 * result handler treat it as the day being edited.
	 */
	private int oldselect =-1;
	/**
	 * Row checked in the mode dialog, or -1 before any row has been checked.
	 */
	private int old_sel = -1;
	/**
	 * Dialog row that was checked before the latest pick, kept so a -5 failure can put the day's
	 * previous mode back.
	 */
	private int old_state;
	/**
	 * Mode sent with the latest dialog pick: 1 for row 0, 0 for row 1, 2 for row 2.
	 */
	private int ad_state;
	private TextView txtpermission;
	/**
	 * Read from the "permission" extra; when true, the schedule body is hidden and no state is
	 * requested.
	 */
	private boolean nopermission;
	private RelativeLayout body;
	private CustomDialog customdialog;
	private PermissionAdapter dialogadapter;
	/**
	 * The three rows of the mode dialog, cleared and refilled each time the dialog opens.
	 */
	private List<HashMap<String, String>> states = null;
	private ImageView handle;
	private PermissionDialog dialog;
	private TextView txt_adstate;
	/**
	 * Mode of the day on screen: 1 all-day enabled, 0 all-day disabled, 2 custom ranges.
	 */
	private int ad;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.layout_securitytimes);
		super.onCreate(savedInstanceState);
		Intent intent = this.getIntent();
		initViews();
		// In this branch no receiver is registered and the activity is not added to
		// ActivitysManager, so onDestroy finds receiver null and skips unregistering.
		nopermission = intent.getBooleanExtra("permission", false);
		if (nopermission) {
			body.setVisibility(View.GONE);
			txtpermission.setVisibility(View.VISIBLE);
			custom.setVisibility(View.GONE);
		} else {
			body.setVisibility(View.VISIBLE);
			txtpermission.setVisibility(View.GONE);
			custom.setVisibility(View.VISIBLE);
			// The passed state, if any, only seeds the tabs; the screen is redrawn when the
			// requested state arrives.
			state = intent.getParcelableExtra("state");
			receiver = new MessageReceiver(this);
			IntentFilter filter = new IntentFilter();
			filter.addAction("cn.fennenia.iot.state");
			filter.addAction("cn.fennenia.iot.result");
			filter.addAction("cn.fennenia.iot.sso");
			// The receiver hands these three actions to onMessage, and it stays registered until
			// onDestroy.
			localBroadcastManager.registerReceiver(receiver, filter);
			iot = IotDeviceManager.getInstance();
			if (state != null) {
				initweek(state);
				// Taken from Monday because tab 0 is selected initially.
				ad = state.getAlarmguard().getW1().get_ad();
			} else {
				// With no state passed, the tabs are placeholders with adState 2 and no "times"
				// entry until gettimes fills them.
				if (titles != null) {
					titles.clear();
				} else {
					titles = new ArrayList<HashMap<String, Object>>();
				}
				for (int i = 0; i < 7; i++) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					if (i == 0) {
						map.put("day", getString(R.string.monday));
					} else if (i == 1) {
						map.put("day", getString(R.string.tuesday));
					} else if (i == 2) {
						map.put("day", getString(R.string.wednesday));
					} else if (i == 3) {
						map.put("day", getString(R.string.thursday));
					} else if (i == 4) {
						map.put("day", getString(R.string.friday));
					} else if (i == 5) {
						map.put("day", getString(R.string.saturday));
					} else if (i == 6) {
						map.put("day", getString(R.string.sunday));
					}
					map.put("adState", 2);
					map.put("select", "false");
					titles.add(map);
				}
			}
			adapter = new HorizontalListViewAdapter(this, titles);
			list.setAdapter(adapter);
			// Flags tab 0 and syncs oldselect, so the first tab switch in onItemClick has a valid
			// tab to unflag.
			titles.get(select).put("select", "true");
			oldselect = select;
			adapter.notifyDataSetChanged();
			// Inside this branch nopermission is false, so the loading dialog is shown until a
			// state broadcast or a -5 failure closes it.
			if (!nopermission) {
				progerss = CustomProgressDialog.createDialog(this);
				progerss.setMessage(R.string.list_loading);
				progerss.setCancelable(true);
				progerss.setCanceledOnTouchOutside(true);
				progerss.show();
			}
			// The reply comes back as a "cn.fennenia.iot.state" broadcast, which rebuilds the lists in
			// gettimes.
			getstate();
			// Registering here lets removeAllActivity in the OK path of the session dialog close
			// this screen too.
			ActivitysManager.addActivity(this);
		}
	}

	/**
	 * Rebuilds all per-day rows and tab modes from a state, then redraws the list and the mode
	 * label for the flagged tab.
	 */
	private void gettimes(IotState state) {
		// The lists are cleared in place rather than replaced, so references held by weektimes and
		// the adapters stay valid and repeated broadcasts do not double the rows.
		if (w1times.size() != 0) {
			w1times.clear();
		}
		if (w2times.size() != 0) {
			w2times.clear();
		}
		if (w3times.size() != 0) {
			w3times.clear();
		}
		if (w4times.size() != 0) {
			w4times.clear();
		}
		if (w5times.size() != 0) {
			w5times.clear();
		}
		if (w6times.size() != 0) {
			w6times.clear();
		}
		if (w7times.size() != 0) {
			w7times.clear();
		}
		Iotalarmguard alarm = state.getAlarmguard();
		// Tab modes are refreshed for every day, not just the shown one, so each tab can render
		// its own mode.
		titles.get(0).put("adState", alarm.getW1().get_ad());
		titles.get(1).put("adState", alarm.getW2().get_ad());
		titles.get(2).put("adState", alarm.getW3().get_ad());
		titles.get(3).put("adState", alarm.getW4().get_ad());
		titles.get(4).put("adState", alarm.getW5().get_ad());
		titles.get(5).put("adState", alarm.getW6().get_ad());
		titles.get(6).put("adState", alarm.getW7().get_ad());
		adapter.notifyDataSetChanged();
		for (int i = 0; i < alarm.getW1().statetimes().size(); i++) {
			HashMap<String, String> map = new HashMap<String, String>();
			String bh = String.valueOf(alarm.getW1().statetimes().get(i).getBh());
			String bm = String.valueOf(alarm.getW1().statetimes().get(i).getBm());
			String eh = String.valueOf(alarm.getW1().statetimes().get(i).getEh());
			String em = String.valueOf(alarm.getW1().statetimes().get(i).getEm());
			// Numbers are joined without zero padding, so bh 8, bm 5, eh 17, em 30 become
			// "8:5-17:30".
			map.put("time", new StringBuilder(bh).append(":").append(bm).append("-").append(eh).append(":").append(em).toString());
			// Only f equal to 1 is stored as "1"; every other value becomes "0".
			if (alarm.getW1().statetimes().get(i).getF() == 1) {
				map.put("f", "1");
			} else {
				map.put("f", "0");
			}
			w1times.add(map);
		}
		for (int i = 0; i < alarm.getW2().statetimes().size(); i++) {
			HashMap<String, String> map = new HashMap<String, String>();
			String bh = String.valueOf(alarm.getW2().statetimes().get(i).getBh());
			String bm = String.valueOf(alarm.getW2().statetimes().get(i).getBm());
			String eh = String.valueOf(alarm.getW2().statetimes().get(i).getEh());
			String em = String.valueOf(alarm.getW2().statetimes().get(i).getEm());
			map.put("time", new StringBuilder(bh).append(":").append(bm).append("-").append(eh).append(":").append(em).toString());
			if (alarm.getW2().statetimes().get(i).getF() == 1) {
				map.put("f", "1");
			} else {
				map.put("f", "0");
			}
			w2times.add(map);
		}
		for (int i = 0; i < alarm.getW3().statetimes().size(); i++) {
			HashMap<String, String> map = new HashMap<String, String>();
			String bh = String.valueOf(alarm.getW3().statetimes().get(i).getBh());
			String bm = String.valueOf(alarm.getW3().statetimes().get(i).getBm());
			String eh = String.valueOf(alarm.getW3().statetimes().get(i).getEh());
			String em = String.valueOf(alarm.getW3().statetimes().get(i).getEm());
			map.put("time", new StringBuilder(bh).append(":").append(bm).append("-").append(eh).append(":").append(em).toString());
			if (alarm.getW3().statetimes().get(i).getF() == 1) {
				map.put("f", "1");
			} else {
				map.put("f", "0");
			}
			w3times.add(map);
		}
		for (int i = 0; i < alarm.getW4().statetimes().size(); i++) {
			HashMap<String, String> map = new HashMap<String, String>();
			String bh = String.valueOf(alarm.getW4().statetimes().get(i).getBh());
			String bm = String.valueOf(alarm.getW4().statetimes().get(i).getBm());
			String eh = String.valueOf(alarm.getW4().statetimes().get(i).getEh());
			String em = String.valueOf(alarm.getW4().statetimes().get(i).getEm());
			map.put("time", new StringBuilder(bh).append(":").append(bm).append("-").append(eh).append(":").append(em).toString());
			if (alarm.getW4().statetimes().get(i).getF() == 1) {
				map.put("f", "1");
			} else {
				map.put("f", "0");
			}
			w4times.add(map);
		}
		for (int i = 0; i < alarm.getW5().statetimes().size(); i++) {
			HashMap<String, String> map = new HashMap<String, String>();
			String bh = String.valueOf(alarm.getW5().statetimes().get(i).getBh());
			String bm = String.valueOf(alarm.getW5().statetimes().get(i).getBm());
			String eh = String.valueOf(alarm.getW5().statetimes().get(i).getEh());
			String em = String.valueOf(alarm.getW5().statetimes().get(i).getEm());
			map.put("time", new StringBuilder(bh).append(":").append(bm).append("-").append(eh).append(":").append(em).toString());
			if (alarm.getW5().statetimes().get(i).getF() == 1) {
				map.put("f", "1");
			} else {
				map.put("f", "0");
			}
			w5times.add(map);
		}
		for (int i = 0; i < alarm.getW6().statetimes().size(); i++) {
			HashMap<String, String> map = new HashMap<String, String>();
			String bh = String.valueOf(alarm.getW6().statetimes().get(i).getBh());
			String bm = String.valueOf(alarm.getW6().statetimes().get(i).getBm());
			String eh = String.valueOf(alarm.getW6().statetimes().get(i).getEh());
			String em = String.valueOf(alarm.getW6().statetimes().get(i).getEm());
			map.put("time", new StringBuilder(bh).append(":").append(bm).append("-").append(eh).append(":").append(em).toString());
			if (alarm.getW6().statetimes().get(i).getF() == 1) {
				map.put("f", "1");
			} else {
				map.put("f", "0");
			}
			w6times.add(map);
		}
		for (int i = 0; i < alarm.getW7().statetimes().size(); i++) {
			HashMap<String, String> map = new HashMap<String, String>();
			String bh = String.valueOf(alarm.getW7().statetimes().get(i).getBh());
			String bm = String.valueOf(alarm.getW7().statetimes().get(i).getBm());
			String eh = String.valueOf(alarm.getW7().statetimes().get(i).getEh());
			String em = String.valueOf(alarm.getW7().statetimes().get(i).getEm());
			map.put("time", new StringBuilder(bh).append(":").append(bm).append("-").append(eh).append(":").append(em).toString());
			if (alarm.getW7().statetimes().get(i).getF() == 1) {
				map.put("f", "1");
			} else {
				map.put("f", "0");
			}
			w7times.add(map);

		}
		// Recovers the shown day from the "select" flags; if more than one tab were flagged, the
		// last one would win.
		for (int i = 0; i < titles.size(); i++) {
			if (titles.get(i).get("select").equals("true")) {
				select = i;
			}
		}
		weektimes.add(w1times);
		weektimes.add(w2times);
		weektimes.add(w3times);
		weektimes.add(w4times);
		weektimes.add(w5times);
		weektimes.add(w6times);
		weektimes.add(w7times);
		// Picks the flagged day's list by its tab index.
		showtimes = weektimes.get(select);
		timesAdapter = new TimesAdapter(this, showtimes);
		times.setAdapter(timesAdapter);
		// Only the shown tab gets its "times" entry refreshed here; the other tabs keep what
		// initweek stored, or nothing.
		if (select == 0) {
			ad = state.getAlarmguard().getW1().get_ad();
			titles.get(select).put("times", state.getAlarmguard().getW1());
		} else if (select == 1) {
			ad = state.getAlarmguard().getW2().get_ad();
			titles.get(select).put("times", state.getAlarmguard().getW2());
		} else if (select == 2) {
			ad = state.getAlarmguard().getW3().get_ad();
			titles.get(select).put("times", state.getAlarmguard().getW3());
		} else if (select == 3) {
			ad = state.getAlarmguard().getW4().get_ad();
			titles.get(select).put("times", state.getAlarmguard().getW4());
		} else if (select == 4) {
			ad = state.getAlarmguard().getW5().get_ad();
			titles.get(select).put("times", state.getAlarmguard().getW5());
		} else if (select == 5) {
			ad = state.getAlarmguard().getW6().get_ad();
			titles.get(select).put("times", state.getAlarmguard().getW6());
		} else if (select == 6) {
			ad = state.getAlarmguard().getW7().get_ad();
			titles.get(select).put("times", state.getAlarmguard().getW7());
		}
		// Modes 1 and 0 hide the list and both tips; mode 2 shows the list when the day has rows
		// and the empty tip otherwise. Any other value leaves visibility as it was.
		if(ad==1){
			txt_adstate.setText(R.string.allday_enable);
			tip.setVisibility(View.GONE);
			times.setVisibility(View.GONE);
			timetip.setVisibility(View.GONE);
		}else if(ad == 0){
			txt_adstate.setText(R.string.allday_unable);
			tip.setVisibility(View.GONE);
			times.setVisibility(View.GONE);
			timetip.setVisibility(View.GONE);
		}else if(ad==2){
			txt_adstate.setText(R.string.custom);
			if (weektimes.get(select).size() > 0) {
				times.setVisibility(View.VISIBLE);
				timetip.setVisibility(View.VISIBLE);
				tip.setVisibility(View.GONE);
			} else {
				times.setVisibility(View.GONE);
				timetip.setVisibility(View.GONE);
				tip.setVisibility(View.VISIBLE);
			}
		}
		
	}

	/**
	 * Binds the views and routes clicks: the tab strip goes to this class's onItemClick, time rows
	 * go to itemclick, and the buttons and mode label go to onClick. It must run before onCreate
	 * sets visibility.
	 */
	private void initViews() {
		list = (HorizontalListView) findViewById(R.id.h_list);
		times = (ListView) findViewById(R.id.times);
		tip = (LinearLayout) findViewById(R.id.tip);
		timetip = (TextView) findViewById(R.id.time_tip);
		back = (TextView) findViewById(R.id.back);
		custom = (TextView) findViewById(R.id.custom);
		txt_custom = (TextView)findViewById(R.id.txt_custom);
		handle = (ImageView)findViewById(R.id.state_handle);
		txt_adstate = (TextView)findViewById(R.id.allday_state);
		txtpermission = (TextView) findViewById(R.id.nopermission);
		body = (RelativeLayout) findViewById(R.id.rl_body);
		custom.setOnClickListener(this);
		txt_custom.setOnClickListener(this);
		list.setOnItemClickListener(this);
		times.setOnItemClickListener(itemclick);
		back.setOnClickListener(this);
		handle.setOnClickListener(this);
		txt_adstate.setOnClickListener(this);
	}

	/**
	 * Opens CustomTimesActivity to edit one time row, passing the row's "time" and "f" values, the
	 * whole state, the day index and the row index. Request code 10 lets a result of 101 trigger a
	 * reload.
	 */
	private OnItemClickListener itemclick = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			// Prefers oldselect and falls back to select while it is -1; after onCreate the two
			// are equal.
			int pos = 0;
			if(oldselect != -1){
				pos = oldselect;
			}else{
				pos = select;
			}
			Intent intent = new Intent(SecurityTimesActivity.this, CustomTimesActivity.class);
			intent.putExtra("time", weektimes.get(pos).get(arg2).get("time"));
			intent.putExtra("f", weektimes.get(pos).get(arg2).get("f"));
			intent.putExtra("state", state);
			intent.putExtra("week", pos);
			intent.putExtra("item", arg2);
			startActivityForResult(intent, 10);
		}
	};

	/**
	 * Switches the shown day. The previous tab is cleared before the new one is flagged.
	 */
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		titles.get(oldselect).put("select", "false");
		titles.get(arg2).put("select", "true");
		// Both indices are set to the new tab so later mode edits and row edits target it.
		select = arg2;
		oldselect = arg2;
		adapter.notifyDataSetChanged();
		// Before the first state arrives weektimes is empty, so only the tab highlight changes and
		// ad and the label keep their old values.
		if (weektimes.size() != 0) {
			showtimes = weektimes.get(arg2);
			timesAdapter = new TimesAdapter(this, showtimes);
			times.setAdapter(timesAdapter);
			if (weektimes.get(arg2).size() > 0) {
				times.setVisibility(View.VISIBLE);
				timetip.setVisibility(View.VISIBLE);
				tip.setVisibility(View.GONE);
			} else {
				times.setVisibility(View.GONE);
				timetip.setVisibility(View.GONE);
				tip.setVisibility(View.VISIBLE);
			}
			timesAdapter.notifyDataSetChanged();
			// This state access only happens once weektimes is filled, and weektimes is only
			// filled by gettimes from a non-null state.
			if(arg2==0){
				ad=state.getAlarmguard().getW1().get_ad();
			}else if(arg2==1){
				ad=state.getAlarmguard().getW2().get_ad();
			}else if(arg2==2){
				ad=state.getAlarmguard().getW3().get_ad();
			}else if(arg2==3){
				ad=state.getAlarmguard().getW4().get_ad();
			}else if(arg2==4){
				ad=state.getAlarmguard().getW5().get_ad();
			}else if(arg2==5){
				ad=state.getAlarmguard().getW6().get_ad();
			}else if(arg2==6){
				ad=state.getAlarmguard().getW7().get_ad();
			}
			if(ad==1){
				txt_adstate.setText(R.string.allday_enable);
				tip.setVisibility(View.GONE);
				times.setVisibility(View.GONE);
				timetip.setVisibility(View.GONE);
			}else if(ad == 0){
				txt_adstate.setText(R.string.allday_unable);
				tip.setVisibility(View.GONE);
				times.setVisibility(View.GONE);
				timetip.setVisibility(View.GONE);
			}else {
				txt_adstate.setText(R.string.custom);
				if (weektimes.get(select).size() > 0) {
					times.setVisibility(View.VISIBLE);
					timetip.setVisibility(View.VISIBLE);
					tip.setVisibility(View.GONE);
				} 
			}
		}
	}

	/**
	 * Builds the seven tabs with day names. When a state is given, each tab also gets its schedule
	 * object and mode; every tab starts unflagged. Its only call site passes a non-null state.
	 */
	private void initweek(IotState state) {
		if (titles != null) {
			titles.clear();
		} else {
			titles = new ArrayList<HashMap<String, Object>>();
		}
		for (int i = 0; i < 7; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			if (i == 0) {
				map.put("day", getString(R.string.monday));
				if (state != null) {
					map.put("times", state.getAlarmguard().getW1());
					map.put("adState", state.getAlarmguard().getW1().get_ad());
				}
			} else if (i == 1) {
				map.put("day", getString(R.string.tuesday));
				if (state != null) {
					map.put("times", state.getAlarmguard().getW2());
					map.put("adState", state.getAlarmguard().getW2().get_ad());
				}
			} else if (i == 2) {
				map.put("day", getString(R.string.wednesday));
				if (state != null) {
					map.put("times", state.getAlarmguard().getW3());
					map.put("adState", state.getAlarmguard().getW3().get_ad());
				}
			} else if (i == 3) {
				map.put("day", getString(R.string.thursday));
				if (state != null) {
					map.put("times", state.getAlarmguard().getW4());
					map.put("adState", state.getAlarmguard().getW4().get_ad());
				}
			} else if (i == 4) {
				map.put("day", getString(R.string.friday));
				if (state != null) {
					map.put("times", state.getAlarmguard().getW5());
					map.put("adState", state.getAlarmguard().getW5().get_ad());
				}
			} else if (i == 5) {
				map.put("day", getString(R.string.saturday));
				if (state != null) {
					map.put("times", state.getAlarmguard().getW6());
					map.put("adState", state.getAlarmguard().getW6().get_ad());
				}
			} else if (i == 6) {
				map.put("day", getString(R.string.sunday));
				if (state != null) {
					map.put("times", state.getAlarmguard().getW7());
					map.put("adState", state.getAlarmguard().getW7().get_ad());
				}
			}
			map.put("select", "false");
			titles.add(map);
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.back:
			this.finish();
			break;
		// Opens the editor for the shown day via "sel_day", while the custom button opens it
		// without a day.
		case R.id.txt_custom:
			Intent intent = new Intent(this, CustomTimesActivity.class);
			intent.putExtra("state", state);
			intent.putExtra("sel_day", select);
			startActivityForResult(intent, 10);
			break;
		case R.id.custom:
			Intent customintent = new Intent(this, CustomTimesActivity.class);
			customintent.putExtra("state", state);
			startActivityForResult(customintent, 10);
			break;
		case R.id.allday_state:
		case R.id.state_handle:
			// The row list is reused across openings, so it is cleared before getstatedata appends
			// three fresh unchecked rows.
			if(states != null){
				states.clear();
			}else{
				states = new ArrayList<HashMap<String,String>>();
			}
			getstatedata();
			// Maps the current mode to its dialog row: mode 0 checks row 1, 1 checks row 0, 2
			// checks row 2. Any other value checks nothing and leaves old_sel unchanged.
			if(ad==0){
				states.get(1).put("ischeck", "true");
				old_sel = 1;
			}else if(ad==1){
				states.get(0).put("ischeck", "true");
				old_sel = 0;
			}else if(ad==2){
				states.get(2).put("ischeck", "true");
				old_sel = 2;
			}
			dialogadapter = new PermissionAdapter(this, states);
			dialog = new PermissionDialog(this, OnClick, itemClick, dialogadapter);
			// The dialog is anchored to the bottom centre of the root view R.id.main.
			dialog.showAtLocation(findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			break;
		// The OK button of the session dialog, built in onMessage with this activity as listener.
		// It marks "safetoexit", moves the saved login for the logged-in-elsewhere message, opens
		// LoginActivity and closes every registered activity.
		case R.id.btn_ok:
			gssetting.edit().putBoolean("safetoexit", true).commit();
			if(customdialog.getMessage() == R.string.loggedinother){
				GSUtil.moveLoginInfo(base_appInfo.getUsername());
			}
			Intent loginintent = new Intent();
			loginintent.setClass(this,LoginActivity.class);
			startActivity(loginintent);
			ActivitysManager.removeAllActivity();
			customdialog.dismiss();
			finish();
			break;	
		default:
			break;
		}
	}

	private View.OnClickListener OnClick  = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			
			}
		}
	};
	
	/**
	 * Applies the mode picked in the dialog to the edited day and sends it to the device. The
	 * screen only changes when the result broadcast reports success.
	 */
	private OnItemClickListener itemClick = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Picks are ignored until a state is known, since the edited day object comes from it.
			if(state!=null){
			// Unchecks the previous row and remembers it in old_state for a possible revert.
			if(old_sel != -1){
				states.get(old_sel).put("ischeck", "false");
				old_state = old_sel;
			}
			states.get(position).put("ischeck", "true");
			dialogadapter.notifyDataSetChanged();
			old_sel = position;
			Iotalarmguard alarm = new Iotalarmguard();
			IotState mstate = new IotState();
			// dialog rows: all day enabled, all day disabled, custom
			if(position==0){
				ad_state=1;
			}else if(position==1){
				ad_state = 0;
			}else{
				ad_state=2;
			}
			// The day object inside state is changed in place and then placed alone in a fresh
			// Iotalarmguard, so the command carries only the edited day.
			if(oldselect==0){
				IotW1 w1 = state.getAlarmguard().getW1();
				w1.set_ad(ad_state);
				alarm.setW1(w1);
			}else if(oldselect==1){
				IotW2 w2 = state.getAlarmguard().getW2();
				w2.set_ad(ad_state);
				alarm.setW2(w2);
			}else if(oldselect==2){
				IotW3 w3 = state.getAlarmguard().getW3();
				w3.set_ad(ad_state);
				alarm.setW3(w3);
			}else if(oldselect==3){
				IotW4 w4 = state.getAlarmguard().getW4();
				w4.set_ad(ad_state);
				alarm.setW4(w4);
			}else if(oldselect==4){
				IotW5 w5 = state.getAlarmguard().getW5();
				w5.set_ad(ad_state);
				alarm.setW5(w5);
			}else if(oldselect==5){
				IotW6 w6 = state.getAlarmguard().getW6();
				w6.set_ad(ad_state);
				alarm.setW6(w6);
			}else if(oldselect==6){
				IotW7 w7 = state.getAlarmguard().getW7();
				w7.set_ad(ad_state);
				alarm.setW7(w7);
			}
			mstate.setAlarmguard(alarm);
			// Board, mobile, events and start time all get the same -999 value; only the alarm
			// guard carries the change.
			mstate.setBoard(-999);
			mstate.setMobile(-999);
			mstate.setEvents(-999);
			mstate.setStartTime(-999L);
			sendstate(mstate);
		}
		}
	};
	

	@Override
	public void onMessage(Intent intent) {
		String action = intent.getAction();
		String orderName = intent.getStringExtra("msgid");
		if (action != null) {
			// A new state closes the loading dialog, replaces the held state, rebuilds every list
			// and closes the mode dialog.
			if (action.equals("cn.fennenia.iot.state")) {
				if (progerss != null) {
					progerss.cancel();
					progerss.dismiss();
					progerss = null;
				}
				state = intent.getParcelableExtra("state");
				gettimes(state);
				adapter.notifyDataSetChanged();
				if (dialog != null) {
					dialog.dismiss();
					dialog = null;
				}
			} else if (action.equals("cn.fennenia.iot.result")) {
				IotResult message = (IotResult) intent.getParcelableExtra("result");
				if (message.message().equals("fail")) {
					// Only failure code -5 is handled here; other failure codes change nothing on
					// screen.
					if (message.code()==-5) {
						if (dialog != null) {
							dialog.dismiss();
							dialog = null;
						}
						if (progerss != null) {
							progerss.cancel();
							progerss.dismiss();
							progerss = null;
						}
						// A failure of the initial fetch just shows a toast; any other -5 failure
						// is treated as a refused mode edit and reverted.
						if (orderName.equals("St_getstate")) {
							GSUtil.showToast(getApplicationContext(), null, R.string.no_permission, 2, 0);
						}else{
							if(state != null){
								// Turns the previous dialog row back into a mode with the same
								// mapping itemClick uses; for example, row 1 gives 0. An unknown
								// row gives -1.
								int counter_ad = -1;
								if(old_state == 0){
									counter_ad = 1;
								}else if(old_state == 1){
									counter_ad = 0;
								}else if(old_state == 2){
									counter_ad = 2;
								}
								// The revert writes back into the held state in place, undoing the
								// change itemClick made to the same day object. The label never
								// changed, because it only updates on success.
								if(oldselect==0){
									IotW1 w1 = state.getAlarmguard().getW1();
									w1.set_ad(counter_ad);
								}else if(oldselect==1){
									IotW2 w2 = state.getAlarmguard().getW2();
									w2.set_ad(counter_ad);
								}else if(oldselect==2){
									IotW3 w3 = state.getAlarmguard().getW3();
									w3.set_ad(counter_ad);
								}else if(oldselect==3){
									IotW4 w4 = state.getAlarmguard().getW4();
									w4.set_ad(counter_ad);
								}else if(oldselect==4){
									IotW5 w5 = state.getAlarmguard().getW5();
									w5.set_ad(counter_ad);
								}else if(oldselect==5){
									IotW6 w6 = state.getAlarmguard().getW6();
									w6.set_ad(counter_ad);
								}else if(oldselect==6){
									IotW7 w7 = state.getAlarmguard().getW7();
									w7.set_ad(counter_ad);
								}
								GSUtil.showToast(getApplicationContext(), null,R.string.tip_nopermission, 2, 0);
							}
						}
					}
				}else if (message.message().equals("succeed")) {
					String msgid = intent.getStringExtra("msgid");
					// Results tagged "customtime" are left alone; every other success closes the
					// mode dialog.
					if (!msgid.equals("customtime")) {
						if (dialog != null) {
							dialog.dismiss();
							dialog = null;
						}
						// Code 1 commits the picked mode: it updates ad, the tab's adState, the
						// label and the list visibility, using the same rules as gettimes.
						if(message.code()==1){
							ad = ad_state;
							titles.get(oldselect).put("adState",ad_state);
							adapter.notifyDataSetChanged();
							if(ad_state==1){
								txt_adstate.setText(R.string.allday_enable);
								tip.setVisibility(View.GONE);
								times.setVisibility(View.GONE);
								timetip.setVisibility(View.GONE);
							}else if(ad_state == 0){
								txt_adstate.setText(R.string.allday_unable);
								tip.setVisibility(View.GONE);
								times.setVisibility(View.GONE);
								timetip.setVisibility(View.GONE);
							}else if(ad_state==2){
								txt_adstate.setText(R.string.custom);
								// The size check covers a success before any state broadcast, when
								// weektimes has no entry for the day; in that case the empty tip
								// is shown.
								if (weektimes.size() > oldselect && weektimes.get(oldselect).size() > 0) {
									times.setVisibility(View.VISIBLE);
									timetip.setVisibility(View.VISIBLE);
									tip.setVisibility(View.GONE);
								} else {
									times.setVisibility(View.GONE);
									timetip.setVisibility(View.GONE);
									tip.setVisibility(View.VISIBLE);
								}
							}
						}
					}
				}
			}else if(action.equals("cn.fennenia.iot.sso")){
				// Title and message ids come from the extras; a missing id (0) falls back to the
				// hints title and the logged-in-elsewhere message.
				int title_resid =intent.getIntExtra("dialog_title", 0);
				if(title_resid == 0){
					title_resid = R.string.hints;
				}
				int msg_resid =intent.getIntExtra("dialog_msg", 0);
				if(msg_resid == 0){
					msg_resid = R.string.loggedinother;
				}
				// The dialog is built once, so later broadcasts reshow it with the ids of the
				// first one. Because it cannot be cancelled, the user must press OK, which is
				// handled in onClick.
				if(customdialog == null){
					customdialog = new CustomDialog(this, title_resid, msg_resid, this);
					customdialog.setCancelable(false);
				}
				customdialog.show();
			}
		}

	}
	
	@Override
	protected void onDestroy() {
		// receiver is null when the no-permission branch ran, so there is nothing to unregister
		// then.
		if (receiver != null) {
			localBroadcastManager.unregisterReceiver(receiver);
			receiver = null;
		}
		super.onDestroy();
	}

	/**
	 * Sends a "set" state command to the service for the current device jid. Its result returns as
	 * a "cn.fennenia.iot.result" broadcast.
	 */
	private void sendstate(IotState state){
		Intent Service = new Intent(this, IotService.class);
		Service.setAction("cn.fennenia.iot.state");
		Service.putExtra("type", "set");
		Service.putExtra("state", state);
		Service.putExtra("jid", IotDeviceManager.getInstance().getIotJid());
		Service.putExtra("ordername", "edit_ad");
		startService(Service);
	}
	
	/**
	 * Appends the three mode rows, all unchecked, in the fixed order enabled, disabled, custom,
	 * which onClick and itemClick rely on. The caller must create or clear states first, and the
	 * same list is returned.
	 */
	private List<HashMap<String, String>> getstatedata(){
		HashMap<String, String>map = new HashMap<String, String>();
		map.put("name", getString(R.string.allday_enable));
		map.put("ischeck", "false");
		states.add(map);
		HashMap<String, String>map1 = new HashMap<String, String>();
		map1.put("name", getString(R.string.allday_unable));
		map1.put("ischeck", "false");
		states.add(map1);
		HashMap<String, String>map2 = new HashMap<String, String>();
		map2.put("name", getString(R.string.custom));
		map2.put("ischeck", "false");
		states.add(map2);
		return states;
	}
	
	/**
	 * Requests the current state from IotService with type "get". Unlike sendstate it passes no
	 * jid, and the reply arrives as a "cn.fennenia.iot.state" broadcast handled in onMessage.
	 */
	private void getstate(){
		Intent stateService = new Intent(this, IotService.class);
		stateService.setAction("cn.fennenia.iot.state");
		stateService.putExtra("ordername", "St_getstate");
		stateService.putExtra("type", "get");
		startService(stateService);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request 10 with result 101 from CustomTimesActivity reloads the schedule; any other
		// result leaves the screen as it is.
		if (requestCode == 10) {
			if (resultCode == 101) { 
				if (!nopermission) {
					progerss = CustomProgressDialog.createDialog(this);
					progerss.setMessage(R.string.list_loading);
					progerss.setCancelable(true);
					progerss.setCanceledOnTouchOutside(true);
					progerss.show();
					// The same progress dialog and state request as in onCreate are used, so the
					// next state broadcast redraws the edited lists.
					if (iot == null) {
						iot = IotDeviceManager.getInstance();
					}
					getstate();
				}
			}
		}
	}
}
