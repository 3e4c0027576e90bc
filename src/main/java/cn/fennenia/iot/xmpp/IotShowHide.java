/*
 * Represents a "showhide" command element. Its cmd attribute selects the operation, and it carries
 * dtp, did, atp, aid and getdev parameters, an optional integer result and an optional nested
 * object list. toXML and the Provider are inverses of each other. Parcelable support reuses them:
 * writeToParcel stores the XML string, and CREATOR parses it back with a fresh pull parser.
 */
package cn.fennenia.iot.xmpp;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Xml;

import java.io.StringReader;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * <b>功能：</b>showhide 消息，根据cmd判断指令<br>
 */
public class IotShowHide implements PacketExtension, Parcelable {

	public static final String ELEMENT_NAME = "showhide";

	/**
	 * 指令
	 */
	private String cmd;
	/**
	 * 按类型时的类型值
	 */
	private int dtp;
	/**
	 * 按名称时的设备id
	 */
	private int did;
	/**
	 * 按属性时属性类型
	 */
	private int atp;
	/**
	 * 按属性时属性ID
	 */
	private int aid;
	/**
	 * 是否获取具体设备属性
	 */
	private int getDev;

	/**
	 * -1 means no result has been received. toXML leaves out the result element in that case, so a
	 * result of -1 cannot be told apart from having no result.
	 */
	private int result = -1;

	private IotObjectList objectList;;

	public String getCmd() {
		return cmd;
	}

	public void setCmd(String cmd) {
		this.cmd = cmd;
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

	public int getGetDev() {
		return getDev;
	}

	public void setGetDev(int getDev) {
		this.getDev = getDev;
	}

	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}

	public IotObjectList getObjectList() {
		return this.objectList;
	}

	public void setObjectList(IotObjectList objectList) {
		this.objectList = objectList;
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
		StringBuilder builder = new StringBuilder();
		builder.append("<").append(ELEMENT_NAME);
		// All six attributes are always written, so unset ints appear as 0 and a null cmd appears
		// as the text null.
		builder.append(" cmd=\"").append(cmd).append("\"");
		builder.append(" dtp=\"").append(dtp).append("\"");
		builder.append(" did=\"").append(did).append("\"");
		builder.append(" atp=\"").append(atp).append("\"");
		builder.append(" aid=\"").append(aid).append("\"");
		// The field getDev is spelled getdev in the XML, which matches the attribute name the
		// Provider reads.
		builder.append(" getdev=\"").append(getDev).append("\"");
		builder.append(">");
		if (result != -1) {
			builder.append("<").append("result").append(">");
			builder.append(result);
			builder.append("</").append("result").append(">");
		}
		if (this.objectList != null) {
			builder.append(objectList.toXML());
		}
		builder.append("</").append(ELEMENT_NAME).append(">");
		return builder.toString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The whole object, including the object list, is flattened into one string, and CREATOR
		// must parse that same string.
		dest.writeString(this.toXML());
	}
	
	public static final Creator<IotShowHide> CREATOR = new Creator<IotShowHide>() {

		@Override
		public IotShowHide createFromParcel(Parcel source) {
			PacketExtensionProvider showHideProvider = new Provider();

			IotShowHide showHide = null;
			// Example: a showhide whose result is 2 is written as its XML containing
			// <result>2</result>, parsed here, and comes back with result 2 and the other fields
			// as they were written.
			String xml = source.readString();

			XmlPullParser parser = Xml.newPullParser();
			try {
				parser.setInput(new StringReader(xml));
				// next() moves from the start of the document onto the root start tag. The
				// Provider needs this because it reads attributes from the current tag. Any parse
				// failure is printed and null is returned.
				int eventType = parser.next();
				if (eventType == XmlPullParser.START_TAG) {
					showHide = (IotShowHide) showHideProvider
							.parseExtension(parser);
				}
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return showHide;
		}

		@Override
		public IotShowHide[] newArray(int size) {
			return new IotShowHide[size];
		}

	};

	public static class Provider implements PacketExtensionProvider {

		@Override
		public PacketExtension parseExtension(XmlPullParser parser)
				throws Exception {
			IotShowHide result = new IotShowHide();
			String cmd = parser.getAttributeValue("", "cmd");
			String did = parser.getAttributeValue("", "did");
			String dtp = parser.getAttributeValue("", "dtp");
			String aid = parser.getAttributeValue("", "aid");
			String atp = parser.getAttributeValue("", "atp");
			String get_dev = parser.getAttributeValue("", "getdev");

			result.setCmd(cmd);
			// Each numeric attribute is set only when present and non-empty; otherwise it keeps 0.
			// A non-numeric value makes Integer.valueOf throw NumberFormatException.
			if (did != null && !did.equals(""))
				result.setDid(Integer.valueOf(did));
			if (dtp != null && !dtp.equals(""))
				result.setDtp(Integer.valueOf(dtp));
			if (aid != null && !aid.equals(""))
				result.setAid(Integer.valueOf(aid));
			if (atp != null && !atp.equals(""))
				result.setAtp(Integer.valueOf(atp));
			if (get_dev != null && !get_dev.equals(""))
				result.setGetDev(Integer.valueOf(get_dev));
			PacketExtensionProvider objectListProvider = new IotObjectList.Provider();
			boolean done = false;
			// An objlist child is handed to its provider, and a result child is read with
			// nextText, which also consumes the result end tag. The loop ends at the closing
			// "showhide" tag.
			while (!done) {
				int eventType = parser.next();
				String elementName = parser.getName();
				if (eventType == XmlPullParser.START_TAG) {
					if (elementName.equals("objlist")) {
						IotObjectList objectList = (IotObjectList) objectListProvider
								.parseExtension(parser);
						result.setObjectList(objectList);
					} else if (elementName.equals("result")) {
						String resultCode = parser.nextText();
						// A non-numeric result body makes Integer.valueOf throw
						// NumberFormatException out of the Provider.
						result.setResult(Integer.valueOf(resultCode));
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					if (elementName.equals(result.getElementName())) {
						done = true;
					}
				}
			}
			return result;
		}

	}
}
