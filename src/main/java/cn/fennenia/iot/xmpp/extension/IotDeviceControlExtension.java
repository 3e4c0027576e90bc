/*
 * Writes the base-class device field inside a gsiot IQ child element in the device#control
 * namespace; the device is set through the inherited setDevice.
 */
package cn.fennenia.iot.xmpp.extension;

import cn.fennenia.iot.xmpp.IotDevice;

public class IotDeviceControlExtension extends IotExtension {
    public static final String NAMESPACE="http://www.gswww.cn/protocol/device#control";

	public IotDevice getDevice(){
		return device;
	}

    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<").append(ELEMENT_NAME).append(" xmlns=\"").append(NAMESPACE).append("\"");
        // Unlike most extensions here, the node attribute is written whatever getNode returns.
        buf.append(" node=\"" + getNode() + "\">");

        if (device != null)
            buf.append(device.toXML());

        buf.append("</").append(ELEMENT_NAME).append(">");
        return buf.toString();
    }
}
