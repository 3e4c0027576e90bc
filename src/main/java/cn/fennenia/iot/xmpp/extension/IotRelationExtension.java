/*
 * Wraps an IotRelation payload in a gsiot IQ child element in the relation namespace, built as the
 * opening tag, the optional payload XML, then the closing tag.
 */
package cn.fennenia.iot.xmpp.extension;

import cn.fennenia.iot.xmpp.IotRelation;

/**
 * 获取当前帐户下的关联关系，包括设备关系和用户关系
 */
public class IotRelationExtension extends IotExtension {
	public static final String NAMESPACE = "http://www.gswww.cn/protocol/relation";

	private IotRelation _relation;

	/**
	 * 获取当前用户的关联关系
	 */
	public IotRelation relation() {
		return _relation;
	}

	/**
	 * Stores the relation that getChildElementXML appends; null leaves the element empty.
	 */
	public void setRelation(IotRelation relation) {
		this._relation = relation;
	}

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<").append(ELEMENT_NAME);
		buf.append(" xmlns=\"").append(NAMESPACE).append("\"");
		// The node attribute is skipped when the node is null or an empty string.
		if (getNode() != null && !getNode().equals("")) {
			buf.append(" node=\"" + getNode() + "\"");
		}
		buf.append(">");

		if (_relation != null)
			buf.append(_relation.toXML());

		buf.append("</").append(ELEMENT_NAME).append(">");
		return buf.toString();
	}
}
