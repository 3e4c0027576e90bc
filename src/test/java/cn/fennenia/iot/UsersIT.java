package cn.fennenia.iot;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.fennenia.iot.ui.AddUserActivity;
import cn.fennenia.iot.ui.UserlistActivity;

// J48, J49: sub-users of a gateway and their permissions.
@RunWith(RobolectricTestRunner.class)
public class UsersIT {
	@Rule
	public final Droid d = new Droid();

	/** The row of the list whose texts contain text, or -1. */
	private int row(int listId, String text) {
		AdapterView<?> list = (AdapterView<?>) d.top().findViewById(listId);
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			if (Droid.texts(list.getAdapter().getView(i, null, list)).contains(text))
				return i;
		return -1;
	}

	private static PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	private boolean logged(String host, String text) {
		return d.waitFor(() -> (host.equals("web") ? Droid.web("log") : Droid.gateway("log")).contains(text), 10000);
	}

	private UserlistActivity users() {
		StartIT.securityHome(d);
		d.click(R.id.menu_user);
		UserlistActivity users = d.waitFor(UserlistActivity.class, 5000);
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
		Droid.web("account?mobile=13700000000");
		UserlistActivity users = users();
		addUser("13700000000", "小王");
		assertTrue(logged("gateway", "set adduser_autority"));
		d.idle(1000);
		d.click(R.id.back);
		assertTrue(Droid.texts(d.top()).toString(), d.waitFor(() -> row(R.id.list, "小王") >= 0, 10000));

		users.onEdit(row(R.id.list, "小王"));
		d.waitFor(AddUserActivity.class, 5000);
		d.type(R.id.username, "老王");
		d.click(R.id.next);
		assertTrue(logged("gateway", "name=\"老王\""));
		d.idle(1000);
		d.click(R.id.back);
		d.waitFor(UserlistActivity.class, 5000);
		assertTrue(d.waitFor(() -> row(R.id.list, "老王") >= 0 && row(R.id.list, "小王") < 0, 10000));

		users.onDelete(row(R.id.list, "老王"));
		popup().getContentView().findViewById(R.id.pop_delete).performClick();
		assertTrue(d.waitFor(() -> row(R.id.list, "老王") < 0, 10000));
		assertTrue(logged("gateway", "list_deleteautority"));
		assertTrue(Droid.web("log"), logged("web", "unbind"));
	}

	@Test
	public void anUnregisteredAccountIsRefused() {
		users();
		addUser("13600000000", "路人");
		String refused = d.top().getString(R.string.user_not_register);
		assertTrue(d.waitFor(() -> refused.equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertFalse(Droid.gateway("log").contains("路人"));
	}
}
