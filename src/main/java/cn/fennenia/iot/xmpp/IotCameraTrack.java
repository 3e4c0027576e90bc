/*
 * Packet extension for <track>, whose <enable> child holds a boolean as text. The Provider scans
 * forward to the track end tag, reading every enable child it meets, and toXML writes the boolean
 * back as "true" or "false".
 */
package cn.fennenia.iot.xmpp;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * 摄像头自动跟踪：<track><enable>true</enable></track>，与发出的 track 控制命令同形。
 */
public class IotCameraTrack implements PacketExtension {
	public static final String ELEMENT_NAME = "track";

	/**
	 * False unless an enable child with "true" or "1" is read.
	 */
	private boolean enable;

	public boolean getEnable() {
		return enable;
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
		return "<" + ELEMENT_NAME + "><enable>" + enable + "</enable></" + ELEMENT_NAME + ">";
	}

	/**
	 * enable 文本为 "true" 或 "1" 时为开启；读到 track 结束标签为止。
	 */
	public static class Provider implements PacketExtensionProvider {
		@Override
		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
			IotCameraTrack result = new IotCameraTrack();
			boolean done = false;
			while (!done) {
				int eventType = parser.next();
				if (eventType == XmlPullParser.START_TAG) {
					if (parser.getName().equals("enable")) {
						// nextText leaves the parser on the enable end tag, so the loop resumes
						// after it. If several enable children appear, the last one wins.
						String enable = parser.nextText();
						// Matching is exact, so "TRUE", " true" or "yes" all count as off.
						result.enable = "true".equals(enable) || "1".equals(enable);
					}
				} else if (eventType == XmlPullParser.END_TAG && parser.getName().equals(ELEMENT_NAME)) {
					done = true;
				}
			}
			return result;
		}
	}
}
