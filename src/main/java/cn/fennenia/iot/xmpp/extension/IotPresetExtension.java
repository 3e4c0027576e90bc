/*
 * Holds an IotPresetMain payload and writes it within a gsiot IQ child element in the preset
 * namespace.
 */
package cn.fennenia.iot.xmpp.extension;

import cn.fennenia.iot.xmpp.IotPresetMain;

/**
 * 获取设备预置点信息
 */
public class IotPresetExtension extends IotExtension {
	public static final String NAMESPACE = "http://www.gswww.cn/protocol/preset";
	private IotPresetMain _preset;

	/**
	 * 预置点相关item
	 */
	public IotPresetMain preset() {
		return _preset;
	}

	/**
	 * The preset stored here is the only content getChildElementXML writes inside the element.
	 */
	public void setPreset(IotPresetMain preset) {
		this._preset = preset;
	}

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<").append(ELEMENT_NAME);
		buf.append(" xmlns=\"").append(NAMESPACE).append("\"");
		// Empty and null nodes are treated alike: neither produces an attribute.
		if (getNode() != null && !getNode().equals("")) {
			buf.append(" node=\"" + getNode() + "\"");
		}
		buf.append(">");

		if (_preset != null)
			buf.append(_preset.toXML());

		buf.append("</").append(ELEMENT_NAME).append(">");
		return buf.toString();
	}
}
