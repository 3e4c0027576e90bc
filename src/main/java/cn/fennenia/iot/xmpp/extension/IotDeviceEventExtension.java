/*
 * Holds an IotEvent and serializes it within a gsiot IQ child element in the event namespace.
 */
package cn.fennenia.iot.xmpp.extension;

import cn.fennenia.iot.xmpp.IotEvent;

/**
 * 设备事件扩展包
 */
public class IotDeviceEventExtension extends IotExtension {
	public static final String NAMESPACE = "http://www.gswww.cn/protocol/event";

	private IotEvent event;

	public IotEvent getEvent() {
		return event;
	}

	/**
	 * The event set here is the one getChildElementXML writes; null leaves the element empty.
	 */
	public void setEvent(IotEvent evt) {
		event = evt;
	}

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<").append(ELEMENT_NAME);
		buf.append(" xmlns=\"").append(NAMESPACE).append("\"");
		// The node attribute is skipped for a null or empty node.
		if (getNode() != null && !getNode().equals("")) {
			buf.append(" node=\"" + getNode() + "\"");
		}
		buf.append(">");

		if (event != null)
			buf.append(event.toXML());

		buf.append("</").append(ELEMENT_NAME).append(">");
		return buf.toString();
	}
}
