/*
 * Produces an IotResultExtension from a gsiot IQ element. The node attribute is read first, every
 * result child goes to the IotResult provider, and reading ends at the gsiot end tag.
 */
package cn.fennenia.iot.xmpp.provider;

import cn.fennenia.iot.xmpp.IotResult;
import cn.fennenia.iot.xmpp.extension.IotResultExtension;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class IotResultProvider implements IQProvider{

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		IotResultExtension result = new IotResultExtension();
		PacketExtensionProvider resultProvider = new IotResult.Provider();
		String node = parser.getAttributeValue("", "node");

		boolean done = false;
		while (!done) {
			int eventType = parser.next();
			String elementName = parser.getName();
			// The result here is an element name inside gsiot, unrelated to the local variable
			// called result; other children are ignored.
			if (eventType == XmlPullParser.START_TAG) {
				if (elementName.equals("result")) {
					IotResult r = (IotResult) resultProvider.parseExtension(parser);
					result.setResult(r);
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
