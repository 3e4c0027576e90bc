/*
 * Builds a gsiot IQ child element in the heartbeat namespace holding one heartbeat tag, made from
 * the inherited device id and version plus the type set here.
 */
package cn.fennenia.iot.xmpp.extension;

/**
 * 设备心跳包扩展
 */
public class IotDeviceHeartbeatExtension extends IotExtension {
	public static final String NAMESPACE = "http://www.gswww.cn/protocol/heartbeat";
	private int type;

	public void setDeviceType(int type) {
		this.type = type;
	}

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<").append(ELEMENT_NAME).append(" xmlns=\"").append(NAMESPACE).append("\"");
		if (getNode() != null && !getNode().equals("")) {
			buf.append(" node=\"" + getNode() + "\"");
		}
		buf.append(">");

		// With deviceId 12, type 3 and no version this gives <heartbeat deviceid="12" type="3"
		// ver="" />, because a null version is written as an empty string.
		buf.append(String.format("<heartbeat deviceid=\"%s\" type=\"%s\" ver=\"%s\" />", getDeviceId(), type,
				(getVer() == null ? "" : getVer())));

		buf.append("</").append(ELEMENT_NAME).append(">");
		return buf.toString();
	}
}
