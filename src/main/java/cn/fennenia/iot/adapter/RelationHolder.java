/*
 * Keeps the views of one list row so an adapter can reuse them without looking them up again; each
 * constructor fills only the views its layout has, and the other fields stay null.
 */
package cn.fennenia.iot.adapter;

import android.widget.ImageView;
import android.widget.TextView;

public class RelationHolder {
	 ImageView icon,arrow,tag;
	 TextView title,type,action;
    public RelationHolder(TextView title) {
		super();
		this.title = title;
	}   
    public RelationHolder(TextView title,TextView type,ImageView arrow) {
		super();
		this.title = title;
		this.type = type;
		this.arrow = arrow;
	}
    public RelationHolder(ImageView icon,TextView title,ImageView arrow) {
		super();
		this.icon = icon;
		this.title = title;
		this.arrow = arrow;
	}
    /**
     * RelationAdapter uses this form, which fills all six views.
     */
    public RelationHolder(ImageView icon, ImageView tag,TextView title,
                          TextView type, ImageView arrow, TextView action) {
		super();
		this.icon = icon;
		this.tag =tag;
		this.title = title;
		this.type = type;
		this.arrow = arrow;
		this.action = action;
	}
}
