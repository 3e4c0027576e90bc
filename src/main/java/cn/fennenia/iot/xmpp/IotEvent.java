/*
 * Represents an "event" element with an optional method attribute, nested attribute XML from
 * IotAttribute, a device reference, an IotEventDo action and an integer state. toXML writes the
 * device only as a short self-closing tag with id and type, while the Provider hands any device
 * element to IotDevice.Provider. The Parcel form writes method, state, the attribute XML string,
 * then device and action as nested Parcelables, and CREATOR reads them back in that order.
 */
package cn.fennenia.iot.xmpp;

import android.os.Parcel;
import android.os.Parcelable;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

public class IotEvent extends IotAttribute implements PacketExtension,Parcelable{

	public static final String ELEMENT_NAME = "event";
	private IotDevice device;
	private String method;
	private int state;
	private IotEventDo doThing;
	
	public IotDevice getDevice() {
		return device;
	}

	public void setDevice(IotDevice dev) {
		this.device = dev;
	}

	public IotEventDo getEventDo() {
		return doThing;
	}
	
	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public int getState() {
		return this.state;
	}
	
	public void setState(int state){
		this.state = state;
	}
	public void setEventDo(IotEventDo evtDo)
	{
		this.doThing = evtDo;
	}
		
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(method);
		dest.writeInt(state);
		// An empty string stands for "no attribute XML", so CREATOR's equals call never receives
		// null from this writer.
		String attr = hasAttr()?getAttrXml():"";
		dest.writeString(attr);			
		// writeParcelable records a null device or action, and the matching readParcelable returns
		// null for it.
		dest.writeParcelable(device, flags);
		dest.writeParcelable(doThing, flags);
	}
	
	@Override
	public String getElementName() {
		return ELEMENT_NAME;
	}

	@Override
	public String getNamespace() {
		return "";
	}

	@Override
	public String toXML() {
	    StringBuilder buf = new StringBuilder();
	    buf.append("<").append(ELEMENT_NAME);
	    if (method != null) 
	    	buf.append(" method=\"" + StringUtils.escapeForXML(method) +"\"");
	    buf.append(">");
	    if (hasAttr())
			 buf.append(getAttrXml());
	    if(device != null)
	      buf.append("<device id=\"" + device.getId() + "\"" + " type=\"" + device.getType() + "\"" + " />");
	    if(doThing != null)
	      buf.append(doThing.toXML());
	    // state is always written, so the default of 0 appears as <state>0</state>.
	    buf.append("<state>" + this.state +"</state>");	       
	    buf.append("</").append(ELEMENT_NAME).append(">");
		return buf.toString();
	}

	public static class Provider implements PacketExtensionProvider {

		/**
		 * Expects the parser on the event start tag and stops on the event end tag. device, do and
		 * state children may come in any order, and other children, including attribute XML, are
		 * skipped.
		 */
		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
			IotEvent result = new IotEvent();
			String method = parser.getAttributeValue("", "method");
			result.setMethod(method);
			boolean done = false;
			PacketExtensionProvider deviceProvider = new IotDevice.Provider();
			PacketExtensionProvider eventDoProvider = new IotEventDo.Provider(); 
			while (!done) {
	            int eventType = parser.next();
	            String elementName = parser.getName();	            
	            if (eventType == XmlPullParser.START_TAG) {
	            	if(elementName.equals("device"))
	            	{		                               
	            		IotDevice device = (IotDevice)deviceProvider.parseExtension(parser);
		                result.setDevice(device);
	            	}				
	            	
	            	else if(elementName.equals("do"))
	            	{
	            		IotEventDo doEvent = (IotEventDo)eventDoProvider.parseExtension(parser);
	            		result.doThing = doEvent;
	            	}
	            	else if(elementName.equals("state"))
	            	{
	            		String value = parser.nextText();
	            		// An empty state element leaves state at 0, and a non-numeric one makes
	            		// parseInt throw NumberFormatException.
	            		if(value!=null&&!value.equals(""))
	            		result.setState(Integer.parseInt(value));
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
	
	public static final Creator<IotEvent> CREATOR = new Creator<IotEvent>() {

		@Override
		public IotEvent createFromParcel(Parcel source) {
			IotEvent evt = new IotEvent();
			evt.method = source.readString();
			evt.state = source.readInt();
			String attr = source.readString();
			if(!attr.equals(""))
				evt.setAttrXml(attr);
			// The class loaders of the concrete types are passed so the nested Parcelables can be
			// resolved when they are read.
			evt.device = (IotDevice)source.readParcelable(IotDevice.class.getClassLoader());
			evt.doThing = (IotEventDo)source.readParcelable(IotEventDo.class.getClassLoader());
			return evt;
		}

		public IotEvent[] newArray(int size) {
			return new IotEvent[size];
		}
	};
}
