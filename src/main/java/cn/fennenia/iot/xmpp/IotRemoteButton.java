/*
 * Represents a remote button as a button element with code, name and extype attributes. Its body
 * is either attribute XML from IotAttribute or a result child, and toXML chooses between the two.
 * The Provider reads the three attributes and only a result child, so attribute content written by
 * toXML is not read back here.
 */
package cn.fennenia.iot.xmpp;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

public class IotRemoteButton extends IotAttribute implements
		PacketExtension {
	public static final String ELEMENT_NAME = "button";
	private String code;
	private String name;
	/**
	 * Zero means unset: toXML omits extype when it is 0, and the Provider maps a missing extype to
	 * 0, so the value survives a round trip.
	 */
	private int extype = 0;
	private String result;

	public String getCode() {
        return code;
    }

    /**
     * Sets the code.
     *
     * @param value the code.
     */
    public void setCode(String value){
        this.code = value;
    }

    public String getName() {
        return name;
    }

    /**
     * Sets the name.
     *
     * @param value the name.
     */
    public void setName(String value){
        this.name = value;
    }
    
    public int getExtype() {
		return extype;
	}
	public void setExtype(int extype) {
		this.extype = extype;
	}
    
    public String getResult(){
		return this.result;
	}
	
	public void setResult(String value){
		this.result = value;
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
        buf.append("<").append(getElementName());
        // Attributes are double-quoted and escaped. For example, code A&B, no name, extype 2,
        // result ok and no attributes give code A&amp;B and extype 2 as attributes, around a
        // result element holding ok.
        if (code != null) {
            buf.append(" code=\"" + StringUtils.escapeForXML(code) + "\"");
        }
        if (name != null) {
            buf.append(" name=\"" + StringUtils.escapeForXML(name) + "\"");
        }
        if (extype != 0) {
        	buf.append(" extype=\"" + extype + "\"");
        }
        buf.append(">");
        // When inherited attributes are present they form the whole body, and the result text is
        // not written even if it is set.
        if(this.hasAttr()){
        	 buf.append(super.getAttrXml());
             buf.append("</").append(getElementName());
             buf.append(">");
        }
        else{
    		if(this.result != null && !this.result.equals(""))
    		{
    			buf.append("<result>");
    			buf.append(StringUtils.escapeForXML(this.result));
    			buf.append("</result>");
    		}
        	
            buf.append("</").append(getElementName());
            buf.append(">");
        }
        return buf.toString();
	}

	public static class Provider implements PacketExtensionProvider {

		@Override
		public PacketExtension parseExtension(XmlPullParser parser)
				throws Exception {
			IotRemoteButton result = new IotRemoteButton();
			
			String code = parser.getAttributeValue("", "code");
			String name = parser.getAttributeValue("", "name");
			String extype = parser.getAttributeValue("", "extype");
			// A non-numeric extype makes Integer.valueOf throw NumberFormatException, which ends
			// the parse.
			if(extype == null)
				result.setExtype(0);
			else
				result.setExtype(Integer.valueOf(extype));
			
			result.setCode(code);
			result.setName(name);

			boolean done = false;
			String elementName = null;
			int eventType = 0;
			
			while (! done) {

				eventType = parser.next();
				elementName = parser.getName();

				if (eventType == XmlPullParser.START_TAG) {
					if (elementName.equals("result")) {
						String value = parser.nextText();
						result.setResult(value);
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					if (parser.getName().equals(result.getElementName())) {
						done = true;
					}
				}
			}

			return result;
		}

	}
}
