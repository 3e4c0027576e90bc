package cn.fennenia.iot.xmpp.provider;

import cn.fennenia.iot.xmpp.IotRelation;
import cn.fennenia.iot.xmpp.extension.IotRelationExtension;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Reads a gsiot IQ into an IotRelationExtension. Text inside result elements is also attached to
 * the most recently parsed relation.
 */
public class IotDeviceRelationProvider implements IQProvider {

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		IotRelationExtension in = new IotRelationExtension();
		PacketExtensionProvider relationprovider = new IotRelation.Provider();
		// Kept across events, so a text event can see the name of the last start tag seen;
		// cleared at each end tag.
		String elementName = null;
		
		String node = parser.getAttributeValue("", "node");
		IotRelation relation = null;
		boolean done = false;
				while (!done) {
					int eventType = parser.next();
					
					if (eventType == XmlPullParser.START_TAG) {
						elementName = parser.getName();
						
						if (elementName.equals("relation")) {
							// Each relation element replaces the relation that later result text
							// is applied to.
							relation = (IotRelation) relationprovider
									.parseExtension(parser);
							in.setRelation(relation);
						}

					} else if (eventType == XmlPullParser.END_TAG) {
						elementName = "";
						if (parser.getName().equals("gsiot")) {
							done = true;
						}

					} else if (eventType == XmlPullParser.TEXT) {
						// text of a <result> element belongs to the last parsed relation
						if(relation!=null && elementName.equals("result")){
							// relation is non-null only after a relation start tag, so elementName
							// is already set when it is compared here.
							relation.setResult(parser.getText());
						}
					}
				}
		in.setNode(node);
		return in;
	}
}
