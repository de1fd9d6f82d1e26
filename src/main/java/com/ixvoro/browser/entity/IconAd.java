/*
 * Maps one icon ad between a JSON object, a row of the icon ad table and ContentValues, and offers
 * static table operations. Each operation opens the database through a new GridViewListDBHelper
 * and closes it before returning. Rows are keyed by tag: insert becomes an update when a row with
 * that tag exists, and update, delete and isExist all match on it. All static methods share the
 * class lock, which insert reenters through isExist and update.
 */
package com.ixvoro.browser.entity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixvoro.browser.MyApp;
import com.ixvoro.browser.db.GridViewListDBHelper;
import com.ixvoro.browser.utils.JsonParseUtil;

import java.util.ArrayList;

import org.json.JSONObject;

public class IconAd {
	public static final String RECORD_ID = "_id";
	
	/**
	 * jsonobject.getString("imageurl")
	 */
	public static final String COLUMN_ICON = "icon";
	
	/**
	 * jsonobject.getInt("id")
	 */
	public static final String COLUMN_ID = "id";
	
	/**
	 * jsonobject.getString("pck")
	 */
	public static final String COLUMN_PACKAGENAME = "packagename";
	
	/**
	 * jsonobject.getInt("showtimes")
	 */
	public static final String COLUMN_SHOWTIMES = "showtimes";
	
	/**
	 * jsonobject.getString("tag")
	 */
	public static final String COLUMN_TAG = "tag";

	/**
	 * jsonobject.getInt("type")
	 */
	public static final String COLUMN_TYPE = "type";
	
	/**
	 * jsonobject.getString("url")
	 */
	public static final String COLUMN_URL = "url";
	
	/**
	 * jsonobject.getString("apkurl")
	 */
	public static final String COLUMN_APKURL = "apkurl";
	
	/**
	 * 留下来的剩余次数
	 */
	public static final String COLUMN_RESIDUECOUNT = "residuecount";
	
	
	/**
	 * The order sets restore's indexes: _id at 0, then icon at 1 through residuecount at 9.
	 */
	public static final String[] CONTENT_PROJECTION = { RECORD_ID,
			COLUMN_ICON, COLUMN_ID, COLUMN_PACKAGENAME,
			COLUMN_SHOWTIMES,COLUMN_TAG, COLUMN_TYPE,
			COLUMN_URL,COLUMN_APKURL,COLUMN_RESIDUECOUNT};
	private static String TABLE = GridViewListDBHelper.DATABASE_TABLE_ICONAD;

	public String icon;
	public int id;
	public String packagename;
	public int showtimes;
	public String tag;
	public int type;
	public String url;
	public String apkurl;
	public int residuecount;

	/**
	 * JSON keys differ from column names here: "imageurl" goes to icon and "pck" to packagename.
	 * residuecount always starts at 0.
	 */
	public static IconAd parseJson(JSONObject json) {
		IconAd bannerAd = new IconAd();

		bannerAd.icon = JsonParseUtil.getString(json, "imageurl");
		bannerAd.id = JsonParseUtil.getInt(json, "id");
		bannerAd.packagename = JsonParseUtil.getString(json, "pck");
		bannerAd.showtimes = JsonParseUtil.getInt(json, "showtimes");
		bannerAd.tag = JsonParseUtil.getString(json, "tag");
		bannerAd.type = JsonParseUtil.getInt(json, "type");
		bannerAd.url = JsonParseUtil.getString(json, "url");
		bannerAd.apkurl = JsonParseUtil.getString(json, "apkurl");
		bannerAd.residuecount = 0;
		return bannerAd;
	}

	/**
	 * Reads by position from 1, skipping _id. It only works on cursors queried with
	 * CONTENT_PROJECTION and must change whenever that array does.
	 */
	public IconAd restore(Cursor cursor) {
		int i = 1;
		this.icon = cursor.getString(i++);
		this.id = cursor.getInt(i++);
		this.packagename = cursor.getString(i++);
		this.showtimes = cursor.getInt(i++);
		this.tag = cursor.getString(i++);
		this.type = cursor.getInt(i++);
		this.url = cursor.getString(i++);
		this.apkurl = cursor.getString(i++);
		this.residuecount = cursor.getInt(i++);
		return this;
	}

