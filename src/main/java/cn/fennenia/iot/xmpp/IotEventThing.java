/*
 * Represents the "eventthing" element: an event thing with an optional device, a state, an all
 * flag and an optional result text, plus the id, enable, lv, force and interval values handled
 * through the inherited IEventThing accessors. toXML writes the attributes and child elements, and
 * Provider reads the same shape back. Provider uses -1 for an absent lv or force and 0 for an
 * absent interval, the same values toXML treats as "omit". Because both sides share these
 * sentinels, an element without those attributes does not gain them on a round trip.
 */
package cn.fennenia.iot.xmpp;

import android.os.Parcel;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

public class IotEventThing extends IEventThing {
    public static final String ELEMENT_NAME = "eventthing";
    /**
     * Parsed from the state child and always written out, so a thing with no parsed state
     * serialises as 0.
     */
    private int state;
    /**
     * Kept as an int rather than a boolean: getAll reports true only for 1, yet toXML writes the
     * stored number, so a parsed value of 2 reads as false but is written back as 2.
     */
    private int all;
    private IotDevice mdevice;
    private String result;

    public IotEventThing() {
    }

    public IotDevice getDevice() {
        return mdevice;
    }

    public void setDevice(IotDevice device) {
        this.mdevice = device;
    }

    public Boolean getAll() {
        return all == 1 ? true : false;
    }

    /**
     * val is unboxed, so it must not be null; true stores 1 and false stores 0.
     */
    public void setAll(Boolean val) {
        all = val ? 1 : 0;
    }

    public int getState() {
        return state;
    }

    public void setState(int value) {
        state = value;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    @Override
    public String getElementName() {
        return ELEMENT_NAME;
    }

    @Override
    public String toXML() {
        StringBuilder buf = new StringBuilder();
        buf.append(String.format("<%1$s id=\"%2$s\" enable=\"%3$s\"",
                ELEMENT_NAME, this.getId(), this.getEnable()));
        // -1 marks lv as unset; for example lv 3 with force -1 writes lv="3" and no force
        // attribute.
        if (getLv() != -1) {
            buf.append(" lv=\"" + this.getLv() + "\"");
        }
        if (getForce() != -1) {
            buf.append(" force=\"" + this.getForce() + "\"");
        }
        // interval uses 0 rather than -1 as its unset value, so an explicit interval of 0 is
        // dropped from the output.
        if (getInterval() != 0) {
            buf.append(" interval=\"" + this.getInterval() + "\"");
        }
        buf.append(">");

        // The device is written before state and all; the parser accepts these children in any
        // order.
        if (mdevice != null)
            buf.append(mdevice.toXML());

        buf.append("<state>");
        buf.append(state);
        buf.append("</state>");

        buf.append("<all>");
        buf.append(all);
        buf.append("</all>");

        if (this.hasAttr()) {
            buf.append(this.getAttrXml());
        }
        // The result text is escaped for XML here, and the parser's nextText returns it unescaped,
        // so the two sides cancel out.
        if (this.result != null)
            buf.append("<result>").append(StringUtils.escapeForXML(this.result)).append("</result>");
        buf.append("</").append(ELEMENT_NAME).append(">");

        return buf.toString();
    }

    public static class Provider implements PacketExtensionProvider {

        @Override
        public PacketExtension parseExtension(XmlPullParser parser)
                throws Exception {
            IotEventThing result = new IotEventThing();
            // Attributes are read in the empty namespace and must be read before the loop moves
            // the parser off this start tag.
            String id = parser.getAttributeValue("", "id");
            String enable = parser.getAttributeValue("", "enable");
            String lv_str = parser.getAttributeValue("", "lv");
            String force_str = parser.getAttributeValue("", "force");
            String interval_str = parser.getAttributeValue("", "interval");

            // id is required: a missing or non-numeric id makes parseInt throw a
            // NumberFormatException out of parseExtension.
            result.setId(Integer.parseInt(id));
            // An absent or empty enable leaves the inherited default untouched.
            if ((enable != null) && !enable.equals("")) {
                result.setEnable(Integer.parseInt(enable));
            }
            int lv = -1;
            if ((lv_str != null) && !lv_str.equals("")) {
                lv = Integer.parseInt(lv_str);
            }
            int force = -1;
            if ((force_str != null) && !force_str.equals("")) {
                force = Integer.parseInt(force_str);
            }
            int interval = 0;
            if ((interval_str != null) && !interval_str.equals("")) {
                interval = Integer.parseInt(interval_str);
            }
            result.setLv(lv);
            result.setForce(force);
            result.setInterval(interval);

            PacketExtensionProvider deviceProvider = new IotDevice.Provider();
            boolean done = false;
            while (!done) {
                int eventType = parser.next();
                String elementName = parser.getName();
                if (eventType == XmlPullParser.START_TAG) {
                    if (elementName.equals("device")) {
                        IotDevice device = (IotDevice) deviceProvider
                                .parseExtension(parser);
                        result.setDevice(device);
                    } else if (elementName.equals("all")) {
                        // nextText moves the parser to this child's end tag, so the next iteration
                        // starts after the child; a non-numeric value throws from parseInt.
                        String value = parser.nextText();
                        result.all = Integer.parseInt(value);
                    } else if (elementName.equals("state")) {
                        String value = parser.nextText();
                        result.state = Integer.parseInt(value);
                    } else if (elementName.equals("result")) {
                        String value = parser.nextText();
                        result.setResult(value);
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    // Only the "eventthing" end tag ends the loop; other end tags fall through.
                    if (parser.getName().equals(result.getElementName())) {
                        done = true;
                    }
                }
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
