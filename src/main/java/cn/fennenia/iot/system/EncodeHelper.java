/*
 * Thin MD5 entry point that forwards to GSEncryptionAndDecryption.md5.
 */
package cn.fennenia.iot.system;

/**
 * MD5摘要（32位小写十六进制）
 */
public class EncodeHelper {

	public static String md5(String text) {
		return GSEncryptionAndDecryption.md5(text);
	}
}
