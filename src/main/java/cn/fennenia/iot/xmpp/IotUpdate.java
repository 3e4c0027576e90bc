/*
 * Holds four optional text values (state, version, latest, flag) and moves them between an
 * <update> element and an Android Parcel. toXML writes one child element per non-null value, and
 * the Provider reads those same child names back by their text content. The Parcel form is the
 * four strings written directly rather than the XML, so writeToParcel and createFromParcel must
 * keep the same field order.
 */
package cn.fennenia.iot.xmpp;

import android.os.Parcel;
import android.os.Parcelable;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class IotUpdate implements PacketExtension, Parcelable {

    public static final String ELEMENT_NAME = "update";
    private String _state;
    private String _version;
    private String _latest;
    private String flag;

    public String getState() {
        return _state;
    }

    public void setState(String value) {
        this._state = value;
    }

    public String getVersion() {
        return _version;
    }

    public void setVersion(String value) {
        this._version = value;
    }

    public String getLatest() {
        return _latest;
    }

    public void setLatest(String value) {
        this._latest = value;
    }

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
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
            buf.append(">");
            // A null value leaves its element out entirely, so parsing the output back yields null
            // for that field again.
            if (_state != null) {
                buf.append("<state>");
                buf.append(_state);
                buf.append("</state>");
            }
            if (_version != null) {
                buf.append("<version>");
                buf.append(_version);
                buf.append("</version>");
            }
            if (_latest != null) {
                buf.append("<latest>");
                buf.append(_latest);
                buf.append("</latest>");
            }
            if (flag != null) {
                buf.append("<flag>");
                buf.append(flag);
                buf.append("</flag>");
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
            IotUpdate result = new IotUpdate();
            boolean done = false;
            // Expects the parser on <update> and reads until </update>, ignoring unknown children.
            // nextText leaves the parser on each child's end tag, which does not match update and
            // so does not end the loop.
            while (!done) {
                int eventType = parser.next();
                String elementName = parser.getName();
                if (eventType == XmlPullParser.START_TAG) {
                    if (elementName.equals("state")) {
                        result.setState(parser.nextText());
                    } else if (elementName.equals("version")) {
                        result.setVersion(parser.nextText());
                    } else if (elementName.equals("latest")) {
                        result.setLatest(parser.nextText());
                    } else if (elementName.equals("flag")) {
                        result.setFlag(parser.nextText());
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

    public static final Parcelable.Creator<IotUpdate> CREATOR = new Parcelable.Creator<IotUpdate>() {
        @Override
        public IotUpdate createFromParcel(Parcel source) {
            IotUpdate update = new IotUpdate();
            update.setState(source.readString());
            update.setVersion(source.readString());
            update.setLatest(source.readString());
            update.setFlag(source.readString());
            return update;
        }

        @Override
        public IotUpdate[] newArray(int size) {
            return new IotUpdate[size];
        }
    };

    @Override
    public int describeContents() {

        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the Parcel layout. A new field has to be appended here and read at the
        // same position in createFromParcel, or every later value shifts into the wrong setter.
        dest.writeString(_state);
        dest.writeString(_version);
        dest.writeString(_latest);
        dest.writeString(flag);
    }
}
