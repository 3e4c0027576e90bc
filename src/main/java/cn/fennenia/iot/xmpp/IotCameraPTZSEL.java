/*
 * Marker packet extension for the <ptzsel> element, which has no data. toXML writes an empty
 * element, and the Provider only advances the parser to its end tag.
 */
package cn.fennenia.iot.xmpp;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * 摄像头定点控制能力：有 <ptzsel> 即支持点选画面定位。
 */
public class IotCameraPTZSEL implements PacketExtension {
	public static final String ELEMENT_NAME = "ptzsel";

	@Override
	public String getElementName() {
		return ELEMENT_NAME;
	}

	@Override
	public String getNamespace() {
		// A null namespace means no xmlns attribute is written.
		return null;
	}

	@Override
	public String toXML() {
		return "<" + ELEMENT_NAME + "></" + ELEMENT_NAME + ">";
	}

	/**
	 * 跳过子节点，停在 ptzsel 结束标签上。
	 */
	public static class Provider implements PacketExtensionProvider {
		@Override
		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
			IotCameraPTZSEL result = new IotCameraPTZSEL();
			boolean done = false;
			// Child content is skipped, and the parser is left on the ptzsel end tag for the
			// caller to continue from.
			while (!done) {
				int eventType = parser.next();
				if (eventType == XmlPullParser.END_TAG && parser.getName().equals(ELEMENT_NAME))
					done = true;
			}
			return result;
		}
	}
}
