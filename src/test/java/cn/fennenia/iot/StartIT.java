/*
 * Logs in through the UI as a user would and follows the start path to the security or robot home.
 * It also covers a wrong password, automatic login on restart, remembered accounts, logging out,
 * and a second login from another client. logIn, pick and securityHome are static, so the other
 * test classes reach their screens by the same steps. After each path, the stored User rows and
 * the service's shared preferences are checked.
 */
package cn.fennenia.iot;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.List;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import cn.fennenia.iot.model.User;
import cn.fennenia.iot.system.EncodeHelper;
import cn.fennenia.iot.system.GSEncryptionAndDecryption;
import cn.fennenia.iot.ui.ChangeControlActivity;
import cn.fennenia.iot.ui.LaunchActivity;
import cn.fennenia.iot.ui.LoadingDataActivity;
import cn.fennenia.iot.ui.LoginActivity;
import cn.fennenia.iot.ui.SecurityActivity;
import cn.fennenia.iot.ui.WatchmenIndexActivity;

// The start path against the stand-in hosts.
@RunWith(RobolectricTestRunner.class)
public class StartIT {
	@Rule
	public final Droid d = new Droid();

	/** From the launcher, by hand, to the list of gateways. */
	static ChangeControlActivity logIn(Droid d, String user, String password) {
		// Starting from the launcher, the app must route to the login screen.
		d.launch(LaunchActivity.class);
		d.waitFor(LoginActivity.class, 5000);
		d.type(R.id.login_username, user);
		d.type(R.id.login_pass, password);
		d.click(R.id.login_btn);
		// Allows 20 s for the login round trip; returns the gateway list screen.
		return d.waitFor(ChangeControlActivity.class, 20000);
	}

