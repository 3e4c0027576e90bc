/*
 * Runs android.speech.SpeechRecognizer in a loop as a wake-up detector. start begins a zh-CN
 * free-form session, and each no-match or speech-timeout error starts another one. The first
 * non-empty recognized text ends the loop and goes to onSuccess as the wake word. Any other error
 * ends the loop and goes to onError with its code. The listening flag is shared by the recognizer
 * callbacks and the public methods, so callbacks that arrive after stop or release neither restart
 * nor report.
 */
package cn.fennenia.iot.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;
import java.util.Map;

import cn.fennenia.iot.handler.IWakeupListener;

/**
 * 语音唤醒，用android.speech.SpeechRecognizer持续听：听到一句话就算唤醒，唤醒词是识别出的文字；
 * 没人说话时接着听。唤醒后停止监听，把话筒让给识别，再次start才重新监听。
 * 参数kws-file（唤醒词模型文件）在这里用不到。
 */
public class MyWakeup {

	private SpeechRecognizer recognizer;
	private IWakeupListener listener;
	/**
	 * True only from start until the first wake word, fatal error, stop or release; it decides
	 * whether callbacks restart, report or are dropped.
	 */
	private boolean listening = false;

	public MyWakeup(Context context, IWakeupListener wakeupListener) {
		listener = wakeupListener;
		recognizer = SpeechRecognizer.createSpeechRecognizer(context);
		recognizer.setRecognitionListener(new RecognitionListener() {
			@Override
			public void onReadyForSpeech(Bundle params) {
			}

			@Override
			public void onBeginningOfSpeech() {
			}

			@Override
			public void onRmsChanged(float rmsdB) {
			}

			@Override
			public void onBufferReceived(byte[] buffer) {
				listener.onASrAudio(buffer, 0, buffer.length);
			}

			@Override
			public void onEndOfSpeech() {
			}

			@Override
			public void onError(int error) {
				// A callback arriving after stop or release is ignored, so it cannot start a new
				// session.
				if (!listening) {
					return;
				}
				// Silence and unmatched speech are not failures here; another session starts so
				// listening goes on.
				if (error == SpeechRecognizer.ERROR_NO_MATCH || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
					listen();
				} else {
					listening = false;
					listener.onError(error, "wakeup error " + error, new WakeUpResult(null, error));
				}
			}

			@Override
			public void onResults(Bundle results) {
				if (!listening) {
					return;
				}
				ArrayList<String> texts = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
				// A missing or empty candidate list counts as silence and restarts; only the top
				// candidate, index 0, is used as the word.
				if (texts == null || texts.size() == 0 || texts.get(0).length() == 0) {
					listen();
					return;
				}
				// Cleared before notifying, so a start called from inside onSuccess sets it back
				// to true and takes effect.
				listening = false;
				listener.onSuccess(texts.get(0), new WakeUpResult(texts.get(0), 0));
			}

			@Override
			public void onPartialResults(Bundle partialResults) {
			}

			@Override
			public void onEvent(int eventType, Bundle params) {
			}
		});
	}

	/**
	 * params is not read; calling start again after a wake-up resumes listening.
	 */
	public void start(Map<String, Object> params) {
		listening = true;
		listen();
	}

	private void listen() {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN");
		recognizer.startListening(intent);
	}

	public void stop() {
		listening = false;
		// onStop is reported every time, even when nothing was listening.
		recognizer.cancel();
		listener.onStop();
	}

	/**
	 * Unlike stop, this does not call onStop; once the recognizer is destroyed this instance must
	 * not be started again.
	 */
	public void release() {
		listening = false;
		recognizer.cancel();
		recognizer.destroy();
	}
}
