package cn.fennenia.iot;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cn.fennenia.iot.util.SqlManager;
import cn.fennenia.iot.ui.*;

// The gateways — switch, bind, details, reload, Wi-Fi pairing and network settings.
@RunWith(RobolectricTestRunner.class)
public class GatewaysIT {
	@Rule
	public final Droid d = new Droid();

	private static final String ROBOT = "看护机器人";

	private ChangeControlActivity gateways() {
		StartIT.securityHome(d);
		d.click(R.id.menu_nowcontrol);
		ChangeControlActivity c = d.waitFor(ChangeControlActivity.class, 5000);
		d.idle(2000); // the list is synced with the server's
		return c;
	}

	private WatchmenIndexActivity robotHome() {
		StartIT.logIn(d, Droid.USER, Droid.PASSWORD);
		d.waitFor(() -> ((AdapterView<?>) d.top().findViewById(R.id.list)).getCount() > 0, 10000);
		StartIT.pick(d, R.id.list, ROBOT);
		return d.waitFor(WatchmenIndexActivity.class, 30000);
	}

	private void settingsTab() {
		d.click(R.id.txt_tab_setting);
		assertTrue(d.waitFor(() -> d.top().findViewById(R.id.wifiMate) != null, 5000));
	}

	/** The edit screen of a gateway, reached from its row's swipe action. */
	private EditControlActivity edit(String name) {
		AdapterView<?> list = (AdapterView<?>) d.top().findViewById(R.id.list);
		ListAdapter adapter = (ListAdapter) list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			if (Droid.texts(row).contains(name)) {
				row.findViewById(R.id.slide_edit).performClick();
				return d.waitFor(EditControlActivity.class, 5000);
			}
		}
		throw new AssertionError("no row " + name);
	}

	/** The texts of the rows in the list of gateways. */
	private List<String> rows() {
		AdapterView<?> list = (AdapterView<?>) d.top().findViewById(R.id.list);
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			out.addAll(Droid.texts(((ListAdapter) list.getAdapter()).getView(i, null, list)));
		}
		return out;
	}

	/** What the gateway stand-in printed (requests as "REQ ..." lines, the UDP pairing stand-in's lines too). */
	private static String hostLog() {
		try {
			return new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("target/stubs/gateway.log")), "UTF-8");
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private int start;

	@Before
	public void logStart() {
		start = hostLog().length();
	}

	/** Whether a request the gateway stand-in got in this test holds all parts (attributes come in any order). */
	private boolean sent(String... parts) {
		return d.waitFor(() -> {
			for (String line : hostLog().substring(start).split("\n")) {
				boolean all = line.startsWith("REQ ");
				for (String p : parts) {
					all &= line.contains(p);
				}
				if (all) {
					return true;
				}
			}
			return false;
		}, 10000);
	}

	private boolean toast(String text) {
		return d.waitFor(() -> ShadowToast.showedToast(text), 10000);
	}

	private static void press(View v) {
		v.setPressed(true);
		v.performClick();
		v.setPressed(false);
	}

	@Test
	public void switchToTheOtherGateway() {
		gateways();
		StartIT.pick(d, R.id.list, ROBOT);
		assertTrue(sent("REQ gie001 13800000000@iot.example/client get getiotlist_changecontrol"));
		d.idle(1000);
		d.click(R.id.back);
		d.waitFor(WatchmenIndexActivity.class, 30000);
		assertEquals("gie001@iot.example", SqlManager.getcontroller().getJid());
	}

	@Test
	public void bindByCode() {
		gateways();
		d.click(R.id.add);
		d.waitFor(AddControlActivity.class, 5000);
		d.type(R.id.edt_recognition_code, "GS0002");
		d.type(R.id.edt_activation_code, "123456");
		d.click(R.id.ok);
		d.waitFor(SecurityActivity.class, 30000);
		assertTrue(sent("REQ ctl002 ", "method=\"ACTBind\"", "binduser=\"13800000000\"", "sn=\"gs0002\""));
		assertEquals("ctl002@iot.example", SqlManager.getcontroller().getJid());
	}

	@Test
	public void bindByQrCode() throws Exception {
		gateways();
		d.click(R.id.add);
		d.waitFor(AddControlActivity.class, 5000);
		d.click(R.id.img_scan_code);
		CaptureActivity capture = d.waitFor(CaptureActivity.class, 5000);
		capture.surfaceCreated(((android.view.SurfaceView) capture.findViewById(R.id.capture_preview)).getHolder());
		java.lang.reflect.Field f = CaptureActivity.class.getDeclaredField("camera");
		f.setAccessible(true);
		Camera camera = (Camera) f.get(capture);
		Camera.Size size = camera.getParameters().getPreviewSize();
		shadowOf(camera).invokePreviewCallback(frame("http://i.vendor.example/?n=gs0002&c=123456", size.width, size.height));
		AddControlActivity add = d.waitFor(AddControlActivity.class, 10000);
		assertEquals("gs0002", ((TextView) add.findViewById(R.id.edt_recognition_code)).getText().toString());
		d.click(R.id.ok);
		d.waitFor(SecurityActivity.class, 30000);
		assertTrue(sent("REQ ctl002 ", "method=\"ACTBind\"", "sn=\"gs0002\""));
	}

	/** A camera frame (NV21) showing a QR code of text, black on white. */
	private static byte[] frame(String text, int width, int height) throws Exception {
		BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, height / 2, height / 2);
		byte[] data = new byte[width * height * 3 / 2];
		java.util.Arrays.fill(data, (byte) 255);
		int left = (width - m.getWidth()) / 2, top = (height - m.getHeight()) / 2;
		for (int y = 0; y < m.getHeight(); y++) {
			for (int x = 0; x < m.getWidth(); x++) {
				if (m.get(x, y)) {
					data[(top + y) * width + left + x] = 0;
				}
			}
		}
		return data;
	}

	@Test
	public void renameAGateway() {
		gateways();
		edit("家");
		d.click(R.id.ll_displayname);
		d.waitFor(EditNameActivity.class, 5000);
		d.type(R.id.edt_name, "新家");
		d.click(R.id.finish);
		EditControlActivity e = d.waitFor(EditControlActivity.class, 10000);
		assertTrue(Droid.texts(e).contains("新家"));
		d.click(R.id.back);
		d.waitFor(ChangeControlActivity.class, 5000);
		assertTrue(rows().contains("新家"));
		assertTrue(Droid.web("log").contains("SetDevDisplayName"));
	}

	@Test
	public void turnWlanOffAndOn() {
		robotHome();
		settingsTab();
		d.click(R.id.rl_wm_seting_controller);
		d.waitFor(ChangeControlActivity.class, 5000);
		EditControlActivity e = edit(ROBOT);
		assertTrue(d.waitFor(() -> Droid.texts(e).contains("home(80%)"), 10000));
		View wlan = e.findViewById(R.id.wlan_switch);
		press(wlan);
		assertTrue(toast("无线状态修改成功"));
		assertTrue(sent("REQ gie001 ", "nm=\"WLAN\"", "v=\"f=0\""));
		ShadowToast.reset();
		press(wlan);
		assertTrue(toast("无线状态修改成功"));
		assertTrue(sent("REQ gie001 ", "nm=\"WLAN\"", "v=\"f=1\""));
	}

	@Test
	public void checkAndStartAFirmwareUpdate() {
		gateways();
		edit("家");
		d.click(R.id.ll_update);
		assertTrue(d.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(warning).getMessage().toString().startsWith("控制器更新过程中"));
		warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(sent("<state>update</state>"));
		d.idle(11000);
		assertTrue(toast("更新完成"));
	}

	@Test
	public void rebootAGateway() {
		gateways();
		edit("家");
		d.click(R.id.more);
		// the more menu: its second entry reboots
		clickInPopup(R.id.hideDevice);
		assertTrue(sent("REQ ctl001 ", "method=\"setfun\"", "nm=\"reboot\""));
		// the gateway's answer is not taken for a WLAN change
		assertTrue(d.waitFor(() -> hostLog().substring(start).matches("(?s).*RES ctl001 \\S+ \\S+ setfun_reboot .*"), 10000));
		d.idle(500);
		assertFalse(ShadowToast.showedToast("无线状态修改成功"));
	}

	private void clickInPopup(int id) {
		android.widget.PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		p.getContentView().findViewById(id).performClick();
		d.pump();
	}

	@Test
	public void unbindAGateway() {
		gateways();
		edit(ROBOT);
		d.click(R.id.ll_delete);
		clickInPopup(R.id.pop_delete);
		android.app.Dialog dialog = d.dialog();
		// a wrong activation code: the gateway refuses its signature
		((TextView) dialog.findViewById(R.id.edt_code)).setText("111111");
		dialog.findViewById(R.id.btn_delete).performClick();
		assertTrue(toast("删除失败，错误码：-3"));
		d.click(R.id.ll_delete);
		clickInPopup(R.id.pop_delete);
		dialog = d.dialog();
		((TextView) dialog.findViewById(R.id.edt_code)).setText("654321");
		dialog.findViewById(R.id.btn_delete).performClick();
		d.waitFor(ChangeControlActivity.class, 10000);
		assertTrue(sent("REQ gie001 ", "setactunbind-gie001@iot.example", "method=\"ActUnbind\""));
		assertTrue(rows().contains("家"));
		assertFalse(rows().contains(ROBOT));
	}

	@Test
	public void reloadAllData() {
		StartIT.securityHome(d);
		d.idle(3000); // the home screen's own requests are answered

		d.click(R.id.menu_foreground);
		LoadingDataActivity l = d.waitFor(LoadingDataActivity.class, 5000);
		d.waitFor(SecurityActivity.class, 30000);
		assertEquals("100%", ((TextView) l.findViewById(R.id.txt_progresstxt)).getText().toString());
		assertTrue(sent("REQ ctl001 ", "voicesensorInfo_0_device"));
	}

	private void networkSettings(String entry) {
		robotHome();
		settingsTab();
		d.click(R.id.wifiMate);
		d.waitFor(GSNetworkSettingsActivity.class, 5000);
		StartIT.pick(d, R.id.ring_list, entry);
	}

	@Test
	public void pairWifi() {
		networkSettings("WIFI速配");
		d.waitFor(WifiMateActivity.class, 5000);
		d.type(R.id.edt_wifi_ssid, "AP");
		d.type(R.id.edt_wifi_key, "k1");
		d.click(R.id.btn_wifi_connect);
		assertTrue(toast("网络连接中"));
		// 14 bytes: the length field is 0e 00 00 00, and the gateway answers
		assertTrue(hostLog().substring(start).contains("14ac0e000000"));
		assertTrue(hostLog().substring(start).contains("ssid=AP,key=k1\nUDPREPLY"));
	}

	@Test
	public void pairWifiWithoutAnswer() {
		networkSettings("WIFI速配");
		d.waitFor(WifiMateActivity.class, 5000);
		d.type(R.id.edt_wifi_ssid, "office");
		d.type(R.id.edt_wifi_key, "secret12");
		String port = System.getProperty("iot.udp.port");
		System.setProperty("iot.udp.port", "21681"); // nothing listens there
		try {
			d.click(R.id.btn_wifi_connect);
			assertTrue(toast("连接超时"));
		} finally {
			System.setProperty("iot.udp.port", port);
		}
	}

	@Test
	public void changeTheGatewaysWifi() {
		networkSettings("WIFI修改");
		d.waitFor(EditWifiActivity.class, 5000);
		d.type(R.id.edt_wifi_ssid, "office");
		d.type(R.id.edt_wifi_key, "secret12");
		d.click(R.id.finish);
		d.waitFor(GSNetworkSettingsActivity.class, 10000);
		assertTrue(sent("REQ gie001 ", "nm=\"WLAN\"", "v=\"f=1,ssid=office,key=secret12\""));
	}

	@Test
	public void setTheBackupNetwork() {
		networkSettings("备用网络配置");
		GSNetworkConfigActivity c = d.waitFor(GSNetworkConfigActivity.class, 5000);
		assertTrue(d.waitFor(() -> Droid.texts(c).contains("WIFI备用"), 10000));
		d.click(R.id.rl_alternate);
		pickInPopup("网口备用");
		d.click(R.id.finish);
		d.dialog().findViewById(R.id.btn_ok).performClick();
		assertTrue(toast("配置成功"));
		assertTrue(sent("REQ gie001 ", "nm=\"baknet\"", "v=\"type=1,notify=1\""));
	}

	@Test
	public void setTheNetworkPriority() {
		networkSettings("网络优先级配置");
		GSNetworkConfigActivity c = d.waitFor(GSNetworkConfigActivity.class, 5000);
		assertTrue(d.waitFor(() -> Droid.texts(c).contains("自动"), 10000));
		d.click(R.id.rl_priority);
		pickInPopup("有线网络优先");
		d.click(R.id.finish);
		assertTrue(toast("配置成功"));
		assertTrue(sent("REQ gie001 ", "nm=\"netprority\"", "v=\"type=10\""));
	}

	private void pickInPopup(String text) {
		AdapterView<?> list = (AdapterView<?>) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView().findViewById(R.id.pms_list);
		ListAdapter adapter = (ListAdapter) list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			if (Droid.texts(row).contains(text)) {
				list.performItemClick(row, i, adapter.getItemId(i));
				d.pump();
				return;
			}
		}
		fail("no " + text);
	}
}
