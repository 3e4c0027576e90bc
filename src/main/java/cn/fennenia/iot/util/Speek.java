/*
 * Wraps TextToSpeech so each sentence queues behind the one playing, and each finished or failed
 * utterance sends SPEAK_FINISH to the handler. Until onInit reports success, Speeking stores
 * sentences in pendingList. onInit then sets Chinese, sets ready and plays the stored sentences in
 * order under the same lock, so no sentence slips in between. If init fails, ready stays false and
 * sentences keep collecting.
 */
package cn.fennenia.iot.util;

import android.content.Context;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * 语音播报（TextToSpeech）。每句播完向handler发送1111，调用方据此播下一句。
 * 引擎初始化完成前要播的句子先保存，初始化后再播。
 */
public class Speek {

	public static final int SPEAK_FINISH = 1111;

	private TextToSpeech tts;
	private Handler mHandler;
	private boolean ready = false;
	private String pending = null;
	private final ArrayList<String> pendingList = new ArrayList<String>();
	/**
	 * Each utterance gets a new id; TextToSpeech calls the progress listener only for utterances
	 * that carry an id.
	 */
	private int utteranceId = 0;

	public Speek(Context context, Handler handler) {
		mHandler = handler;
		tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
			@Override
			public void onInit(int status) {
				if (status != TextToSpeech.SUCCESS) {
					return;
				}
				tts.setLanguage(Locale.CHINA);
				synchronized (pendingList) {
					ready = true;
					for (String text : pendingList) {
						speak(text);
					}
					pendingList.clear();
				}
				pending = null;
			}
		});
		tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
			@Override
			public void onStart(String id) {
			}

			@Override
			public void onDone(String id) {
				// Sending through the handler moves the follow-up onto the handler's thread
				// instead of the speech engine's callback thread.
				mHandler.sendEmptyMessage(SPEAK_FINISH);
			}

			@Override
			public void onError(String id) {
				// 出错也算这句结束，不让后面的句子卡住
				mHandler.sendEmptyMessage(SPEAK_FINISH);
			}
		});
	}

	/** 播报一句，排在正在播的句子后面 */
	public void Speeking(String text) {
		synchronized (pendingList) {
			if (ready) {
				speak(text);
			} else {
				pendingList.add(text);
			}
		}
	}

	private void speak(String text) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, String.valueOf(++utteranceId));
		// QUEUE_ADD appends instead of interrupting the sentence being spoken.
		tts.speak(text, TextToSpeech.QUEUE_ADD, params);
	}

	public void Stop() {
		pending = null;
		pendingList.clear();
		tts.stop();
	}

	public void Destory() {
		pending = null;
		pendingList.clear();
		tts.stop();
		// After shutdown the engine cannot speak again, so this instance is finished.
		tts.shutdown();
	}
}
