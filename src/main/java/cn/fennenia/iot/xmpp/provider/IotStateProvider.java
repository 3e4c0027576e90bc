/*
 * Reads a gsiot IQ element into an IotStateExtension. The node attribute is stored, each state
 * child is parsed by the IotState provider, and the loop ends at the gsiot end tag.
 */
package cn.fennenia.iot.xmpp.provider;

import cn.fennenia.iot.xmpp.IotState;
import cn.fennenia.iot.xmpp.extension.IotStateExtension;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class IotStateProvider implements IQProvider{

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		IotStateExtension result = new IotStateExtension();
		PacketExtensionProvider stateProvider = new IotState.Provider();
		String node = parser.getAttributeValue("", "node");
		boolean done = false;
		while (!done) {
			int eventType = parser.next();
			String elementName = parser.getName();
			// Text events and children other than state are passed over; only a gsiot end tag
			// stops the loop.
			if (eventType == XmlPullParser.START_TAG) {
				if (elementName.equals("state")) {
					IotState st = (IotState) stateProvider.parseExtension(parser);
					result.setState(st);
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
