/*
 * Bottom date picker built from five NumberPickers that share one Calendar, selected, kept within
 * the start and end dates given to the constructor. Each wheel change rebuilds selected in
 * readPickers. refresh then clamps it into the range and recomputes each wheel's minimum and
 * maximum, so the wheels never offer a time outside the range. Confirming formats selected by
 * reportType and passes the text to the ResultHandler. Hiding columns does not change which fields
 * are read; only format decides what is returned.
 */
package cn.fennenia.iot.widgets;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.NumberPicker;

import cn.fennenia.iot.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * 报表时间选择器：底部弹出的年/月/日/时/分滚轮，可选范围 startDate..endDate（"yyyy-MM-dd HH:mm"）。
 * 报表类型（"Y"、"M"、"D"、"H"，默认"H"）决定显示哪几列和回调的时间格式，
 * 如"2024年"、"2024年05月"、"2024年05月03日"、"2024年05月03日13时"。
 */
public class CustomDatePicker {

	public interface ResultHandler {
		void handle(String time);
	}

	private ResultHandler handler;
	private Dialog dialog;
	private NumberPicker year_pv, month_pv, day_pv, hour_pv, minute_pv;
	private View month_text, day_text, hour_text, minute_text;
	/**
	 * If a date fails to parse, the matching bound stays at the time of creation.
	 */
	private Calendar startCalendar = Calendar.getInstance();
	private Calendar endCalendar = Calendar.getInstance();
	/**
	 * Starts at the current time and is clamped into the range by the first refresh.
	 */
	private Calendar selected = Calendar.getInstance();
	private String reportType = "H";
	private boolean isLoop = true;

