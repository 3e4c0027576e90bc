/*
 * Represents one configured object as an empty obj element. Its dtp, did, aid and v attributes are
 * always written, and they are parsed back without moving the parser.
 */
package cn.fennenia.iot.xmpp;

import android.os.Parcel;
import android.os.Parcelable;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

public class IotPreCfgObj implements PacketExtension, Parcelable {

	public static final String ELEMENT_NAME = "obj";
	private int dtp;
	private int did;
	private String aid;
	private int v;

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


	public String getAid() {
		return aid;
	}

	public void setAid(String aid) {
		this.aid = aid;
	}

	public int getV() {
		return v;
	}

	public void setV(int v) {
		this.v = v;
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
		buf.append(" dtp=\"" + dtp + "\"");
		buf.append(" did=\"" + did + "\""); 
		// A null aid is written as an empty attribute, so after a round trip the value comes back
		// as an empty string rather than null.
		buf.append(" aid=\"" + (aid == null ? "" : StringUtils.escapeForXML(aid)) + "\"");
		buf.append(" v=\"" + v + "\"");
		buf.append("/>");
		return buf.toString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}

	public static class Provider implements PacketExtensionProvider {
		public Provider() {
			super();
		}

		/**
		 * Reads only the attributes of the current obj start tag and never calls next(), so the
		 * caller's loop sees the matching end tag afterwards. A missing or empty numeric attribute
		 * becomes 0, while text such as "abc" makes Integer.valueOf throw NumberFormatException.
		 */
		public PacketExtension parseExtension(XmlPullParser parser)
				throws Exception {
			IotPreCfgObj result = new IotPreCfgObj();
			String dtp = parser.getAttributeValue("", "dtp");
			String did = parser.getAttributeValue("", "did");
			String aid = parser.getAttributeValue("", "aid");
			String v = parser.getAttributeValue("", "v");
			if (dtp != null && !dtp.equals("")) {
				result.setDtp(Integer.valueOf(dtp));
			} else {
				result.setDtp(0);
			}
			if (did != null && !did.equals("")) {
				result.setDid(Integer.valueOf(did));
			} else {
				result.setDid(0);
			}
			result.setAid(aid);
			if ( v != null && !v.equals("")) {
				result.setV(Integer.valueOf(v));
			} else {
				result.setV(0);
			}
	
			return result;

		}

	}
}
