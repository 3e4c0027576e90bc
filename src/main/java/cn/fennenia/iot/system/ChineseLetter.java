/*
 * Turns text into pinyin syllables for voice matching. Each character is mapped by syllables:
 * digits are read as Chinese numerals, Latin letters are kept in lowercase, Han characters are
 * looked up through pinyin4j with the shared FORMAT, and anything else is dropped. getPinyin keeps
 * the first reading of each character and builds the underscored, joined and initial-letter forms
 * in one pass. getVoicePinyins instead expands every combination of readings into its own
 * VoicePinyin row. The other helpers convert digits both ways, build uppercase initials, and read
 * a JSON array of device objects into string maps.
 */
package cn.fennenia.iot.system;

import cn.fennenia.iot.model.VoicePinyin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 拼音工具（pinyin4j）。
 * 语音匹配把一段文字拆成“音节”：汉字取拼音（无声调、小写，ü写作v），阿拉伯数字按汉字数字读，
 * 英文字母取小写字母本身，其他字符（空格、标点）跳过。
 * 三种写法：下划线分隔的音节 "ke_ting_deng"、连写 "ketingdeng"、
 * 简拼（每个音节的首字母）"ktd"——简拼与音节一一对应，长度相同。
 */
public class ChineseLetter {
	/**
	 * Indexed by digit value: charAt(d) gives the numeral for d and indexOf gives d back, so
	 * changecount and replacenum undo each other one digit at a time.
	 */
	private static final String CN_DIGITS = "零一二三四五六七八九";

	/**
	 * Shared by every lookup and set up once in the static block below; because its output has no
	 * tones, readings can merge tone variants into one entry.
	 */
	private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();
	static {
		FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	/**
	 * 一个汉字的全部读音（去声调后去重，第一个为常用读音）；不是汉字返回null
	 */
	static String[] readings(char c) {
		String[] all;
		try {
			all = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
		} catch (BadHanyuPinyinOutputFormatCombination e) {
			return null;
		}
		if (all == null || all.length == 0) {
			return null;
		}
		// The LinkedHashSet merges readings that differ only in tone and keeps pinyin4j's order,
		// so index 0 is still the first reading listed.
		LinkedHashSet<String> set = new LinkedHashSet<String>();
		for (String s : all) {
			set.add(s);
		}
		return set.toArray(new String[set.size()]);
	}

	/**
	 * 一个字符作为音节的读法；跳过的字符返回null
	 */
	private static String[] syllables(char c) {
		// A digit is replaced by its numeral and then falls through to the Han lookup, so '1'
		// yields the readings of 一, not the digit itself.
		if (c >= '0' && c <= '9') {
			c = CN_DIGITS.charAt(c - '0');
		}
		// ASCII letters become one-character syllables, e.g. 'A' → {"a"}; any other non-Han
		// character gets null from readings and is skipped.
		if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
			return new String[] { String.valueOf(Character.toLowerCase(c)) };
		}
		return readings(c);
	}

	/**
	 * 音节用"_"连接，如 "打开" → "da_kai"
	 */
	public static String chineseStrToPinyin(String chinese) {
		return getPinyin(chinese)[0];
	}

	/**
	 * 返回三项：[0]下划线分隔的音节，[1]连写拼音，[2]简拼
	 */
	public static String[] getPinyin(String str) {
		StringBuilder underline = new StringBuilder();
		StringBuilder pinyin = new StringBuilder();
		StringBuilder logogram = new StringBuilder();
		// Skipped characters add nothing to any of the three builders, so the logogram keeps one
		// letter per syllable. Example: "1号灯" → "yi_hao_deng", "yihaodeng", "yhd".
		for (int i = 0; i < str.length(); i++) {
			String[] s = syllables(str.charAt(i));
			if (s == null) {
				continue;
			}
			if (underline.length() > 0) {
				underline.append("_");
			}
			// Only the first reading is used here; the other readings of a polyphonic character
			// are expanded only by getVoicePinyins.
			underline.append(s[0]);
			pinyin.append(s[0]);
			logogram.append(s[0].charAt(0));
		}
		return new String[] { underline.toString(), pinyin.toString(), logogram.toString() };
	}

