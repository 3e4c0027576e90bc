/*
 * Represents the "evtpic" element: a command with optional picture id, size, file type and length
 * attributes, all kept as strings, plus a list of "evt" children handled by IotEvt. toXML always
 * writes cmd, writes each optional attribute only when it is non-null, and then writes every
 * event's XML in order. Provider reads the five attributes and collects evt children until the
 * "evtpic" end tag. Parcelling goes through that XML: writeToParcel writes toXML(), and
 * createFromParcel positions a parser on the first start tag and runs Provider, so both sides must
 * keep the same element and attribute names.
 */
package cn.fennenia.iot.xmpp;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Xml;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class IotEvtPic implements PacketExtension, Parcelable {

    public static final String ELEMENT_NAME = "evtpic";
    public static final Parcelable.Creator<IotEvtPic> CREATOR = new Parcelable.Creator<IotEvtPic>() {

        @Override
        public IotEvtPic createFromParcel(Parcel source) {
            PacketExtensionProvider evtPicProvider = new IotEvtPic.Provider();
            String xml = source.readString();

            XmlPullParser parser = Xml.newPullParser();
            // Null is returned when the string holds no start tag or when parsing throws; the
            // exception is only printed.
            IotEvtPic evtPic = null;
            try {
                parser.setInput(new StringReader(xml));
                // Advances to the root start tag so that Provider can read its attributes from the
                // current position.
                if (parser.next() == XmlPullParser.START_TAG) {
                    evtPic = (IotEvtPic) evtPicProvider.parseExtension(parser);
                }
            } catch (XmlPullParserException e1) {
                e1.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return evtPic;
        }

        @Override
        public IotEvtPic[] newArray(int size) {
            return new IotEvtPic[size];
        }
    };
    /**
     * These attribute values are kept as text and never parsed as numbers, so whatever the setters
     * receive is written back unchanged apart from XML escaping.
     */
    private String cmd;
    private String size;
    private String filetype;
    private String len;
    private String picid;
    /**
     * Starts empty and is never reassigned here; getEvts returns this live list.
     */
    private List<IotEvt> evts = new ArrayList<IotEvt>();

    /**
     * @return the cmd
     */
    public String getCmd() {
        return cmd;
    }

    /**
     * @param cmd the cmd to set
     */
    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    /**
     * @return the picid
     */
    public String getPicid() {
        return picid;
    }

    /**
     * @param picid the picid to set
     */
    public void setPicid(String picid) {
        this.picid = picid;
    }

    /**
     * @return the len
     */
    public String getLen() {
        return len;
    }

    /**
     * @param len the len to set
     */
    public void setLen(String len) {
        this.len = len;
    }

    /**
     * @return the filetype
     */
    public String getFiletype() {
        return filetype;
    }

    /**
     * @param filetype the filetype to set
     */
    public void setFiletype(String filetype) {
        this.filetype = filetype;
    }

    /**
     * @return the size
     */
    public String getSize() {
        return size;
    }

    /**
     * @param size the size to set
     */
    public void setSize(String size) {
        this.size = size;
    }


    /**
     * @return the evts
     */
    public List<IotEvt> getEvts() {
        return evts;
    }

    public void addEvt(IotEvt evt) {
        evts.add(evt);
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
        // cmd is written unconditionally; the other four attributes are left out when null, so a
        // parsed element that lacks them stays without them.
        stringBuilder.append(" cmd =\"" + StringUtils.escapeForXML(this.cmd) + "\"");
        // Whitespace before "=" is valid XML, so Provider reads these attributes back by name.
        if (picid != null)
            stringBuilder.append(" picid =\"" + StringUtils.escapeForXML(this.picid) + "\"");
        if (size != null) {
            stringBuilder.append(" size =\"" + StringUtils.escapeForXML(this.size) + "\"");
        }
        if (filetype != null) {
            stringBuilder.append(" filetype =\"" + StringUtils.escapeForXML(this.filetype) + "\"");
        }
        if (len != null) {
            stringBuilder.append(" len =\"" + StringUtils.escapeForXML(this.len) + "\"");
        }
        stringBuilder.append(">");

        if (evts != null) {
            for (int i = 0; i < evts.size(); i++) {
                IotEvt mevt = evts.get(i);
                stringBuilder.append(mevt.toXML());
            }
        }
        stringBuilder.append("</").append(ELEMENT_NAME).append(">");
        return stringBuilder.toString();
    }

    public static class Provider implements PacketExtensionProvider {
        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            PacketExtensionProvider evtProvider = new IotEvt.Provider();
            boolean done = false;
            IotEvtPic result = new IotEvtPic();
            // Absent attributes come back as null from getAttributeValue, which matches the null
            // checks in toXML.
            result.setCmd(parser.getAttributeValue("", "cmd"));
            result.setPicid(parser.getAttributeValue("", "picid"));
            result.setSize(parser.getAttributeValue("", "size"));
            result.setFiletype(parser.getAttributeValue("", "filetype"));
            result.setLen(parser.getAttributeValue("", "len"));
            while (!done) {
                int eventType = parser.next();
                String elementName = parser.getName();
                if (eventType == XmlPullParser.START_TAG) {
                    // Each evt child is parsed by one shared IotEvt.Provider, which reads up to
                    // its own "evt" end tag, so the contents of an evt never reach this loop.
                    if (elementName.equals("evt")) {
                        IotEvt evt = (IotEvt) evtProvider.parseExtension(parser);
                        result.addEvt(evt);
                    }

                } else if (eventType == XmlPullParser.END_TAG) {
                    // Only the "evtpic" end tag ends the loop, because evt end tags are consumed
                    // by the child provider.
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
        // The whole object travels as its XML text, and CREATOR parses it back.
        dest.writeString(toXML());
    }

}
