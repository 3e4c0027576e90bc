/*
 * Holds the parts of an IQ request's child element and writes them into the stanza when Smack asks
 * for the child XML; the request count is only stored and read back here.
 */
package cn.fennenia.iot.xmpp.extension;

import org.jivesoftware.smack.packet.IQ;

/**
 * XmppClient.sendIQ 发出的请求：子节点为 <tag xmlns="namespace">childxml</tag>，childxml 原样写入。
 * requestCount 记录超时轮询次数，用于重发与丢弃。
 */
public class SendIQ extends IQ {
	private String tag;
	private String namespace;
	private String childxml;
	private int requestCount;

	public void setTag(String tag) {
		this.tag = tag;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	public void setChildxml(String childxml) {
		this.childxml = childxml;
	}

	public int getRequestCount() {
		return requestCount;
	}

	public void setRequestCount(int requestCount) {
		this.requestCount = requestCount;
	}

	@Override
	public String getChildElementXML() {
		// The setters must run before serialization: StringBuilder.append writes an unset tag,
		// namespace or childxml as the text "null", so the element would come out as <null
		// xmlns="null">null</null>.
		StringBuilder buf = new StringBuilder();
		buf.append("<").append(tag);
		buf.append(" xmlns=\"").append(namespace).append("\">");
		buf.append(childxml);
		buf.append("</").append(tag).append(">");
		return buf.toString();
	}
}
