/*
 * Wraps a list of IotSd entries in a "sync" element. toXML writes each entry inside the wrapper,
 * and the Provider reads each "sd" child through IotSd.Provider until the closing sync tag.
 */
package cn.fennenia.iot.xmpp;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class IotSync implements PacketExtension {
	public static final String ELEMENT_NAME = "sync";
	private List<IotSd> sds = new ArrayList<IotSd>();
	
	public List<IotSd> getSds() {
		return this.sds;
	}
	
	/**
	 * Replaces the list reference rather than copying it, so later addSd calls change the caller's
	 * list.
	 */
	public void setSds(List<IotSd> l) {
		sds = l;
	}
	
	public void addSd(IotSd s) {
		sds.add(s);
	}
	
	@Override
	public String getElementName() {
		return ELEMENT_NAME;
	}

	@Override
	public String getNamespace() {
		return null;
	}

	@Override
	public String toXML() {
		StringBuilder buf = new StringBuilder();
		// The wrapper is always written, so an empty list gives "<sync></sync>".
		buf.append("<").append(ELEMENT_NAME);
		buf.append(">");
		for(IotSd sd : sds) {
			buf.append(sd.toXML());
		}
		buf.append("</").append(ELEMENT_NAME).append(">");
		return buf.toString();
	}

	public static class Provider implements PacketExtensionProvider {
		@Override
		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
			boolean done = false;
			IotSync result = new IotSync();
			PacketExtensionProvider presetProvider = new IotSd.Provider();
			while(!done) {
				int eventType = parser.next();
				String elementName = parser.getName();
				if(eventType == XmlPullParser.START_TAG) {
					if(elementName.equals("sd")) {
						IotSd sd = (IotSd) presetProvider.parseExtension(parser);
						result.addSd(sd);
					}
				} else if(eventType == XmlPullParser.END_TAG) {
					// Uses the name read before this branch. Only the closing sync tag ends the
					// loop.
					if(elementName.equals(result.getElementName())) {
						done = true;
					}					
				}
			}
			return result;
		}
		
	}
}
