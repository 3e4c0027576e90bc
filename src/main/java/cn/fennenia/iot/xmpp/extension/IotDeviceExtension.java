/*
 * Builds a gsiot IQ child element in the iot namespace that can carry several devices. Every
 * device in the inherited shared list is written first, then the single device from setdevice.
 */
package cn.fennenia.iot.xmpp.extension;

import cn.fennenia.iot.xmpp.IotDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * 查询设备信息
 */
public class IotDeviceExtension extends IotExtension {
	public static final String NAMESPACE = "http://www.gswww.cn/protocol/iot";

	private IotDevice _device;

	/**
	 * Returns a copy taken while holding the list's lock, so later additions do not show up in it.
	 */
	public List<IotDevice> getDeviceAddressesList() {
		synchronized (devices) {
			return new ArrayList<IotDevice>(devices);
		}
	}
	
	public List<IotDevice> getDevices() {
		return devices;
	}

	/**
	 * Sets _device, which getChildElementXML writes; the inherited setDevice sets a different
	 * field that this class does not serialize.
	 */
	public void setdevice(IotDevice device) {
		this._device = device;
	}

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<").append(ELEMENT_NAME);
		buf.append(" xmlns=\"").append(NAMESPACE).append("\"");
		if (getNode() != null && !getNode().equals("")) {
			buf.append(" node=\"" + getNode() + "\"");
		}
		buf.append(">");

		if (devices.size() > 0)
			for (IotDevice device : devices) {
				buf.append(device.toXML());
			}

		if (_device != null)
			buf.append(_device.toXML());

		buf.append("</").append(ELEMENT_NAME).append(">");
		return buf.toString();
	}
}
