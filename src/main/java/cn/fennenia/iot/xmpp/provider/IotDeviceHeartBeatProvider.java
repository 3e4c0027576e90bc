/*
 * Reads a heartbeat IQ without any nested provider. The deviceid, type and ver attributes of the
 * heartbeat child are copied straight onto the extension, along with the gsiot node attribute.
 */
package cn.fennenia.iot.xmpp.provider;

import cn.fennenia.iot.xmpp.extension.IotDeviceHeartbeatExtension;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class IotDeviceHeartBeatProvider implements IQProvider  {
	
	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		IotDeviceHeartbeatExtension in = new IotDeviceHeartbeatExtension();
		
		String node = parser.getAttributeValue("", "node");
		boolean done = false;
		while (!done) {
			int eventType = parser.next();
			String elementName = parser.getName();
			
			if (eventType == XmlPullParser.START_TAG) {
				
				if (elementName.equals("heartbeat")) {
					// For example, deviceid="12" and type="3" become 12 and 3. A missing or
					// non-numeric value makes Integer.valueOf throw NumberFormatException, which
					// propagates out of parseIQ, while ver is stored as raw text.
					in.setDeviceId(Integer.valueOf(parser.getAttributeValue("","deviceid")));
					in.setDeviceType(Integer.valueOf(parser.getAttributeValue("","type")));
					in.setVer(parser.getAttributeValue("","ver"));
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
