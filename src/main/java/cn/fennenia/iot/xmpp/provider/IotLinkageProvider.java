/*
 * Parses a linkage IQ. The gsiot node attribute is read first, each linkage child is converted by
 * the linkage provider and set on the extension, and the loop finishes at the gsiot end tag.
 */
package cn.fennenia.iot.xmpp.provider;

import cn.fennenia.iot.xmpp.IotLinkage;
import cn.fennenia.iot.xmpp.extension.IotLinkageExtension;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class IotLinkageProvider implements IQProvider {

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		IotLinkageExtension in = new IotLinkageExtension();
		PacketExtensionProvider linkageprovider = new IotLinkage.Provider();

		String node = parser.getAttributeValue("", "node");
		boolean done = false;
		while (!done) {
			int eventType = parser.next();
			String elementName = parser.getName();
			
			if (eventType == XmlPullParser.START_TAG) {
				
				if (elementName.equals("linkage")) {
					IotLinkage lk = (IotLinkage) linkageprovider.parseExtension(parser);
					in.setLinkage(lk);
				}

			} else if (eventType == XmlPullParser.END_TAG) {
				// This uses the name captured at the top of this iteration, which for an end-tag
				// event is the end tag's own name, so it matches parser.getName().
				if (elementName.equals("gsiot")) {
					done = true;
				}

			}
		}
		in.setNode(node);
		return in;
	}
	
}
