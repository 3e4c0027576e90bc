/*
 * A user entry that travels in Smack packets as a user extension element and can also be passed
 * through a Parcel. writeToParcel serializes the user to XML with toXML, followed by sortLetters
 * and empower. CREATOR parses that XML back with IotUser.Provider and then restores those two
 * fields, which toXML does not carry. Devices and modules are held in lists that toXML renders as
 * child elements by calling each item's own toXML.
 */
package cn.fennenia.iot.system;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Xml;

import cn.fennenia.iot.xmpp.IotUser;
import cn.fennenia.iot.xmpp.IotUserDevice;
import cn.fennenia.iot.xmpp.IotUserModule;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class UserSortModel implements Parcelable, PacketExtension {
    public static final Creator<UserSortModel> CREATOR =
            new Creator<UserSortModel>() {
                public UserSortModel createFromParcel(Parcel in) {
                    PacketExtensionProvider prd = new IotUser.Provider();
                    UserSortModel u = null;
                    String xml = in.readString();
                    XmlPullParser parser = Xml.newPullParser();
                    try {
                        parser.setInput(new StringReader(xml));
                        // Only the first event after the start of the document is checked; the
                        // provider is called only if it is an opening tag.
                        if (parser.next() == XmlPullParser.START_TAG) {
                            // The cast assumes IotUser.Provider builds a UserSortModel from a user
                            // element.
                            u = (UserSortModel) prd.parseExtension(parser);
                        }
                    } catch (XmlPullParserException e1) {
                        e1.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // These two reads happen even when parsing failed, keeping the parcel position
                    // in step with the three writes in writeToParcel.
                    String sortLetters = in.readString();
                    int empower = in.readInt();
                    if (u != null) {
                        u.setSortLetters(sortLetters);
                        u.setEmpower(empower);
                    }
                    // Null when the XML could not be parsed into a user.
                    return u;
                }

                public UserSortModel[] newArray(int size) {
                    return new UserSortModel[size];
                }
            };
    public static final String ELEMENT_NAME = "user";
    /**
     * Returned directly by devices() and modules(), so callers see and can change the same lists.
     */
    private List<IotUserDevice> deviceList = new ArrayList<IotUserDevice>();

    private List<IotUserModule> moduleList = new ArrayList<IotUserModule>();
    private String name;
    private String sortLetters;
    private String _jid;
    private String _result;
    /**
     * Stays -1 until set; restored from the parcel because toXML omits it.
     */
    private int empower = -1;

    private int _enable;

    public UserSortModel() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSortLetters() {
        return sortLetters;
    }

    public void setSortLetters(String sortLetters) {
        this.sortLetters = sortLetters;
    }

    public String jid() {
        return this._jid;
    }

    public void setJid(String value) {
        _jid = value;
    }

    public int enable() {
        return _enable;
    }

    public void setEnable(int value) {
        _enable = value;
    }

    public int getEmpower() {
        return empower;
    }

    public void setEmpower(int empower) {
        this.empower = empower;
    }

    public String result() {
        return _result;
    }

    public void setResult(String val) {
        _result = val;
    }

    public List<IotUserDevice> devices() {
        return deviceList;
    }

    public void addDevice(IotUserDevice dev) {
        deviceList.add(dev);
    }

    public List<IotUserModule> modules() {
        return moduleList;
    }

    public void addModule(IotUserModule mod) {
        moduleList.add(mod);
    }

    public String getElementName() {
        return ELEMENT_NAME;
    }

    public String getNamespace() {
        // No namespace is declared for the user element.
        return null;
    }

    /**
     * jid and name attributes are left out when null, while enable is always written. Example: jid
     * a@b, name null, enable 1 and no children gives <user jid="a@b" enable="1"></user>.
     */
    public String toXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<").append(ELEMENT_NAME);
        if (_jid != null) {
            buf.append(" jid=\"");
            buf.append(escapeAttribute(_jid));
            buf.append("\"");
        }
        if (name != null) {
            buf.append(" name=\"");
            buf.append(escapeAttribute(name));
            buf.append("\"");
        }
        buf.append(" enable=\"");
        buf.append(_enable);
        buf.append("\">");
        for (IotUserDevice dev : deviceList) {
            buf.append(dev.toXML());
        }
        for (IotUserModule mod : moduleList) {
            buf.append(mod.toXML());
        }
        // Result text is appended as given, inside a result child placed after the devices and
        // modules.
        if (_result != null) {
            buf.append("<result>");
            buf.append(_result);
            buf.append("</result>");
        }
        buf.append("</").append(ELEMENT_NAME).append(">");
        return buf.toString();
    }

    // Escapes characters that would break a double-quoted XML attribute value
    private static String escapeAttribute(String value) {
        // The ampersand is replaced first so the ampersands added by the later replacements are
        // not escaped a second time.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        // Order is XML, then sortLetters, then empower; createFromParcel reads in the same order.
        out.writeString(this.toXML());
        out.writeString(sortLetters);
        out.writeInt(empower);
    }

}
