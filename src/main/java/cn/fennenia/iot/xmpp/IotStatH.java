/*
 * Holds an integer h and the string values a, max_t, max, min_t, min, avg and avg_n. It maps to a
 * self-closing "h" element whose attributes hold every field, and the Provider reads those
 * attributes back from the current start tag. CREATOR rebuilds an instance from a parcelled XML
 * string using that Provider. IotStatD embeds these elements as its children and collects them
 * into its list.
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

public class IotStatH implements PacketExtension {
	private int h;
	private String a;
	private String max_t;
	private String max;
	private String min_t;
	private String min;
	private String avg;
	private String avg_n;

	public int getH() {
		return h;
	}

	public void setH(int h) {
		this.h = h;
	}

	public String getA() {
		return a;
	}

	public void setA(String a) {
		this.a = a;
	}

	public String getMax_t() {
		return max_t;
	}

	public void setMax_t(String max_t) {
		this.max_t = max_t;
	}

	public String getMax() {
		return max;
	}

	public void setMax(String max) {
		this.max = max;
	}

	public String getMin_t() {
		return min_t;
	}

	public void setMin_t(String min_t) {
		this.min_t = min_t;
	}

	public String getMin() {
		return min;
	}

	public void setMin(String min) {
		this.min = min;
	}

	public String getAvg() {
		return avg;
	}

	public void setAvg(String avg) {
		this.avg = avg;
	}

	public String getAvg_n() {
		return avg_n;
	}

	public void setAvg_n(String avg_n) {
		this.avg_n = avg_n;
	}

	public static final String ELEMENT_NAME = "h";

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
		// The element and its integer attribute share the name h. Strings are written unescaped,
		// and a null string becomes the text null.
		buf.append(" h=\"").append(h).append("\"");
		buf.append(" a=\"").append(a).append("\"");
		buf.append(" max_t=\"").append(max_t).append("\"");
		buf.append(" max=\"").append(max).append("\"");
		buf.append(" min_t=\"").append(min_t).append("\"");
		buf.append(" min=\"").append(min).append("\"");
		buf.append(" avg=\"").append(avg).append("\"");
		buf.append(" avg_n=\"").append(avg_n).append("\"");
		// There are never children, so the element always closes inline and the Provider has
		// nothing to walk.
		buf.append("/>");
		return buf.toString();
	}

	public static final Parcelable.Creator<IotStatH> CREATOR 
			= new Parcelable.Creator<IotStatH>() {

		@Override
		public IotStatH createFromParcel(Parcel source) {
			PacketExtensionProvider hProvider = new IotStatH.Provider();
			IotStatH h = null;

			// next() must land on the start tag before the Provider runs, because the Provider
			// reads attributes from the current event. On any exception the stack trace is printed
			// and null is returned to the caller.
			String xml = source.readString();

			XmlPullParser parser = Xml.newPullParser();
			try {
				parser.setInput(new StringReader(xml));
				int eventType = parser.next();
				if (eventType == XmlPullParser.START_TAG) {
					h = (IotStatH) hProvider.parseExtension(parser);
				}
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return h;
		}

		@Override
		public IotStatH[] newArray(int size) {
			return new IotStatH[size];
		}

	};

	public static class Provider implements PacketExtensionProvider {

		@Override
		public PacketExtension parseExtension(XmlPullParser parser)
				throws Exception {
			IotStatH result = new IotStatH();
			// h is required: Integer.parseInt throws NumberFormatException when it is missing or
			// non-numeric, and this Provider does not catch it.
			result.setH(Integer.parseInt(parser.getAttributeValue("", "h")));
			result.setA(parser.getAttributeValue("", "a"));
			result.setMax_t(parser.getAttributeValue("", "max_t"));
			result.setMax(parser.getAttributeValue("", "max"));
			result.setMin_t(parser.getAttributeValue("", "min_t"));
			result.setMin(parser.getAttributeValue("", "min"));
			result.setAvg(parser.getAttributeValue("", "avg"));
			result.setAvg_n(parser.getAttributeValue("", "avg_n"));
			// The parser stays on the "h" start tag. A caller that loops over events, such as
			// IotStatD's Provider, next sees this element's end tag.
			return result;
		}
	}
}
