/*
 * Models the "do" packet extension as an ordered list of event things (SMS, message, email, device
 * and event things), converting it to XML and back and carrying it across Android parcels as that
 * XML string. Provider walks the child elements and hands each known one to the matching thing
 * provider. toXML either returns the remembered source text or rebuilds the element from the list.
 * The parcel path joins the two: writeToParcel writes toXML(), and createFromParcel parses that
 * string and then stores it with setXml, so the restored object reproduces the exact text it was
 * built from.
 */
package cn.fennenia.iot.xmpp;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Xml;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class IotEventDo implements PacketExtension, Parcelable {

    public static final String ELEMENT_NAME = "do";
    public static final Parcelable.Creator<IotEventDo> CREATOR = new Parcelable.Creator<IotEventDo>() {
        @Override
        public IotEventDo createFromParcel(Parcel source) {
            // readString must mirror writeToParcel, which writes exactly one string, the toXML()
            // output.
            String xml = source.readString();

            XmlPullParser parser = Xml.newPullParser();
            // Starts as an empty instance so that a failed parse still yields a non-null object;
            // the catch blocks only print the trace.
            IotEventDo evtdo = new IotEventDo();
            try {
                // The parser is left before the root tag: Provider calls next() first, so it reads
                // the opening "do" tag itself, ignores it as an unknown name, and stops at its
                // closing tag.
                parser.setInput(new StringReader(xml));
                PacketExtensionProvider eventDoProvider = new IotEventDo.Provider();
                evtdo = (IotEventDo) eventDoProvider.parseExtension(parser);
            } catch (XmlPullParserException e1) {
                e1.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Runs even after a failed parse, so toXML on the result still returns the parcelled
            // text while getThings stays empty.
            evtdo.setXml(xml);
            return evtdo;
        }

        @Override
        public IotEventDo[] newArray(int size) {
            return new IotEventDo[size];
        }
    };
    /**
     * When non-null, this text takes priority in toXML over the things list, so events added after
     * setXml do not appear in the output.
     */
    private String sourceXml = null;
    /**
     * getThings returns this live list, so callers that modify it change what toXML builds.
     */
    private List<IEventThing> things = new ArrayList<IEventThing>();

    public List<IEventThing> getThings() {
        return things;
    }

    public void addEvent(IEventThing thing) {
        things.add(thing);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(toXML());
    }

    @Override
    public String getElementName() {
        return ELEMENT_NAME;
    }

    @Override
    public String getNamespace() {
        return "";
    }

    public void setXml(String xml) {
        sourceXml = xml;
    }

    @Override
    public String toXML() {
        // This local copy shadows the field and the rebuilt string is not stored, so each call
        // with no source text serialises the current list again.
        String sourceXml;
        if (this.sourceXml != null) {
            sourceXml = this.sourceXml;
        } else {
            StringBuilder buf = new StringBuilder();
            buf.append("<").append(ELEMENT_NAME).append(">");
            // Things are written in list order, each by its own toXML; an empty list gives
            // "<do></do>".
            if (this.things.size() > 0) {
                Iterator<IEventThing> iterator = this.things.iterator();
                while (iterator.hasNext()) {
                    IEventThing t = iterator.next();
                    buf.append(t.toXML());
                }
            }
            buf.append("</").append(ELEMENT_NAME).append(">");
            sourceXml = buf.toString();
        }
        return sourceXml;

    }

    /**
     * Reads from the position at or before the "do" start tag up to its matching end tag,
     * appending each recognised child in document order. Elements with any other name are skipped,
     * but the loop still descends into them, so a recognised element nested inside an unknown one
     * is also collected.
     */
    public static class Provider implements PacketExtensionProvider {
        public PacketExtension parseExtension(XmlPullParser parser)
                throws Exception {
            IotEventDo event = new IotEventDo();
            boolean done = false;
            // One provider per kind is created for each call and reused for every child of that
            // kind.
            PacketExtensionProvider smsThingProvider = new IotSMSThing.Provider();
            PacketExtensionProvider msgThingProvider = new IotMessageThing.Provider();
            PacketExtensionProvider emailThingProvider = new IotEmailThing.Provider();
            PacketExtensionProvider deviceThingProvider = new IotDeviceThing.Provider();
            PacketExtensionProvider eventThingProvider = new IotEventThing.Provider();
            while (!done) {
                int eventType = parser.next();
                String elementName = parser.getName();
                if (eventType == XmlPullParser.START_TAG) {
                    if (elementName.equals("smsthing")) {
                        IotSMSThing smsthing = (IotSMSThing) smsThingProvider
                                .parseExtension(parser);
                        event.things.add(smsthing);
                    } else if (elementName.equals("messagething")) {
                        IotMessageThing massagething = (IotMessageThing) msgThingProvider
                                .parseExtension(parser);
                        event.things.add(massagething);
                    } else if (elementName.equals("emailthing")) {
                        IotEmailThing emailthing = (IotEmailThing) emailThingProvider
                                .parseExtension(parser);
                        event.things.add(emailthing);
                    } else if (elementName.equals("devicething")) {
                        IotDeviceThing devicething = (IotDeviceThing) deviceThingProvider
                                .parseExtension(parser);
                        event.things.add(devicething);
                    } else if (elementName.equals("eventthing")) {
                        IotEventThing eventthing = (IotEventThing) eventThingProvider
                                .parseExtension(parser);
                        event.things.add(eventthing);
                    }

                } else if (eventType == XmlPullParser.END_TAG) {
                    // Only an end tag named "do" ends the loop; end tags of children and of
                    // unknown elements fall through.
                    if (parser.getName().equals(event.getElementName())) {
                        done = true;
                    }
                }
            }
            return event;
        }

    }

}
