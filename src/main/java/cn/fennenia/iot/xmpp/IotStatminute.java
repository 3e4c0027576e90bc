/*
 * Holds a list of IotStatN entries for a "statminute" element and moves it between XML, Smack
 * packet extensions and Android parcels. The Provider builds the list by handing each "n" child to
 * IotStatN.Provider, and toXML rebuilds the element from that list. Parcels carry only the XML
 * text. CREATOR reparses it and also stores it through setXml, so the restored object gives back
 * that exact text.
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

public class IotStatminute implements PacketExtension,Parcelable {
	public static final String ELEMENT_NAME = "statminute";
	/**
	 * When non-null, toXML returns this text as is and ignores the list, so entries added after
	 * setXml do not appear in the output.
	 */
	private String sourceXml = null;
	private List<IotStatN> statns = new ArrayList<IotStatN>();
	
	public List<IotStatN> getStatn(){
		return statns;
	}
	
	public void addStatN(IotStatN n) {
		statns.add(n);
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
		if(sourceXml != null)
			return sourceXml;
		StringBuilder buf = new StringBuilder();
		// An empty list yields an empty string with no wrapper. Two entries yield "<statminute>",
		// then each entry's XML in list order, then "</statminute>".
		if(statns.size() > 0) {
			buf.append("<").append(ELEMENT_NAME).append(">");
			for(IotStatN n: statns) {
				buf.append(n.toXML());				
			}
			buf.append("</").append(ELEMENT_NAME).append(">");
		}
		return buf.toString();
	}
	
	public static class Provider implements PacketExtensionProvider {

		@Override
		public PacketExtension parseExtension(XmlPullParser parser)
				throws Exception {
			boolean done = false; 
			IotStatminute result = new IotStatminute();
			PacketExtensionProvider nProvider = new IotStatN.Provider();
			// Only "n" children are collected. Other elements are skipped, and the loop ends at
			// the closing statminute tag or at the end of the document.
			while(!done) {
				int eventType = parser.next();
				String elementName = parser.getName();
				if(eventType == XmlPullParser.START_TAG) {
					if(elementName.equals("n")) {
						IotStatN n = (IotStatN) nProvider.parseExtension(parser);
						result.addStatN(n);
					}
				} else if(eventType == XmlPullParser.END_TAG) {
					if(parser.getName().equals(ELEMENT_NAME)) {
						done = true;
					}
				} else if(eventType == XmlPullParser.END_DOCUMENT) {
					done = true;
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
		// Goes through toXML, so the parcel holds the kept source text whenever one was set.
		dest.writeString(toXML());
	}
	
    public static final Parcelable.Creator<IotStatminute> CREATOR = new Parcelable.Creator<IotStatminute>() {
        public IotStatminute createFromParcel(Parcel in) {
        	String xml = in.readString();
        	XmlPullParser parser = Xml.newPullParser();
        	IotStatminute minute = null;
        	try {
				// No priming next() is needed here: the provider's first event is the root
				// statminute start tag, which it passes over because its name is not "n".
				parser.setInput(new StringReader(xml));
				PacketExtensionProvider minuteProvider = new Provider();
	        	minute = (IotStatminute) minuteProvider.parseExtension(parser);				
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch(Exception e) {
				e.printStackTrace();
			}
        	// If parsing threw, minute is still null and an empty object stands in. setXml still
        	// keeps the text, so toXML returns what was parceled.
        	if(minute == null)
        		minute = new IotStatminute();
        	minute.setXml(xml);
        	return minute;
        }

        public IotStatminute[] newArray(int size) {
            return new IotStatminute[size];
        }
    };

    public void setXml(String xml) {
    	this.sourceXml = xml;
    }
}
