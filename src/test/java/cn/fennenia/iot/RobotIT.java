/*
 * Exercises the robot home screen, which is reached by logging in and picking the robot
 * controller, and its four tabs, fragments tagged indexfrag, healthyfrag, settingfrag and
 * guardfrag. The helpers build paths on each other: robotHome logs in and gives the window focus,
 * guardPage opens the Guard tab and one pager tile, addresses goes on to the address manager, and
 * family goes on to its member list. Results are checked on screen, in LitePal tables through
 * DataSupport, and in the gateway and web request logs read through Droid. logged passes only when
 * a single log line holds every expected part. family expects the address manager on top, and
 * addMember expects the family list.
 */
package cn.fennenia.iot;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import cn.fennenia.iot.model.Address;
import cn.fennenia.iot.model.AppInfo;
import cn.fennenia.iot.model.Menber;
import cn.fennenia.iot.ui.CurveActivity;
import cn.fennenia.iot.ui.WatchmemMenberEditActivity;
import cn.fennenia.iot.ui.WatchmenAddressEditActivity;
import cn.fennenia.iot.ui.WatchmenAddressMGTActivity;
import cn.fennenia.iot.ui.WatchmenDeviceControlFragment;
import cn.fennenia.iot.ui.WatchmenENVDetectionFragment;
import cn.fennenia.iot.ui.WatchmenFamilyActivity;
import cn.fennenia.iot.ui.WatchmenIndexActivity;
import cn.fennenia.iot.ui.WatchmenSOSFragment;
import cn.fennenia.iot.ui.WatchmenSelectCityActivity;
import cn.fennenia.iot.widgets.SwitchButton;

// The robot (Watchmen) home against the stand-in hosts.
@RunWith(RobolectricTestRunner.class)
public class RobotIT {
	/**
	 * The rule instance that all tests and helpers drive the app through; JUnit applies it around
	 * each test.
	 */
	@Rule
	public final Droid d = new Droid();

	/**
	 * Static and taking the rule as a parameter, so other suites can reach the robot home with
	 * their own rule.
	 */
	static WatchmenIndexActivity robotHome(Droid d) {
		StartIT.logIn(d, Droid.USER, Droid.PASSWORD);
		// Waits until the controller list has at least one row, because picking by text on an
		// empty list would find nothing.
		d.waitFor(() -> ((AdapterView<?>) d.top().findViewById(R.id.list)).getCount() > 0, 10000);
		StartIT.pick(d, R.id.list, "看护机器人");
		WatchmenIndexActivity home = d.waitFor(WatchmenIndexActivity.class, 30000);
		home.onWindowFocusChanged(true); // its window gets the focus, as on a device: the screen size is stored
		return home;
	}

	private static Fragment tab(WatchmenIndexActivity home, String tag) {
		// Looks up the tab by the tag the home gave its fragment; the result is null for a tab
		// that was never added.
		return home.getSupportFragmentManager().findFragmentByTag(tag);
	}

	private static boolean shown(WatchmenIndexActivity home, String tag) {
		// A tab counts as shown only when its fragment exists and reports isVisible; a fragment
		// that was added but then hidden gives false.
		return tab(home, tag) != null && tab(home, tag).isVisible();
	}

	/** The Guard tab is up once its camera snapshot shows (a late reply would reach a closed page). */
	private void guardUp(WatchmenIndexActivity home) {
		// Both are needed: the Guard fragment visible and the sf_view background already replaced
		// by a decoded bitmap.
		assertTrue(d.waitFor(() -> shown(home, "guardfrag")
				&& home.findViewById(R.id.sf_view).getBackground() instanceof BitmapDrawable, 10000));
	}

	/** The Guard pager's page of class cls, once shown. */
	private <T extends Fragment> T page(WatchmenIndexActivity home, Class<T> cls) {
		// A one-element array lets the lambda hand the match out; when several children match, the
		// last one in the manager's order is kept.
		Fragment[] f = new Fragment[1];
		assertTrue(d.waitFor(() -> {
			for (Fragment c : tab(home, "guardfrag").getChildFragmentManager().getFragments()) {
				// Being resumed with a view laid out to a nonzero width picks the page actually on
				// screen, not a neighbouring page the pager has built but not shown.
				if (cls.isInstance(c) && c.isResumed() && c.getView() != null && c.getView().getWidth() > 0) {
					f[0] = c;
				}
			}
			return f[0] != null;
		}, 10000));
		return cls.cast(f[0]);
	}

