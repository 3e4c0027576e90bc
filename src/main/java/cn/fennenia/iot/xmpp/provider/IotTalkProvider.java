/*
 * Wraps the IotTalk provider's output in an IotTalkExtension, reading node from the current start
 * tag first and then handing the parser straight to that provider, with no loop here.
 */
package cn.fennenia.iot.xmpp.provider;

import cn.fennenia.iot.xmpp.IotTalk;
import cn.fennenia.iot.xmpp.extension.IotTalkExtension;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class IotTalkProvider implements IQProvider{

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		IotTalkExtension result = new IotTalkExtension();
		PacketExtensionProvider talkProvider = new IotTalk.Provider();
		String node = parser.getAttributeValue("", "node");

		// Runs after node is read, since the delegate moves the parser.
		result.setTalk((IotTalk)talkProvider.parseExtension(parser));
		result.setNode(node);
		
		return result;
	}

}
