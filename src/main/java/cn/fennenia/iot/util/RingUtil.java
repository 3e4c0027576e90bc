/*
 * Converts between three forms of an alarm tone: localized display names from string resources,
 * short tone codes, and raw audio resource IDs. It also picks a default tone and a danger flag
 * from keywords in a device or event name. getRingCode returns a code prefixed with "/s:", while
 * getRingResID and getRingName take the bare code, so the prefix has to be stripped before
 * converting back. When nothing matches, each method falls back in its own way: the system tone
 * name, an empty string, or 0.
 */
package cn.fennenia.iot.util;

import android.content.Context;
import android.content.res.Resources;

import cn.fennenia.iot.R;
import cn.fennenia.iot.model.Device;

public class RingUtil {
	/**
	 * 获取事件默认铃声
	 */
	public static String getDefultRing(Device device, Context context) {
		// Picks a default tone name by substring tests on the device name, in the order door,
		// window, smoke, gas, help, and the first hit wins. A name containing both "门" and "窗"
		// therefore gets the door tone. Example: "厨房烟雾探测器" contains "烟" and yields the ringSmoke
		// string; a name matching nothing yields ringSystem.
		String ring = "";
		if (device != null) {
			String nodeType = device.getName();
			// Tested before any contains call, since calling contains on a null name would throw.
			if (nodeType == null) {
				ring = context.getResources().getString(R.string.ringSystem);
			} else if (nodeType.contains("门")) {
				ring = context.getResources().getString(R.string.ringDoor);
			} else if (nodeType.contains("窗")) {
				ring = context.getResources().getString(R.string.ringWindow);
			} else if (nodeType.contains("烟")) {
				ring = context.getResources().getString(R.string.ringSmoke);
			} else if (nodeType.contains("可燃气")||nodeType.contains("煤气")
					||nodeType.contains("天燃气")||nodeType.contains("沼气")) {
				// Any one of the four gas keywords selects the same ringLel tone.
				ring = context.getResources().getString(R.string.ringLel);
			} else if (nodeType.contains("求助")) {
				ring = context.getResources().getString(R.string.ringLocalHelp);
			}else {
				ring = context.getResources().getString(R.string.ringSystem);
			}
		}else {
			// A null device gets the system tone, so this method never returns the initial empty
			// string.
			ring = context.getResources().getString(R.string.ringSystem);
		}
		return ring;
	}
	
	/**
	 * 获取铃声代码
	 */
	public static String getRingCode(String ringName,Context context) {
		// Compares ringName with the strings the resources return for the current locale, so only
		// an exact display name matches. A null ringName throws at the first equals. A name that
		// matches nothing, including the ringSystem name, leaves the result as "". Example: the
		// ringOne string gives "/s:107".
		String ringCode ="";
		Resources resources = context.getResources();
		if (ringName.equals(resources.getString(R.string.ringOne))) {
			// The eleven numbered tones take codes 107 to 117; event tones use lowercase words
			// instead.
			ringCode = "/s:107";
		}else if (ringName.equals(resources.getString(R.string.ringTwo))) {
			ringCode = "/s:108";
		}else if (ringName.equals(resources.getString(R.string.ringThree))) {
			ringCode = "/s:109";
		}else if (ringName.equals(resources.getString(R.string.ringFour))) {
			ringCode = "/s:110";
		}else if (ringName.equals(resources.getString(R.string.ringFive))) {
			ringCode = "/s:111";
		}else if (ringName.equals(resources.getString(R.string.ringSix))) {
			ringCode = "/s:112";
		}else if (ringName.equals(resources.getString(R.string.ringSeven))) {
			ringCode = "/s:113";
		}else if (ringName.equals(resources.getString(R.string.ringEight))) {
			ringCode = "/s:114";
		}else if (ringName.equals(resources.getString(R.string.ringNine))) {
			ringCode = "/s:115";
		}else if (ringName.equals(resources.getString(R.string.ringTen))) {
			ringCode = "/s:116";
		}else if (ringName.equals(resources.getString(R.string.ringEleven))) {
			ringCode = "/s:117";
		}else if (ringName.equals(resources.getString(R.string.ringDoor))) {
			ringCode = "/s:door";
		}else if (ringName.equals(resources.getString(R.string.ringWindow))) {
			ringCode = "/s:window";
		}else if (ringName.equals(resources.getString(R.string.ringSmoke))) {
			ringCode = "/s:smoke";
		}else if (ringName.equals(resources.getString(R.string.ringLel))) {
			ringCode = "/s:lel";
		}else if (ringName.equals(resources.getString(R.string.ringLocalHelp))) {
			ringCode = "/s:localhelp";
		}else if (ringName.equals(resources.getString(R.string.ringLocationAndHelp))) {
			ringCode = "/s:locationandhelp";
		}else if (ringName.equals(resources.getString(R.string.ringTemperatureHot))) {
			ringCode = "/s:temperaturehot";
		}else if (ringName.equals(resources.getString(R.string.ringHumidityMoisture))) {
			ringCode = "/s:humiditymoisture";
		}else if (ringName.equals(resources.getString(R.string.ringHumidityDry))) {
			ringCode = "/s:humiditydry";
		}else if (ringName.equals(resources.getString(R.string.ringHchoLight))) {
			ringCode = "/s:hcholight";
		}else if (ringName.equals(resources.getString(R.string.ringHchoModerate))) {
			ringCode = "/s:hchomoderate";
		}else if (ringName.equals(resources.getString(R.string.ringHchoSerious))) {
			ringCode = "/s:hchoserious";
		}else if (ringName.equals(resources.getString(R.string.ringPm25Light))) {
			ringCode = "/s:pm25light";
		}else if (ringName.equals(resources.getString(R.string.ringPm25Moderate))) {
			ringCode = "/s:pm25moderate";
		}else if (ringName.equals(resources.getString(R.string.ringPm25Serious))) {
			ringCode = "/s:pm25serious";
		}else if (ringName.equals(resources.getString(R.string.ringCo2light))) {
			ringCode = "/s:co2light";
		}else if (ringName.equals(resources.getString(R.string.ringCo2moderate))) {
			ringCode = "/s:co2moderate";
		}else if (ringName.equals(resources.getString(R.string.ringCo2serious))) {
			ringCode = "/s:co2serious";
		}
		return ringCode;
	}
	
