/*
 * Integer codes for where a toast is placed, passed to GSUtil.showToast.
 */
package cn.fennenia.iot.system;

public class ToastLocation {
    public static final int TOAST_TOP = 0;
    public static final int TOAST_CENTER = 1;
    public static final int TOAST_BOTTOM = 2;
}
