package cn.fennenia.iot;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.content.ContentValues;
import android.util.DisplayMetrics;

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
import cn.fennenia.iot.ui.NewVoiceCommandActivity;

// J42 (J43, J44 not yet): voice commands; speech comes in as Android's recognizer delivers it.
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
}
