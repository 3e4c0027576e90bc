/*
 * Formats a millisecond timestamp string with a caller-supplied pattern in the default locale.
 */
package cn.fennenia.iot.system;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeFormat {

    /*
     * 将时间戳转换为时间
     */
    public static String format(String pattern, String timeStamp) {
        // Throws NumberFormatException when the string is not a whole number.
        long tamp = Long.parseLong(timeStamp);
        // Dividing then multiplying by 1000 drops the millisecond part: "1500" becomes 1000.
        tamp = tamp / 1000;
        SimpleDateFormat df1 = new SimpleDateFormat(pattern, Locale.getDefault());
        return df1.format(new Date(tamp * 1000));
    }
}
