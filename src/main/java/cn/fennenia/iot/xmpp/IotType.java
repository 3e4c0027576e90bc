/*
 * Packet extension for one <type> entry of a type list, whose text is a single integer. The
 * Provider parses that text, and toXML writes the number back as the element's text.
 */
package cn.fennenia.iot.xmpp;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * typelist 中的一项设备类型：<type>7</type>
 */
public class IotType implements PacketExtension {
	public static final String ELEMENT_NAME = "type";

	private int type;

	public void setType(int type) {
		this.type = type;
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
		return "<" + ELEMENT_NAME + ">" + type + "</" + ELEMENT_NAME + ">";
	}

	public static class Provider implements PacketExtensionProvider {
		/**
		 * 从 type 开始标签读取文本，解析后停在 type 结束标签上。
		 */
		@Override
		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
			IotType result = new IotType();
			// "7" gives 7, while empty, padded or non-numeric text throws NumberFormatException.
			result.setType(Integer.parseInt(parser.nextText()));
			return result;
		}
	}
}
