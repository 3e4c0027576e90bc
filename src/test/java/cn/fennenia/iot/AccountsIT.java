/*
 * Robolectric tests that drive the app's account screens through the Droid rule and check what the
 * servers and the local LitePal User table end up holding. They cover registering and resetting a
 * password with an SMS code read back from the web control endpoints, adding and switching
 * accounts, changing the password, and setting, resetting, unlocking and turning off the gesture
 * lock. The helpers register, logInAs, draw and setGesture each expect a given screen to be on top
 * or on its way, and away() rewrites the stored verify time so the next return to the app asks for
 * the gesture. Several tests read or edit the same User row by Droid.USER.
 */
package cn.fennenia.iot;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cn.fennenia.iot.model.User;
import cn.fennenia.iot.system.EncodeHelper;
import cn.fennenia.iot.ui.AccountManagerActivity;
import cn.fennenia.iot.ui.AddAccountActivity;
import cn.fennenia.iot.ui.ChangeControlActivity;
import cn.fennenia.iot.ui.ChangeUserPWDActivity;
import cn.fennenia.iot.ui.CreatPatternPassword;
import cn.fennenia.iot.ui.LaunchActivity;
import cn.fennenia.iot.ui.LoginActivity;
import cn.fennenia.iot.ui.RegisterActivity;
import cn.fennenia.iot.ui.SecurityActivity;
import cn.fennenia.iot.ui.SettingGestureActivity;
import cn.fennenia.iot.ui.UnlockGesturePasswordActivity;
import cn.fennenia.iot.ui.WatchmenIndexActivity;
import cn.fennenia.iot.system.GSEncryptionAndDecryption;
import cn.fennenia.iot.util.GSUtil;

// Accounts and the gesture lock against the stand-in hosts.
@RunWith(RobolectricTestRunner.class)
public class AccountsIT {
	/**
	 * Every step of these tests goes through this rule: launching and killing activities, typing,
	 * clicking, waiting for a screen or condition, and reading the top activity or dialog.
	 */
	@Rule
	public final Droid d = new Droid();

	/**
	 * With draw's layout (column c % 3, row c / 3), GESTURE runs down the left column and one cell
	 * right: (0,0), (0,1), (0,2), (1,2). WRONG runs along the top row and one cell down. Both have
	 * four cells.
	 */
	private static final int[] GESTURE = { 0, 3, 6, 7 };
	private static final int[] WRONG = { 0, 1, 2, 5 };

	/** A control answer of the web stand-in, or null on 404. */
	private static String webOrNull(String path) {
		// Droid.web throws IllegalStateException when the endpoint has no answer; turning that
		// into null lets waitFor poll until a captcha or SMS code has been issued.
		try {
			return Droid.web(path);
		} catch (IllegalStateException e) {
			return null;
		}
	}

	/** On the register screen (register or forgetpwd): SMS code through the captcha dialog, then the form. */
	private void register(String mobile, String password, String doneToast) {
		// Works for both the register and the forgotten-password links, since both lead to
		// RegisterActivity; doneToast is the toast the login screen must have shown at the end.
		d.waitFor(RegisterActivity.class, 5000);
		d.type(R.id.edt_register_number, mobile);
		d.click(R.id.txt_getcode);
		assertTrue(d.waitFor(() -> d.dialog() != null, 10000));
		Dialog code = d.dialog();
		// The captcha is looked up on the web endpoint by this device token, so it must come from
		// the activity that asked for the code.
		String token = GSUtil.getUniversalID(d.top());
		assertTrue(d.waitFor(() -> webOrNull("captcha?devtoken=" + token) != null, 10000));
		((TextView) code.findViewById(R.id.edt_code)).setText(Droid.web("captcha?devtoken=" + token));
		// Submitting the captcha makes the server issue an SMS code for the mobile, which is then
		// polled for by number.
		code.findViewById(R.id.codeDialogOK).performClick();
		assertTrue(d.waitFor(() -> webOrNull("smscode?mobile=" + mobile) != null, 10000));
		// The dialog must be closed before the form fields under it are typed into.
		assertTrue(d.waitFor(() -> !code.isShowing(), 5000));
		d.type(R.id.edt_verification_code, Droid.web("smscode?mobile=" + mobile));
		d.type(R.id.edt_register_password, password);
		d.type(R.id.edt_register_password_comfirm, password);
		d.click(R.id.btn_register);
		assertTrue(d.waitFor(() -> d.top() instanceof LoginActivity, 10000));
		assertTrue(ShadowToast.showedToast(doneToast));
	}

