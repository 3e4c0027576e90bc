/*
 * Carries RF device control data as an rfdevice XML element, with numeric settings and a serial
 * string as attributes and a list of IotDeviceAddress children. toXML writes the attributes and
 * then each address's own XML, and the nested Provider reads the same attribute names back, so the
 * two sides must agree on them. The Provider passes each address start tag to
 * IotDeviceAddress.Provider. The address list is locked on itself, so adds, copies and
 * serialization do not interleave.
 */
package cn.fennenia.iot.xmpp;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

public class IotRFDeviceControl extends IIotDeviceControl {
	public static final String ELEMENT_NAME = "rfdevice";

	private int command;
	private String sn;
	private int proId;
	private int passCode;
	private int addrCount;
	private int addrType;
	/**
	 * Every method that touches the list uses it as its own lock; it is final, so the monitor
	 * never changes.
	 */
	private final List<IotDeviceAddress> addresses = new ArrayList<IotDeviceAddress>();
	
	public void addDeviceAddress(IotDeviceAddress adres)
	{
		synchronized (addresses) {
			addresses.add(adres);
		}		
	}
	public void addDeviceAddresses(List<IotDeviceAddress> adreses)
	{
		// This holds this object's lock for the whole loop, so other threads cannot interleave
		// between adds.
		synchronized (addresses) {
			// addDeviceAddress takes the same lock again, and Java monitors are reentrant, so this
			// nested lock does not block.
			for(IotDeviceAddress d : adreses)
				addDeviceAddress(d);
		}		
	}
	
	public List<IotDeviceAddress> getDeviceAddressesList()
	{
		synchronized (addresses) {
			// The copy is made under the lock, so callers can iterate it while other threads keep
			// adding.
			return new ArrayList<IotDeviceAddress>(addresses);
		}
	}
	
	public int getCommand() {
		return command;
	}
	public void setCommand(int command) {
		this.command = command;
	}
	public String getSn() {
		return sn;
	}
	public void setSn(String sn) {
		this.sn = sn;
	}
	public int getProId() {
		return proId;
	}
	public void setProId(int proId) {
		this.proId = proId;
	}
	public int getPassCode() {
		return passCode;
	}
	public void setPassCode(int passCode) {
		this.passCode = passCode;
	}	
	public int getAddrCount() {
		return addrCount;
	}
	public void setAddrCount(int addrCount) {
		this.addrCount = addrCount;
	}	
	public int getAddrType() {
		return addrType;
	}
	public void setAddrType(int addrType) {
		this.addrType = addrType;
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
		buf.append("<").append(getElementName());
		
		// Attributes are single-quoted, and sn is the only string among them, so it is the only
		// one escaped; a null sn comes out as the text null because string concatenation renders
		// null that way.
		buf.append(" command='" + command + "' sn='" + escapeAttribute(sn) + "' pro_id='" + proId + "' pass_code='" + passCode + "' addr_count='" + addrCount + "' addr_type='" + addrType +"'>");
		
		synchronized (addresses) {
			if(addresses.size() > 0)
			{
				for(IotDeviceAddress a : addresses)
					buf.append(a.toXML());		
			}
		}
		
		buf.append("</").append(getElementName()).append(">");
		return buf.toString();
	}
	/**
	 * Runs escapeForXML and then replaces any apostrophe it left, because a raw apostrophe would
	 * end the single-quoted attribute.
	 */
	private static String escapeAttribute(String value) {
		if (value == null) {
			return null;
		}
		return StringUtils.escapeForXML(value).replace("'", "&apos;");
	}
	public static class Provider implements PacketExtensionProvider {
		@Override
		public PacketExtension parseExtension(XmlPullParser parser)
				throws Exception {
			IotRFDeviceControl result = new IotRFDeviceControl();
			
		    // Integer.valueOf throws NumberFormatException when an attribute is missing or not a
		    // number, which ends parsing of the whole extension.
		    int command = Integer.valueOf( parser.getAttributeValue("", "command") );
			String sn = parser.getAttributeValue("", "sn");
			int proId = Integer.valueOf( parser.getAttributeValue("", "pro_id") );
			int passCode = Integer.valueOf( parser.getAttributeValue("", "pass_code") );
			// addr_count is stored as sent and is not checked against how many address elements
			// follow.
			int addrCount = Integer.valueOf( parser.getAttributeValue("", "addr_count") );
			int addrType = Integer.valueOf( parser.getAttributeValue("", "addr_type") );
			
			result.setCommand(command);
			result.setSn(sn);
			result.setProId(proId);
			result.setPassCode(passCode);
			result.setAddrCount(addrCount);
			result.setAddrType(addrType);
			
			boolean done = false;
			String elementName = null;
			int eventType = 0;
			
			List<IotDeviceAddress> addresses = new ArrayList<IotDeviceAddress>();
			IotDeviceAddress address = null;
			IotDeviceAddress.Provider deviceAddressProvider
						= new IotDeviceAddress.Provider();
			
			// Reads events until the closing rfdevice tag; address start tags go to the address
			// provider with the parser on that tag, and other elements are passed over.
			while (!done) {
				eventType = parser.next();
				elementName = parser.getName();

				if (eventType == XmlPullParser.START_TAG) {
					if (elementName.equals("address")) {
						address = (IotDeviceAddress) deviceAddressProvider.parseExtension(parser);
						addresses.add(address);
					}
				}
				else if (eventType == XmlPullParser.END_TAG) {
					if (parser.getName().equals(result.getElementName())) {
						done = true;
					}
				}
			}
			
			if(addresses.size() > 0)
			{
				result.addDeviceAddresses(addresses);
			}
			
			return result;
		}
	}
}
