/*
 * Holds an IotShowHide payload and writes it inside a gsiot IQ child element in the showhide
 * namespace, between the opening tag with its optional node attribute and the closing tag.
 */
package cn.fennenia.iot.xmpp.extension;

import cn.fennenia.iot.xmpp.IotShowHide;

/**
 * 与联动相关
 */
public class IotShowHideExtension extends IotExtension {
	public static final String NAMESPACE = "http://www.gswww.cn/protocol/showhide";
	private IotShowHide showHide;

	public IotShowHide showHide() {
		return showHide;
	}

	public void setShowHide(IotShowHide showHide) {
		this.showHide = showHide;
	}

	@Override
	public String getChildElementXML() {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("<").append(ELEMENT_NAME);
		stringBuilder.append(" xmlns=\"").append(NAMESPACE).append("\"");
		// A null or empty node produces no node attribute.
		if (getNode() != null && !getNode().equals("")) {
			stringBuilder.append(" node=\"" + getNode() + "\"");
		}
		stringBuilder.append(">");

		// An unset showHide leaves the element empty.
		if (showHide != null)
			stringBuilder.append(showHide.toXML());

		stringBuilder.append("</").append(ELEMENT_NAME).append(">");
		return stringBuilder.toString();
	}
}
