/*
 * Serializes an optional vobjmgr payload as a gsiot element in the vobj namespace. The payload is
 * filled through setVobj and read back through vobjmgr, and the node attribute is added only when
 * non-empty.
 */
package cn.fennenia.iot.xmpp.extension;

import cn.fennenia.iot.xmpp.IotVobjmgr;

public class IotVobjExtension extends IotExtension {
	
	private IotVobjmgr vobjmgr;
	public IotVobjmgr vobjmgr(){
		return vobjmgr;
	}
	
	public void setVobj(IotVobjmgr vobjmgr){
		this.vobjmgr = vobjmgr;
	}

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
        buf.append("<").append("gsiot");
        buf.append(" xmlns=\"").append(NAMESPACE).append("\"");
        if (this.getNode() != null && !this.getNode().equals(""))
            buf.append(" node=\"" + this.getNode() + "\"");
        buf.append(">");
        // A null vobjmgr yields an empty gsiot element rather than an error.
        if(vobjmgr!=null) buf.append(vobjmgr.toXML());
        buf.append("</").append("gsiot").append(">");
		return buf.toString();
	}
	
	public static final String NAMESPACE = "http://www.gswww.cn/protocol/vobj";
}
