/*
 * Drives the scene, linkage-rule and report-form screens from the security home and checks the
 * results in list rows, in LitePal tables and in the gateway log. row and popupPick find entries
 * by their displayed text, rendering every adapter row instead of only the visible children. Each
 * test creates, then edits, then deletes, and later steps find their rows by the names that
 * earlier steps gave.
 */
package cn.fennenia.iot;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Environment;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import cn.fennenia.iot.model.Scene;
import cn.fennenia.iot.model.ReportFormInfo;
import cn.fennenia.iot.ui.DeviceEventsDragActivity;
import cn.fennenia.iot.ui.ReportFormActivity;
import cn.fennenia.iot.ui.ReportFormAddActivity;
import cn.fennenia.iot.ui.ReportFormPreviewActivity;
import cn.fennenia.iot.util.ExcelUtil;
import cn.fennenia.iot.util.GSUtil;
import cn.fennenia.iot.ui.EditVobjActivity;
import cn.fennenia.iot.ui.EventMSGActivity;
import cn.fennenia.iot.ui.EventTypesActivity;
import cn.fennenia.iot.ui.LinkageAddActivity;
import cn.fennenia.iot.ui.LinkageConditionActivity;
import cn.fennenia.iot.ui.LinkageManagementActivity;
import cn.fennenia.iot.ui.LinkageTimeActivity;
import cn.fennenia.iot.ui.VobjsActivity;

// Scenes, linkage rules and report forms.
@RunWith(RobolectricTestRunner.class)
public class ScenesIT {
	@Rule
	public final Droid d = new Droid();

	/** The row of the list whose texts contain text, or -1. */
	private int row(int listId, String text) {
		// Builds every adapter row with getView and no convertView and returns the first index
		// whose texts contain text; with no adapter, or no match, it returns -1. For example, rows
		// A and B with text B give 1.
		AdapterView<?> list = (AdapterView<?>) d.top().findViewById(listId);
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			if (Droid.texts(list.getAdapter().getView(i, null, list)).contains(text))
				return i;
		return -1;
	}

	private static PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** Ticks the row of the open popup's list whose texts contain text, then its OK. */
	private void popupPick(String text) {
		ListView list = (ListView) popup().getContentView().findViewById(R.id.tablist);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (Droid.texts(list.getAdapter().getView(i, null, list)).contains(text)) {
				// performItemClick ticks the row; OK is clicked only while the popup is still
				// open, because a pick that already closed it needs no confirmation.
				list.performItemClick(null, i, i);
				if (popup().isShowing())
					popup().getContentView().findViewById(R.id.ok).performClick();
				d.pump();
				return;
			}
		// Reached only when no row's texts contain text, so a wrong label fails at once instead of
		// timing out later.
		fail("no row " + text);
	}

	private void saveScene(String name) {
		d.type(R.id.edt_vobjname, name);
		d.click(R.id.ok);
	}

