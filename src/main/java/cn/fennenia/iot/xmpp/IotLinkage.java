/*
 * Builds and reads a linkage element that carries an optional cmd attribute, an optional nested
 * linkagelist and an optional integer result. toXML writes these parts, and Provider parses them
 * back, handing the nested list to IotLinkageList.Provider. Across Android parcels the object
 * travels only as its toXML string, which CREATOR runs back through Provider. Any field that toXML
 * leaves out is therefore lost in a parcel round trip.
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

public class IotLinkage implements PacketExtension,Parcelable {

	
	
	public static final String ELEMENT_NAME="linkage";
	private String cmd;
	private IotLinkageList linkageList;
	// -9999 marks a result that was never set
	private int result=-9999;
	
	public String getCmd() {
		return cmd;
	}
	public void setCmd(String cmd) {
		this.cmd = cmd;
	}
	
	public int getResult() {
		return result;
	}
	public void setResult(int result) {
		this.result = result;
	}
	public IotLinkageList getLinkageList() {
		return linkageList;
	}
	public void setLinkageList(IotLinkageList linkageList) {
		this.linkageList = linkageList;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The whole object goes into the parcel as one XML string, and createFromParcel reads
		// exactly that one string back.
		dest.writeString(toXML());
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
		if(null!=cmd){
			buf.append(" cmd=\""+StringUtils.escapeForXML(cmd)+"\"");
		}
		buf.append(">");
		if(null!=linkageList){
			buf.append(linkageList.toXML());
		}
		
		
		
		// Only a result that has been set is written. A result of exactly -9999 is also left out,
		// and reparsing then keeps the marker.
		if(result!=-9999){
			buf.append("<").append("result").append(">");
			buf.append(result);
			buf.append("</").append("result").append(">");
		}
		

		buf.append("</").append(ELEMENT_NAME).append(">");
		return buf.toString();
	}

	
	public static class Provider implements PacketExtensionProvider{

		@Override
		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
			IotLinkage result=new IotLinkage();
			// A missing cmd attribute leaves cmd null, so toXML then writes no cmd attribute.
			String cmd = parser.getAttributeValue("", "cmd");
			result.setCmd(cmd);
			
			PacketExtensionProvider linkageListProvider=new IotLinkageList.Provider();
			
			boolean done=false;
			while(!done){
				int eventType=parser.next();
				String elementName=parser.getName();
				
				if(eventType==XmlPullParser.START_TAG){
					if(elementName.equals("linkagelist")){

						// The nested provider consumes events up to and including the closing
						// linkagelist tag, so this loop resumes after the list.
						IotLinkageList linkageList=(IotLinkageList) linkageListProvider.parseExtension(parser);
						result.setLinkageList(linkageList);
						
					}else if(elementName.equals("result")){
						String r=parser.nextText();
						// Empty result text keeps the -9999 marker. Non-numeric text makes
						// Integer.valueOf throw out of parseExtension.
						if(null!=r&&!r.equals("")){
							result.setResult(Integer.valueOf(r));
						}
						
					}
					
				}else if(eventType==XmlPullParser.END_TAG){
					// Only the closing linkage tag ends the loop, so closing tags of children such
					// as result pass through.
					if(parser.getName().equals(result.getElementName())){
						done=true;
					}
					
				}
				
			}
			return result;
		}
		
	}
	
	public static final Parcelable.Creator<IotLinkage> CREATOR =new Parcelable.Creator<IotLinkage>(){

		@Override
		public IotLinkage createFromParcel(Parcel source) {
			
			
			PacketExtensionProvider linkageProvider=new IotLinkage.Provider();
			
			
			String xml = source.readString();
			
			XmlPullParser  parser =Xml.newPullParser();
			
			IotLinkage iotLinkage =null;
			
			try {
				parser.setInput(new StringReader(xml));
				
				// The first next() moves a fresh parser from the document start to the opening
				// linkage tag, where Provider expects to read the cmd attribute.
				if (parser.next() == XmlPullParser.START_TAG) {
					iotLinkage = (IotLinkage) linkageProvider.parseExtension(parser);
				}
				
			} catch (XmlPullParserException xpe) {
				xpe.printStackTrace();
			}catch (Exception e) {
				e.printStackTrace();
			}
			
			
			// Null is returned when the string does not begin with a tag or when parsing throws.
			// Exceptions are only printed.
			return iotLinkage;
		}

		@Override
		public IotLinkage[] newArray(int size) {
			return new IotLinkage[size];
		}
		
	};
	

	
}
