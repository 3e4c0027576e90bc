/*
 * Carries one recognition outcome. A null results array keeps the empty default, so
 * getResultsRecognition never returns null and callers can check its length directly.
 */
package cn.fennenia.iot.util;

/**
 * 一次识别的结果：候选文字（第一个可能性最大）和错误码（0为没有错误）。
 */
public class RecogResult {

	private String[] resultsRecognition = new String[0];
	private int error = 0;

	public RecogResult() {
	}

	public RecogResult(String[] results, int error) {
		if (results != null) {
			this.resultsRecognition = results;
		}
		this.error = error;
	}

	public String[] getResultsRecognition() {
		return resultsRecognition;
	}

	public int getError() {
		return error;
	}
}
