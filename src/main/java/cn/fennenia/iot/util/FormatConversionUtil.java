/*
 * Converts between hexadecimal text and byte arrays, two hex digits per byte, one direction per
 * method.
 */
package cn.fennenia.iot.util;

/**
 * 十六进制字符串和字节数组互转（配网UDP协议用）。
 */
public class FormatConversionUtil {

	/** "14ac" -> {0x14, 0xac}，大小写都可以，长度须为偶数 */
	public static byte[] hexStringToBytes(String hex) {
		// The byte count is half the length rounded down, so an odd-length string drops its last
		// character: "abc" yields one byte.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			int high = Character.digit(hex.charAt(i * 2), 16);
			int low = Character.digit(hex.charAt(i * 2 + 1), 16);
			// The first digit becomes the high nibble: 'a','c' give 10<<4 | 12 = 0xAC, stored as
			// the signed byte -84.
			bytes[i] = (byte) ((high << 4) | low);
		}
		return bytes;
	}

	/** {0x14, 0xe0} -> "14e0"（小写） */
	public static String bytesToHexString(byte[] bytes, int length) {
		StringBuilder sb = new StringBuilder(length * 2);
		// Only the first length bytes are written, so a length larger than the array throws.
		for (int i = 0; i < length; i++) {
			// Masking with 0xFF turns a negative byte into 0–255, so -84 prints as "ac" rather
			// than "ffffffac".
			String h = Integer.toHexString(bytes[i] & 0xFF);
			// Values below 16 give one digit and are padded, so 0x05 becomes "05".
			if (h.length() < 2) {
				sb.append('0');
			}
			sb.append(h);
		}
		return sb.toString();
	}
}
