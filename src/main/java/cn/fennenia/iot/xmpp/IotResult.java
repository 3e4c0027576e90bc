/*
 * Represents a result element holding a namespace string, an integer code and a message as three
 * text children, usable both as an XMPP packet extension and as an Android Parcelable. toXML
 * writes the children in that order, and the Provider reads them back by name in any order. The
 * Parcel form instead writes the three fields directly, so CREATOR must read them in the same
 * order.
 */
package cn.fennenia.iot.xmpp;

import android.os.Parcel;
import android.os.Parcelable;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

public class IotResult implements PacketExtension, Parcelable
{
	public static final String ELEMENT_NAME = "result";
	
	/**
	 * Until set, _code is 0 and the strings are null; a parsed element that lacks a child leaves
	 * that default in place.
	 */
	private String _namespace;
	private int _code;
	private String _message;
	
	public String ns(){return this._namespace;}
	public void setNs(String val){this._namespace = val;}
	
	public int code(){return this._code;}
	public void setCode(int val){this._code = val;}
	
	public String message(){return this._message;}
	public void setMessage(String val){this._message = val;}
	
	@Override
	public String getElementName() {
		return ELEMENT_NAME;
	}

	@Override
	public String getNamespace() {
		return null;
	}

	/**
	 * namespace is appended without escaping while message is escaped, and code is always written.
	 */
	@Override
	public String toXML() {
		StringBuilder buf = new StringBuilder();

		buf.append("<").append(ELEMENT_NAME);
		
		buf.append(">");

		buf.append("<namespace>");
		buf.append(this._namespace);
		buf.append("</namespace>");
		
		buf.append("<code>");
		buf.append(this._code);
		buf.append("</code>");
		
		buf.append("<message>");
		buf.append(StringUtils.escapeForXML(this._message));
		buf.append("</message>");
		
		buf.append("</").append(ELEMENT_NAME).append(">");

		return buf.toString();
	}
	
	public static class Provider implements PacketExtensionProvider
	{

		@Override
		public PacketExtension parseExtension(XmlPullParser parser)
				throws Exception {
			IotResult result = new IotResult();
			boolean done = false;
			// Ends at the first result end tag; unknown children are skipped, and nextText leaves
			// the parser on each child's end tag.
			while(!done)
			{
				int eventType = parser.next();
				String elementName = parser.getName();
				
				if(eventType == XmlPullParser.START_TAG)
				{
					if(elementName.equals("namespace"))
					{
						String ns = parser.nextText();
						result.setNs(ns);
					}
					else if(elementName.equals("code"))
					{
						// Integer.valueOf throws NumberFormatException for empty or non-numeric
						// code text, and that exception propagates out of parseExtension.
						String val = parser.nextText();
						result.setCode(Integer.valueOf(val));
					}
					else if(elementName.equals("message"))
					{
						String val = parser.nextText();
						result.setMessage(val);
					}
				}
				else if(eventType == XmlPullParser.END_TAG)
				{
					if(parser.getName().equals(result.getElementName()))
					{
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
		// The write order string, int, string must match the read order in createFromParcel,
		// because a Parcel stores no field names.
		dest.writeString(this._namespace);
		dest.writeInt(this._code);
		dest.writeString(this._message);
	}
	public static final Parcelable.Creator<IotResult> CREATOR = new Parcelable.Creator<IotResult>() {
		@Override
		public IotResult createFromParcel(Parcel source) {
			IotResult r = new IotResult();
			r.setNs(source.readString());
			r.setCode(source.readInt());
			r.setMessage(source.readString());
			
			return r;
		}

		@Override
		public IotResult[] newArray(int size) {
			return new IotResult[size];
		}
	};

}
