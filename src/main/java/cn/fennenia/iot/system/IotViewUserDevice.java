/*
 * Adds a settable display name to IotUserDevice so a permission entry can carry its own label.
 */
package cn.fennenia.iot.system;

import cn.fennenia.iot.xmpp.IotUserDevice;

/**
 * 权限列表中的设备：IotUserDevice（id/type/authority）加上显示名称
 */
public class IotViewUserDevice extends IotUserDevice {
	private String name;

	public IotViewUserDevice() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
