/*
 * Base IQ type for the gsiot protocol. It holds the state the extensions share (device id,
 * version, node, one device and a device list) and returns null as its child XML, so each subclass
 * supplies the element for its own namespace.
 */
package cn.fennenia.iot.xmpp.extension;

import cn.fennenia.iot.xmpp.IotDevice;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;

public class IotExtension extends IQ {
	public static final String ELEMENT_NAME = "gsiot";

	protected int deviceId;
	protected String ver;
	private String node;
	protected IotDevice device;
	/**
	 * Final, and guarded by its own monitor in addDevice; subclasses read it when writing XML.
	 */
	protected final List<IotDevice> devices = new ArrayList<IotDevice>();

	public String getVer() {
		return ver;
	}

	public void setVer(String ver) {
		this.ver = ver;
	}

	public int getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(int deviceId) {
		this.deviceId = deviceId;
	}

	public void addDevice(IotDevice device) {
		synchronized (devices) {
			devices.add(device);
		}
	}

	/**
	 * Each device is added through addDevice, which takes the list's lock once per element.
	 */
	public void addDevices(List<IotDevice> devices) {
		synchronized (devices) {
			for (IotDevice device : devices) {
				addDevice(device);
			}
		}
	}
	
	public void setDevice(IotDevice device) {
		this.device = device;
	}
	
	public String getNode() {
		return node;
	}

	public void setNode(String node) {
		this.node = node;
	}

	// Subclasses build the gsiot child element
	@Override
	public String getChildElementXML() {
		return null;
	}
}
