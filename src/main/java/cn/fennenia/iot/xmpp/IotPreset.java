/*
 * Packet extension for one camera preset, <preset id="1" name="..."/>, with an integer id and an
 * optional name. The Provider reads both attributes from the start tag without moving the parser.
 * toXML writes the id always and the name only when set.
 */
package cn.fennenia.iot.xmpp;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * 摄像头预置点：<preset id="1" name="门口"/>
 */
public class IotPreset implements PacketExtension {
	public static final String ELEMENT_NAME = "preset";

	private int id;
	private String name;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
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
		buf.append("<").append(ELEMENT_NAME);
		// The id is written even when it is 0 because the attribute was missing.
		buf.append(" id=\"" + id + "\"");
		// The name is XML-escaped, so "&" is written as "&amp;".
		if (name != null)
			buf.append(" name=\"" + StringUtils.escapeForXML(name) + "\"");
		buf.append("/>");
		return buf.toString();
	}

	/**
	 * 只读属性，停在 preset 开始标签上，由 IotPresetlist 的循环越过结束标签。
	 * 缺省或为空的 id 记为 0，缺省的 name 为 null。
	 */
	public static class Provider implements PacketExtensionProvider {
		@Override
		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
			IotPreset result = new IotPreset();
			String id = parser.getAttributeValue("", "id");
			// A non-numeric id throws NumberFormatException.
			if (id != null && !id.equals("")) {
				result.setId(Integer.valueOf(id));
			}
			result.setName(parser.getAttributeValue("", "name"));
			return result;
		}
	}
}
