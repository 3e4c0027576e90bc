/*
 * Tests the ORM through the app's User, Controller and Device models under Robolectric. It checks
 * that saving assigns ids and that finders and counts read the rows back. It also checks that
 * setUser and setController fill the user_id and controller_id columns, that bulk updates and
 * deletes return the number of rows they touched, and that a field the ORM ignores gets no column.
 * The user and controller helpers build each fixture and assert that it saved. The exact counts
 * asserted assume that each test starts with empty tables.
 */
package cn.fennenia.iot.model;

import static org.junit.Assert.*;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.RobolectricTestRunner;

// The ORM (stubs/org/litepal) as the app's models use it; App.onCreate initialises it.
@RunWith(RobolectricTestRunner.class)
public class ModelStoreTest {

	/**
	 * Fails the test at once if save returns false, so no later assert runs against a row that was
	 * never stored.
	 */
	private User user(String name) {
		User u = new User();
		u.setUsername(name);
		u.setPassword("pw");
		assertTrue(u.save());
		return u;
	}

	/**
	 * The user must already be saved so that its id lands in user_id; sort is stored as sortNum,
	 * which the foreign-key test orders by.
	 */
	private Controller controller(User u, String jid, int sort) {
		Controller c = new Controller();
		c.setJid(jid);
		c.setSortNum(sort);
		c.setUser(u);
		assertTrue(c.save());
		return c;
	}

	@Test
	public void saveFillsIdAndFindsRows() {
		User u = user("13800000000");
		assertTrue(u.getId() > 0);
		assertEquals("13800000000", DataSupport.find(User.class, u.getId()).getUsername());
		assertNotNull(DataSupport.findFirst(User.class));
		user("13900000000");
		// Two saved users give findAll a size of 2, while the where clause narrows the count to
		// the single row with that username.
		assertEquals(2, DataSupport.findAll(User.class).size());
		assertEquals(1, DataSupport.where("username = ?", "13900000000").count(User.class));
		// An id with no row gives null rather than an exception.
		assertNull(DataSupport.find(User.class, 999));
		// a second save updates the same row
		u.setPassword("new");
		u.save();
		// The count stays at 2, which shows the first user's row was overwritten and no third row
		// was added.
		assertEquals(2, DataSupport.findAll(User.class).size());
		assertEquals("new", DataSupport.find(User.class, u.getId()).getPassword());
	}

	@Test
	public void foreignKeysAreStoredAndQueried() {
		User u = user("a");
		// The controllers are saved in reverse sortNum order, so only the "sortNum asc" clause,
		// not insertion order, can put ctl001 first.
		Controller c2 = controller(u, "gie002@iot.example", 2);
		Controller c1 = controller(u, "ctl001@iot.example", 1);
		Device d = new Device();
		d.setName("客厅");
		d.setController(c1);
		d.saveThrows();

		List<Controller> mine = DataSupport.where("user_id = ?", String.valueOf(u.getId())).order("sortNum asc").find(Controller.class);
		assertEquals(Arrays.asList("ctl001@iot.example", "gie002@iot.example"), Arrays.asList(mine.get(0).getJid(), mine.get(1).getJid()));
		// getDevices follows the foreign key: the one device points at c1, so c2 has none.
		assertEquals(1, c1.getDevices().size());
		assertEquals(0, c2.getDevices().size());
		// the model's own raw SQL over the foreign-key column
		assertEquals(c1.getId(), DataSupport.find(Device.class, d.getId()).getController().getId());
		Cursor cursor = DataSupport.findBySQL("select controller_id from device where id = ?", String.valueOf(d.getId()));
		assertTrue(cursor.moveToFirst());
		assertEquals(c1.getId(), cursor.getInt(0));
		cursor.close();
	}

	@Test
	public void updatesAndDeletes() {
		User u = user("a");
		Controller c1 = controller(u, "c1", 1);
		controller(u, "c2", 2);
		ContentValues v = new ContentValues();
		v.put("displayname", "家");
		// An update by id touches exactly one row.
		assertEquals(1, DataSupport.update(Controller.class, v, c1.getId()));
		assertEquals("家", DataSupport.find(Controller.class, c1.getId()).getDisplayname());
		v.put("enable", 1);
		// v still holds displayname and now also enable; both controllers carry this user_id, so 2
		// rows change.
		assertEquals(2, DataSupport.updateAll(Controller.class, v, "user_id = ?", String.valueOf(u.getId())));
		assertEquals(1, DataSupport.delete(Controller.class, c1.getId()));
		// Both conditions must match: c2 is the only row left with that jid and user, so 1 row
		// goes and the count below drops to 0.
		assertEquals(1, DataSupport.deleteAll(Controller.class, "jid = ? and user_id = ?", "c2", String.valueOf(u.getId())));
		assertEquals(0, DataSupport.where("user_id = ?", String.valueOf(u.getId())).count(Controller.class));
		user("b");
		// With no conditions, deleteAll removes both user "a" and user "b".
		assertEquals(2, DataSupport.deleteAll(User.class));
	}

	@Test
	public void ignoredFieldsHaveNoColumn() {
		Controller c = controller(user("a"), "c1", 1);
		Device d = new Device();
		// checked is set true but is never written, so the reloaded device reads false and the raw
		// select has no such column.
		d.setChecked(true);
		d.setController(c);
		d.save();
		assertFalse(DataSupport.find(Device.class, d.getId()).isChecked());
		Cursor cursor = DataSupport.findBySQL("select * from device");
		assertEquals(-1, cursor.getColumnIndex("checked"));
		assertTrue(cursor.getColumnIndex("controller_id") >= 0);
		cursor.close();
	}
}
