/*
 * Shows the event rules of one device, which arrives in the "device" extra, by asking IotService
 * for them and reading the replies from local broadcasts. onCreate registers a MessageReceiver and
 * calls getDatas, which shows a progress dialog and sends a "get" request tagged "DE_getevents".
 * Replies come back through onMessage, which acts only on messages whose "msgid" starts with
 * "DE_". A reply event with no method is the list itself and goes to loadEvent, while one with a
 * method answers an edit and leads to a refetch on "succeed". The pause flag, kept by onPause and
 * onResume, stops the forced-login dialog from opening while the screen is in the background.
 */
package cn.fennenia.iot.ui;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.adapter.EventsAdapter;
import cn.fennenia.iot.handler.IBroadcastHandler;
import cn.fennenia.iot.handler.ListViewonSingleTapUpListenner;
import cn.fennenia.iot.handler.OnSlideActionListioner;
import cn.fennenia.iot.model.Device;
import cn.fennenia.iot.receiver.MessageReceiver;
import cn.fennenia.iot.service.IotService;
import cn.fennenia.iot.system.ActivitysManager;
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

public class DeviceEventsActivity extends BaseActivity implements
		View.OnClickListener, OnSlideActionListioner,
		ListViewonSingleTapUpListenner, IBroadcastHandler,
		AdapterView.OnItemClickListener, AbsListView.OnScrollListener {
	private EventsAdapter adapter = null;
	private TextView title, add, back, nocontent, devicename;
	/**
	 * Empty event reused as the request body for every "get" request, both in getDatas and in the
	 * refetch after a successful edit.
	 */
	private IotEvent event;
	private CustomProgressDialog progerss;
	private Device device;
	private MessageReceiver receiver;
	/**
	 * List event from the last reply; onItemClick resolves the tapped row against it.
	 */
	private IotEvent mEvt;
	/**
	 * Things of the loaded event, indexed by row position; onEdit reads it with the row ID, so
	 * loadEvent must replace it whenever the adapter changes.
	 */
	private List<IEventThing> things = new ArrayList<IEventThing>();
	private SingleDelSlideListView listView;
	/**
	 * Scroll position saved when scrolling stops and reapplied after each reload, so a refetch
	 * does not jump back to the top.
	 */
	private int mFirstItem = 0;
	private int mFirstItemTop = 0;
	private boolean pause = false;
	private CustomDialog customdialog;
	/**
	 * New enable value worked out by onEdit from the row's current value.
	 */
	private int enable;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.events);
		super.onCreate(savedInstanceState);
		initView();

		// The extra must be present, because the next lines and every service request use device
		// without a null check.
		device = (Device) getIntent().getParcelableExtra("device");

		event = new IotEvent();
		title.setText(R.string.event_list);
		devicename.setText(device.getName());

		// The receiver forwards the four actions to onMessage and is unregistered in onDestroy.
		receiver = new MessageReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.fennenia.iot.event");
		filter.addAction("cn.fennenia.iot.result");
		filter.addAction("cn.fennenia.iot.error");
		filter.addAction("cn.fennenia.iot.sso");
		localBroadcastManager.registerReceiver(receiver, filter);
		getDatas();
	}

	private void initView() {
		add = (TextView) findViewById(R.id.add);
		back = (TextView) findViewById(R.id.back);
		listView = (SingleDelSlideListView) findViewById(R.id.list);
		nocontent = (TextView) findViewById(R.id.nocontent);
		title = (TextView) findViewById(R.id.title);
		devicename = (TextView) findViewById(R.id.childname);

		add.setOnClickListener(this);
		back.setOnClickListener(this);
		listView.setDeleteListioner(this);
		listView.setSingleTapUpListenner(this);
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.back:
			this.finish();
			break;
		case R.id.add:
			Intent intent = new Intent(DeviceEventsActivity.this,
					EventTypesActivity.class);
			intent.putExtra("device", device);
			startActivityForResult(intent, 1);
			break;
		// The OK button of customdialog, which is built with this activity as its click listener
		// in onMessage.
		case R.id.btn_ok:
			gssetting.edit().putBoolean("safetoexit", true).commit();
			// Saved login info is moved only when the dialog reports a login on another device;
			// other messages go straight to the login screen.
			if (customdialog.getMessage() == R.string.loggedinother) {
				GSUtil.moveLoginInfo(base_appInfo.getUsername());
			}
			Intent loginintent = new Intent();
			loginintent.setClass(DeviceEventsActivity.this, LoginActivity.class);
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
	public void onSingleTapUp() {

	}

	@Override
	public boolean isCandelete(int position) {
		return true;
	}

	@Override
	public void onDelete(int ID) {
	}

	@Override
	public void onEdit(int ID) {
		IotEvent event = new IotEvent();
		IotEventDo eventDo = new IotEventDo();
		IEventThing thing = things.get(ID);
		// Toggles the flag: 0 becomes 1, and any other value, for example 1 or 2, becomes 0.
		if (things.get(ID).getEnable() == 0)
			enable = 1;
		else
			enable = 0;

		// The element name picks the concrete type to cast to, so the enable attribute is set on
		// the right subclass before the thing is added to the edit.
		if (thing.getElementName().equals("smsthing")) {
			IotSMSThing _smsthing = (IotSMSThing) thing;
			_smsthing.addAttr("enable", "" + enable);
			eventDo.addEvent(_smsthing);
		} else if (thing.getElementName().equals("messagething")) {
			IotMessageThing _msgthing = (IotMessageThing) thing;
			_msgthing.addAttr("enable", "" + enable);
			eventDo.addEvent(_msgthing);
		} else if (thing.getElementName().equals("devicething")) {
			IotDeviceThing _devthing = (IotDeviceThing) thing;
			_devthing.addAttr("enable", "" + enable);
			eventDo.addEvent(_devthing);
		} else if (thing.getElementName().equals("eventthing")) {
			IotEventThing _eventthing = (IotEventThing) thing;
			_eventthing.addAttr("enable", "" + enable);
			eventDo.addEvent(_eventthing);
		}
		event.setEventDo(eventDo);
		event.setMethod("edit");
		Intent iotService = new Intent(this, IotService.class);
		iotService.setAction("cn.fennenia.iot.event");
		iotService.putExtra("jid", IotDeviceManager.getInstance().getIotJid());
		iotService.putExtra("event", event);
		iotService.putExtra("type", "set");
		iotService.putExtra("device", device);
		// The "DE_" prefix lets the reply pass the msgid filter in onMessage.
		iotService.putExtra("commandid", "DE_editevent");
		startService(iotService);
	}

	@Override
	public void onBack() {

	}

	@Override
	public void onMessage(Intent intent) {
		String action = intent.getAction();
		// Handled before the msgid filter, so a login-elsewhere notice is shown whatever its
		// msgid, but only while the screen is in the foreground.
		if (action.equals("cn.fennenia.iot.sso") && !pause) {
			ActivitysManager.addActivity(this);
			int title_resid = intent.getIntExtra("dialog_title", 0);
			// A value of 0 means the extra was absent, so the default title and message are used.
			if (title_resid == 0)
				title_resid = R.string.hints;
			int msg_resid = intent.getIntExtra("dialog_msg", 0);
			if (msg_resid == 0)
				msg_resid = R.string.loggedinother;
			// The dialog is built once and then reused, so the title and message of later notices
			// do not change it.
			if (customdialog == null) {
				customdialog = new CustomDialog(DeviceEventsActivity.this,
						title_resid, msg_resid, this);
				customdialog.setCancelable(false);
			}
			customdialog.show();
		}

		// Drops replies meant for other screens, which share the same broadcast actions.
		String ordername = intent.getStringExtra("msgid");
		if (ordername == null || !ordername.startsWith("DE_"))
			return;
		if (action != null) {
			if (action.equals("cn.fennenia.iot.event")) {
				IotEvent evt = (IotEvent) intent.getParcelableExtra("event");
				// A reply with no method carries the event list; the progress dialog from getDatas
				// is closed before the list is shown.
				if (evt.getMethod() == null) {
					if (progerss != null) {
						progerss.cancel();
						progerss.dismiss();
						progerss = null;
					}
					loadEvent(evt);
				} else {
					String result = "";
					// Only the first thing of the edit reply is checked, matching onEdit, which
					// sends one thing per edit.
					IEventThing evtthing = evt.getEventDo().getThings().get(0);
					if (evtthing.getElementName().equals("smsthing")) {
						result = ((IotSMSThing) evtthing).getResult();
					} else if (evtthing.getElementName().equals("messagething")) {
						result = ((IotMessageThing) evtthing).getResult();
					} else if (evtthing.getElementName().equals("devicething")) {
						result = ((IotDeviceThing) evtthing).getResult();
					} else if (evtthing.getElementName().equals("eventthing")) {
						result = ((IotEventThing) evtthing).getResult();
					}
					if (result != "") {
						if (result.equals("succeed")) {
							// After a successful edit the open slide row is closed and the whole
							// list is fetched again, so the shown enable states come from the
							// server.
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
				}
			} else if (action.equals("cn.fennenia.iot.result")) {
				IotResult message = (IotResult) intent
						.getParcelableExtra("result");
				// A "fail" result with code -5 is read as missing permission: the open slide row
				// is closed and a toast explains it.
				if (message.message().equals("fail") && (message.code() == -5)) {
					if (listView != null) {
						listView.deleteItem();
					}
					GSUtil.showToast(getApplicationContext(), null,
							R.string.tip_nopermission, 2, 0);
				}
			} else if (action.equals("cn.fennenia.iot.error")) {
				int errorcode = intent.getIntExtra("code", -1);
				// Only code 503 is handled: the loading dialog closes, the empty label shows, and
				// a toast reports that the controller is offline.
				if (errorcode == 503) {
					if (progerss != null) {
						progerss.cancel();
						progerss.dismiss();
						progerss = null;
					}
					nocontent.setVisibility(View.VISIBLE);
					GSUtil.showToast(getApplicationContext(), "控制器不在线", 0,
							2, 0);
				}
			}
		}
	}

	private void loadEvent(IotEvent evt) {
		mEvt = evt;
		// Keeps things in step with the new adapter, so row IDs in onEdit point at the same thing
		// that is shown.
		things = mEvt.getEventDo().getThings();
		adapter = new EventsAdapter(DeviceEventsActivity.this, evt.getEventDo());
		adapter.setOnSlideActionListioner(DeviceEventsActivity.this);
		// The empty label shows only when the reply holds no things.
		if (evt.getEventDo().getThings().size() != 0) {
			nocontent.setVisibility(View.GONE);
		} else {
			nocontent.setVisibility(View.VISIBLE);
		}
		listView.setAdapter(adapter);
		// restore the scroll position saved in onScrollStateChanged
		listView.setSelectionFromTop(mFirstItem, mFirstItemTop);
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate so broadcasts stop reaching a destroyed
		// activity.
		if (receiver != null)
			localBroadcastManager.unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		onEventClick(mEvt, position);
	}

	/**
	 * The element name picks the editor screen; the whole event and the thing index go along so
	 * the editor can find the thing it changes.
	 */
	private void onEventClick(IotEvent event, int index) {
		IEventThing thing = event.getEventDo().getThings().get(index);
		Intent nextIntent = null;
		if (thing.getElementName() == "smsthing") {
			nextIntent = new Intent(this, EventSMSActivity.class);
		} else if (thing.getElementName() == "messagething") {
			nextIntent = new Intent(this, EventMSGActivity.class);
		} else if (thing.getElementName() == "devicething") {
			nextIntent = new Intent(this, EventDeviceActivity.class);
		} else if (thing.getElementName() == "eventthing") {
			nextIntent = new Intent(this, EventStateActivity.class);
		}
		if (nextIntent != null) {
			nextIntent.putExtra("dev", device);
			nextIntent.putExtra("event", event);
			nextIntent.putExtra("thing_index", index);// thing的index
			nextIntent.putExtra("first", true);// 此标记为是否首次选择时间
			// Uses the same request code as the add button, so both routes refetch in
			// onActivityResult.
			startActivityForResult(nextIntent, 1);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// State 0 is idle, so the position is saved only once the list has come to rest.
		if (scrollState == 0) {
			mFirstItem = view.getFirstVisiblePosition();
			View v = view.getChildAt(0);
			// Top offset of the first visible row, for example -40 when it is partly scrolled off;
			// 0 when the list has no rows.
			mFirstItemTop = (v == null) ? 0 : v.getTop();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result code 0 is the cancelled result, so the list is refetched whenever an editor or
		// the add screen returns without setting a result.
		if (requestCode == 1 && resultCode == 0) {
			getDatas();
		}
	}

	private void getDatas() {
		// 得到事件列表
		progerss = CustomProgressDialog.createDialog(this);
		progerss.setMessage(R.string.list_loading);
		// The dialog can be dismissed by the user; onMessage checks progerss for null before
		// closing it.
		progerss.setCancelable(true);
		progerss.setCanceledOnTouchOutside(true);
		progerss.show();

		Intent iotService = new Intent(this, IotService.class);
		iotService.setAction("cn.fennenia.iot.event");
		iotService.putExtra("jid", IotDeviceManager.getInstance().getIotJid());
		iotService.putExtra("device", device);
		iotService.putExtra("event", event);
		iotService.putExtra("type", "get");
		iotService.putExtra("commandid", "DE_getevents");
		startService(iotService);

		// The request is sent first; if there is no connection, a toast shows and the loading
		// dialog closes at once instead of waiting for a reply.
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

	@Override
	protected void onResume() {
		// Clearing the flag lets onMessage show the login dialog again.
		pause = false;
		super.onResume();
	}

	@Override
	protected void onPause() {
		// While set, onMessage ignores login-elsewhere notices.
		pause = true;
		super.onPause();
	}
}
