/*
 * Wraps the platform SpeechRecognizer and turns its RecognitionListener callbacks into
 * IRecogListener calls. The constructor creates the recognizer and its listener; start builds a
 * free-form recognition intent from a parameter map, sets the two flags that gate volume and audio
 * callbacks, and begins listening. Errors and final results are both followed by onAsrExit. stop,
 * cancel and release end a session from the caller side, and release leaves the instance unusable.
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

import cn.fennenia.iot.handler.IRecogListener;

/**
 * 语音识别（android.speech.SpeechRecognizer），事件转给IRecogListener。
 * start的参数用到：vad.endpoint-timeout（大于0时为说话结束后多少毫秒静音算结束）、
 * accept-audio-volume（是否回调音量，默认回调）、accept-audio-data（是否回调录音数据）。
 * 识别语言为普通话。
 */
public class MyRecognizer {

	private SpeechRecognizer recognizer;
	private IRecogListener listener;
	/**
	 * Set again by each start call and read inside the callbacks.
	 */
	private boolean acceptVolume = true;
	private boolean acceptAudio = false;

	public MyRecognizer(Context context, IRecogListener recogListener) {
		listener = recogListener;
		recognizer = SpeechRecognizer.createSpeechRecognizer(context);
		recognizer.setRecognitionListener(new RecognitionListener() {
			@Override
			public void onReadyForSpeech(Bundle params) {
				listener.onAsrReady();
			}

			@Override
			public void onBeginningOfSpeech() {
				listener.onAsrBegin();
			}

			@Override
			public void onRmsChanged(float rmsdB) {
				if (acceptVolume) {
					// rmsdB大致在-2到10之间，换算成0到100
					int percent = (int) ((rmsdB + 2) * 100 / 12);
					// Values are clamped to 0–100: rmsdB 4 gives (6·100)/12 = 50, -5 gives -25 and
					// becomes 0, and 13 gives 125 and becomes 100.
					percent = Math.max(0, Math.min(100, percent));
					// The raw volume is the dB value truncated to an int.
					listener.onAsrVolume((int) rmsdB, percent);
				}
			}

			@Override
			public void onBufferReceived(byte[] buffer) {
				if (acceptAudio) {
					// The whole buffer is passed, from offset 0 to its full length.
					listener.onAsrAudio(buffer, 0, buffer.length);
				}
			}

			@Override
			public void onEndOfSpeech() {
				listener.onAsrEnd();
			}

			@Override
			public void onError(int error) {
				// The error result has no texts and carries the platform error code; subErr is 0
				// and mlp is empty.
				listener.onAsrFinishError(error, 0, errorText(error), "", new RecogResult(null, error));
				listener.onAsrExit();
			}

			@Override
			public void onResults(Bundle results) {
				String[] texts = texts(results);
				RecogResult result = new RecogResult(texts, 0);
				// The order is final result, then finish, then exit, so listeners see the text
				// before the session ends.
				listener.onAsrFinalResult(texts, result);
				listener.onAsrFinish(result);
				listener.onAsrExit();
			}

			@Override
			public void onPartialResults(Bundle partialResults) {
				String[] texts = texts(partialResults);
				// Partial texts come from the same bundle key as final ones and may be empty.
				listener.onAsrPartialResult(texts, new RecogResult(texts, 0));
			}

			@Override
			public void onEvent(int eventType, Bundle params) {
			}
		});
	}

	public void start(Map<String, Object> params) {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN");
		intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
		Object timeout = params.get("vad.endpoint-timeout");
		// Only an Integer above 0 is used; it is converted to long because the extra is read as
		// milliseconds in a long.
		if (timeout instanceof Integer && (Integer) timeout > 0) {
			intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS,
					((Integer) timeout).longValue());
		}
		Object volume = params.get("accept-audio-volume");
		// Volume callbacks stay on unless the map holds Boolean false; a missing key or any other
		// type leaves them on.
		acceptVolume = !(volume instanceof Boolean) || (Boolean) volume;
		Object audio = params.get("accept-audio-data");
		// Audio callbacks are on only when the map holds Boolean true.
		acceptAudio = (audio instanceof Boolean) && (Boolean) audio;
		// The platform requires SpeechRecognizer calls to be made from the main thread.
		recognizer.startListening(intent);
	}

	/** 停止录音，已说的话继续识别出结果 */
	public void stop() {
		recognizer.stopListening();
	}

	/** 取消本次识别，不再有结果 */
	public void cancel() {
		recognizer.cancel();
	}

	public void release() {
		// The session is cancelled before destroy so no callback arrives on a destroyed
		// recognizer.
		recognizer.cancel();
		recognizer.destroy();
	}

	private static String[] texts(Bundle bundle) {
		ArrayList<String> list = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
		// A missing results key gives an empty array, which the callers' length checks handle.
		if (list == null) {
			return new String[0];
		}
		return list.toArray(new String[list.size()]);
	}

	private static String errorText(int error) {
		switch (error) {
		case SpeechRecognizer.ERROR_AUDIO:
			return "录音出错";
		case SpeechRecognizer.ERROR_CLIENT:
			return "客户端出错";
		case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
			return "没有录音权限";
		case SpeechRecognizer.ERROR_NETWORK:
		// Both network error codes share one text.
		case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
			return "网络出错";
		case SpeechRecognizer.ERROR_NO_MATCH:
			return "没有识别结果";
		case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
			return "识别引擎忙";
		case SpeechRecognizer.ERROR_SERVER:
			return "服务器出错";
		case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
			return "没有说话";
		default:
			return "识别出错";
		}
	}
}
