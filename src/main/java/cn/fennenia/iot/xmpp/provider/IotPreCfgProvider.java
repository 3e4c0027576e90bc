/*
 * Builds an IotPreCfgExtension from a gsiot IQ element. It takes the node attribute from the start
 * tag, passes every precfg child to the IotPreCfg provider, and returns once the gsiot end tag
 * arrives.
 */
package cn.fennenia.iot.xmpp.provider;

import cn.fennenia.iot.xmpp.IotPreCfg;
import cn.fennenia.iot.xmpp.extension.IotPreCfgExtension;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class IotPreCfgProvider implements IQProvider{

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		IotPreCfgExtension result = new IotPreCfgExtension();
		PacketExtensionProvider preCfgProvider = new IotPreCfg.Provider();
		String node = parser.getAttributeValue("", "node");
		boolean done = false;
		while (!done) {
			int eventType = parser.next();
			String elementName = parser.getName();
			// Other start tags, text and end tags not named gsiot fall through, so unknown
			// children are skipped rather than rejected.
			if (eventType == XmlPullParser.START_TAG) {
				if (elementName.equals("precfg")) {
					IotPreCfg preCfg = (IotPreCfg) preCfgProvider.parseExtension(parser);
					result.setPreCfg(preCfg);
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
