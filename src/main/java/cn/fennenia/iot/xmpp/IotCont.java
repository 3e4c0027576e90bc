/*
 * Packet extension for <cont>, the time window of a linkage rule. It holds the integer flag f plus
 * begin and end hours and minutes, kept as strings exactly as sent. The Provider reads all five
 * attributes from the start tag without moving the parser. toXML writes f always and each time
 * attribute only when set, so <cont f="0" bh="8" bm="0" eh="18" em="30"/> is written back with the
 * same attributes in the same order.
 */
package cn.fennenia.iot.xmpp;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * 联动规则的执行时间：<cont f="0" bh="8" bm="0" eh="18" em="30"/>
 * f=1 表示全天，此时不看开始/结束时分。
 */
public class IotCont implements PacketExtension {
	public static final String ELEMENT_NAME = "cont";

	/**
	 * Zero when the attribute is absent or empty.
	 */
	private int f;
	/**
	 * Time fields are null when their attribute is absent, and they are not checked as numbers.
	 */
	private String bh;// 开始 时
	private String bm;// 开始 分
	private String eh;// 结束 时
	private String em;// 结束 分

	public int getF() {
		return f;
	}

	public void setF(int f) {
		this.f = f;
	}

	public String getBh() {
		return bh;
	}

	public void setBh(String bh) {
		this.bh = bh;
	}

	public String getBm() {
		return bm;
	}

	public void setBm(String bm) {
		this.bm = bm;
	}

	public String getEh() {
		return eh;
	}

	public void setEh(String eh) {
		this.eh = eh;
	}

	public String getEm() {
		return em;
	}

	public void setEm(String em) {
		this.em = em;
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
		// f is always written, as 0 when never set.
		buf.append(" f=\"" + f + "\"");
		// 未设置的时分不写
		if (bh != null)
			buf.append(" bh=\"" + StringUtils.escapeForXML(bh) + "\"");
		if (bm != null)
			buf.append(" bm=\"" + StringUtils.escapeForXML(bm) + "\"");
		if (eh != null)
			buf.append(" eh=\"" + StringUtils.escapeForXML(eh) + "\"");
		if (em != null)
			buf.append(" em=\"" + StringUtils.escapeForXML(em) + "\"");
		buf.append("/>");
		return buf.toString();
	}

	/**
	 * 只读属性，停在 cont 开始标签上，由 IotRule 的循环越过结束标签。
	 */
	public static class Provider implements PacketExtensionProvider {
		@Override
		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
			IotCont result = new IotCont();
			String f = parser.getAttributeValue("", "f");
			// A non-numeric f throws NumberFormatException out of the provider.
			if (f != null && !f.equals("")) {
				result.setF(Integer.valueOf(f));
			}
			// Absent time attributes come back as null, which toXML then omits.
			result.setBh(parser.getAttributeValue("", "bh"));
			result.setBm(parser.getAttributeValue("", "bm"));
			result.setEh(parser.getAttributeValue("", "eh"));
			result.setEm(parser.getAttributeValue("", "em"));
			return result;
		}
	}
}
