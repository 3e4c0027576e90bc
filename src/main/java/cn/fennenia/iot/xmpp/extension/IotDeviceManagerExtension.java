/*
 * Wraps an IotDeviceManager payload in a gsiot IQ child element in the device#manager namespace;
 * the payload from setManager is appended between the opening and closing tags.
 */
package cn.fennenia.iot.xmpp.extension;

import cn.fennenia.iot.xmpp.IotDeviceManager;

/**
 * 获取设备管理器相关信息
 */
public class IotDeviceManagerExtension extends IotExtension {
	public static final String NAMESPACE = "http://www.gswww.cn/protocol/device#manager";

	private IotDeviceManager _manager;

	public IotDeviceManager manager() {
		return _manager;
	}

	public void setManager(IotDeviceManager manager) {
		this._manager = manager;
	}

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<").append(ELEMENT_NAME);
		buf.append(" xmlns=\"").append(NAMESPACE).append("\"");
		// Both null and the empty string mean no node attribute.
		if (getNode() != null && !getNode().equals("")) {
			buf.append(" node=\"" + getNode() + "\"");
		}
		buf.append(">");

		// Without a manager the element is sent with no children.
		if (_manager != null)
			buf.append(_manager.toXML());

		buf.append("</").append(ELEMENT_NAME).append(">");
		return buf.toString();
	}
}
