/*
 * Its constructor accepts a title TextView and stores nothing.
 */
package cn.fennenia.iot.adapter;

import android.widget.TextView;

public class ListHolder {
	public ListHolder(TextView titleView) {

	}
}
