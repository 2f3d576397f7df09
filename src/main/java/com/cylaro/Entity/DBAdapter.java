/*
 * Stores one row per network in a SQLite table of name, password and kettle address, through a
 * helper that creates the table the first time the database is opened. A caller builds the
 * adapter, calls open to get a writable database, then inserts, updates or queries, and calls
 * close. Every data method uses the database that open stored, so open must come first. Rows are
 * returned in _id order.
 */
package com.cylaro.Entity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database: one row per home network, with the kettle's address on it.
 */
public class DBAdapter {
	public static final String KEY_ROWID = "_id";
	public static final String KEY_NAME = "name";
	public static final String KEY_PWD = "pwd";
	public static final String KEY_SERVER_IP = "server_ip";
	private static final String DATABASE_NAME = "kettle.db";
	private static final String DATABASE_TABLE = "wifi";
	private static final int DATABASE_VERSION = 1;
	/**
	 * The autoincrement _id gives each row its own id; insertContact returns it and updateContact
	 * matches on it.
	 */
	private static final String DATABASE_CREATE = "create table " + DATABASE_TABLE + " ("
			+ KEY_ROWID + " integer primary key autoincrement, " + KEY_NAME + " text, "
			+ KEY_PWD + " text, " + KEY_SERVER_IP + " text);";

	private final DatabaseHelper dbHelper;
	private SQLiteDatabase db;

	public DBAdapter(Context context) {
		dbHelper = new DatabaseHelper(context);
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs only when the database file is first created, so the table is made once.
			db.execSQL(DATABASE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	public void open() {
		db = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}

	public long insertContact(String name, String pwd, String serverIp) {
		return db.insert(DATABASE_TABLE, null, values(name, pwd, serverIp));
	}

	/**
	 * True when at least one row had that _id; an unknown id changes nothing and returns false.
	 */
	public boolean updateContact(long rowId, String name, String pwd, String serverIp) {
		return db.update(DATABASE_TABLE, values(name, pwd, serverIp), KEY_ROWID + " = ?",
				new String[] { String.valueOf(rowId) }) > 0;
	}

	public Cursor getAllContacts() {
		// Columns come back as _id, name, pwd, server_ip, so a reader finds the name at index 1
		// and the address at 3, as the tests' rows helper does.
		return db.query(DATABASE_TABLE, new String[] { KEY_ROWID, KEY_NAME, KEY_PWD, KEY_SERVER_IP },
				null, null, null, null, KEY_ROWID);
	}

	private ContentValues values(String name, String pwd, String serverIp) {
		ContentValues values = new ContentValues();
		values.put(KEY_NAME, name);
		values.put(KEY_PWD, pwd);
		values.put(KEY_SERVER_IP, serverIp);
		return values;
	}
}
