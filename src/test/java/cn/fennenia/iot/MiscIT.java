/*
 * Drives the app under Robolectric through the skin choice and where it is stored, the about,
 * help, statement and friend pages, and the self-update from the dialog through the download to
 * the install request. It also covers cancelling that download, logging in again after a
 * connectivity broadcast, and the visitor entry through the portal web page. Each test reaches its
 * starting screen through StartIT helpers and the Droid rule, then waits with millisecond limits
 * on activities, dialogs, broadcasts or log contents. The update tests must call updateDialog
 * before tapNotification, because clicking the dialog's positive button is what starts
 * DownloadService and its notification.
 */
package cn.fennenia.iot;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import cn.fennenia.iot.model.User;
import cn.fennenia.iot.system.DownloadService;
import cn.fennenia.iot.system.GSEncryptionAndDecryption;
import cn.fennenia.iot.ui.AboutActivity;
import cn.fennenia.iot.ui.ChangeControlActivity;
import cn.fennenia.iot.ui.FileMgrActivity;
import cn.fennenia.iot.ui.ForegroundActivity;
import cn.fennenia.iot.ui.ForegroundVideoActivity;
import cn.fennenia.iot.ui.HelpActivity;
import cn.fennenia.iot.ui.HelpDetailActivity;
import cn.fennenia.iot.ui.LaunchActivity;
import cn.fennenia.iot.ui.LoginActivity;
import cn.fennenia.iot.ui.SecurityActivity;
import cn.fennenia.iot.ui.SkinActivity;
import cn.fennenia.iot.ui.StatementActivity;
import cn.fennenia.iot.ui.FriendActivity;

// Skins, help and about, the self-update, reconnecting, and the visitor mode.
@RunWith(RobolectricTestRunner.class)
public class MiscIT {
	/**
	 * The rule instance every test and helper uses to launch, click, type and wait; JUnit applies
	 * it around each test method.
	 */
	@Rule
	public final Droid d = new Droid();
	/**
	 * The Robolectric application, used here for string resources, for its record of global
	 * broadcasts through shadowOf, and for registering local receivers.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Clicks the back control on the current top screen, one step per call; from the help detail,
	 * two calls return to the about screen.
	 */
	private void back() {
		d.click(R.id.back);
	}

