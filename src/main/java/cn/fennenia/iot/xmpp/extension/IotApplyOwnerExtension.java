/*
 * Carries an IotApplyOwner payload inside a gsiot IQ child element in the applyowner namespace;
 * setTrans stores the payload and getChildElementXML writes it between the tags.
 */
package cn.fennenia.iot.xmpp.extension;

import cn.fennenia.iot.xmpp.IotApplyOwner;

/**
 * 与隐私相关的设备信息扩展包
 */
public class IotApplyOwnerExtension extends IotExtension {
	public static final String NAMESPACE = "http://www.gswww.cn/protocol/applyowner";
	private IotApplyOwner applyowner;

	/**
	 * 隐私信息
	 */
	public IotApplyOwner applyowner() {
		return applyowner;
	}

	/**
	 * Replaces any earlier payload; passing null makes the serialized element empty.
	 */
	public void setTrans(IotApplyOwner applyowner) {
		this.applyowner = applyowner;
	}

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<").append(ELEMENT_NAME);
		buf.append(" xmlns=\"").append(NAMESPACE).append("\"");
		// An empty node string counts as unset, so no node attribute is written for it.
		if (getNode() != null && !getNode().equals("")) {
			buf.append(" node=\"" + getNode() + "\"");
		}
		buf.append(">");

		if (applyowner != null)
			buf.append(applyowner.toXML());

		buf.append("</").append(ELEMENT_NAME).append(">");
		return buf.toString();
	}
}
