/*
 * Represents an "obj" element, a self-closing tag carrying four integers named dtp, did, atp and
 * aid. Provider reads each attribute and treats a missing or empty value as 0. toXML always writes
 * all four, so a parsed default of 0 comes back out as an explicit "0". Provider reads attributes
 * only and leaves the parser on the obj start tag.
 */
package cn.fennenia.iot.xmpp;

import android.os.Parcel;
import android.os.Parcelable;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * 联动对象,关联到每条联动
 *
 */
public class IotLinkObj implements PacketExtension, Parcelable {
    public static final String ELEMENT_NAME = "obj";
    private int dtp;
    private int did;
    private int atp;
    private int aid;


    /**
     * @return the dtp
     */
    public int getDtp() {
        return dtp;
    }

    /**
     * @param dtp the dtp to set
     */
    public void setDtp(int dtp) {
        this.dtp = dtp;
    }

    /**
     * @return the did
     */
    public int getDid() {
        return did;
    }

    /**
     * @param did the did to set
     */
    public void setDid(int did) {
        this.did = did;
    }

    /**
     * @return the atp
     */
    public int getAtp() {
        return atp;
    }

    /**
     * @param atp the atp to set
     */
    public void setAtp(int atp) {
        this.atp = atp;
    }

    /**
     * @return the aid
     */
    public int getAid() {
        return aid;
    }

    /**
     * @param aid the aid to set
     */
    public void setAid(int aid) {
        this.aid = aid;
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
        StringBuilder buf = new StringBuilder();
        buf.append("<").append(ELEMENT_NAME);
        buf.append(" dtp=\"" + this.dtp + "\"");
        buf.append(" did=\"" + this.did + "\"");
        buf.append(" atp=\"" + this.atp + "\"");
        buf.append(" aid=\"" + this.aid + "\"");
        // The element closes itself with no children, and every attribute is written even when it
        // is 0.
        buf.append("/>");

        return buf.toString();
    }


    public static class Provider implements PacketExtensionProvider {
        @Override
        public PacketExtension parseExtension(XmlPullParser parser)
                throws Exception {
            // Attributes are read from the current start tag without moving the parser, so a
            // calling loop next meets the obj end tag.
            IotLinkObj result = new IotLinkObj();
            String dtp = parser.getAttributeValue("", "dtp");
            String did = parser.getAttributeValue("", "did");
            String atp = parser.getAttributeValue("", "atp");
            String aid = parser.getAttributeValue("", "aid");
            // A missing or empty dtp becomes 0: dtp="" and an absent dtp both give 0, while
            // dtp="abc" makes Integer.valueOf throw NumberFormatException.
            if (dtp == null || dtp.equals("")) {
                result.setDtp(0);
            } else {
                result.setDtp(Integer.valueOf(dtp));
            }

            // did, atp and aid follow the same rule as dtp.
            if (did == null || did.equals("")) {
                result.setDid(0);
            } else {
                result.setDid(Integer.valueOf(did));
            }

            if (atp == null || atp.equals("")) {
                result.setAtp(0);
            } else {
                result.setAtp(Integer.valueOf(atp));
            }

            if (aid == null || aid.equals("")) {
                result.setAid(0);
            } else {
                result.setAid(Integer.valueOf(aid));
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

    }
}
