/*
 * Holds a list of IotDevice entries written as a child element, with each device's XML in list
 * order; the Provider fills it from device start tags until the closing child tag.
 */
package cn.fennenia.iot.xmpp;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class IotRelationChild implements PacketExtension {
	public static final String ELEMENT_NAME = "child";

	private List<IotDevice> deviceList = new ArrayList<IotDevice>();
	
	public IotRelationChild(){
	}
	
	/**
	 * Returns the live list, not a copy, so changes made through it show up in toXML; this list
	 * has no locking.
	 */
	public List<IotDevice> devices(){ return deviceList; }
	public void addDevice(IotDevice dev){ this.deviceList.add(dev); }
	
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
		// With no devices this writes an empty pair: the child tag and then its end tag.
		buf.append("<").append(ELEMENT_NAME);
		buf.append(">");
		for(IotDevice dev : this.deviceList){
			buf.append(dev.toXML());
		}
		buf.append("</").append(ELEMENT_NAME).append(">");
		return buf.toString();
	}
	
	public static class Provider implements PacketExtensionProvider {
		@Override
		public PacketExtension parseExtension(XmlPullParser parser)
				throws Exception {
			IotRelationChild result = new IotRelationChild();
			
			
			boolean done = false;
			String elementName = null;
			int eventType = 0;
			
			IotDevice.Provider devProvider = new IotDevice.Provider();
			
			while (!done) {
				eventType = parser.next();
				elementName = parser.getName();

				if (eventType == XmlPullParser.START_TAG) {
					
					if (elementName.equals("device")) {
						IotDevice dev = (IotDevice) devProvider.parseExtension(parser);
						result.addDevice(dev);
					}
					
				}
				else if (eventType == XmlPullParser.END_TAG) {
					// Stops at the first end tag named child; end tags with other names are passed
					// over.
					if (parser.getName().equals(result.getElementName())) {
						done = true;
					}
				}
			}
			
			return result;
		}
	}
}
