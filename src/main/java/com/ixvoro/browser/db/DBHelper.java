package com.ixvoro.browser.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixvoro.browser.utils.Constants;

/**
 * One database (Constants.DB_NAME) for the subscribed info sections, the info-flow widget cache
 * and the preloaded apps.
 */
public class DBHelper extends SQLiteOpenHelper {

	/** Read by position in InfoSubListDB: 1 section_id, 3 title, 5 icon. */
	public static final String DATABASE_TABLE_NAME = "infosubtype";
	public static final String TABLE_WIDGET_INFO = "widgetinfo";
	public static final String TABLE_PRELOAD = "preload";
	private static final int VERSION = 1;

	private static DBHelper instance;

	private DBHelper(Context context) {
		super(context, Constants.DB_NAME, null, VERSION);
	}

	public static synchronized DBHelper getInstance(Context context) {
		if (instance == null) {
			instance = new DBHelper(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * Writable database holding its own reference, so a close() by another caller (InfoSubListDB
	 * closes after every call) does not close it under this one. Close it when done.
	 */
	public synchronized SQLiteDatabase openDatabase() {
		SQLiteDatabase db = getWritableDatabase();
		db.acquireReference();
		return db;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table " + DATABASE_TABLE_NAME + "(_id integer primary key autoincrement, section_id text, section_type text, title text, description text, icon text, is_sub text)");
		db.execSQL("create table " + TABLE_WIDGET_INFO + "(_id integer primary key autoincrement, flow blob)");
		db.execSQL("create table " + TABLE_PRELOAD + "(path text primary key, pkg text, is_install integer, miaowan_visible integer)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