	/**
	 * Writes every column but _id. An update from a freshly parsed ad therefore resets the stored
	 * residuecount to 0.
	 */
	public ContentValues toContentValues() {
		ContentValues contentValues = new ContentValues();
		contentValues.put(COLUMN_ICON, this.icon);
		contentValues.put(COLUMN_ID, this.id);
		contentValues.put(COLUMN_PACKAGENAME, this.packagename);
		contentValues.put(COLUMN_SHOWTIMES, this.showtimes);
		contentValues.put(COLUMN_TAG, this.tag);
		contentValues.put(COLUMN_TYPE, this.type);
		contentValues.put(COLUMN_URL, this.url);
		contentValues.put(COLUMN_APKURL, this.apkurl);
		contentValues.put(COLUMN_RESIDUECOUNT, this.residuecount);
		return contentValues;
	}

	/**
	 * Upsert keyed by tag. isExist uses its own connection, and then update or the plain insert
	 * opens a second one.
	 */
	public synchronized static  void insert(IconAd bannerAd) {
		if (isExist(bannerAd)) {
			update(bannerAd);
		} else {
			Context sContext = MyApp.getInstance().getApplicationContext();
			GridViewListDBHelper sDBHelper = new GridViewListDBHelper(sContext);
			SQLiteDatabase db = sDBHelper.getWritableDatabase();
			db.insert(TABLE, null, bannerAd.toContentValues());
			db.close();
		}

	}

	/**
	 * The finally block closes the database whether or not the update throws. Errors are printed
	 * and not rethrown, and a tag that matches no row changes nothing.
	 */
	public synchronized static void update(IconAd bannerAd) {
		SQLiteDatabase db = null;
		try {
			Context sContext = MyApp.getInstance().getApplicationContext();
			GridViewListDBHelper sDBHelper = new GridViewListDBHelper(sContext);
			db = sDBHelper.getWritableDatabase();
			db.update(TABLE, bannerAd.toContentValues(), COLUMN_TAG + "=?",
					new String[] { bannerAd.tag });
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * Deletes every row whose tag equals bannerAd.tag.
	 */
	public synchronized static void delete(IconAd bannerAd) {
		Context sContext = MyApp.getInstance().getApplicationContext();
		GridViewListDBHelper sDBHelper = new GridViewListDBHelper(sContext);
		SQLiteDatabase db = sDBHelper.getWritableDatabase();
		db.delete(TABLE, COLUMN_TAG + "=?", new String[] { bannerAd.tag });
		db.close();
	}

	/**
	 * Clears the whole table with SQL built only from the TABLE constant.
	 */
	public synchronized static void deleteAll() {
		Context sContext = MyApp.getInstance().getApplicationContext();
		GridViewListDBHelper sDBHelper = new GridViewListDBHelper(sContext);
		SQLiteDatabase db = sDBHelper.getWritableDatabase();
		String sql = "delete from " + TABLE;
		db.execSQL(sql);
		db.close();
	}

	/**
	 * Returns null rather than an empty list when the table is empty, so callers must null-check.
	 */
	public synchronized static ArrayList<IconAd> queryAll() {
		Context sContext = MyApp.getInstance().getApplicationContext();
		GridViewListDBHelper sDBHelper = new GridViewListDBHelper(sContext);
		SQLiteDatabase db = sDBHelper.getWritableDatabase();
		Cursor cursor = db.query(TABLE, CONTENT_PROJECTION, null, null, null,
				null, null);
		ArrayList<IconAd> bean = null;
		if (cursor != null && cursor.getCount() > 0) {
			bean = new ArrayList<IconAd>();
			while (cursor.moveToNext()) {
				IconAd bannerAd = new IconAd();
				bannerAd = bannerAd.restore(cursor);
				bean.add(bannerAd);
			}
		}
		if (cursor != null)
			cursor.close();
		db.close();
		return bean;
	}

	/**
	 * True when any row shares the tag. Only the row count is checked.
	 */
	public synchronized static boolean isExist(IconAd bannerAd) {
		boolean isExist = false;
		Context sContext = MyApp.getInstance().getApplicationContext();
		GridViewListDBHelper sDBHelper = new GridViewListDBHelper(sContext);
		SQLiteDatabase db = sDBHelper.getWritableDatabase();
		Cursor cursor = db.query(TABLE, CONTENT_PROJECTION, COLUMN_TAG + "=?",
				new String[] { bannerAd.tag }, null, null, null);
		if (cursor != null && cursor.getCount() > 0) {
			isExist = true;
		}
		if (cursor != null)
			cursor.close();
		db.close();
		return isExist;
	}
}