	private ChangeControlActivity logInAs(String user, String password) {
		d.type(R.id.login_username, user);
		d.type(R.id.login_pass, password);
		d.click(R.id.login_btn);
		return d.waitFor(ChangeControlActivity.class, 20000);
	}

	@Test
	public void registerANewNumberAndLogIn() {
		d.launch(LaunchActivity.class);
		d.waitFor(LoginActivity.class, 5000);
		d.click(R.id.txt_login_register);
		register("13700000000", "abc123", "注册成功");
		// After registering, the login screen already holds the new number in its user field.
		assertEquals("13700000000", ((TextView) d.top().findViewById(R.id.login_username)).getText().toString());
		logInAs("13700000000", "abc123");
		// The web log records the registration call made for this account.
		assertTrue(Droid.web("log").contains("RegMobileUser"));
	}

	@Test
	public void resetAForgottenPasswordAndLogIn() {
		d.launch(LaunchActivity.class);
		d.waitFor(LoginActivity.class, 5000);
		d.click(R.id.txt_login_forget);
		register("13900000000", "newpass1", "密码重置成功");
		logInAs("13900000000", "newpass1");
	}

	@Test
	public void addASecondAccountAndSwitch() throws Exception {
		// the owner shares 家 with 13900000000 (as on the sub-user screen), so that account has a gateway
		new java.net.URL("http://api.vendor.example/iot.ashx?method=DevSubUser&username=" + Droid.USER
				+ "&password=49e6a85884a37d91&devjid=ctl001@iot.example&subuser=13900000000&opt=bind").openStream().close();
		StartIT.securityHome(d);
		// the home's own start requests end first: AddAccount takes any device list that arrives as its own
		d.idle(3000);
		d.click(R.id.rl_account);
		AccountManagerActivity am = d.waitFor(AccountManagerActivity.class, 5000);
		d.click(R.id.rl_addnewaccount);
		d.waitFor(AddAccountActivity.class, 5000);
		d.type(R.id.username, "13900000000");
		d.type(R.id.password, Droid.PASSWORD);
		d.click(R.id.add);
		d.waitFor(AccountManagerActivity.class, 20000);
		// Adding an account does not switch to it: the owner's row keeps the check mark.
		assertTrue(ShadowToast.showedToast(am.getString(R.string.add_success)));
		assertEquals("13800000000", checked(am));
		StartIT.pick(d, R.id.account_list, "13900000000");
		// Picking a row switches accounts asynchronously, so the check mark is polled for rather
		// than read at once.
		assertTrue(d.waitFor(() -> "13900000000".equals(checked(am)), 20000));
		assertTrue(ShadowToast.showedToast(am.getString(R.string.cut_success)));
		StartIT.pick(d, R.id.account_list, "13800000000");
		assertTrue(d.waitFor(() -> "13800000000".equals(checked(am)), 20000));
		// (?s) lets .* cross line breaks, while [^\n]* keeps GetFromList and username=13900000000
		// on the same log line, so the device list must have been fetched for the second account.
		assertTrue(Droid.web("log").matches("(?s).*GetFromList[^\n]*username=13900000000.*"));
		d.click(R.id.back);
		d.waitFor(SecurityActivity.class, 20000);
	}

	/** The account of the list row whose check mark shows. */
	private static String checked(Activity am) {
		// Each row is built afresh with getView(i, null, list) instead of taken from laid-out
		// children, so this works without a layout pass; it returns the first checked row's name,
		// or null when none shows the mark.
		android.widget.ListView list = (android.widget.ListView) am.findViewById(R.id.account_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (row.findViewById(R.id.check).getVisibility() == View.VISIBLE) {
				return ((TextView) row.findViewById(R.id.name)).getText().toString();
			}
		}
		return null;
	}

