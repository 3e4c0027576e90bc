/*
 * Holds an ordered list of IotType entries and maps it to and from a <typelist> element whose
 * children are each type's own XML. toXML concatenates the entries in list order, and the Provider
 * appends each <type> child, parsed by IotType.Provider, in document order.
 */
package cn.fennenia.iot.xmpp;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class IotTypelist implements PacketExtension {
    public static final String ELEMENT_NAME = "typelist";
    private List<IotType> typelist;

    public IotTypelist() {
        typelist = new ArrayList<IotType>();
    }

    /**
     * Returns the live backing list, so changes made through it show up in toXML.
     */
    public List<IotType> types() {
        return typelist;
    }

    public void addType(IotType type) {
        typelist.add(type);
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
        // An empty list still yields <typelist></typelist>.
        StringBuilder buf = new StringBuilder();
        buf.append("<").append(ELEMENT_NAME);
        {
            buf.append(">");
            for (IotType type : typelist) {
                buf.append(type.toXML());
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
            IotTypelist result = new IotTypelist();
            IotType deviceType;
            boolean done = false;
            PacketExtensionProvider devicetypeProvider = new IotType.Provider();
            // Runs until </typelist>. Start tags other than type are ignored, and each type start
            // tag is handed to IotType.Provider before reading continues.
            while (!done) {
                int eventType = parser.next();
                String elementName = parser.getName();
                if (eventType == XmlPullParser.START_TAG) {
                    if (elementName.equals("type")) {
                        deviceType = (IotType) devicetypeProvider
                                .parseExtension(parser);
                        result.addType(deviceType);
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    if (elementName.equals(result.getElementName())) {
                        done = true;
                    }
                }
            }
            return result;
        }
    }
}
