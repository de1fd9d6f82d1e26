/*
 * Tracks subscribed information-flow sections as rows in DBHelper's table, keyed by section_id,
 * through one lazily created shared instance. addInfoSubType checks getSubState first, so a
 * section already present is not inserted again. Each method gets the database from DBHelper and
 * closes it afterwards.
 */
package com.ixvoro.browser.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixvoro.browser.MyApp;
import com.ixvoro.browser.entity.InformationFlowType;

import java.util.ArrayList;

public class InfoSubListDB {

	private static InfoSubListDB infoSubListDb;

	public static InfoSubListDB getInstace() {

		if (infoSubListDb == null) {

			infoSubListDb = new InfoSubListDB();

		}

		return infoSubListDb;

	}

	public void addDefault() {

	}

	/**
	 * Returns false in three cases: the section is already present, the insert fails, or the
	 * insert throws, since result then stays -1. is_sub is always stored as "1".
	 */
	public boolean addInfoSubType(InformationFlowType info) {
		long result = -1;
		boolean added = false;
		SQLiteDatabase db = null;

		// getSubState opens and closes its own database before this method opens another one.
		if (getSubState(info.section_id).equals("1")) {

		} else {

			try {

				db = DBHelper.getInstance(MyApp.getInstance())
						.getWritableDatabase();

				ContentValues cv = new ContentValues();

				cv.put("section_id", info.section_id);

				cv.put("title", info.title);

				cv.put("icon", info.icon);

				cv.put("is_sub", "1");

				result = db.insert(DBHelper.DATABASE_TABLE_NAME, null, cv);

			} catch (Exception e) {
				e.printStackTrace();

			}

			if (db != null) {
				db.close();
			}

			if (result == -1L) {

				added = false;

			} else {

				added = true;

			}
		}
		return added;
	}

	public void deleteInfoSubType(String section_id) {

		SQLiteDatabase db = DBHelper.getInstance(MyApp.getInstance())
				.getWritableDatabase();

		// section_id is bound as a parameter, and every matching row is removed.
		db.execSQL("delete  from " + DBHelper.DATABASE_TABLE_NAME + " where section_id=?", new Object[] { section_id });

		db.close();

	}

	public ArrayList<InformationFlowType> getInfoSubTypeList() {

		SQLiteDatabase db = DBHelper.getInstance(MyApp.getInstance())
				.getWritableDatabase();

		db.beginTransaction();

		ArrayList<InformationFlowType> infos = new ArrayList<InformationFlowType>();

		Cursor cursor = db.rawQuery("select * from "+DBHelper.DATABASE_TABLE_NAME,null);
		try {

			if (cursor != null && cursor.getCount() > 0) {

				while (cursor.moveToNext()) {
					InformationFlowType info = new InformationFlowType();

					// With select *, positions 1, 3 and 5 follow the declared column order of
					// DBHelper's table, so reordering those columns changes what is read here.
					info.section_id = cursor.getString(1);

					info.title = cursor.getString(3);

					info.icon = cursor.getString(5);
					// shorten titles to two characters for display
					if (info.title.contains("每日")) {
						info.title = "精选";
					} else if (info.title.contains("所有")) {
						info.title = "全部";
					} else if (info.title.contains("精选")) {
						// Reached only when neither earlier keyword matched. A four-character
						// title keeps its first two characters, and titles of two or fewer
						// characters stay unchanged.
						info.title = info.title.substring(0, 2);
					} else if (info.title.length() > 2) {
						info.title = info.title.substring(0, 2);
					}

					infos.add(info);

				}

			}
		} finally {
			cursor.close();
			db.endTransaction();
			db.close();
		}

		return infos;

	}

	/**
	 * Returns "1" if any row has this section_id, otherwise "0". Any exception is printed and also
	 * yields "0". The transaction wraps only a read and is ended without being marked successful.
	 */
	public String getSubState(String id) {

		try {
			SQLiteDatabase db = DBHelper.getInstance(MyApp.getInstance())
					.getWritableDatabase();

			db.beginTransaction();

			Cursor cursor = db.rawQuery("select * from "
					+ DBHelper.DATABASE_TABLE_NAME + " where  section_id=?",
					new String[] { id });

			String state = "0";
			if (cursor != null && cursor.getCount() > 0) {
				state = "1";
			}

			cursor.close();
			db.endTransaction();

			db.close();

			return state;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "0";
	}

	public void deleteAll() {
		SQLiteDatabase db = DBHelper.getInstance(MyApp.getInstance())
				.getWritableDatabase();

		// Removes every subscription row but keeps the table.
		db.execSQL("delete from " + DBHelper.DATABASE_TABLE_NAME);

		db.close();

	}
}
