/*
 * Counts calendar days between two parsed timestamps by turning each into a local day index and
 * subtracting the two.
 */
package cn.fennenia.iot.system;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 两个日期相差的天数（按本地日历日计），如今天与昨天相差1
 */
public class DateDifference {
	private static final long DAY = 24L * 60 * 60 * 1000;

	public DateDifference() {
	}

	/**
	 * startTime、endTime按format解析（多余的尾部字符忽略），返回 endTime - startTime 的天数；
	 * 解析失败返回 -1
	 */
	public int dateDiff(String startTime, String endTime, String format) {
		SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
		try {
			Date start = sdf.parse(startTime);
			Date end = sdf.parse(endTime);
			// Subtracting day indexes instead of raw milliseconds counts the midnights crossed:
			// 23:00 yesterday to 01:00 today gives 1, not 0.
			return (int) (dayNumber(end) - dayNumber(start));
		} catch (ParseException e) {
			e.printStackTrace();
			return -1;
		}
	}

	// 本地时区下的日序号
	private static long dayNumber(Date date) {
		long time = date.getTime();
		// Adding the zone offset in force at that instant moves UTC time to local wall-clock time
		// before dividing; floor keeps instants before the epoch on their own day.
		return (long) Math.floor((time + TimeZone.getDefault().getOffset(time)) / (double) DAY);
	}
}
