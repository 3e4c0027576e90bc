/*
 * Builds a non-cancelable bottom dialog with four NumberPickers: start hour and minute, end hour
 * and minute. The constructor sets ranges and defaults. show can load a previous range into the
 * pickers before displaying. The confirm button pads each value to two digits, joins them into one
 * range string and passes it to the ResultHandler.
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

import java.util.Locale;

/**
 * 联动执行时间段选择器：底部弹出开始、结束的时/分四列滚轮，确定后回调 "HH:mm-HH:mm"，如 "08:30-17:45"。
 */
public class LinkageDatePicker {

	public interface ResultHandler {
		void handle(String time);
	}

	private ResultHandler handler;
	private Dialog dialog;
	/** 开始时、分，结束时、分 */
	private NumberPicker begin_hour, begin_minute, end_hour, end_minute;

	public LinkageDatePicker(Context context, ResultHandler resultHandler) {
		handler = resultHandler;
		dialog = new Dialog(context, R.style.time_dialog);
		// Not cancelable, so the back key and outside taps do nothing; only the two buttons
		// dismiss it.
		dialog.setCancelable(false);
		dialog.setContentView(R.layout.linkage_time_picker);
		Window window = dialog.getWindow();
		window.setGravity(Gravity.BOTTOM);
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		begin_hour = initPicker(R.id.hour_pv, 23, 0);
		begin_minute = initPicker(R.id.minute_pv, 59, 0);
		// The end defaults to 23:59, so confirming untouched pickers yields the whole day,
		// 00:00-23:59.
		end_hour = initPicker(R.id.hour, 23, 23);
		end_minute = initPicker(R.id.minute, 59, 59);
		dialog.findViewById(R.id.tv_cancle).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.findViewById(R.id.tv_select).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handler.handle(two(begin_hour.getValue()) + ":" + two(begin_minute.getValue()) + "-"
						+ two(end_hour.getValue()) + ":" + two(end_minute.getValue()));
				dialog.dismiss();
			}
		});
	}

	private NumberPicker initPicker(int id, int max, int value) {
		NumberPicker pv = (NumberPicker) dialog.findViewById(id);
		pv.setMinValue(0);
		pv.setMaxValue(max);
		pv.setValue(value);
		// The formatter shows 5 as 05, so the wheel labels match the digits in the returned
		// string.
		pv.setFormatter(new NumberPicker.Formatter() {
			@Override
			public String format(int value) {
				return two(value);
			}
		});
		return pv;
	}

	private static String two(int value) {
		// A fixed locale keeps the padded output independent of the device language.
		return String.format(Locale.CHINA, "%02d", value);
	}

	/**
	 * 滚轮是否循环滚动
	 */
	public void setIsLoop(boolean isLoop) {
		begin_hour.setWrapSelectorWheel(isLoop);
		begin_minute.setWrapSelectorWheel(isLoop);
		end_hour.setWrapSelectorWheel(isLoop);
		end_minute.setWrapSelectorWheel(isLoop);
	}

	/**
	 * 显示或隐藏两列"分"；隐藏时分钟保持原值
	 */
	public void showSpecificTime(boolean show) {
		int visibility = show ? View.VISIBLE : View.GONE;
		begin_minute.setVisibility(visibility);
		end_minute.setVisibility(visibility);
	}

	/**
	 * 弹出选择器；time 为 "HH:mm-HH:mm" 时定位到该时间段，否则保持上次的值
	 */
	public void show(String time) {
		// Example: "08:30-17:45" splits into "08:30" and "17:45", and each part is split on ':'
		// and trimmed. Any other shape leaves the pickers as they were. time must not be null, and
		// a part with ':' but non-numeric text makes parseInt throw.
		String[] times = time.split("-");
		if (times.length == 2 && times[0].contains(":") && times[1].contains(":")) {
			begin_hour.setValue(Integer.parseInt(times[0].split(":")[0].trim()));
			begin_minute.setValue(Integer.parseInt(times[0].split(":")[1].trim()));
			end_hour.setValue(Integer.parseInt(times[1].split(":")[0].trim()));
			end_minute.setValue(Integer.parseInt(times[1].split(":")[1].trim()));
		}
		dialog.show();
	}
}
