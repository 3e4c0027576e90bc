/*
 * Models an SMS reminder event as an XMPP packet extension built on IEventThing. It holds the
 * destination number, the message text and an optional send result. toXML writes a "smsthing"
 * element containing the text, the inherited attribute XML when present, and the result. The
 * Provider rebuilds the object by reading the attributes and then the text and result children.
 */
package cn.fennenia.iot.xmpp;

import android.os.Parcel;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * 短信提醒
 * 
 */
public class IotSMSThing extends IEventThing {
	/**
	 * 短信号码
	 */
	private String to;

	/**
	 * 短信内容
	 */
	private String text;

	/**
	 * @return the to
	 */
	public String getTo() {
		return to;
	}

	/**
	 * @return the text
	 */
	public String getText() {
		return text;
	}

	/**
	 * @param val
	 *            the to to set
	 */
	public void setTo(String val) {
		to = val;
	}

	/**
	 * @param val
	 *            the text to set
	 */
	public void setText(String val) {
		text = val;
	}

	/**
	 * 发送短信结果
	 */
	private String result;

	/**
	 * @return the result
	 */
	public String getResult() {
		return result;
	}

	/**
	 * @param result
	 *            the result to set
	 */
	public void setResult(String result) {
		this.result = result;
	}

	public static final String ELEMENT_NAME = "smsthing";

	@Override
	public String getElementName() {
		return ELEMENT_NAME;
	}

	@Override
	public String toXML() {
		StringBuilder buf = new StringBuilder();
		// id and enable come from IEventThing. to is written unescaped while text and result are
		// escaped.
		buf.append(String.format("<%1$s id=\"%2$s\" enable=\"%3$s\" to=\"%4$s\"",
				ELEMENT_NAME, this.getId(), this.getEnable(), to));
		buf.append(">");
		// The text element is always written, and it comes before any attribute XML and the
		// result.
		buf.append("<text>" + StringUtils.escapeForXML(text) + "</text>");
		if (this.hasAttr())
			buf.append(this.getAttrXml());
		// When result is null its element is dropped, so a request that has no send outcome writes
		// only the text.
		if (result != null)
			buf.append("<result>").append(StringUtils.escapeForXML(result)).append("</result>");
		buf.append("</").append(ELEMENT_NAME).append(">");
		return buf.toString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

	}

	public static class Provider implements PacketExtensionProvider {

		@Override
		public PacketExtension parseExtension(XmlPullParser parser)
				throws Exception {
			IotSMSThing result = new IotSMSThing();
			String id = parser.getAttributeValue("", "id");
			String enable = parser.getAttributeValue("", "enable");
			String to = parser.getAttributeValue("", "to");

			// id is required: Integer.parseInt throws NumberFormatException when it is missing or
			// non-numeric. enable is set only when present and non-empty; otherwise the inherited
			// default stays.
			result.setId(Integer.parseInt(id));
			if (enable != null && !enable.equals("")) {
				result.setEnable(Integer.parseInt(enable));
			}
			result.to = to;
			boolean done = false;
			// nextText consumes each child's content and its end tag, so the next turn of the loop
			// sees the following sibling. Child elements other than text and result are passed
			// over, and the loop ends at the closing "smsthing" tag.
			while (!done) {
				int eventType = parser.next();
				String elementName = parser.getName();
				// starts a element
				if (eventType == XmlPullParser.START_TAG) {
					if (elementName.equals("text")) {
						String value = parser.nextText();
						result.text = value;
					} else if (elementName.equals("result")) {
						String value = parser.nextText();
						result.setResult(value);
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
