/*
 * Carries five strings (type, iotjid, tojid, subject and body) as a message element and across
 * Android parcels. toXML writes each string as a child element in fixed order. Provider reads the
 * children back by name until the closing message tag. writeToParcel and createFromParcel move the
 * same five strings directly, so the order of the parcel fields is a contract shared by the two
 * methods.
 */
package cn.fennenia.iot.xmpp;

import android.os.Parcel;
import android.os.Parcelable;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

public class IotMessageForHelp implements PacketExtension,Parcelable {

	public static final String ELEMENT_NAME="message";
	
	public static Parcelable.Creator<IotMessageForHelp> CREATOR =new Creator<IotMessageForHelp>() {

		@Override
		public IotMessageForHelp[] newArray(int size) {
			return new IotMessageForHelp[size];
		}

		@Override
		public IotMessageForHelp createFromParcel(Parcel source) {
			IotMessageForHelp messageForHelp=new IotMessageForHelp();
			// Reads must follow the exact write order of writeToParcel. Reordering either side
			// would swap field values without any error.
			messageForHelp.type=source.readString();
			messageForHelp.iotjid=source.readString();
			messageForHelp.tojid=source.readString();
			messageForHelp.subject=source.readString();
			messageForHelp.body=source.readString();
			
			return messageForHelp;
		}
	
	
	};
	
	
	
	private String type;
	private String iotjid;
	private String tojid;
	private String subject;
	private String body;
	
	
	
	
	
	
	public String getType() {
		return type;
	}





	public void setType(String type) {
		this.type = type;
	}





	public String getIotjid() {
		return iotjid;
	}





	public void setIotjid(String iotjid) {
		this.iotjid = iotjid;
	}





	public String getTojid() {
		return tojid;
	}





	public void setTojid(String tojid) {
		this.tojid = tojid;
	}





	public String getSubject() {
		return subject;
	}





	public void setSubject(String subject) {
		this.subject = subject;
	}





	public String getBody() {
		return body;
	}





	public void setBody(String body) {
		this.body = body;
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
		// Children are written in a fixed order, but Provider matches them by name, so input can
		// list them in any order.
		buf.append("<type>"+StringUtils.escapeForXML(type)+"</type>");
		buf.append("<iotjid>"+StringUtils.escapeForXML(iotjid)+"</iotjid>");
		buf.append("<tojid>"+StringUtils.escapeForXML(tojid)+"</tojid>");
		buf.append("<subject>"+StringUtils.escapeForXML(subject)+"</subject>");
		buf.append("<body>"+StringUtils.escapeForXML(body)+"</body>");
		buf.append("</").append(ELEMENT_NAME).append(">");
		return buf.toString();
	}

	
	public static class Provider implements PacketExtensionProvider{

		@Override
		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
			IotMessageForHelp result=new IotMessageForHelp();
			
			boolean done=false;
			while(!done){
				int eventType=parser.next();
				String elementName=parser.getName();
				
				// Unknown child elements are ignored, and fields without a child keep their null
				// default.
				if(eventType==XmlPullParser.START_TAG){
					if(elementName.equals("type")){
						// nextText returns the element's text and leaves the parser on that
						// element's end tag. That end tag has a different name, so it does not
						// stop the loop.
						result.setType(parser.nextText());
						
					}else if(elementName.equals("iotjid")){
						result.setIotjid(parser.nextText());
						
					}else if(elementName.equals("tojid")){
						result.setTojid(parser.nextText());
						
					}else if(elementName.equals("subject")){
						result.setSubject(parser.nextText());
						
					}else if(elementName.equals("body")){
						result.setBody(parser.nextText());
						
					}
					
				}else if(eventType==XmlPullParser.END_TAG){
					// The loop ends on the closing message tag, which has the same name that
					// IotMessage writes.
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
		// Write order must match the read order in createFromParcel.
		dest.writeString(type);
		dest.writeString(iotjid);
		dest.writeString(tojid);
		dest.writeString(subject);
		dest.writeString(body);
	}
	
	
	
}
