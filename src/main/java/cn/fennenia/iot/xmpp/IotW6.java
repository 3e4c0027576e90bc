/*
 * Represents a `w6` XMPP packet extension holding one integer `ad` attribute and an ordered list
 * of IotStateTime children. The nested Provider builds an instance from a pull parser that sits on
 * `<w6>`, and toXML turns it back into markup, so an instance round-trips through XML. Parcelling
 * reuses that pair: writeToParcel stores the toXML string, and CREATOR re-parses it with a fresh
 * parser and the Provider.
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

public class IotW6 implements PacketExtension,Parcelable{
	
	public static final String ELEMENT_NAME = "w6";
	private int _ad;
	/**
	 * Kept in insertion order, which is both the order the Provider appends parsed `<t>` elements
	 * and the order toXML emits them.
	 */
	private List<IotStateTime> statetimeList;
	
	public IotW6(){
		statetimeList = new ArrayList<IotStateTime>();
	}
	
	public int get_ad() {
		return _ad;
	}
	public void set_ad(int _ad) {
		this._ad = _ad;
	}
	/**
	 * Returns the internal list itself, so changes made through it show up in later toXML output.
	 */
	public List<IotStateTime> statetimes(){
		return this.statetimeList;
	}
	public void addTime(IotStateTime statetime){
		this.statetimeList.add(statetime);
	}
	
	public static class Provider implements PacketExtensionProvider {
        public Provider() {
            super();
        }
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
        	PacketExtensionProvider statetimeProvider = new IotStateTime.Provider();
        	IotW6 result = new IotW6();
            boolean done = false;
            // The parser must already sit on the `<w6>` start tag, because `ad` is read from the
            // current event; a missing or non-numeric value makes Integer.valueOf throw
            // NumberFormatException to the caller.
            result.set_ad(Integer.valueOf(parser.getAttributeValue("", "ad")));
            while (done == false) {
                int eventType = parser.next();
                // getName is null for text events, so it is dereferenced only inside the tag
                // branches below.
                String elementName = parser.getName();
                if (eventType == XmlPullParser.START_TAG) {
                	if (elementName.equals("t")) {
                    	IotStateTime statetime = (IotStateTime)statetimeProvider.parseExtension(parser);
                    	result.addTime(statetime);
                    }
                }
                else if (eventType == XmlPullParser.END_TAG) {
                	// Stops at the first `</w6>`; start tags other than `t` are passed over
                	// without being stored.
                	if (parser.getName().equals(result.getElementName())) {
                		done = true;
                	}
                }
            }
            return result;
        }
    }
	
    public static final Parcelable.Creator<IotW6> CREATOR = new Creator<IotW6>() {
            public IotW6 createFromParcel(Parcel source) {
                    PacketExtensionProvider w6Provider = new Provider();

                    // Reads the single string that writeToParcel stored, so both sides must keep
                    // handling exactly one value.
                    String xml = source.readString();
                    XmlPullParser parser = Xml.newPullParser();
                    IotW6 extension = null;

                    try {
                            parser.setInput(new StringReader(xml));
                            if (parser.next() == XmlPullParser.START_TAG)
                                    extension = (IotW6) w6Provider.parseExtension(parser);
                    } catch (XmlPullParserException e) {
                            e.printStackTrace();
                    } catch (Exception e) {
                            e.printStackTrace();
                    }
                    // Parse failures are only printed, so callers get null rather than an
                    // exception.
                    return extension;
            }

            public IotW6[] newArray(int size) {
                    return new IotW6[size];
            }
    };

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.toXML());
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
		// With ad = 3 and an empty list this yields `<w6 ad="3"></w6>`; each state time's own XML
		// goes between the tags.
		buf.append("<").append(ELEMENT_NAME);
		buf.append(" ad=\"");
		buf.append(this._ad);
		buf.append("\">");
		
		for (IotStateTime statetime : this.statetimeList) {
			buf.append(statetime.toXML());
		}
		
        buf.append("</").append(ELEMENT_NAME).append(">");
        return buf.toString();
	}

}
