/*
 * A LitePal row for one function a controller reports. It holds the function's name, its value
 * string and a w number, and is tied to its controller through the controller field.
 */
package cn.fennenia.iot.model;

import org.litepal.crud.DataSupport;

/**
 * 主控支持的一项功能（setting getfun 返回的 fun：nm、v、w），按 controller_id 和 funname 查询。
 */
public class ControllerFun extends DataSupport {
	private int id;
	private String funName;// 功能名，如 WLAN、Picpre、TrigAlmInt
	private String v;// 功能值，如 "f=1,ssid=X,signal=80"
	private int w;
	private Controller controller;

	public int getId() {
		return id;
	}

	public String getFunName() {
		return funName;
	}

	public void setFunName(String funName) {
		this.funName = funName;
	}

	public String getV() {
		return v;
	}

	public void setV(String v) {
		this.v = v;
	}

	/**
	 * w can be written, but nothing in this class reads it back.
	 */
	public void setW(int w) {
		this.w = w;
	}

	public void setController(Controller controller) {
		this.controller = controller;
	}
}
