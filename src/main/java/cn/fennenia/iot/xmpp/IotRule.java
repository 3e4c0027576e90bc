/*
 * Models a linkage rule as an XMPP packet extension that is written to and read from a "rule"
 * element. toXML writes the scalar fields as attributes, then appends the XML of the nested cont
 * and conv objects when they are set. The nested Provider does the reverse: it reads the
 * attributes first, then walks the child events, handing "cont" and "conv" start tags to their own
 * providers until it reaches the closing "rule" tag.
 */
package cn.fennenia.iot.xmpp;

import android.os.Parcel;
import android.os.Parcelable;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * 
 * 智能联动规则
 * 
 */
public class IotRule implements PacketExtension, Parcelable {

	// ID
	private int id;
	// 联动规则名称
	private String name;
	// 联动规则启用
	private int enable;
	// 联动规则的轮询间隔
	private String inter;
	// APVAL
	private int apval;
	// 联动规则的触发执行时间
	private String tsexec;
	// 规则对象
	private IotCont cont;
	// 规则内容
	private IotConv conv;

	/**
	 * @return the id
	 */
	public int getId() {
		return id;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(int id) {
		this.id = id;
	}

	// 联动名称
	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the enable
	 */
	public int getEnable() {
		return enable;
	}

	/**
	 * @param enable
	 *            the enable to set
	 */
	public void setEnable(int enable) {
		this.enable = enable;
	}

	/**
	 * @return the inter
	 */
	public String getInter() {
		return inter;
	}

	/**
	 * @param inter
	 *            the inter to set
	 */
	public void setInter(String inter) {
		this.inter = inter;
	}

	/**
	 * @return the apval
	 */
	public int getApval() {
		return apval;
	}

	/**
	 * @param apval
	 *            the apval to set
	 */
	public void setApval(int apval) {
		this.apval = apval;
	}

	/**
	 * @return the tsexec
	 */
	public String getTsexec() {
		return tsexec;
	}

	/**
	 * @param tsexec
	 *            the tsexec to set
	 */
	public void setTsexec(String tsexec) {
		this.tsexec = tsexec;
	}

	/**
	 * @return the cont
	 */
	public IotCont getCont() {
		return cont;
	}

	/**
	 * @param cont
	 *            the cont to set
	 */
	public void setCont(IotCont cont) {
		this.cont = cont;
	}

	/**
	 * @return the conv
	 */
	public IotConv getConv() {
		return conv;
	}

	/**
	 * @param conv
	 *            the conv to set
	 */
	public void setConv(IotConv conv) {
		this.conv = conv;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

	}

	public static final String ELEMENT_NAME = "rule";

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
		// Attributes are written in the order id, name, enable, inter, apval, then the optional
		// tsexec. Only name goes through StringUtils.escapeForXML; the other strings are written
		// exactly as held, and string concatenation turns a null inter into the text null.
		StringBuilder buf = new StringBuilder();
		buf.append("<").append(ELEMENT_NAME);
		buf.append(" id=\"" + this.id + "\"");
		buf.append(" name=\"" + StringUtils.escapeForXML(this.name) + "\"");
		buf.append(" enable=\"" + this.enable + "\"");
		buf.append(" inter=\"" + this.inter + "\"");
		buf.append(" apval=\"" + this.apval + "\"");
		// When tsexec is null the attribute is left out entirely, so a rule parsed without it is
		// written back without it.
		if (this.tsexec != null) {
			buf.append(" tsexec=\"" + this.tsexec + "\"");
		}
		buf.append(">");
		// cont always comes before conv in the output, whichever was set first.
		if (this.cont != null) {
			buf.append(this.cont.toXML());
		}
		if (this.conv != null) {
			buf.append(this.conv.toXML());
		}
		buf.append("</").append(ELEMENT_NAME).append(">");
		return buf.toString();
	}

	public static class Provider implements PacketExtensionProvider {

		@Override
		public PacketExtension parseExtension(XmlPullParser parser)
				throws Exception {
			// Attributes are read while the parser still sits on the rule start tag, before the
			// loop below moves it forward.
			IotRule result = new IotRule();
			String id = parser.getAttributeValue("", "id");
			String name = parser.getAttributeValue("", "name");
			String enable = parser.getAttributeValue("", "enable");
			String inter = parser.getAttributeValue("", "inter");
			String apval = parser.getAttributeValue("", "apval");
			String tsexec = parser.getAttributeValue("", "tsexec");

			// A missing or empty id becomes 0. A non-numeric id makes Integer.valueOf throw
			// NumberFormatException, which reaches the caller. enable and apval below follow the
			// same rule.
			if (id != null && !id.equals("")) {
				result.setId(Integer.valueOf(id));
			} else {
				result.setId(0);
			}
			// name, inter and tsexec are stored as read, so an absent attribute leaves its field
			// null.
			result.setName(name);
			if (enable != null && !enable.equals("")) {
				result.setEnable(Integer.valueOf(enable));
			} else {
				result.setEnable(0);
			}

			result.setInter(inter);
			result.setTsexec(tsexec);

			if (apval != null && !apval.equals("")) {
				result.setApval(Integer.valueOf(apval));
			} else {
				result.setApval(0);
			}
			// One provider of each kind is created per rule and reused for every matching child.
			PacketExtensionProvider contProvider = new IotCont.Provider();
			PacketExtensionProvider convProvider = new IotConv.Provider();
			boolean done = false;
			// The loop ends only on an end tag named "rule". Other start tags are passed over
			// without parsing, and if cont or conv appears twice the later one replaces the
			// earlier.
			while (!done) {
				int eventType = parser.next();
				String elementName = parser.getName();
				// starts a element
				if (eventType == XmlPullParser.START_TAG) {
					// cont
					if (elementName.equals("cont")) {
						IotCont cont = (IotCont) contProvider
								.parseExtension(parser);
						result.setCont(cont);
						// conv
					} else if (elementName.equals("conv")) {
						IotConv conv = (IotConv) convProvider
								.parseExtension(parser);
						result.setConv(conv);
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					if (parser.getName().equals(result.getElementName())) {
						done = true;
					}
				}
			}
			return result;
		}
	}
}
