/*
 * Describes an email action as an "emailthing" element with id, enable, to and subject attributes
 * and a text child; toXML writes it and the Provider reads it back. The recipient, subject and
 * body can only be filled in by that Provider, because the class has getters but no setters for
 * them. writeToParcel writes nothing.
 */
package cn.fennenia.iot.xmpp;

import android.os.Parcel;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

public class IotEmailThing extends IEventThing {
	public static final String ELEMENT_NAME = "emailthing";	
	private String to;
	private String subject;
	private String text;
	
	public String getTo() {
		return to;
	}
	public String getSubject() {
		return subject;
	}
	public String getText() {
		return text;
	}
		
	@Override
	public String getElementName() {		
		return ELEMENT_NAME;
	}

	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}
	
	@Override
	public String toXML()
	{
		StringBuilder buf = new StringBuilder();
		// to and subject are written every time, unlike the optional attributes in IotDeviceThing.
		// Their values, and the text body, are escaped with StringUtils.escapeForXML.
		buf.append(String.format("<%1$s id=\"%2$s\" enable=\"%3$s\" to=\"%4$s\" subject=\"%5$s\">",ELEMENT_NAME,this.getId(),this.getEnable(),StringUtils.escapeForXML(to),StringUtils.escapeForXML(subject)));
		buf.append("<text>" + StringUtils.escapeForXML(text) + "</text>");
		if (hasAttr())
			 buf.append(getAttrXml());
		buf.append("</").append(ELEMENT_NAME).append(">");		
		return buf.toString();
	}
	
	public static class Provider implements PacketExtensionProvider {
		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
			IotEmailThing result = new IotEmailThing();
			String id = parser.getAttributeValue("", "id");
			String enable = parser.getAttributeValue("", "enable");
			String to = parser.getAttributeValue("", "to");
			String subject = parser.getAttributeValue("", "subject");
			// id must be a parseable integer or parseInt throws. enable is set only when present
			// and non-empty, and otherwise keeps the base class value.
			result.setId(Integer.parseInt(id));
			if(enable != null && !enable.equals(""))
				result.setEnable(Integer.parseInt(enable));
			result.to = to;
			result.subject = subject;
			boolean done = false;
			// Only the text child is read. Other children, including the attribute XML that toXML
			// emits, are skipped until the emailthing end tag.
			while (!done) {
	            int eventType = parser.next();
	            String elementName = parser.getName();	            
	            if (eventType == XmlPullParser.START_TAG) {
	            	if(elementName.equals("text"))
	            	{
	            		String value = parser.nextText();
	            		result.text = value;
	            	}	            	
	            	
	            } else if (eventType == XmlPullParser.END_TAG) {
	                if (parser.getName().equals(result.getElementName())) {
	                    done = true;
	                }
	            }
	        }
			return result;
		}
	}
	
}
