/*
 * Orders commands by their sort letter, with "#" placed after every other letter.
 */
package cn.fennenia.iot.system;

import cn.fennenia.iot.model.Command;

import java.util.Comparator;

/**
 * 语音指令按拼音首字母排序，"#"排在最后
 */
public class PinyinComparator implements Comparator<Command> {

	@Override
	public int compare(Command o1, Command o2) {
		String l1 = o1.getSortLetters();
		String l2 = o2.getSortLetters();
		// Equality is tested first, so two "#" entries compare as 0 instead of both claiming to
		// come last.
		if (l1.equals(l2)) {
			return 0;
		} else if (l1.equals("#")) {
			return 1;
		} else if (l2.equals("#")) {
			return -1;
		}
		return l1.compareTo(l2);
	}
}