	/** From the home: the Guard tab, then one tile of its menu. */
	private <T extends Fragment> T guardPage(WatchmenIndexActivity home, int tile, Class<T> cls) {
		d.click(R.id.txt_tab_guard);
		guardUp(home);
		// The tile's id chooses the pager page; page then waits for the fragment of class cls to
		// be laid out.
		d.click(tile);
		return page(home, cls);
	}

	/** A finger on a view: down, then the click. */
	private void tap(View v) {
		// The down event reaches the view's touch handling before performClick, in the order a
		// real finger gives; SwitchButton is operated this way.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		v.performClick();
		d.pump();
	}

	private String text(int id) {
		return ((TextView) d.top().findViewById(id)).getText().toString();
	}

	/** From the home: the SOS page, then its action, the address manager. */
	private WatchmenIndexActivity addresses() {
		WatchmenIndexActivity home = robotHome(d);
		// On the SOS page, img_guard_function is the page's action and opens the address manager;
		// the home is returned so later checks can read its views after going back.
		guardPage(home, R.id.ll_vp_SOS, WatchmenSOSFragment.class);
		d.click(R.id.img_guard_function);
		d.waitFor(WatchmenAddressMGTActivity.class, 5000);
		return home;
	}

	/** In the family list: the add action, a name, done. */
	private void addMember(String name) {
		d.click(R.id.txt_menber_add);
		d.waitFor(WatchmemMenberEditActivity.class, 5000);
		d.type(R.id.edt_menber, name);
		d.click(R.id.ok);
		// ok returns to the family list, and the helper waits for it so that the next step acts on
		// that list.
		d.waitFor(WatchmenFamilyActivity.class, 5000);
	}

	/** Waits until one request in the gateway stand-in's log holds all parts. */
	private boolean logged(String... parts) {
		// Each poll reads the gateway log afresh and tests it line by line; parts split across two
		// lines do not match. For example, REQ gie001 and dc_wmgetdevice must occur in one request
		// line. Gives false after ten seconds.
		return d.waitFor(() -> {
			for (String line : Droid.gateway("log").split("\n")) {
				boolean all = true;
				for (String p : parts) {
					all &= line.contains(p);
				}
				if (all) {
					return true;
				}
			}
			return false;
		}, 10000);
	}

	@Test
	public void opensOnTheIndexTabAndSwitchesTabs() {
		WatchmenIndexActivity home = robotHome(d);
		assertTrue(d.waitFor(() -> shown(home, "indexfrag"), 5000));
		// tags[i] is the fragment tag of tabs[i]; the order ends on the Guard tab so that guardUp
		// can follow.
		String[] tags = { "healthyfrag", "settingfrag", "indexfrag", "guardfrag" };
		int[] tabs = { R.id.txt_tab_healthy, R.id.txt_tab_setting, R.id.txt_tab_index, R.id.txt_tab_guard };
		for (int i = 0; i < tabs.length; i++) {
			d.click(tabs[i]);
			String want = tags[i];
			assertTrue(want, d.waitFor(() -> shown(home, want), 5000));
			for (String t : tags) {
				// After each click exactly the wanted tab is visible and the other three are not;
				// t names the tab in a failure message.
				assertEquals(t, t.equals(want), shown(home, t));
			}
		}
		guardUp(home);
	}

	@Test
	public void theHomeChecksForNewMessagesOverHttps() {
		robotHome(d);
		// The home asks https://api.iot.example/message.ashx (through the proxy, TLS); a message not yet read is new
		assertTrue(d.waitFor(() -> Droid.web("log").contains("GET https://api.iot.example/message.ashx {jid=gie001@iot.example"), 10000));
		// The message's jid must end up stored as lastMsgJid in the first AppInfo row; the wait
		// allows for a late reply.
		assertTrue(d.waitFor(() -> "gie001@iot.example".equals(DataSupport.findFirst(AppInfo.class).getLastMsgJid()), 10000));
	}

