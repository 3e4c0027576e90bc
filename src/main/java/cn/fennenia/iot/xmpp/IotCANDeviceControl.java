/*
 * Describes a CAN device command as a candevice element. It has integer attributes for device,
 * protocol id, address count and command, two string attributes, and a list of IotDeviceAddress
 * children. toXML writes the attributes and then each address's own XML. Provider parses the
 * attributes, hands each address child to IotDeviceAddress.Provider and adds the collected list at
 * the end. Every access to the address list is synchronized on the list itself.
 */
package cn.fennenia.iot.xmpp;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

public class IotCANDeviceControl extends IIotDeviceControl {
	public final static String ELEMENT_NAME = "candevice";
	
	private int deviceId;
	private int command;
	private int proId;
	/**
	 * This value is stored and written exactly as given; nothing ties it to the number of entries
	 * in addresses.
	 */
	private int addrCount;
	private String protocol;
	private String var;
	
	
	/**
	 * This final list is the lock for every read and write. getDeviceAddressesList hands out a
	 * copy, so callers never iterate the live list.
	 */
	private final List<IotDeviceAddress> addresses = new ArrayList<IotDeviceAddress>(); 
	public IotCANDeviceControl() {
		super();
	}	
	public void addDeviceAddress(IotDeviceAddress deviceAddress){
		synchronized (addresses){
			addresses.add(deviceAddress);
		}
	}
	public void addDeviceAddresses(List<IotDeviceAddress> addresses){
		// Holding the lock across the whole loop makes the batch appear all at once to other
		// synchronized readers. The nested lock taken in addDeviceAddress is reentrant, so it does
		// not block.
		synchronized (this.addresses){
			for(IotDeviceAddress address : addresses)
				addDeviceAddress(address);
		}
	}
	public List<IotDeviceAddress> getDeviceAddressesList(){
		synchronized (addresses){
			return new ArrayList<IotDeviceAddress>(addresses);
		}
	}
	public void setProId(int proId){
		this.proId = proId;
	}
	public int getAddrCount() {
		return addrCount;
	}
	public void setAddrCount(int addrCount) {
		this.addrCount = addrCount;
	}
	public String getProtocol() {
		return protocol;
	}
	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}
	public String getVar() {
		return var;
	}
	public void setVar(String var) {
		this.var = var;
	}
	
	public String getElementName() {
		return ELEMENT_NAME;
	}
	public String getNamespace() {
		return "";
	}
	public int getDeviceId() {
		return deviceId;
	}
	public void setDeviceId(int deviceId) {
		this.deviceId = deviceId;
	}
	public int getCommand() {
		return command;
	}
	public void setCommand(int command) {
		this.command = command;
	}
	public int getProId(){
		return proId;
	}	
	@Override
	public String toXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<").append(getElementName());
		buf.append(" device_id=\""+deviceId+"\"");
		buf.append(" pro_id=\""+proId+"\"");
		buf.append(" addr_count=\""+addrCount+"\"");
		buf.append(" command=\""+command+"\"");
		// The numeric attributes are written as plain decimals; only protocol and var go through
		// escapeForXML.
		buf.append(" protocol=\""+StringUtils.escapeForXML(protocol)+"\"");
		buf.append(" var=\""+StringUtils.escapeForXML(var)+"\">");
		
		// Holding the lock while iterating keeps a concurrent add from raising
		// ConcurrentModificationException partway through the loop.
		synchronized (addresses){
			if(addresses.size()>0){
				for(IotDeviceAddress address : addresses)
					buf.append(address.toXML());
			}
		}
		
		buf.append("</").append(getElementName()).append(">");
		return buf.toString();
	}	
	
	
	
	public static class Provider implements PacketExtensionProvider {
		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
			IotCANDeviceControl result = new IotCANDeviceControl();
			
		//----------处理属性		
			// 获取xml 属性值
			int device_id = Integer.valueOf(parser.getAttributeValue("", "device_id"));
			// These integer attributes are required, and device_id above is handled the same way.
			// A missing one passes null to Integer.valueOf, which throws NumberFormatException and
			// aborts the whole parse.
			int command = Integer.valueOf(parser.getAttributeValue("", "command"));
			int pro_id = Integer.valueOf(parser.getAttributeValue("", "pro_id")); 	
			int addr_count = Integer.valueOf(parser.getAttributeValue("", "addr_count"));				
			String protocol = parser.getAttributeValue("", "protocol");
			String var = parser.getAttributeValue("", "var");
		
			result.setDeviceId(device_id);
			result.setCommand(command);		
			result.setProId(pro_id);
			result.setAddrCount(addr_count);			
			result.setProtocol(protocol);
			result.setVar(var);
			
			ArrayList<IotDeviceAddress> addresses = new ArrayList<IotDeviceAddress>();
		//-----------处理节点	
            boolean done = false;
            // A single address provider is created once and reused for every address child.
            PacketExtensionProvider deviceAddressProvider = new IotDeviceAddress.Provider();
            while (!done) {
                int eventType = parser.next();
                String elementName = parser.getName();
                if (eventType == XmlPullParser.START_TAG) {
                    if (elementName.equals("address")) {
                    	// The address provider receives the parser while it sits on the address
                    	// start tag.
                    	IotDeviceAddress address = (IotDeviceAddress) deviceAddressProvider.parseExtension(parser);
                    	addresses.add(address);
                    } 
                } else if (eventType == XmlPullParser.END_TAG) {
                    // Only the candevice end tag stops the loop; any other end tag is passed over.
                    if (parser.getName().equals(result.getElementName())) {
                        done = true;
                    }
                }
            }
			// Addresses are added in one batch after parsing, so a candevice with no address
			// children yields an empty list.
			if(addresses.size()>0)
				result.addDeviceAddresses(addresses);
			return result;
		}
	}

}