	@Test
	public void addRenameRefuseAndDeleteAScene() {
		StartIT.securityHome(d);
		d.click(R.id.menu_scene);
		d.waitFor(VobjsActivity.class, 5000);
		d.click(R.id.add);
		d.waitFor(EditVobjActivity.class, 5000);
		saveScene("离家模式");
		VobjsActivity vobjs = d.waitFor(VobjsActivity.class, 10000);
		assertTrue(row(R.id.list, "离家模式") >= 0);
		// Saving the new scene must have sent an add request to the gateway.
		assertTrue(Droid.gateway("log").contains("vobjedit_add"));

		// onEdit is called directly with the row index, not through a touch on the row.
		vobjs.onEdit(row(R.id.list, "离家模式"));
		d.waitFor(EditVobjActivity.class, 5000);
		saveScene("外出模式");
		d.waitFor(VobjsActivity.class, 10000);
		assertTrue(row(R.id.list, "外出模式") >= 0);
		assertEquals(-1, row(R.id.list, "离家模式"));

		vobjs.onEdit(row(R.id.list, "外出模式"));
		d.waitFor(EditVobjActivity.class, 5000);
		saveScene("回家模式");
		// The test expects this rename to be refused with a toast and the editor to stay on top.
		assertTrue(d.waitFor(() -> "名称已存在".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertTrue(d.top() instanceof EditVobjActivity);

		d.click(R.id.delete);
		// Delete asks for confirmation in a popup, and pop_delete confirms it.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.pop_delete).performClick();
		d.waitFor(VobjsActivity.class, 10000);
		assertEquals(-1, row(R.id.list, "外出模式"));
		assertEquals(0, DataSupport.where("name = ?", "外出模式").count(Scene.class));
	}

	@Test
	public void createEditAndDeleteALinkageRule() {
		StartIT.securityHome(d);
		d.click(R.id.menu_linkage);
		LinkageManagementActivity rules = d.waitFor(LinkageManagementActivity.class, 5000);
		// A rule already on the gateway has to appear first, which shows the list has loaded.
		assertTrue(d.waitFor(() -> row(R.id.list, "温度过高开空调") >= 0, 10000));
		d.click(R.id.btn_add);
		d.waitFor(LinkageAddActivity.class, 5000);
		d.type(R.id.name_content, "夜间除湿");
		// time window 22:00-06:00
		d.click(R.id.rl_time);
		d.waitFor(LinkageTimeActivity.class, 5000);
		d.click(R.id.rl_custom_time);
		Dialog picker = d.dialog();
		((NumberPicker) picker.findViewById(R.id.hour_pv)).setValue(22);
		((NumberPicker) picker.findViewById(R.id.hour)).setValue(6);
		((NumberPicker) picker.findViewById(R.id.minute)).setValue(0);
		// hour_pv holds the start hour 22, hour the end hour 6 and minute 0, which the form shows
		// as 22:00-06:00.
		picker.findViewById(R.id.tv_select).performClick();
		d.click(R.id.back);
		d.waitFor(LinkageAddActivity.class, 5000);
		assertTrue(Droid.texts(d.top()).contains("22:00-06:00"));
		// condition: humidity above 70
		d.click(R.id.rl_condition);
		d.waitFor(LinkageConditionActivity.class, 5000);
		d.click(R.id.selectUnit_hander);
		popupPick("湿度");
		d.click(R.id.rl_add_condition);
		// The condition's threshold is 70, which appears as v1 in the saved request.
		d.type(R.id.value1, "70");
		d.click(R.id.back);
		d.waitFor(LinkageAddActivity.class, 5000);
		d.click(R.id.next);
		// the rule's action: a message
		d.waitFor(DeviceEventsDragActivity.class, 10000);
		String log = Droid.gateway("log");
		// next saves the rule; the log must hold newLinkage with bh 22, v1 70 and an interval of
		// 60, which the edit screen later shows as 60秒.
		assertTrue(log, log.contains("newLinkage") && log.contains("bh=\"22\"") && log.contains("v1=\"70\"") && log.contains("inter=\"60\""));
		d.click(R.id.menu_add);
		d.waitFor(EventTypesActivity.class, 5000);
		StartIT.pick(d, R.id.list, d.top().getString(R.string.messagething));
		d.waitFor(EventMSGActivity.class, 5000);
		d.type(R.id.title_content, "湿度过高");
		d.type(R.id.content, "请开除湿机");
		d.click(R.id.ok);
		d.waitFor(DeviceEventsDragActivity.class, 10000);
		assertTrue(Droid.gateway("log").contains("请开除湿机"));
		d.click(R.id.back);
		d.waitFor(LinkageManagementActivity.class, 5000);
		assertTrue(d.waitFor(() -> row(R.id.list, "夜间除湿") >= 0, 10000));
		StartIT.pick(d, R.id.list, "夜间除湿");
		d.waitFor(DeviceEventsDragActivity.class, 5000);
		String message = d.top().getString(R.string.messagething);
		// Reopening the rule must list the message action saved above.
		assertTrue(d.waitFor(() -> row(R.id.list, message) >= 0, 10000));
		d.click(R.id.back);
		d.waitFor(LinkageManagementActivity.class, 5000);

		rules.onEdit(row(R.id.list, "夜间除湿"));
		d.waitFor(LinkageAddActivity.class, 5000);
		// The editor fills in asynchronously, so the test waits for the saved time window.
		assertTrue(d.waitFor(() -> Droid.texts(d.top()).contains("22:00-06:00"), 10000));
		assertTrue(Droid.texts(d.top()).contains("60秒"));
		d.type(R.id.name_content, "夜里除湿");
		d.click(R.id.next);
		d.waitFor(LinkageManagementActivity.class, 10000);
		assertTrue(d.waitFor(() -> row(R.id.list, "夜里除湿") >= 0, 10000));

		// onDelete is called with the row index, and the popup's pop_delete confirms it.
		rules.onDelete(row(R.id.list, "夜里除湿"));
		popup().getContentView().findViewById(R.id.pop_delete).performClick();
		assertTrue(d.waitFor(() -> row(R.id.list, "夜里除湿") < 0, 10000));
		assertTrue(Droid.gateway("log").contains("deleteLinkage_"));
	}

	@Test
	public void makeADailyReportOfASensorAndOpenItAgain() {
		// the phone's storage is there, with room
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registers ExcelUtil.root with 100000 blocks, 50000 free and 50000 available, so the
		// report has room to be saved.
		ShadowStatFs.registerStats(ExcelUtil.root, 100000, 50000, 50000);
		StartIT.securityHome(d);
		d.click(R.id.menu_report);
		d.waitFor(ReportFormActivity.class, 5000);
		d.click(R.id.add);
		d.waitFor(ReportFormAddActivity.class, 5000);
		d.click(R.id.rl_report_device);
		popupPick("室外温度");
		d.click(R.id.rl_report_type);
		popupPick("日报表");
		d.click(R.id.btn_build_report);
		ReportFormPreviewActivity preview = d.waitFor(ReportFormPreviewActivity.class, 5000);
		assertTrue(d.waitFor(() -> Droid.texts(preview).contains("报表已保存"), 10000));
		assertTrue(Droid.gateway("log").contains("get reportform_D"));
		ListView rows = (ListView) preview.findViewById(R.id.report_form);
		assertTrue(rows.getAdapter().getCount() > 0);
		ReportFormInfo form = DataSupport.findFirst(ReportFormInfo.class);
		// The path joins gsPath, GSReport, the user, the controller jid and the stored form name
		// with .xls; a missing file also gives length 0.
		File xls = new File(GSUtil.gsPath + "GSReport/" + Droid.USER + "/ctl001@iot.example/" + form.getFormName() + ".xls");
		assertTrue(xls.getPath(), xls.length() > 0);

		d.click(R.id.back);
		d.waitFor(ReportFormActivity.class, 5000);
		assertTrue(d.waitFor(() -> row(R.id.report_forms, "环境传感器") >= 0, 5000));
		StartIT.pick(d, R.id.report_forms, "环境传感器");
		ReportFormPreviewActivity again = d.waitFor(ReportFormPreviewActivity.class, 5000);
		// The reopened report must show the same number of rows as the first preview.
		assertEquals(rows.getAdapter().getCount(), ((ListView) again.findViewById(R.id.report_form)).getAdapter().getCount());
	}
}
