/*
 * Parses a gsiot IQ element into an IotVobjExtension. A vobjmgr child is parsed by the IotVobjmgr
 * provider, and a later retcode child sets an integer return code on it. The node attribute is
 * read first, and the loop ends at the gsiot end tag.
 */
package cn.fennenia.iot.xmpp.provider;

import cn.fennenia.iot.xmpp.IotVobjmgr;
import cn.fennenia.iot.xmpp.extension.IotVobjExtension;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class IotVobjProvider implements IQProvider{
	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		IotVobjExtension result = new IotVobjExtension();
		PacketExtensionProvider vobjProvider = new IotVobjmgr.Provider();
		String node = parser.getAttributeValue("", "node");
		// Null until a vobjmgr is parsed; a retcode arriving before then is ignored.
		IotVobjmgr vobjmgr=null;
		boolean done = false;
		while (!done) {
			int eventType = parser.next();
			String elementName = parser.getName();
			if (eventType == XmlPullParser.START_TAG) {
				if (elementName.equals("vobjmgr")) {
					vobjmgr = (IotVobjmgr) vobjProvider.parseExtension(parser);
					result.setVobj(vobjmgr);
				}else{
					if(elementName.equals("retcode")){
						if(vobjmgr!=null){
							// nextText leaves the parser on the retcode end tag. Non-numeric text
							// makes Integer.parseInt throw NumberFormatException, so parseIQ
							// returns nothing.
							vobjmgr.setRetcode(Integer.parseInt(parser.nextText()));
						}
					}
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				if (parser.getName().equals("gsiot")) {
					done = true;
				}
			}
		}
		result.setNode(node);
		return result;
	}
}
