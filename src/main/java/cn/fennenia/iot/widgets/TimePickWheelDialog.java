/*
 * Shows hour and minute wheels for picking a start or end time, built through a Builder that sets
 * the title, button texts and listeners. Each NumberPicker runs over item indexes from zero and
 * shows strings from a NumericWheelAdapter, so a picker value is an index. getSetCalendar turns
 * that index back into text through the same adapter and returns a new map of two-digit "hour" and
 * "minute" strings.
 */
package cn.fennenia.iot.widgets;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.adapter.WheelAdapter;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

/**
 * 时、分滚轮对话框（布防时段的开始/结束时间），用 Builder 创建；
 * getSetCalendar() 返回 "hour"、"minute" 两项（两位数字）。
 */
public class TimePickWheelDialog extends Dialog {

	private NumberPicker hour, minute;
	/**
	 * The adapters are kept as fields because getSetCalendar needs them again to map picker
	 * indexes back to text. Hours give 24 items and minutes 60.
	 */
	private NumericWheelAdapter hourAdapter = new NumericWheelAdapter(0, 23);
	private NumericWheelAdapter minuteAdapter = new NumericWheelAdapter(0, 59);
	private TextView title;
	private Button btn_sure, btn_cancel;

	public TimePickWheelDialog(Context context, int theme) {
		super(context, theme);
		setContentView(R.layout.time_dialog);
		title = (TextView) findViewById(R.id.title);
		hour = (NumberPicker) findViewById(R.id.hour);
		minute = (NumberPicker) findViewById(R.id.minute);
		btn_sure = (Button) findViewById(R.id.btn_datetime_sure);
		btn_cancel = (Button) findViewById(R.id.btn_datetime_cancel);
		// Field initializers run before the constructor body, so both adapters exist by this
		// point.
		setAdapter(hour, hourAdapter);
		setAdapter(minute, minuteAdapter);
	}

	/** 滚轮的第 i 项显示 adapter.getItem(i) */
	private static void setAdapter(NumberPicker wheel, WheelAdapter adapter) {
		// One display string per item; for the minute adapter these run from "00" to "59".
		String[] items = new String[adapter.getItemsCount()];
		for (int i = 0; i < items.length; i++) {
			items[i] = adapter.getItem(i);
		}
		// The range 0 to length minus one matches the array, so picker value i shows items[i]. For
		// minutes the maximum is 59, and value 5 shows "05".
		wheel.setMinValue(0);
		wheel.setMaxValue(items.length - 1);
		wheel.setDisplayedValues(items);
	}

	/**
	 * 定位到 calendar 的时、分；id 是调用方要设置的开始或结束时间（R.id.begin / R.id.over）
	 */
	public void setDate(Calendar calendar, int id) {
		// Hour and minute values are used directly as indexes, which works only because both
		// adapters start at 0. Hour 9 selects index 9, shown as "09".
		hour.setValue(calendar.get(Calendar.HOUR_OF_DAY));
		minute.setValue(calendar.get(Calendar.MINUTE));
	}

	public HashMap<String, String> getSetCalendar() {
		HashMap<String, String> time = new HashMap<String, String>();
		// For hour 9 and minute 5 the map is {"hour": "09", "minute": "05"}.
		time.put("hour", hourAdapter.getItem(hour.getValue()));
		time.put("minute", minuteAdapter.getItem(minute.getValue()));
		return time;
	}

	/**
	 * 连续整数的滚轮数据，两位显示
	 */
	private static class NumericWheelAdapter implements WheelAdapter {
		/**
		 * Inclusive bounds of the numeric range.
		 */
		private int min, max;

		NumericWheelAdapter(int min, int max) {
			this.min = min;
			this.max = max;
		}

		@Override
		public int getItemsCount() {
			// The range is inclusive, so 0 to 23 gives 24 items.
			return max - min + 1;
		}

		@Override
		public String getItem(int index) {
			// The item is min plus the index, zero-padded to two digits. The fixed locale gives
			// the same ASCII digits on any device.
			return String.format(Locale.CHINA, "%02d", min + index);
		}

		@Override
		public int getMaximumLength() {
			// At least 2, matching the "%02d" padding; for 59 it is 2.
			return Math.max(2, String.valueOf(max).length());
		}
	}

	public static class Builder {
		private Context context;
		private String titleText, positiveText, negativeText;
		private View.OnClickListener positiveListener, negativeListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(String title) {
			titleText = title;
			return this;
		}

		public Builder setPositiveButton(String text, View.OnClickListener listener) {
			positiveText = text;
			positiveListener = listener;
			return this;
		}

		/**
		 * listener 为 null 时点击只关闭对话框
		 */
		public Builder setNegativeButton(String text, View.OnClickListener listener) {
			negativeText = text;
			negativeListener = listener;
			return this;
		}

		public TimePickWheelDialog create() {
			final TimePickWheelDialog dialog = new TimePickWheelDialog(context, R.style.time_dialog);
			// The title and texts are applied after construction, because the views are looked up
			// in the dialog's constructor.
			dialog.title.setText(titleText);
			dialog.btn_sure.setText(positiveText);
			dialog.btn_sure.setOnClickListener(positiveListener);
			dialog.btn_cancel.setText(negativeText);
			// A null negative listener still closes the dialog. A given listener replaces the
			// dismiss and must close the dialog itself if needed.
			dialog.btn_cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (negativeListener != null) {
						negativeListener.onClick(v);
					} else {
						dialog.dismiss();
					}
				}
			});
			return dialog;
		}
	}
}
