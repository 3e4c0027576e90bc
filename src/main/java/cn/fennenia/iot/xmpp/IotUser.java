/*
 * Represents one user entry with its jid, name, enable and noticegroup attributes, an optional ov
 * element, lists of IotUserDevice and IotUserModule children, and an optional result with a
 * numeric code. toXML emits these as a <user> element. The Provider rebuilds them starting from
 * the <user> start tag and delegates device and module children to their own providers. The
 * Parcelable side round-trips through that XML string. IotUserAuthority relies on this Provider
 * stopping exactly at </user> when it parses nested users.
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

public class IotUser implements PacketExtension, Parcelable {
    public static final String ELEMENT_NAME = "user";
    private String _jid;
    private String _name;
    /**
     * Parsed as 0 when the enable attribute is missing or empty, and always written by toXML.
     */
    private int _enable;
    private String _result;
    private List<IotUserDevice> deviceList;
    private List<IotUserModule> moduleList;
    private String ovUser;
    private String ovDevice;
    private String ovModule;
    /**
     * 0 means absent: toXML then omits the attribute, and the parser leaves it at 0 when the
     * attribute is missing.
     */
    private int noticegroup;
    /**
     * Written as the code attribute of <result>, and only when _result is non-null.
     */
    private int code;

    public IotUser() {
        deviceList = new ArrayList<IotUserDevice>();
        moduleList = new ArrayList<IotUserModule>();
    }

    public String jid() {
        return _jid;
    }

    public void setJid(String value) {
        this._jid = value;
    }

    public String name() {
        return _name;
    }

    public void setName(String value) {
        this._name = value;
    }

    public int enable() {
        return _enable;
    }

    public void setEnable(int value) {
        this._enable = value;
    }

    public int getNoticegroup() {
        return noticegroup;
    }

    public void setNoticegroup(int noticegroup) {
        this.noticegroup = noticegroup;
    }

    public String getU() {
        return ovUser;
    }

    public void setU(String ovUser) {
        this.ovUser = ovUser;
    }

    public String getD() {
        return ovDevice;
    }

    public void setD(String ovDevice) {
        this.ovDevice = ovDevice;
    }

    public String getM() {
        return ovModule;
    }

    public void setM(String ovModule) {
        this.ovModule = ovModule;
    }


    public String result() {
        return _result;
    }

    public void setResult(String val) {
        this._result = val;
    }

    /**
     * Returns the live list rather than a copy, so additions through it are serialized.
     */
    public List<IotUserDevice> devices() {
        return deviceList;
    }

    public void addDevice(IotUserDevice dev) {
        this.deviceList.add(dev);
    }

    public List<IotUserModule> modules() {
        return moduleList;
    }

    public void addModule(IotUserModule mod) {
        this.moduleList.add(mod);
    }

    public int getCode() {
        return code;
    }

    public void setCode(int _code) {
        this.code = _code;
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
        buf.append("<").append(ELEMENT_NAME);
        {
            if (_jid != null) {
                buf.append(" jid=\"");
                buf.append(StringUtils.escapeForXML(_jid));
                buf.append("\"");
            }
            if (_name != null) {
                buf.append(" name=\"");
                buf.append(StringUtils.escapeForXML(_name));
                buf.append("\"");
            }
            {
                // enable is always written, and noticegroup is spliced inside the same quoting so
                // the tag closes correctly either way. Example: enable 1 and noticegroup 2 give
                // enable="1" noticegroup="2">, while noticegroup 0 gives enable="1">.
                buf.append(" enable=\"");
                buf.append(_enable);
                if (noticegroup != 0) {
                    buf.append("\" noticegroup=\"");
                    buf.append(noticegroup);
                }
                buf.append("\">");
            }
            // ov is emitted only when all three values are non-null and non-empty, so it is
            // dropped if just one or two are set.
            if (ovUser != null && ovModule != null && ovDevice != null) {
                if(!ovUser.equals("")&&!ovModule.equals("")&&!ovDevice.equals("")) {
                    buf.append("<ov");
                    buf.append(" u=\"").append(StringUtils.escapeForXML(ovUser)).append("\"");
                    buf.append(" d=\"").append(StringUtils.escapeForXML(ovDevice)).append("\"");
                    buf.append(" m=\"").append(StringUtils.escapeForXML(ovModule)).append("\"");
                    buf.append("/>");
                }
            }

            for (IotUserDevice dev : deviceList) {
                buf.append(dev.toXML());
            }
            for (IotUserModule mod : moduleList) {
                buf.append(mod.toXML());
            }
            // Example: _result "ok" with code 0 gives <result code="0">ok</result>.
            if (_result != null) {
                buf.append("<result");
                buf.append(" code=\"" + code + "\"");
                buf.append(">");
                buf.append(StringUtils.escapeForXML(_result));
                buf.append("</result>");
            }

            buf.append("</").append(ELEMENT_NAME).append(">");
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
            boolean done = false;
            IotUserDevice dev;
            IotUserModule mod;
            PacketExtensionProvider deviceProvider = new IotUserDevice.Provider();
            PacketExtensionProvider moduleProvider = new IotUserModule.Provider();
            IotUser result = new IotUser();
            // Attributes are read first, while the parser is still on the <user> start tag; after
            // next() the parser is on another event.
            result.setJid(parser.getAttributeValue("", "jid"));
            result.setName(parser.getAttributeValue("", "name"));
            // A missing or empty enable becomes 0, while non-numeric text throws
            // NumberFormatException.
            String enable = parser.getAttributeValue("", "enable");
            if (enable != null && !enable.equals(""))
                result.setEnable(Integer.parseInt(enable));
            else
                result.setEnable(0);
            String noticegroup = parser.getAttributeValue("", "noticegroup");
            if (noticegroup != null && !noticegroup.equals(""))
                result.setNoticegroup(Integer.parseInt(noticegroup));
            while (!done) {
                int eventType = parser.next();
                String elementName = parser.getName();
                if (eventType == XmlPullParser.START_TAG) {
                    if (elementName.equals("result")) {
                        // code must be read before nextText, which moves the parser to </result>,
                        // where the attribute is no longer available.
                        String code = parser.getAttributeValue("", "code");
                        if (code != null && !code.equals(""))
                            result.setCode(Integer.parseInt(code));
                        else
                            result.setCode(0);
                        result.setResult(parser.nextText());
                    }else if (elementName.equals("ov")) {
                        // Any missing attribute is stored as null, which later stops toXML from
                        // writing ov at all.
                        String ovUser = parser.getAttributeValue("", "u");
                        String ovModule = parser.getAttributeValue("", "m");
                        String ovDevice = parser.getAttributeValue("", "d");
                        result.setU(ovUser);
                        result.setD(ovDevice);
                        result.setM(ovModule);
                    } else if (elementName.equals("device")) {
                        // IotUserDevice.Provider reads only attributes and does not advance. The
                        // loop's next step therefore sees </device>, which is not </user> and is
                        // ignored.
                        dev = (IotUserDevice) deviceProvider
                                .parseExtension(parser);
                        result.addDevice(dev);
                    } else if (elementName.equals("module")) {
                        mod = (IotUserModule) moduleProvider
                                .parseExtension(parser);
                        result.addModule(mod);
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    // Only </user> ends the loop, leaving the parser on that end tag for any
                    // enclosing provider to continue from.
                    if (parser.getName().equals(result.getElementName())) {
                        done = true;
                    }
                }
            }
            return result;
        }
    }

    // Parcelable interface
    public static final Parcelable.Creator<IotUser> CREATOR = new Parcelable.Creator<IotUser>() {
        @Override
        public IotUser createFromParcel(Parcel source) {
            // Stays null if the XML fails to parse or does not begin with a start tag. Errors are
            // only printed.
            IotUser u = null;
            PacketExtensionProvider userProvider = new Provider();
            String xml = source.readString();
            XmlPullParser parser = Xml.newPullParser();

            try {
                parser.setInput(new StringReader(xml));
                int event = parser.next();
                if (event == XmlPullParser.START_TAG) {
                    u = (IotUser) userProvider.parseExtension(parser);
                }
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return u;
        }

        @Override
        public IotUser[] newArray(int size) {
            return new IotUser[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The XML form is the Parcel format, so anything toXML skips, such as a partial ov or a
        // code with no result, is not carried.
        dest.writeString(this.toXML());
    }
}
