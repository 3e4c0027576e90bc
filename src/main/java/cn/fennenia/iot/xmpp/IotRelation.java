/*
 * Pairs a device with a child list of devices and an optional result text, as a relation element.
 * toXML and Provider mirror each other, and the Parcelable side reuses them. writeToParcel stores
 * the toXML string, and CREATOR parses it back with the Provider, so anything toXML leaves out is
 * lost across a parcel.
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

public class IotRelation implements PacketExtension, Parcelable {
	public static final String ELEMENT_NAME = "relation";
	
	private IotDevice _dev;
	private IotRelationChild _child;
	private String Result;
	
	public IotRelation(){
	}
	
	@Override
	public String getElementName() {		
		return ELEMENT_NAME;
	}
	
	public IotDevice device(){ return _dev; }
	public void setDevice(IotDevice dev){ this._dev = dev; }
	
	public IotRelationChild child(){ return _child; }
	public void setChild(IotRelationChild cld){ this._child = cld; }
	
	public String getResult() {
		return Result;
	}
	public void setResult(String result) {
		Result = result;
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
		
		if(this._dev != null){
			buf.append(this._dev.toXML());
		}
		
		if(this._child != null)
		{
			buf.append(this._child.toXML());
		}
		else
		{
			// A missing child is written as an empty child element, so after a parcel round trip
			// child() returns an empty IotRelationChild instead of null. The empty tag yields a
			// start tag and an end tag, and the child provider stops at once.
			buf.append("<child />");
		}
		
		// An empty result is not written, so an empty string comes back as null after a round
		// trip.
		if(this.Result != null && !this.Result.equals(""))
		{
			buf.append("<result>" + StringUtils.escapeForXML(this.Result) +"</result>");
		}
			
		buf.append("</").append(ELEMENT_NAME).append(">");
		return buf.toString();
	}
	
	public static class Provider implements PacketExtensionProvider {
		@Override
		public PacketExtension parseExtension(XmlPullParser parser)
				throws Exception {
			IotRelation result = new IotRelation();
			
			boolean done = false;
			String elementName = null;
			int eventType = 0;
			
			IotDevice.Provider devProvider = new IotDevice.Provider();
			IotRelationChild.Provider childProvider = new IotRelationChild.Provider();
			
			while (!done) {
				eventType = parser.next();
				elementName = parser.getName();

				if (eventType == XmlPullParser.START_TAG) {
					
					// Device elements inside child are consumed by the child provider, which reads
					// up to its own end tag, so only a direct device lands here; if several
					// appear, the last one wins.
					if (elementName.equals("device")) {
						IotDevice dev = (IotDevice) devProvider.parseExtension(parser);
						result.setDevice(dev);
					}
					else if (elementName.equals("child")) {
					
						IotRelationChild child = (IotRelationChild) childProvider.parseExtension(parser);
						result.setChild(child);
					}
					else if (elementName.equals("result")) {
						// nextText leaves the parser on the result end tag, which the loop then
						// passes over because its name is not relation.
						String r = parser.nextText();
						result.setResult(r);
					}
				}
				else if (eventType == XmlPullParser.END_TAG) {
					if (parser.getName().equals(result.getElementName())) {
						done = true;
					}
				}
			}
			
			return result;
		}
	}
	
	public static final Parcelable.Creator<IotRelation> CREATOR = new Parcelable.Creator<IotRelation>() {
		@Override
		public IotRelation createFromParcel(Parcel source) {
			
			IotRelation.Provider relationXMLProvider 
				= new IotRelation.Provider();
			
			String xml = source.readString();
			XmlPullParser xmlResult = Xml.newPullParser();
			IotRelation result = null;
			try {
				xmlResult.setInput(new StringReader(xml));
				// Moves to the first event, and only a start tag there is parsed; otherwise null
				// is returned, and parse errors are printed and also yield null.
				xmlResult.next();
				if(xmlResult.getEventType()== XmlPullParser.START_TAG)
				{			
					result = (IotRelation) relationXMLProvider.parseExtension(xmlResult);
				}
								
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return result;
		}

		@Override
		public IotRelation[] newArray(int size) {
			return new IotRelation[size];
		}
	};
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel desc, int arg1) {
		desc.writeString(this.toXML());
		
	}
}
