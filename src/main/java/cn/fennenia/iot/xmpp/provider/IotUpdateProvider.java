/*
 * Converts a gsiot IQ element into an IotUpdateExtension. It reads the node attribute, passes each
 * update child to the IotUpdate provider, and finishes at the closing gsiot tag.
 */
package cn.fennenia.iot.xmpp.provider;

import cn.fennenia.iot.xmpp.IotUpdate;
import cn.fennenia.iot.xmpp.extension.IotUpdateExtension;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class IotUpdateProvider implements IQProvider{

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		IotUpdateExtension result = new IotUpdateExtension();
		PacketExtensionProvider updateProvider = new IotUpdate.Provider();
		String node = parser.getAttributeValue("", "node");
		boolean done = false;
		while (!done) {
			int eventType = parser.next();
			String elementName = parser.getName();
			// Start tags other than update and end tags other than gsiot are read past, so the
			// loop keeps going until gsiot closes.
			if (eventType == XmlPullParser.START_TAG) {
				if (elementName.equals("update")) {
					IotUpdate update = (IotUpdate) updateProvider.parseExtension(parser);
					result.setUpdate(update);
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
