/*
 * Wraps an IotPreCfg payload in a gsiot IQ child element in the precfg namespace, written by
 * getChildElementXML when the IQ is serialized.
 */
package cn.fennenia.iot.xmpp.extension;

import cn.fennenia.iot.xmpp.IotPreCfg;

/**
 * 与联动相关
 */
public class IotPreCfgExtension extends IotExtension {
	public static final String NAMESPACE = "http://www.gswww.cn/protocol/precfg";
	private IotPreCfg preCfg;

	public IotPreCfg getPreCfg() {
		return preCfg;
	}

	public void setPreCfg(IotPreCfg preCfg) {
		this.preCfg = preCfg;
	}

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<").append(ELEMENT_NAME);
		buf.append(" xmlns=\"").append(NAMESPACE).append("\"");
		// An unset or empty node yields no node attribute.
		if (getNode() != null && !getNode().equals("")) {
			buf.append(" node=\"" + getNode() + "\"");
		}
		buf.append(">");

		// If setPreCfg was never called, the gsiot element has no content.
		if (preCfg != null)
			buf.append(preCfg.toXML());

		buf.append("</").append(ELEMENT_NAME).append(">");
		return buf.toString();
	}
}