	/** The broadcasts the app sent with this action. */
	private List<Intent> sent(String action) {
		List<Intent> out = new ArrayList<>();
		// Only broadcasts sent through the application, not through LocalBroadcastManager, are
		// recorded here; matches keep their send order, and an action never sent gives an empty
		// list.
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if (action.equals(i.getAction())) {
				out.add(i);
			}
		}
		return out;
	}

	/** The last update notification's tap, as the user taps it in the status bar. */
	private void tapNotification() throws Exception {
		// The service exists only after the update dialog's positive button started it, so the
		// helper waits up to five seconds and fails the test otherwise.
		assertTrue(d.waitFor(() -> d.service(DownloadService.class) != null, 5000));
		NotificationManager nm = (NotificationManager) d.service(DownloadService.class).getSystemService(Context.NOTIFICATION_SERVICE);
		// Only notifications whose ticker equals the start-download string are tapped;
		// String.valueOf turns a null ticker into the text null, which never matches. Sending
		// contentIntent opens the screen it targets, and pump runs before the caller waits for
		// FileMgrActivity.
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			if (app.getString(R.string.startdownload).equals(String.valueOf(n.tickerText))) {
				n.contentIntent.send();
			}
		}
		d.pump();
	}

	@Test
	public void aSkinColoursTheHeadersOfOtherScreens() {
		securityHome();
		// The red skin is chosen on the skin screen, then the about screen opened from the home
		// shows whether the choice reached a screen other than the skin screen.
		d.click(R.id.menu_skin);
		d.waitFor(SkinActivity.class, 5000);
		d.click(R.id.red);
		back();
		d.click(R.id.menu_about);
		AboutActivity about = d.waitFor(AboutActivity.class, 5000);
		int red = about.getResources().getColor(R.color.skin_red);
		// The cast assumes the header background is a plain ColorDrawable; any other drawable
		// fails the test with ClassCastException.
		assertEquals(red, ((ColorDrawable) about.findViewById(R.id.title_rl).getBackground()).getColor());
		// The skin must also be stored on the user's row, where the test expects red as skintype
		// 2.
		assertEquals(2, DataSupport.where("username = ?", Droid.USER).find(User.class).get(0).getSkintype());
	}

	@Test
	public void aboutOpensAHelpTopicAndTheStatement() {
		securityHome();
		d.click(R.id.menu_about);
		d.waitFor(AboutActivity.class, 5000);
		d.click(R.id.help);
		d.waitFor(HelpActivity.class, 5000);
		// The detail must show the picked question and, trimmed, entry 1 of help_answers, so the
		// answer array is expected to line up with the question list.
		StartIT.pick(d, R.id.help_list, "如何添加控制器？");
		HelpDetailActivity detail = d.waitFor(HelpDetailActivity.class, 5000);
		assertTrue(Droid.texts(detail).contains("如何添加控制器？"));
		assertTrue(Droid.texts(detail).contains(detail.getResources().getStringArray(R.array.help_answers)[1].trim()));
		back();
		back();
		d.waitFor(AboutActivity.class, 5000);
		d.click(R.id.statement);
		StatementActivity statement = d.waitFor(StatementActivity.class, 5000);
		assertTrue(Droid.texts(statement).contains(statement.getString(R.string.disclaimer_content).trim()));
		back();
		// Two backs leave the statement and the about screen, back to the security home.
		back();
		d.waitFor(SecurityActivity.class, 5000);
		d.click(R.id.menu_friend);
		assertTrue(Droid.texts(d.waitFor(FriendActivity.class, 5000)).contains(app.getString(R.string.invite_friend)));
	}

	private AlertDialog updateDialog() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the phone's SD card
		// Gives the web service version code 99 before the home loads, so the home's update check
		// has a newer version to offer.
		Droid.web("update?versioncode=99");
		securityHome();
		// The check runs after the home appears, so the test waits up to ten seconds for the
		// latest alert dialog to be showing.
		assertTrue(d.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10000));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.softwareupdate), shadowOf(dialog).getTitle().toString());
		// The web log must show that the app fetched the update manifest.
		assertTrue(Droid.web("log").contains("GET https://dl.updates.example/android_update.xml"));
		return dialog;
	}

	@Test
	public void aNewerVersionIsDownloadedAndInstalled() throws Exception {
		final List<Intent> installs = new ArrayList<>();
		// Records each ACTION_VIEW start, which is how the install request is seen; returning null
		// lets the start go on as usual instead of blocking it.
		Instrumentation.ActivityMonitor monitor = new Instrumentation.ActivityMonitor() {
			@Override
			public Instrumentation.ActivityResult onStartActivity(Intent intent) {
				if (Intent.ACTION_VIEW.equals(intent.getAction())) {
					installs.add(intent);
				}
				return null;
			}
		};
		// Activity starts pass through this instrumentation, so the monitor is added here and
		// removed in finally so that later tests do not inherit it.
		Instrumentation instr = ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();
		instr.addMonitor(monitor);
		try {
			updateDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			d.pump();
			tapNotification();
			FileMgrActivity files = d.waitFor(FileMgrActivity.class, 5000);
			// The wait is the longest in the file, 20 seconds, because the whole download has to
			// finish before the install request is made.
			assertTrue(d.waitFor(() -> installs.size() > 0, 20000));
			Intent install = installs.get(0);
			assertEquals("application/vnd.android.package-archive", install.getType());
			// The package must be 128 * 1024 = 131072 bytes, and exactly 100 progress broadcasts
			// with the update action must have been sent.
			assertEquals(128 * 1024, new File(install.getData().getPath()).length());
			assertEquals(100, sent("cn.fennenia.iot.softwareupdate").size());
			assertTrue(Droid.texts(files).contains(app.getString(R.string.download_finiish)));
			assertTrue(Droid.texts(files).contains(app.getString(R.string.install)));
		} finally {
			instr.removeMonitor(monitor);
		}
	}

	@Test
	public void cancelStopsTheDownload() throws Exception {
		updateDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		d.pump();
		tapNotification();
		FileMgrActivity files = d.waitFor(FileMgrActivity.class, 5000);
		d.click(R.id.cancel);
		assertTrue(d.waitFor(() -> Droid.texts(files).contains(app.getString(R.string.redownload)), 5000));
		// Counts progress broadcasts once the screen offers redownload, then idles three seconds;
		// an unchanged count shows nothing was sent after cancel, and fewer than 100 shows the
		// download stopped early.
		int progress = sent("cn.fennenia.iot.softwareupdate").size();
		d.idle(3000);
		assertEquals(progress, sent("cn.fennenia.iot.softwareupdate").size());
		assertTrue(progress < 100);
		assertTrue(Droid.texts(files).contains(app.getString(R.string.download)));
	}

	@Test
	public void aNetworkChangeLogsInAgain() {
		securityHome();
		final List<Integer> states = new ArrayList<>();
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// -9 marks an intent without a connectstate extra, so it cannot be taken for a
				// real state.
				states.add(intent.getIntExtra("connectstate", -9));
			}
		}, new IntentFilter("cn.fennenia.iot.connection"));
		// A global connectivity broadcast must make the app connect again; the test passes once a
		// connection broadcast carries state 1.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertTrue(d.waitFor(() -> states.contains(1), 15000));
	}

	@Test
	public void theVisitorLinkLogsInThroughThePortal() {
		d.launch(LaunchActivity.class);
		d.waitFor(LoginActivity.class, 5000);
		// The nologin control skips the credentials and opens the portal page in
		// ForegroundActivity.
		d.click(R.id.nologin);
		ForegroundActivity fg = d.waitFor(ForegroundActivity.class, 5000);
		WebView web = (WebView) fg.findViewById(R.id.web);
		assertEquals("http://www.media-portal.example/index/getphonepage", shadowOf(web).getLastLoadedUrl());
		d.idle(1000);
		// the portal page's visitor login hands over an account and its password, enciphered
		String link = "gsiotclientapplive&login&type=visitor&user=" + Droid.USER + "&password="
				+ GSEncryptionAndDecryption.encryptionPassword("49e6a85884a37d91");
		// The WebView does not run the portal page here, so the test calls the client's
		// shouldOverrideUrlLoading with the link the page would open, then expects the controller
		// list.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link);
		d.waitFor(ChangeControlActivity.class, 20000);
		// The list fills later, and picking by text before it has rows would find nothing.
		d.waitFor(() -> ((android.widget.AdapterView<?>) d.top().findViewById(R.id.list)).getCount() > 0, 10000);
		StartIT.pick(d, R.id.list, "家");
		d.waitFor(SecurityActivity.class, 30000);
	}

	@Test
	public void aVisitorCameraLinkPlaysOnTheVisitorAccount() throws Exception {
		final List<Intent> got = new ArrayList<>();
		IntentFilter f = new IntentFilter("cn.fennenia.iot.connection");
		f.addAction("cn.fennenia.iot.sso");
		// Collects connection and sso intents; the loop at the end requires every collected intent
		// to be a connection one, so any sso broadcast fails the test.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				got.add(intent);
			}
		}, f);
		d.launch(LaunchActivity.class);
		d.waitFor(LoginActivity.class, 5000);
		d.click(R.id.nologin);
		ForegroundActivity fg = d.waitFor(ForegroundActivity.class, 5000);
		// the visitor page logs in as the account it names
		assertTrue(d.waitFor(() -> !got.isEmpty(), 15000));
		// The first broadcast must carry connectstate 1; -9 would mean the extra was missing.
		assertEquals(1, got.get(0).getIntExtra("connectstate", -9));
		// a camera link of the portal page: <gateway jid>&<camera id>&<name>
		WebView web = (WebView) fg.findViewById(R.id.web);
		// The camera name is URL-encoded as UTF-8 so that the link stays a valid URL.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.media-portal.example/live/ctl001@iot.example&1&"
				+ URLEncoder.encode("客厅摄像机", "UTF-8"));
		ForegroundVideoActivity video = d.waitFor(ForegroundVideoActivity.class, 5000);
		// the gateway answers the visitor's order as the owner's (the stream's address), and the screen plays it
		String visitor = "ctl001 sample_visitor@iot.example/";
		// (?s) lets .* span lines; a single response line for the visitor's resource must name
		// webCamera, an rtmp url and the play state. visitor is put into the regex unquoted, so
		// its dot matches any character.
		assertTrue(d.waitFor(() -> gatewayLog().matches("(?s).*\nRES " + visitor + "\\S+ result webCamera [^\n]*<url>rtmp://[^\n]*<state>play</state>.*"), 10000));
		// mPlayer is private, so reflection reads it, and a non-null player counts as playback
		// started; IllegalAccessException is rethrown unchecked because the lambda cannot throw
		// checked exceptions.
		Field player = ForegroundVideoActivity.class.getDeclaredField("mPlayer");
		player.setAccessible(true);
		assertTrue(d.waitFor(() -> {
			try {
				return player.get(video) != null;
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}, 10000));
		assertEquals(View.GONE, video.findViewById(R.id.tip).getVisibility());
		// while it plays, the visitor keeps the camera streaming with heartbeats
		assertTrue(gatewayLog(), d.waitFor(() -> gatewayLog().matches("(?s).*\nREQ ctl001 sample_visitor@iot.example/\\S+ set - \\S+protocol/heartbeat [^\\n]*<heartbeat [^>]*deviceid=\"1\".*"), 10000));
		// the web service knows the account: its UserState check raises no password error
		assertTrue(d.waitFor(() -> Droid.web("log").matches("(?s).*UserState[^\n]*username=sample_visitor.*"), 10000));
		// The app must also have queried the cloud endpoint with type=media.
		assertTrue(Droid.web("log").contains("GET https://api.vendor.example/cloud.ashx {type=media}"));
		// After one more second, late broadcasts are also in got, so the check below covers them.
		d.idle(1000);
		for (Intent i : got) {
			assertEquals("cn.fennenia.iot.connection", i.getAction());
		}
	}

	/** The gateway stand-in's log file since this test's reset (its control port keeps requests only). */
	private static String gatewayLog() {
		try {
			// Reads the whole file on every call and keeps the text from the last reset marker,
			// which leaves out earlier tests' entries; with no marker, lastIndexOf gives -1 and
			// substring throws StringIndexOutOfBoundsException.
			String all = new String(Files.readAllBytes(Paths.get("target/stubs/gateway.log")), StandardCharsets.UTF_8);
			return all.substring(all.lastIndexOf("\nCONTROL reset"));
		} catch (IOException e) {
			// The IOException is wrapped unchecked so that waitFor lambdas can call this helper
			// without a try block.
			throw new IllegalStateException(e);
		}
	}

	private void securityHome() {
		// Every suite reaches the same logged-in security home through StartIT.
		StartIT.securityHome(d);
	}
}
