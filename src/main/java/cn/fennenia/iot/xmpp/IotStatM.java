/*
 * Models an XMPP extension element named m with two integer attributes and seven text attributes,
 * and converts it to and from XML. toXML writes every field as an attribute of one self-closing
 * tag. The nested Provider reads the same attributes back from a parser positioned on the
 * element's start tag. CREATOR rebuilds an instance by reading a single string from a parcel and
 * passing it through that Provider.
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

public class IotStatM implements PacketExtension {
	
	public static final String ELEMENT_NAME = "m";
		
	/**
	 * y and m are the only numeric attributes, and the Provider parses both with Integer.parseInt.
	 * An element that lacks either one, or holds non-digits in it, therefore fails to parse.
	 */
	private int y;
	private int m;
	private String a;
	private String max_t;
	private String max;
	private String min_t;
	private String min;
	private String avg;
	private String avg_n;
	
	
	
	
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
		// Values are appended without escaping, and a null text field comes out as the literal
		// text null. For example, an instance with only y=3 and m=7 set yields y="3" m="7"
		// a="null" and so on, up to />.
		StringBuilder buf = new StringBuilder();
		buf.append("<").append(ELEMENT_NAME);
		buf.append(" y=\"").append(y).append("\"");
		buf.append(" m=\"").append(m).append("\"");	
		buf.append(" a=\"").append(a).append("\"");
		buf.append(" max_t=\"").append(max_t).append("\"");
		buf.append(" max=\"").append(max).append("\"");
		buf.append(" min_t=\"").append(min_t).append("\"");
		buf.append(" min=\"").append(min).append("\"");
		buf.append(" avg=\"").append(avg).append("\"");
		buf.append(" avg_n=\"").append(avg_n).append("\"");
		buf.append("/>");
		return buf.toString();
	}
	
	
	public static class Provider implements PacketExtensionProvider {
		@Override
		public PacketExtension parseExtension(XmlPullParser parser)
				throws Exception {
			// The parser is not advanced here, so the caller must already have it on the m start
			// tag. Any missing text attribute is stored as null.
			IotStatM result = new IotStatM();
			result.setY(Integer
					.parseInt(parser.getAttributeValue("", "y")));
			result.setM(Integer
					.parseInt(parser.getAttributeValue("", "m")));
			result.setA(parser.getAttributeValue("", "a"));
			result.setMax_t(parser.getAttributeValue("", "max_t"));
			result.setMax(parser.getAttributeValue("", "max"));
			result.setMin_t(parser.getAttributeValue("", "min_t"));
			result.setMin(parser.getAttributeValue("", "min"));
			result.setAvg(parser.getAttributeValue("", "avg"));
			result.setAvg_n(parser.getAttributeValue("", "avg_n"));
			return result;
		}
	}
	
	public static final Parcelable.Creator<IotStatM> CREATOR = 
			new Parcelable.Creator<IotStatM>(){

		@Override
		public IotStatM createFromParcel(Parcel source) {
			Provider mProvider = new Provider();
			IotStatM iotm = null;
			// The parcel is expected to hold the element as one string. For example, <m y="3"
			// m="7" a="x"/> gives y 3, m 7, a "x" and null for the other six fields.
			String xml = source.readString();
			XmlPullParser parser = Xml.newPullParser();
			try{
				parser.setInput(new StringReader(xml));
				// From the document start, next() reports the first start tag. If the first event
				// is anything else, nothing is parsed and null is returned.
				if(parser.next() == XmlPullParser.START_TAG){
					iotm = (IotStatM)mProvider.parseExtension(parser);
				}
			}catch(XmlPullParserException e){
				// Parse failures are printed and swallowed, and the caller gets null instead of an
				// exception. This includes the NumberFormatException from a missing y or m.
				e.printStackTrace();
			}catch(Exception e){
				e.printStackTrace();
			}
			return iotm;
		}

		@Override
		public IotStatM[] newArray(int size) {
			return new IotStatM[size];
		}
		
	};

}
