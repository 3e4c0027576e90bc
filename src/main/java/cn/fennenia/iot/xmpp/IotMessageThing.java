/*
 * Describes a messagething element. It combines the id, enable, lv, force and interval held by
 * IEventThing with its own to, subject, text and optional result. toXML writes the scalar values
 * as attributes and puts text, any base-class attribute XML and result in child elements. Provider
 * reads every attribute while sitting on the opening tag, then scans the children for text and
 * result until the closing messagething tag.
 */
package cn.fennenia.iot.xmpp;

import android.os.Parcel;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

public class IotMessageThing extends IEventThing {
	
	public static final String ELEMENT_NAME="messagething";
	private String to=null;
	/**
	 * Subject defaults to empty, so toXML always writes a subject attribute. Provider also maps a
	 * missing attribute to an empty string.
	 */
	private String subject="";
	private String text;
	private String result;
	
	
	
	public String getTo() {
		return to;
	}



	public void setTo(String to) {
		this.to = to;
	}



	public String getSubject() {
		return subject;
	}



	public void setSubject(String subject) {
		this.subject = subject;
	}



	public String getText() {
		return text;
	}



	public void setText(String text) {
		this.text = text;
	}



	public String getResult() {
		return result;
	}



	public void setResult(String result) {
		this.result = result;
	}

	



	@Override
	public String getElementName() {
		return ELEMENT_NAME;
	}



	@Override
	public String toXML() {
		StringBuilder buf=new StringBuilder();
		
		// Id and enable are always written through String.format, whatever their values.
		buf.append(String.format("<%1$s id=\"%2$s\" enable=\"%3$s\"", ELEMENT_NAME,getId(),getEnable()));
		// A value of -1 marks lv or force as absent. Provider sets -1 when the attribute is
		// missing, so absence survives a round trip.
		if(getLv()!=-1){
			buf.append(" lv=\""+getLv()+"\"");
		}
		if(getForce()!=-1){
			buf.append(" force=\""+getForce()+"\"");
		}
		
		
		if(to!=null){
			buf.append(" to=\""+StringUtils.escapeForXML(to)+"\"");
		}
		buf.append(" subject=\""+StringUtils.escapeForXML(subject)+"\"");
		// Interval is always written. Provider turns a missing attribute into 0.
		buf.append(" interval=\""+getInterval()+"\"");

		buf.append(">");

		buf.append("<text>"+StringUtils.escapeForXML(text)+"</text>");
		
		// Extra XML from the base type goes after the text element, when the base type reports
		// any.
		if(hasAttr()){
			buf.append(getAttrXml());
		}
		
		if(result!=null){
			buf.append("<result>").append(StringUtils.escapeForXML(result)).append("</result>");
		}
		
		buf.append("</").append(ELEMENT_NAME).append(">");
		return buf.toString();
		
	}

	
	public static class Provider implements PacketExtensionProvider{

		@Override
		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
			IotMessageThing result=new IotMessageThing();
			
			// Attributes are read while the parser still sits on the opening tag. The loop's first
			// next() then moves past that tag.
			String id=parser.getAttributeValue("", "id");
			String enable=parser.getAttributeValue("", "enable");
			String lv_str=parser.getAttributeValue("", "lv");
			String force_str=parser.getAttributeValue("", "force");
			String to_str=parser.getAttributeValue("", "to");
			String subject_str=parser.getAttributeValue("", "subject");
			subject_str=(subject_str==null)?"":subject_str;
			
			String interval_str=parser.getAttributeValue("", "interval");
			
			// Id is required, because a missing or non-numeric id makes Integer.parseInt throw out
			// of parseExtension.
			result.setId(Integer.parseInt(id));
			// A missing or empty enable leaves whatever value the base type starts with.
			if(enable!=null&&!enable.equals("")){
				result.setEnable(Integer.parseInt(enable));
			}
			
			int lv=-1;
			if(lv_str!=null&&!lv_str.equals("")){
				lv=Integer.parseInt(lv_str);
			}
			int force=-1;
			if(force_str!=null&&!force_str.equals("")){
				force=Integer.parseInt(force_str);
			}
			int interval=0;
			if(interval_str!=null&&!interval_str.equals("")){
				interval=Integer.parseInt(interval_str);
			}
			result.setLv(lv);
			result.setForce(force);
			result.setTo(to_str);
			result.setSubject(subject_str);
			result.setInterval(interval);
			
			
			boolean done=false;
			
			while(!done){
				int eventType=parser.next();
				String elementName=parser.getName();
				
				if(eventType==XmlPullParser.START_TAG){
					if(elementName.equals("text")){
						String value=parser.nextText();
						// The text is assigned to the field directly, which has the same effect as
						// calling setText.
						result.text=value;
						
					}else if(elementName.equals("result")){
						String value=parser.nextText();
						result.setResult(value);
						
					}
					
				}else if(eventType==XmlPullParser.END_TAG){
					// Text and result may appear in either order. Only the closing messagething
					// tag ends the scan.
					if(parser.getName().equals(result.getElementName())){
						done=true;
					}
					
				}
				
			}
			
			return result;
		}
		
		
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
	}

	
	
	
	
	
}
