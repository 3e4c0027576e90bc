/*
 * Robolectric tests of device control and management: switching a panel unit, pressing an IR
 * button, reading a day's curve, setting the trigger interval, editing a trigger's events, hiding,
 * renaming, building a combination key and learning a new remote. Each test navigates from login
 * or the security home through helpers (management, sensor, events), acts on list rows found by
 * their text, and then checks substrings of the gateway's request log, read through
 * Droid.gateway("log"), or the local LitePal tables. row and position build list rows through the
 * adapter, popup reads a PopupWindow that the top activity keeps in a field, and screenSize, focus
 * and touch supply what a real device would give. The gateway can also be told to go offline and
 * online through Droid.gateway.
 */
package cn.fennenia.iot;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import cn.fennenia.iot.model.AppInfo;
import cn.fennenia.iot.model.Device;
import cn.fennenia.iot.ui.ChildDeviceActivity;
import cn.fennenia.iot.ui.CurveActivity;
import cn.fennenia.iot.ui.DeviceEventsDragActivity;
import cn.fennenia.iot.ui.EditDeviceActivity;
import cn.fennenia.iot.ui.EventMSGActivity;
import cn.fennenia.iot.ui.EventTypesActivity;
import cn.fennenia.iot.ui.KeyCombinationActivity;
import cn.fennenia.iot.ui.ManagementActivity;
import cn.fennenia.iot.ui.RemoteStudyActivity;
import cn.fennenia.iot.ui.RemoteStudyAddActivity;
import cn.fennenia.iot.ui.RemoteStudySettingActivity;
import cn.fennenia.iot.ui.RingsActivity;
import cn.fennenia.iot.ui.SensorViewActivity;
import cn.fennenia.iot.ui.SensorsActivity;
import cn.fennenia.iot.ui.StudyTypesActivity;
import cn.fennenia.iot.ui.TriggerIntervalActivity;
import cn.fennenia.iot.ui.TriggersActivity;
import cn.fennenia.iot.ui.WatchmenIndexActivity;
import cn.fennenia.iot.widgets.SingleDelSlideListView;
import cn.fennenia.iot.xmpp.IEventThing;

// Devices, their control, curves, management, triggers, events and signal learning.
@RunWith(RobolectricTestRunner.class)
public class DevicesIT {
	/**
	 * Every UI step goes through this rule: launching activities, clicking, typing, waiting and
	 * reading the top activity or dialog.
	 */
	@Rule
	public final Droid d = new Droid();

	/** The row of an adapter view whose texts contain text (laid out in the list). */
	private View row(int listId, String text) {
		// A fresh view is built on each call, so callers fetch the row again to see state that has
		// changed since; the result is null when no row matches.
		int i = position(listId, text);
		AdapterView<?> list = (AdapterView<?>) d.top().findViewById(listId);
		return i < 0 ? null : ((ListAdapter) list.getAdapter()).getView(i, null, list);
	}