	/**
	 * 获取铃声对应的资源ID
	 * @param ringCode 铃声代码
	 */
	public static int getRingResID(String ringCode) {
		// Expects the bare code without the "/s:" prefix, so "/s:107" matches nothing and yields
		// 0, the value that marks no match. A null code throws at the first equals.
		int ringId = 0;
			// Numeric codes map to raw resources named "ring" plus the number; for example "107"
			// maps to R.raw.ring107.
			if (ringCode.equals("107")) {
				ringId = R.raw.ring107;
			}else if (ringCode.equals("108")) {
				ringId = R.raw.ring108;
			}else if (ringCode.equals("109")) {
				ringId = R.raw.ring109;
			}else if (ringCode.equals("110")) {
				ringId = R.raw.ring110;
			}else if (ringCode.equals("111")) {
				ringId = R.raw.ring111;
			}else if (ringCode.equals("112")) {
				ringId = R.raw.ring112;
			}else if (ringCode.equals("113")) {
				ringId = R.raw.ring113;
			}else if (ringCode.equals("114")) {
				ringId = R.raw.ring114;
			}else if (ringCode.equals("115")) {
				ringId = R.raw.ring115;
			}else if (ringCode.equals("116")) {
				ringId = R.raw.ring116;
			}else if (ringCode.equals("117")) {
				ringId = R.raw.ring117;
			}else if (ringCode.equals("door")) {
				ringId = R.raw.door;
			}else if (ringCode.equals("window")) {
				ringId = R.raw.window;
			}else if (ringCode.equals("smoke")) {
				ringId = R.raw.smoke;
			}else if (ringCode.equals("lel")) {
				ringId = R.raw.lel;
			}else if (ringCode.equals("localhelp")) {
				ringId = R.raw.localhelp;
			}else if (ringCode.equals("locationandhelp")) {
				ringId = R.raw.locationandhelp;
			}else if (ringCode.equals("temperaturehot")) {
				ringId = R.raw.temperaturehot;
			}else if (ringCode.equals("humiditymoisture")) {
				ringId = R.raw.humiditymoisture;
			}else if (ringCode.equals("humiditydry")) {
				ringId = R.raw.humiditydry;
			}else if (ringCode.equals("hcholight")) {
				ringId = R.raw.hcholight;
			}else if (ringCode.equals("hchomoderate")) {
				ringId = R.raw.hchomoderate;
			}else if (ringCode.equals("hchoserious")) {
				ringId = R.raw.hchoserious;
			}else if (ringCode.equals("pm25light")) {
				ringId = R.raw.pm25light;
			}else if (ringCode.equals("pm25moderate")) {
				ringId = R.raw.pm25moderate;
			}else if (ringCode.equals("pm25serious")) {
				ringId = R.raw.pm25serious;
			}else if (ringCode.equals("co2light")) {
				ringId = R.raw.co2light;
			}else if (ringCode.equals("co2moderate")) {
				ringId = R.raw.co2moderate;
			}else if (ringCode.equals("co2serious")) {
				ringId = R.raw.co2serious;
			}
		return ringId;
	}
	
