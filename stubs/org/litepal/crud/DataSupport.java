// Stand-in for LitePal 1.x (org.litepal:core, not served by any registry): org.litepal.crud.DataSupport,
// base class of the model rows, with the static queries the app calls.
package org.litepal.crud;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * A model row. save() inserts it (and fills its id) or, once it has an id whose row exists, updates
 * that row. Conditions are a where clause with ? followed by its arguments. Loading fills the
 * plain fields and the id, not the associated objects.
 */
public class DataSupport {

	/** id of the saved row, for classes without an id field */
	long baseObjId;

	public boolean save() {
		try {
			saveThrows();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public void saveThrows() {
		Map<Class<?>, Table> tables = Database.tables();
		Table t = Database.table(getClass());
		SQLiteDatabase db = Database.get();
		ContentValues values = t.values(this, tables);
		long id = t.getId(this);
		if (id <= 0 || db.update(t.name, values, "id = ?", new String[] { String.valueOf(id) }) == 0) {
			id = db.insertOrThrow(t.name, null, values);
			t.setId(this, id);
		}
		t.saveChildren(db, this, id);
	}

	public static <T extends DataSupport> void saveAll(Collection<T> collection) {
		for (T obj : collection) {
			obj.saveThrows();
		}
	}

	public static ClusterQuery where(String... conditions) {
		return new ClusterQuery().where(conditions);
	}

	public static ClusterQuery select(String... columns) {
		ClusterQuery q = new ClusterQuery();
		q.columns = columns;
		return q;
	}

	public static <T> T find(Class<T> modelClass, long id) {
		List<T> list = query(modelClass, null, new String[] { "id = ?", String.valueOf(id) }, null, null);
		return list.isEmpty() ? null : list.get(0);
	}

	public static <T> T findFirst(Class<T> modelClass) {
		List<T> list = query(modelClass, null, null, "id asc", "1");
		return list.isEmpty() ? null : list.get(0);
	}

	public static <T> List<T> findAll(Class<T> modelClass, long... ids) {
		if (ids.length == 0) {
			return query(modelClass, null, null, "id asc", null);
		}
		String[] conditions = new String[ids.length + 1];
		StringBuilder sb = new StringBuilder("id in (");
		for (int i = 0; i < ids.length; i++) {
			sb.append(i == 0 ? "?" : ",?");
			conditions[i + 1] = String.valueOf(ids[i]);
		}
		conditions[0] = sb.append(')').toString();
		return query(modelClass, null, conditions, "id asc", null);
	}

	/** sql[0] is the statement, the rest its arguments. The caller closes the cursor. */
	public static Cursor findBySQL(String... sql) {
		return Database.get().rawQuery(sql[0], args(sql));
	}

	public static int update(Class<?> modelClass, ContentValues values, long id) {
		return Database.get().update(Database.table(modelClass).name, values, "id = ?",
				new String[] { String.valueOf(id) });
	}

	public static int updateAll(Class<?> modelClass, ContentValues values, String... conditions) {
		return Database.get().update(Database.table(modelClass).name, values, clause(conditions), args(conditions));
	}

	public static int delete(Class<?> modelClass, long id) {
		return Database.get().delete(Database.table(modelClass).name, "id = ?", new String[] { String.valueOf(id) });
	}

	public static int deleteAll(Class<?> modelClass, String... conditions) {
		return Database.get().delete(Database.table(modelClass).name, clause(conditions), args(conditions));
	}

	@SuppressWarnings("unchecked")
	static <T> List<T> query(Class<T> modelClass, String[] columns, String[] conditions, String orderBy, String limit) {
		Table t = Database.table(modelClass);
		if (columns != null && !Arrays.asList(columns).contains("id")) {
			// the id is always read so that loaded rows can be saved again
			columns = Arrays.copyOf(columns, columns.length + 1);
			columns[columns.length - 1] = "id";
		}
		List<T> list = new ArrayList<T>();
		Cursor c = Database.get().query(t.name, columns, clause(conditions), args(conditions), null, null, orderBy, limit);
		try {
			while (c.moveToNext()) {
				list.add((T) t.load(c));
			}
		} finally {
			c.close();
		}
		return list;
	}

	static int count(Class<?> modelClass, String[] conditions) {
		return (int) DatabaseUtils.queryNumEntries(Database.get(), Database.table(modelClass).name, clause(conditions),
				args(conditions));
	}

	private static String clause(String[] conditions) {
		return conditions == null || conditions.length == 0 ? null : conditions[0];
	}

	private static String[] args(String[] conditions) {
		return conditions == null || conditions.length < 2 ? null : Arrays.copyOfRange(conditions, 1, conditions.length);
	}
}
