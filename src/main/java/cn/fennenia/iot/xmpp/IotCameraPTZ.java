/*
 * Packet extension for the camera's <ptz> element, which carries one integer attribute, ang. toXML
 * always writes ang, and the Provider reads it from the start tag and then advances to the
 * element's end tag.
 */
package cn.fennenia.iot.xmpp;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * 摄像头云台能力：<ptz ang="N"></ptz>，ang 为云台角度。
 */
public class IotCameraPTZ implements PacketExtension {
	public static final String ELEMENT_NAME = "ptz";

	/**
	 * Zero when the attribute is absent or empty.
	 */
	private int ang;

	public int getAng() {
		return ang;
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
		return "<" + ELEMENT_NAME + " ang=\"" + ang + "\"></" + ELEMENT_NAME + ">";
	}

	/**
	 * 读 ang 属性（缺省为 0），跳过子节点，停在 ptz 结束标签上。
	 */
	public static class Provider implements PacketExtensionProvider {
		@Override
		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
			IotCameraPTZ result = new IotCameraPTZ();
			// Attributes can only be read while the parser is on the start tag, so this comes
			// before the loop moves it. ang="90" gives 90.
			String ang = parser.getAttributeValue("", "ang");
			if (ang != null && !ang.equals(""))
				result.ang = Integer.valueOf(ang);
			boolean done = false;
			while (!done) {
				int eventType = parser.next();
				if (eventType == XmlPullParser.END_TAG && parser.getName().equals(ELEMENT_NAME))
					done = true;
			}
			return result;
		}
	}
}
