/*
 * Holds the "funlist" element as an ordered list of IotFun entries. toXML writes each entry's own
 * XML inside the wrapper, and Provider parses the fun children back through IotFun.Provider. The
 * list itself is not Parcelable; only its entries are.
 */
package cn.fennenia.iot.xmpp;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class IotFunList implements PacketExtension {
    public static final String ELEMENT_NAME = "funlist";
    private List<IotFun> funlist = new ArrayList<IotFun>();

    /**
     * @return the funs
     */
    public List<IotFun> getFuns() {
        // Returns the live list, so changes made by callers appear in toXML.
        return funlist;
    }

    /**
     * @param fun the fun to add
     */
    public void addfun(IotFun fun) {
        funlist.add(fun);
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
        stringBuilder.append("<").append(ELEMENT_NAME).append(">");
        // An empty list produces "<funlist></funlist>".
        for (int i = 0; i < funlist.size(); i++) {
            IotFun funitem = funlist.get(i);
            stringBuilder.append(funitem.toXML());
        }
        stringBuilder.append("</").append(ELEMENT_NAME).append(">");
        return stringBuilder.toString();
    }

    public static class Provider implements PacketExtensionProvider {
        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            IotFunList funList = new IotFunList();
            PacketExtensionProvider funProvider = new IotFun.Provider();
            boolean done = false;
            while (!done) {
                // The first next() call moves past the funlist start tag, so the parser is
                // expected to be on that tag when parsing begins.
                int eventType = parser.next();
                String elementName = parser.getName();
                if (eventType == XmlPullParser.START_TAG) {
                    // IotFun.Provider does not advance the parser, so the loop next sees the fun
                    // end tag and ignores it.
                    if (elementName.equals("fun")) {
                        IotFun fun = (IotFun) funProvider.parseExtension(parser);
                        funList.addfun(fun);
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    // Only the funlist end tag ends the loop.
                    if (elementName.equals(ELEMENT_NAME)) {
                        done = true;
                    }
                }
            }
            return funList;
        }
    }
}
