/*
 * Caches one sensor grid cell's icon, title, value and state views so a recycled cell can be
 * refilled without looking its views up again.
 */
package cn.fennenia.iot.adapter;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * 监控UI，设备底下的单元列表holder
 */
public class WatchmenUnitHolder {
	public TextView title;
	public TextView date;
	public TextView state;
	public ImageView img;
	
	public WatchmenUnitHolder(ImageView img, TextView title, TextView date, TextView state){
		this.img = img;
		this.title = title;
		this.date = date;
		this.state = state;
	}
	
	/**
	 * Used for the index layout, which has no state view, so state stays null.
	 */
	public WatchmenUnitHolder(ImageView img, TextView title, TextView date){
		this.img = img;
		this.title = title;
		this.date = date;
	}
}
