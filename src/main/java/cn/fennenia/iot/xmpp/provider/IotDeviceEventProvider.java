/*
 * Parses a device-event IQ. The node attribute comes from the gsiot start tag, each event child is
 * delegated to the event provider and stored with setEvent, and the closing gsiot tag ends the
 * scan.
 */
package cn.fennenia.iot.xmpp.provider;

import cn.fennenia.iot.xmpp.IotEvent;
import cn.fennenia.iot.xmpp.extension.IotDeviceEventExtension;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class IotDeviceEventProvider implements IQProvider {

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		IotDeviceEventExtension in = new IotDeviceEventExtension();
		PacketExtensionProvider eventprovider = new IotEvent.Provider();

		// This is taken before the first next() call, because attributes are only readable while
		// the parser is positioned on a start tag.
		String node = parser.getAttributeValue("", "node");
		boolean done = false;
		while (!done) {
			int eventType = parser.next();
			String elementName = parser.getName();
			
			if (eventType == XmlPullParser.START_TAG) {
				
				if (elementName.equals("event")) {
					IotEvent evt = (IotEvent) eventprovider.parseExtension(parser);
					in.setEvent(evt);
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
