/*
 * Serializes an IotRemoteStudy payload as a gsiot IQ child element in the remotestudy namespace;
 * the payload set through setRemoteStudy is appended between the tags.
 */
package cn.fennenia.iot.xmpp.extension;

import cn.fennenia.iot.xmpp.IotRemoteStudy;

/**
 * 获取设备远学习红外联动的设备的绑定信息
 */
public class IotRemoteStudyExtension extends IotExtension {
	public static final String NAMESPACE = "http://www.gswww.cn/protocol/remotestudy";
	private IotRemoteStudy remoteStudy;

	public IotRemoteStudy remoteStudy() {
		return remoteStudy;
	}

	public void setRemoteStudy(IotRemoteStudy remoteStudy) {
		this.remoteStudy = remoteStudy;
	}

	@Override
	public String getChildElementXML() {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("<").append(ELEMENT_NAME);
		stringBuilder.append(" xmlns=\"").append(NAMESPACE).append("\"");
		// A node attribute is added only if the inherited node is non-null and non-empty.
		if (getNode() != null && !getNode().equals("")) {
			stringBuilder.append(" node=\"" + getNode() + "\"");
		}
		stringBuilder.append(">");

		// When remoteStudy is null, only the empty gsiot element is produced.
		if (remoteStudy != null)
			stringBuilder.append(remoteStudy.toXML());

		stringBuilder.append("</").append(ELEMENT_NAME).append(">");
		return stringBuilder.toString();
	}
}
