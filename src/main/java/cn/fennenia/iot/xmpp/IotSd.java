/*
 * Carries the server's reply to a linkage-rule save as a self-closing "sd" element with the
 * attributes id, same, isexist and isexistname. The Provider reads these attributes directly from
 * the current start tag without advancing the parser. The Parcelable pair passes the same four
 * fields across Android process boundaries.
 */
package cn.fennenia.iot.xmpp;

import android.os.Parcel;
import android.os.Parcelable;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * 智能联动规则设置返回对象
 * 
 * 
 */
public class IotSd implements PacketExtension, Parcelable {
	// ID
	private int id;
	// 是否存在名称相同的联动
	private int same;
	// 是否存在执行相同指令的联动
	private int isexist;
	// 相同指令的联动名称
	private String isexistname;

	/**
	 * @return the id
	 */
	public int getId() {
		return id;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * @return the same
	 */
	public int getSame() {
		return same;
	}

	/**
	 * @param same
	 *            the same to set
	 */
	public void setSame(int same) {
		this.same = same;
	}

	/**
	 * @return the isexist
	 */
	public int getIsexist() {
		return isexist;
	}

	/**
	 * @param isexist
	 *            the isexist to set
	 */
	public void setIsexist(int isexist) {
		this.isexist = isexist;
	}

	/**
	 * @return the isexistname
	 */
	public String getIsexistname() {
		return isexistname;
	}

	/**
	 * @param isexistname
	 *            the isexistname to set
	 */
	public void setIsexistname(String isexistname) {
		this.isexistname = isexistname;
	}

	public static final String ELEMENT_NAME = "sd";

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
		buf.append(" id=\"" + this.id + "\"");
		buf.append(" same=\"" + this.same + "\"");
		buf.append(" isexist=\"" + this.isexist + "\"");
		// isexistname is not escaped, and string concatenation writes a null value as the text
		// null.
		buf.append(" isexistname=\"" + this.isexistname + "\"");
		// The element never has children, so it is closed inline.
		buf.append("/>");
		return buf.toString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order id, same, isexist, isexistname must match the read order in
		// createFromParcel. Reordering either side shifts values into the wrong fields.
		dest.writeInt(this.id);
		dest.writeInt(this.same);
		dest.writeInt(this.isexist);
		dest.writeString(this.isexistname);
	}
	
	public static final Parcelable.Creator<IotSd> CREATOR 
			= new Parcelable.Creator<IotSd>() {

		@Override
		public IotSd createFromParcel(Parcel source) {
			IotSd result = new IotSd();
			result.id = source.readInt();
			result.same = source.readInt();
			result.isexist = source.readInt();
			result.isexistname = source.readString();
			return result;
		}

		@Override
		public IotSd[] newArray(int size) {
		
			return new IotSd[size];
		}

	};

	public static class Provider implements PacketExtensionProvider {

		@Override
		public PacketExtension parseExtension(XmlPullParser parser)
				throws Exception {
			IotSd result = new IotSd();
			String id = parser.getAttributeValue("", "id");
			String same = parser.getAttributeValue("", "same");
			String isexist = parser.getAttributeValue("", "isexist");
			String isexistname = parser.getAttributeValue("", "isexistname");
			// id and same are required: Integer.parseInt throws NumberFormatException if either is
			// missing or non-numeric. isexist stays 0 when it is missing or empty.
			result.setId(Integer.parseInt(id));
			result.setSame(Integer.parseInt(same));
			if (isexist != null && !isexist.equals(""))
				result.setIsexist(Integer.valueOf(isexist));
			result.setIsexistname(isexistname);
			// The parser is left on the "sd" start tag; moving past it is up to the caller.
			return result;
		}

	}

}
