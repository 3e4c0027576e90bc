/*
 * Extends IotDevice with two view flags, whether the device is checked and whether it is new, each
 * with a plain getter and setter.
 */
package cn.fennenia.iot.system;

import cn.fennenia.iot.xmpp.IotDevice;

public class IotViewDevice extends IotDevice {
	private boolean checked;
	private boolean isnew;

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public boolean isIsnew() {
		return isnew;
	}

	public void setIsnew(boolean isnew) {
		this.isnew = isnew;
	}


}
