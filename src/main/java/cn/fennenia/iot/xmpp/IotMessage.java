/*
 * Writes an id and a state string as a message element with id and state child elements. Only
 * writing is defined here, because the class has no provider.
 */
package cn.fennenia.iot.xmpp;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

public class IotMessage implements PacketExtension {

	public static final String ELEMENT_NAME="message";
	private String _id;
	private String _state;
	
	public String id(){
		return _id;
	}
	
	public void setId(String id){
		this._id=id;
	}
	
	public String state(){
		return _state;
	}
	
	public void setState(String val){
		this._state=val;
	}
	
	@Override
	public String getElementName() {
		return ELEMENT_NAME;
	}

	@Override
	public String getNamespace() {
		return null;
	}

	@Override
	public String toXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<").append(ELEMENT_NAME);
		buf.append(">");
		// A null value becomes an empty element, so both children are always present. For example,
		// id "a" with a null state gives <id>a</id><state></state>.
		buf.append("<id>"+StringUtils.escapeForXML(_id==null?"":_id)+"</id>");
		buf.append("<state>"+StringUtils.escapeForXML(_state==null?"":_state)+"</state>");
		buf.append("</").append(ELEMENT_NAME).append(">");
		return buf.toString();
	}

	
}
