/*
 * Carries an IotLinkage payload within a gsiot IQ child element in the linkage namespace.
 * getChildElementXML writes the opening tag, the payload if set, and the closing tag, in that
 * order.
 */
package cn.fennenia.iot.xmpp.extension;

import cn.fennenia.iot.xmpp.IotLinkage;

/**
 * 设置联动
 */
public class IotLinkageExtension extends IotExtension {
	public static final String NAMESPACE = "http://www.gswww.cn/protocol/linkage";
	private IotLinkage linkage;

	public IotLinkage linkage() {
		return linkage;
	}

	public void setLinkage(IotLinkage linkage) {
		this.linkage = linkage;
	}

	@Override
	public String getChildElementXML() {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("<").append(ELEMENT_NAME);
		stringBuilder.append(" xmlns=\"").append(NAMESPACE).append("\"");
		// Only a non-null, non-empty node produces a node attribute.
		if (getNode() != null && !getNode().equals("")) {
			stringBuilder.append(" node=\"" + getNode() + "\"");
		}
		stringBuilder.append(">");

		// A missing linkage leaves the element empty.
		if (linkage != null)
			stringBuilder.append(linkage.toXML());

		stringBuilder.append("</").append(ELEMENT_NAME).append(">");
		return stringBuilder.toString();
	}
}
