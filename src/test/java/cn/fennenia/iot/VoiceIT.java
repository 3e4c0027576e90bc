package cn.fennenia.iot;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.content.ContentValues;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

import cn.fennenia.iot.model.AppInfo;
import cn.fennenia.iot.model.Device;
import cn.fennenia.iot.ui.AddCommandActivity;
import cn.fennenia.iot.ui.CommandListActivity;
import cn.fennenia.iot.ui.NewVoiceCommandActivity;
import cn.fennenia.iot.ui.PlayVideoActivity;
import cn.fennenia.iot.ui.VideoVoiceFragment;
import cn.fennenia.iot.ui.VoiceFragment;
import cn.fennenia.iot.ui.VoiceCommandControlsActivity;
import cn.fennenia.iot.ui.WakeUpActivity;
import cn.fennenia.iot.ui.WatchmenLandVideoVoiceFragment;
import cn.fennenia.iot.ui.WatchmenIndexActivity;
import cn.fennenia.iot.util.SqlManager;

// Voice commands; speech comes in as Android's recognizer delivers it.
@RunWith(RobolectricTestRunner.class)
public class VoiceIT {
	@Rule
	public final Droid d = new Droid();

	/** The user holds the speak button and says text. */
	private void say(String text) {
		d.click(R.id.img_spk_ic);
		Bundle results = new Bundle();
		results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(text)));
		shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
		d.pump();
	}

	/**
	 * The security home, with the screen size that LoginActivity.onWindowFocusChanged stores when its window gets
	 * the focus (Droid's windows are not laid out, so this stores what that method would).
	 */
	private void securityHome() {
		StartIT.securityHome(d);
		DisplayMetrics dm = d.top().getResources().getDisplayMetrics();
		ContentValues values = new ContentValues();
		values.put("phoneh", dm.heightPixels);
		values.put("phonew", dm.widthPixels);
		values.put("lan_phoneh", dm.widthPixels);
		values.put("lan_phonew", dm.heightPixels);
		DataSupport.update(AppInfo.class, values, 1);
	}

	/** What the app said aloud. */
	private static List<String> spoken() {
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		return tts == null ? new ArrayList<String>() : shadowOf(tts).getSpokenTextList();
	}

	@Test
	public void sayingOpenAndAUnitSwitchesIt() {
		securityHome();
		d.click(R.id.index_voice);
		d.waitFor(NewVoiceCommandActivity.class, 5000);
		// the speech engine comes up, as Android's does a moment after the screen asks for it
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		say("打开客厅灯");
		String order = order("voicers485Control_switch_");
		// 客厅灯: address 1 of the panel (device 3), switched on
		assertTrue(order, order.contains("id=\"3\"") && order.contains("data=\"1\"") && order.contains("cur_value=\"1\""));
		assertTrue(d.waitFor(() -> spoken().contains("好的"), 10000));
		say("关闭客厅灯");
		assertTrue(offSent("voicers485Control_switch_"));
	}

	/** An order named name… that switches 客厅灯 (address 1 of device 3) off has reached the gateway. */
	private boolean offSent(String name) {
		return d.waitFor(() -> Arrays.stream(Droid.gateway("log").split("\n")).anyMatch(l -> l.contains("set " + name)
				&& l.contains("id=\"3\"") && l.contains("data=\"1\"") && l.contains("cur_value=\"0\"")), 15000);
	}

	@Test
	public void theHelpEntryOpensTheVoiceHelp() {
		securityHome();
		d.click(R.id.index_voice);
		d.waitFor(NewVoiceCommandActivity.class, 5000);
		ListView rows = lastResults(); // the first row: a title and the help entry
		tappable(rows.getAdapter().getView(1, null, rows)).performClick();
		d.pump();
		d.waitFor(cn.fennenia.iot.ui.HelpDetailActivity.class, 5000);
		assertEquals("如何使用语音控制？", ((android.widget.TextView) d.top().findViewById(R.id.question)).getText().toString());
		assertNotNull(((android.widget.ImageView) d.top().findViewById(R.id.img_detail_list)).getDrawable());
	}

	/** Picks the row with text in the SelectDeviceDialog the top activity keeps in its field selectDialog. */
	private void pickInDialog(String text) throws Exception {
		pickInDialog(d.top(), text);
	}

	private void pickInDialog(Object screen, String text) throws Exception {
		ListView list = (ListView) ((PopupWindow) field(screen, "selectDialog")).getContentView().findViewById(R.id.tablist);
		List<String> seen = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			List<String> row = Droid.texts(list.getAdapter().getView(i, null, list));
			seen.addAll(row);
			if (row.contains(text)) {
				list.performItemClick(null, i, i);
				d.pump();
				return;
			}
		}
		fail("no row " + text + " in " + seen);
	}

	@Test
	public void customCommandRunsItsActions() throws Exception {
		securityHome();
		d.click(R.id.menu_custom_command);
		d.waitFor(CommandListActivity.class, 5000);
		d.click(R.id.add_cmd);
		d.waitFor(AddCommandActivity.class, 5000);
		// the phrase is spoken: held on the voice button (the text field has the focus, as on a device)
		shadowOf(d.top()).setCurrentFocus(d.top().findViewById(R.id.command));
		d.click(R.id.speak_input);
		View button = d.top().findViewById(R.id.voice_btn);
		int[] at = new int[2];
		button.getLocationInWindow(at);
		d.top().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + 1, at[1] + 1, 0));
		hear("myRecognizer", "我回家了");
		d.top().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, at[0] + 1, at[1] + 1, 0));
		assertTrue(d.waitFor(() -> Droid.texts(d.top()).contains("我回家了"), 5000));
		d.click(R.id.ok);
		d.waitFor(VoiceCommandControlsActivity.class, 5000);
		// two actions: 客厅灯 on, 阳台灯 off
		d.click(R.id.add);
		pickInDialog("智能控制面板");
		pickInDialog("客厅灯");
		pickInDialog(d.top().getString(R.string.event_switch_on));
		d.click(R.id.add);
		pickInDialog("智能控制面板");
		pickInDialog("阳台灯");
		pickInDialog(d.top().getString(R.string.event_switch_off));
		d.click(R.id.add);
		pickInDialog("客厅空调遥控");
		pickInDialog("开机");
		ListView bound = (ListView) d.top().findViewById(R.id.list);
		assertEquals(3, bound.getAdapter().getCount());
		List<String> row = Droid.texts(bound.getAdapter().getView(1, null, bound));
		assertTrue(row.toString(), row.contains("阳台灯"));
		d.click(R.id.back);
		d.waitFor(CommandListActivity.class, 5000);
		assertTrue(Droid.texts(d.top()).toString(), d.waitFor(() -> Droid.texts(d.top()).contains("我回家了"), 5000));
		d.click(R.id.back);
		d.waitFor(cn.fennenia.iot.ui.SecurityActivity.class, 5000);
		// the remote is gone from the gateway since: the app drops it as when the device list comes without it
		SqlManager.RemoveDevice(DataSupport.where("name = ?", "客厅空调遥控").find(Device.class).get(0));
		d.click(R.id.index_voice);
		d.waitFor(NewVoiceCommandActivity.class, 5000);
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		say("我回家了");
		// the bound actions: 客厅灯 (address 1 of device 3) on, 阳台灯 (address 5) off
		assertTrue(d.waitFor(() -> Arrays.stream(Droid.gateway("log").split("\n")).anyMatch(l -> l.contains("set voice")
				&& l.contains("id=\"3\"") && l.contains("data=\"1\"") && l.contains("cur_value=\"1\"")), 15000));
		assertTrue(d.waitFor(() -> Arrays.stream(Droid.gateway("log").split("\n")).anyMatch(l -> l.contains("set voice")
				&& l.contains("id=\"3\"") && l.contains("data=\"5\"") && l.contains("cur_value=\"0\"")), 15000));
	}

	/** The value of a private field. */
	private static Object field(Object o, String name) throws Exception {
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** The speech recognizer inside the engine (MyWakeup or MyRecognizer) the screen keeps in a field hears text. */
	private void hear(String engine, String text) throws Exception {
		hear(d.top(), engine, text);
	}

	private void hear(Object screen, String engine, String text) throws Exception {
		SpeechRecognizer r = (SpeechRecognizer) field(field(screen, engine), "recognizer");
		Bundle results = new Bundle();
		results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(text)));
		shadowOf(r).triggerOnEndOfSpeech(); // as Android: the end of speech, then the results
		shadowOf(r).triggerOnResults(results);
		d.pump();
	}

	/** The robot home's Guard tab, once its camera snapshot shows. */
	private WatchmenIndexActivity guardTab() {
		WatchmenIndexActivity home = RobotIT.robotHome(d);
		d.click(R.id.txt_tab_guard);
		assertTrue(d.waitFor(() -> home.findViewById(R.id.sf_view) != null
				&& home.findViewById(R.id.sf_view).getBackground() instanceof android.graphics.drawable.BitmapDrawable, 10000));
		return home;
	}

	/** The fragment of class cls that fm holds, once it is up. */
	private <T extends Fragment> T fragment(FragmentManager fm, Class<T> cls) {
		List<T> up = new ArrayList<>();
		boolean ok = d.waitFor(() -> {
			for (Fragment f : fm.getFragments() == null ? new ArrayList<Fragment>() : fm.getFragments()) {
				if (cls.isInstance(f) && f.isResumed() && up.isEmpty()) {
					up.add(cls.cast(f));
				}
			}
			return !up.isEmpty();
		}, 10000);
		assertTrue(cls.getSimpleName() + " in " + fm.getFragments(), ok);
		return up.get(0);
	}

	/** The order the gateway got whose name starts with name: its line, once there. */
	private String order(String name) {
		assertTrue(Droid.gateway("log"), d.waitFor(() -> Droid.gateway("log").contains("set " + name), 15000));
		return Droid.gateway("log").split("set " + name)[1].split("\n")[0];
	}

	@Test
	public void theRobotGuardVoicePageTakesACommand() throws Exception {
		WatchmenIndexActivity home = guardTab();
		d.click(R.id.ll_vp_voice);
		VoiceFragment voice = fragment(home.getSupportFragmentManager().findFragmentByTag("guardfrag").getChildFragmentManager(),
				VoiceFragment.class);
		d.click(R.id.img_guard_function); // page 0, the voice page: listen
		hear(voice, "myRecognizer", "打开客厅灯");
		String order = order("voicers485Control_switch_");
		assertTrue(order, order.contains("id=\"3\"") && order.contains("data=\"1\"") && order.contains("cur_value=\"1\""));
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertTrue(d.waitFor(() -> spoken().contains("好的"), 10000));
		// a name two units have: the choice is switched on
		d.click(R.id.img_guard_function);
		hear(voice, "myRecognizer", "打开阳台灯");
		assertTrue(d.waitFor(() -> spoken().contains("请选择"), 10000));
		ListView res = lastResults();
		tappable(res.getAdapter().getView(1, null, res)).performClick();
		d.pump();
		pickInDialog(voice, "来自设备：智能控制面板");
		order = order("voicers485Control_switch_5_3_");
		assertTrue(order, order.contains("id=\"3\"") && order.contains("data=\"5\"") && order.contains("cur_value=\"1\""));
	}

	@Test
	public void theLandscapeGuardVoicePageTakesACommand() throws Exception {
		WatchmenIndexActivity home = guardTab();
		d.click(R.id.img_video_fs); // full screen: the device turns
		d.turn();
		d.click(R.id.control);
		d.click(R.id.video_voice);
		WatchmenLandVideoVoiceFragment voice = fragment(home.getSupportFragmentManager(), WatchmenLandVideoVoiceFragment.class);
		d.click(R.id.img_spk_ic);
		hear(voice, "myRecognizer", "打开客厅灯");
		String order = order("vv_voicers485Control_switch_");
		assertTrue(order, order.contains("id=\"3\"") && order.contains("data=\"1\"") && order.contains("cur_value=\"1\""));
	}

	@Test
	public void theCameraVoicePageTakesACommand() throws Exception {
		securityHome();
		d.click(R.id.index_video);
		d.waitFor(cn.fennenia.iot.ui.VideosActivity.class, 5000);
		StartIT.pick(d, R.id.videolist, "客厅摄像机");
		PlayVideoActivity video = d.waitFor(PlayVideoActivity.class, 5000);
		d.click(R.id.control);
		d.click(R.id.video_voice);
		VideoVoiceFragment voice = fragment(video.getSupportFragmentManager(), VideoVoiceFragment.class);
		d.click(R.id.img_spk_ic);
		hear(voice, "myRecognizer", "打开客厅灯");
		String order = order("vv_voicers485Control_switch_");
		assertTrue(order, order.contains("id=\"3\"") && order.contains("data=\"1\"") && order.contains("cur_value=\"1\""));
		// the page's first update runs to its end
		assertTrue(d.waitFor(() -> video.getSharedPreferences("gsiot_setting", 0).getBoolean("videovoice_updated", false), 10000));
	}

	@Test
	public void wakeWordOpensTheAssistant() throws Exception {
		guardTab();
		d.click(R.id.GS_wakeup);
		d.waitFor(WakeUpActivity.class, 5000);
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		hear("myWakeup", "小G小G");
		// woken: the wake engine stops listening and the recognizer takes the microphone
		assertEquals(false, field(field(d.top(), "myWakeup"), "listening"));
		hear("myRecognizer", "打开客厅灯");
		String order = order("wakeuprs485Control_switch_");
		assertTrue(order, order.contains("id=\"3\"") && order.contains("cur_value=\"1\""));
		assertTrue(d.waitFor(() -> spoken().contains("好的"), 10000));
		hear("myRecognizer", "关闭客厅灯");
		assertTrue(offSent("wakeuprs485Control_switch_"));
	}

	/** The result rows of the last thing said: the inner list of the last row of the conversation. */
	private ListView lastResults() {
		ListView talk = (ListView) d.top().findViewById(R.id.list_cmdlist);
		View row = talk.getAdapter().getView(talk.getAdapter().getCount() - 1, null, talk);
		return (ListView) row.findViewById(R.id.list_childlist);
	}

	/** The view in v that takes the tap. */
	private static View tappable(View v) {
		if (v.hasOnClickListeners()) {
			return v;
		}
		for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
			View t = tappable(((android.view.ViewGroup) v).getChildAt(i));
			if (t != null) {
				return t;
			}
		}
		return null;
	}

	@Test
	public void anAmbiguousNameAsksWhichOne() throws Exception {
		securityHome();
		d.click(R.id.index_voice);
		d.waitFor(NewVoiceCommandActivity.class, 5000);
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		say("打开阳台灯"); // the panel and the sensor both have one
		assertTrue(d.waitFor(() -> spoken().contains("请选择"), 10000));
		ListView res = lastResults();
		View row = res.getAdapter().getView(1, null, res);
		assertTrue(Droid.texts(row).toString(), Droid.texts(row).contains("点击选择"));
		tappable(row).performClick();
		d.pump();
		pickInDialog("来自设备：智能控制面板");
		String order = order("voicers485Control_switch_5_3_");
		assertTrue(order, order.contains("id=\"3\"") && order.contains("data=\"5\"") && order.contains("cur_value=\"1\""));
		// two switches in one phrase: the operation between the names is on for the left one and off for the right one
		say("客厅灯打开关闭阳台灯");
		assertTrue(d.waitFor(() -> lastResults().getAdapter().getCount() == 3, 10000));
		res = lastResults();
		row = res.getAdapter().getView(2, null, res); // 客厅灯 is found, 阳台灯 asks again
		assertTrue(Droid.texts(row).toString(), Droid.texts(row).contains("点击选择"));
		tappable(row).performClick();
		d.pump();
		pickInDialog("来自设备：智能控制面板");
		assertTrue(Droid.gateway("log"), d.waitFor(() -> Arrays.stream(Droid.gateway("log").split("\n")).anyMatch(l -> l.contains("set voicers485Control_switch_5_3_")
				&& l.contains("data=\"5\"") && l.contains("cur_value=\"0\"")), 15000));
	}
}
