// Stand-in for asmack's org.jivesoftware.smackx.ping.packet.Ping (XEP-0199; asmack is not served by any
// registry and smackx 3.2.1 has no ping package).
package org.jivesoftware.smackx.ping.packet;

import org.jivesoftware.smack.packet.IQ;

/**
 * XMPP ping: a get carries {@code <ping xmlns='urn:xmpp:ping'/>}, the answer (type result) is empty.
 */
public class Ping extends IQ {

	private static final String ELEMENT = "ping";
	private static final String NAMESPACE = "urn:xmpp:ping";

	public Ping() {
	}

	@Override
	public String getChildElementXML() {
		if (getType() == IQ.Type.RESULT) {
			return null;
		}
		return "<" + ELEMENT + " xmlns='" + NAMESPACE + "'/>";
	}
}
