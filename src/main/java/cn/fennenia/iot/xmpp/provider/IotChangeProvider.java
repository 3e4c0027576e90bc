/*
 * Reads a change IQ in three steps. The gsiot element's node attribute is saved, child events are
 * scanned until the gsiot end tag, and each change child is decoded by the nested change provider
 * and set on the returned extension.
 */
package cn.fennenia.iot.xmpp.provider;

import cn.fennenia.iot.xmpp.IotChange;
import cn.fennenia.iot.xmpp.extension.IotChangeExtension;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class IotChangeProvider implements IQProvider {

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		IotChangeExtension in = new IotChangeExtension();
		PacketExtensionProvider changeprovider = new IotChange.Provider();
		
		String node = parser.getAttributeValue("", "node");
		boolean done = false;
		while (!done) {
			int eventType = parser.next();
			String elementName = parser.getName();
			
			if (eventType == XmlPullParser.START_TAG) {
				
				if (elementName.equals("change")) {
					// The cast relies on the nested change provider returning an IotChange; any
					// other type raises ClassCastException out of parseIQ.
					IotChange change = (IotChange) changeprovider.parseExtension(parser);
					in.setChange(change);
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
