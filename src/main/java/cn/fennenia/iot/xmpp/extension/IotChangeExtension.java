/*
 * Wraps an IotChange payload in a gsiot IQ child element in the change namespace; setChange stores
 * it and getChildElementXML writes it after the opening tag.
 */
package cn.fennenia.iot.xmpp.extension;

import cn.fennenia.iot.xmpp.IotChange;

/**
 * 获取设备帐户信息
 */
public class IotChangeExtension extends IotExtension {
	public static final String NAMESPACE = "http://www.gswww.cn/protocol/change";

	private IotChange _change;

	public IotChange change() {
		return _change;
	}

	public void setChange(IotChange change) {
		this._change = change;
	}

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<").append(ELEMENT_NAME);
		buf.append(" xmlns=\"").append(NAMESPACE).append("\"");
		// node is written as an attribute only when it holds a non-empty string.
		if (getNode() != null && !getNode().equals("")) {
			buf.append(" node=\"" + getNode() + "\"");
		}
		buf.append(">");

		// A null payload yields an empty element rather than an error.
		if (_change != null)
			buf.append(_change.toXML());

		buf.append("</").append(ELEMENT_NAME).append(">");
		return buf.toString();
	}
}
