/*
 * Value passed with wake-up callbacks. MyWakeup sets the word with code 0 on success, and a null
 * word with the error code on failure.
 */
package cn.fennenia.iot.util;

/**
 * 一次唤醒的结果：唤醒词和错误码（0为没有错误）。
 */
public class WakeUpResult {

	private String word;
	private int errorCode = 0;

	public WakeUpResult() {
	}

	public WakeUpResult(String word, int errorCode) {
		this.word = word;
		this.errorCode = errorCode;
	}

	public String getWord() {
		return word;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
