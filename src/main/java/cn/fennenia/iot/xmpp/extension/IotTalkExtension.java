/*
 * Serializes an optional talk payload inside a gstalk element, not the gsiot element the other
 * extensions here use. The element has the talk namespace, and the node attribute is added only
 * when set.
 */
package cn.fennenia.iot.xmpp.extension;

import cn.fennenia.iot.xmpp.IotTalk;

public class IotTalkExtension extends IotExtension {

	private IotTalk _talk;
	public IotTalk talk() {
		return _talk;
	}
	public void setTalk(IotTalk talk){
		this._talk = talk;
	}
	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
        buf.append("<gstalk xmlns=\"").append(NAMESPACE).append("\"");
        if (this.getNode() != null && !this.getNode().equals(""))
            buf.append(" node=\"" + this.getNode() + "\"");
        buf.append(">");
        if(_talk!=null) buf.append(_talk.toXML());
        // The closing tag must stay gstalk to match the opening tag written above.
        buf.append("</gstalk>");
		return buf.toString();
	}
	public static final String NAMESPACE = "http://www.gswww.cn/protocol/talk";
}
