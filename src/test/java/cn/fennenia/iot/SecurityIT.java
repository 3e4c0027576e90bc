/*
 * Drives the security screens through the UI and checks three things: what the screens show, what
 * LitePal stored, and what the gateway and web hosts logged. Each test starts from
 * StartIT.securityHome, which logs the fixed user in and opens the gateway row 家, so every test
 * relies on that account's data. The Droid rule d gives the top activity, the host logs, and timed
 * waits whose boolean results are asserted. After each simulated tap, d.pump runs the main-thread
 * work it queued, so the next wait sees its effects.
 */
package cn.fennenia.iot;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.junit.Rule;
import org.litepal.crud.DataSupport;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import cn.fennenia.iot.model.Controller;
import cn.fennenia.iot.model.SecurityMessages;
import cn.fennenia.iot.model.User;
import cn.fennenia.iot.ui.CustomTimesActivity;
import cn.fennenia.iot.ui.ImagePagerActivity;
import cn.fennenia.iot.ui.LogsActivity;
import cn.fennenia.iot.ui.SecurityActivity;
import cn.fennenia.iot.ui.SecuritySetActivity;
import cn.fennenia.iot.ui.SecurityTimesActivity;
import cn.fennenia.iot.widgets.PullToRefreshListView;

// Security state, arming, guard schedule, alarm history, muting and notifications.
@RunWith(RobolectricTestRunner.class)
public class SecurityIT {
	@Rule
	public final Droid d = new Droid();

	/**
	 * Looks the id up on whichever activity is on top when called, so after a navigation it reads
	 * the new screen.
	 */
	private String text(int id) {
		return ((TextView) d.top().findViewById(id)).getText().toString();
	}

	/** A finger on a switch: the touch that marks it as the user's, then the tap. */
	private void touch(View v) {
		// The down event comes before the click, the order a real finger gives; the pump then runs
		// what the click queued before the caller's next wait.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.performClick();
		d.pump();
	}

	@Test
	public void theLeftMenuArmsDisarmsAndSwitchesATrigger() {
		// The screen must start armed with exactly one trigger; two taps disarm and then re-arm,
		// and the state label follows each tap.
		SecurityActivity home = StartIT.securityHome(d);
		CompoundButton sw = (CompoundButton) home.findViewById(R.id.security_switch);
		ListView triggers = (ListView) home.findViewById(R.id.dev_list);
		// Both must hold in the same poll: the reported state is armed and the trigger list has
		// one row.
		assertTrue(d.waitFor(() -> sw.isChecked() && triggers.getCount() == 1, 10000));
		touch(sw);
		assertTrue(d.waitFor(() -> text(R.id.state).equals(home.getString(R.string.unable)), 10000));
		assertFalse(sw.isChecked());
		touch(sw);
		assertTrue(d.waitFor(() -> text(R.id.state).equals(home.getString(R.string.hasenable)), 10000));
		// The log is read only after re-arming, yet it must still hold the first tap's request,
		// whose events element is 0.
		String log = Droid.gateway("log");
		assertTrue(log.contains("leftmenu_setstate http://www.gswww.cn/protocol/device#state <gsiot xmlns=\"http://www.gswww.cn/protocol/device#state\"><state><events>0</events>"));
		// A fresh row built from the adapter's current data; its switch is tapped as the user
		// would tap the row on screen.
		View row = triggers.getAdapter().getView(0, null, triggers);
		assertTrue(Droid.texts(row).contains("前门门磁"));
		touch(row.findViewById(R.id.switch_item));
		// The row is rebuilt on every poll, so the check sees the adapter's latest state; the
		// progress bar hides once the change is answered.
		assertTrue(d.waitFor(() -> triggers.getAdapter().getView(0, null, triggers).findViewById(R.id.progressbar)
				.getVisibility() == View.GONE, 10000));
		// The row's switch must have sent the event-change request, with the request id shown, to
		// the event namespace.
		assertTrue(Droid.gateway("log").contains("set leftmenueventchange-0-0 http://www.gswww.cn/protocol/event"));
	}

