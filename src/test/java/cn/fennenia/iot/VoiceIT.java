package cn.fennenia.iot;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.content.ContentValues;
import android.util.DisplayMetrics;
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
import cn.fennenia.iot.ui.AddCommandActivity;
import cn.fennenia.iot.ui.CommandListActivity;
import cn.fennenia.iot.ui.NewVoiceCommandActivity;
import cn.fennenia.iot.ui.VoiceCommandControlsActivity;
import cn.fennenia.iot.ui.WakeUpActivity;
import cn.fennenia.iot.ui.WatchmenIndexActivity;

// J42-J44: voice commands; speech comes in as Android's recognizer delivers it.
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
		assertTrue(d.waitFor(() -> Droid.gateway("log").contains("set voicers485Control_switch_"), 15000));
		String order = Droid.gateway("log").split("set voicers485Control_switch_")[1].split("\n")[0];
		// 客厅灯: address 1 of the panel (device 3), switched on
		assertTrue(order, order.contains("id=\"3\"") && order.contains("data=\"1\"") && order.contains("cur_value=\"1\""));
		assertTrue(d.waitFor(() -> spoken().contains("好的"), 10000));
	}

	/** Picks the row with text in the SelectDeviceDialog the top activity keeps in its field selectDialog. */
	private void pickInDialog(String text) throws Exception {
		java.lang.reflect.Field f = d.top().getClass().getDeclaredField("selectDialog");
		f.setAccessible(true);
		ListView list = (ListView) ((PopupWindow) f.get(d.top())).getContentView().findViewById(R.id.tablist);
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
		d.type(R.id.command, "我回家了");
		d.click(R.id.ok);
		d.waitFor(VoiceCommandControlsActivity.class, 5000);
		d.click(R.id.add);
		pickInDialog("智能控制面板");
		pickInDialog("客厅灯");
		pickInDialog(d.top().getString(R.string.event_switch_on));
		ListView bound = (ListView) d.top().findViewById(R.id.list);
		assertEquals(1, bound.getAdapter().getCount());
		List<String> row = Droid.texts(bound.getAdapter().getView(0, null, bound));
		assertTrue(row.toString(), row.contains("客厅灯"));
		d.click(R.id.back);
		d.waitFor(CommandListActivity.class, 5000);
		assertTrue(Droid.texts(d.top()).toString(), d.waitFor(() -> Droid.texts(d.top()).contains("我回家了"), 5000));
		d.click(R.id.back);
		d.waitFor(cn.fennenia.iot.ui.SecurityActivity.class, 5000);
		d.click(R.id.index_voice);
		d.waitFor(NewVoiceCommandActivity.class, 5000);
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		say("我回家了");
		// the bound action: 客厅灯 (address 1 of device 3) on
		assertTrue(d.waitFor(() -> Arrays.stream(Droid.gateway("log").split("\n")).anyMatch(l -> l.contains("set voice")
				&& l.contains("id=\"3\"") && l.contains("data=\"1\"") && l.contains("cur_value=\"1\"")), 15000));
	}

	/** The value of a private field. */
	private static Object field(Object o, String name) throws Exception {
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** The speech recognizer inside the engine (MyWakeup or MyRecognizer) the screen keeps in a field hears text. */
	private void hear(String engine, String text) throws Exception {
		SpeechRecognizer r = (SpeechRecognizer) field(field(d.top(), engine), "recognizer");
		Bundle results = new Bundle();
		results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(text)));
		shadowOf(r).triggerOnResults(results);
		d.pump();
	}

	@Test
	public void wakeWordOpensTheAssistant() throws Exception {
		WatchmenIndexActivity home = RobotIT.robotHome(d);
		d.click(R.id.txt_tab_guard);
		// the Guard tab is up once its camera snapshot shows
		assertTrue(d.waitFor(() -> home.findViewById(R.id.sf_view) != null
				&& home.findViewById(R.id.sf_view).getBackground() instanceof android.graphics.drawable.BitmapDrawable, 10000));
		d.click(R.id.GS_wakeup);
		d.waitFor(WakeUpActivity.class, 5000);
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		hear("myWakeup", "小G小G");
		// woken: the wake engine stops listening and the recognizer takes the microphone
		assertEquals(false, field(field(d.top(), "myWakeup"), "listening"));
		hear("myRecognizer", "打开客厅灯");
		assertTrue(d.waitFor(() -> Droid.gateway("log").contains("set wakeuprs485Control_switch_"), 15000));
		String order = Droid.gateway("log").split("set wakeuprs485Control_switch_")[1].split("\n")[0];
		assertTrue(order, order.contains("id=\"3\"") && order.contains("cur_value=\"1\""));
		assertTrue(d.waitFor(() -> spoken().contains("好的"), 10000));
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
		assertTrue(d.waitFor(() -> Droid.gateway("log").contains("set voicers485Control_switch_5_3_"), 15000));
		String order = Droid.gateway("log").split("set voicers485Control_switch_5_3_")[1].split("\n")[0];
		assertTrue(order, order.contains("id=\"3\"") && order.contains("data=\"5\"") && order.contains("cur_value=\"1\""));
	}
}
