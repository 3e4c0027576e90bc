/*
 * Turns a gsiot IQ element into an IotMessageForHelpExtension. The node attribute is read first,
 * and each message child is handed to the IotMessageForHelp provider and stored. Parsing stops
 * when the closing gsiot tag is reached.
 */
package cn.fennenia.iot.xmpp.provider;

import cn.fennenia.iot.xmpp.IotMessageForHelp;
import cn.fennenia.iot.xmpp.extension.IotMessageForHelpExtension;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class IotMessageForHelpProvider implements IQProvider{

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		IotMessageForHelpExtension result = new IotMessageForHelpExtension();
		PacketExtensionProvider msgforhelpProvider = new IotMessageForHelp.Provider();
		// Read before the first next() call, because attributes are only available while the
		// parser sits on the gsiot start tag; null when the attribute is absent.
		String node = parser.getAttributeValue("", "node");
		boolean done = false;
		while (!done) {
			int eventType = parser.next();
			String elementName = parser.getName();

			if (eventType == XmlPullParser.START_TAG) {
				if (elementName.equals("message")) {
					IotMessageForHelp messageForHelp = (IotMessageForHelp) msgforhelpProvider.parseExtension(parser);
					result.setMessage(messageForHelp);
				} 
			} else{
				if(eventType == XmlPullParser.END_TAG){
				if (parser.getName().equals("gsiot")) {
					done = true;
					}
				}
			}
		}
		result.setNode(node);
		return result;
	}
}
