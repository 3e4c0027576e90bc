package cn.fennenia.iot.system;

import static org.junit.Assert.*;

import cn.fennenia.iot.model.Command;
import cn.fennenia.iot.model.VoicePinyin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

// Pinyin helpers behind voice matching (GSVoiceRecgnizer) and the command/user lists.
public class PinyinTest {

	@Test
	public void syllablesAndInitialsLineUp() {
		// GSVoiceRecgnizer takes syllable i for initial i: digits read in Chinese, letters kept,
		// spaces and punctuation dropped, ü written v
		String[] p = ChineseLetter.getPinyin("打开 1号绿灯,TV");
		assertEquals("da_kai_yi_hao_lv_deng_t_v", p[0]);
		assertEquals("dakaiyihaolvdengtv", p[1]);
		assertEquals("dkyhldtv", p[2]);
		assertEquals("da_kai", ChineseLetter.chineseStrToPinyin("打开"));
	}

	@Test
	public void everyReadingOfANameGetsARow() {
		List<VoicePinyin> rows = ChineseLetter.getVoicePinyins("银行", "13800000000_ctl001@iot.example");
		List<String> got = new ArrayList<String>();
		for (VoicePinyin v : rows)
			got.add(v.getPinyin_underline() + "|" + v.getPinyin() + "|" + v.getPinyin_logogram());
		assertTrue(got.toString(), got.contains("yin_hang|yinhang|yh"));
		assertTrue(got.toString(), got.contains("yin_xing|yinxing|yx"));
	}

	@Test
	public void digitsTurnBothWays() {
		// AddCommandActivity: SubPY from the Chinese-digit form, section from the Arabic form
		assertEquals("一号灯零", ChineseLetter.changecount("1号灯0"));
		assertEquals("1号灯0", ChineseLetter.replacenum("一号灯零"));
		assertEquals("YHD", ChineseLetter.getFirstLetter(ChineseLetter.changecount("1号灯")));
	}

	@Test
	public void sortLettersWithHashLast() {
		CharacterParser cp = CharacterParser.getInstance();
		assertEquals("ketingdeng", cp.getSelling("客厅灯"));
		// a leading digit stays, so CommandListActivity files the name under "#"
		assertEquals("1haodeng", cp.getSelling("1号灯"));
		List<Command> cmds = new ArrayList<Command>();
		for (String l : new String[] { "#", "K", "#", "B" }) {
			Command c = new Command();
			c.setSortLetters(l);
			cmds.add(c);
		}
		Collections.sort(cmds, new PinyinComparator());
		String order = "";
		for (Command c : cmds)
			order += c.getSortLetters();
		assertEquals("BK##", order);
	}
}
