/*
 * Holds the integers y, m and d, the string values a, max_t, max, min_t, min, avg and avg_n, and a
 * list of IotStatH entries. toXML writes a "d" element: the scalars become attributes, and the
 * IotStatH elements become children in insertion order. The Provider reads the attributes, then
 * collects every nested "h" element until the closing "d" tag. CREATOR turns a parcelled XML
 * string back into an instance through the same Provider.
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

public class IotStatD implements PacketExtension {

	private int y;
	private int m;
	private int d;
	private String a;
	private String max_t;
	private String max;
	private String min_t;
	private String min;
	private String avg;
	private String avg_n;
	/**
	 * The list starts empty and is only ever appended to. hs returns this live list, so changes
	 * made through it show up in toXML.
	 */
	private List<IotStatH> hList = new ArrayList<IotStatH>();

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}

	public int getM() {
		return m;
	}

	public void setM(int m) {
		this.m = m;
	}

	public int getD() {
		return d;
	}

	public void setD(int d) {
		this.d = d;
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

	public List<IotStatH> hs() {
		return hList;
	}

	public void addH(IotStatH h) {
		hList.add(h);
	}

	public static final String ELEMENT_NAME = "d";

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
		buf.append(" y=\"").append(y).append("\"");
		buf.append(" m=\"").append(m).append("\"");
		buf.append(" d=\"").append(d).append("\"");
		// String attributes are not escaped, and null values appear as the text null.
		buf.append(" a=\"").append(a).append("\"");
		buf.append(" max_t=\"").append(max_t).append("\"");
		buf.append(" max=\"").append(max).append("\"");
		buf.append(" min_t=\"").append(min_t).append("\"");
		buf.append(" min=\"").append(min).append("\"");
		buf.append(" avg=\"").append(avg).append("\"");
		buf.append(" avg_n=\"").append(avg_n).append("\"");
		// With no h entries the element closes itself; otherwise the entries are written between
		// the tags. Example: one entry gives <d ...><h .../></d>, and none gives <d .../>.
		if (hList.size() > 0) {
			buf.append(">");
			for (IotStatH h : hList) {
				buf.append(h.toXML());
			}
			buf.append("</").append(ELEMENT_NAME).append(">");
		} else {
			buf.append("/>");
		}
		return buf.toString();
	}
	
	public static final Parcelable.Creator<IotStatD> CREATOR 
			= new Parcelable.Creator<IotStatD>(){

		@Override
		public IotStatD createFromParcel(Parcel source) {
			PacketExtensionProvider dProvider = new IotStatD.Provider();
			IotStatD d = null;
			
			// The string is expected to be the element's XML. next() moves onto its start tag
			// before the Provider reads the attributes, and any failure is printed and yields
			// null.
			String xml = source.readString();

			XmlPullParser parser = Xml.newPullParser();
			try {
				parser.setInput(new StringReader(xml));
				int eventType = parser.next();
				if (eventType == XmlPullParser.START_TAG) {
					d = (IotStatD) dProvider.parseExtension(parser);
				}
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return d;
		}

		@Override
		public IotStatD[] newArray(int size) {
			
			return new IotStatD[size];
		}
		
	};

	public static class Provider implements PacketExtensionProvider {

		@Override
		public PacketExtension parseExtension(XmlPullParser parser)
				throws Exception {
			IotStatD result = new IotStatD();
			// y, m and d are required: Integer.parseInt throws NumberFormatException when any of
			// them is missing or non-numeric. The string attributes are kept as read, so they are
			// null when absent.
			result.setY(Integer.parseInt(parser.getAttributeValue("", "y")));
			result.setM(Integer.parseInt(parser.getAttributeValue("", "m")));
			result.setD(Integer.parseInt(parser.getAttributeValue("", "d")));
			result.setA(parser.getAttributeValue("", "a"));
			result.setMax_t(parser.getAttributeValue("", "max_t"));
			result.setMax(parser.getAttributeValue("", "max"));
			result.setMin_t(parser.getAttributeValue("", "min_t"));
			result.setMin(parser.getAttributeValue("", "min"));
			result.setAvg(parser.getAttributeValue("", "avg"));
			result.setAvg_n(parser.getAttributeValue("", "avg_n"));
			PacketExtensionProvider hprovider = new IotStatH.Provider();
			boolean done = false;
			while (!done) {
				int eventType = parser.next();
				String elementName = parser.getName();
				if (eventType == XmlPullParser.START_TAG) {
					// h
					if (elementName.equals("h")) {
						// IotStatH's Provider reads only attributes and does not advance the
						// parser. The loop therefore next sees that h element's end tag, which it
						// ignores because only the closing "d" tag sets done.
						IotStatH h = (IotStatH) hprovider
								.parseExtension(parser);
						result.addH(h);
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					// The constant is compared rather than the instance's element name; both are
					// "d".
					if (parser.getName().equals(ELEMENT_NAME)) {
						done = true;
					}
				}
			}
			return result;
		}
	}
}
