/*
 * Carries an IotPlayBack payload inside a gsiot IQ child element in the playback namespace;
 * setPlayback stores it and getChildElementXML appends its XML.
 */
package cn.fennenia.iot.xmpp.extension;

import cn.fennenia.iot.xmpp.IotPlayBack;

/**
 * 获取设备录像信息
 */
public class IotRecordExtension extends IotExtension {
	public static final String NAMESPACE = "http://www.gswww.cn/protocol/playback";

	private IotPlayBack _playback;

	public IotPlayBack playback() {
		return _playback;
	}

	/**
	 * 回放请求数据
	 */
	public void setPlayback(IotPlayBack pb) {
		this._playback = pb;
	}

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<").append(ELEMENT_NAME);
		buf.append(" xmlns=\"").append(NAMESPACE).append("\"");
		// The node attribute appears only for a non-empty node.
		if (getNode() != null && !getNode().equals("")) {
			buf.append(" node=\"" + getNode() + "\"");
		}
		buf.append(">");

		// With no playback set the element carries no children.
		if (_playback != null)
			buf.append(_playback.toXML());

		buf.append("</").append(ELEMENT_NAME).append(">");
		return buf.toString();
	}
}
