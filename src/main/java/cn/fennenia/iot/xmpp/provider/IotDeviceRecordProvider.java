/*
 * Parses a playback IQ into a record extension. The gsiot node attribute is saved, each playback
 * child is decoded by the playback provider and stored through setPlayback, and the scan stops at
 * the closing gsiot tag.
 */
package cn.fennenia.iot.xmpp.provider;

import cn.fennenia.iot.xmpp.IotPlayBack;
import cn.fennenia.iot.xmpp.extension.IotRecordExtension;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class IotDeviceRecordProvider implements IQProvider {

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		IotRecordExtension in = new IotRecordExtension();
		PacketExtensionProvider recordprovider = new IotPlayBack.Provider();

		String node = parser.getAttributeValue("", "node");
		boolean done = false;
		while (!done) {
			int eventType = parser.next();
			String elementName = parser.getName();
			
			if (eventType == XmlPullParser.START_TAG) {
				
				// Children other than playback, and text between tags, are skipped by the loop.
				if (elementName.equals("playback")) {
					IotPlayBack pb = (IotPlayBack) recordprovider.parseExtension(parser);
					in.setPlayback(pb);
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
