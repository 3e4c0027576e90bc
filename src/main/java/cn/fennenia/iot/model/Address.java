/*
 * A LitePal-stored address record holding province, city, address text, type and area code, linked
 * to one controller.
 */
package cn.fennenia.iot.model;

import org.litepal.crud.DataSupport;

/**
 * 看护地址（家庭 home / 公司 company），一类一行。controller 字段让 LitePal 建 controller_id 列，
 * Controller.getAddresses() 按该列查询。
 */
public class Address extends DataSupport {
	/**
	 * LitePal assigns the id when the row is saved. There is no setter, so the id stays 0 on an
	 * unsaved object.
	 */
	private int id;
	private String province;
	private String city;
	private String address;
	private String addressType;// home 或 company
	private String areacode;
	private Controller controller;

	public int getId() {
		return id;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	/**
	 * Type and area code have setters only; nothing in this class reads them back.
	 */
	public void setAddressType(String addressType) {
		this.addressType = addressType;
	}

	public void setAreacode(String areacode) {
		this.areacode = areacode;
	}
}
