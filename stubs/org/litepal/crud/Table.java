// Stand-in for LitePal 1.x (org.litepal:core, not served by any registry): the mapping of one model
// class to its table (LitePal's own table manager is internal and not called by the app).
package org.litepal.crud;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.litepal.annotation.Column;

/**
 * Table = simple class name in lower case, "id" integer primary key, one column per plain field
 * (named like the field), "x_id" for each field whose type is the mapped class X (many-to-one) and
 * for each mapped class X holding a List of this class (one-to-many). List fields and
 * {@code @Column(ignore = true)} fields get no column.
 */
final class Table {

	final Class<?> cls;
	final String name;
	/** field "id" (int or long) if the class has one */
	private Field idField;
	/** plain columns */
	private final List<Field> fields = new ArrayList<Field>();
	/** foreign key column -> association field (null when the key comes from the other side's list) */
	final Map<String, Field> fks = new LinkedHashMap<String, Field>();
	/** List fields of mapped classes: field -> table of the elements */
	private final Map<Field, Table> lists = new LinkedHashMap<Field, Table>();
	/** fields that are neither id nor plain columns, sorted out by link() */
	private final List<Field> links = new ArrayList<Field>();

	Table(Class<?> cls) {
		this.cls = cls;
		this.name = cls.getSimpleName().toLowerCase();
	}

