/*
 * Serializes an optional trans payload as a gsiot element in the trans namespace. It adds the node
 * attribute when one is set and leaves nothing between the tags when the payload is null.
 */
package cn.fennenia.iot.xmpp.extension;

import cn.fennenia.iot.xmpp.IotTrans;

public class IotTransExtension extends IotExtension {
	private IotTrans trans;
	public IotTrans trans() {
		return trans;
	}
	public void setTrans(IotTrans trans) {
		this.trans = trans;
	}
	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
        // The element name gsiot must match the closing tag appended at the end.
        buf.append("<").append("gsiot");
        buf.append(" xmlns=\"").append(NAMESPACE).append("\"");
        if (this.getNode() != null && !this.getNode().equals(""))
            buf.append(" node=\"" + this.getNode() + "\"");
        buf.append(">");
        if(trans!=null) buf.append(trans.toXML());
        buf.append("</").append("gsiot").append(">");
		return buf.toString();
	}
	
	public static final String NAMESPACE = "http://www.gswww.cn/protocol/trans";
}
