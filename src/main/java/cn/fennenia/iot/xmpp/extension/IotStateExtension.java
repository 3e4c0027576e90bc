/*
 * Wraps an IotState payload in a gsiot IQ child element in the device#state namespace; setState
 * stores it and getChildElementXML appends its XML.
 */
package cn.fennenia.iot.xmpp.extension;

import cn.fennenia.iot.xmpp.IotState;

/**
 * 获取设备状态
 */
public class IotStateExtension extends IotExtension {
	public static final String NAMESPACE = "http://www.gswww.cn/protocol/device#state";

	private IotState _state;

	/**
	 * 设备状况
	 */
	public IotState state() {
		return _state;
	}

	/**
	 * 设置设备状况
	 */
	public void setState(IotState st) {
		this._state = st;
	}

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<").append(ELEMENT_NAME);
		buf.append(" xmlns=\"").append(NAMESPACE).append("\"");
		// The node attribute is only added for a non-empty node.
		if (getNode() != null && !getNode().equals("")) {
			buf.append(" node=\"" + getNode() + "\"");
		}
		buf.append(">");

		// With no state set the element is empty.
		if (_state != null)
			buf.append(_state.toXML());

		buf.append("</").append(ELEMENT_NAME).append(">");
		return buf.toString();
	}
}
