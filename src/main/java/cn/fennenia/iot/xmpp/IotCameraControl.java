/*
 * Represents a camera element. Three text children (protocol, url, state) are always written;
 * sound, record, talk, reboot and buffertime are optional children, as are the nested PTZ, focal,
 * track, parkaction and ptzsel extensions. toXML emits them in a fixed order, skipping unset
 * flags, null nested objects and a zero buffertime. Provider accepts the children in any order,
 * sets flags and values, and hands each nested element to that type's own provider.
 */
package cn.fennenia.iot.xmpp;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * Camera 控制扩展
 */
public class IotCameraControl extends IIotDeviceControl {
	/**
	 * These are the names of the three text children the provider matches. toXML writes the same
	 * names as literals, so a rename must change both places.
	 */
	public final static String PROTOCOL = "protocol"; 
	public final static String URL = "url";
	public final static String STATE = "state";
	public final static String ELEMENT_NAME = "camera";
	private String protocol;
	private String url;
	private String state;
	/**
	 * These flags decide whether the sound, record, talk and reboot children are written. For
	 * sound and record, the matching val field carries the number.
	 */
	private boolean hasTalk=false;
	private boolean hasSound=false;
	private boolean hasRecord=false;
	private boolean hasReboot=false;
	
	/**
	 * soundval and recordval are output only when their flag is set, so setting a value alone
	 * changes nothing in the XML.
	 */
	private int soundval;
	private int recordval;
	/**
	 * Zero means absent here: toXML omits buffertime when it is 0, so a parsed 0 is not written
	 * back.
	 */
	private int buffertime;
	
	/**
	 * A null nested object means that child is left out of the XML.
	 */
	private IotCameraFocal focal;
	private IotCameraPTZ ptz;
	private IotCameraTrack track;
	private IotCameraParkaction parkaction;
	private IotCameraPTZSEL ptzsel;
	
	
	
	public int getBuffertime() {
		return buffertime;
	}

	public void setBuffertime(int buffertime) {
		this.buffertime = buffertime;
	}

	public int getSoundval() {
		return soundval;
	}

	public void setSoundval(int soundval) {
		this.soundval = soundval;
	}

	public int getRecordval() {
		return recordval;
	}

	public void setRecordval(int recordval) {
		this.recordval = recordval;
	}

