/*
 * Robolectric tests of the camera screens: most reach the living-room camera through camera(), act
 * on the UI or call private members by reflection, then check the requests the gateway logged.
 * requests() reads the gateway's log file afresh on each call and keeps only the request lines
 * written after the last reset, and sent() and count() search those lines, so both can run
 * repeatedly inside waitFor. page() and layout() force a layout pass so the camera screen's pager
 * builds its fragments, and row() and rowMenu() find and act on list rows by their text. All UI
 * steps go through the Droid rule d.
 */
package cn.fennenia.iot;

import static org.junit.Assert.*;

import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.RobolectricTestRunner;

import cn.fennenia.iot.model.PresetPoint;
import cn.fennenia.iot.ui.ImagePagerActivity;
import cn.fennenia.iot.ui.LaunchActivity;
import cn.fennenia.iot.ui.LoginActivity;
import cn.fennenia.iot.ui.PlayBackActivity;
import cn.fennenia.iot.ui.PresetFragment;
import cn.fennenia.iot.ui.RelationActivity;
import cn.fennenia.iot.ui.SeeInduceFragment;
import cn.fennenia.iot.ui.PlayVideoActivity;
import cn.fennenia.iot.ui.VideoPlayBackActivity;
import cn.fennenia.iot.ui.VideoVoiceFragment;
import cn.fennenia.iot.ui.VideosActivity;

// Cameras against the stand-in hosts (the native player and publisher are no-ops).
@RunWith(RobolectricTestRunner.class)
public class CamerasIT {
	/**
	 * Every UI step goes through this rule: launching and killing activities, clicking, typing,
	 * waiting and reading the top activity or dialog.
	 */
	@Rule
	public final Droid d = new Droid();

	/** Security home → videos → the living-room camera. */
	private PlayVideoActivity camera() {
		StartIT.securityHome(d);
		d.click(R.id.index_video);
		d.waitFor(VideosActivity.class, 5000);
		StartIT.pick(d, R.id.videolist, "客厅摄像机");
		PlayVideoActivity v = d.waitFor(PlayVideoActivity.class, 5000);
		// Returns only once the gateway has been asked to play, so each caller starts with the
		// stream requested.
		assertTrue(d.waitFor(() -> sent("<state>play</state>"), 10000));
		return v;
	}

	/** The gateway's requests since this test's reset (its whole log: the control port keeps only the last lines). */
	private static List<String> requests() {
		List<String> out = new ArrayList<>();
		try {
			// The whole file is read on each call; each "CONTROL reset" line clears what came
			// before it, and only "REQ " lines are kept. For the lines REQ a, CONTROL reset, REQ
			// b, the result is [REQ b].
			for (String line : Files.readAllLines(Paths.get("target/stubs/gateway.log"))) {
				if (line.equals("CONTROL reset"))
					out.clear();
				else if (line.startsWith("REQ "))
					out.add(line);
			}
		} catch (IOException e) {
			// Wrapped as an unchecked exception so that the waitFor lambdas can call this without
			// a throws clause.
			throw new IllegalStateException(e);
		}
		return out;
	}

	/** Whether the gateway got a request whose line holds all parts. */
	private static boolean sent(String... parts) {
		// All parts must be on the same request line; with no parts, any logged request counts.
		// Separate calls, as in sent("<ptz") && sent("<focal"), may be matched by different lines.
		for (String line : requests()) {
			boolean all = line.startsWith("REQ ");
			for (String p : parts)
				all &= line.contains(p);
			if (all)
				return true;
		}
		return false;
	}

	private static int count(String part) {
		// Counts lines, not occurrences: a line holding the part twice counts once.
		int n = 0;
		for (String line : requests())
			if (line.contains(part))
				n++;
		return n;
	}

	private void press(int id) {
		View v = d.top().findViewById(id);
		// A down and an up 100 ms apart at (1, 1), without performClick, for controls that act on
		// touch events rather than clicks.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 1, 1, 0));
		d.pump();
	}

	@Test
	public void j34WatchACameraLive() throws Exception {
		PlayVideoActivity v = camera();
		// The start request must carry an RTMP URL on the /gslive/ path.
		assertTrue(sent("startCamera", "<url>rtmp://", "/gslive/"));
		// While the screen is open, a heartbeat naming device 1 is sent.
		assertTrue(d.waitFor(() -> sent("protocol/heartbeat", "deviceid=\"1\""), 5000));
		d.click(R.id.ll_title);
		assertTrue(d.waitFor(() -> !(d.top() instanceof PlayVideoActivity), 5000));
		// leaving the screen ends the heartbeat that keeps the device streaming
		Field timer = PlayVideoActivity.class.getDeclaredField("rtmpStreamTimer");
		timer.setAccessible(true);
		assertNull(timer.get(v));
	}

