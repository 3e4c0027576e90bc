/*
 * Carries a video playback request or answer as an XMPP packet extension, so it can travel inside
 * a Smack packet and also be passed between Android components as a Parcelable. toXML writes a
 * playback element holding an optional device element, followed by the optional text children
 * startdate, enddate, protocol, url, key and state. The nested Provider reads that same shape
 * back. In the parcel the six strings are kept as they are, and the device travels as its own XML
 * string, which the CREATOR parses again with the device provider.
 */
package cn.fennenia.iot.xmpp;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Xml;

import java.io.StringReader;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 视频回放类
 */
public class IotPlayBack implements PacketExtension,Parcelable {

    public static final String ELEMENT_NAME = "playback";
    
    /**
     * Reads the values in exactly the order writeToParcel writes them: six strings, then the
     * device XML. Changing one side without the other shifts every value into the wrong field.
     */
    public static final Parcelable.Creator<IotPlayBack> CREATOR = new Parcelable.Creator<IotPlayBack>() {
        public IotPlayBack createFromParcel(Parcel source) {
              IotPlayBack pb = new IotPlayBack();
              pb.setStartdate(source.readString());
              pb.setEnddate(source.readString());
              pb.setProtocol(source.readString());
              pb.setUrl(source.readString());
              pb.setKey(source.readString());
              pb.setState(source.readString());
              PacketExtensionProvider iotDeviceProvider = new IotDevice.Provider();
              // A null string (the sender had no device) or malformed XML ends in one of the catch
              // blocks below. The device then stays null, and the rest of the object is still
              // returned.
              String xml =  source.readString();
              XmlPullParser parser = Xml.newPullParser();
              IotDevice dev = null;
              try {
      			parser.setInput(new StringReader(xml));
					// The device provider expects to start on the device's opening tag, so the
					// parser is first moved to the first start tag. If the text begins with
					// anything else, no device is parsed.
					if (parser.next() ==XmlPullParser.START_TAG) {
						dev = (IotDevice) iotDeviceProvider.parseExtension(parser);
					}
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
              pb.setDevice(dev);
              return pb;
        }

        public IotPlayBack[] newArray(int size) {
              return new IotPlayBack[size];
        }
    };
    
    /**
     * Written before the text children in toXML, and carried as XML rather than as fields in the
     * parcel.
     */
    private IotDevice _dev;
    
    private String _startdate;
    
    private String _enddate;
    
    private String _protocol;
    
    private String _url;
    
    private String _key;
    
    private String _state;

    public IotPlayBack() {}
    
	public IotDevice device() { return _dev; }
	
	public void setDevice(IotDevice dev) { this._dev = dev; }
	
	public String startdate() { return _startdate; }
	
	public void setStartdate(String startdate) { this._startdate = startdate; }
	
	public String enddate() { return _enddate; }
	
	public void setEnddate(String enddate) { this._enddate = enddate; }
	
	public String protocol() { return _protocol; }
	
	public void setProtocol(String protocol) { this._protocol = protocol; }
	
	public String url() { return _url; }
	
	public void setUrl(String url) { this._url = url; }
	
	public String key() { return _key; }
	
	public void setKey(String key) { this._key = key; }
	
	public String state() { return _state; }
	
	public void setState(String state) { this._state = state; }
	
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
        // Each part is written only when set, so a null field has no element and parses back as
        // null. Text values go through escapeForXML, so a url containing & is written as &amp; and
        // restored when the parser reads the text.
        if (_dev!=null) buf.append(_dev.toXML());
		if(_startdate!=null){
			buf.append("<startdate>");
			buf.append(StringUtils.escapeForXML(_startdate));
			buf.append("</startdate>");
		}
		if(_enddate!=null){
			buf.append("<enddate>");
			buf.append(StringUtils.escapeForXML(_enddate));
			buf.append("</enddate>");
		}
		if(_protocol!=null){
			buf.append("<protocol>");
			buf.append(StringUtils.escapeForXML(_protocol));
			buf.append("</protocol>");
		}
		if(_url!=null){
			buf.append("<url>");
			buf.append(StringUtils.escapeForXML(_url));
			buf.append("</url>");
		}
		if(_key!=null){
			buf.append("<key>");
			buf.append(StringUtils.escapeForXML(_key));
			buf.append("</key>");
		}
		if(_state!=null){
			buf.append("<state>");
			buf.append(StringUtils.escapeForXML(_state));
			buf.append("</state>");
		}
		buf.append("</").append(ELEMENT_NAME).append(">");
		return buf.toString();
	}
	
    public static class Provider implements PacketExtensionProvider {
        public Provider() {
            super();
        }

        /**
         * Expects the parser on the opening playback tag. It steps forward one event at a time,
         * stores the text of each known child, hands a device element to the device provider and
         * ignores unknown elements. It stops at the closing playback tag.
         */
        public PacketExtension parseExtension(XmlPullParser parser)
                throws Exception {

        	IotPlayBack result = new IotPlayBack();
        	PacketExtensionProvider iotDeviceProvider = new IotDevice.Provider();
        	IotDevice dev;
        	
            boolean done = false;
            while (!done) {
                int eventType = parser.next();
                String tag = parser.getName();
                if (eventType == XmlPullParser.START_TAG) {
                    if (tag.equals("device")) {
                    	dev = (IotDevice) iotDeviceProvider.parseExtension(parser);
                    	result.setDevice(dev);
                    }
                    // startdate
                    else if (tag.equals("startdate")){
                      	result.setStartdate(parser.nextText());
                    }
                    // enddate
                    else if (tag.equals("enddate")){
                      	result.setEnddate(parser.nextText());
                    }
                    // protocol
                    else if (tag.equals("protocol")){
                      	result.setProtocol(parser.nextText());
                    }
                    // url
                    else if (tag.equals("url")){
                      	result.setUrl(parser.nextText());
                    }
                    // key
                    else if (tag.equals("key")){
                      	result.setKey(parser.nextText());
                    }
                    // state
                    else if (tag.equals("state")){
                      	result.setState(parser.nextText());
                    }
                }
                else if (eventType == XmlPullParser.END_TAG) {
                    // Only an end tag named playback finishes the loop; the end tags of the
                    // children are passed over.
                    if (parser.getName().equals(result.getElementName())) {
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
		dest.writeString(_startdate);
		dest.writeString(_enddate);
		dest.writeString(_protocol);
		dest.writeString(_url);
		dest.writeString(_key);
		dest.writeString(_state);
		// The device is flattened to XML here because the parcel carries it as a string. A missing
		// device is written as null, so the reader still finds seven values.
		dest.writeString(_dev != null ? _dev.toXML() : null);
	}
}
