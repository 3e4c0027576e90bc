// Stand-in for asmack's org.jivesoftware.smackx.ping.provider.PingProvider (asmack is not served by any
// registry and smackx 3.2.1 has no ping package).
package org.jivesoftware.smackx.ping.provider;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smackx.ping.packet.Ping;
import org.xmlpull.v1.XmlPullParser;

/**
 * Parses {@code <ping xmlns='urn:xmpp:ping'/>} into a Ping; the parser is left on its end tag.
 */
public class PingProvider implements IQProvider {

	public PingProvider() {
	}

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		while (!(parser.getEventType() == XmlPullParser.END_TAG && "ping".equals(parser.getName()))) {
			parser.next();
		}
		return new Ping();
	}
}
