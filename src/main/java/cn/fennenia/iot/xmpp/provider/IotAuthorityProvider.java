/*
 * Converts a gsiot element in an authority IQ into an authority extension. The node attribute is
 * captured up front, each authority child is parsed by the user-authority provider and stored, and
 * reading stops at the gsiot end tag.
 */
package cn.fennenia.iot.xmpp.provider;

import cn.fennenia.iot.xmpp.IotUserAuthority;
import cn.fennenia.iot.xmpp.extension.IotAuthorityExtension;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class IotAuthorityProvider implements IQProvider {

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		IotAuthorityExtension in = new IotAuthorityExtension();
		// One nested provider instance is created per call and reused for every authority child in
		// the loop.
		PacketExtensionProvider authprovider = new IotUserAuthority.Provider();
		String node = parser.getAttributeValue("", "node");
		boolean done = false;
		while (!done) {
			int eventType = parser.next();
			String elementName = parser.getName();
			
			if (eventType == XmlPullParser.START_TAG) {
				
				// elementName is non-null here because the event is a start tag. On text events
				// getName returns null, which is why the name test sits inside this branch.
				if (elementName.equals("authority")) {
					IotUserAuthority auth = (IotUserAuthority) authprovider.parseExtension(parser);
					in.setAuthority(auth);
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
