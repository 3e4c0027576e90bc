/*
 * Wraps an IotActBind payload in a gsiot IQ child element under the actbind namespace; setTrans
 * stores the payload and getChildElementXML writes it out when the IQ is serialized.
 */
package cn.fennenia.iot.xmpp.extension;

import cn.fennenia.iot.xmpp.IotActBind;

/**
 * 获取设备绑定信息的请求 包扩展 gsiot
 */
public class IotActBindExtension extends IotExtension {
	public static final String NAMESPACE = "http://www.gswww.cn/protocol/actbind";
	private IotActBind actbind;

	public IotActBind actbind() {
		return actbind;
	}

	public void setTrans(IotActBind actbind) {
		this.actbind = actbind;
	}

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<").append(ELEMENT_NAME);
		buf.append(" xmlns=\"").append(NAMESPACE).append("\"");
		// The node attribute is left out when the node is null or an empty string.
		if (getNode() != null && !getNode().equals("")) {
			buf.append(" node=\"" + getNode() + "\"");
		}
		buf.append(">");

		// With no payload set the element is written with no children, just the opening and
		// closing gsiot tags.
		if (actbind != null)
			buf.append(actbind.toXML());

		buf.append("</").append(ELEMENT_NAME).append(">");
		return buf.toString();
	}
}
