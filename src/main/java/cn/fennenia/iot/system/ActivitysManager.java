/*
 * Keeps a static list of activities that callers register and unregister. On request it finishes
 * all of them, or only those of one exact class.
 */
package cn.fennenia.iot.system;

import android.app.Activity;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 已打开的Activity登记表：注销、被挤下线时全部关闭，或关闭某一类页面
 */
public class ActivitysManager {
	private static List<Activity> activityList = new LinkedList<Activity>();

	public static void addActivity(Activity activity) {
		activityList.add(activity);
	}

	public static void removeActivity(Activity activity) {
		activityList.remove(activity);
	}

	// 关闭全部登记的页面
	public static void removeAllActivity() {
		// Looping over a copy, taken before the list is cleared, means removeActivity calls made
		// during finishing cannot change the list being walked.
		List<Activity> all = new ArrayList<Activity>(activityList);
		activityList.clear();
		for (Activity activity : all) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
	}

	// 关闭某一类的页面
	public static void removeMostActivity(Class<?> cls) {
		List<Activity> all = new ArrayList<Activity>(activityList);
		for (Activity activity : all) {
			// Only the exact class matches, not subclasses. Activities that are already finishing
			// are dropped from the list but not finished again.
			if (activity.getClass().equals(cls)) {
				activityList.remove(activity);
				if (!activity.isFinishing()) {
					activity.finish();
				}
			}
		}
	}

	public static boolean isActivityExist(Class<?> cls) {
		for (Activity activity : activityList) {
			if (activity.getClass().equals(cls)) {
				return true;
			}
		}
		return false;
	}
}
