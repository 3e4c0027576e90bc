/*
 * Packet extension for a virtual object, holding three integers (id, type, en) and an optional
 * name nm. The Provider reads all four attributes from the start tag without moving the parser.
 * toXML writes id, type and en always, and nm only when set, escaped for XML.
 */
package cn.fennenia.iot.xmpp;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * 虚拟对象：<vobj id="1" type="8001" nm="名称" en="1"/>
 */
public class IotVobj implements PacketExtension {
	public static final String ELEMENT_NAME = "vobj";

	/**
	 * Zero when the attribute is absent or empty, as are type and en.
	 */
	private int id;
	private int type;
	private int en;// 是否启用
	private String nm;// 名称

	public int getId() {
		return id;
	}

	public int getType() {
		return type;
	}

	public int getEn() {
		return en;
	}

	public String getNm() {
		return nm;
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
		buf.append(" id=\"" + id + "\"");
		buf.append(" type=\"" + type + "\"");
		// nm is written between type and en. Without a name, the output is for example <vobj
		// id="1" type="8001" en="1"/>.
		if (nm != null)
			buf.append(" nm=\"" + StringUtils.escapeForXML(nm) + "\"");
		buf.append(" en=\"" + en + "\"");
		buf.append("/>");
		return buf.toString();
	}

	/**
	 * 只读属性，停在 vobj 开始标签上，由 IotVobjList 的循环越过结束标签。
	 * 缺省或为空的数值属性记为 0。
	 */
	public static class Provider implements PacketExtensionProvider {
		@Override
		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
			IotVobj result = new IotVobj();
			// Each numeric attribute goes through toInt, so a missing one becomes 0 instead of
			// failing.
			result.id = toInt(parser.getAttributeValue("", "id"));
			result.type = toInt(parser.getAttributeValue("", "type"));
			result.en = toInt(parser.getAttributeValue("", "en"));
			result.nm = parser.getAttributeValue("", "nm");
			return result;
		}

		/**
		 * Null or "" gives 0, "12" gives 12, and non-numeric text throws NumberFormatException.
		 */
		private static int toInt(String value) {
			if (value != null && !value.equals(""))
				return Integer.valueOf(value);
			return 0;
		}
	}
}