	public String getProtocol() {
		return protocol;
	}
	
	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}
	
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public boolean getTalk() {
		return hasTalk;
	}
	
	public void setTalk(boolean state) {
		this.hasTalk = state;
	}	
	
	public boolean getSound() {
		return hasSound;
	}
	
	public void setSound(boolean state) {
		this.hasSound = state;
	}	
	
	public boolean getRecord() {
		return hasRecord;
	}
	
	public void setRecord(boolean state) {
		this.hasRecord = state;
	}	
	
	public boolean getReboot() {
		return hasReboot;
	}
	
	public void setReboot(boolean state) {
		this.hasReboot = state;
	}	
	
	public IotCameraFocal getFocal() {
		return focal;
	}
	
	public void setFocal(IotCameraFocal focal) {
		this.focal = focal;
	}	
	
	public IotCameraPTZ getPtz() {
		return ptz;
	}
	
	public void setPtz(IotCameraPTZ ptz) {
		this.ptz = ptz;
	}	
	
	public IotCameraTrack getTrack() {
		return track;
	}
	
	public void setTrack(IotCameraTrack track) {
		this.track = track;
	}	
	
	public IotCameraParkaction getParkaction() {
		return parkaction;
	}
	
	public void setParkaction(IotCameraParkaction parkaction) {
		this.parkaction = parkaction;
	}

	public IotCameraPTZSEL getPtzsel() {
		return ptzsel;
	}

	public void setPtzsel(IotCameraPTZSEL ptzsel) {
		this.ptzsel = ptzsel;
	}	
	
	@Override
	public String getElementName() {
		return ELEMENT_NAME;
	}
	@Override
	public String getNamespace() {
		return "";
	}	
	@Override
	public String toXML() {
		StringBuilder buf = new StringBuilder();
		// protocol, url and state have no null check and are always appended, unlike the optional
		// children below.
		buf.append("<").append(ELEMENT_NAME).append(">");
		buf.append("<protocol>").append(StringUtils.escapeForXML(protocol)).append("</protocol>");
		buf.append("<url>").append(StringUtils.escapeForXML(url)).append("</url>");
		buf.append("<state>").append(StringUtils.escapeForXML(state)).append("</state>");
		// A set flag with value 0 still writes <sound>0</sound>.
		if(hasSound)
			buf.append("<sound>").append(soundval).append("</sound>");
		if(hasRecord)
			buf.append("<record>").append(recordval).append("</record>");
		if(ptz!=null)
			buf.append(ptz.toXML());		
		if(focal!=null)
			buf.append(focal.toXML());
		if(track!=null)
			buf.append(track.toXML());
		if(parkaction!=null)
			buf.append(parkaction.toXML());
		if(ptzsel!=null)
			buf.append(ptzsel.toXML());
		// talk and reboot carry no content; their presence alone is the signal.
		if(hasTalk)
			buf.append("<talk></talk>");
		if(hasReboot)
			buf.append("<reboot></reboot>");
		// For example, buffertime 3 gives <buffertime>3</buffertime>, while 0 gives nothing.
		if(buffertime!=0)
			buf.append("<buffertime>").append(buffertime).append("</buffertime>");
		
		buf.append("</").append(getElementName()).append(">");
		return buf.toString();
	}
	
	
	
	public static class Provider implements PacketExtensionProvider {
		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
			// Any field whose child is absent from the XML keeps its default: null strings, false
			// flags, zero numbers and null nested objects.
			IotCameraControl result = new IotCameraControl();			
			
            boolean done = false;
            // One provider per nested type is created on each call and used for every matching
            // child.
            PacketExtensionProvider ptzProvider = new IotCameraPTZ.Provider();
            PacketExtensionProvider focalProvider = new IotCameraFocal.Provider();
            PacketExtensionProvider trackProvider = new IotCameraTrack.Provider();
            PacketExtensionProvider parkactionProvider = new IotCameraParkaction.Provider();
            PacketExtensionProvider ptzselProvider = new IotCameraPTZSEL.Provider();
            while (!done) {
                int eventType = parser.next();
                String elementName = parser.getName();
                // Children may arrive in any order. Unknown ones are ignored, and a repeated child
                // overwrites the earlier value.
                if (eventType == XmlPullParser.START_TAG) {
                	if (elementName.equals(PROTOCOL)) {
                		String temp = parser.nextText();
                		result.setProtocol(temp);
                    } else if (elementName.equals(URL)) {
                    	String temp = parser.nextText();
                		result.setUrl(temp);
                    }  else if (elementName.equals(STATE)) {
                    	String temp = parser.nextText();
                		result.setState(temp);
                    }else if(elementName.equals("buffertime")){
                    	// buffertime, sound and record must hold an integer string. Otherwise
                    	// Integer.valueOf throws NumberFormatException and the whole parse fails.
                    	result.setBuffertime(Integer.valueOf(parser.nextText()));
                    }else if(elementName.equals("talk")){                		
                		// talk and reboot are flagged without reading their text. Their end tags
                		// then reach the end-tag check but are not named camera, so the loop goes
                		// on.
                		result.setTalk(true);
                    }else if(elementName.equals("sound")){                		
                		// The flag is set first; then nextText reads the number and leaves the
                		// parser on </sound>.
                		result.setSound(true);
                		result.setSoundval(Integer.valueOf(parser.nextText()));
                    }else if(elementName.equals("record")){                		
                		result.setRecord(true);
                		result.setRecordval(Integer.valueOf(parser.nextText()));
                    }else if(elementName.equals("reboot")){                		
                		result.setReboot(true);
                    }else if(elementName.equals("parkaction")){                		
                    	// Each nested provider receives the parser on the child's start tag and
                    	// builds the nested object.
                    	IotCameraParkaction parkaction = (IotCameraParkaction) parkactionProvider.parseExtension(parser);
                		result.setParkaction(parkaction);
                    }else if(elementName.equals("ptz")){                		
                    	IotCameraPTZ ptz = (IotCameraPTZ) ptzProvider.parseExtension(parser);
                		result.setPtz(ptz);
                    }else if(elementName.equals("focal")){                		
                    	IotCameraFocal focal = (IotCameraFocal) focalProvider.parseExtension(parser);
                		result.setFocal(focal);
                    }else if(elementName.equals("track")){                		
                    	IotCameraTrack track = (IotCameraTrack) trackProvider.parseExtension(parser);
                		result.setTrack(track);
                    }else if(elementName.equals("ptzsel")){                		
                    	IotCameraPTZSEL ptzsel = (IotCameraPTZSEL) ptzselProvider.parseExtension(parser);
                		result.setPtzsel(ptzsel);
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    // Only an end tag named camera stops the loop.
                    if (parser.getName().equals(result.getElementName())) {
                        done = true;
                    }
                }
            }
			return result;
		}
	}

}
