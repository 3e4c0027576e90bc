/*
 * Pull-parses the update XML into one UpdateInfo, matching tags by name anywhere in the document.
 * A later tag with the same name overwrites an earlier one, and unknown tags are skipped.
 */
package cn.fennenia.iot.system;

import android.util.Xml;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

/**
 * 解析更新文件 android_update.xml：
 * &lt;update&gt;&lt;versioncode&gt;99&lt;/versioncode&gt;&lt;name&gt;gsiot.apk&lt;/name&gt;
 * &lt;description&gt;…&lt;/description&gt;&lt;downloadurl&gt;http://…/gsiot.apk&lt;/downloadurl&gt;&lt;/update&gt;
 */
public class UpdateInfoParser {

	public static UpdateInfo getUpdataInfo(InputStream in) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(in, "UTF-8");
		UpdateInfo info = new UpdateInfo();
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_TAG) {
				String name = parser.getName();
				if ("versioncode".equals(name)) {
					// A versioncode that is not a number throws NumberFormatException out of the
					// method.
					info.setVersioncode(Integer.parseInt(parser.nextText().trim()));
				} else if ("name".equals(name)) {
					info.setName(parser.nextText().trim());
				} else if ("description".equals(name)) {
					// The description is not trimmed, so its own leading and trailing whitespace
					// and line breaks are kept.
					info.setDescription(parser.nextText());
				} else if ("downloadurl".equals(name)) {
					info.setDownloadurl(parser.nextText().trim());
				}
			}
			eventType = parser.next();
		}
		return info;
	}
}
