/*
 * Decodes a device-control IQ by saving the gsiot node attribute and then scanning events. Every
 * device child is passed to the device provider, and its result is set on the control extension
 * until the gsiot end tag is reached.
 */
package cn.fennenia.iot.xmpp.provider;

import cn.fennenia.iot.xmpp.IotDevice;
import cn.fennenia.iot.xmpp.extension.IotDeviceControlExtension;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class IotDeviceControlProvider implements IQProvider {

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		IotDeviceControlExtension in = new IotDeviceControlExtension();
		PacketExtensionProvider deviceprovider = new IotDevice.Provider();
		String node = parser.getAttributeValue("", "node");
		boolean done = false;
		while (!done) {
			int eventType = parser.next();
			String elementName = parser.getName();
			
			if (eventType == XmlPullParser.START_TAG) { 
				// When no device child appears, setDevice is never called and the extension is
				// returned after only setNode.
				if (elementName.equals("device")) {
					IotDevice device = (IotDevice) deviceprovider.parseExtension(parser);
					in.setDevice(device);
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
