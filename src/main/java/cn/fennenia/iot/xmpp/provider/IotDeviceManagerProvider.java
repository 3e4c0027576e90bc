/*
 * Decodes a manager IQ. After saving the gsiot node attribute, it advances event by event, hands
 * each manager child to the device-manager provider and sets the parsed manager on the extension.
 * It returns once the gsiot end tag appears.
 */
package cn.fennenia.iot.xmpp.provider;

import cn.fennenia.iot.xmpp.IotDeviceManager;
import cn.fennenia.iot.xmpp.extension.IotDeviceManagerExtension;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class IotDeviceManagerProvider implements IQProvider  {

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		IotDeviceManagerExtension in = new IotDeviceManagerExtension();
		PacketExtensionProvider managerprovider = new IotDeviceManager.Provider();
								
		String node = parser.getAttributeValue("", "node");
		boolean done = false;
		while (!done) {
			int eventType = parser.next();
			String elementName = parser.getName();
			
			if (eventType == XmlPullParser.START_TAG) {
				if (elementName.equals("manager")) {
					// parseExtension receives the parser positioned on the manager start tag, and
					// the outer loop resumes with whatever event follows where that call stops.
					IotDeviceManager manager = (IotDeviceManager) managerprovider.parseExtension(parser);
					in.setManager(manager);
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
