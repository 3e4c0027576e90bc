/*
 * Shows one device's trigger events in a list. It loads them by starting IotService with a "get"
 * request, and the reply arrives as a local broadcast that MessageReceiver hands to onMessage. The
 * action button switches edit mode, which shows a menu for adding screens and for deleting checked
 * rows; finishing a drag calls postExec, which renumbers every row's lv and sends them back as one
 * "edit" request. Replies whose msgid starts with "DE_" either fill the list (no method on the
 * returned event) or, after a succeeded change, remove the slid row and request the list again.
 * The callbacks share things, mEvt, edit and the saved scroll position, and rows can only be
 * clicked, toggled or dragged after loadEvent has filled things.
 */
package cn.fennenia.iot.ui;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.adapter.EventsDragAdapter;
import cn.fennenia.iot.handler.Drag;
import cn.fennenia.iot.handler.IBroadcastHandler;
import cn.fennenia.iot.handler.ListViewonSingleTapUpListenner;
import cn.fennenia.iot.handler.OnSelectListioner;
import cn.fennenia.iot.handler.OnSlideActionListioner;
import cn.fennenia.iot.model.Device;
import cn.fennenia.iot.receiver.MessageReceiver;
import cn.fennenia.iot.service.IotService;
import cn.fennenia.iot.system.ActivitysManager;
import cn.fennenia.iot.system.EventInfo;
import cn.fennenia.iot.system.IotDeviceManager;
import cn.fennenia.iot.util.GSUtil;
import cn.fennenia.iot.widgets.CustomDialog;
import cn.fennenia.iot.widgets.SingleDelSlideListView;
import cn.fennenia.iot.xmpp.IEventThing;
import cn.fennenia.iot.xmpp.IotDeviceThing;
import cn.fennenia.iot.xmpp.IotEvent;
import cn.fennenia.iot.xmpp.IotEventDo;
import cn.fennenia.iot.xmpp.IotEventThing;
import cn.fennenia.iot.xmpp.IotMessageThing;
import cn.fennenia.iot.xmpp.IotResult;
import cn.fennenia.iot.xmpp.IotSMSThing;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the list, slide, drag and broadcast callbacks itself, so the list view, adapter and
 * MessageReceiver all call back into this one activity.
 */
