/*
 * Keeps the name, phone, address, edit and delete text views of one address row, so the adapter
 * can skip findViewById on reuse.
 */
package cn.fennenia.iot.adapter;

import android.widget.TextView;

public class AddressHolder {
	TextView name;
	TextView telphone;
	TextView address;
	TextView edit;
	TextView delete;
	public AddressHolder(TextView name, TextView telphone, TextView address, TextView edit, TextView delete) {
		this.name = name;
		this.telphone = telphone;
		this.address = address;
		this.edit = edit;
		this.delete = delete;
	}
}
