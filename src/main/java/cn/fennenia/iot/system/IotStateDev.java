/*
 * Extends IotDev with one settable display name.
 */
package cn.fennenia.iot.system;

import cn.fennenia.iot.xmpp.IotDev;

/**
 * 状态列表中的设备：IotDev（id/type/st）加上显示名称
 */
public class IotStateDev extends IotDev {
	private String name;

	public IotStateDev() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
