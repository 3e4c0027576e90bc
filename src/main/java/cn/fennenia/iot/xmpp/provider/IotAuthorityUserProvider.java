/*
 * Follows the same parse path as the authority provider, but the result is an authority-user
 * extension. The node attribute is read first, then every authority child is handed to the
 * user-authority provider until the closing gsiot tag ends the loop.
 */
package cn.fennenia.iot.xmpp.provider;

import cn.fennenia.iot.xmpp.IotUserAuthority;
import cn.fennenia.iot.xmpp.extension.IotAuthorityUserExtension;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class IotAuthorityUserProvider implements IQProvider {

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		IotAuthorityUserExtension in = new IotAuthorityUserExtension();
		PacketExtensionProvider authprovider = new IotUserAuthority.Provider();
		String node = parser.getAttributeValue("", "node");
		boolean done = false;
		while (!done) {
			int eventType = parser.next();
			String elementName = parser.getName();
			
			if (eventType == XmlPullParser.START_TAG) {
				
				if (elementName.equals("authority")) {
					IotUserAuthority auth = (IotUserAuthority) authprovider.parseExtension(parser);
					in.setAuthority(auth);
				}

			} else if (eventType == XmlPullParser.END_TAG) {
				// The end-tag name is read again from the parser, and the first end tag named
				// gsiot that this loop sees ends it.
				if (parser.getName().equals("gsiot")) {
					done = true;
				}

			}
		}
		in.setNode(node);
		return in;
	}
	
}
