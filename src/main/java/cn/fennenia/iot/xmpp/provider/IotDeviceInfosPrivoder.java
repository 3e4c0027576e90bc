/*
 * Builds a device-info extension from a gsiot element by keeping its node attribute and converting
 * each device child through the device provider until the closing gsiot tag. Parsing matches the
 * device-control provider, but the result type differs.
 */
package cn.fennenia.iot.xmpp.provider;

import cn.fennenia.iot.xmpp.IotDevice;
import cn.fennenia.iot.xmpp.extension.IotDeviceInfoExtension;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class IotDeviceInfosPrivoder implements IQProvider {

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		IotDeviceInfoExtension in = new IotDeviceInfoExtension();
		PacketExtensionProvider deviceprovider = new IotDevice.Provider();

		String node = parser.getAttributeValue("", "node");
		boolean done = false;
		while (!done) {
			int eventType = parser.next();
			String elementName = parser.getName();
			
			if (eventType == XmlPullParser.START_TAG) {
				
				if (elementName.equals("device")) {
					IotDevice device = (IotDevice) deviceprovider.parseExtension(parser);
					// Each device child calls setDevice in turn, in document order.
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
