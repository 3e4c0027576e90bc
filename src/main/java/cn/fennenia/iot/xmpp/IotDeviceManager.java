/*
 * Wraps a "manager" element that holds a method attribute plus lists of devices and events; the
 * Provider parses it and toXML rebuilds it. Parcel transport goes through XML text: writeToParcel
 * writes toXML(), and CREATOR re-parses that text with the Provider. CREATOR then stores the
 * received string with setXml. From then on, toXML returns that text verbatim and no longer
 * regenerates it from the lists, so later addDevice or addEvent calls do not appear in its output.
 */
package cn.fennenia.iot.xmpp;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Xml;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class IotDeviceManager implements PacketExtension, Parcelable{

	public static final String ELEMENT_NAME = "manager";
	private String _method;
	
	public IotDeviceManager()
	{
		// sourceXml starts null, so toXML builds its output from the lists until setXml supplies
		// text.
		sourceXml = null;
		deviceList = new ArrayList<IotDevice>();
		eventList = new ArrayList<IotEvent>();
	}
	
	public String method() {
		return _method;
	}

	public void setMethod(String str) {
		this._method = str;
	}

	private List<IotDevice> deviceList; 
	private List<IotEvent> eventList;
	private  String sourceXml;
	
	/**
	 * Returns the live list, so changes made by the caller alter what toXML emits for as long as
	 * sourceXml is null.
	 */
	public List<IotDevice> devices()
	{
		return deviceList;
	}
	
	public void addDevice(IotDevice dev)
	{
		deviceList.add(dev);
	}
	
	public void addEvent(IotEvent evt)
	{
		eventList.add(evt);
	}
	
	public void setXml(String xml)
	{
		this.sourceXml = xml;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel desc, int flags) {
		String str = toXML();
		desc.writeString(str);		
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
		if(sourceXml == null)
		{
			StringBuilder buf = new StringBuilder();
			buf.append("<").append(ELEMENT_NAME);			
			if(_method != null)
				buf.append(" method=\"" + StringUtils.escapeForXML(_method) +"\"");
			buf.append(">");
			// Devices are written before events, whatever order they had in the XML they were
			// parsed from.
			for(IotDevice dev:deviceList)
				buf.append(dev.toXML());
			for(IotEvent evt:eventList)
				buf.append(evt.toXML());
			buf.append("</").append(ELEMENT_NAME).append(">");
			return buf.toString();
		}
         return sourceXml;
	}

	public static class Provider implements PacketExtensionProvider {
		/**
		 * Expects the parser on the manager start tag, and loops with next() until an end tag
		 * named manager. Each device or event start tag is handed to that type's provider while
		 * the parser is positioned on it, and any other start tag is skipped.
		 */
		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {			
			IotDeviceManager result = new IotDeviceManager();
			String method = parser.getAttributeValue("", "method");
			result.setMethod(method);
			boolean done = false;
			PacketExtensionProvider deviceProvider = new IotDevice.Provider();
	        PacketExtensionProvider eventProvider = new IotEvent.Provider();    	        
			while (!done) {
	            int eventType = parser.next();
	            // getName is read before the event type is checked and can be null for non-tag
	            // events. It is only dereferenced inside the START_TAG branch.
	            String elementName = parser.getName();	            
	            if (eventType == XmlPullParser.START_TAG) {
	            	if(elementName.equals("device"))
	            	{
	            		IotDevice dev = (IotDevice)deviceProvider.parseExtension(parser);
	            		result.addDevice(dev);
	            	}
	            	else if(elementName.equals(IotEvent.ELEMENT_NAME))
	            	{   	            		
	            		IotEvent  evt = (IotEvent)eventProvider.parseExtension(parser);
	            		result.addEvent(evt);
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
	
	public static final Creator<IotDeviceManager> CREATOR = new Creator<IotDeviceManager>() {

		@Override
		public IotDeviceManager createFromParcel(Parcel source) {
			PacketExtensionProvider managerProvider = new Provider();
			String xml = source.readString();
			// Starting from the document start, the first next() reaches the first start tag. With
			// toXML's output this is the manager element, because toXML writes no prolog.
			XmlPullParser parser = Xml.newPullParser();
			IotDeviceManager m = null;
			try{
				parser.setInput(new StringReader(xml));
				int eventType = parser.next();
				if (eventType == XmlPullParser.START_TAG) {
				 m = (IotDeviceManager)managerProvider.parseExtension(parser);
		        }				
			}catch(XmlPullParserException e1){
				e1.printStackTrace();
			}catch(Exception e){
				e.printStackTrace();
			}
			if(m != null)
			   m.setXml(xml);
			return m;
		}

		public IotDeviceManager[] newArray(int size) {
			return new IotDeviceManager[size];
		}
	};
}