	/** Taps the row of an adapter view whose texts contain text. */
	static void pick(Droid d, int listId, String text) {
		// Rows are built fresh through getView; only the first match is clicked, with its adapter
		// id. With no match, the test fails and lists every text on screen.
		AdapterView<?> list = (AdapterView<?>) d.top().findViewById(listId);
		ListAdapter adapter = (ListAdapter) list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			if (Droid.texts(row).contains(text)) {
				list.performItemClick(row, i, adapter.getItemId(i));
				// Runs the work the item click queued, so the caller's next wait sees the new
				// screen.
				d.pump();
				return;
			}
		}
		fail("no row " + text + " in " + Droid.texts(d.top()));
	}

	static SecurityActivity securityHome(Droid d) {
		logIn(d, Droid.USER, Droid.PASSWORD);
		// The gateway list fills asynchronously; 家 can be picked only once it has rows.
		d.waitFor(() -> ((AdapterView<?>) d.top().findViewById(R.id.list)).getCount() > 0, 10000);
		pick(d, R.id.list, "家");
		return d.waitFor(SecurityActivity.class, 30000);
	}

	private void loaded() {
		// d.seen keeps the activities the test passed through, so the loading screen is found
		// after it has closed, and it must have reached 100%.
		for (Activity a : d.seen()) {
			if (a instanceof LoadingDataActivity) {
				assertEquals("100%", ((TextView) a.findViewById(R.id.txt_progresstxt)).getText().toString());
				return;
			}
		}
		fail("no loading screen");
	}

	@Test
	public void logInByHandToTheSecurityHome() {
		securityHome(d);
		loaded();
		// the talk and video servers' addresses come over https
		assertTrue(d.waitFor(() -> Droid.web("log").contains("GET https://api.vendor.example/cloud.ashx {type=talk}"), 10000));
	}

	@Test
	public void logInByHandToTheRobotHome() {
		logIn(d, Droid.USER, Droid.PASSWORD);
		d.waitFor(() -> ((AdapterView<?>) d.top().findViewById(R.id.list)).getCount() > 0, 10000);
		pick(d, R.id.list, "看护机器人");
		d.waitFor(WatchmenIndexActivity.class, 30000);
		loaded();
	}

	@Test
	public void wrongPasswordShowsTheErrorAndForgetsThePassword() {
		securityHome(d);
		// Ends the running app, then opens the login screen directly rather than through the
		// launcher.
		d.kill();
		d.launch(LoginActivity.class);
		d.type(R.id.login_username, Droid.USER);
		d.type(R.id.login_pass, "wrong");
		d.click(R.id.login_btn);
		TextView error = (TextView) d.top().findViewById(R.id.login_error);
		assertTrue(d.waitFor(() -> error.getVisibility() == View.VISIBLE, 10000));
		assertEquals(d.top().getString(R.string.name_pass_error), error.getText().toString());
		// After the failed login, the stored password for the user is the empty string.
		assertEquals("", DataSupport.where("username = ?", Droid.USER).find(User.class).get(0).getPassword());
	}

	@Test
	public void theNextStartLogsInByItself() {
		securityHome(d);
		d.kill();
		// the service keeps the account for its own restart, the password not as the server takes it
		String kept = RuntimeEnvironment.getApplication().getSharedPreferences("xmppclientinfo", 0).getString("password", "");
		// The password the server takes is characters 8 to 23 (16 in all) of the MD5 of the plain
		// one. The kept value must differ from it yet decrypt to it.
		String password = EncodeHelper.md5(Droid.PASSWORD).substring(8, 24);
		assertNotEquals(password, kept);
		assertEquals(password, GSEncryptionAndDecryption.decryptionPassword(kept));
		// Cleared so that only the second start's activities are checked below.
		d.seen().clear();
		d.launch(LaunchActivity.class);
		d.waitFor(SecurityActivity.class, 10000);
		// Not one activity of the second start may be the login screen.
		for (Activity a : d.seen()) {
			assertFalse(a instanceof LoginActivity);
		}
	}

	@Test
	public void rememberedAccountsArePickedAndDeleted() {
		// Two accounts are remembered, with usernames only.
		for (String name : new String[] { Droid.USER, "13900000000" }) {
			User u = new User();
			u.setUsername(name);
			u.save();
		}
		d.launch(LaunchActivity.class);
		LoginActivity login = d.waitFor(LoginActivity.class, 5000);
		d.click(R.id.dropdown_button);
		pick(d, R.id.accounts, "13900000000");
		assertEquals("13900000000", ((TextView) login.findViewById(R.id.login_username)).getText().toString());
		d.click(R.id.dropdown_button);
		// Removes the account at index 0 of the dropdown, leaving one of the two.
		login.ondelete(0);
		assertEquals(1, DataSupport.findAll(User.class).size());
	}

	@Test
	public void logOutReturnsToTheLoginScreen() {
		securityHome(d);
		d.click(R.id.menu_exit);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		d.waitFor(LoginActivity.class, 5000);
		// Logging out clears the stored password.
		assertEquals("", DataSupport.where("username = ?", Droid.USER).find(User.class).get(0).getPassword());
	}

	@Test
	public void aSecondLoginElsewhereShowsTheDialog() throws Exception {
		securityHome(d);
		// A second XMPP client logs in as the same user with SASL and TLS off; the app must then
		// show the loggedinother dialog.
		ConnectionConfiguration config = new ConnectionConfiguration("iot.example", 5222);
		config.setSASLAuthenticationEnabled(false);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPConnection other = new XMPPConnection(config);
		other.connect();
		other.login(Droid.USER, "49ba59abbe56e057", "client");
		try {
			assertTrue(d.waitFor(() -> d.dialog() != null, 10000));
			Dialog dialog = d.dialog();
			assertTrue(Droid.texts(dialog).contains(d.top().getString(R.string.loggedinother)));
			dialog.findViewById(R.id.btn_ok).performClick();
			d.waitFor(LoginActivity.class, 5000);
		} finally {
			// Disconnected in finally, so the second connection closes even when an assertion
			// fails.
			other.disconnect();
		}
	}
}
