/*
 * Represents the "evt" element: a string id plus an optional list of pictures, each handled by
 * IotPic. toXML writes the id attribute and then each picture's own XML in order, while Provider
 * reads the id and collects pic children until the "evt" end tag. createFromParcel reads one
 * string, advances the parser to its first start tag and passes it to Provider. It returns null
 * when there is no start tag or parsing fails.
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

public class IotEvt implements PacketExtension,Parcelable {

    public static final String ELEMENT_NAME = "evt";
    public static final Parcelable.Creator<IotEvt> CREATOR = new Parcelable.Creator<IotEvt>() {
        @Override
        public IotEvt[] newArray(int size) {
            return new IotEvt[size];
        }

        @Override
        public IotEvt createFromParcel(Parcel source) {
            PacketExtensionProvider evtProvider = new IotEvt.Provider();
            String xml = source.readString();

            XmlPullParser parser = Xml.newPullParser();
            // Stays null unless the first parser event is a start tag and parsing succeeds, so
            // callers must handle a null return.
            IotEvt evt = null;
            try {
                parser.setInput(new StringReader(xml));
                // Moves the parser onto the root tag, which Provider expects to be current so that
                // it can read the id attribute.
                if (parser.next() == XmlPullParser.START_TAG) {
                    evt = (IotEvt) evtProvider.parseExtension(parser);
                }
            } catch (XmlPullParserException e1) {
                e1.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return evt;
        }
    };
    /**
     * Created lazily by addPic, so getPics returns null rather than an empty list until a picture
     * is added.
     */
    private List<IotPic> pics = null;
    private String id;

    public IotEvt() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }


    /**
     * @return the pics
     */
    public List<IotPic> getPics() {
        return pics;
    }

    public void addPic(IotPic pic) {
        if (pics == null) {
            pics = new ArrayList<IotPic>();
        }
        pics.add(pic);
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
        // The id is escaped for XML; whitespace before "=" is permitted by XML, so the parser
        // reads the attribute back by name.
        stringBuilder.append(" id =\"" + StringUtils.escapeForXML(this.id) + "\"");
        stringBuilder.append(">");

        // With no pictures the element has no children, for example <evt id ="7"></evt>.
        if (pics != null) {
            for (int i = 0; i < pics.size(); i++) {
                IotPic mpic = pics.get(i);
                stringBuilder.append(mpic.toXML());
            }

        }
        stringBuilder.append("</").append(ELEMENT_NAME).append(">");
        return stringBuilder.toString();
    }

    public static class Provider implements PacketExtensionProvider {
        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            PacketExtensionProvider picProvider = new IotPic.Provider();
            boolean done = false;
            IotEvt result = new IotEvt();
            // getAttributeValue returns null for a missing id, and that null is stored as is.
            String idStr = parser.getAttributeValue("", "id");
            result.setId(idStr);
            while (!done) {
                int eventType = parser.next();
                String elementname = parser.getName();
                if (eventType == XmlPullParser.START_TAG) {
                    // Pic children are appended in document order; other child elements are
                    // skipped.
                    if (elementname.equals("pic")) {
                        IotPic pic = (IotPic) picProvider.parseExtension(parser);
                        result.addPic(pic);
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    // The first "evt" end tag ends the loop; other end tags fall through.
                    if (elementname.equals(result.getElementName())) {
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
