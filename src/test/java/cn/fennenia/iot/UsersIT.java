/*
 * Manages the sub-users of gateway 家 from the user list: adding, renaming and deleting one,
 * refusing an unregistered account, and granting and revoking a device permission. The sub-user
 * then meets that revoked permission after logging in. users opens the list after the owner's
 * login, and addUser fills the add screen. permit sets a level from the permission list, and
 * granted waits for the matching gateway request. Results are read from the gateway and web host
 * logs, polled until the expected text shows.
 */
package cn.fennenia.iot;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.util.Arrays;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cn.fennenia.iot.ui.AddUserActivity;
import cn.fennenia.iot.ui.ChangeControlActivity;
import cn.fennenia.iot.ui.LoginActivity;
import cn.fennenia.iot.ui.DevPermissionActivity;
import cn.fennenia.iot.ui.SecurityActivity;
import cn.fennenia.iot.ui.SensorViewActivity;
import cn.fennenia.iot.ui.SensorsActivity;
import cn.fennenia.iot.ui.UserlistActivity;

// Sub-users of a gateway and their permissions.
@RunWith(RobolectricTestRunner.class)
public class UsersIT {
	@Rule
	public final Droid d = new Droid();

	/** The row of the list whose texts contain text, or -1. */
	private int row(int listId, String text) {
		AdapterView<?> list = (AdapterView<?>) d.top().findViewById(listId);
		// Gives -1 while the adapter is still null, so it can be polled before the list is filled.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			if (Droid.texts(list.getAdapter().getView(i, null, list)).contains(text))
				return i;
		return -1;
	}

	private static PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	private boolean logged(String host, String text) {
		// "web" reads the web host's log; any other value reads the gateway's.
		return d.waitFor(() -> (host.equals("web") ? Droid.web("log") : Droid.gateway("log")).contains(text), 10000);
	}

	private UserlistActivity users() {
		StartIT.securityHome(d);
		d.click(R.id.menu_user);
		UserlistActivity users = d.waitFor(UserlistActivity.class, 5000);
		// 家人 is a sub-user already there; its row showing means the list has loaded.
		assertTrue(d.waitFor(() -> row(R.id.list, "家人") >= 0, 10000));
		return users;
	}

	private void addUser(String account, String name) {
		d.click(R.id.add);
		d.waitFor(AddUserActivity.class, 5000);
		d.type(R.id.userjid, account);
		d.type(R.id.username, name);
		d.click(R.id.next);
	}

	@Test
	public void addListEditAndDeleteASubUser() {
		// Makes 13700000000 known to the web host before it is added.
		Droid.web("account?mobile=13700000000");
		UserlistActivity users = users();
		addUser("13700000000", "小王");
		assertTrue(logged("gateway", "set adduser_autority"));
		// Lets the save settle before going back.
		d.idle(1000);
		d.click(R.id.back);
		assertTrue(Droid.texts(d.top()).toString(), d.waitFor(() -> row(R.id.list, "小王") >= 0, 10000));

		// onEdit is called directly with the row index found by name.
		users.onEdit(row(R.id.list, "小王"));
		d.waitFor(AddUserActivity.class, 5000);
		assertEquals("13700000000", ((android.widget.TextView) d.top().findViewById(R.id.userjid)).getText().toString());
		d.type(R.id.username, "老王");
		d.click(R.id.next);
		// The rename reaches the gateway as name="老王".
		assertTrue(logged("gateway", "name=\"老王\""));
		d.idle(1000);
		d.click(R.id.back);
		d.waitFor(UserlistActivity.class, 5000);
		// New name present and old name gone in the same poll.
		assertTrue(d.waitFor(() -> row(R.id.list, "老王") >= 0 && row(R.id.list, "小王") < 0, 10000));

		users.onDelete(row(R.id.list, "老王"));
		// The delete confirmation is the latest popup.
		popup().getContentView().findViewById(R.id.pop_delete).performClick();
		assertTrue(d.waitFor(() -> row(R.id.list, "老王") < 0, 10000));
		assertTrue(logged("gateway", "list_deleteautority"));
		// Deleting also sends an unbind to the web host.
		assertTrue(Droid.web("log"), logged("web", "unbind"));

		// a user of another domain shows its whole jid and is edited under it
		users.onEdit(row(R.id.list, "游客"));
		d.waitFor(AddUserActivity.class, 5000);
		assertEquals("guest@iot.example", ((android.widget.TextView) d.top().findViewById(R.id.userjid)).getText().toString());
		d.type(R.id.username, "客人");
		d.click(R.id.next);
		// Only request lines, those starting REQ, count, and one line must hold both the new name
		// and the full jid.
		assertTrue(d.waitFor(() -> Arrays.stream(Droid.gateway("log").split("\n"))
				.anyMatch(l -> l.startsWith("REQ") && l.contains("客人") && l.contains("jid=\"guest@iot.example\"")), 10000));
	}

