/*
 * Keeps the preset entries of a presetlist element in order. toXML writes each entry's own XML
 * between presetlist tags, and the Provider rebuilds the list by passing each preset start tag to
 * the IotPreset provider.
 */
package cn.fennenia.iot.xmpp;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * 预置点列表
 */
public class IotPresetlist implements PacketExtension {
    
	public static final String ELEMENT_NAME = "presetlist";

	private List<IotPreset> presetlist;
	
	public IotPresetlist() {
		presetlist = new ArrayList<IotPreset>();
	}
	
	/**
	 * Returns the live list, so adding to it has the same effect as addPreset.
	 */
	public List<IotPreset> presets() {
		return presetlist;
	}

	public void addPreset(IotPreset preset) {
		presetlist.add(preset);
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
		for (IotPreset dev : presetlist) {
			buf.append(dev.toXML());
		}
		buf.append("</").append(ELEMENT_NAME).append(">");
		return buf.toString();
	}
	
    public static class Provider implements PacketExtensionProvider {

        /**
         * Expects the parser on the presetlist start tag and reads until the matching end tag.
         * Elements other than preset are ignored, and how far each preset is consumed is left to
         * its provider.
         */
        public PacketExtension parseExtension(XmlPullParser parser)
                throws Exception {
        	IotPresetlist result = new IotPresetlist();
        	
        	PacketExtensionProvider presetProvider = new IotPreset.Provider();
        	IotPreset preset;
        	
            boolean done = false;
            while (!done) {
                int eventType = parser.next();
                String tag = parser.getName();
                if (eventType == XmlPullParser.START_TAG) {
                    if (tag.equals("preset")) {
                    	preset = (IotPreset) presetProvider.parseExtension(parser);
                    	result.addPreset(preset);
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
