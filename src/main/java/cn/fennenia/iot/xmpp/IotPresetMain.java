/*
 * Wraps a preset-point request or reply as an XMPP packet extension. It is a preset element with
 * an optional method attribute, containing an optional device, a retcode and a presetlist of
 * preset entries. Unlike the field-by-field parcels elsewhere, the whole object goes into the
 * parcel as its own XML. createFromParcel runs that text back through the nested Provider, so
 * toXML and the Provider must stay in step for anything to survive the trip.
 */
package cn.fennenia.iot.xmpp;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Xml;

import java.io.StringReader;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 预置点
 */
public class IotPresetMain implements PacketExtension, Parcelable {

	public static final String ELEMENT_NAME = "preset";
	public static final Parcelable.Creator<IotPresetMain> CREATOR = new Parcelable.Creator<IotPresetMain>() {
		// Returns null instead of throwing when parsing fails, for example on a retcode that is
		// not a number, since every exception is caught and only printed.
		public IotPresetMain createFromParcel(Parcel source) {	
			Provider presetmainProvider = new Provider();
            String xml = source.readString();
            XmlPullParser parser = Xml.newPullParser();
  		    IotPresetMain pm = null;
            try {
				parser.setInput(new StringReader(xml));
				if (parser.next() ==XmlPullParser.START_TAG) {
					pm = (IotPresetMain) presetmainProvider.parseExtension(parser);
				}
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
            return pm;
		}

		public IotPresetMain[] newArray(int size) {
			return new IotPresetMain[size];
		}
	};
    
	private String method;
	private int retcode;
	private IotDevice device;
	private IotPresetlist presetchild;
	
	
	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public int getRetcode() {
		return retcode;
	}

	public void setRetcode(int retcode) {
		this.retcode = retcode;
	}
	
	public IotDevice getDevice() {
		return device;
	}

	public void setDevice(IotDevice device) {
		this.device = device;
	}
	
	public IotPresetlist child() {
		return presetchild;
	}

	public void setPresetlist(IotPresetlist presetchild) {
		this.presetchild = presetchild;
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
		if (method!=null){
			buf.append(" method=\"");
			buf.append(method).append("\"");
		}
		buf.append(">");
		if (device!=null) {
			buf.append(device.toXML());
		}
		// 0 also means "no retcode", so it is left out here. A new object already starts at 0, so
		// a parsed element without a retcode and one with 0 look the same.
		if (retcode!=0) {
			buf.append("<").append("retcode").append(">");
			buf.append(retcode);
			buf.append("</").append("retcode").append(">");
		}
		if (presetchild!=null) {
			buf.append(presetchild.toXML());
		}
		buf.append("</").append(ELEMENT_NAME).append(">");
		return buf.toString();
	}
	
    public static class Provider implements PacketExtensionProvider {
        public Provider() {
            super();
        }

        public PacketExtension parseExtension(XmlPullParser parser)
                throws Exception {
        	PacketExtensionProvider deviceProvider = new IotDevice.Provider();
        	PacketExtensionProvider presetlistProvider = new IotPresetlist.Provider();
        	IotPresetMain result = new IotPresetMain();
        	// The method attribute is read from the current tag, so the parser must be on the
        	// preset start tag before this is called.
        	String method = parser.getAttributeValue("", "method");
	   		result.setMethod(method);
            boolean done = false;
            while (!done) {
                int eventType = parser.next();
                String tag = parser.getName();
                if (eventType == XmlPullParser.START_TAG) {
                    if (tag.equals("device")) {
                    	IotDevice dev = (IotDevice)deviceProvider.parseExtension(parser);
                    	result.setDevice(dev);
                    }else if (tag.equals("retcode")) {
                       int retcode = Integer.parseInt(parser.nextText());
                   	   result.setRetcode(retcode);
                    }else if (tag.equals("presetlist")){
                    	IotPresetlist presetlist =   (IotPresetlist)presetlistProvider.parseExtension(parser);
                    	result.setPresetlist(presetlist);
                    }
                }
                else if (eventType == XmlPullParser.END_TAG) {
                    if ((tag.equals(result.getElementName()))) {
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
        // Writing toXML keeps the device, retcode and list in one string, which createFromParcel
        // parses back.
        dest.writeString(toXML());
	}
}
