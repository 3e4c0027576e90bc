/*
 * Parses a gsiot IQ element into an IotReportExtension. It saves the node attribute, hands each
 * report child to the IotReport provider, and stops at the gsiot end tag.
 */
package cn.fennenia.iot.xmpp.provider;

import cn.fennenia.iot.xmpp.IotReport;
import cn.fennenia.iot.xmpp.extension.IotReportExtension;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class IotReportProvider implements IQProvider{

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		IotReportExtension result = new IotReportExtension();
		PacketExtensionProvider reportProvider = new IotReport.Provider();
		String node = parser.getAttributeValue("", "node");

		boolean done = false;
		while (!done) {
			int eventType = parser.next();
			String elementName = parser.getName();
			// Only report start tags are acted on; anything else is read past. A later report
			// replaces the earlier one through another setReport call.
			if (eventType == XmlPullParser.START_TAG) {
				if (elementName.equals("report")) {
					IotReport report = (IotReport) reportProvider.parseExtension(parser);
					result.setReport(report);
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				if (parser.getName().equals("gsiot")) {
					done = true;
				}
			}
		}
		result.setNode(node);
		return result;
	}

}
