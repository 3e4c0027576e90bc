/*
 * Abstract base for device-control packet extensions that fixes their namespace as empty.
 */
package cn.fennenia.iot.xmpp;

import org.jivesoftware.smack.packet.PacketExtension;

/**
 * 设备控制器接口
 * 传感器，继电器，摄像头等控制
 * 走XMPP
 *
 */
public abstract class IIotDeviceControl implements PacketExtension{
	
	public  String getNamespace() {
		return "";
	}
}