	@Test
	public void aShakeOpensTheSosPage() {
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// The accelerometer is added before the home starts, so a sensor exists when the home
		// looks for one.
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		WatchmenIndexActivity home = robotHome(d);
		assertTrue(d.waitFor(() -> shown(home, "indexfrag"), 5000));
		Sensor acc = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// One reading, x 3, y 25, z 9.8, is sent; the test expects that single event to leave the
		// index tab for the SOS page of the Guard tab.
		shadowOf(sm).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(acc).setValues(new float[] { 3f, 25f, 9.8f }).build());
		guardUp(home);
		assertFalse(shown(home, "indexfrag"));
		page(home, WatchmenSOSFragment.class);
		// The pager counter reads 6/6 on the SOS page, the sixth of six pages.
		assertEquals("6/6", ((TextView) home.findViewById(R.id.txt_page_count)).getText().toString());
		assertTrue(Droid.texts(home).contains(home.getString(R.string.disclaimer_content)));
	}

	@Test
	public void switchesAUnitFromTheDevicePage() {
		WatchmenIndexActivity home = robotHome(d);
		guardPage(home, R.id.ll_vp_device, WatchmenDeviceControlFragment.class);
		ListView list = (ListView) home.findViewById(R.id.list_watacmen_control_units);
		ListAdapter before = list.getAdapter();
		d.click(R.id.img_guard_function); // refresh: the device list again, in a new adapter
		assertTrue(logged("REQ gie001", "dc_wmgetdevice", "protocol/iot"));
		// The comparison is by reference, so only a new adapter object counts as the refreshed
		// list.
		assertTrue(d.waitFor(() -> list.getAdapter() != before, 10000));
		StartIT.pick(d, R.id.list_watacmen_control_units, "智能控制面板");
		assertTrue(logged("REQ gie001", "dc_sensorInfo", "id=\"3\"", "type=\"12\""));
		// Rows are built straight from the adapter with getView(0, null, list) rather than read
		// from the list's children; row 0 holds the panel, and its child_list holds the lamp.
		View row = list.getAdapter().getView(0, null, list);
		ListView units = (ListView) row.findViewById(R.id.child_list);
		View lamp = units.getAdapter().getView(0, null, units);
		assertEquals("[客厅灯]", Droid.texts(lamp).toString());
		SwitchButton sw = (SwitchButton) lamp.findViewById(R.id.switch_item);
		assertFalse(sw.isChecked());
		// The switch flips at once on the tap; the control request sent to the gateway must then
		// carry cur_value 1.
		tap(sw);
		assertTrue(sw.isChecked());
		assertTrue(logged("REQ gie001", "set dc_rs485Control_1_3_", "device#control", "cur_value=\"1\""));
		// the gateway said succeed: the lamp stays on, on screen and stored
		assertTrue(d.waitFor(() -> DataSupport.where("name = ? and cur_value = ?", "客厅灯", "1").count(cn.fennenia.iot.model.Unit.class) > 0, 10000));
		// The row is rebuilt from the adapter after the reply, so the check reads the state the
		// list would draw now.
		View redrawn = ((ListView) list.getAdapter().getView(0, null, list).findViewById(R.id.child_list)).getAdapter().getView(0, null, units);
		assertTrue(((SwitchButton) redrawn.findViewById(R.id.switch_item)).isChecked());
	}

	@Test
	public void readsTheEnvironmentAndOpensACurve() {
		WatchmenIndexActivity home = robotHome(d);
		guardPage(home, R.id.ll_vp_environmental, WatchmenENVDetectionFragment.class);
		ListView list = (ListView) home.findViewById(R.id.list_watacmen_units);
		// Row 3 of the sensor list shows 18.0℃ before the refresh.
		assertEquals("[室外温度, 18.0℃, 舒适]", Droid.texts(list.getAdapter().getView(3, null, list)).toString());
		// Sets the gateway's value 31.5 for the sensor addressed 6/12/1, and an empty reply is
		// expected; the same numbers come back as did, dtp and aid in the curve request.
		assertEquals("", Droid.gateway("value gie001 6/12/1 31.5"));
		d.click(R.id.img_guard_function); // refresh: each value again
		assertTrue(logged("REQ gie001", "ENVsensorValue_5_", "device#control"));
		assertTrue(d.waitFor(() -> Droid.texts(list.getAdapter().getView(3, null, list)).contains("31.5℃"), 10000));
		StartIT.pick(d, R.id.list_watacmen_units, "室外温度");
		CurveActivity curve = d.waitFor(CurveActivity.class, 5000);
		assertTrue(logged("REQ gie001", "report_day", "did=\"6\"", "dtp=\"12\"", "atp=\"4\"", "aid=\"1\""));
		TextView max = (TextView) curve.findViewById(R.id.max_value);
		// The maximum is checked only as a number followed by ℃, because the curve's values come
		// from the gateway.
		assertTrue(d.waitFor(() -> max.getText().toString().matches("[0-9.]+℃"), 10000));
		assertEquals("室外温度", ((TextView) curve.findViewById(R.id.childname)).getText().toString());
	}

	@Test
	public void setsTheHomeAddressWithAProvinceAndCity() {
		WatchmenIndexActivity home = addresses();
		assertEquals("未设置", text(R.id.txt_mgt_home));
		d.click(R.id.rl_management_home);
		d.waitFor(WatchmenAddressEditActivity.class, 5000);
		d.click(R.id.rl_select_city);
		d.waitFor(WatchmenSelectCityActivity.class, 5000);
		StartIT.pick(d, R.id.list_city, "浙江省");
		StartIT.pick(d, R.id.list_city, "杭州市");
		d.waitFor(WatchmenAddressEditActivity.class, 5000);
		assertEquals("浙江省", text(R.id.txt_address_province));
		assertEquals("杭州市", text(R.id.txt_address_city));
		d.type(R.id.edt_detail_address, "文三路1号");
		d.click(R.id.txt_save);
		d.waitFor(WatchmenAddressMGTActivity.class, 5000);
		assertEquals("浙江省杭州市文三路1号", text(R.id.txt_mgt_home));
		// The saved address must get area code 0571 from the chosen city, with exactly one such
		// row.
		assertEquals(1, DataSupport.where("areacode=?", "0571").count(Address.class));
		d.click(R.id.back);
		d.waitFor(WatchmenIndexActivity.class, 5000);
		// The home, still below the address screens, must show the full address once it is back on
		// top.
		assertTrue(d.waitFor(() -> ((TextView) home.findViewById(R.id.txt_home_add)).getText().toString()
				.equals("浙江省杭州市文三路1号"), 5000));
	}

	/** From the address manager: the family list, as the gateway's authorized users. */
	private ListView family() {
		d.click(R.id.rl_address_family);
		d.waitFor(WatchmenFamilyActivity.class, 5000);
		assertTrue(logged("REQ gie001", "list_userInfo", "protocol/authority"));
		ListView list = (ListView) d.top().findViewById(R.id.menbers);
		// the cached users show at once; the gateway's answer also keeps them as the phone's members
		assertTrue(d.waitFor(() -> list.getCount() == 2
				&& DataSupport.where("controller_id>?", "0").count(Menber.class) == 2, 5000));
		return list;
	}

	@Test
	public void addsAndRenamesAFamilyMember() {
		addresses();
		ListView list = family();
		tap(d.top().findViewById(R.id.family_switch)); // off: the members kept on the phone
		addMember("13700000000");
		// The list shows the number with a domain suffix, so the row is picked by that full form.
		StartIT.pick(d, R.id.menbers, "13700000000@im.example");
		d.waitFor(WatchmemMenberEditActivity.class, 5000);
		assertEquals("13700000000@im.example", text(R.id.edt_menber));
		d.type(R.id.edt_menber, "13600000000");
		d.click(R.id.ok);
		d.waitFor(WatchmenFamilyActivity.class, 5000);
		// Two users from the gateway plus the added one make 3 rows; the rename replaces a row
		// rather than adding one.
		assertEquals(3, list.getCount());
		assertTrue(Droid.texts(list.getAdapter().getView(2, null, list)).contains("13600000000@im.example"));
		assertEquals(1, DataSupport.where("jid=?", "13600000000@im.example").count(Menber.class));
		d.click(R.id.back);
		d.waitFor(WatchmenAddressMGTActivity.class, 5000);
		// The manager joins the member jids with 、 in list order, with the renamed member last.
		assertEquals("13800000000@iot.example、13900000000@iot.example、13600000000@im.example", text(R.id.txt_mgt_fimily));
	}

	@Test
	public void sendsAnSosToTheMembers() {
		WatchmenIndexActivity home = addresses();
		family();
		d.click(R.id.back);
		d.click(R.id.back);
		d.waitFor(WatchmenIndexActivity.class, 5000);
		((CheckBox) home.findViewById(R.id.disclaimer_checkbox)).setChecked(true);
		d.click(R.id.disclaimer_sure_btn);
		assertEquals(View.VISIBLE, home.findViewById(R.id.ll_sos).getVisibility());
		assertTrue(d.waitFor(() -> ((TextView) home.findViewById(R.id.txt_sms_recipient)).getText().toString()
				.equals("13800000000@iot.example、13900000000@iot.example"), 5000));
		d.type(R.id.edt_sms_content, "摔倒了");
		d.click(R.id.btn_sendSMS);
		// Each recipient is checked on its own line: there is one help request per member, with
		// the same sender prefix, the robot's gateway jid and the typed body.
		for (String to : new String[] { "13800000000", "13900000000" }) {
			assertTrue(logged("REQ webservice 13800000000@iot.example/", "msgforhelp_", "<iotjid>gie001@iot.example",
					"<tojid>" + to + "@iot.example</tojid>", "<body>摔倒了"));
		}
	}
}
