/*
 * Converts a gsiot IQ element into an IotRemoteStudyExtension. The node attribute is read from the
 * start tag, each remotestudy child is delegated to the IotRemoteStudy provider, and the loop
 * exits at the gsiot end tag.
 */
package cn.fennenia.iot.xmpp.provider;

import cn.fennenia.iot.xmpp.IotRemoteStudy;
import cn.fennenia.iot.xmpp.extension.IotRemoteStudyExtension;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class IotRemoteStudyProvider implements IQProvider{

	public IotRemoteStudyProvider() {
		super();
	}

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		IotRemoteStudyExtension result = new IotRemoteStudyExtension();

		PacketExtensionProvider remoteStudyProvider = new IotRemoteStudy.Provider();

		// Must come before parser.next(), which moves past the start tag whose attributes hold
		// node.
		String node = parser.getAttributeValue("", "node");
		
		boolean done = false;
		while (!done) {
			int eventType = parser.next();
			String elementName = parser.getName();

			if (eventType == XmlPullParser.START_TAG) {
				if (elementName.equals("remotestudy")) {
					IotRemoteStudy remoteStudy =(IotRemoteStudy)remoteStudyProvider.parseExtension(parser);
					result.setRemoteStudy(remoteStudy);
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				// On an END_TAG event elementName already holds the closing tag's name, so this
				// matches the check on parser.getName() used elsewhere.
				if (elementName.equals("gsiot")) {
					done = true;
				}
			}
		}
		result.setNode(node);
		return result;
	}

}
