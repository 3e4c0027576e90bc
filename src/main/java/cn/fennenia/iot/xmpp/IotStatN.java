/*
 * Represents an XMPP extension element named n with one integer attribute and seven text
 * attributes, and converts it to and from XML. toXML emits every field as an attribute of a
 * self-closing tag. The nested Provider reads those attributes from the parser's current start
 * tag. CREATOR turns a parcel's single string back into an instance through that Provider.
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

public class IotStatN implements PacketExtension {
	
	public static final String ELEMENT_NAME = "n";
		
	/**
	 * n is the only numeric attribute. Parsing uses Integer.parseInt, so an absent or non-numeric
	 * n makes the whole element fail.
	 */
	private int n;
	private String a;
	private String max_t;
	private String max;
	private String min_t;
	private String min;
	private String avg;
	private String avg_n;
	
	
	
	
	public int getN() {
		return n;
	}


	public void setN(int n) {
		this.n = n;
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
		// No escaping is applied, and a null text field is written as the word null. For example,
		// n=2 with only a="x" set gives <n n="2" a="x" max_t="null" ... avg_n="null"/>.
		StringBuilder buf = new StringBuilder();
		buf.append("<").append(ELEMENT_NAME);
		buf.append(" n=\"").append(n).append("\"");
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
			// The parser is read in place and not advanced. It must sit on the n start tag, and
			// absent text attributes become null.
			IotStatN result = new IotStatN();
			result.setN(Integer
					.parseInt(parser.getAttributeValue("", "n")));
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
	
	public static final Parcelable.Creator<IotStatN> CREATOR = 
			new Parcelable.Creator<IotStatN>(){

		@Override
		public IotStatN createFromParcel(Parcel source) {
			Provider nProvider = new Provider();
			IotStatN iotn = null;
			// For example, a parcel string <n n="4" max="9"/> yields n 4, max "9" and the rest
			// null.
			String xml = source.readString();
			XmlPullParser parser = Xml.newPullParser();
			try{
				parser.setInput(new StringReader(xml));
				// Only a start tag as the first event is parsed. Any other first event leaves the
				// result null.
				if(parser.next() == XmlPullParser.START_TAG){
					iotn = (IotStatN)nProvider.parseExtension(parser);
				}
			}catch(XmlPullParserException e){
				// Errors are printed and dropped, so a malformed or incomplete element yields null
				// rather than an exception.
				e.printStackTrace();
			}catch(Exception e){
				e.printStackTrace();
			}
			return iotn;
		}

		@Override
		public IotStatN[] newArray(int size) {
			return new IotStatN[size];
		}
		
	};

}
