/*
 * Opens gridviewlist.db at schema version 5 and creates the gridviewlist table plus the screen,
 * banner, html and icon ad tables. A new database runs createTable. An upgrade drops and recreates
 * the grid table, then applies steps chosen by the old version. The grid table's columns are
 * varchar except the bitmap BLOB, which is why GridViewListDB parses ids and flags from text.
 */
package com.ixvoro.browser.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class GridViewListDBHelper extends SQLiteOpenHelper
{

	public static String DATABASE_TABLE_BANNERAD = "bannerad";
	public static String DATABASE_TABLE_HTMLAD = "htmlad";
	public static String DATABASE_TABLE_SCREENAD_INFO = "SCREENAD_INFO";
	public static String DATABASE_TABLE_ICONAD = "iconad";
	/**
	 * Raising this makes onUpgrade run on existing databases, with the stored version passed as
	 * oldVersion.
	 */
	private static int VERSION = 5;

	public GridViewListDBHelper(Context context)
	{
		super(context, "gridviewlist.db", null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		Log.e("H","GridViewListDBHelper--onCreate--");
		createTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		Log.e("H","GridViewListDBHelper--onUpgrade--");
		// Dropping the grid table discards every saved grid entry. The ad tables are not dropped
		// here.
		String sql = " DROP TABLE IF EXISTS " + "gridviewlist";
		db.execSQL(sql);
		// createTable also creates the ad tables, but each uses IF NOT EXISTS, so existing ad
		// tables keep their rows.
		createTable(db);
		// Only the first matching branch runs. From version 1 every step applies, from 2 the three
		// ad tables are created, from 3 only the icon table, and from 4 nothing more.
		if (oldVersion < 2)
		{
			db.execSQL("ALTER TABLE " + DATABASE_TABLE_SCREENAD_INFO
					+ " ADD COLUMN type integer");
			db.execSQL("ALTER TABLE " + DATABASE_TABLE_SCREENAD_INFO
					+ " ADD COLUMN apkurl TEXT");
			db.execSQL("ALTER TABLE " + DATABASE_TABLE_SCREENAD_INFO
					+ " ADD COLUMN packagename TEXT");
			createBannerAdTable(db);
			createHtmlAdTable(db);
			createIconAdTable(db);
		}
		else if (oldVersion < 3)
		{
			createBannerAdTable(db);
			createHtmlAdTable(db);
			createIconAdTable(db);
		}

		 else if (oldVersion < 4)
		 {
		 createIconAdTable(db);
		 }

	}

	private void createTable(SQLiteDatabase db)
	{
		// This statement has no IF NOT EXISTS, so gridviewlist must be absent beforehand, as it is
		// in onCreate and after the DROP in onUpgrade. id has no key constraint.
		String sql = "create table gridviewlist(id varchar(2), title varchar(20), url varchar(50), icon varchar(50), isdelete varchar(1), type varchar(2), bitmap BLOB,isnotweb varchar(1))";
		db.execSQL(sql);
		createScreenAdTable(db);
		createBannerAdTable(db);
		createHtmlAdTable(db);
		createIconAdTable(db);
	}

	void createIconAdTable(SQLiteDatabase db)
	{
		String command = "CREATE TABLE IF NOT EXISTS "
				+ DATABASE_TABLE_ICONAD
				+ "(_id INTEGER PRIMARY KEY autoincrement, id INTEGER, icon TEXT, packagename TEXT, showtimes INTEGER, tag TEXT, type INTEGER, url TEXT, apkurl TEXT, residuecount INTEGER)";
		db.execSQL(command);
	}

	void createScreenAdTable(SQLiteDatabase db)
	{
		String command = "CREATE TABLE IF NOT EXISTS "
				+ DATABASE_TABLE_SCREENAD_INFO
				+ "(_id INTEGER PRIMARY KEY autoincrement, adappid INTEGER default 0,adcid  INTEGER default 0,adendtime  INTEGER default 0, adid INTEGER default 0, adimageurl TEXT, adshowtimes  INTEGER default 0, adstarttime INTEGER default 0, adtitle TEXT, adurl TEXT, type INTEGER, apkurl TEXT, packagename TEXT)";
		db.execSQL(command);
	}

	void createBannerAdTable(SQLiteDatabase db)
	{
		String command = "CREATE TABLE IF NOT EXISTS "
				+ DATABASE_TABLE_BANNERAD
				+ "(_id INTEGER PRIMARY KEY autoincrement, id INTEGER, appname TEXT, icon TEXT, iconsize INTEGER, icontype INTEGER, packagename TEXT, shortdesc TEXT, showtimes INTEGER, tag TEXT, type INTEGER, url TEXT, residuecount INTEGER)";
		db.execSQL(command);
	}

	void createHtmlAdTable(SQLiteDatabase db)
	{
		String command = "CREATE TABLE IF NOT EXISTS "
				+ DATABASE_TABLE_HTMLAD
				+ "(_id INTEGER PRIMARY KEY autoincrement, packagename TEXT, showtimes INTEGER, html TEXT, showcount INTEGER)";
		db.execSQL(command);
	}

}
