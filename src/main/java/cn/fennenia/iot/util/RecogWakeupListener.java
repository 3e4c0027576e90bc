/*
 * Passes wake-up callbacks on to an Android Handler. A success sends a message whose what is
 * STATUS_WAKEUP_SUCCESS and whose obj is the word, so the reaction runs on the handler's thread.
 */
package cn.fennenia.iot.util;

import android.os.Handler;
import android.util.Log;

import cn.fennenia.iot.handler.IStatus;
import cn.fennenia.iot.handler.IWakeupListener;

/**
 * 唤醒成功时向handler发送7001（IStatus.STATUS_WAKEUP_SUCCESS），obj为唤醒词；出错和结束只记日志。
 */
public class RecogWakeupListener implements IWakeupListener, IStatus {

	private static final String TAG = "RecogWakeupListener";

	private Handler handler;

	public RecogWakeupListener(Handler handler) {
		this.handler = handler;
	}

	@Override
	public void onSuccess(String word, WakeUpResult result) {
		Log.i(TAG, "wakeup word: " + word);
		// With MyWakeup, the word is whatever text the recognizer heard first, not a fixed
		// keyword.
		handler.sendMessage(handler.obtainMessage(STATUS_WAKEUP_SUCCESS, word));
	}

	@Override
	public void onError(int errorCode, String errorMessge, WakeUpResult result) {
		Log.e(TAG, "wakeup error " + errorCode + " " + errorMessge);
	}

	@Override
	public void onStop() {
		Log.i(TAG, "wakeup stopped");
	}

	/**
	 * Audio buffers are dropped; only the outcome is used.
	 */
	@Override
	public void onASrAudio(byte[] data, int offset, int length) {
	}
}
