/*
 * Holds a result code, a device, two sets of picture attributes (prepic and realpic), a base64
 * payload and an evtpic child, and converts them between bean fields, a <trans> XML fragment and
 * an Android Parcel. toXML writes each part only when its field is set. The nested Provider reads
 * the same elements back. The Parcelable side reuses both: it writes toXML() as one string and
 * feeds that string through a fresh pull parser and Provider. Device and evtpic children are
 * handed to the IotDevice and IotEvtPic serializers and providers, so their formats are defined
 * there.
 */
package cn.fennenia.iot.xmpp;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Xml;

import java.io.StringReader;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class IotTrans extends IotAttribute implements PacketExtension,
        Parcelable {
    public static final String ELEMENT_NAME = "trans";
    private IotDevice device;
    private String prepic_size;
    private String realpic_size;
    private String ts;
    private String prepic_filetype;
    private String prepic_filename;
    private String realpic_filetype;
    private String realpic_filename;
    private String base64;
    private IotEvtPic evtPic;
    /**
     * -1 marks the result code as unset, and toXML then omits <result>; only a parsed or
     * explicitly set value replaces it.
     */
    private int resultcode = -1;


    public int getResultcode() {
        return resultcode;
    }

    public void setResultcode(int result) {
        this.resultcode = result;
    }

    public IotDevice getDevice() {
        return device;
    }

    public void setDevice(IotDevice device) {
        this.device = device;
    }

    public String getPrepic_size() {
        return prepic_size;
    }

    public void setPrepic_size(String prepic) {
        this.prepic_size = prepic;
    }

    public String getRealpic_size() {
        return realpic_size;
    }

    public void setRealpic_size(String realpic) {
        this.realpic_size = realpic;
    }

    public String getTs() {
        return ts;
    }

    public void setTs(String ts) {
        this.ts = ts;
    }

    public String getPrepic_filetype() {
        return prepic_filetype;
    }

    public void setPrepic_filetype(String prepicFiletype) {
        this.prepic_filetype = prepicFiletype;
    }

    public String getPrepic_filename() {
        return prepic_filename;
    }

    public void setPrepic_filename(String prepicFilename) {
        this.prepic_filename = prepicFilename;
    }

    public String getRealpic_filetype() {
        return realpic_filetype;
    }

    public void setRealpic_filetype(String realpicFiletype) {
        this.realpic_filetype = realpicFiletype;
    }

    public String getRealpic_filename() {
        return realpic_filename;
    }

    public void setRealpic_filename(String realpicFilename) {
        this.realpic_filename = realpicFilename;
    }

    public String getBase64() {
        return base64;
    }

    public void setBase64(String base64) {
        this.base64 = base64;
    }

    public IotEvtPic getEvtPic() {
        return evtPic;
    }

    public void setEvtPic(IotEvtPic evtPic) {
        this.evtPic = evtPic;
    }

    // PacketExtension interface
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
        // Children are emitted in a fixed order: result, device, prepic, realpic, base64, evtpic.
        // The parser matches them by name, so that order is not needed to read them back.
        StringBuilder buf = new StringBuilder();
        buf.append("<").append(ELEMENT_NAME).append(">");
        // Example: resultcode 0 gives <result>0</result>, while the default -1 writes nothing.
        if (resultcode != -1) {
            buf.append("<").append("result").append(">");
            buf.append(resultcode);
            buf.append("</").append("result").append(">");
        }
        {
            // Only the device's id and type are written, as attributes of an empty <device/>
            // element.
            if (device != null) {
                buf.append("<").append("device");
                buf.append(" id=\"" + device.getId() + "\"");
                buf.append(" type=\"" + device.getType() + "\"");
                buf.append("/>");
            }
        }
        // prepic is emitted only when a size is set, so a filename or filetype without a size is
        // dropped. Names and types pass through escapeForXML before going into the attribute.
        if (prepic_size != null) {
            buf.append("<").append("prepic");
            buf.append(" size=\"" + prepic_size + "\"");
            if (prepic_filename != null) {
                buf.append(" filename=\"" + StringUtils.escapeForXML(prepic_filename) + "\"");
            }
            if (prepic_filetype != null) {
                buf.append(" filetype=\"" + StringUtils.escapeForXML(prepic_filetype) + "\"");
            }
            buf.append("/>");
        }
        if (realpic_size != null) {
            buf.append("<").append("realpic");
            buf.append(" size=\"" + realpic_size + "\"");
            if (realpic_filename != null) {
                buf.append(" filename=\"" + StringUtils.escapeForXML(realpic_filename) + "\"");
            }
            if (realpic_filetype != null) {
                buf.append(" filetype=\"" + StringUtils.escapeForXML(realpic_filetype) + "\"");
            }
            // ts is written only on realpic, matching the parser, which reads ts only from
            // realpic. A ts set while realpic_size is null does not appear in the XML and is lost
            // across a Parcel round trip.
            if (ts != null) {
                buf.append(" ts=\"" + ts + "\"");
            }
            buf.append("/>");
        }
        if (base64 != null) {
            buf.append("<").append("base64").append(">");
            buf.append(base64);
            buf.append("</").append("base64").append(">");
        }
        // The evtpic markup comes wholly from IotEvtPic.toXML and is nested unchanged inside
        // <trans>.
        if (evtPic != null) {
            buf.append(evtPic.toXML());
        }
        buf.append("</").append(getElementName()).append(">");
        return buf.toString();
    }

    /**
     * Expects the parser positioned on the <trans> start tag. It pulls events until the matching
     * </trans> and fills a new IotTrans from the recognised child elements, skipping any others.
     */
    public static class Provider implements PacketExtensionProvider {

        public Provider() {
            super();
        }

        @Override
        public PacketExtension parseExtension(XmlPullParser parser)
                throws Exception {
            IotTrans result = new IotTrans();
            IotDevice dev;
            boolean done = false;
            PacketExtensionProvider deviceProvider = new IotDevice.Provider();
            PacketExtensionProvider evtpicProvider = new IotEvtPic.Provider();
            // The loop ends only on an end tag named trans, so nested end tags such as </result>
            // or </base64> pass through without stopping it.
            while (!done) {
                int eventType = parser.next();
                // getName is null for text events, but elementName is only compared on START_TAG,
                // where it is set.
                String elementName = parser.getName();
                if (eventType == XmlPullParser.START_TAG) {
                    if (elementName.equals("result")) {
                        // nextText reads the element text and leaves the parser on </result>. A
                        // non-numeric value throws NumberFormatException out of parseExtension.
                        result.setResultcode(Integer.parseInt(parser.nextText()));
                    } else if (elementName.equals("device")) {
                        dev = (IotDevice) deviceProvider.parseExtension(parser);
                        result.setDevice(dev);
                    } else if (elementName.equals("prepic")) {
                        // Missing attributes come back as null, which leaves the matching field
                        // null and keeps that attribute out of later toXML output.
                        String pp_size = parser.getAttributeValue("", "size");
                        result.setPrepic_size(pp_size);
                        String pp_ft = parser.getAttributeValue("", "filetype");
                        result.setPrepic_filetype(pp_ft);
                        String pp_fn = parser.getAttributeValue("", "filename");
                        result.setPrepic_filename(pp_fn);
                    } else if (elementName.equals("realpic")) {
                        String rp_size = parser.getAttributeValue("", "size");
                        result.setRealpic_size(rp_size);
                        String rp_ft = parser.getAttributeValue("", "filetype");
                        result.setRealpic_filetype(rp_ft);
                        String rp_fn = parser.getAttributeValue("", "filename");
                        result.setRealpic_filename(rp_fn);
                        String tsStr = parser.getAttributeValue("", "ts");
                        result.setTs(tsStr);
                    } else if (elementName.equals("base64")) {
                        String base64Str = parser.nextText();
                        result.setBase64(base64Str);
                    } else if (elementName.equals("evtpic")) {
                        IotEvtPic iotEvtPic = (IotEvtPic) evtpicProvider
                                .parseExtension(parser);
                        result.setEvtPic(iotEvtPic);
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

    // Parcelable interface
    public static final Parcelable.Creator<IotTrans> CREATOR = new Parcelable.Creator<IotTrans>() {
        @Override
        public IotTrans createFromParcel(Parcel source) {
            // Returns null when the string fails to parse or its first event is not a start tag.
            // Exceptions are printed and swallowed, so callers can receive a null entry.
            IotTrans device = null;
            PacketExtensionProvider deviceProvider = new Provider();
            String xml = source.readString();
            XmlPullParser parser = Xml.newPullParser();

            try {
                parser.setInput(new StringReader(xml));
                // The first next() moves from the document start onto <trans>, which is where
                // Provider expects to begin.
                int event = parser.next();
                if (event == XmlPullParser.START_TAG) {
                    device = (IotTrans) deviceProvider.parseExtension(parser);
                }
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return device;
        }

        @Override
        public IotTrans[] newArray(int size) {
            return new IotTrans[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The whole object travels as its XML string, so anything toXML leaves out, such as an
        // unset resultcode or a ts without realpic, is not carried across.
        dest.writeString(this.toXML());
    }
}
