/*
 * Creates and migrates the local SQLite database and wraps raw query and execute calls on it.
 * Creation and upgrade both go through creat, which applies one schema step for each version and
 * then calls itself for the next version until it reaches 4. The handle the framework passes to
 * onCreate or onUpgrade is kept in creatdb so that each step runs on that same database. A fresh
 * install applies every step from 1, building the first tables and then rebuilding or adding the
 * rest.
 */
package cn.fennenia.iot.system;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class OrderDBHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "order.db";	
	/**
	 * Target schema version; the framework compares it with the stored version to decide between
	 * onCreate and onUpgrade, and creat's recursion also stops at 4.
	 */
	private static final int DATABASE_VERSION = 4;
	private SQLiteDatabase db;
	/**
	 * Handle given to the creation or upgrade callback; it must be set before creat runs, because
	 * every step executes its SQL on it.
	 */
	private SQLiteDatabase creatdb;

	
	public OrderDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public void onCreate(SQLiteDatabase db) {
		creatdb = db;
		// Trace: step 1 creates userinfos, orders and logs; step 2 rebuilds userinfos and adds
		// devices, messages, msgmark and jids; step 3 rebuilds devices; creat(4,4) then stops.
		creat(1,4);

	}

	public Cursor open() {

		// Opens the writable database, creating or upgrading it on first use, and keeps the handle
		// in db; callers get no cursor back.
		db = this.getWritableDatabase();
		return null;
	}

	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {		
		creatdb = db;
		// A stored version of 1 starts at step 2, because the version 1 tables already exist and
		// step 1 would try to create them again. Example: 3 to 4 runs only the devices rebuild.
		creat(oldVersion == 1 ? 2 : oldVersion, newVersion);
	}

	/**
	 * Each call returns an open cursor from the readable database; the caller owns it and must
	 * close it.
	 */
	public Cursor query(String sql, String[] selectionArgs) {
		db = this.getReadableDatabase();
	    Cursor cursor=db.rawQuery(sql,selectionArgs); 
		return cursor;
	}

	public void execSQL(String sql, Object[] objs) {
			db = this.getWritableDatabase();
			db.execSQL(sql,objs);
	}

	public void creat(int oldv,int newv) {
		// Equal versions end the recursion, so creat(4,4) makes no change.
		if(oldv!=newv){
			if(oldv==1){
				String sqlorder= "create table orders (id integer primary key autoincrement ,"
						+ "jid varchar(25), "
						+ "ordername varchar(255),"
						+ "py varchar(255),"
						+ "subpy varchar(255) ,"
						+ "section varchar(10),"
						+ "arrdev text,"						
						+ "type varchar(30))";
				String sqllog= "create table logs (id integer primary key autoincrement ,"
						+ "jid varchar(25), "
						+ "title varchar(100),"
						+ "context varchar(255),"
						+ "time varchar(30),"
						+ "uuid varchar(40))";	
				String sqluser= "create table userinfos (id integer primary key autoincrement ,"
						+ " username varchar(100),"
						+ "password varchar(100),"
						+ "rememberpwd integer default 0,"
						+ "autologin integer default 0)";
				creatdb.execSQL(sqluser);	
				creatdb.execSQL(sqlorder);
				creatdb.execSQL(sqllog);				
			}else if(oldv==2){
				// The table is rebuilt through a temporary copy. The insert selects every old
				// column and then appends four literal values for gesturepwd, jid, verifytime and
				// verifynum, so it depends on the old columns coming first and in the same order.
				creatdb.execSQL("alter table userinfos rename to userinfos_temp");				
				creatdb.execSQL("create table userinfos (id integer primary key autoincrement ,"
						+ " username varchar(100),"
						+ "password varchar(100),"
						+ "rememberpwd integer default 0,"
						+ "autologin integer default 0,"
						+ "gesturepwd varchar(255),"
						+ "jid varchar(100),"
						+ "verifytime varchar(100),"
						+ "verifynum integer default 5)");
				creatdb.execSQL("insert into userinfos select * ,'','','','' from userinfos_temp");				
				creatdb.execSQL(" drop table userinfos_temp");
				creatdb.execSQL("create table devices(id integer primary key autoincrement ," +
						"devid integer,name varchar(100),type integer ,readtype integer)");
				
				String sqlmsg= "create table messages (id integer primary key autoincrement ,"
						+ " datetime varchar(100),"
						+ "flag integer,"
						+ "msgfrom varchar(100),"
						+ "subject varchar(100),"
						+ "mid integer,"
						+ "msg varchar(255),"
						+ "username varvhar(255),"
						+ "mjid varvhar(255))";
				String sqlmsgmark= "create table msgmark (id integer primary key autoincrement ,"
						+ " startid integer, "
						+ "endid integer,"
						+ "username varvhar(255),"
						+ "mjid varvhar(255))";
				creatdb.execSQL(sqlmsg);				
				creatdb.execSQL(sqlmsgmark);
				
				String tab_jids= "create table jids (id integer primary key autoincrement ,"
						+ "jid varchar(50), "
						+ "username varchar(255),"
						+ "name varchar(255),"
						+ "enable integer default 1 ,"
						+ "number integer)";
				creatdb.execSQL(tab_jids);
				
			}else if(oldv==3){
				// Same copy-and-rebuild pattern: the old devices columns followed by two literals
				// for username and jid.
				creatdb.execSQL("alter table devices rename to devices_temp");				
				creatdb.execSQL("create table devices(id integer primary key autoincrement ," +
						"devid integer,name varchar(100),type integer ,readtype integer,username varchar(255) ,jid varchar(255))");
				creatdb.execSQL("insert into devices select * ,'','' from devices_temp");				
				creatdb.execSQL(" drop table devices_temp");	
			}else if(oldv==4){
				// Adds useable the same way, with one appended literal after the existing columns.
				creatdb.execSQL("alter table devices rename to devices_temp");				
				creatdb.execSQL("create table devices(id integer primary key autoincrement ," +
						"devid integer,name varchar(100),type integer ,readtype integer,username varchar(255) ,jid varchar(255),useable integer)");
				creatdb.execSQL("insert into devices select * ,'' from devices_temp");				
				creatdb.execSQL(" drop table devices_temp");	
			}		
			// Moves one step forward and continues toward 4, so a single call applies every
			// remaining step in order.
			creat(oldv+1,4);
		}		
	}


}
