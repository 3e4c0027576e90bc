/*
 * Wraps an IotResult in a gsiot IQ child element in the result namespace; setResult stores it in
 * _reault and getChildElementXML appends its XML.
 */
package cn.fennenia.iot.xmpp.extension;

import cn.fennenia.iot.xmpp.IotResult;

/**
 * 用于回包使用的扩展包
 */
public class IotResultExtension extends IotExtension {
	public static final String NAMESPACE = "http://www.gswww.cn/protocol/result";
	private IotResult _reault;

	public IotResult result() {
		return _reault;
	}

	/**
	 * Passing null makes the element go out empty.
	 */
	public void setResult(IotResult val) {
		this._reault = val;
	}

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<").append(ELEMENT_NAME);
		buf.append(" xmlns=\"").append(NAMESPACE).append("\"");
		// node is written only when it is non-empty.
		if (getNode() != null && !getNode().equals("")) {
			buf.append(" node=\"" + getNode() + "\"");
		}
		buf.append(">");

		if (_reault != null)
			buf.append(_reault.toXML());

		buf.append("</").append(ELEMENT_NAME).append(">");
		return buf.toString();
	}
}
