/*
 * Serializes an IotMessageForHelp payload as a gsiot IQ child element. It uses the same message
 * namespace value as IotMessageExtension and differs from it only in the payload type.
 */
package cn.fennenia.iot.xmpp.extension;

import cn.fennenia.iot.xmpp.IotMessageForHelp;

/**
 * 获取设备消息信息 </br> 求助页面 动静联动
 */
public class IotMessageForHelpExtension extends IotExtension {
	public static final String NAMESPACE = "http://www.gswww.cn/protocol/message";
	private IotMessageForHelp messageForHelp;

	/**
	 * 消息主体
	 */
	public IotMessageForHelp message() {
		return messageForHelp;
	}

	/**
	 * Replaces the payload that getChildElementXML appends; the matching accessor is message().
	 */
	public void setMessage(IotMessageForHelp messageForHelp) {
		this.messageForHelp = messageForHelp;
	}

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<").append(ELEMENT_NAME);
		buf.append(" xmlns=\"").append(NAMESPACE).append("\"");
		// node is omitted when it is null or empty.
		if (getNode() != null && !getNode().equals("")) {
			buf.append(" node=\"" + getNode() + "\"");
		}
		buf.append(">");

		if (messageForHelp != null)
			buf.append(messageForHelp.toXML());

		buf.append("</").append(ELEMENT_NAME).append(">");
		return buf.toString();
	}
}
