/*
 * Turns a drawn pattern into a string of digits, hashes it with MD5, and stores or compares that
 * hash in the user's row through LitePal. Saving and clearing update every row whose username
 * matches. Checking reads only the first matching row.
 */
package cn.fennenia.iot.system;

import android.content.ContentValues;

import cn.fennenia.iot.model.User;
import cn.fennenia.iot.widgets.LockPatternView;

import java.util.List;

import org.litepal.crud.DataSupport;

/**
 * 手势密码的保存与校验。
 * 手势按格子顺序（row*3+column，0-8）写成数字串，存其MD5到该用户User表的gesturepwd列；
 * 其他页面以gesturepwd是否为空判断是否设置了手势密码。
 */
public class LockPatternUtils {

	// 手势转成数字串，如 "0148"
	public static String patternToString(List<LockPatternView.Cell> pattern) {
		StringBuilder sb = new StringBuilder();
		for (LockPatternView.Cell cell : pattern) {
			// row*3+column numbers the 3×3 grid from 0 to 8, e.g. row 1, column 2 → 5. Each cell
			// adds one digit, so the order of drawing is kept.
			sb.append(cell.getRow() * 3 + cell.getColumn());
		}
		return sb.toString();
	}

	public static String patternToHash(List<LockPatternView.Cell> pattern) {
		return EncodeHelper.md5(patternToString(pattern));
	}

	// 保存手势密码
	public void saveLockPattern(List<LockPatternView.Cell> pattern, String username) {
		ContentValues values = new ContentValues();
		values.put("gesturepwd", patternToHash(pattern));
		// If no row has this username, nothing is written.
		DataSupport.updateAll(User.class, values, "username=?", username);
	}

	// 校验手势密码
	public boolean checkPattern(List<LockPatternView.Cell> pattern, String username) {
		List<User> users = DataSupport.where("username=?", username).find(User.class);
		if (users.size() == 0) {
			return false;
		}
		String stored = users.get(0).getGesturepwd();
		// An empty or null stored hash means no pattern is set, so every input fails instead of
		// matching.
		if (stored == null || stored.equals("")) {
			return false;
		}
		return stored.equals(patternToHash(pattern));
	}

	// 清除手势密码
	public void clearLock(String username) {
		ContentValues values = new ContentValues();
		// Clearing writes an empty string, which checkPattern treats as no pattern set.
		values.put("gesturepwd", "");
		DataSupport.updateAll(User.class, values, "username=?", username);
	}
}
