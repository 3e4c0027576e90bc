// Stand-in for LitePal 1.x (org.litepal:core, not served by any registry): opens the database that
// assets/litepal.xml describes (LitePal's own Connector is internal and not called by the app).
package org.litepal.crud;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Xml;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.litepal.LitePal;
import org.xmlpull.v1.XmlPullParser;

/**
 * litepal.xml: {@code <dbname value=".."/>}, {@code <version value=".."/>} and
 * {@code <list><mapping class=".."/></list>}. Tables are created when missing; a new version
 * drops the mapped tables and creates them again.
 */
final class Database {

	private static Context sContext;
	private static SQLiteOpenHelper sHelper;
	private static Map<Class<?>, Table> sTables;

	static synchronized SQLiteDatabase get() {
		Context context = LitePal.getContext();
		if (sHelper == null || context != sContext) {
			open(context);
		}
		return sHelper.getWritableDatabase();
	}

	static synchronized Map<Class<?>, Table> tables() {
		get();
		return sTables;
	}

	static Table table(Class<?> cls) {
		Table t = tables().get(cls);
		if (t == null) {
			throw new IllegalArgumentException(cls.getName() + " is not mapped in litepal.xml");
		}
		return t;
	}

	private static void open(Context context) {
		String dbname = "litepal";
		int version = 1;
		List<String> classes = new ArrayList<String>();
		try {
			InputStream in = context.getAssets().open("litepal.xml");
			try {
				XmlPullParser p = Xml.newPullParser();
				p.setInput(in, "UTF-8");
				for (int ev = p.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = p.next()) {
					if (ev != XmlPullParser.START_TAG) {
						continue;
					}
					if (p.getName().equals("dbname")) {
						dbname = p.getAttributeValue(null, "value").trim();
					} else if (p.getName().equals("version")) {
						version = Integer.parseInt(p.getAttributeValue(null, "value").trim());
					} else if (p.getName().equals("mapping")) {
						classes.add(p.getAttributeValue(null, "class").trim());
					}
				}
			} finally {
				in.close();
			}
		} catch (Exception e) {
			throw new RuntimeException("cannot read assets/litepal.xml", e);
		}
		final Map<Class<?>, Table> tables = new LinkedHashMap<Class<?>, Table>();
		try {
			for (String name : classes) {
				Class<?> cls = Class.forName(name);
				Table t = new Table(cls);
				t.scan();
				tables.put(cls, t);
			}
		} catch (ClassNotFoundException e) {
			throw new RuntimeException("litepal.xml maps a missing class", e);
		}
		for (Table t : tables.values()) {
			t.link(tables);
		}
		if (!dbname.endsWith(".db")) {
			dbname += ".db";
		}
		// A helper of an earlier context (an earlier Application) is dropped, not closed.
		sHelper = new SQLiteOpenHelper(context, dbname, null, version) {

			@Override
			public void onCreate(SQLiteDatabase db) {
				// tables are created in onOpen
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				for (Table t : tables.values()) {
					db.execSQL("drop table if exists " + t.name);
				}
			}

			@Override
			public void onOpen(SQLiteDatabase db) {
				for (Table t : tables.values()) {
					db.execSQL(t.createSql());
				}
			}
		};
		sTables = tables;
		sContext = context;
	}
}
