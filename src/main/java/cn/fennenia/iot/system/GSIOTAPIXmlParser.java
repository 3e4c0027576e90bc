/*
 * Reads the getjid reply with a pull parser into one GSIOTAPI: a single error code plus five
 * parallel lists, each fed once per item element.
 */
package cn.fennenia.iot.system;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 解析 iot.ashx?method=getjid 的应答：
 * <pre>
 * &lt;iotapi&gt;&lt;error&gt;0&lt;/error&gt;
 *   &lt;item jid="ctl001@iot.example" displayname="家" srcname="GS-1" append="0" sn="abc"/&gt; …
 * &lt;/iotapi&gt;
 * </pre>
 * 每个item向GSIOTAPI的五个列表各加一项（append：0自己的，1分享的）。
 */
public class GSIOTAPIXmlParser {

	public GSIOTAPIXmlParser() {
	}

	public GSIOTAPI parse(InputStream in) throws XmlPullParserException, IOException {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(in, "UTF-8");
		GSIOTAPI api = new GSIOTAPI();
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_TAG) {
				String name = parser.getName();
				if ("error".equals(name)) {
					// nextText moves the parser to the closing tag; text that is not a number
					// throws NumberFormatException to the caller.
					api.setError(Integer.parseInt(parser.nextText().trim()));
				} else if ("item".equals(name)) {
					// Every list gets one entry per item even when an attribute is missing, so
					// index i points to the same item in all five lists.
					api.addJid(attr(parser, "jid"));
					api.adddisplayname(attr(parser, "displayname"));
					api.addsrcName(attr(parser, "srcname"));
					String append = attr(parser, "append");
					// A missing append attribute comes back from attr as "" and is stored as 0;
					// any other text that is not a number throws.
					api.addappend(append.equals("") ? 0 : Integer.parseInt(append));
					api.addSn(attr(parser, "sn"));
				}
			}
			eventType = parser.next();
		}
		return api;
	}

	private static String attr(XmlPullParser parser, String name) {
		// A null namespace matches the attribute by its plain name.
		String value = parser.getAttributeValue(null, name);
		return value == null ? "" : value;
	}
}
