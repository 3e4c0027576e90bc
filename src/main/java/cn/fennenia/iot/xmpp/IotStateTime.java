/*
 * Represents a t element with five integer attributes: f, bh, bm, eh and em. The Provider reads
 * the attributes from the parser's current start tag, defaulting missing ones to zero. toXML
 * writes all five back. Parcelling writes and reads them as five ints in one fixed order.
 */
package cn.fennenia.iot.xmpp;

import android.os.Parcel;
import android.os.Parcelable;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class IotStateTime implements PacketExtension, Parcelable{
	public static final String ELEMENT_NAME = "t";
	private int f;	
	private int bh;
	private int bm;
	private int eh;
	private int em;
	public int getF() {
		return f;
	}
	public void setF(int f) {
		this.f = f;
	}
	public int getBh() {
		return bh;
	}
	public void setBh(int bh) {
		this.bh = bh;
	}
	public int getBm() {
		return bm;
	}
	public void setBm(int bm) {
		this.bm = bm;
	}
	public int getEh() {
		return eh;
	}
	public void setEh(int eh) {
		this.eh = eh;
	}
	public int getEm() {
		return em;
	}
	public void setEm(int em) {
		this.em = em;
	}
	@Override
	public String getElementName() {
		return ELEMENT_NAME;
	}

	@Override
	public String getNamespace() {
		return "";
	}
	@Override
	public String toXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<").append(ELEMENT_NAME);
		// All five attributes are always written, so a value that defaulted to 0 during parsing
		// reappears explicitly.
		buf.append(" f=\"" + f + "\"");
		buf.append(" bh=\"" + bh + "\"");
		buf.append(" bm=\"" + bm + "\"");
		buf.append(" eh=\"" + eh + "\"");
		buf.append(" em=\"" + em + "\"");
		buf.append("/>");
		return buf.toString();
	}

	public static class Provider implements PacketExtensionProvider {
		@Override
		public PacketExtension parseExtension(XmlPullParser parser)
				throws Exception {
			// The parser is only read, never advanced, so it must already be on the t start tag.
			IotStateTime result = new IotStateTime();
			// A missing or empty attribute leaves its value at 0, while other non-numeric text
			// makes Integer.valueOf throw NumberFormatException. For example, <t f="1" bh="8"
			// em="30"/> gives f 1, bh 8, bm 0, eh 0, em 30.
			String str_f =  parser.getAttributeValue("", "f");
			int f = 0;
			if (str_f != null && !str_f.equals("")) {
				 f =  Integer.valueOf(str_f);
			}
			String strst_bh = parser.getAttributeValue("", "bh");
			int bh = 0;
			if(strst_bh != null && !strst_bh.equals(""))
				bh = Integer.valueOf(strst_bh);
			
			String strst_bm = parser.getAttributeValue("", "bm");
			int bm = 0;
			if(strst_bm != null && !strst_bm.equals(""))
				bm = Integer.valueOf(strst_bm);
			
			String strst_eh = parser.getAttributeValue("", "eh");
			int eh = 0;
			if(strst_eh != null && !strst_eh.equals(""))
				eh = Integer.valueOf(strst_eh);
			
			String strst_em = parser.getAttributeValue("", "em");
			int em = 0;
			if(strst_em != null && !strst_em.equals(""))
				em = Integer.valueOf(strst_em);
						
			result.setF(f);
			result.setBh(bh);
			result.setBm(bm);
			result.setEh(eh);
			result.setEm(em);
			return result;
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order f, bh, bm, eh, em must match the reads in createFromParcel, or values land in
		// the wrong fields.
		dest.writeInt(f);
		dest.writeInt(bh);
		dest.writeInt(bm);
		dest.writeInt(eh);
		dest.writeInt(em);
		 
	}
	
	public static final Parcelable.Creator<IotStateTime> CREATOR = 
			new Parcelable.Creator<IotStateTime>(){

				@Override
				public IotStateTime createFromParcel(Parcel source) {
					IotStateTime statetime = new IotStateTime();
					// This reads the five ints back in exactly the order writeToParcel wrote them.
					statetime.setF(source.readInt());
					statetime.setBh(source.readInt());
					statetime.setBm(source.readInt());
					statetime.setEh(source.readInt());
					statetime.setEm(source.readInt());
					return statetime;
				}

				@Override
				public IotStateTime[] newArray(int size) {
					return new IotStateTime[size];
				}
		
			};
}
