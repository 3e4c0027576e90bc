/*
 * Holds the ordered obj entries of an objlist element. toXML writes each entry's own XML between
 * objlist tags, in list order. The Provider rebuilds the list by handing each obj start tag to the
 * IotPreCfgObj provider.
 */
package cn.fennenia.iot.xmpp;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class IotPreCfgObjectList  implements PacketExtension {

    public static final String ELEMENT_NAME = "objlist";
	private List<IotPreCfgObj> objs;

	public IotPreCfgObjectList(){
		objs = new ArrayList<IotPreCfgObj>();
	}
	
	public List<IotPreCfgObj> getObjs() {
		return objs;
	}

	/**
	 * The replacement list must not be null, because addObj and toXML use it directly. An empty
	 * list gives <objlist></objlist>.
	 */
	public void setObjs(List<IotPreCfgObj> objs) {
		this.objs = objs;
	}

	public void addObj(IotPreCfgObj perCfgObj){
		this.objs.add(perCfgObj);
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
		StringBuilder buf = new StringBuilder();
		buf.append("<").append(ELEMENT_NAME);
		buf.append(">");
		for(IotPreCfgObj obj : objs){
			buf.append(obj.toXML());
		}
		buf.append("</").append(ELEMENT_NAME).append(">");
		return buf.toString();
	}

    public static class Provider implements PacketExtensionProvider {
        public Provider() {
            super();
        }

        /**
         * Expects the parser on the objlist start tag. The loop passes over each obj element's end
         * tag and any other element, and only the closing objlist tag stops it, so entries are
         * kept in document order.
         */
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
        	IotPreCfgObjectList result = new IotPreCfgObjectList();
        	
        	PacketExtensionProvider objectProvider = new IotPreCfgObj.Provider();
        	IotPreCfgObj obj;
        	
            boolean done = false;
            while (!done) {
                int eventType = parser.next();
                String tag = parser.getName();
                if (eventType == XmlPullParser.START_TAG) {
                    if (tag.equals("obj")) {
                    	obj = (IotPreCfgObj) objectProvider.parseExtension(parser);
                    	result.addObj(obj);
                    }
                }
                else if (eventType == XmlPullParser.END_TAG) {
                    if (tag.equals(result.getElementName())){
                        done = true;
                    }
                }
            }
            return result;
        }
    }

}