	/** First pass: plain columns and id; other fields are kept for link(). */
	void scan() {
		for (Class<?> c = cls; c != null && c != DataSupport.class && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()) || f.isSynthetic()) {
					continue;
				}
				Column col = f.getAnnotation(Column.class);
				if (col != null && col.ignore()) {
					continue;
				}
				f.setAccessible(true);
				Class<?> t = f.getType();
				if ((f.getName().equalsIgnoreCase("id") || f.getName().equalsIgnoreCase("_id"))
						&& (t == int.class || t == long.class || t == Integer.class || t == Long.class)) {
					idField = f;
				} else if (sqlType(t) != null) {
					fields.add(f);
				} else {
					links.add(f);
				}
			}
		}
	}

	/** Second pass, once every mapped class is scanned: foreign keys on both sides. */
	void link(Map<Class<?>, Table> tables) {
		for (Field f : links) {
			Table other = tables.get(f.getType());
			if (other != null) {
				addFk(other.name + "_id", f);
			} else if (Collection.class.isAssignableFrom(f.getType())) {
				Type g = f.getGenericType();
				if (g instanceof ParameterizedType) {
					Type arg = ((ParameterizedType) g).getActualTypeArguments()[0];
					Table elem = arg instanceof Class ? tables.get(arg) : null;
					if (elem != null) {
						lists.put(f, elem);
						elem.addFk(name + "_id", null);
					}
				}
			}
		}
	}

	private void addFk(String column, Field f) {
		for (Field p : fields) {
			if (p.getName().equalsIgnoreCase(column)) {
				return;
			}
		}
		if (f != null || !fks.containsKey(column)) {
			fks.put(column, f);
		}
	}

	String createSql() {
		StringBuilder sb = new StringBuilder("create table if not exists ").append(name)
				.append(" (id integer primary key autoincrement");
		for (Field f : fields) {
			sb.append(", ").append(f.getName()).append(' ').append(sqlType(f.getType()));
		}
		for (String fk : fks.keySet()) {
			sb.append(", ").append(fk).append(" integer");
		}
		return sb.append(')').toString();
	}

	static String sqlType(Class<?> t) {
		if (t == int.class || t == Integer.class || t == long.class || t == Long.class || t == short.class
				|| t == Short.class || t == byte.class || t == Byte.class || t == boolean.class
				|| t == Boolean.class || t == Date.class) {
			return "integer";
		}
		if (t == float.class || t == Float.class || t == double.class || t == Double.class) {
			return "real";
		}
		if (t == String.class || t == char.class || t == Character.class) {
			return "text";
		}
		if (t == byte[].class) {
			return "blob";
		}
		return null;
	}

	/** Saved id of a row object: its id field, else the id kept by DataSupport. */
	long getId(Object obj) {
		try {
			if (idField != null) {
				Object v = idField.get(obj);
				return v == null ? 0 : ((Number) v).longValue();
			}
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
		return obj instanceof DataSupport ? ((DataSupport) obj).baseObjId : 0;
	}

	void setId(Object obj, long id) {
		try {
			if (idField != null) {
				Class<?> t = idField.getType();
				if (t == int.class || t == Integer.class) {
					idField.set(obj, (int) id);
				} else {
					idField.set(obj, id);
				}
			}
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
		if (obj instanceof DataSupport) {
			((DataSupport) obj).baseObjId = id;
		}
	}

	/** Column values of obj; a foreign key only when its associated object is set and saved. */
	ContentValues values(Object obj, Map<Class<?>, Table> tables) {
		ContentValues cv = new ContentValues();
		try {
			for (Field f : fields) {
				String key = f.getName();
				Object v = f.get(obj);
				if (v == null) {
					cv.putNull(key);
				} else if (v instanceof Integer) {
					cv.put(key, (Integer) v);
				} else if (v instanceof Long) {
					cv.put(key, (Long) v);
				} else if (v instanceof Short) {
					cv.put(key, (Short) v);
				} else if (v instanceof Byte) {
					cv.put(key, (Byte) v);
				} else if (v instanceof Boolean) {
					cv.put(key, ((Boolean) v) ? 1 : 0);
				} else if (v instanceof Float) {
					cv.put(key, (Float) v);
				} else if (v instanceof Double) {
					cv.put(key, (Double) v);
				} else if (v instanceof Date) {
					cv.put(key, ((Date) v).getTime());
				} else if (v instanceof byte[]) {
					cv.put(key, (byte[]) v);
				} else {
					cv.put(key, v.toString());
				}
			}
			for (Map.Entry<String, Field> e : fks.entrySet()) {
				Object assoc = e.getValue() == null ? null : e.getValue().get(obj);
				if (assoc != null) {
					long id = tables.get(assoc.getClass()).getId(assoc);
					if (id > 0) {
						cv.put(e.getKey(), id);
					}
				}
			}
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
		return cv;
	}

	/** Points the saved elements of obj's List fields at obj (their "thisclass_id" column). */
	void saveChildren(SQLiteDatabase db, Object obj, long id) {
		try {
			for (Map.Entry<Field, Table> e : lists.entrySet()) {
				Collection<?> list = (Collection<?>) e.getKey().get(obj);
				if (list == null) {
					continue;
				}
				Table elem = e.getValue();
				ContentValues cv = new ContentValues();
				cv.put(name + "_id", id);
				for (Object child : list) {
					long childId = child == null ? 0 : elem.getId(child);
					if (childId > 0) {
						db.update(elem.name, cv, "id = ?", new String[] { String.valueOf(childId) });
					}
				}
			}
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	/** A new object filled from the cursor's current row (only the columns the cursor has). */
	Object load(Cursor c) {
		try {
			Constructor<?> ctor = cls.getDeclaredConstructor();
			ctor.setAccessible(true);
			Object obj = ctor.newInstance();
			for (Field f : fields) {
				int i = c.getColumnIndex(f.getName());
				if (i < 0 || c.isNull(i)) {
					continue;
				}
				Class<?> t = f.getType();
				if (t == int.class || t == Integer.class) {
					f.set(obj, c.getInt(i));
				} else if (t == long.class || t == Long.class) {
					f.set(obj, c.getLong(i));
				} else if (t == short.class || t == Short.class) {
					f.set(obj, c.getShort(i));
				} else if (t == byte.class || t == Byte.class) {
					f.set(obj, (byte) c.getInt(i));
				} else if (t == boolean.class || t == Boolean.class) {
					f.set(obj, c.getInt(i) != 0);
				} else if (t == float.class || t == Float.class) {
					f.set(obj, c.getFloat(i));
				} else if (t == double.class || t == Double.class) {
					f.set(obj, c.getDouble(i));
				} else if (t == Date.class) {
					f.set(obj, new Date(c.getLong(i)));
				} else if (t == byte[].class) {
					f.set(obj, c.getBlob(i));
				} else if (t == char.class || t == Character.class) {
					String s = c.getString(i);
					if (s.length() > 0) {
						f.set(obj, s.charAt(0));
					}
				} else {
					f.set(obj, c.getString(i));
				}
			}
			int i = c.getColumnIndex("id");
			if (i >= 0) {
				setId(obj, c.getLong(i));
			}
			return obj;
		} catch (Exception e) {
			throw new RuntimeException("cannot load " + cls.getName(), e);
		}
	}
}
