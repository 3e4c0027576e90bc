/*
 * Checks the GSUtil helpers that the web and XMPP layers rely on: the password digest, signing of
 * web request parameters, recognising robot JIDs by prefix, and splitting an event subject into a
 * title plus key/value pairs. The private md5 helper recomputes the signature independently from
 * the JDK's MessageDigest.
 */
package cn.fennenia.iot.util;

import static org.junit.Assert.*;

import cn.fennenia.iot.system.EncodeHelper;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GSUtilTest {

	private static String md5(String s) throws Exception {
		byte[] h = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
		// BigInteger(1, h) reads the digest as a positive number, and %032x pads leading zeros
		// back to 32 hex digits.
		return String.format("%032x", new BigInteger(1, h));
	}

	@Test
	public void passwordDigestIsTheMiddleOfMd5() {
		// RegMobileUser/ResetPWD send md5 (32 lowercase hex); XMPP and UserState use [8:24]
		assertEquals("e10adc3949e6a85884a37d91f20f883e", EncodeHelper.md5("123456"));
		// Worked example: the full digest e10adc39|49ba59abbe56e057|f20f883e; characters 8 to 24
		// give the 16-digit middle.
		assertEquals("49e6a85884a37d91", GSUtil.MD5pwd("123456"));
	}

	@Test
	public void signIsMd5OfSortedParamsAndSecret() throws Exception {
		// now is captured before the call, so a ts within a minute of it proves that the current
		// UTC time was used.
		long now = System.currentTimeMillis();
		HashMap<String, String> s = GSUtil.getSign("getjid", "13800000000", "49e6a85884a37d91", null, null);
		assertEquals("getjid", s.get("method"));
		assertEquals("1", s.get("v"));
		assertEquals("13800000000", s.get("user"));
		// ts is UTC yyyyMMddHHmmss
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		assertTrue(Math.abs(f.parse(s.get("ts")).getTime() - now) < 60000);
		// The keys are joined in sorted order (method, rv, ts, user, v), and the two null
		// arguments add no keys; rv is copied from the result because the test cannot predict it.
		String base = "method=getjid&rv=" + s.get("rv") + "&ts=" + s.get("ts") + "&user=13800000000&v=1";
		assertEquals(md5(base + "49e6a85884a37d91"), s.get("sign"));
	}

	@Test
	public void robotJidsByPrefixInAnyCase() {
		assertTrue(GSUtil.isRobotJid("gie001@iot.example"));
		assertTrue(GSUtil.isRobotJid("MIE12@iot.example"));
		assertTrue(GSUtil.isRobotJid("gir_7@iot.example"));
		assertFalse(GSUtil.isRobotJid("ctl001@iot.example"));
		// "agie1" fails because the prefix has to open the JID; a match further in does not count.
		assertFalse(GSUtil.isRobotJid("agie1@iot.example"));
	}

	@Test
	public void subjectSplitsIntoTitleAndKeys() {
		// The first slash-separated segment is the title, and each later "key:value" segment is
		// split at its first colon.
		HashMap<String, String> m = GSUtil.subtitle("门磁报警/s:door/dev:ctl001/i:77/ps:p1;p2/online");
		assertEquals("门磁报警", m.get("title"));
		assertEquals("door", m.get("s"));
		assertEquals("ctl001", m.get("dev"));
		assertEquals("77", m.get("i"));
		assertEquals("p1;p2", m.get("ps"));
		// A segment with no colon becomes a key with an empty value; ps above keeps its semicolon
		// unsplit.
		assertEquals("", m.get("online"));
	}
}
