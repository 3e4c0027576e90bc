/*
 * Builds a pinyin string one character at a time through a single, eagerly created shared
 * instance.
 */
package cn.fennenia.iot.system;

/**
 * 汉字转拼音，用于按拼音排序
 */
public class CharacterParser {
	private static CharacterParser characterParser = new CharacterParser();

	public static CharacterParser getInstance() {
		return characterParser;
	}

	/**
	 * 汉字换成拼音（不带声调、小写、无分隔），其他字符原样保留
	 */
	public String getSelling(String chs) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < chs.length(); i++) {
			char c = chs.charAt(i);
			String[] readings = ChineseLetter.readings(c);
			if (readings == null) {
				sb.append(c);
			} else {
				// For a character with several readings, only the first reading is used. A null
				// input string throws NullPointerException at chs.length().
				sb.append(readings[0]);
			}
		}
		return sb.toString();
	}
}
