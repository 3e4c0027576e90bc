/*
 * Holds the IotDev entries of an eventlist element and moves them through both XML and parcels.
 * The Provider collects each dev child through IotDev.Provider. writeToParcel flattens the list to
 * XML text. CREATOR parses that text back and keeps the text itself, which toXML then returns
 * unchanged.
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

public class IotStateEventlist  implements PacketExtension, Parcelable{
	public static final String ELEMENT_NAME = "eventlist";
	/**
	 * When non-null, toXML returns this string instead of serialising devs.
	 */
	private String sourceXml = null;
	private List<IotDev> devs = new ArrayList<IotDev>();
	public List<IotDev> getDevs(){
		return devs;
	}
	
	public void addDev(IotDev in){
		devs.add(in);
	}
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The parcel carries only XML text, which createFromParcel parses back with the Provider.
		dest.writeString(toXML());
	}
	@Override
	public String getElementName() {
		return ELEMENT_NAME;
	}

	@Override
	public String getNamespace() {
		return "";
	}
	public void setXml(String in){
		sourceXml = in;
	}
	@Override
	public String toXML() {
		if(sourceXml != null)
			return sourceXml;
		StringBuilder buf = new StringBuilder();
		// Even an empty list yields <eventlist></eventlist>, so the element is always present when
		// this object is.
		buf.append("<").append(ELEMENT_NAME).append(">");
		if(devs.size() > 0){
			for(IotDev in:devs){
				buf.append(in.toXML());
			}
		}
		buf.append("</").append(ELEMENT_NAME).append(">");
		return buf.toString();
	}

	
	
	public static class Provider implements PacketExtensionProvider {
		@Override
		public PacketExtension parseExtension(XmlPullParser parser)
				throws Exception {
			IotStateEventlist result = new IotStateEventlist();
			boolean done = false;
			
			PacketExtensionProvider dprovider = new IotDev.Provider();
			// Parsing ends only at the closing eventlist tag. Each dev start tag is consumed by
			// IotDev.Provider, and other tags are skipped.
			while (!done) {
				int eventType = parser.next();
				String elementName = parser.getName();
				if (eventType == XmlPullParser.START_TAG) {
					if (elementName.equals("dev")) {
						IotDev iotdev = (IotDev)dprovider.parseExtension(parser);
						result.addDev(iotdev);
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
	
	public static final Parcelable.Creator<IotStateEventlist> CREATOR = 
			new Parcelable.Creator<IotStateEventlist>(){

		@Override
		public IotStateEventlist createFromParcel(Parcel source) {
			String xml = source.readString();
			XmlPullParser parser = Xml.newPullParser();
			// Because the result starts as an empty instance, a failed parse still returns a
			// non-null list with no devs.
			IotStateEventlist eventlist=new IotStateEventlist();
			try {
				parser.setInput(new StringReader(xml));
				{
					PacketExtensionProvider  eventListProvider = new Provider();
					eventlist = (IotStateEventlist)eventListProvider.parseExtension(parser);
				}
				
			}catch(XmlPullParserException e){
				e.printStackTrace();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			// Storing the received text makes toXML reproduce it exactly. Writing this instance to
			// a parcel again therefore passes on the same string.
			eventlist.setXml(xml);
			return eventlist;
		}

		@Override
		public IotStateEventlist[] newArray(int size) {
			return new IotStateEventlist[size];
		}
		
	};
	
}
