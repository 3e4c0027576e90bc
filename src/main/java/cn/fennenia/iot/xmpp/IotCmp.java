/*
 * Holds one comparison condition as five optional string attributes and converts it to and from a
 * self-closing cmp element. The nested Provider copies the attributes off the parser's current
 * start tag, and toXML writes them back. Each value is stored as given, and null means the
 * attribute was absent.
 */
package cn.fennenia.iot.xmpp;

import android.os.Parcel;
import android.os.Parcelable;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/***
 * 比较条件数据包
 *
 */
public class IotCmp implements Parcelable,
        PacketExtension {
    /**
     * Tag name that IotConv's parser matches when it meets a child of conv.
     */
    public static final String ELEMENT_NAME="cmp";

    private String c1;
    private String v1;
    private String lcmp;
    private String c2;
    private String v2;

    public String getC1() {
        return c1;
    }

    public void setC1(String c1) {
        this.c1 = c1;
    }

    public String getV1() {
        return v1;
    }

    public void setV1(String v1) {
        this.v1 = v1;
    }

    public String getLcmp() {
        return lcmp;
    }

    public void setLcmp(String lcmp) {
        this.lcmp = lcmp;
    }

    public String getC2() {
        return c2;
    }

    public void setC2(String c2) {
        this.c2 = c2;
    }

    public String getV2() {
        return v2;
    }

    public void setV2(String v2) {
        this.v2 = v2;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static class Provider implements PacketExtensionProvider {

        @Override
        public PacketExtension parseExtension(XmlPullParser parser)
                throws Exception {
            // Reads only the attributes of the tag the parser is on and never advances the parser,
            // so the caller's loop next sees this element's end tag. Absent attributes come back
            // as null.
            IotCmp result=new IotCmp();
            String c1=parser.getAttributeValue("", "c1");
            String v1=parser.getAttributeValue("", "v1");
            String lcmp=parser.getAttributeValue("", "lcmp");
            String c2=parser.getAttributeValue("", "c2");
            String v2=parser.getAttributeValue("", "v2");

            result.setC1(c1);
            result.setV1(v1);
            result.setLcmp(lcmp);
            result.setC2(c2);
            result.setV2(v2);
            return result;
        }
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
        // c1 and v1 are written whenever they are non-null, but c2 and v2 only when lcmp is
        // non-empty. Example: c1="a", v1="1", lcmp="" and c2="b" gives <cmp c1="a" v1="1"/>.
        StringBuilder buf = new StringBuilder();
        buf.append("<").append(ELEMENT_NAME);
        if (c1 != null) buf.append(" c1=\"" + StringUtils.escapeForXML(c1) + "\"");
        if (v1 != null) buf.append(" v1=\"" + StringUtils.escapeForXML(v1) + "\"");
        if(lcmp!= null && !lcmp.equals(""))
        {
            buf.append(" lcmp=\"" + StringUtils.escapeForXML(lcmp) + "\"");
            // the second operand is only written unless lcmp is "pass"
            if(!lcmp.equals("pass"))
            {
                if (c2 != null) buf.append(" c2=\"" + StringUtils.escapeForXML(c2) + "\"");
                if (v2 != null) buf.append(" v2=\"" + StringUtils.escapeForXML(v2) + "\"");
            }
        }
        buf.append("/>");
        return buf.toString();
    }

}
