/*
 * Caches the name text, delete icon and confirm button of one account row; the constructor takes
 * them as delete icon, name text, confirm button.
 */
package cn.fennenia.iot.adapter;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class AccountHolder {
	TextView name;
	ImageView delete;
	public AccountHolder(ImageView delete, TextView textView,Button del_con) {
		this.name = textView;
	    this.delete = delete;
	    this.del_con = del_con;
	}
	Button del_con;
}