	/**
	 * 根据铃声代码获取铃声名
	 */
	public static String getRingName(String ringCode,Context context) {
		String ring = null;
		Resources resources = context.getResources();
		// Setting the system tone first means any unrecognized code falls through and still
		// returns a usable name rather than null.
		ring = resources.getString(R.string.ringSystem);
		// Checked first because the equals calls below would throw on null.
		if (ringCode == null) {
			ring = resources.getString(R.string.ringSystem);
		}else {
			// Mirrors getRingCode in reverse on the bare code; for example "smoke" maps back to
			// the ringSmoke string.
			if (ringCode.equals("107")) {
				ring = resources.getString(R.string.ringOne);
			}else if (ringCode.equals("108")) {
				ring = resources.getString(R.string.ringTwo);
			}else if (ringCode.equals("109")) {
				ring = resources.getString(R.string.ringThree);
			}else if (ringCode.equals("110")) {
				ring = resources.getString(R.string.ringFour);
			}else if (ringCode.equals("111")) {
				ring = resources.getString(R.string.ringFive);
			}else if (ringCode.equals("112")) {
				ring = resources.getString(R.string.ringSix);
			}else if (ringCode.equals("113")) {
				ring = resources.getString(R.string.ringSeven);
			}else if (ringCode.equals("114")) {
				ring = resources.getString(R.string.ringEight);
			}else if (ringCode.equals("115")) {
				ring = resources.getString(R.string.ringNine);
			}else if (ringCode.equals("116")) {
				ring = resources.getString(R.string.ringTen);
			}else if (ringCode.equals("117")) {
				ring = resources.getString(R.string.ringEleven);
			}else if (ringCode.equals("door")) {
				ring = resources.getString(R.string.ringDoor);
			}else if (ringCode.equals("window")) {
				ring = resources.getString(R.string.ringWindow);
			}else if (ringCode.equals("smoke")) {
				ring = resources.getString(R.string.ringSmoke);
			}else if (ringCode.equals("lel")) {
				ring = resources.getString(R.string.ringLel);
			}else if (ringCode.equals("localhelp")) {
				ring = resources.getString(R.string.ringLocalHelp);
			}else if (ringCode.equals("locationandhelp")) {
				ring = resources.getString(R.string.ringLocationAndHelp);
			}else if (ringCode.equals("temperaturehot")) {
				ring = resources.getString(R.string.ringTemperatureHot);
			}else if (ringCode.equals("humiditymoisture")) {
				ring = resources.getString(R.string.ringHumidityMoisture);
			}else if (ringCode.equals("humiditydry")) {
				ring = resources.getString(R.string.ringHumidityDry);
			}else if (ringCode.equals("hcholight")) {
				ring = resources.getString(R.string.ringHchoLight);
			}else if (ringCode.equals("hchomoderate")) {
				ring = resources.getString(R.string.ringHchoModerate);
			}else if (ringCode.equals("hchoserious")) {
				ring = resources.getString(R.string.ringHchoSerious);
			}else if (ringCode.equals("pm25light")) {
				ring = resources.getString(R.string.ringPm25Light);
			}else if (ringCode.equals("pm25moderate")) {
				ring = resources.getString(R.string.ringPm25Moderate);
			}else if (ringCode.equals("pm25serious")) {
				ring = resources.getString(R.string.ringPm25Serious);
			}else if (ringCode.equals("co2light")) {
				ring = resources.getString(R.string.ringCo2light);
			}else if (ringCode.equals("co2moderate")) {
				ring = resources.getString(R.string.ringCo2moderate);
			}else if (ringCode.equals("co2serious")) {
				ring = resources.getString(R.string.ringCo2serious);
			}
		}
		return ring;
	}
	
	/**
	 * 判断是不是危险事件
	 * @return true 是 false 不是
	 */
	public static boolean isDangerEvent(String typeName) {
		// Returns true for names containing smoke, help or any of the four gas keywords, the same
		// set getDefultRing uses apart from door and window. Names containing only door or window
		// keywords, and null, return false.
		if (typeName != null) {
			if (typeName.contains("烟")||typeName.contains("求助")
					||typeName.contains("可燃气")||typeName.contains("煤气")
					||typeName.contains("天燃气")||typeName.contains("沼气")) {
				return true;
			}
		}
		return false;
	}
}
