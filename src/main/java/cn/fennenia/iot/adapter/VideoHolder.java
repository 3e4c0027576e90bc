/*
 * Keeps four TextView references of one list row, assigned once by the constructor.
 */
package cn.fennenia.iot.adapter;

import android.widget.TextView;

public class VideoHolder
{
	TextView title,state,action1,action2;	 
	public VideoHolder(TextView title, TextView state,TextView action1, TextView action2) {
		super();
		this.title = title;
		this.state = state;
		this.action1 = action1;
		this.action2 = action2;
	}
}
