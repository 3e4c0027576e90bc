package cn.fennenia.iot.xmpp.extension;

import cn.fennenia.iot.xmpp.IotMessage;

/**
 * 设备消息信息
 */
public class IotMessageExtension extends IotExtension {
	public static final String NAMESPACE = "http://www.gswww.cn/protocol/message";
	private IotMessage _message;

	public IotMessage message() {
		return _message;
	}

	/**
	 * A null message leaves gsiot with no child element.
	 */
	public void setMessage(IotMessage message) {
		this._message = message;
	}

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<").append(ELEMENT_NAME);
		buf.append(" xmlns=\"");
		buf.append(NAMESPACE).append("\"");
		// The node attribute is written only when the node is set and not empty, as in the other
		// extensions.
		if (getNode() != null && getNode().length() > 0)
			buf.append(" node=\"" + getNode() + "\"");
		buf.append(">");

		if (_message != null)
			buf.append(_message.toXML());

		buf.append("</").append(ELEMENT_NAME).append(">");
		return buf.toString();
	}
}
