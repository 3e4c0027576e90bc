/*
 * Packet extension for the <parkaction> element and its integer enable attribute. The Provider
 * reads enable from the start tag and advances to the end tag, and toXML writes the value back, so
 * enable="1" round-trips as <parkaction enable="1"></parkaction>.
 */
package cn.fennenia.iot.xmpp;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * 摄像头巡航：<parkaction enable="1"></parkaction>，enable 1 开启，0 关闭。
 */
public class IotCameraParkaction implements PacketExtension {
	public static final String ELEMENT_NAME = "parkaction";

	/**
	 * Zero when the attribute is absent or empty; any other integer is kept as sent.
	 */
	private int enable;

	public int getEnable() {
		return enable;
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
		return "<" + ELEMENT_NAME + " enable=\"" + enable + "\"></" + ELEMENT_NAME + ">";
	}

	/**
	 * 读 enable 属性（缺省为 0），停在 parkaction 结束标签上。
	 */
	public static class Provider implements PacketExtensionProvider {
		@Override
		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
			IotCameraParkaction result = new IotCameraParkaction();
			// Read before the loop moves the parser off the start tag. A non-numeric value throws
			// NumberFormatException.
			String enable = parser.getAttributeValue("", "enable");
			if (enable != null && !enable.equals(""))
				result.enable = Integer.valueOf(enable);
			boolean done = false;
			// Any child content is skipped.
			while (!done) {
				int eventType = parser.next();
				if (eventType == XmlPullParser.END_TAG && parser.getName().equals(ELEMENT_NAME))
					done = true;
			}
			return result;
		}
	}
}
