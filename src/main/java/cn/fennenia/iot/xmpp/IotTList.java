/*
 * Keeps a list of IotStateTime entries under a "t" element whose children are also named "t". The
 * Provider hands each child "t" start tag to IotStateTime.Provider and stops at a "t" end tag it
 * sees, and toXML wraps the entries back up. Parcels carry the toXML output. CREATOR steps onto
 * the root tag before parsing, then keeps the original text through setXml.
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
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class IotTList implements PacketExtension,Parcelable {
	public static final String ELEMENT_NAME = "t";
	/**
	 * When non-null, toXML returns this text unchanged.
	 */
	private String sourceXml = null;
	private List<IotStateTime> statetimes = new ArrayList<IotStateTime>();

	public List<IotStateTime> getStatetime(){
		return statetimes;
	}
	
	public void addStateTime(IotStateTime statetime){
		statetimes.add(statetime);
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
		if(sourceXml != null)
			return sourceXml;
		StringBuilder buf = new StringBuilder();
		// The wrapper is written even when the list is empty, giving "<t></t>".
		buf.append("<").append(ELEMENT_NAME).append(">");
		if(statetimes.size() > 0){
		for(IotStateTime statetime:statetimes){
				buf.append(statetime.toXML());		
			}
		}
		buf.append("</").append(ELEMENT_NAME).append(">");
		return buf.toString();
	}
	
	public static class Provider implements PacketExtensionProvider {
		@Override
		public PacketExtension parseExtension(XmlPullParser parser)
				throws Exception {
			boolean done = false; 
			IotTList result = new IotTList();
			PacketExtensionProvider ststetimeProvider = new IotStateTime.Provider();
			// The loop ends only when a "t" end tag is seen at this level; there is no separate
			// end-of-document case.
			while(!done) {
				int eventType = parser.next();
				String elementName = parser.getName();
				if(eventType == XmlPullParser.START_TAG) {
					if(elementName.equals("t")) {
						IotStateTime statetime = (IotStateTime)ststetimeProvider.parseExtension(parser);
						result.addStateTime(statetime);
					}
				} else if(eventType == XmlPullParser.END_TAG) {
					if(parser.getName().equals(result.getElementName())) {
						done = true;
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
		dest.writeString(toXML());
	}
	
    public static final Parcelable.Creator<IotTList> CREATOR = new Parcelable.Creator<IotTList>() {
        public IotTList createFromParcel(Parcel in) {
        	String xml = in.readString();
        	XmlPullParser parser = Xml.newPullParser();
        	// Created up front so a failed parse still returns an object. The assignment below
        	// replaces it only when the Provider returns.
        	IotTList tlist = new IotTList();
        	try {
				parser.setInput(new StringReader(xml));
				// On the root tag, so the provider does not take the root "t" for an entry.
				parser.next();
				PacketExtensionProvider eventListProvider = new IotTList.Provider();
				tlist = (IotTList)eventListProvider.parseExtension(parser);
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch(Exception e) {
				e.printStackTrace();
			}
        	// Storing the parceled text means toXML reproduces it exactly, whether or not parsing
        	// succeeded.
        	tlist.setXml(xml);
        	return tlist;
        }

        public IotTList[] newArray(int size) {
            return new IotTList[size];
        }
    };

    public void setXml(String xml) {
    	this.sourceXml = xml;
    }
}
