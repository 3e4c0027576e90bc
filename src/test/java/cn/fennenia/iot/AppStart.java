package cn.fennenia.iot;

import android.app.Activity;
import android.widget.AdapterView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.fennenia.iot.ui.ChangeControlActivity;
import cn.fennenia.iot.ui.LaunchActivity;
import cn.fennenia.iot.ui.LoginActivity;
import cn.fennenia.iot.ui.SecurityActivity;
import cn.fennenia.iot.ui.WatchmenIndexActivity;

/**
 * Starts the program as a user does (README: mvn -q verify -Dit.test=AppStart): the launcher opens LaunchActivity,
 * the account the stand-in hosts hold is typed on the login screen, a gateway is picked, and each screen's visible
 * texts are printed down to the home screen; then the same for the robot gateway.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Rule
	public final Droid d = new Droid();

	private void show(Activity a) {
		System.out.println("== " + a.getClass().getSimpleName() + ": " + Droid.texts(a));
	}

	@Test
	public void start() {
		show(d.launch(LaunchActivity.class));
		show(d.waitFor(LoginActivity.class, 5000));
		d.type(R.id.login_username, Droid.USER);
		d.type(R.id.login_pass, Droid.PASSWORD);
		d.click(R.id.login_btn);
		d.waitFor(ChangeControlActivity.class, 20000);
		d.waitFor(() -> ((AdapterView<?>) d.top().findViewById(R.id.list)).getCount() > 0, 10000);
		d.idle(500);
		show(d.top());
		StartIT.pick(d, R.id.list, "家");
		d.waitFor(SecurityActivity.class, 30000);
		d.idle(2000);
		show(d.seen().get(3));
		show(d.top());
		// the right menu's current gateway row: switch to the robot gateway
		d.click(R.id.menu_nowcontrol);
		d.waitFor(ChangeControlActivity.class, 5000);
		d.idle(1000);
		show(d.top());
		StartIT.pick(d, R.id.list, "看护机器人");
		d.idle(3000);
		d.click(R.id.back);
		d.waitFor(WatchmenIndexActivity.class, 30000);
		d.idle(2000);
		show(d.top());
	}
}
