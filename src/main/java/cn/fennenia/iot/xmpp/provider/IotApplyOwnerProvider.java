/*
 * Parses an applyowner IQ from a gsiot element by first taking its node attribute. It then steps
 * through child events until the closing gsiot tag, turning each applyowner child into an object
 * via the nested provider and storing it through setTrans.
 */
package cn.fennenia.iot.xmpp.provider;

import cn.fennenia.iot.xmpp.IotApplyOwner;
import cn.fennenia.iot.xmpp.extension.IotApplyOwnerExtension;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class IotApplyOwnerProvider implements IQProvider {

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		IotApplyOwnerExtension in = new IotApplyOwnerExtension();
		PacketExtensionProvider applyownerprovider = new IotApplyOwner.Provider();

		String node = parser.getAttributeValue("", "node");
		boolean done = false;
		while (!done) {
			int eventType = parser.next();
			String elementName = parser.getName();
			
			// Other start tags and text events are stepped over without parsing, and the loop ends
			// only at an end tag named gsiot.
			if (eventType == XmlPullParser.START_TAG) {
				
				if (elementName.equals("applyowner")) {
					IotApplyOwner applyowner = (IotApplyOwner) applyownerprovider.parseExtension(parser);
					in.setTrans(applyowner);
				}

			} else if (eventType == XmlPullParser.END_TAG) {
				if (parser.getName().equals("gsiot")) {
					done = true;
				}

			}
		}
		in.setNode(node);
		return in;
	}
	
}
