/*
 * Does for a "statmonth" element what the minute container does for its entries, holding IotStatM
 * entries. The Provider collects each "m" child through IotStatM.Provider until the closing
 * statmonth tag or the end of the document. toXML writes the list back, and parcels carry that
 * XML, which CREATOR reparses and also keeps through setXml.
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

public class IotStatmonth implements PacketExtension,Parcelable {
	public static final String ELEMENT_NAME = "statmonth";
	/**
	 * Once set, this text is what toXML returns, whatever the list holds.
	 */
	private String sourceXml = null;
	private List<IotStatM> statMs = new ArrayList<IotStatM>();
	
	public List<IotStatM> getStatM(){
		return statMs;
	}
	
	public void addStatM(IotStatM m) {
		statMs.add(m);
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
		// With no entries nothing is written, not even an empty statmonth tag.
		if(statMs.size() > 0) {
			buf.append("<").append(ELEMENT_NAME).append(">");
			for(IotStatM m: statMs) {
				buf.append(m.toXML());				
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
			IotStatmonth result = new IotStatmonth();
			PacketExtensionProvider mProvider = new IotStatM.Provider();
			// Elements other than "m" are passed over. The loop stops at the closing statmonth
			// tag, or at END_DOCUMENT when the input has no such tag.
			while(!done) {
				int eventType = parser.next();
				String elementName = parser.getName();
				if(eventType == XmlPullParser.START_TAG) {
					if(elementName.equals("m")) {
						IotStatM m = (IotStatM) mProvider.parseExtension(parser);
						result.addStatM(m);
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
		dest.writeString(toXML());
	}
	
    public static final Parcelable.Creator<IotStatmonth> CREATOR = new Parcelable.Creator<IotStatmonth>() {
        public IotStatmonth createFromParcel(Parcel in) {
        	String xml = in.readString();
        	XmlPullParser parser = Xml.newPullParser();
        	IotStatmonth month = null;
        	try {
				// The parser starts before the root. The provider's first next() lands on the
				// statmonth start tag, which is skipped because it is not "m".
				parser.setInput(new StringReader(xml));
				PacketExtensionProvider monthProvider = new Provider();
	        	month = (IotStatmonth) monthProvider.parseExtension(parser);				
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch(Exception e) {
				e.printStackTrace();
			}
        	// If parsing threw, an empty object stands in, and setXml keeps the parceled text so
        	// toXML still returns it.
        	if(month == null)
        		month = new IotStatmonth();
        	month.setXml(xml);
        	return month;
        }

        public IotStatmonth[] newArray(int size) {
            return new IotStatmonth[size];
        }
    };

    public void setXml(String xml) {
    	this.sourceXml = xml;
    }
}
