/*
 * Holds three integers (id, type, authority) for a device entry inside a user and maps them to and
 * from a self-closing <device> element.
 */
package cn.fennenia.iot.xmpp;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class IotUserDevice implements PacketExtension {
    public static final String ELEMENT_NAME = "device";
    private int _authority;
    private int _type;
    private int _id;

    public int id() {
        return _id;
    }

    public void setId(int value) {
        this._id = value;
    }

    public int type() {
        return _type;
    }

    public void setType(int value) {
        this._type = value;
    }

    public int authority() {
        return _authority;
    }

    public void setAuthority(int value) {
        this._authority = value;
    }

    // PacketExtension interface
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
        // All three values are always written, so unset fields appear as 0. Example: id 5, type 2,
        // authority 1 gives <device id="5" type="2" authority="1" />.
        buf.append("<").append(ELEMENT_NAME);
        {
            buf.append(" id=\"");
            buf.append(_id);
            buf.append("\"");
            buf.append(" type=\"");
            buf.append(_type);
            buf.append("\"");
            buf.append(" authority=\"");
            buf.append(_authority);
            buf.append("\"");
            buf.append(" />");
        }
        return buf.toString();
    }

    public static class Provider implements PacketExtensionProvider {

        public Provider() {
            super();
        }

        @Override
        public PacketExtension parseExtension(XmlPullParser parser)
                throws Exception {
            // Reads only the attributes of the current start tag and leaves the parser there. A
            // missing or non-numeric attribute makes parseInt throw NumberFormatException, which
            // propagates to the caller.
            IotUserDevice result = new IotUserDevice();
            result.setId(Integer.parseInt(parser.getAttributeValue("", "id")));
            result.setType(Integer.parseInt(parser.getAttributeValue("", "type")));
            result.setAuthority(Integer.parseInt(parser.getAttributeValue("", "authority")));
            return result;
        }
    }
}
