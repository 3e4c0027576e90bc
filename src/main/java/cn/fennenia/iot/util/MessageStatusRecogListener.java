/*
 * Forwards speech-recognition events to an Android Handler as Messages, letting the parent class
 * handle each event first. Text events carry the parent's status field, whose value is read after
 * the super call, as the message's what and arg1 with the text in obj; volume uses a separate code
 * with numbers only.
 */
package cn.fennenia.iot.util;

import android.os.Handler;
import android.os.Message;

/**
 * 把识别事件转成handler消息（what为IStatus的值，arg1为当前状态）：
 * 6 识别结束，obj为识别文字；1001 音量，arg1为音量百分比；999 识别出错，obj为错误描述；
 * 9001 检测到说话结束（识别自动停止）；3、4、5、10 为引擎就绪、开始说话、临时结果、退出。
 */
public class MessageStatusRecogListener extends StatusRecogListener {

	public static final int WHAT_VOLUME = 1001;

	/**
	 * Messages go to whichever thread this handler belongs to.
	 */
	private Handler handler;

	public MessageStatusRecogListener(Handler handler) {
		this.handler = handler;
	}

	@Override
	public void onAsrReady() {
		super.onAsrReady();
		sendMessage(status, "ready");
	}

	@Override
	public void onAsrBegin() {
		super.onAsrBegin();
		sendMessage(status, "begin");
	}

	@Override
	public void onAsrPartialResult(String[] results, RecogResult recogResult) {
		super.onAsrPartialResult(results, recogResult);
		// Only the first candidate is sent; an empty result array sends an empty string.
		sendMessage(status, results.length > 0 ? results[0] : "");
	}

	@Override
	public void onAsrEnd() {
		super.onAsrEnd();
		// End is sent with the parent's WHAT_MESSAGE_STATUS code rather than the current status.
		sendMessage(WHAT_MESSAGE_STATUS, "end");
	}

	@Override
	public void onAsrFinalResult(String[] results, RecogResult recogResult) {
		super.onAsrFinalResult(results, recogResult);
		sendMessage(status, results.length > 0 ? results[0] : "");
	}

	@Override
	public void onAsrFinishError(int error, int subErr, String desc, String mlp, RecogResult descriptor) {
		super.onAsrFinishError(error, subErr, desc, mlp, descriptor);
		sendMessage(status, desc);
	}

	@Override
	public void onAsrVolume(int volume, int volumePercent) {
		super.onAsrVolume(volume, volumePercent);
		// arg1 is the 0–100 percentage and arg2 the raw volume; no obj is attached.
		Message msg = handler.obtainMessage(WHAT_VOLUME, volumePercent, volume);
		handler.sendMessage(msg);
	}

	@Override
	public void onAsrExit() {
		super.onAsrExit();
		sendMessage(status, "exit");
	}

	private void sendMessage(int what, String text) {
		// what becomes the message code, while arg1 is always the current status field and arg2 is
		// 0.
		Message msg = handler.obtainMessage(what, status, 0, text);
		handler.sendMessage(msg);
	}
}