	private int position(int listId, String text) {
		// Finds the first row whose texts contain the text; -1 when none does or the list has no
		// adapter yet.
		AdapterView<?> list = (AdapterView<?>) d.top().findViewById(listId);
		ListAdapter adapter = (ListAdapter) list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			if (Droid.texts(adapter.getView(i, null, list)).contains(text)) {
				return i;
			}
		}
		return -1;
	}

	/** The content of the popup window an activity keeps in a field. */
	private View popup(String field) throws Exception {
		// getDeclaredField searches only the top activity's own class, so the field must be
		// declared there; a missing field throws NoSuchFieldException to the test.
		java.lang.reflect.Field f = d.top().getClass().getDeclaredField(field);
		f.setAccessible(true);
		return ((PopupWindow) f.get(d.top())).getContentView();
	}

	private ManagementActivity management() {
		StartIT.securityHome(d);
		d.click(R.id.menu_device);
		ManagementActivity m = d.waitFor(ManagementActivity.class, 5000);
		// The IR remote's row shows that the device list has loaded.
		assertTrue(d.waitFor(() -> position(R.id.list, "客厅空调遥控") >= 0, 10000));
		return m;
	}

	private boolean sent(String part) {
		// The text may appear anywhere in the whole log, so parts checked by separate calls can
		// match different request lines.
		return Droid.gateway("log").contains(part);
	}

	private SensorViewActivity sensor(String device) {
		StartIT.securityHome(d);
		d.click(R.id.index_sensor);
		d.waitFor(SensorsActivity.class, 5000);
		// The sensor list reuses the videolist id; the device's row must be there before it is
		// picked.
		assertTrue(d.waitFor(() -> row(R.id.videolist, device) != null, 10000));
		StartIT.pick(d, R.id.videolist, device);
		return d.waitFor(SensorViewActivity.class, 5000);
	}

	/** What the login screen stores once its window has focus (the test host gives windows no focus). */
	private void screenSize() {
		// The landscape values swap the two sizes: on a 1080 by 1920 screen, phoneh is 1920,
		// phonew 1080, lan_phoneh 1080 and lan_phonew 1920.
		DisplayMetrics dm = d.top().getResources().getDisplayMetrics();
		ContentValues v = new ContentValues();
		v.put("phoneh", dm.heightPixels);
		v.put("phonew", dm.widthPixels);
		v.put("lan_phoneh", dm.widthPixels);
		v.put("lan_phonew", dm.heightPixels);
		// Only the AppInfo row with id 1 is updated; if it does not exist, nothing changes.
		DataSupport.update(AppInfo.class, v, 1);
	}

	/** The user taps into a field (the test host's windows track no focus of their own). */
	private void focus(int id) {
		View v = d.top().findViewById(id);
		// Both the view's focus and the activity's current-focus record are set, so code asking
		// either one sees the field.
		v.requestFocus();
		shadowOf(d.top()).setCurrentFocus(v);
	}

	/** A tap as a finger gives it: down, then the click. */
	private static void touch(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		// No ACTION_UP is sent; the down event comes before performClick, as a finger's touch
		// would.
		v.performClick();
	}

	@Test
	public void switchAUnitOnAndOff() {
		sensor("智能控制面板");
		assertTrue(d.waitFor(() -> row(R.id.sensor_info_list, "客厅灯") != null, 10000));
		View r = row(R.id.sensor_info_list, "客厅灯");
		CompoundButton sw = (CompoundButton) r.findViewById(R.id.switch_item);
		// The unit starts off.
		assertFalse(sw.isChecked());
		touch(sw);
		// The row is rebuilt on each poll, so the switch is read from the list's current data
		// after the gateway's answer.
		assertTrue(d.waitFor(() -> sent("rs485Control_switch_1_3_") && ((CompoundButton) row(R.id.sensor_info_list,
				"客厅灯").findViewById(R.id.switch_item)).isChecked(), 10000));
		// Switching on sends a current value of 1; switching off below sends 0.
		assertTrue(sent("cur_value=\"1\""));
		touch(row(R.id.sensor_info_list, "客厅灯").findViewById(R.id.switch_item));
		assertTrue(d.waitFor(() -> !((CompoundButton) row(R.id.sensor_info_list, "客厅灯")
				.findViewById(R.id.switch_item)).isChecked(), 10000));
		assertTrue(sent("cur_value=\"0\""));
	}

	@Test
	public void pressAnIrButton() {
		sensor("客厅空调遥控");
		assertTrue(d.waitFor(() -> row(R.id.sensor_info_list, "制冷") != null, 10000));
		View r = row(R.id.sensor_info_list, "制冷");
		r.findViewById(R.id.remote_backgrund).performClick();
		// The press counter changes at once on the tap, without waiting for the gateway.
		assertEquals(d.top().getString(R.string.pressed) + "1", ((TextView) r.findViewById(R.id.remote_count)).getText());
		// The button request carries the cooling button's code, 3.
		assertTrue(d.waitFor(() -> sent("remoteControl_3_") && sent("<rfremote><button ") && sent("code=\"3\""), 10000));
		// the last button pressed is marked on the remote
		assertTrue(d.waitFor(() -> DataSupport.where("name = ?", "客厅空调遥控").find(Device.class).get(0).getLastctl() == 3, 10000));
	}

	@Test
	public void readACurveForADay() {
		sensor("智能控制面板");
		assertTrue(d.waitFor(() -> row(R.id.sensor_info_list, "温度") != null, 10000));
		// The screen size is stored before the curve screen opens.
		screenSize();
		row(R.id.sensor_info_list, "温度").findViewById(R.id.sensor_info_bg_bg).performClick();
		d.pump();
		CurveActivity c = d.waitFor(CurveActivity.class, 5000);
		assertTrue(d.waitFor(() -> sent("report_"), 10000));
		// First any report request, then specifically the day's report.
		assertTrue(d.waitFor(() -> sent("report_day"), 10000));
		// the day's average, highest and lowest values
		assertTrue(d.waitFor(() -> ((TextView) c.findViewById(R.id.avg_value)).getText().toString().endsWith("℃"), 10000));
		assertTrue(((TextView) c.findViewById(R.id.max_value)).getText().toString().endsWith("℃"));
	}

	@Test
	public void setTheTriggerInterval() {
		StartIT.securityHome(d);
		d.click(R.id.menu_trigger);
		d.waitFor(TriggersActivity.class, 5000);
		// The add button on the triggers screen is labelled 间隔 (interval).
		assertEquals("间隔", ((TextView) d.top().findViewById(R.id.add)).getText().toString());
		d.click(R.id.add);
		d.waitFor(TriggerIntervalActivity.class, 5000);
		assertTrue(d.waitFor(() -> Droid.texts(d.top()).contains("30秒"), 10000));
		// words instead of a number: a hint, and the screen stays
		d.type(R.id.trigger_interval, "半分钟");
		d.click(R.id.ok);
		assertTrue(d.top() instanceof TriggerIntervalActivity);
		d.type(R.id.trigger_interval, "45");
		d.click(R.id.ok);
		d.waitFor(TriggersActivity.class, 10000);
		// The three parts may sit on different log lines, since sent searches the whole log.
		assertTrue(sent("TriggerInterval_setfun") && sent("nm=\"TrigAlmInt\"") && sent("v=\"45\""));
		d.click(R.id.add);
		d.waitFor(TriggerIntervalActivity.class, 5000);
		// Reopening the screen shows the new value read back from the gateway.
		assertTrue(d.waitFor(() -> Droid.texts(d.top()).contains("45秒"), 10000));
	}

	private DeviceEventsDragActivity events() {
		StartIT.securityHome(d);
		d.click(R.id.menu_trigger);
		d.waitFor(TriggersActivity.class, 5000);
		assertTrue(d.waitFor(() -> position(R.id.list, "前门门磁") >= 0, 10000));
		StartIT.pick(d, R.id.list, "前门门磁");
		DeviceEventsDragActivity e = d.waitFor(DeviceEventsDragActivity.class, 5000);
		// The door sensor's trigger starts with exactly two events; the tests below count from
		// that.
		assertTrue(d.waitFor(() -> ((AdapterView<?>) e.findViewById(R.id.list)).getCount() == 2, 10000));
		return e;
	}

	@Test
	public void addAMessageWithARingToATrigger() throws Exception {
		DeviceEventsDragActivity e = events();
		// the message action there is sent to the account, shown without its domain
		StartIT.pick(d, R.id.list, "消息通知");
		d.waitFor(EventMSGActivity.class, 5000);
		// The recipient is shown as the bare account name.
		assertEquals(Droid.USER, ((TextView) d.top().findViewById(R.id.userjid)).getText().toString());
		// a delete that does not go through leaves the page open, and saving it then edits the action
		Droid.gateway("offline ctl001");
		d.click(R.id.delete);
		popup("deletedialog").findViewById(R.id.pop_delete).performClick();
		d.idle(1000);
		Droid.gateway("online ctl001");
		d.click(R.id.ok);
		d.waitFor(DeviceEventsDragActivity.class, 10000);
		// Saving the still-open page sends an edit and never a delete.
		assertTrue(sent("msgevent_edit") && !sent("msgevent_delete"));
		d.click(R.id.menu_add);
		d.waitFor(EventTypesActivity.class, 5000);
		StartIT.pick(d, R.id.list, d.top().getString(R.string.messagething));
		d.waitFor(EventMSGActivity.class, 5000);
		d.type(R.id.title_content, "有人来了");
		d.type(R.id.content, "前门有动静");
		// each ring plays when picked (the test host has no sounds of its own)
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
		d.click(R.id.rl_rings);
		d.waitFor(RingsActivity.class, 5000);
		AdapterView<?> rings = (AdapterView<?>) d.top().findViewById(R.id.ring_list);
		// The fourth ring's name is read before it is picked, to compare with the label shown
		// after returning.
		String ring = Droid.texts(rings.getAdapter().getView(3, null, rings)).get(0);
		rings.performItemClick(null, 3, 0);
		d.click(R.id.finish);
		d.waitFor(EventMSGActivity.class, 5000);
		assertEquals(ring, ((TextView) d.top().findViewById(R.id.ring_selected)).getText().toString());
		d.click(R.id.ok);
		d.waitFor(DeviceEventsDragActivity.class, 10000);
		// The subject sent starts with the typed title followed by "/s:".
		assertTrue(sent("msgevent_add") && sent("subject=\"有人来了/s:"));
		// The new action makes three events in the list.
		assertTrue(d.waitFor(() -> ((AdapterView<?>) e.findViewById(R.id.list)).getCount() == 3, 10000));
	}

	@Test
	public void reorderATriggersEventsAndDeleteOne() throws Exception {
		DeviceEventsDragActivity e = events();
		// the first event turned off from its slide action: the list is read again and has it off
		AdapterView<?> list = (AdapterView<?>) e.findViewById(R.id.list);
		e.onEdit(0);
		// The list is read again, and its first event has enable 0.
		assertTrue(d.waitFor(() -> ((IEventThing) list.getAdapter().getItem(0)).getEnable() == 0, 10000));
		// the user drags the second event above the first
		java.lang.reflect.Method move = SingleDelSlideListView.class.getDeclaredMethod("moveItem", int.class, int.class);
		move.setAccessible(true);
		move.invoke(e.findViewById(R.id.list), 1, 0);
		e.postExec();
		assertTrue(d.waitFor(() -> sent("DE_sortEvent"), 10000));
		// The action button switches to edit mode; picking a row ticks it for the delete menu.
		d.click(R.id.action); // edit
		StartIT.pick(d, R.id.list, "消息通知");
		d.click(R.id.menu_delete);
		assertTrue(d.waitFor(() -> sent("DE_deleteEvent"), 10000));
		d.click(R.id.action); // done: the list again
		// With one event deleted, one remains.
		assertTrue(d.waitFor(() -> ((AdapterView<?>) e.findViewById(R.id.list)).getCount() == 1, 10000));
		assertTrue(sent("<messagething id=\"1\"><attribute><lv>2</lv>"));
	}

	@Test
	public void hideADeviceAndShowItAgain() throws Exception {
		ManagementActivity m = management();
		// onEdit opens the editor for the row at that position, as the row's slide action would.
		m.onEdit(position(R.id.list, "客厅空调遥控"));
		d.pump();
		d.waitFor(EditDeviceActivity.class, 5000);
		d.click(R.id.btn_hide);
		d.waitFor(ManagementActivity.class, 10000);
		// Hiding sends a hide request and drops the device from the main tab.
		assertTrue(sent("edit-setHide_8_4"));
		assertTrue(d.waitFor(() -> position(R.id.list, "客厅空调遥控") < 0, 10000));
		// the hidden tab lists it; "show" brings it back
		d.click(R.id.hideTrigger);
		assertTrue(d.waitFor(() -> position(R.id.list, "客厅空调遥控") >= 0, 10000));
		StartIT.pick(d, R.id.list, "客厅空调遥控");
		popup("dialog").findViewById(R.id.hideDevice).performClick();
		assertTrue(d.waitFor(() -> position(R.id.list, "客厅空调遥控") < 0, 10000));
		assertTrue(sent("setShow_8_4"));
		d.click(R.id.showTrigger);
		assertTrue(d.waitFor(() -> position(R.id.list, "客厅空调遥控") >= 0, 10000));
	}

	@Test
	public void renameADevice() {
		ManagementActivity m = management();
		// The same route as hiding: the editor opened through onEdit for the panel's row.
		m.onEdit(position(R.id.list, "智能控制面板"));
		d.pump();
		d.waitFor(EditDeviceActivity.class, 5000);
		d.type(R.id.name_content, "客厅面板");
		d.click(R.id.ok);
		d.waitFor(ManagementActivity.class, 10000);
		// The new name goes to the gateway inside a name element.
		assertTrue(sent("<name>客厅面板</name>"));
		assertTrue(d.waitFor(() -> position(R.id.list, "客厅面板") >= 0, 10000));
	}

	@Test
	public void addACombinationKey() throws Exception {
		management();
		StartIT.pick(d, R.id.list, "客厅空调遥控");
		d.waitFor(ChildDeviceActivity.class, 5000);
		assertTrue(d.waitFor(() -> position(R.id.list, "制冷") >= 0, 10000));
		d.click(R.id.add);
		d.waitFor(KeyCombinationActivity.class, 5000);
		// The key name field gets focus before the name is typed.
		focus(R.id.keyName);
		d.type(R.id.keyName, "全开");
		AdapterView<?> grid = (AdapterView<?>) d.top().findViewById(R.id.key_view);
		for (String button : new String[] { "开机", "制冷" }) {
			// The grid's last cell is the add cell, so count - 1 is the number of chosen buttons.
			grid.performItemClick(null, grid.getAdapter().getCount() - 1, 0); // the add cell
			// The popup is read again on each round; every unit row whose texts contain the
			// button's name is ticked.
			AdapterView<?> units = (AdapterView<?>) popup("addrelation").findViewById(R.id.tablist);
			for (int i = 0; i < units.getAdapter().getCount(); i++) {
				if (Droid.texts(units.getAdapter().getView(i, null, units)).contains(button)) {
					units.performItemClick(null, i, 0);
				}
			}
			popup("addrelation").findViewById(R.id.ok).performClick();
		}
		// Two buttons were added.
		assertEquals(2, grid.getAdapter().getCount() - 1);
		d.click(R.id.finish);
		d.waitFor(ChildDeviceActivity.class, 10000);
		assertTrue(sent("remoteStudy_addchild") && sent("anm=\"全开\""));
		// each action carries its own button: 开机 (1) and 制冷 (3)
		assertTrue(Arrays.stream(Droid.gateway("log").split("\n")).anyMatch(l -> l.contains("remoteStudy_addevent")
				&& l.contains("code=\"1\"") && l.contains("code=\"3\"")));
		assertTrue(d.waitFor(() -> position(R.id.list, "全开") >= 0, 10000));
		// the key is a combination key: its editor offers the key layout
		StartIT.pick(d, R.id.list, "全开");
		d.waitFor(EditDeviceActivity.class, 5000);
		// The key layout row is shown only for a combination key.
		assertEquals(View.VISIBLE, d.top().findViewById(R.id.rl_key).getVisibility());
	}

	@Test
	public void learnARemoteSignalAsANewDevice() {
		StartIT.logIn(d, Droid.USER, Droid.PASSWORD);
		d.waitFor(() -> ((AdapterView<?>) d.top().findViewById(R.id.list)).getCount() > 0, 10000);
		StartIT.pick(d, R.id.list, "看护机器人");
		d.waitFor(WatchmenIndexActivity.class, 30000);
		d.click(R.id.txt_tab_setting);
		// the tab's fragment (the test host's looper leaves the support library's commit pending)
		((FragmentActivity) d.top()).getSupportFragmentManager().executePendingTransactions();
		d.click(R.id.add_device);
		d.waitFor(StudyTypesActivity.class, 5000);
		StartIT.pick(d, R.id.list, "红外遥控学习");
		d.waitFor(RemoteStudySettingActivity.class, 5000);
		d.click(R.id.start_study);
		RemoteStudyActivity study = d.waitFor(RemoteStudyActivity.class, 10000);
		// the signals the gateway receives while learning are listed
		AdapterView<?> signals = (AdapterView<?>) study.findViewById(R.id.listview);
		// Signals appear as the gateway receives them while learning, so up to 15 s are allowed.
		assertTrue(d.waitFor(() -> signals.getCount() > 0, 15000));
		// The first signal is picked by the first text on its row.
		StartIT.pick(d, R.id.listview, Droid.texts(signals.getAdapter().getView(0, null, signals)).get(0));
		d.click(R.id.next);
		d.waitFor(ManagementActivity.class, 5000);
		d.click(R.id.add);
		d.waitFor(RemoteStudyAddActivity.class, 5000);
		d.type(R.id.edt_device_name, "卧室空调");
		d.type(R.id.edt_unit_name, "开机");
		d.click(R.id.ok);
		d.waitFor(ManagementActivity.class, 10000);
		// Learning must have started, completed, and sent the new device's name.
		assertTrue(sent("startStudy") && sent("completeStudy") && sent("dnm=\"卧室空调\""));
		// the device list, fetched again, holds the new remote
		d.click(R.id.showTrigger);
		assertTrue(d.waitFor(() -> position(R.id.list, "卧室空调") >= 0, 10000));
	}
}
