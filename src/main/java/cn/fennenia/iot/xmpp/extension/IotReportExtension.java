/*
 * Carries an IotReport payload in a gsiot IQ child element in the report namespace;
 * getChildElementXML writes the payload's XML when one is set.
 */
package cn.fennenia.iot.xmpp.extension;

import cn.fennenia.iot.xmpp.IotReport;

/**
 * 获取设备上报数据
 */
public class IotReportExtension extends IotExtension {
	public static final String NAMESPACE = "http://www.gswww.cn/protocol/report";
	private IotReport _report;

	public IotReport report() {
		return _report;
	}

	public void setReport(IotReport report) {
		this._report = report;
	}

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<").append(ELEMENT_NAME);
		buf.append(" xmlns=\"").append(NAMESPACE).append("\"");
		// A null or empty node means the attribute is omitted.
		if (getNode() != null && !getNode().equals("")) {
			buf.append(" node=\"" + getNode() + "\"");
		}
		buf.append(">");

		// Without a report the element is empty.
		if (_report != null)
			buf.append(_report.toXML());

		buf.append("</").append(ELEMENT_NAME).append(">");
		return buf.toString();
	}
}
