/*
 * Represents a "fun" element, a self-closing tag with nm, v and w attributes. Provider reads the
 * attributes without moving the parser, and toXML writes them back in the order nm, v, w.
 * Parcelling writes the fields directly rather than as XML, in the order v, w, nm, and
 * createFromParcel reads them back in that same order.
 */
package cn.fennenia.iot.xmpp;

import android.os.Parcel;
import android.os.Parcelable;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * 特殊功能位,一个受托属性的功能的说明
 *
 */
public class IotFun implements PacketExtension, Parcelable {
    public static final Parcelable.Creator<IotFun> CREATOR = new Parcelable.Creator<IotFun>() {
        @Override
        public IotFun[] newArray(int size) {
            return new IotFun[size];
        }

        @Override
        public IotFun createFromParcel(Parcel source) {
            IotFun result = new IotFun();
            // Must read in the order writeToParcel writes: v, then w, then nm.
            result.v = source.readString();
            result.w = source.readInt();
            result.nm = source.readString();
            return result;
        }
    };
    private static final String ELEMENT_NAME = "fun";
    private String v;
    private int w;
    private String nm;

    /**
     * @return the v
     */
    public String getV() {
        return v;
    }

    /**
     * @param v the v to set
     */
    public void setV(String v) {
        this.v = v;
    }

    /**
     * @return the w
     */
    public int getW() {
        return w;
    }

    /**
     * @param w the w to set
     */
    public void setW(int w) {
        this.w = w;
    }

    /**
     * @return the nm
     */
    public String getNm() {
        return nm;
    }

    /**
     * @param nm the nm to set
     */
    public void setNm(String nm) {
        this.nm = nm;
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
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("<").append(ELEMENT_NAME);
        stringBuilder.append(" nm=\"" + this.nm + "\"");
        stringBuilder.append(" v=\"" + this.v + "\"");
        stringBuilder.append(" w=\"" + this.w + "\"");
        // The element always closes itself, so it carries no children.
        stringBuilder.append("/>");
        return stringBuilder.toString();
    }

    public static class Provider implements PacketExtensionProvider {
        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            // The parser is left on the fun start tag, so a calling loop next meets that element's
            // end tag.
            IotFun result = new IotFun();
            String name = parser.getAttributeValue("", "nm");
            String strV = parser.getAttributeValue("", "v");
            String strW = parser.getAttributeValue("", "w");
            // An absent w becomes 0; a present but non-numeric w makes parseInt throw.
            int w = 0;

            // An absent v defaults to "1", so <fun nm="x"/> gives v "1" and w 0.
            if (strV != null) {
                result.setV(strV);
            } else {
                result.setV("1");
            }
            if (strW != null) {
                w = Integer.parseInt(strW);
            }
            // nm is stored as read and may be null.
            result.setNm(name);
            result.setW(w);
            return result;
        }

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here defines the parcel layout and must change together with CREATOR.
        dest.writeString(v);
        dest.writeInt(w);
        dest.writeString(nm);

    }
}
