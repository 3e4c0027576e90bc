/*
 * Control extension for an RS485 device: an integer device_id attribute plus a list of
 * IotDeviceAddress children. The Provider reads device_id from the start tag, hands each <address>
 * child to IotDeviceAddress.Provider, and stops on the rs485device end tag. toXML rebuilds the
 * same shape from a snapshot of the list. The address list is guarded by its own lock, so adding
 * and reading may happen on different threads.
 */
package cn.fennenia.iot.xmpp;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * RS485 设备控制：<rs485device device_id="N"> 下带若干 <address> 子节点。
 */
public class IotRS485DeviceControl extends IIotDeviceControl {
	public final static String ELEMENT_NAME = "rs485device";

	/**
	 * Zero when device_id is absent or empty.
	 */
	private int deviceId;
	/**
	 * getDeviceAddressesList 返回副本，调用方遍历时无需持锁。
	 */
	private final List<IotDeviceAddress> addresses = new ArrayList<IotDeviceAddress>();

	public IotRS485DeviceControl() {
		super();
	}

	public void addDeviceAddress(IotDeviceAddress deviceAddress) {
		// Every access to the list locks on the list itself.
		synchronized (addresses) {
			addresses.add(deviceAddress);
		}
	}

	public List<IotDeviceAddress> getDeviceAddressesList() {
		synchronized (addresses) {
			// The copy is made under the lock, so later adds do not affect a caller already
			// holding the returned list.
			return new ArrayList<IotDeviceAddress>(addresses);
		}
	}

	public int getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(int deviceId) {
		this.deviceId = deviceId;
	}

	@Override
	public String getElementName() {
		return ELEMENT_NAME;
	}

	@Override
	public String toXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<").append(getElementName());
		// For device 3 with two addresses, the output is <rs485device device_id="3">, then both
		// address elements, then the closing tag. With no addresses, the element is empty.
		buf.append(" device_id=\"" + deviceId + "\">");
		for (IotDeviceAddress address : getDeviceAddressesList())
			buf.append(address.toXML());
		buf.append("</").append(getElementName()).append(">");
		return buf.toString();
	}

	public static class Provider implements PacketExtensionProvider {
		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
			IotRS485DeviceControl result = new IotRS485DeviceControl();
			// device_id 缺省或为空时记为 0
			String device_id = parser.getAttributeValue("", "device_id");
			// A non-numeric device_id throws NumberFormatException.
			if (device_id != null && !device_id.equals(""))
				result.setDeviceId(Integer.valueOf(device_id));

			boolean done = false;
			// One provider instance serves every address child.
			PacketExtensionProvider deviceAddressProvider = new IotDeviceAddress.Provider();
			while (!done) {
				int eventType = parser.next();
				// getName is null on text events, but it is only compared on start and end tags,
				// so that null is never dereferenced.
				String elementName = parser.getName();
				if (eventType == XmlPullParser.START_TAG) {
					// Start tags other than address are passed over without being parsed.
					if (elementName.equals("address")) {
						IotDeviceAddress address = (IotDeviceAddress) deviceAddressProvider.parseExtension(parser);
						result.addDeviceAddress(address);
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					// 到 rs485device 结束标签为止
					if (elementName.equals(result.getElementName())) {
						done = true;
					}
				}
			}
			return result;
		}
	}
}
