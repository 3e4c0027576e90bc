/*
 * Gathers the device children of a gsiot element into a list using the device provider. It then
 * attaches the node attribute and, when the list is non-empty, hands all devices to the returned
 * extension in one call.
 */
package cn.fennenia.iot.xmpp.provider;

import cn.fennenia.iot.xmpp.IotDevice;
import cn.fennenia.iot.xmpp.extension.IotDeviceExtension;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Collects every device element up to the closing gsiot tag.
 */
public class IotDevicesProvider implements IQProvider{

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		IotDeviceExtension in = new IotDeviceExtension();
		PacketExtensionProvider deviceprovider = new IotDevice.Provider();
		// Devices are kept in document order, and duplicates are not filtered, so two identical
		// device elements give two list entries.
		List<IotDevice> devices = new ArrayList<IotDevice>();
		String node = parser.getAttributeValue("", "node");
		boolean done = false;
		while (!done) {
			int eventType = parser.next();
			String elementName = parser.getName();
			
			if (eventType == XmlPullParser.START_TAG) {
				
				if (elementName.equals("device")) {
					IotDevice device = (IotDevice) deviceprovider.parseExtension(parser);
					devices.add(device);
				}

			} else if (eventType == XmlPullParser.END_TAG) {
				if (parser.getName().equals("gsiot")) {
					done = true;
				}

			}
		}
		in.setNode(node);
		// With three device children, addDevices gets a three-element list; with none, it is not
		// called at all.
		if(devices.size()>0) in.addDevices(devices);
		return in;
	}

}
