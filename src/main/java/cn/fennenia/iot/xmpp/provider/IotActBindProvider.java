/*
 * Builds an actbind IQ from a gsiot element. It records the element's node attribute, then walks
 * forward through parser events, passing each actbind child to the nested actbind provider and
 * storing the result. It stops at the closing gsiot tag.
 */
package cn.fennenia.iot.xmpp.provider;

import cn.fennenia.iot.xmpp.IotActBind;
import cn.fennenia.iot.xmpp.extension.IotActBindExtension;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class IotActBindProvider implements IQProvider {

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		IotActBindExtension in = new IotActBindExtension();
		PacketExtensionProvider actbindprovider = new IotActBind.Provider();

		// This is read while the parser still sits on the gsiot start tag, because after next()
		// the attribute is no longer reachable.
		String node = parser.getAttributeValue("", "node");
		boolean done = false;
		while (!done) {
			int eventType = parser.next();
			String elementName = parser.getName();
			
			if (eventType == XmlPullParser.START_TAG) {
				
				if (elementName.equals("actbind")) {
					IotActBind actbind = (IotActBind) actbindprovider.parseExtension(parser);
					in.setTrans(actbind);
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
