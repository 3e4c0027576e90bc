/*
 * Holds the ps and len strings of a pic element. toXML writes them as attributes of a self-closing
 * tag, and Provider reads them back from the start tag alone.
 */
package cn.fennenia.iot.xmpp;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

public class IotPic implements PacketExtension{

	
	public static final String ELEMENT_NAME="pic";
	
	private String ps;
	
	private String len;
	

	public String getPs() {
		return ps;
	}

	public void setPs(String ps) {
		this.ps = ps;
	}

	

	public String getLen() {
		return len;
	}

	public void setLen(String len) {
		this.len = len;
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
		StringBuilder stringBuilder =new StringBuilder();
		stringBuilder.append("<").append(ELEMENT_NAME);
		
		// XML allows whitespace around the equals sign, so "ps =" still parses as attribute ps.
		// The same holds for len.
		stringBuilder.append(" ps =\""+StringUtils.escapeForXML(ps)+"\"");
		stringBuilder.append(" len =\""+StringUtils.escapeForXML(len)+"\"");
		
		stringBuilder.append("/>");
		return stringBuilder.toString();
	}

	
	
	public static class Provider implements PacketExtensionProvider{

		@Override
		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
			IotPic result=new IotPic();
			
			// Both values stay strings, and a missing attribute gives null. The parser is not
			// moved, so the caller's loop sees the pic end event next.
			result.setPs(parser.getAttributeValue("", "ps"));
			result.setLen(parser.getAttributeValue("", "len"));
			
			return result;
		}
		
		
	}
	
	
}