	public CustomDatePicker(Context context, ResultHandler resultHandler, String startDate, String endDate) {
		handler = resultHandler;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
		try {
			startCalendar.setTime(sdf.parse(startDate));
			endCalendar.setTime(sdf.parse(endDate));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		dialog = new Dialog(context, R.style.time_dialog);
		// Not cancelable, so only the cancel and select buttons close it.
		dialog.setCancelable(false);
		dialog.setContentView(R.layout.custom_date_picker);
		Window window = dialog.getWindow();
		window.setGravity(Gravity.BOTTOM);
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		year_pv = (NumberPicker) dialog.findViewById(R.id.year_pv);
		month_pv = (NumberPicker) dialog.findViewById(R.id.month_pv);
		day_pv = (NumberPicker) dialog.findViewById(R.id.day_pv);
		hour_pv = (NumberPicker) dialog.findViewById(R.id.hour_pv);
		minute_pv = (NumberPicker) dialog.findViewById(R.id.minute_pv);
		month_text = dialog.findViewById(R.id.month_text);
		day_text = dialog.findViewById(R.id.day_text);
		hour_text = dialog.findViewById(R.id.hour_text);
		minute_text = dialog.findViewById(R.id.minute_text);

		NumberPicker.OnValueChangeListener change = new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				readPickers();
			}
		};
		NumberPicker[] pickers = { year_pv, month_pv, day_pv, hour_pv, minute_pv };
		for (NumberPicker pv : pickers) {
			// Each wheel shows two digits, e.g. 5 as 05; the year keeps all four digits because
			// %02d only pads.
			pv.setFormatter(TWO_DIGIT);
			pv.setOnValueChangedListener(change);
		}
		dialog.findViewById(R.id.tv_cancle).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.findViewById(R.id.tv_select).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The text is built from selected as last clamped, not read from the wheels
				// directly.
				handler.handle(format());
				dialog.dismiss();
			}
		});
		refresh();
	}

	/**
	 * 滚轮是否循环滚动
	 */
	public void setIsLoop(boolean isLoop) {
		this.isLoop = isLoop;
		// refresh applies the new wrap setting to every wheel at once.
		refresh();
	}

	/**
	 * 显示或隐藏时、分两列
	 */
	public void showSpecificTime(boolean show) {
		// Only hides or shows views; reportType, and so the returned format, stays unchanged.
		int visibility = show ? View.VISIBLE : View.GONE;
		hour_pv.setVisibility(visibility);
		hour_text.setVisibility(visibility);
		minute_pv.setVisibility(visibility);
		minute_text.setVisibility(visibility);
	}

	/**
	 * 按报表类型显示到年、月、日或时，并决定回调的时间格式
	 */
	public void showSpecificTime(String reportType) {
		// Example: "M" shows year and month, "D" adds day, "H" adds hour, and minutes stay hidden
		// for every type. A value outside these four shows the month column only, while format
		// treats it like "H".
		this.reportType = reportType;
		int month = reportType.equals("Y") ? View.GONE : View.VISIBLE;
		int day = reportType.equals("D") || reportType.equals("H") ? View.VISIBLE : View.GONE;
		int hour = reportType.equals("H") ? View.VISIBLE : View.GONE;
		month_pv.setVisibility(month);
		month_text.setVisibility(month);
		day_pv.setVisibility(day);
		day_text.setVisibility(day);
		hour_pv.setVisibility(hour);
		hour_text.setVisibility(hour);
		minute_pv.setVisibility(View.GONE);
		minute_text.setVisibility(View.GONE);
	}

	/**
	 * 弹出选择器，定位到 time（"yyyy-MM-dd HH:mm" 或 "yyyy-MM-dd"）
	 */
	public void show(String time) {
		// A space selects the pattern with time; a date-only string sets hour and minute to 0. On
		// a parse error the previous selection is kept.
		String pattern = time.contains(" ") ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd";
		try {
			selected.setTime(new SimpleDateFormat(pattern, Locale.CHINA).parse(time));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// The parsed time is clamped into the range before the dialog appears.
		refresh();
		dialog.show();
	}

	/** 滚动后读回各列的值，日不超过当月天数 */
	private void readPickers() {
		// The day is held back and applied after the month is set, because day 31 in a shorter
		// month would roll over. Example: 31 March with the month wheel moved to 2 in 2023 first
		// sets 1 February, then day min(31, 28) = 28.
		int day = day_pv.getValue();
		// Wheel months run 1..12 while Calendar months run 0..11, hence the -1; the day starts at
		// 1 so the month cannot roll over here.
		selected.set(year_pv.getValue(), month_pv.getValue() - 1, 1,
				hour_pv.getValue(), minute_pv.getValue(), 0);
		selected.set(Calendar.DAY_OF_MONTH, Math.min(day, selected.getActualMaximum(Calendar.DAY_OF_MONTH)));
		refresh();
	}

	/** 把选中时间限制在范围内，并按范围重设各列的上下限 */
	private void refresh() {
		// Clamping copies the boundary instant exactly, so a choice before the start snaps to the
		// start time.
		if (selected.before(startCalendar)) {
			selected.setTimeInMillis(startCalendar.getTimeInMillis());
		} else if (selected.after(endCalendar)) {
			selected.setTimeInMillis(endCalendar.getTimeInMillis());
		}
		int[] fields = { Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY, Calendar.MINUTE };
		NumberPicker[] pickers = { year_pv, month_pv, day_pv, hour_pv, minute_pv };
		// 上一列都等于起始（结束）时间时，这一列的下限（上限）才受其限制
		boolean atStart = true, atEnd = true;
		for (int i = 0; i < fields.length; i++) {
			// Month gets +1 so wheel values match the 1..12 labels.
			int offset = fields[i] == Calendar.MONTH ? 1 : 0;
			int value = selected.get(fields[i]) + offset;
			int start = startCalendar.get(fields[i]) + offset;
			int end = endCalendar.get(fields[i]) + offset;
			// Example: range 2023-11-15..2024-02-10 with 2023-12-05 selected. The year wheel is
			// 2023..2024. Year matches the start but not the end, so the month wheel is 11 from
			// the start up to the actual maximum 12. Month 12 differs from 11, so the day wheel
			// falls back to 1..31.
			int min = atStart ? start : selected.getActualMinimum(fields[i]) + offset;
			int max = atEnd ? end : selected.getActualMaximum(fields[i]) + offset;
			NumberPicker pv = pickers[i];
			pv.setMinValue(min);
			pv.setMaxValue(max);
			pv.setWrapSelectorWheel(isLoop);
			// The value fits min..max because selected was clamped into the range first.
			pv.setValue(value);
			// A column stays bound by a range limit only while every earlier column equals that
			// limit exactly.
			atStart = atStart && value == start;
			atEnd = atEnd && value == end;
		}
	}

	private String format() {
		// Example: reportType "D" with 3 May 2024 13:40 gives "2024年05月03日"; minutes never appear
		// in any type.
		String time = selected.get(Calendar.YEAR) + "年";
		if (reportType.equals("Y")) {
			return time;
		}
		time += TWO_DIGIT.format(selected.get(Calendar.MONTH) + 1) + "月";
		if (reportType.equals("M")) {
			return time;
		}
		time += TWO_DIGIT.format(selected.get(Calendar.DAY_OF_MONTH)) + "日";
		if (reportType.equals("D")) {
			return time;
		}
		return time + TWO_DIGIT.format(selected.get(Calendar.HOUR_OF_DAY)) + "时";
	}

	/**
	 * Holds no state, so one static instance serves all wheels and format.
	 */
	private static final NumberPicker.Formatter TWO_DIGIT = new NumberPicker.Formatter() {
		@Override
		public String format(int value) {
			return String.format(Locale.CHINA, "%02d", value);
		}
	};
}