	@Test
	public void aRefusedArmingRollsTheSwitchBack() throws Exception {
		// the owner shares the gateway with a family member, who may not arm it
		HttpURLConnection c = (HttpURLConnection) new URL("http://api.vendor.example/iot.ashx?method=DevSubUser").openConnection();
		// Posts the bind form straight to the web API, outside the app, so 13900000000 is bound to
		// ctl001 before that account logs in.
		c.setDoOutput(true);
		c.getOutputStream().write(("username=" + Droid.USER + "&password=49e6a85884a37d91&devjid=ctl001@iot.example"
				+ "&subuser=13900000000&opt=bind").getBytes("UTF-8"));
		// The test goes on only if the reply holds <error>0</error>; otherwise it stops here, not
		// later at the switch.
		assertTrue(new String(c.getInputStream().readAllBytes(), "UTF-8").contains("<error>0</error>"));
		StartIT.logIn(d, "13900000000", Droid.PASSWORD);
		// This wait is not asserted: if the list stays empty, pick fails and lists the texts on
		// screen.
		d.waitFor(() -> ((AdapterView<?>) d.top().findViewById(R.id.list)).getCount() > 0, 10000);
		StartIT.pick(d, R.id.list, "家");
		SecurityActivity home = d.waitFor(SecurityActivity.class, 30000);
		CompoundButton sw = (CompoundButton) home.findViewById(R.id.security_switch);
		assertTrue(d.waitFor(() -> sw.isChecked(), 10000));
		touch(sw);
		assertTrue(d.waitFor(() -> home.findViewById(R.id.progressbar).getVisibility() == View.GONE, 10000));
		// After the progress bar hides, the switch is still checked and the toast says no
		// permission, so the refused tap was rolled back.
		assertTrue(sw.isChecked());
		assertEquals(home.getString(R.string.tip_nopermission), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aWeeklyScheduleWithACustomRange() {
		StartIT.securityHome(d);
		d.click(R.id.security_time);
		SecurityTimesActivity times = d.waitFor(SecurityTimesActivity.class, 5000);
		// Waits until no dialog is open, so the following taps reach the schedule screen and not a
		// dialog over it.
		assertTrue(d.waitFor(() -> d.dialog() == null, 10000));
		// Monday: all day off
		d.click(R.id.allday_state);
		// The mode chooser is a PopupWindow; Robolectric keeps the last one shown on the
		// application's shadow. Position 1 is chosen, and the next assertion shows it is the
		// all-day-off mode.
		ListView modes = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView().findViewById(R.id.pms_list);
		modes.performItemClick(null, 1, 1);
		assertTrue(d.waitFor(() -> text(R.id.allday_state).equals(times.getString(R.string.allday_unable)), 10000));
		// a new range 08:30-23:59 on Saturday
		d.click(R.id.custom);
		// The result is ignored; if the custom screen never opens, the clicks after it fail.
		d.waitFor(CustomTimesActivity.class, 5000);
		d.click(R.id.rl_sat);
		d.click(R.id.begin);
		// The time picker is the dialog opened by begin; its hour and minute pickers are set
		// directly before confirming.
		Dialog picker = d.dialog();
		((NumberPicker) picker.findViewById(R.id.hour)).setValue(8);
		((NumberPicker) picker.findViewById(R.id.minute)).setValue(30);
		picker.findViewById(R.id.btn_datetime_sure).performClick();
		d.click(R.id.finish);
		// Finishing returns to the schedule screen, after which both the all-day edit and the
		// custom time must appear in the gateway log.
		d.waitFor(SecurityTimesActivity.class, 10000);
		String log = Droid.gateway("log");
		assertTrue(log, log.contains("set edit_ad http://www.gswww.cn/protocol/device#state"));
		assertTrue(log, log.contains("set customtime http://www.gswww.cn/protocol/device#state"));
		// (?s) lets .* cross line breaks. The two lookaheads accept bh="8" and bm="30" in any
		// order inside one t element, and that element must sit in w6, where the Saturday range is
		// expected.
		assertTrue(log, log.matches("(?s).*set customtime .*<w6[^>]*>.*<t (?=[^>]*bh=\"8\")(?=[^>]*bm=\"30\")[^>]*>.*</w6>.*"));
	}

	@Test
	public void pageThroughTheAlarmHistoryAndOpenAPicture() {
		// Adds twenty alarms for ctl001 on the web host, oldest first. Each names pictures p1 and
		// p2; only i = 1 also has /fmt:web and, after its text t1, a web link.
		for (int i = 1; i <= 20; i++) {
			Droid.web("addmessage?jid=ctl001&subject=" + URLEncoder.encode("温度报警/s:107/dev:ctl001/i:" + (90 + i) + "/ps:p1;p2" + (i == 1 ? "/fmt:web" : ""))
					+ "&message=t" + i + (i == 1 ? URLEncoder.encode(",web,http://www.media-portal.example/webcam") : ""));
		}
		StartIT.securityHome(d);
		d.click(R.id.security_msg);
		LogsActivity logs = d.waitFor(LogsActivity.class, 5000);
		ListView l = ((PullToRefreshListView) logs.findViewById(R.id.list)).getRefreshableView();
		// The first page holds all twenty rows.
		assertTrue(d.waitFor(() -> l.getCount() == 20, 10000));
		// the oldest one links a page, with the link whole
		assertEquals(1, DataSupport.where("msg like ? and weburl = ?", "%t1", "http://www.media-portal.example/webcam").count(SecurityMessages.class));
		// the newest rows' pictures come through the gateway
		assertTrue(d.waitFor(() -> Droid.gateway("log").contains("safetyMessagePs_4"), 10000));
		// Gives the picture requests time to settle before the first row is built.
		d.idle(1000);
		View first = l.getAdapter().getView(0, null, l);
		assertTrue(Droid.texts(first).contains("温度报警"));
		// scrolled to the end: the footer offers the next page
		logs.onScroll(l, 0, 20, 20);
		logs.onScrollStateChanged(l, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		d.pump();
		// the next page is added to the list off the main thread before the list hears of it: the main thread waits
		l.getAdapter().getView(l.getCount() - 1, null, l).findViewById(R.id.loadmore).performClick();
		// The page is added on another thread, so plain sleeps wait for the adapter to reach 25
		// (20 + 5 more) without running the main looper. That is at most 100 × 100 ms = 10 s; the
		// extra 500 ms and the wait after it let the list hear of it.
		for (int i = 0; i < 100 && l.getAdapter().getCount() < 25; i++) {
			Droid.sleep(100);
		}
		Droid.sleep(500);
		assertTrue(d.waitFor(() -> l.getCount() == 25, 10000));
		// Row 24, the last of the second page, is a 门磁报警.
		assertTrue(Droid.texts(l.getAdapter().getView(24, null, l)).contains("门磁报警"));
		// first was built before the next page loaded; its grid still holds the message's two
		// pictures.
		GridView pics = (GridView) first.findViewById(R.id.gridview);
		assertEquals(2, pics.getCount());
		// Taps the second picture, p2, which opens the picture pager.
		pics.performItemClick(pics.getAdapter().getView(1, null, pics), 1, 1);
		d.pump();
		d.waitFor(ImagePagerActivity.class, 5000);
		d.click(R.id.original_picture);
		assertTrue(d.waitFor(() -> d.top().findViewById(R.id.original_picture).getVisibility() == View.GONE, 10000));
		// The gateway was asked for the original of p2; the button hides once it is shown.
		assertTrue(Droid.gateway("log").contains("get original_1_p2 "));
	}

	@Test
	public void muteOneSourceThenAllAndClearTheHistory() {
		StartIT.securityHome(d);
		d.click(R.id.security_msg);
		LogsActivity logs = d.waitFor(LogsActivity.class, 5000);
		ListView l = ((PullToRefreshListView) logs.findViewById(R.id.list)).getRefreshableView();
		// This account's history starts with five rows.
		assertTrue(d.waitFor(() -> l.getCount() == 5, 10000));
		d.idle(1000);
		// the sources the web names are the stored gateways: each shows once, under its name
		assertTrue(d.waitFor(() -> Droid.web("log").contains("Blacklist"), 10000));
		ListView jids = (ListView) logs.findViewById(R.id.jidlist);
		java.util.List<String> sources = new java.util.ArrayList<>();
		// Gathers every text of every source row for the check below.
		for (int i = 0; i < jids.getAdapter().getCount(); i++) {
			sources.addAll(Droid.texts(jids.getAdapter().getView(i, null, jids)));
		}
		// 家 must appear, and neither jid ctl001 nor gie001 may, so each source is shown by its
		// stored name and not its jid.
		assertTrue(sources.toString(), sources.contains("家") && !sources.contains("ctl001") && !sources.contains("gie001"));
		d.click(R.id.setting);
		SecuritySetActivity set = d.waitFor(SecuritySetActivity.class, 5000);
		touch(set.findViewById(R.id.switch_one));
		assertTrue(d.waitFor(() -> DataSupport.where("jid = ?", "ctl001@iot.example").find(Controller.class).get(0)
				.getBlacklist() == 1, 10000));
		// Muting all sets the user's notification to 1, hides the per-source row, and sends
		// optjid=(all) to the web host.
		touch(set.findViewById(R.id.switch_anyone));
		assertTrue(d.waitFor(() -> DataSupport.where("username = ?", Droid.USER).find(User.class).get(0)
				.getNotification() == 1, 10000));
		assertEquals(View.GONE, set.findViewById(R.id.rl_one).getVisibility());
		assertTrue(Droid.web("log").contains("optjid=(all)"));
		// Clearing asks first; the positive button deletes every stored SecurityMessages row and
		// shows the logs_cleared toast.
		d.click(R.id.clear);
		((AlertDialog) d.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the deletion finish before the toast and table are checked.
		d.idle(300);
		assertEquals(set.getString(R.string.logs_cleared), ShadowToast.getTextOfLatestToast());
		assertEquals(0, DataSupport.findAll(SecurityMessages.class).size());
		d.click(R.id.back);
		d.waitFor(LogsActivity.class, 5000);
	}

	@Test
	public void aGatewayAlarmRaisesANotificationThatOpensTheHistory() {
		SecurityActivity home = StartIT.securityHome(d);
		// the home screen found messages newer than those read: the "new message" overlay
		WindowManager wm = (WindowManager) home.getSystemService(Context.WINDOW_SERVICE);
		// The overlay is a window added through the WindowManager, not a view of the activity, so
		// overlay searches the windows the shadow window manager holds.
		assertTrue(d.waitFor(() -> overlay(wm) != null, 10000));
		// The gateway pushes a chat from ctl001 to the user and answers the empty string. Before
		// the tab is the subject that becomes the title; after it is the body.
		assertEquals("", Droid.gateway("chat ctl001 " + Droid.USER + " 门磁报警/s:door/dev:ctl001/i:77/ps:p1\t前门打开"));
		NotificationManager nm = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
		// A one-element array lets the lambda keep what it finds; only titled notifications count,
		// and the last one in the list wins.
		Notification[] alarm = { null };
		assertTrue(d.waitFor(() -> {
			for (Notification x : shadowOf(nm).getAllNotifications()) {
				if (x.extras.getCharSequence(Notification.EXTRA_TITLE) != null) {
					alarm[0] = x;
				}
			}
			return alarm[0] != null;
		}, 10000));
		Notification n = alarm[0];
		assertEquals("门磁报警", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("前门打开", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
		// The sound URI is built from the package name and the id of R.raw.door.
		assertEquals("android.resource://cn.fennenia.iot/" + R.raw.door, n.sound.toString());
		// the user taps it
		home.startActivity(shadowOf(n.contentIntent).getSavedIntent());
		d.pump();
		// Starting the saved contentIntent stands for the tap; the history screen must come up.
		d.waitFor(LogsActivity.class, 5000);
	}

	private static View overlay(WindowManager wm) {
		// Returns the first window view holding tv_toast_name, or null if there is none yet, which
		// the caller polls on.
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
			if (v.findViewById(R.id.tv_toast_name) != null) {
				return v;
			}
		}
		return null;
	}

	@Test
	public void theRingShowsTheStateTheGatewayReports() {
		SecurityActivity home = StartIT.securityHome(d);
		// Once the reported state arrives, the ring reads enabled, safety and normal.
		assertTrue(d.waitFor(() -> text(R.id.menu_security).equals(home.getString(R.string.enable)), 10000));
		assertEquals(home.getString(R.string.safety), text(R.id.txt_state));
		assertEquals(home.getString(R.string.normal), text(R.id.menu_active));
		// The state shown came from the security_getstate request.
		assertTrue(Droid.gateway("log").contains("security_getstate"));
	}
}
