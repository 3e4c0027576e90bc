/*
 * Keeps the views of a report form row for one of two layouts: the five-view constructor serves
 * the form list, and the three-view one serves the preview of times with their max and min values.
 * Fields not set by the chosen constructor stay null.
 */
package cn.fennenia.iot.adapter;

import android.widget.ImageView;
import android.widget.TextView;

public class ReportFormHolder
{
	 TextView formName,deviceName,unitName,delete;
	 TextView time,maxValue,minValue;
	 ImageView formType;

	public ReportFormHolder(ImageView formType, TextView formName, TextView deviceName, TextView unitName, TextView delete) {
		super();
		this.formType = formType;
		this.formName = formName;
		this.deviceName = deviceName;
		this.unitName = unitName;
		this.delete = delete;
	}   
    public ReportFormHolder(TextView time, TextView maxValue, TextView minValue) {
		super();
		this.time = time;
		this.maxValue = maxValue;
		this.minValue = minValue;
	}
	
}
