/*
 * Marker packet extension for a camera's <focal> element, which carries no data. toXML writes an
 * empty element with no namespace, and the Provider only advances the parser past the element's
 * content.
 */
package cn.fennenia.iot.xmpp;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * 摄像头变焦能力：有 <focal> 即支持变焦。
 */
public class IotCameraFocal implements PacketExtension {
	public static final String ELEMENT_NAME = "focal";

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
	 * 跳过子节点，停在 focal 结束标签上。
	 */
	public static class Provider implements PacketExtensionProvider {
		@Override
		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
			IotCameraFocal result = new IotCameraFocal();
			boolean done = false;
			// The parser starts on the focal start tag and is left on the matching end tag,
			// skipping any child content, so the caller resumes after the element.
			while (!done) {
				int eventType = parser.next();
				if (eventType == XmlPullParser.END_TAG && parser.getName().equals(ELEMENT_NAME))
					done = true;
			}
			return result;
		}
	}
}
