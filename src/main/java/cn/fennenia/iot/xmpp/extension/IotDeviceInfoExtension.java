/*
 * Serializes the inherited device field as a gsiot IQ child element in the device#info namespace;
 * getDevice exposes the same field the XML is built from.
 */
package cn.fennenia.iot.xmpp.extension;

import cn.fennenia.iot.xmpp.IotDevice;

public class IotDeviceInfoExtension extends IotExtension {
    public static final String NAMESPACE="http://www.gswww.cn/protocol/device#info";

    public IotDevice getDevice(){
		return device;
	}

    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<").append(ELEMENT_NAME).append(" xmlns=\"").append(NAMESPACE).append("\"");
        // node is added only when it is present and non-empty.
        if(getNode()!=null && !getNode().equals("")){
            buf.append(" node=\""+getNode()+"\"");
        }
        buf.append(">");

        // Nothing is written inside the element until setDevice has been called with a device.
        if(device!=null)
            buf.append(device.toXML());

        buf.append("</").append(ELEMENT_NAME).append(">");
        return buf.toString();
    }
}
