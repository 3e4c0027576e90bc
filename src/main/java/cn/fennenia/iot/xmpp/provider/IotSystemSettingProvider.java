/*
 * Parses a gsiot IQ element into an IotSystemSettingExtension. A setting child is parsed by the
 * IotSystemSetting provider, and a later result child supplies an integer stored on that parsed
 * setting. Node comes from the gsiot start tag.
 */
package cn.fennenia.iot.xmpp.provider;

import cn.fennenia.iot.xmpp.IotSystemSetting;
import cn.fennenia.iot.xmpp.extension.IotSystemSettingExtension;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class IotSystemSettingProvider implements IQProvider{

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		IotSystemSettingExtension result = new IotSystemSettingExtension();
		PacketExtensionProvider systemSettingProvider = new IotSystemSetting.Provider();
		String node = parser.getAttributeValue("", "node");
		boolean done = false;
		// Stays null until a setting is parsed, then holds the most recent one so a following
		// result element can be attached to it.
		IotSystemSetting systemSetting=null;
		while (!done) {
			int eventType = parser.next();
			String elementName = parser.getName();
			if (eventType == XmlPullParser.START_TAG) {
				if (elementName.equals("setting")) {
					systemSetting = (IotSystemSetting) systemSettingProvider.parseExtension(parser);
					result.setSystemSetting(systemSetting);
				}else{
					// A result seen before any setting is skipped. Text "0" becomes setResult(0),
					// while non-numeric text throws NumberFormatException out of parseIQ.
					if(elementName.equals("result")){
						if(systemSetting!=null){
							systemSetting.setResult(Integer.parseInt(parser.nextText()));
						}
					}
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				if (elementName.equals("gsiot")) {
					done = true;
				}
			}
		}
		result.setNode(node);
		return result;
	}

}
