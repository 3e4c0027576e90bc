/*
 * Fills an IotShowHideExtension from a gsiot IQ element. It reads the node attribute, delegates
 * each showhide child to the IotShowHide provider, and returns on the closing gsiot tag.
 */
package cn.fennenia.iot.xmpp.provider;

import cn.fennenia.iot.xmpp.IotShowHide;
import cn.fennenia.iot.xmpp.extension.IotShowHideExtension;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class IotShowHideProvider implements IQProvider{

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		IotShowHideExtension result = new IotShowHideExtension();
		PacketExtensionProvider showHideProvider = new IotShowHide.Provider();
		// Taken while the parser is still on the gsiot start tag, because the loop's next() calls
		// leave it.
		String node = parser.getAttributeValue("", "node");
		boolean done = false;
		while (!done) {
			int eventType = parser.next();
			String elementName = parser.getName();
			if (eventType == XmlPullParser.START_TAG) {
				if (elementName.equals("showhide")) {
					IotShowHide showHide = (IotShowHide) showHideProvider.parseExtension(parser);
					result.setShowHide(showHide);
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				// elementName was taken right after next(), so on an END_TAG it is the closing
				// tag's name.
				if (elementName.equals("gsiot")) {
					done = true;
				}
			}
		}
		result.setNode(node);
		return result;
	}

}