public class DeviceEventsDragActivity extends BaseActivity implements
		IBroadcastHandler, OnItemClickListener, OnSlideActionListioner,
		ListViewonSingleTapUpListenner, OnSelectListioner, OnScrollListener,
		Drag {

	// views
	private TextView title, childname, back, action, nocontent;
	private Button add, delete;
	private SingleDelSlideListView listView;
	private RelativeLayout menu;
	/**
	 * edit is true between EditEvent and EditEventDone. isdrag is set by postExec and not cleared
	 * here, so after any drag, each later back press in edit mode reloads the list.
	 */
	private boolean edit = false, isdrag = false;

	// datas
	private Device device;
	/**
	 * event is an empty request template sent with every "get"; mEvt is the last loaded reply and
	 * is passed to the detail screens.
	 */
	private IotEvent event, mEvt;
	private List<IEventThing> things;

	private EventsDragAdapter adapter = null;

	// netreceiver
	private MessageReceiver receiver;

	// progress dialog
	private CustomProgressDialog progress, progerss;

	// alertdialog
	private CustomDialog customdialog;

	private int visibleLastIndex = 0;

	/**
	 * maxLv is the highest lv among loaded rows, starting at 1, and is handed to the add screen.
	 * mFirstItem and mFirstItemTop hold the scroll position that loadEvent restores. enable holds
	 * the value most recently chosen by onEdit.
	 */
	private int enable, mFirstItem = 0, mFirstItemTop = 0, maxLv = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.setContentView(R.layout.activity_events_drag);
		super.onCreate(savedInstanceState);
		// The caller must put a Device under "device"; without it, device.getName() below throws a
		// NullPointerException.
		device = this.getIntent().getParcelableExtra("device");
		event = new IotEvent();

		initViews();
		getdata();

		title.setText(R.string.event_list);
		childname.setText(device.getName());
		// initialize broadcast
		receiver = new MessageReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.fennenia.iot.event");
		filter.addAction("cn.fennenia.iot.result");
		filter.addAction("cn.fennenia.iot.error");
		filter.addAction("cn.fennenia.iot.sso");
		localBroadcastManager.registerReceiver(receiver, filter);

	}

	private void initViews() {

		title = (TextView) findViewById(R.id.title);
		childname = (TextView) findViewById(R.id.childname);
		nocontent = (TextView) findViewById(R.id.nocontent);
		listView = (SingleDelSlideListView) findViewById(R.id.list);
		back = (TextView) findViewById(R.id.back);
		action = (TextView) findViewById(R.id.action);
		add = (Button) findViewById(R.id.menu_add);
		delete = (Button) findViewById(R.id.menu_delete);
		menu = (RelativeLayout) findViewById(R.id.menu);

		// Registers this activity as the drag handler, so a finished drag reaches postExec.
		listView.setdrag(this);

		action.setOnClickListener(this);
		back.setOnClickListener(this);
		add.setOnClickListener(this);
		delete.setOnClickListener(this);
		listView.setSingleTapUpListenner(this);
		listView.setDeleteListioner(this);
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(this);

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// In edit mode, a tap only flips the row's checked flag, which menu_delete later reads;
		// outside edit mode, it opens the row's detail screen.
		if (edit) {
			if (things.get(position).isChecked()) {
				things.get(position).setChecked(false);
			} else {
				things.get(position).setChecked(true);
			}
			adapter.notifyDataSetChanged();
		} else {
			onEventClick(things.get(position), position);
		}
	}

	// ===================method===============================
	private void onEventClick(IEventThing thing, int index) {

		// The detail screen is chosen by element name; if none of the four names matches,
		// nextIntent stays null and nothing starts.
		Intent nextIntent = null;
		if (thing.getElementName() == "smsthing")
			nextIntent = new Intent(DeviceEventsDragActivity.this,
					EventSMSActivity.class);
		else if (thing.getElementName() == "messagething")
			nextIntent = new Intent(DeviceEventsDragActivity.this,
					EventMSGActivity.class);
		else if (thing.getElementName() == "devicething")
			nextIntent = new Intent(DeviceEventsDragActivity.this,
					EventDeviceActivity.class);
		else if (thing.getElementName() == "eventthing")
			nextIntent = new Intent(DeviceEventsDragActivity.this,
					EventStateActivity.class);
		if (nextIntent != null) {
			nextIntent.putExtra("dev", device);
			nextIntent.putExtra("event", mEvt);
			nextIntent.putExtra("thing_index", index);
			nextIntent.putExtra("first", true);
			// Request code 1 is shared with the add screen, so onActivityResult treats returns
			// from both the same way.
			startActivityForResult(nextIntent, 1);
		}

	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.back:
			// In edit mode, back only leaves edit mode instead of closing the screen, and it
			// reloads if a drag has happened.
			if (edit) {
				EditEventDone();
				if (isdrag) {
					getdata();
				}
				action.setText(R.string.edit);
			} else
				finish();
			break;

		case R.id.action:
			// The button's label is the mode state: "edit" enters edit mode, and "finish" asks for
			// a fresh list and leaves edit mode.
			if (action.getText().equals(getString(R.string.edit))) {
				EditEvent();
				action.setText(R.string.finish);
			} else if (action.getText().equals(getString(R.string.finish))) {

				Intent iotService = new Intent(this, IotService.class);
				iotService.setAction("cn.fennenia.iot.event");
				iotService.putExtra("jid", IotDeviceManager.getInstance()
						.getIotJid());
				iotService.putExtra("device", device);
				iotService.putExtra("event", event);
				iotService.putExtra("type", "get");
				iotService.putExtra("commandid", "DE_getevents");
				startService(iotService);
				EditEventDone();
				action.setText(R.string.edit);
			}
			break;

		case R.id.menu_add:
			Intent intent = new Intent(this, EventTypesActivity.class);
			intent.putExtra("device", device);
			intent.putExtra("lv", maxLv);
			startActivityForResult(intent, 1);
			break;

		case R.id.menu_delete:
			IotEventDo eventDo = new IotEventDo();
			// Gathers every checked row into one delete request; the null check covers a tap
			// before any list has loaded.
			for (int i = 0; things != null && i < things.size(); i++) {
				if (things.get(i).isChecked())
					eventDo.addEvent(things.get(i));
			}
			// With nothing checked, a toast is shown and no request is sent.
			if (eventDo.getThings().size() == 0) {
				GSUtil.showToast(this, "没有要删除的触发器事件", 0, 2, 1);
				return;
			}
			Intent iotService = new Intent(this, IotService.class);
			// This local event shadows the field, so the shared "get" template stays empty.
			IotEvent event = new IotEvent();
			event.setEventDo(eventDo);
			event.setMethod("delete");
			iotService.setAction("cn.fennenia.iot.event");
			iotService.putExtra("jid", IotDeviceManager.getInstance()
					.getIotJid());
			iotService.putExtra("event", event);
			iotService.putExtra("type", "set");
			iotService.putExtra("device", device);
			iotService.putExtra("commandid", "DE_deleteEvent");
			startService(iotService);
			break;

		// btn_ok belongs to the dialog shown on "sso". It marks a deliberate exit, clears the
		// stored login only for the loggedinother message, then opens the login screen and clears
		// the activity stack.
		case R.id.btn_ok:
			gssetting.edit().putBoolean("safetoexit", true).commit();
			if (customdialog.getMessage() == R.string.loggedinother)
				GSUtil.moveLoginInfo(base_appInfo.getUsername());
			Intent loginintent = new Intent();
			loginintent.setClass(DeviceEventsDragActivity.this,
					LoginActivity.class);
			startActivity(loginintent);
			ActivitysManager.removeAllActivity();
			customdialog.dismiss();
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onMessage(Intent intent) {
		String action = intent.getAction();
		// Reacts only while the screen is in the foreground. The dialog is built once and reused,
		// so the title and message of later broadcasts are ignored once it exists.
		if (action.equals("cn.fennenia.iot.sso") && !pause) {
			ActivitysManager.addActivity(this);
			int title_resid = intent.getIntExtra("dialog_title", 0);
			if (title_resid == 0)
				title_resid = R.string.hints;
			int msg_resid = intent.getIntExtra("dialog_msg", 0);
			if (msg_resid == 0)
				msg_resid = R.string.loggedinother;
			if (customdialog == null) {
				customdialog = new CustomDialog(this, title_resid, msg_resid,
						this);
				customdialog.setCancelable(false);
			}
			customdialog.show();
		}
		String msgId = intent.getStringExtra("msgid");
		// Replies not tagged with a "DE_" msgid are left to other screens.
		if (msgId != null && msgId.startsWith("DE_") && action != null) {
			if (action.equals("cn.fennenia.iot.event")) {
				IotEvent evt = intent.getParcelableExtra("event");
				// A reply without a method is a list; one with a method answers a change request.
				if (evt.getMethod() == null) {
					if (progerss != null) {
						progerss.cancel();
						progerss.dismiss();
						progerss = null;
					}
					loadEvent(evt);
				} else {
					String result = "";
					// Only the first thing's result decides the outcome, even when several rows
					// were deleted together.
					IEventThing evtthing = evt.getEventDo().getThings().get(0);
					if (evtthing.getElementName().equals("smsthing"))
						result = ((IotSMSThing) evtthing).getResult();
					else if (evtthing.getElementName().equals("messagething"))
						result = ((IotMessageThing) evtthing).getResult();
					else if (evtthing.getElementName().equals("devicething"))
						result = ((IotDeviceThing) evtthing).getResult();
					else if (evtthing.getElementName().equals("eventthing"))
						result = ((IotEventThing) evtthing).getResult();
					// Only "succeed" counts. The slid row is closed and a fresh list is requested,
					// so the displayed order and lv values come from the server.
					if (result != null && result != ""
							&& result.equals("succeed")) {

						listView.deleteItem();
						Intent iotService = new Intent(this,
								IotService.class);
						iotService.setAction("cn.fennenia.iot.event");
						iotService.putExtra("jid", IotDeviceManager
								.getInstance().getIotJid());
						iotService.putExtra("event", event);
						iotService.putExtra("type", "get");
						iotService.putExtra("device", device);
						iotService.putExtra("commandid", "DE_getevents");
						startService(iotService);

					}
				}
			} else if (action.equals("cn.fennenia.iot.result")) {
				// Code -5 with "fail" means no permission; the slid row is closed and a toast
				// explains why.
				IotResult message = intent.getParcelableExtra("result");
				// -5: no permission
				if (message.message().equals("fail")
						&& message.code() == -5) {
					if (listView != null)
						listView.deleteItem();

					GSUtil.showToast(getApplicationContext(), null,
							R.string.tip_nopermission, 2, 0);
				}
			} else if (action.equals("cn.fennenia.iot.error")) {
				int errorcode = intent.getIntExtra("code", -1);
				// Code 503 closes the loading dialog and shows the empty-list text with a toast.
				if (errorcode == 503) {
					if (progerss != null) {
						progerss.cancel();
						progerss.dismiss();
						progerss = null;
					}
					nocontent.setVisibility(View.VISIBLE);
					GSUtil.showToast(getApplicationContext(), "控制器不在线", 0, 2, 0);
				}
			}
		}
	}

	private void loadEvent(IotEvent evt) {
		// The previous list is emptied before things is pointed at the rows of the new reply.
		if (things != null)
			things.clear();
		else
			things = new ArrayList<IEventThing>();
		mEvt = evt;
		this.things = mEvt.getEventDo().getThings();
		// maxLv only grows: rows with lv 1, 3 and 2 raise it to 3, and it stays 3 even if the row
		// with lv 3 is deleted later.
		for (int i = 0; i < things.size(); i++) {
			if (things.get(i).getLv() > maxLv)
				maxLv = things.get(i).getLv();
		}
		// A new adapter is built with the current edit flag, so a reload during edit mode keeps
		// the checkboxes showing.
		adapter = new EventsDragAdapter(this, things, edit);
		adapter.setOnSlideActionListioner(this);
		if (evt.getEventDo().getThings().size() != 0)
			nocontent.setVisibility(View.GONE);
		else
			nocontent.setVisibility(View.VISIBLE);
		listView.setAdapter(adapter);
		// Restores the position saved in onScrollStateChanged, so a reload does not jump back to
		// the top.
		listView.setSelectionFromTop(mFirstItem, mFirstItemTop);
	}

	@Override
	protected void onDestroy() {
		// remove broadcast
		if (receiver != null) {
			localBroadcastManager.unregisterReceiver(receiver);
			// Nulling the receiver prevents a second unregister.
			receiver = null;
		}
		super.onDestroy();
	}

	/**
	 * Set by onPause and cleared by onResume; onMessage reads it so the login dialog is only shown
	 * in the foreground.
	 */
	private boolean pause = false;

	@Override
	protected void onResume() {
		pause = false;
		super.onResume();
	}

	@Override
	protected void onPause() {
		pause = true;
		super.onPause();
	}

	@Override
	public void onSelect(int ID) {

	}

	@Override
	public boolean isCandelete(int position) {
		// Rows can be slid open only outside edit mode, so sliding and checking never happen at
		// the same time.
		if (!edit)
			return true;
		return false;
	}

	@Override
	public void onDelete(int ID) {

	}

	/**
	 * Toggles the enable flag of row ID: 0 becomes 1 and any other value becomes 0. The new value
	 * is written onto the row itself and sent with an EventInfo describing it.
	 */
	@Override
	public void onEdit(int ID) {
		IotEvent event = new IotEvent();
		IotEventDo eventDo = new IotEventDo();
		IEventThing thing = things.get(ID);
		if (things.get(ID).getEnable() == 0)
			enable = 1;
		else
			enable = 0;
		EventInfo eventInfo = new EventInfo();
		eventInfo.setEnable(enable);
		// If no element name matches, eventDo stays empty, yet the edit request is still sent.
		if (thing.getElementName().equals("smsthing")) {
			IotSMSThing _smsthing = (IotSMSThing) thing;
			_smsthing.addAttr("enable", enable + "");
			eventDo.addEvent(_smsthing);
			eventInfo.setInterval(_smsthing.getInterval());
		} else if (thing.getElementName().equals("messagething")) {
			IotMessageThing _msgthing = (IotMessageThing) thing;
			_msgthing.addAttr("enable", enable + "");
			eventDo.addEvent(_msgthing);

			// Message rows also copy their level, recipient, subject, force flag and text into the
			// EventInfo.
			eventInfo.setLv(_msgthing.getLv());
			eventInfo.setTo(_msgthing.getTo());
			eventInfo.setSubject(_msgthing.getSubject());
			eventInfo.setForce(_msgthing.getForce());
			eventInfo.setContent(_msgthing.getText());
			eventInfo.setInterval(_msgthing.getInterval());
		} else if (thing.getElementName().equals("devicething")) {
			IotDeviceThing _devthing = (IotDeviceThing) thing;
			_devthing.addAttr("enable", enable + "");
			eventDo.addEvent(_devthing);
			eventInfo.setInterval(_devthing.getInterval());
		} else if (thing.getElementName().equals("eventthing")) {
			IotEventThing _eventthing = (IotEventThing) thing;
			_eventthing.addAttr("enable", enable + "");
			eventDo.addEvent(_eventthing);
			eventInfo.setInterval(_eventthing.getInterval());
		}
		event.setEventDo(eventDo);
		event.setMethod("edit");
		Intent iotService = new Intent(this, IotService.class);
		iotService.setAction("cn.fennenia.iot.event");
		iotService.putExtra("jid", IotDeviceManager.getInstance().getIotJid());
		iotService.putExtra("event", event);
		iotService.putExtra("type", "set");
		iotService.putExtra("device", device);
		iotService.putExtra("eventInfo", eventInfo);
		iotService.putExtra("commandid", "DE_editevent");
		startService(iotService);
	}

	@Override
	public void onBack() {

	}

	@Override
	public void onSingleTapUp() {

	}

	private void dismissdialog() {
		if (progress != null) {
			progress.cancel();
			progress.dismiss();
			progress = null;
		}
	}

	private void creatdialog() {
		if (progress == null) {
			progress = CustomProgressDialog
					.createDialog(DeviceEventsDragActivity.this);
			progress.setMessage(R.string.list_loading);
			progress.setCancelable(true);
			progress.setCanceledOnTouchOutside(true);
			progress.show();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		// Index one past the last visible row; for example, first 4 with 6 visible gives 10.
		visibleLastIndex = firstVisibleItem + visibleItemCount;

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

		adapter.getCount();

		// remember the scroll position so the list can be restored after reloading
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			// The position is saved only when scrolling stops. getTop of the first child can be
			// negative when that row is partly scrolled off, and an empty list gives 0.
			mFirstItem = view.getFirstVisiblePosition();
			View v = view.getChildAt(0);
			mFirstItemTop = (v == null) ? 0 : v.getTop();
		}

	}

	@Override
	public void postExec() {
		// Marks that a drag happened, so leaving edit mode with back reloads the list.
		isdrag = true;
		adapter.notifyDataSetChanged();
		IotEventDo eventDo = new IotEventDo();
		// lv is renumbered from list order: position 0 gets lv 1, so three rows become 1, 2 and 3.
		// All rows are sent together as one sort request.
		for (int i = 0; i < things.size(); i++) {
			IEventThing thing = things.get(i);
			thing.addAttr("lv", String.valueOf(i + 1));
			eventDo.addEvent(things.get(i));
		}
		IotEvent event = new IotEvent();
		event.setEventDo(eventDo);
		event.setMethod("edit");
		Intent iotService = new Intent(this, IotService.class);
		iotService.setAction("cn.fennenia.iot.event");
		iotService.putExtra("jid", base_appInfo.getJid());
		iotService.putExtra("event", event);
		iotService.putExtra("type", "set");
		iotService.putExtra("device", device);
		iotService.putExtra("commandid", "DE_sortEvent");
		startService(iotService);
	}

	private void getdata() {
		// Each call shows a new loading dialog; the reply path in onMessage closes it.
		progerss = CustomProgressDialog
				.createDialog(DeviceEventsDragActivity.this);
		progerss.setMessage(R.string.list_loading);
		progerss.setCancelable(true);
		progerss.setCanceledOnTouchOutside(true);
		progerss.show();
		Intent iotService = new Intent(this, IotService.class);
		iotService.setAction("cn.fennenia.iot.event");
		iotService.putExtra("jid", base_appInfo.getJid());
		iotService.putExtra("device", this.device);
		iotService.putExtra("event", this.event);
		iotService.putExtra("type", "get");
		iotService.putExtra("commandid", "DE_getevents");
		startService(iotService);
		// The request has already been sent; without connectivity, only the toast shows and the
		// dialog is closed at once.
		if (!GSUtil.isConnectingToInternet(this)) {
			GSUtil.showToast(getApplicationContext(), null,
					R.string.check_internet, 2, 0);
			if (progerss != null) {
				progerss.cancel();
				progerss.dismiss();
				progerss = null;
			}
		}
	}

	private void EditEvent() {
		// Before the first load, adapter is null and only the menu is shown; loadEvent later
		// passes edit to the new adapter.
		edit = true;
		if (adapter != null) {
			adapter.isedit = edit;
			adapter.notifyDataSetChanged();
		}
		menu.setVisibility(View.VISIBLE);
	}

	private void EditEventDone() {
		edit = false;
		if (adapter != null) {
			adapter.isedit = edit;
			adapter.notifyDataSetChanged();
		}
		menu.setVisibility(View.GONE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A child also returns RESULT_CANCELED on back. Only this code triggers a reload.
		if (requestCode == 1) {
			if (resultCode == RESULT_CANCELED) {
				getdata();
			}
		}
	}
}
