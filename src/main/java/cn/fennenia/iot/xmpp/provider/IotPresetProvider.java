/*
 * Reads a gsiot IQ element into an IotPresetExtension. The node attribute is captured up front,
 * each preset child is parsed by the IotPresetMain provider, and the method returns on the closing
 * gsiot tag.
 */
package cn.fennenia.iot.xmpp.provider;

import cn.fennenia.iot.xmpp.IotPresetMain;
import cn.fennenia.iot.xmpp.extension.IotPresetExtension;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class IotPresetProvider implements IQProvider{

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		IotPresetExtension result = new IotPresetExtension();
		PacketExtensionProvider presetProvider = new IotPresetMain.Provider();
		String node = parser.getAttributeValue("", "node");
		boolean done = false;
		// Ends only on a gsiot end tag; every preset start tag calls setPreset again with whatever
		// the IotPresetMain provider returns.
		while (!done) {
			int eventType = parser.next();
			String elementName = parser.getName();
			if (eventType == XmlPullParser.START_TAG) {
				if (elementName.equals("preset")) {
					IotPresetMain preset = (IotPresetMain) presetProvider.parseExtension(parser);
					result.setPreset(preset);
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				if (parser.getName().equals("gsiot")) {
					done = true;
				}
			}
		}
		result.setNode(node);
		return result;
	}
}