	@Test
	public void anUnregisteredAccountIsRefused() {
		users();
		addUser("13600000000", "路人");
		String refused = d.top().getString(R.string.user_not_register);
		// An unknown account gets the user_not_register toast.
		assertTrue(d.waitFor(() -> refused.equals(ShadowToast.getTextOfLatestToast()), 10000));
		// Nothing carrying the refused name reached the gateway.
		assertFalse(Droid.gateway("log").contains("路人"));
	}

	/** In the permission list, sets the level of the row named name (0 none ... 3 read and write). */
	private void permit(String name, int level) {
		StartIT.pick(d, R.id.list, name);
		// The level is used as both list position and id, so position 3 is read and write and 0 is
		// none.
		ListView levels = (ListView) popup().getContentView().findViewById(R.id.pms_list);
		levels.performItemClick(null, level, level);
		// The chooser closes once a level is taken.
		assertTrue(d.waitFor(() -> !popup().isShowing(), 10000));
	}

	/** The gateway was asked to set the level of the remote (device 4, type 8), attributes in any order. */
	private boolean granted(int level) {
		// The lookaheads accept id, type and authority in any order inside one device element.
		Pattern p = Pattern.compile("set autority .*<device(?=[^>]*id=\"4\")(?=[^>]*type=\"8\")(?=[^>]*authority=\"" + level + "\")");
		return d.waitFor(() -> p.matcher(Droid.gateway("log")).find(), 10000);
	}

	@Test
	public void aSubUserGetsControlOfADeviceAndLosesIt() {
		UserlistActivity users = users();
		// the account may use the gateway (web binding), as the owner grants it
		users.onEdit(row(R.id.list, "家人"));
		d.waitFor(AddUserActivity.class, 5000);
		// Turning on empower before saving makes the app bind the account on the web host.
		d.click(R.id.user_empower_switch);
		d.click(R.id.next);
		assertTrue(logged("gateway", "adduser_autority"));
		d.idle(1000);
		d.click(R.id.back);
		d.waitFor(UserlistActivity.class, 5000);
		String web = Droid.web("log");
		// The web log must hold a bind for 13900000000.
		assertTrue(web.contains("opt=bind") && web.contains("subuser=13900000000"));

		StartIT.pick(d, R.id.list, "家人");
		d.waitFor(DevPermissionActivity.class, 5000);
		assertTrue(d.waitFor(() -> row(R.id.list, "客厅空调遥控") >= 0, 10000));
		permit("客厅空调遥控", 3);
		assertTrue(granted(3));
		permit("客厅空调遥控", 0);
		// Granting 3 and then 0 leaves the remote without permission for the sub-user.
		assertTrue(granted(0));
		d.idle(1000);

		// the owner logs out, the sub-user logs in
		d.click(R.id.back);
		d.waitFor(UserlistActivity.class, 5000);
		d.click(R.id.back);
		d.waitFor(SecurityActivity.class, 5000);
		d.click(R.id.menu_exit);
		// Confirms the exit dialog, which returns to the login screen for the sub-user.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		d.waitFor(LoginActivity.class, 5000);
		d.type(R.id.login_username, "13900000000");
		d.type(R.id.login_pass, Droid.PASSWORD);
		d.click(R.id.login_btn);
		d.waitFor(ChangeControlActivity.class, 20000);
		d.waitFor(() -> row(R.id.list, "家") >= 0, 10000);
		StartIT.pick(d, R.id.list, "家");
		d.waitFor(SecurityActivity.class, 30000);
		d.click(R.id.index_sensor);
		d.waitFor(SensorsActivity.class, 5000);
		assertTrue(d.waitFor(() -> row(R.id.videolist, "客厅空调遥控") >= 0, 10000));
		StartIT.pick(d, R.id.videolist, "客厅空调遥控");
		d.waitFor(SensorViewActivity.class, 5000);
		// Waits until the remote's 开机 key is listed before building its row.
		assertTrue(d.waitFor(() -> row(R.id.sensor_info_list, "开机") >= 0, 10000));
		AdapterView<?> list = (AdapterView<?>) d.top().findViewById(R.id.sensor_info_list);
		View button = list.getAdapter().getView(row(R.id.sensor_info_list, "开机"), null, list);
		button.findViewById(R.id.remote_backgrund).performClick();
		String denied = d.top().getString(R.string.tip_nopermission);
		assertTrue(d.waitFor(() -> denied.equals(ShadowToast.getTextOfLatestToast()), 10000));
		// The control request still reaches the gateway; the refusal comes back only as the
		// no-permission toast.
		assertTrue(Droid.gateway("log").contains("remoteControl_"));
	}
}
