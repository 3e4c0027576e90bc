/*
 * Groups a list of IotUser entries under an <authority> element with an optional method attribute,
 * and carries it through an Android Parcel as that XML string. toXML writes the method and then
 * each user's XML in list order. The Provider reads the method from the start tag and hands each
 * <user> child to IotUser.Provider, which consumes input through </user> before this loop
 * continues.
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

public class IotUserAuthority implements PacketExtension, Parcelable {
    public static final String ELEMENT_NAME = "authority";
    private List<IotUser> userList;
    private String _method;

    public IotUserAuthority() {
        userList = new ArrayList<IotUser>();
    }

    public String method() {
        return _method;
    }

    public void setMethod(String method) {
        this._method = method;
    }

    /**
     * Returns the live list, so users added through it appear in toXML.
     */
    public List<IotUser> users() {
        return userList;
    }

    public void addUser(IotUser user) {
        userList.add(user);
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
            // An empty method is treated like null and omitted, so parsing the output back yields
            // null rather than an empty string.
            if (_method != null && !_method.equals("")){
                buf.append(" method=\"");
                buf.append(StringUtils.escapeForXML(_method));
                buf.append("\"");
            }
            buf.append(">");
            for (IotUser user : userList) {
                buf.append(user.toXML());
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
            IotUser user;
            PacketExtensionProvider userProvider = new IotUser.Provider();
            IotUserAuthority result = new IotUserAuthority();
            // Read while still on the <authority> start tag; it is null when the attribute is
            // absent.
            result.setMethod(parser.getAttributeValue("", "method"));
            // Ends at </authority>. End tags of user children are consumed inside
            // IotUser.Provider, and other children are ignored.
            while (!done) {
                int eventType = parser.next();
                String elementName = parser.getName();
                if (eventType == XmlPullParser.START_TAG) {
                    if (elementName.equals("user")) {
                        user = (IotUser) userProvider.parseExtension(parser);
                        result.addUser(user);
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
    public static final Parcelable.Creator<IotUserAuthority> CREATOR = new Parcelable.Creator<IotUserAuthority>() {
        @Override
        public IotUserAuthority createFromParcel(Parcel source) {
            // Stays null if parsing fails or the first event is not a start tag. Exceptions are
            // printed and not rethrown, so callers must handle a null result.
            IotUserAuthority auth = null;
            PacketExtensionProvider authProvider = new Provider();
            String xml = source.readString();
            XmlPullParser parser = Xml.newPullParser();

            try {
                parser.setInput(new StringReader(xml));
                int event = parser.next();
                if (event == XmlPullParser.START_TAG) {
                    auth = (IotUserAuthority) authProvider
                            .parseExtension(parser);
                }
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return auth;
        }

        @Override
        public IotUserAuthority[] newArray(int size) {
            return new IotUserAuthority[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the XML form as the Parcel content; createFromParcel parses that single string
        // back through Provider.
        dest.writeString(this.toXML());
    }
}
