/*
 * Feeds literal XML replies to the app's parsers: GSIOTAPIXmlParser for the controller list,
 * ServerInfoParser for the cloud server list and UpdateInfoParser for the update description. The
 * update result is also sent through a Parcel round trip, as for the "info" extra. Each input is
 * built by the in helper.
 */
package cn.fennenia.iot.system;

import static org.junit.Assert.*;

import android.os.Parcel;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The web replies as the app's parsers read them.
@RunWith(RobolectricTestRunner.class)
public class ParsersTest {

	private static InputStream in(String xml) throws Exception {
		// The bytes are encoded explicitly as UTF-8 to match the declared encoding, so the Chinese
		// text parses the same whatever the platform's default charset.
		return new ByteArrayInputStream(xml.getBytes("UTF-8"));
	}

	@Test
	public void getjidKeepsTheFiveListsAligned() throws Exception {
		GSIOTAPI api = new GSIOTAPIXmlParser().parse(in("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<iotapi>\n"
				+ " <error>0</error>\n"
				+ " <item jid=\"ctl001@iot.example\" displayname=\"家\" srcname=\"GS-1\" append=\"0\" sn=\"abc\"/>\n"
				+ " <item jid=\"gie002@iot.example\" displayname=\"父母\"></item>\n</iotapi>"));
		assertEquals(0, api.getError());
		// The second item carries only jid and displayname, yet it still appears at index 1 in
		// each list.
		assertEquals(Arrays.asList("ctl001@iot.example", "gie002@iot.example"), api.jidlist());
		assertEquals(Arrays.asList("家", "父母"), api.displaynamelist());
		// missing attributes still fill a slot, so index i is one controller in every list
		assertEquals(Arrays.asList("GS-1", ""), api.srcNamelist());
		// A missing append reads as 0, and a missing srcname or sn reads as an empty string.
		assertEquals(Arrays.asList(0, 0), api.appendlist());
		assertEquals(Arrays.asList("abc", ""), api.getSnlist());
	}

	@Test
	public void cloudCodeSelectsTheServerRow() throws Exception {
		// GSUtil.getServer / ForegroundActivity: code = row 0, server = row code+1
		List<HashMap<String, String>> maps = ServerInfoParser.parseXml(in(
				"<cloud>\n  <code>1</code>\n  <server>media.example</server>\n  <server>media2.example</server>\n</cloud>"));
		// Three maps come back in document order: one for code and one for each server element.
		assertEquals(3, maps.size());
		int code = Integer.valueOf(maps.get(0).get("code"));
		// Worked through: code 1 selects index 1+1 = 2, which is the second server,
		// "media2.example".
		assertEquals("media2.example", maps.get(code + 1).get("server"));
	}

	@Test
	public void updateFileIsParsedAndTravelsToDownloadService() throws Exception {
		UpdateInfo info = UpdateInfoParser.getUpdataInfo(in("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<update>\n"
				+ "  <versioncode> 99 </versioncode>\n  <name>gsiot.apk</name>\n"
				+ "  <description>修复&amp;改进</description>\n"
				+ "  <downloadurl>http://dl.updates.example/gsiot.apk</downloadurl>\n</update>"));
		// UpdateManager puts it in the "info" extra for DownloadService and FileMgrActivity
		Parcel p = Parcel.obtain();
		info.writeToParcel(p, 0);
		// The Parcel is rewound before reading; the asserts show that the spaces around 99 were
		// trimmed and that &amp; was decoded to &.
		p.setDataPosition(0);
		UpdateInfo got = UpdateInfo.CREATOR.createFromParcel(p);
		p.recycle();
		assertEquals(99, got.getVersioncode());
		assertEquals("gsiot.apk", got.getName());
		assertEquals("修复&改进", got.getDescription());
		assertEquals("http://dl.updates.example/gsiot.apk", got.getDownloadurl());
	}
}
