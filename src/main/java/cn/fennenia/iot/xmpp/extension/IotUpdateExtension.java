/*
 * Serializes an optional update payload as a gsiot element in the update namespace. The node
 * attribute is written only for a non-empty node, and the element is left empty when no update is
 * set.
 */
package cn.fennenia.iot.xmpp.extension;

import cn.fennenia.iot.xmpp.IotUpdate;

public class IotUpdateExtension extends IotExtension {

	private IotUpdate _update;
	public IotUpdate update() {
		return _update;
	}
	public void setUpdate(IotUpdate up){
		this._update = up;
	}
	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
        // The open and close tag names must agree, or the produced XML is not well formed.
        buf.append("<").append("gsiot");
        buf.append(" xmlns=\"").append(NAMESPACE).append("\"");
        if (this.getNode() != null && !this.getNode().equals(""))
            buf.append(" node=\"" + this.getNode() + "\"");
        buf.append(">");
        if(_update!=null) buf.append(_update.toXML());
        buf.append("</").append("gsiot").append(">");
		return buf.toString();
	}
	
	public static final String NAMESPACE = "http://www.gswww.cn/protocol/update";
}
