/*
 * Maps an obj element, which has five integer attributes and a name, to a flat object. toXML
 * always writes all six attributes as a single self-closing tag. Provider reads them from the
 * start tag without moving the parser, so the caller's loop meets the matching end event next.
 * Parcel writing here does nothing.
 */
package cn.fennenia.iot.xmpp;

import android.os.Parcel;
import android.os.Parcelable;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

public class IotObj implements PacketExtension,Parcelable{

	
	
	public static final String ELEMENT_NAME="obj";
	
	private int show;
	private int dtp;
	private int did;
	private int atp;
	private int aid;
	private String name;
	
	
	
	public int getShow() {
		return show;
	}



	public void setShow(int show) {
		this.show = show;
	}



	public int getDtp() {
		return dtp;
	}



	public void setDtp(int dtp) {
		this.dtp = dtp;
	}



	public int getDid() {
		return did;
	}



	public void setDid(int did) {
		this.did = did;
	}



	public int getAtp() {
		return atp;
	}



	public void setAtp(int atp) {
		this.atp = atp;
	}



	public int getAid() {
		return aid;
	}



	public void setAid(int aid) {
		this.aid = aid;
	}



	public String getName() {
		return name;
	}



	public void setName(String name) {
		this.name = name;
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

		buf.append(" show=\""+show+"\"");
		buf.append(" dtp=\""+dtp+"\"");
		buf.append(" did=\""+did+"\"");
		buf.append(" atp=\""+atp+"\"");
		buf.append(" aid=\""+aid+"\"");
		buf.append(" name=\""+StringUtils.escapeForXML(name)+"\"");
		
		// The element is self-closing and has no children, which is why Provider reads only
		// attributes.
		buf.append("/>");
		return buf.toString();
	}

	
	public static class Provider implements PacketExtensionProvider{

		@Override
		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
			IotObj result=new IotObj();
			
			String show=parser.getAttributeValue("", "show");
			String dtp=parser.getAttributeValue("", "dtp");
			String did=parser.getAttributeValue("", "did");

			String atp=parser.getAttributeValue("", "atp");
			String aid=parser.getAttributeValue("", "aid");
			String name=parser.getAttributeValue("", "name");
			
			// A missing or empty attribute gives 0. Show reaches 0 through the int default, and
			// the other four are set to 0 explicitly. Non-numeric text makes Integer.valueOf
			// throw.
			if(null!=show&&!show.equals("")){
				result.setShow(Integer.valueOf(show));
			}
			if(null!=dtp&&!dtp.equals("")){
				result.setDtp(Integer.valueOf(dtp));
			}else{
				result.setDtp(0);
			}
			if(null!=did&&!did.equals("")){
				result.setDid(Integer.valueOf(did));
			}else{
				result.setDid(0);
			}
			if(null!=atp&&!atp.equals("")){
				result.setAtp(Integer.valueOf(atp));
			}else{
				result.setAtp(0);
			}
			if(null!=aid&&!aid.equals("")){
				result.setAid(Integer.valueOf(aid));
			}else{
				result.setAid(0);
			}
			
			// A missing name attribute gives null here.
			result.setName(name);
			
			
			return result;
		}
		
	}



	@Override
	public int describeContents() {
		return 0;
	}



	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
	}
	
	
	
}
