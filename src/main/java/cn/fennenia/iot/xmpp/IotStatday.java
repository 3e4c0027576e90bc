/*
 * Collects IotStatD entries found under a statday element. The Provider walks the parser's events
 * and hands each d start tag to IotStatD.Provider. CREATOR parses a parcel string with that
 * Provider and also stores the raw string. Once stored, toXML returns that string verbatim instead
 * of rebuilding it from the list.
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

public class IotStatday implements PacketExtension {
	public static final String ELEMENT_NAME = "statday";
	/**
	 * When non-null, this string wins over dayList in toXML. Later addday calls then have no
	 * effect on the output.
	 */
	private String sourceXml = null;
	private List<IotStatD> dayList = new ArrayList<IotStatD>();
	public List<IotStatD> getdays(){
		return dayList;
	}
	public void addday(IotStatD in){
		dayList.add(in);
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
		// An empty list produces an empty string, not an empty statday element.
		if(dayList.size() > 0){
			buf.append("<").append(ELEMENT_NAME).append(">");
			for(IotStatD in:dayList){
				buf.append(in.toXML());
			}
			buf.append("</").append(ELEMENT_NAME).append(">");
		}
		
		return buf.toString();
	}
	
	public static class Provider implements PacketExtensionProvider {
		@Override
		public PacketExtension parseExtension(XmlPullParser parser)
				throws Exception {
			IotStatday result = new IotStatday();
			PacketExtensionProvider eventListProvider = new IotStatD.Provider();
			boolean done = false;

			// The loop stops at the closing statday tag or at end of input. Each d start tag is
			// consumed by the child provider, and other start tags are skipped.
			while (!done) {
				int eventType = parser.next();
				String elementName = parser.getName();
				if (eventType == XmlPullParser.START_TAG) {
					if (elementName.equals("d")) {
						IotStatD evt = (IotStatD)eventListProvider.parseExtension(parser);
						result.addday(evt);
					}
				} else if (eventType == XmlPullParser.END_DOCUMENT) {
					done = true;
				} else if (eventType == XmlPullParser.END_TAG) {
					if (parser.getName().equals(ELEMENT_NAME)) {
						done = true;
					}
				}
			}
			return result;
		}

	}
	
	public static final Parcelable.Creator<IotStatday> CREATOR = 
			new Parcelable.Creator<IotStatday>(){

		@Override
		public IotStatday createFromParcel(Parcel source) {
			String xml = source.readString();
			XmlPullParser parser = Xml.newPullParser();
			IotStatday eventlist=null;
			try {
				parser.setInput(new StringReader(xml));
				{
					PacketExtensionProvider  eventListProvider = new Provider();
					// Parsing starts at the document start. The statday start tag itself is seen
					// first and ignored, since only d tags are handled.
					eventlist = (IotStatday)eventListProvider.parseExtension(parser);
				}
				
			}catch(XmlPullParserException e){
				e.printStackTrace();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			// If parsing threw, an empty instance takes its place, so the result is never null.
			// setXml still makes toXML return the received string.
			if(eventlist == null)
				eventlist = new IotStatday();
			eventlist.setXml(xml);
			return eventlist;
		}

		@Override
		public IotStatday[] newArray(int size) {
			return new IotStatday[size];
		}
		
	};


}
