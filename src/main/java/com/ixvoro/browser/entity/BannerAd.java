/*
 * Maps one banner ad between a JSON object, a row of the banner table and ContentValues, and
 * offers static table operations. Each operation opens the database through a new
 * GridViewListDBHelper and closes it before returning. Rows are keyed by tag: insert updates the
 * row with the same tag if one exists, and update, delete and isExist all match on it. Every
 * static method is synchronized on the class, so the calls insert makes to isExist and update
 * reenter the lock it already holds.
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

public class BannerAd {
	public static final String RECORD_ID = "_id";
	
	/**
	 * sjsonobject.getString("appname")
	 */
	public static final String COLUMN_APPNAME = "appname";
	
	/**
	 * jsonobject.getString("icon")
	 */
	public static final String COLUMN_ICON = "icon";
	
	/**
	 * jsonobject.getInt("iconsize")
	 */
	public static final String COLUMN_ICONSIZE = "iconsize";
	
	/**
	 * jsonobject.getInt("icontype")
	 */
	public static final String COLUMN_ICONTYPE = "icontype";
	
	/**
	 * jsonobject.getInt("id")
	 */
	public static final String COLUMN_ID = "id";
	
	/**
	 * jsonobject.getString("package")
	 */
	public static final String COLUMN_PACKAGENAME = "packagename";
	
	/**
	 * jsonobject.getString("shortdesc")
	 */
	public static final String COLUMN_SHORTDESC = "shortdesc";
	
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
	 * 留下来的剩余次数
	 */
	public static final String COLUMN_RESIDUECOUNT = "residuecount";

	/**
	 * This order fixes the cursor indexes restore reads: _id at 0, then appname at 1 through
	 * residuecount at 12. Adding or moving a column means changing restore to match.
	 */
	public static final String[] CONTENT_PROJECTION = { RECORD_ID,
			COLUMN_APPNAME, COLUMN_ICON,COLUMN_ICONSIZE, COLUMN_ICONTYPE, COLUMN_ID, COLUMN_PACKAGENAME, 
			COLUMN_SHORTDESC, COLUMN_SHOWTIMES,COLUMN_TAG, COLUMN_TYPE,
			COLUMN_URL,COLUMN_RESIDUECOUNT};
	private static String TABLE = GridViewListDBHelper.DATABASE_TABLE_BANNERAD;
	
	public String appname;
	public String icon;
	public int iconsize;
	public int icontype;
	public int id;
	public String packagename;
	public String shortdesc;
	public int showtimes;
	public String tag;
	public int type;
	public String url;
	public int residuecount;
	
	/**
	 * Builds a new ad from the server fields. The JSON key "package" feeds the packagename column,
	 * and residuecount always starts at 0 whatever the JSON holds.
	 */
	public static BannerAd parseJson(JSONObject json){
		BannerAd bannerAd = new BannerAd();
		bannerAd.appname = JsonParseUtil.getString(json, "appname");
		bannerAd.icon = JsonParseUtil.getString(json, "icon");
		bannerAd.iconsize = JsonParseUtil.getInt(json, "iconsize");
		bannerAd.icontype = JsonParseUtil.getInt(json, "icontype");
		bannerAd.id = JsonParseUtil.getInt(json, "id");
		bannerAd.packagename = JsonParseUtil.getString(json, "package");
		bannerAd.shortdesc = JsonParseUtil.getString(json, "shortdesc");
		bannerAd.showtimes = JsonParseUtil.getInt(json, "showtimes");
		bannerAd.tag = JsonParseUtil.getString(json, "tag");
		bannerAd.type = JsonParseUtil.getInt(json, "type");
		bannerAd.url = JsonParseUtil.getString(json, "url");
		bannerAd.residuecount = 0;
		return bannerAd;
	}
	
	/**
	 * Reads the current cursor row by position, starting at 1 to skip _id, so it only gives
	 * correct fields on cursors queried with CONTENT_PROJECTION.
	 */
	public BannerAd restore(Cursor cursor) {
		int i = 1;
		this.appname = cursor.getString(i++);
		this.icon = cursor.getString(i++);
		this.iconsize = cursor.getInt(i++);
		this.icontype = cursor.getInt(i++);
		this.id = cursor.getInt(i++);
		this.packagename = cursor.getString(i++);
		this.shortdesc = cursor.getString(i++);
		this.showtimes = cursor.getInt(i++);
		this.tag = cursor.getString(i++);
		this.type = cursor.getInt(i++);
		this.url = cursor.getString(i++);
		this.residuecount = cursor.getInt(i++);
		return this;
	}
	
	/**
	 * Includes every column except _id, residuecount among them. An update from a freshly parsed
	 * ad therefore sets the stored residuecount back to 0.
	 */
	public ContentValues toContentValues(){
		ContentValues contentValues = new ContentValues();
		contentValues.put(COLUMN_APPNAME,this.appname);
		contentValues.put(COLUMN_ICON,this.icon);
		contentValues.put(COLUMN_ICONSIZE,this.iconsize);
		contentValues.put(COLUMN_ICONTYPE,this.icontype);
		contentValues.put(COLUMN_ID,this.id);
		contentValues.put(COLUMN_PACKAGENAME,this.packagename);
		contentValues.put(COLUMN_SHORTDESC,this.shortdesc);
		contentValues.put(COLUMN_SHOWTIMES,this.showtimes);
		contentValues.put(COLUMN_TAG,this.tag);
		contentValues.put(COLUMN_TYPE,this.type);
		contentValues.put(COLUMN_URL,this.url);
		contentValues.put(COLUMN_RESIDUECOUNT,this.residuecount);
		return contentValues;
	}
	
	/**
	 * Upsert keyed by tag. isExist opens and closes its own connection first, and then either
	 * update or the plain insert below opens another one.
	 */
	public static synchronized void insert(BannerAd bannerAd) {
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
	 * Replaces all columns of each row whose tag equals bannerAd.tag. If no row matches, the table
	 * is left unchanged; exceptions are printed and not rethrown.
	 */
	public static synchronized void update(BannerAd bannerAd) {
		try {
			Context sContext = MyApp.getInstance().getApplicationContext();
			GridViewListDBHelper sDBHelper = new GridViewListDBHelper(sContext);
			SQLiteDatabase db = sDBHelper.getWritableDatabase();
			db.update(TABLE, bannerAd.toContentValues(), COLUMN_TAG + "=?", new String[] {bannerAd.tag	});
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes every row whose tag equals bannerAd.tag, and only those rows.
	 */
	public static synchronized void delete(BannerAd bannerAd) {
		Context sContext = MyApp.getInstance().getApplicationContext();
		GridViewListDBHelper sDBHelper = new GridViewListDBHelper(sContext);
		SQLiteDatabase db = sDBHelper.getWritableDatabase();
		db.delete(TABLE, COLUMN_TAG + "=?",
				new String[] {bannerAd.tag	});
		db.close();
	}

	/**
	 * Empties the whole table with raw SQL built only from the TABLE constant.
	 */
	public static synchronized void deleteAll() {
		Context sContext = MyApp.getInstance().getApplicationContext();
		GridViewListDBHelper sDBHelper = new GridViewListDBHelper(sContext);
		SQLiteDatabase db = sDBHelper.getWritableDatabase();
		String sql = "delete from " + TABLE;
		db.execSQL(sql);
		db.close();
	}

	/**
	 * Returns null, not an empty list, when the table has no rows, so callers must check for null
	 * before iterating.
	 */
	public static synchronized ArrayList<BannerAd> queryAll() {
		Context sContext = MyApp.getInstance().getApplicationContext();
		GridViewListDBHelper sDBHelper = new GridViewListDBHelper(sContext);
		SQLiteDatabase db = sDBHelper.getWritableDatabase();
		Cursor cursor = db.query(TABLE, CONTENT_PROJECTION,
				null, null, null, null, null);
		ArrayList<BannerAd> bean = null;
		if (cursor != null && cursor.getCount() > 0) {
			bean = new ArrayList<BannerAd>();
			while (cursor.moveToNext()) {
				BannerAd bannerAd = new BannerAd();
				bannerAd=bannerAd.restore(cursor);
				bean.add(bannerAd);
			}
		}
		if (cursor != null)
			cursor.close();
		db.close();
		return bean;
	}

	/**
	 * True when at least one row has the same tag. The cursor is only counted and its row values
	 * are never read.
	 */
	public static synchronized boolean isExist(BannerAd bannerAd) {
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