	@Test
	public void j35MoveAndZoom() {
		camera();
		// One pan to the left and one zoom in; each must produce its own kind of request.
		press(R.id.img_left);
		press(R.id.img_bigger);
		assertTrue(d.waitFor(() -> sent("<ptz") && sent("<focal"), 5000));
	}

	/** The page fragment of class cls in the open camera screen, once its pager has laid it out. */
	private Fragment page(Class<?> cls) {
		// A one-slot array, because a local captured by the lambda must be effectively final.
		Fragment[] p = new Fragment[1];
		d.waitFor(() -> {
			// The pager is measured and laid out on every poll, since it only builds its pages
			// during layout.
			layout(d.top().findViewById(R.id.menu_pager));
			List<Fragment> fs = ((FragmentActivity) d.top()).getSupportFragmentManager().getFragments();
			// getFragments may return null; when several fragments match, the last one that
			// already has a view wins.
			for (int i = 0; fs != null && i < fs.size(); i++)
				if (cls.isInstance(fs.get(i)) && fs.get(i).getView() != null)
					p[0] = fs.get(i);
			return p[0] != null;
		}, 5000);
		assertNotNull(cls.getSimpleName(), p[0]);
		return p[0];
	}

	/** A layout pass (frames are paused under the test host). */
	private static void layout(View root) {
		// Forces a 1080 by 1920 pixel size so the views get non-zero dimensions.
		root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 1080, 1920);
	}

	private ListView list(Class<?> cls) {
		return (ListView) page(cls).getView().findViewById(R.id.list);
	}

	private static int row(ListView l, String text) {
		// Rows are built afresh through the adapter; the result is the first row whose texts
		// contain the text, or -1 when none does or the adapter is null.
		for (int i = 0; l.getAdapter() != null && i < l.getAdapter().getCount(); i++)
			if (Droid.texts(l.getAdapter().getView(i, null, l)).contains(text))
				return i;
		return -1;
	}

	/** Opens the row's menu and taps one of its buttons. */
	private void rowMenu(ListView l, String text, int button) {
		// The text must be on a row: with -1, getView gets an out-of-range position.
		int i = row(l, text);
		l.getAdapter().getView(i, null, l).findViewById(R.id.more).performClick();
		// The row is fetched again before the button is tapped, so the button comes from a view
		// built after "more" was tapped.
		l.getAdapter().getView(i, null, l).findViewById(button).performClick();
		d.pump();
	}

	@Test
	public void j36Presets() {
		camera();
		d.click(R.id.video_preset);
		ListView l = list(PresetFragment.class);
		// The gateway's preset list must include 窗户 before the add starts.
		assertTrue(d.waitFor(() -> row(l, "窗户") >= 0, 5000));
		// add: aim, next, name, sure
		d.click(R.id.add);
		d.click(R.id.preset_next);
		d.type(R.id.add_name, "阳台");
		d.click(R.id.add_sure);
		assertTrue(d.waitFor(() -> row(l, "阳台") >= 0, 5000));
		assertTrue(sent("method=\"add\"", "name=\"阳台\""));
		// rename
		rowMenu(l, "阳台", R.id.rename);
		d.type(R.id.rename_name, "阳台左");
		d.click(R.id.rename_sure);
		// The renamed preset is checked in the local PresetPoint table as well as in the list.
		assertTrue(d.waitFor(() -> DataSupport.where("name = ?", "阳台左").count(PresetPoint.class) == 1, 5000));
		assertTrue(row(l, "阳台左") >= 0);
		// The edit request is expected to carry id 10 for the preset added above.
		assertTrue(sent("method=\"edit\"", "id=\"10\"", "name=\"阳台左\""));
		// go to
		l.performItemClick(null, row(l, "阳台左"), 0);
		assertTrue(d.waitFor(() -> sent("method=\"goto\"", "id=\"10\""), 5000));
		// to the top: the list keeps its rows until the gateway answers
		rowMenu(l, "沙发", R.id.sticky);
		assertTrue(row(l, "沙发") >= 0);
		assertTrue(d.waitFor(() -> sent("method=\"sort\""), 5000));
		// delete
		rowMenu(l, "阳台左", R.id.delete);
		assertTrue(d.waitFor(() -> row(l, "阳台左") < 0, 5000));
		assertTrue(sent("method=\"del\"", "id=\"10\""));
		// After the deletion, the three other presets are still stored locally.
		assertEquals(3, DataSupport.where("name in (?, ?, ?)", "门口", "窗户", "沙发").count(PresetPoint.class));
	}

	@Test
	public void j37Talk() throws Exception {
		camera();
		CompoundButton micr = (CompoundButton) d.top().findViewById(R.id.micr_switch);
		long t = SystemClock.uptimeMillis();
		// A touch-down comes before setChecked, as it would when a user flips the switch.
		micr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		micr.setChecked(true);
		assertTrue(d.waitFor(() -> sent("talk_request", "<command>request</command>"), 5000));
		d.idle(1000);
		// the native publisher reports the stream to the talk server is up
		Method event = RtmpPublish.class.getDeclaredMethod("postEventFromNative", Object.class, int.class, int.class,
				int.class, Object.class);
		event.setAccessible(true);
		event.invoke(null, null, RtmpPublish.PUBLISH_INFO_STARTED, 0, 0, null);
		// Once publishing has started, the app reports the talk session on the /gslivechat/ path
		// and then keeps it alive.
		assertTrue(d.waitFor(() -> sent("talk_session", "/gslivechat/"), 5000));
		assertTrue(d.waitFor(() -> sent("talk_keeplive", "<command>keepalive</command>"), 5000));
		micr.setChecked(false);
		// Unchecking the microphone switch ends the talk with a quit command.
		assertTrue(d.waitFor(() -> sent("talk_quit", "<command>quit</command>"), 5000));
	}

	@Test
	public void j38TrackingOn() {
		camera();
		d.click(R.id.track);
		// Tracking is switched on with a motion track element whose enable is true.
		assertTrue(d.waitFor(() -> sent("cameraInteligentControl", "<track method=\"motion\"><enable>true</enable>"), 5000));
		// the device info asked again paints the mode: tracking shown as on
		assertTrue(d.waitFor(() -> count("getdeviceinfo") == 2, 5000));
		d.idle(500);
		// The mode tip image is shown once the device info is read again.
		assertEquals(View.VISIBLE, d.top().findViewById(R.id.tip_img_mode).getVisibility());
	}

	@Test
	public void j39RelateASensor() throws Exception {
		StartIT.securityHome(d);
		d.click(R.id.index_video);
		VideosActivity videos = d.waitFor(VideosActivity.class, 5000);
		videos.onDelete(0); // the row's slide action "relate"
		RelationActivity rel = d.waitFor(RelationActivity.class, 5000);
		ListView l = (ListView) rel.findViewById(R.id.list);
		assertTrue(d.waitFor(() -> row(l, "环境传感器") >= 0, 5000));
		// edit: tick the sensor, remove it
		d.click(R.id.action);
		l.performItemClick(null, row(l, "环境传感器"), 0);
		d.click(R.id.menu_delete);
		// Done only when the relation request is logged, no progress dialog is showing and the row
		// is gone.
		assertTrue(d.waitFor(() -> sent("relationacysetRelation") && d.dialog() == null && row(l, "环境传感器") < 0, 5000));
		d.click(R.id.action);
		// add it back from the add dialog
		d.click(R.id.menu_add);
		// The add dialog is a PopupWindow kept in a private field, so its list is reached by
		// reflection.
		Field f = RelationActivity.class.getDeclaredField("addrelation");
		f.setAccessible(true);
		View pop = ((PopupWindow) f.get(rel)).getContentView();
		ListView add = (ListView) pop.findViewById(R.id.tablist);
		int i = row(add, "环境传感器");
		// On failure, the message shows the add list's size and the texts of the main list.
		assertTrue(add.getAdapter().getCount() + " " + Droid.texts(l), i >= 0);
		// The real row view is passed here, so the list's listener gets the view the user would
		// tap.
		add.performItemClick(add.getAdapter().getView(i, null, add), i, 0);
		pop.findViewById(R.id.ok).performClick();
		// A count of 2 means the removal and the re-adding each sent one relation request.
		assertTrue(d.waitFor(() -> count("relationacysetRelation") == 2 && d.dialog() == null && row(l, "环境传感器") >= 0, 5000));
		// The adding request names the sensor by id 6.
		assertTrue(sent("relationacysetRelation", "id=\"6\""));
		d.click(R.id.back);
		// in the camera: the related-sensors page
		d.waitFor(VideosActivity.class, 5000);
		StartIT.pick(d, R.id.videolist, "客厅摄像机");
		d.waitFor(PlayVideoActivity.class, 5000);
		d.click(R.id.video_sensor);
		// The camera's related-sensors page must list the sensor that was added back.
		ListView sensors = list(SeeInduceFragment.class);
		assertTrue(d.waitFor(() -> row(sensors, "环境传感器") >= 0, 5000));
	}

	@Test
	public void j40PlayBackARecordedHour() throws Exception {
		StartIT.securityHome(d);
		d.click(R.id.index_playback);
		VideoPlayBackActivity pick = d.waitFor(VideoPlayBackActivity.class, 5000);
		d.click(R.id.rl_device);
		// The camera picker is a PopupWindow kept in a private field, read by reflection.
		Field f = VideoPlayBackActivity.class.getDeclaredField("selectDialog");
		f.setAccessible(true);
		ListView cams = (ListView) ((PopupWindow) f.get(pick)).getContentView().findViewById(R.id.tablist);
		int i = row(cams, "客厅摄像机");
		cams.performItemClick(cams.getAdapter().getView(i, null, cams), i, 0);
		// The date and time are typed as text, one field each.
		d.type(R.id.year, "2026");
		d.type(R.id.month, "12");
		d.type(R.id.day, "16");
		d.type(R.id.hour, "13");
		d.type(R.id.minute, "00");
		d.type(R.id.second, "00");
		d.click(R.id.play);
		d.waitFor(PlayBackActivity.class, 5000);
		// The start is parsed in the JVM's default time zone and turned into seconds. The end is
		// start + 39599 s, that is 10 h 59 min 59 s later, so a 13:00:00 start ends at 23:59:59
		// the same day.
		long start = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2026-12-16 13:00:00").getTime() / 1000;
		assertTrue(d.waitFor(() -> sent("get playback", "<startdate>" + start + "</startdate><enddate>" + (start + 39599)
				+ "</enddate>", "<url>rtmp://", "/gslive/", "<state>start</state>"), 5000));
		// the reply's key keeps the playback going
		assertTrue(d.waitFor(() -> sent("protocol/playback", "<key>ctl001-pb"), 5000));
		// On failure, the screen's texts are shown as the message.
		assertTrue(Droid.texts(d.top()).toString(), Droid.texts(d.top()).containsAll(List.of("客厅摄像机", "2026/12/16", "13:00:00")));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void j41SnapshotAndOpenIt() throws Exception {
		// the login screen records the screen size when its window gets the focus (the voice page sizes thumbnails by it)
		d.launch(LaunchActivity.class);
		LoginActivity login = d.waitFor(LoginActivity.class, 5000);
		// The content view is laid out first so the screen size reported on focus is not zero.
		layout(login.findViewById(android.R.id.content));
		login.onWindowFocusChanged(true);
		// The app is killed so camera() can start it again from the security home.
		d.kill();
		camera();
		d.click(R.id.video_voice);
		VideoVoiceFragment vv = (VideoVoiceFragment) page(VideoVoiceFragment.class);
		// Gives the voice page time to finish its setup before a message is posted to it.
		d.idle(2000);
		// the recognizer hears "抓图" (take a picture)
		Field h = VideoVoiceFragment.class.getDeclaredField("recognizerHandler");
		h.setAccessible(true);
		((Handler) h.get(vv)).obtainMessage(6, "抓图").sendToTarget();
		d.pump();
		assertTrue(d.waitFor(() -> sent("protocol/trans", "voicegetrealimg_"), 5000));
		Field c = VideoVoiceFragment.class.getDeclaredField("contents");
		c.setAccessible(true);
		// The fragment keeps its entries in groups; the latest entry is the last item of the last
		// group.
		List<List<HashMap<String, Object>>> contents = (List<List<HashMap<String, Object>>>) c.get(vv);
		int location = contents.size() - 1;
		List<HashMap<String, Object>> group = contents.get(location);
		// The picture has arrived once the last item of the latest group holds a bitmap.
		assertTrue(d.waitFor(() -> group.get(group.size() - 1).get("bitmap") != null, 5000));
		// a tap on the thumbnail opens the picture
		vv.OnItemClick(null, null, null, group.size() - 2, location);
		ImagePagerActivity pager = d.waitFor(ImagePagerActivity.class, 5000);
		// The picture viewer is opened with the index of the group as its location extra.
		assertEquals(location, pager.getIntent().getIntExtra("location", -1));
	}
}
