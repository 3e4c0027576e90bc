/*
 * Builds an IotTransExtension from a gsiot IQ element. The node attribute is saved, each trans
 * child is given to the IotTrans provider, and the method returns on the gsiot end tag.
 */
package cn.fennenia.iot.xmpp.provider;

import cn.fennenia.iot.xmpp.IotTrans;
import cn.fennenia.iot.xmpp.extension.IotTransExtension;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class IotTransProvider implements IQProvider{

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		IotTransExtension result = new IotTransExtension();
		PacketExtensionProvider transProvider = new IotTrans.Provider();
		String node = parser.getAttributeValue("", "node");
		boolean done = false;
		while (!done) {
			int eventType = parser.next();
			String elementName = parser.getName();

			// Only a trans start tag is delegated; every other event is consumed without effect
			// until gsiot closes.
			if (eventType == XmlPullParser.START_TAG) {
				if (elementName.equals("trans")) {
					IotTrans trans = (IotTrans) transProvider.parseExtension(parser);
					result.setTrans(trans);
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
