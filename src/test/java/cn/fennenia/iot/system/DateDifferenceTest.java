/*
 * Checks that dateDiff counts calendar days, not 24-hour spans, across the 23-hour spring DST day
 * of America/New_York, and gives -1 for text that does not fit the pattern.
 */
package cn.fennenia.iot.system;

import static org.junit.Assert.*;

import java.util.TimeZone;

import org.junit.Test;

public class DateDifferenceTest {

	@Test
	public void countsCalendarDays() {
		TimeZone saved = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		try {
			DateDifference d = new DateDifference();
			String f = "yyyy年MM月dd日";
			// LogAdapter: 0 today, 1 yesterday, 2 the day before; across a 23-hour DST day
			assertEquals(2, d.dateDiff("2024年03月09日", "2024年03月11日", f));
			assertEquals(-1, d.dateDiff("昨天", "2024年03月11日", f));
		} finally {
			// Restoring the saved zone in finally keeps the swapped default from leaking into
			// other tests in the same JVM.
			TimeZone.setDefault(saved);
		}
	}
}
