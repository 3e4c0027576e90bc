/*
 * Shows a dialog for choosing a report's time and its level of detail. Four tabs pick the level
 * "year", "month", "day" or "hour", and only the pickers that level needs stay visible. The
 * constructor binds the views, fixes the picker ranges and opens at day level. Changes to year or
 * month call updateDays, so the day picker's upper bound follows the chosen month. gettype and
 * getSetCalendar return the level and the picked time, and Builder.create builds the dialog with
 * the time_dialog style and wires its two buttons.
 */
package cn.fennenia.iot.widgets;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import cn.fennenia.iot.R;

import java.util.Calendar;

/**
 * 曲线报表的时间选择框：顶部年/月/日/时四个页签选择报表级别（"year"、"month"、"day"、"hour"），
 * 下方按级别显示年、月、日、时滚轮。用 Builder 创建。
 */
public class TimePickDialog extends Dialog implements View.OnClickListener {

	/**
	 * Starting level. The constructor passes it to setType, so a new dialog opens on the day tab
	 * with the year, month and day pickers shown.
	 */
	private String type = "day";
	private NumberPicker year, month, day, hour;
	private TextView txtyear, txtmonth, txtday, txthour;
	private Button btn_sure, btn_cancel;

	public TimePickDialog(Context context, int theme) {
		super(context, theme);
		setContentView(R.layout.reportstime_layout);
		txtyear = (TextView) findViewById(R.id.txtyear);
		txtmonth = (TextView) findViewById(R.id.txtmonth);
		txtday = (TextView) findViewById(R.id.txtday);
		txthour = (TextView) findViewById(R.id.txthour);
		year = (NumberPicker) findViewById(R.id.year);
		month = (NumberPicker) findViewById(R.id.month);
		day = (NumberPicker) findViewById(R.id.day);
		hour = (NumberPicker) findViewById(R.id.hour);
		btn_sure = (Button) findViewById(R.id.btn_datetime_sure);
		btn_cancel = (Button) findViewById(R.id.btn_datetime_cancel);
		txtyear.setOnClickListener(this);
		txtmonth.setOnClickListener(this);
		txtday.setOnClickListener(this);
		txthour.setOnClickListener(this);

		// Years run from 2010 to the current year, read once when the dialog is constructed. A
		// dialog kept open across New Year does not gain the new year.
		year.setMinValue(2010);
		year.setMaxValue(Calendar.getInstance().get(Calendar.YEAR));
		month.setMinValue(1);
		month.setMaxValue(12);
		// Only the lower bound is fixed here. The upper bound depends on year and month and is set
		// by updateDays.
		day.setMinValue(1);
		hour.setMinValue(0);
		hour.setMaxValue(23);
		// Only year and month get this listener, because they alone change the month's length. For
		// example, moving month to 2 with year 2024 makes the day maximum 29; with 2023 it becomes
		// 28.
		NumberPicker.OnValueChangeListener change = new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				updateDays();
			}
		};
		year.setOnValueChangedListener(change);
		month.setOnValueChangedListener(change);
		// Called once here so the day picker has a valid maximum before the user or setDate
		// touches it.
		updateDays();
		setType(type);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.txtyear:
			setType("year");
			break;
		case R.id.txtmonth:
			setType("month");
			break;
		case R.id.txtday:
			setType("day");
			break;
		case R.id.txthour:
			setType("hour");
			break;
		}
	}

	/** 日的上限随年、月变化 */
	private void updateDays() {
		Calendar c = Calendar.getInstance();
		// Calendar months are zero based, hence the minus one. The day is set to 1 so the lenient
		// Calendar cannot roll into the next month, as a 31 carried over from today's date would
		// for a 30-day month.
		c.set(year.getValue(), month.getValue() - 1, 1);
		// NumberPicker lowers its current value when the maximum drops below it, so a picked 31
		// becomes 30 when the month changes to April.
		day.setMaxValue(c.getActualMaximum(Calendar.DAY_OF_MONTH));
	}

	/**
	 * 选中级别页签，并只显示该级别需要的滚轮
	 */
	public void setType(String type) {
		this.type = type;
		// Each of the four known strings selects exactly one tab. Any other string selects no tab
		// and leaves only year and month visible.
		txtyear.setSelected(type.equals("year"));
		txtmonth.setSelected(type.equals("month"));
		txtday.setSelected(type.equals("day"));
		txthour.setSelected(type.equals("hour"));
		// Each level shows the pickers up to itself: year shows year only, month adds month, day
		// adds day, and hour adds hour.
		month.setVisibility(type.equals("year") ? View.GONE : View.VISIBLE);
		day.setVisibility(type.equals("day") || type.equals("hour") ? View.VISIBLE : View.GONE);
		hour.setVisibility(type.equals("hour") ? View.VISIBLE : View.GONE);
	}

	public String gettype() {
		return type;
	}

	/**
	 * Setting a value in code does not fire the change listener, so updateDays is called by hand
	 * between month and day. Without it, the day picker would keep the previous month's maximum,
	 * and a day such as 31 could not be set after a shorter month.
	 */
	public void setDate(Calendar calendar) {
		year.setValue(calendar.get(Calendar.YEAR));
		month.setValue(calendar.get(Calendar.MONTH) + 1);
		updateDays();
		day.setValue(calendar.get(Calendar.DAY_OF_MONTH));
		hour.setValue(calendar.get(Calendar.HOUR_OF_DAY));
	}

	/**
	 * 选中的时间（分、秒为 0）
	 */
	public Calendar getSetCalendar() {
		// All four pickers are read whatever the level. At year level, the result still carries
		// the month, day and hour last shown in the hidden pickers.
		Calendar c = Calendar.getInstance();
		c.set(year.getValue(), month.getValue() - 1, day.getValue(), hour.getValue(), 0, 0);
		return c;
	}

	/**
	 * Collects button texts and listeners; nothing is applied until create builds the dialog.
	 */
	public static class Builder {
		private Context context;
		private String positiveText, negativeText;
		private View.OnClickListener positiveListener, negativeListener;

		public Builder(Context context) {
			this.context = context;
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

		public TimePickDialog create() {
			final TimePickDialog dialog = new TimePickDialog(context, R.style.time_dialog);
			dialog.btn_sure.setText(positiveText);
			// The positive listener is attached as given, so closing the dialog after confirming
			// is up to that listener.
			dialog.btn_sure.setOnClickListener(positiveListener);
			dialog.btn_cancel.setText(negativeText);
			// A wrapper is installed so that a null negative listener still closes the dialog.
			// When a listener is given, it replaces the dismiss and must close the dialog itself
			// if needed.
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
