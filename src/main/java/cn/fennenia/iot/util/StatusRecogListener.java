/*
 * Base IRecogListener that only tracks the engine status in a protected field, for subclasses to
 * extend and read. The status moves from ready to speaking, then to recognition on partial results
 * and end of speech. Any final result or long finish sets finished, a failure sets error and exit
 * sets stopped. Audio, volume, NLU and offline-model callbacks change nothing.
 */
package cn.fennenia.iot.util;

import android.util.Log;

import cn.fennenia.iot.handler.IRecogListener;
import cn.fennenia.iot.handler.IStatus;

/**
 * 识别回调的基础实现：只记录识别引擎当前的状态（IStatus的值）。
 */
public class StatusRecogListener implements IRecogListener, IStatus {

	private static final String TAG = "StatusRecogListener";

	/** 识别引擎当前状态 */
	protected int status = STATUS_NONE;

	@Override
	public void onAsrReady() {
		status = STATUS_READY;
	}

	@Override
	public void onAsrBegin() {
		status = STATUS_SPEAKING;
	}

	@Override
	public void onAsrPartialResult(String[] results, RecogResult recogResult) {
		status = STATUS_RECOGNITION;
	}

	@Override
	public void onAsrAudio(byte[] data, int offset, int length) {
	}

	@Override
	public void onAsrEnd() {
		status = STATUS_RECOGNITION;
	}

	@Override
	public void onAsrLongFinish() {
		status = STATUS_FINISHED;
	}

	@Override
	public void onAsrFinishError(int error, int subErr, String desc, String mlp, RecogResult descriptor) {
		// Both error codes and the description are logged; the mlp text and the result object are
		// not read.
		status = STATUS_ERROR;
		Log.e(TAG, "asr error " + error + "," + subErr + " " + desc);
	}

	@Override
	public void onAsrFinish(RecogResult recogResult) {
		status = STATUS_FINISHED;
	}

	@Override
	public void onAsrFinalResult(String[] results, RecogResult recogResult) {
		status = STATUS_FINISHED;
	}

	@Override
	public void onAsrOnlineNluResult(String nluResult) {
	}

	@Override
	public void onAsrVolume(int volume, int volumePercent) {
	}

	@Override
	public void onAsrExit() {
		status = STATUS_STOPPED;
	}

	@Override
	public void onOfflineLoaded() {
	}

	@Override
	public void onOfflineUnLoaded() {
	}
}
