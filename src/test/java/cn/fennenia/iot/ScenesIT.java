package cn.fennenia.iot;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.AdapterView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.fennenia.iot.model.Scene;
import cn.fennenia.iot.ui.EditVobjActivity;
import cn.fennenia.iot.ui.VobjsActivity;

// J45-J47: scenes, linkage rules and report forms.
@RunWith(RobolectricTestRunner.class)
public class ScenesIT {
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
		assertTrue(Droid.gateway("log").contains("vobjedit_add"));

		vobjs.onEdit(row(R.id.list, "离家模式"));
		d.waitFor(EditVobjActivity.class, 5000);
		saveScene("外出模式");
		d.waitFor(VobjsActivity.class, 10000);
		assertTrue(row(R.id.list, "外出模式") >= 0);
		assertEquals(-1, row(R.id.list, "离家模式"));

		vobjs.onEdit(row(R.id.list, "外出模式"));
		d.waitFor(EditVobjActivity.class, 5000);
		saveScene("回家模式");
		assertTrue(d.waitFor(() -> "名称已存在".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertTrue(d.top() instanceof EditVobjActivity);

		d.click(R.id.delete);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.pop_delete).performClick();
		d.waitFor(VobjsActivity.class, 10000);
		assertEquals(-1, row(R.id.list, "外出模式"));
		assertEquals(0, DataSupport.where("name = ?", "外出模式").count(Scene.class));
	}
}
