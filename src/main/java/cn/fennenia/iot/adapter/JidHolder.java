/*
 * Caches the subviews of one controller row so adapters skip repeated findViewById calls. Each
 * constructor fills only the fields its layout provides and leaves the other fields null.
 */
package cn.fennenia.iot.adapter;

import android.widget.ImageView;
import android.widget.TextView;

public class JidHolder {
	TextView name;
	ImageView delete;
	ImageView checked;
	TextView edit;
	
	public JidHolder(ImageView checked,TextView name){
		this.name = name;
		this.checked = checked;
	}
	
	public JidHolder(ImageView checked,TextView name,TextView edit){
		this.name = name;
		this.checked = checked;
		this.edit = edit;
	}
	
	public JidHolder(ImageView delete,TextView name,ImageView checked){
		this.name = name;
		this.delete = delete;
		this.checked = checked;
	}
	
	public JidHolder(TextView name){
		this.name = name;
	}
}
