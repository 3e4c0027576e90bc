/*
 * Carries a "gstalk" element with type, command, protocol, url, peerid and result text fields and
 * a list of IotDevice entries. toXML writes the non-null fields with XML escaping, followed by a
 * devicelist when devices exist. The Provider reads the six text children by name with nextText.
 * Parcels use a different layout: the six strings in fixed order, then the device list as its own
 * devicelist XML, which CREATOR reparses with IotDevice.Provider.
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

public class IotTalk implements PacketExtension,Parcelable {
	public static final String ELEMENT_NAME = "gstalk";
	private String _type;
	private String _command;
	private String _protocol;
	private String _url;
	private String _peerid;
	private String _result;
	/**
	 * Returned directly by devices(), so callers and CREATOR add to this list in place.
	 */
	private List<IotDevice> _deviceList = new ArrayList<IotDevice>();
	
	public String type() {
		return _type;
	}
	
	public void setType(String value) {
		_type = value;
	}
	
	public String command() {
		return _command;
	}
	 
	public void setCommand(String value) {
		_command = value;
	}
	
	public String protocol() {
		return _protocol;
	}
	
	public void setProtocol(String value) {
		_protocol = value;
	}
	
	public String url() {
		return _url;
	}
	
	public void setUrl(String value) {
		_url = value;
	}
	
	public String peerid() {
		return _peerid;
	}
	
	public void setPeerid(String value) {
		_peerid = value;
	}
	
	public String result() {
		return _result;
	}
	
	public void setResult(String value) {
		_result = value;
	}
	
	public List<IotDevice> devices() {
		return _deviceList;
	}
	
	public void AddDevice(IotDevice dev) {
		_deviceList.add(dev);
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
		// Each of these five fields is written only when non-null and is escaped, so characters
		// such as "<" or "&" in a url are stored as entities.
		if(_type != null) {
			buf.append("<type>");
			buf.append(StringUtils.escapeForXML(_type));
			buf.append("</type>");
		}
		if(_command != null) {
			buf.append("<command>");
			buf.append(StringUtils.escapeForXML(_command));
			buf.append("</command>");
		}
		if(_protocol != null) {
			buf.append("<protocol>");
			buf.append(StringUtils.escapeForXML(_protocol));
			buf.append("</protocol>");
		}
		if(_url != null) {
			buf.append("<url>");
			buf.append(StringUtils.escapeForXML(_url));
			buf.append("</url>");
		}
		if(_peerid != null) {
			buf.append("<peerid>");
			buf.append(StringUtils.escapeForXML(_peerid));
			buf.append("</peerid>");
		}
		// An empty device list writes no devicelist element.
		if(_deviceList.size() > 0) {
			buf.append("<devicelist>");
			for(IotDevice dev: _deviceList) {
				buf.append(dev.toXML());
			}
			buf.append("</devicelist>");
		}
		buf.append("</").append(ELEMENT_NAME).append(">");
		return buf.toString();
	}
	
	public static class Provider implements PacketExtensionProvider {

		@Override
		public PacketExtension parseExtension(XmlPullParser parser)
				throws Exception {
			boolean done = false; 
			IotTalk result = new IotTalk();
			while(!done) {
				int eventType = parser.next();
				String elementName = parser.getName();
				if(eventType == XmlPullParser.START_TAG) {
					// nextText reads the element's text and leaves the parser on its end tag, so
					// the next event comes after it. Only the closing gstalk tag ends the loop.
					if(elementName.equals("type")){
						result.setType(parser.nextText());
					} else if(elementName.equals("command")) {
						result.setCommand(parser.nextText());
					} else if(elementName.equals("protocol")) {
						result.setProtocol(parser.nextText());
					} else if(elementName.equals("url")) {
						result.setUrl(parser.nextText());
					} else if(elementName.equals("peerid")) {
						result.setPeerid(parser.nextText());
					} else if(elementName.equals("result")) {
						result.setResult(parser.nextText());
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
		// The read order in CREATOR must match these six writes exactly, because a parcel stores
		// values by position, not by name.
		dest.writeString(_type);
		dest.writeString(_command);
		dest.writeString(_protocol);
		dest.writeString(_url);
		dest.writeString(_peerid);
		dest.writeString(_result);
		StringBuilder buf = new StringBuilder();
		// The wrapper is written even with no devices, so the reader always finds a root start
		// tag. An empty list becomes "<devicelist></devicelist>".
		buf.append("<devicelist>");
		for(IotDevice dev: _deviceList) {
			buf.append(dev.toXML());
		}
		buf.append("</devicelist>");
		dest.writeString(buf.toString());
	}
	
    public static final Parcelable.Creator<IotTalk> CREATOR = new Parcelable.Creator<IotTalk>() {
        public IotTalk createFromParcel(Parcel in) {
        	IotTalk talk = new IotTalk();
        	talk.setType(in.readString());
        	talk.setCommand(in.readString());
        	talk.setProtocol(in.readString());
        	talk.setUrl(in.readString());
        	talk.setPeerid(in.readString());
        	// Six reads in the same order as writeToParcel; reordering either side shifts every
        	// field.
        	talk.setResult(in.readString());
        	String xml = in.readString();
        	XmlPullParser parser = Xml.newPullParser();
        	PacketExtensionProvider deviceProvider = new IotDevice.Provider();
			try {
				parser.setInput(new StringReader(xml));
				// The loop runs only after the root devicelist start tag. Device children go to
				// IotDevice.Provider, and the closing devicelist tag ends the loop.
				int eventType = parser.next();
				if(eventType == XmlPullParser.START_TAG) {
					boolean done = false;
					while(!done) {
						eventType = parser.next();
						String elementName = parser.getName();
						if(eventType == XmlPullParser.START_TAG) {
							if(elementName.equals("device")) {
								IotDevice device = (IotDevice) deviceProvider.parseExtension(parser);
								talk.devices().add(device);
							}
						} else if(eventType == XmlPullParser.END_TAG) {
							if(parser.getName().equals("devicelist")) {
								done = true;
							}
						}
					}
				}
			} catch (XmlPullParserException e) {
				// A parse failure keeps the text fields already read and any devices added before
				// the error.
				e.printStackTrace();
			} catch(Exception e) {
				e.printStackTrace();
			}
        	return talk;
        }

        public IotTalk[] newArray(int size) {
            return new IotTalk[size];
        }
    };
}
