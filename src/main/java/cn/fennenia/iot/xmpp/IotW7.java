/*
 * Represents a `w7` XMPP packet extension: an integer `ad` attribute plus an ordered list of
 * IotStateTime entries. Its Provider reads `<w7 ad="...">` and collects each `<t>` child through
 * IotStateTime.Provider until the matching end tag, while toXML writes the same shape back out.
 * Parcelling goes through that XML, so writeToParcel and CREATOR depend on toXML and the Provider
 * agreeing on the format.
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

public class IotW7 implements PacketExtension, Parcelable{
	public static final String ELEMENT_NAME = "w7";
	private int _ad;
	/**
	 * Filled by addTime in the order entries arrive; toXML writes them back in that same order.
	 */
	private List<IotStateTime> statetimeList;
	
	public IotW7(){
		statetimeList = new ArrayList<IotStateTime>();
	}
	
	public int get_ad() {
		return _ad;
	}
	public void set_ad(int _ad) {
		this._ad = _ad;
	}
	/**
	 * Hands out the live list rather than a copy, so edits by the caller change this extension's
	 * XML.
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
        	IotW7 result = new IotW7();
            boolean done = false;
            // `ad` comes from the event the parser is on when called, so that event must be the
            // `<w7>` start tag; a missing or non-numeric attribute makes Integer.valueOf throw
            // NumberFormatException.
            result.set_ad(Integer.valueOf(parser.getAttributeValue("", "ad")));
            while (done == false) {
                int eventType = parser.next();
                // Null on text events, which is why it is only compared inside the tag branches.
                String elementName = parser.getName();
                if (eventType == XmlPullParser.START_TAG) {
                	if (elementName.equals("t")) {
                    	IotStateTime statetime = (IotStateTime)statetimeProvider.parseExtension(parser);
                    	result.addTime(statetime);
                    }
                }
                else if (eventType == XmlPullParser.END_TAG) {
                	// Only `</w7>` ends the loop; unrecognised child start tags are skipped.
                	if (parser.getName().equals(result.getElementName())) {
                		done = true;
                	}
                }
            }
            return result;
        }
    }
	
    public static final Parcelable.Creator<IotW7> CREATOR = new Creator<IotW7>() {
            public IotW7 createFromParcel(Parcel source) {
                    PacketExtensionProvider w7Provider = new Provider();

                    String xml = source.readString();
                    XmlPullParser parser = Xml.newPullParser();
                    IotW7 extension = null;

                    try {
                            // After setInput, the first next() reaches the root start tag, which
                            // is the position the Provider requires.
                            parser.setInput(new StringReader(xml));
                            if (parser.next() == XmlPullParser.START_TAG)
                                    extension = (IotW7) w7Provider.parseExtension(parser);
                    } catch (XmlPullParserException e) {
                            e.printStackTrace();
                    } catch (Exception e) {
                            e.printStackTrace();
                    }
                    // Null when the string did not parse, because both catch blocks just print the
                    // stack trace.
                    return extension;
            }

            public IotW7[] newArray(int size) {
                    return new IotW7[size];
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
		// For ad = 0 with no entries the result is `<w7 ad="0"></w7>`.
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