	@Test
	public void changeThePasswordAndLogInAgain() {
		StartIT.securityHome(d);
		d.click(R.id.rl_changepwd);
		d.waitFor(ChangeUserPWDActivity.class, 5000);
		d.type(R.id.edt_pwd, Droid.PASSWORD);
		d.type(R.id.edt_chooespwd, "654321");
		d.type(R.id.edt_comfirmpwd, "654321");
		d.click(R.id.ok);
		d.waitFor(SecurityActivity.class, 10000);
		assertTrue(ShadowToast.showedToast(d.top().getString(R.string.edit_success)));
		// The stored password is encrypted; decrypted, it must equal characters 8 to 23 of the MD5
		// hex digest of the new password, 16 of its 32 characters.
		User u = DataSupport.where("username = ?", Droid.USER).find(User.class).get(0);
		assertEquals(EncodeHelper.md5("654321").substring(8, 24), GSEncryptionAndDecryption.decryptionPassword(u.getPassword()));
		// Killing the app and launching the login screen directly proves the new password works
		// against the server, not only in the local table.
		d.kill();
		d.launch(LoginActivity.class);
		logInAs(Droid.USER, "654321");
	}

	/** Draws a pattern (cells 0-8, row by row) on the lock view. */
	private void draw(int viewId, int... cells) {
		// Cells are numbered 0 to 8 row by row and each touch lands in the centre of its cell.
		View v = d.top().findViewById(viewId);
		// The view has zero width until laid out, which would put every touch at (0, 0).
		assertTrue(d.waitFor(() -> v.getWidth() > 0, 3000));
		float w = v.getWidth() / 3f, h = v.getHeight() / 3f;
		long t = SystemClock.uptimeMillis();
		// The loop runs cells.length + 1 times: i = 0 is DOWN on the first cell, the middle steps
		// MOVE to each following cell, and the last step is UP on the last cell (Math.min keeps
		// the index in range). For GESTURE on a 300-pixel view, w = 100, so cell 7 is touched at
		// (150, 250).
		for (int i = 0; i <= cells.length; i++) {
			int c = cells[Math.min(i, cells.length - 1)];
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == cells.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, (c % 3 + 0.5f) * w, (c / 3 + 0.5f) * h, 0));
		}
		// Lets the work posted by the touch events run before the caller checks the screen.
		d.pump();
	}

	/** From the gesture settings: turns the switch on and draws the gesture twice. */
	private void setGesture() {
		// Expects the gesture settings screen to be on top or about to be. Turning the switch on
		// opens pattern creation; the first drawing asks for a confirmation, and the same pattern
		// drawn again returns here with the switch on.
		SettingGestureActivity s = d.waitFor(SettingGestureActivity.class, 5000);
		d.click(R.id.gesture_switch);
		d.waitFor(CreatPatternPassword.class, 5000);
		draw(R.id.gesturepwd_create_lockview, GESTURE);
		assertEquals(d.top().getString(R.string.lockpattern_need_to_confirm), text(R.id.gesturepwd_create_text));
		draw(R.id.gesturepwd_create_lockview, GESTURE);
		d.waitFor(SettingGestureActivity.class, 5000);
		assertTrue(ShadowToast.showedToast(s.getString(R.string.CreatPatternPassword_suc)));
		assertTrue(((CompoundButton) s.findViewById(R.id.gesture_switch)).isChecked());
	}

	private String text(int id) {
		return ((TextView) d.top().findViewById(id)).getText().toString();
	}

	/** The user leaves for over a minute: the stored verify time goes 61 s back. */
	private static void away() {
		ContentValues values = new ContentValues();
		// The verify time is stored in seconds (milliseconds / 1000), so subtracting 61 puts it
		// just over a minute in the past.
		values.put("verifytime", System.currentTimeMillis() / 1000 - 61);
		DataSupport.updateAll(User.class, values, "username=?", Droid.USER);
	}

	@Test
	public void setAndTurnOffTheGestureFromTheRobotSettings() {
		StartIT.logIn(d, Droid.USER, Droid.PASSWORD);
		// The gateway list loads asynchronously; the row to pick must be present first.
		d.waitFor(() -> ((AdapterView<?>) d.top().findViewById(R.id.list)).getCount() > 0, 10000);
		StartIT.pick(d, R.id.list, "看护机器人");
		d.waitFor(WatchmenIndexActivity.class, 30000);
		d.click(R.id.txt_tab_setting);
		d.idle(500); // the tab's fragment shows
		// Before a gesture is set, the robot settings show the protection as off.
		assertEquals(d.top().getString(R.string.event_switch_off), text(R.id.txt_protect_content));
		d.click(R.id.rl_wm_seting_protect);
		setGesture();
		d.click(R.id.back);
		d.waitFor(WatchmenIndexActivity.class, 5000);
		assertEquals(d.top().getString(R.string.event_switch_on), text(R.id.txt_protect_content));
		d.click(R.id.rl_wm_seting_protect);
		// reset: the login password clears the gesture; then a new one is set
		d.click(R.id.reset);
		// The reset dialog's view is the text field that takes the login password.
		android.app.AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((TextView) shadowOf(ask).getView()).setText(Droid.PASSWORD);
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		d.idle(300);
		// The correct login password clears the gesture and turns the switch off.
		assertTrue(ShadowToast.showedToast(d.top().getString(R.string.reset_gesture)));
		assertFalse(((CompoundButton) d.top().findViewById(R.id.gesture_switch)).isChecked());
		setGesture();
		// Turning the switch off asks for the current gesture first; once it is drawn, the stored
		// gesture becomes an empty string and the robot settings show protection off again.
		d.click(R.id.gesture_switch);
		d.waitFor(UnlockGesturePasswordActivity.class, 5000);
		draw(R.id.gesturepwd_unlock_lockview, GESTURE);
		d.waitFor(SettingGestureActivity.class, 5000);
		assertFalse(((CompoundButton) d.top().findViewById(R.id.gesture_switch)).isChecked());
		assertEquals("", DataSupport.where("username = ?", Droid.USER).find(User.class).get(0).getGesturepwd());
		d.click(R.id.back);
		d.waitFor(WatchmenIndexActivity.class, 5000);
		assertEquals(d.top().getString(R.string.event_switch_off), text(R.id.txt_protect_content));
	}

	@Test
	public void unlockAfterAMinuteAwayAndFiveWrongTriesLogOut() throws Exception {
		StartIT.securityHome(d);
		// Until a gesture is set, the security home's menu shows it as off.
		assertEquals(d.top().getString(R.string.event_switch_off), text(R.id.menu_gesture));
		d.click(R.id.rl_gesture);
		setGesture();
		away();
		// Leaving the settings after the verify time has aged brings up the unlock screen.
		d.click(R.id.back);
		UnlockGesturePasswordActivity u = d.waitFor(UnlockGesturePasswordActivity.class, 5000);
		draw(R.id.gesturepwd_unlock_lockview, WRONG);
		// After one wrong pattern the text is the error string, then 4, then the times string:
		// four tries left.
		assertEquals(u.getString(R.string.lockpattern_pwd_error) + 4 + u.getString(R.string.times), text(R.id.gesturepwd_unlock_text));
		// the lockout countdown (nothing in the app starts it) shows the seconds left
		java.lang.reflect.Field f = UnlockGesturePasswordActivity.class.getDeclaredField("attemptLockout");
		// The field holds a Runnable; running it, then advancing the main looper by 1.5 s, lets
		// its countdown update the text.
		f.setAccessible(true);
		((Runnable) f.get(u)).run();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		// The current text doubles as the failure message, so a mismatch shows what was on screen.
		assertTrue(text(R.id.gesturepwd_unlock_text), text(R.id.gesturepwd_unlock_text).matches("\\d+" + u.getString(R.string.secondtoretry)));
		// The main looper is advanced 31 s more before the right pattern is drawn.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		draw(R.id.gesturepwd_unlock_lockview, GESTURE);
		d.waitFor(SecurityActivity.class, 5000);
		assertTrue(ShadowToast.showedToast(u.getString(R.string.unlock_success)));
		// the next start: the security home asks for the gesture at once
		d.kill();
		d.launch(LaunchActivity.class);
		// With a gesture stored, the next start goes to the unlock screen before the security
		// home.
		d.waitFor(UnlockGesturePasswordActivity.class, 10000);
		draw(R.id.gesturepwd_unlock_lockview, GESTURE);
		d.waitFor(SecurityActivity.class, 5000);
		// away again: five wrong tries log out
		d.click(R.id.rl_gesture);
		d.waitFor(SettingGestureActivity.class, 5000);
		away();
		d.click(R.id.back);
		d.waitFor(UnlockGesturePasswordActivity.class, 5000);
		// Five wrong patterns in a row log the user out.
		for (int i = 0; i < 5; i++) {
			draw(R.id.gesturepwd_unlock_lockview, WRONG);
		}
		d.waitFor(LoginActivity.class, 5000);
		User user = DataSupport.where("username = ?", Droid.USER).find(User.class).get(0);
		// Logging out this way leaves both the stored password and the gesture as empty strings.
		assertEquals("", user.getPassword());
		assertEquals("", user.getGesturepwd());
	}
}