	/**
	 * 为一个名称生成VoicePinyin行：多音字的每种读音组合各一行
	 */
	public static ArrayList<VoicePinyin> getVoicePinyins(String name, String owner) {
		List<String[]> chars = new ArrayList<String[]>();
		for (int i = 0; i < name.length(); i++) {
			String[] s = syllables(name.charAt(i));
			if (s != null) {
				chars.add(s);
			}
		}
		// 读音组合，每个组合是一串音节
		List<List<String>> combos = new ArrayList<List<String>>();
		// Seeding the list with one empty combo starts the product at one row, so a name with no
		// readable characters still yields one row, with empty pinyin fields.
		combos.add(new ArrayList<String>());
		// Cartesian product: each step multiplies the number of rows by that character's reading
		// count. With counts 2, 1 and 3 the result has 2×1×3 = 6 combos, so the row count grows
		// multiplicatively with name length.
		for (String[] choices : chars) {
			List<List<String>> next = new ArrayList<List<String>>();
			for (List<String> combo : combos) {
				for (String choice : choices) {
					List<String> longer = new ArrayList<String>(combo);
					longer.add(choice);
					next.add(longer);
				}
			}
			combos = next;
		}
		ArrayList<VoicePinyin> result = new ArrayList<VoicePinyin>();
		// Each combo is joined the same way getPinyin does it; the first combo takes every first
		// reading, so the first row matches getPinyin's output.
		for (List<String> combo : combos) {
			StringBuilder underline = new StringBuilder();
			StringBuilder pinyin = new StringBuilder();
			StringBuilder logogram = new StringBuilder();
			for (String s : combo) {
				if (underline.length() > 0) {
					underline.append("_");
				}
				underline.append(s);
				pinyin.append(s);
				logogram.append(s.charAt(0));
			}
			VoicePinyin vp = new VoicePinyin();
			vp.setName(name);
			vp.setOwner(owner);
			vp.setPinyin(pinyin.toString());
			vp.setPinyin_underline(underline.toString());
			vp.setPinyin_logogram(logogram.toString());
			result.add(vp);
		}
		return result;
	}

	/**
	 * 阿拉伯数字换成汉字数字，如 "1号灯" → "一号灯"
	 */
	public static String changecount(String text) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c >= '0' && c <= '9') {
				sb.append(CN_DIGITS.charAt(c - '0'));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * 汉字数字换成阿拉伯数字，如 "一号灯" → "1号灯"
	 */
	public static String replacenum(String text) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// indexOf returns -1 for any character outside CN_DIGITS, so only the ten single
			// numerals are replaced and everything else is copied as is.
			int n = CN_DIGITS.indexOf(c);
			if (n >= 0) {
				sb.append((char) ('0' + n));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * 每个汉字取拼音首字母（大写），其他字符原样（字母转大写），如 "客厅1" → "KT1"
	 */
	public static String getFirstLetter(String text) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// Digits, letters and punctuation have no reading and are only uppercased; a Han
			// character contributes the uppercased initial of its first reading, e.g. 客 → K.
			String[] r = readings(c);
			if (r == null) {
				sb.append(Character.toUpperCase(c));
			} else {
				sb.append(Character.toUpperCase(r[0].charAt(0)));
			}
		}
		return sb.toString();
	}

	/**
	 * 解析组合指令的arrdev：JSON数组，每项一个对象（键dev_id、dev_type、dev_name、type、
	 * address_name、address_data、address_CV、button_code、button_name），
	 * 值一律取字符串。写入方：new JSONArray(List&lt;HashMap&lt;String,String&gt;&gt;).toString()
	 */
	public static List<HashMap<String, String>> toHashMap(String arrdev) {
		List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		try {
			// Malformed JSON or a bad element throws JSONException, which is printed; the maps
			// parsed before the failure are still returned.
			JSONArray array = new JSONArray(arrdev);
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				HashMap<String, String> map = new HashMap<String, String>();
				Iterator<String> keys = obj.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					map.put(key, obj.getString(key));
				}
				list.add(map);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}
}
