/*
 * Stores HTML ad entries in one SQLite table, with at most one row meant per package name.
 * parseJson builds entries from a JSON array. insert adds an entry, or rewrites the existing row
 * for the same package. queryAll loads rows back through restore, which gives them the database id
 * that updateShowcount and delete need. Every database method is static synchronized, opens a new
 * writable database from the application context through GridViewListDBHelper, and closes it
 * before returning.
 */
package com.ixvoro.browser.entity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixvoro.browser.MyApp;
import com.ixvoro.browser.db.GridViewListDBHelper;
import com.ixvoro.browser.utils.JsonParseUtil;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class InsertHtml implements Serializable{
	/**
	 * Table name comes from the helper, so the schema and these column constants must agree.
	 */
	private static String TABLE = GridViewListDBHelper.DATABASE_TABLE_HTMLAD;
	// Column names
	public static final String RECORD_ID = "_id";
	public static final String COLUMN_PACKAGENAME = "packagename";
	public static final String COLUMN_SHOWTIMES = "showtimes";
	public static final String COLUMN_HTML = "html";
	public static final String COLUMN_SHOWCOUNT = "showcount";

	// For database projection so order is consistent
	public static final String[] CONTENT_PROJECTION = {
			RECORD_ID,
			COLUMN_PACKAGENAME,			
			COLUMN_SHOWTIMES,
			COLUMN_HTML,
			COLUMN_SHOWCOUNT
	};
	/**
	 * Row id is filled only by restore; entries from parseJson keep 0, so id-based writes need an
	 * instance from queryAll.
	 */
	public int id;
	public String packageName;
	public String html;
	public int showcount;			// 统计显示此广告页面的次数
	public int showtimes;				// 标记一次页面发出多少次广告
	
	/**
	 * Returns null for a null array or on any JSONException, dropping entries already parsed; an
	 * empty array gives an empty list. Each entry starts with showcount 0.
	 */
	public static ArrayList<InsertHtml> parseJson(JSONArray jsonarray){
		if(jsonarray == null)
			return null;
		ArrayList<InsertHtml> list = new ArrayList<InsertHtml>();
		try {
			for(int i=0; i<jsonarray.length(); i++){
				InsertHtml pck = new InsertHtml();
				pck.packageName  = JsonParseUtil.getString(jsonarray.getJSONObject(i), "package");
				pck.html = JsonParseUtil.getString(jsonarray.getJSONObject(i), "chtml");
				pck.showtimes = JsonParseUtil.getInt(jsonarray.getJSONObject(i), "showtimes");
				pck.showcount = 0;
				list.add(pck);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return list;
	}
	
	public InsertHtml(){}
	
	/**
	 * Reads by position, so the cursor must come from a query using CONTENT_PROJECTION: 0 id, 1
	 * packagename, 2 showtimes, 3 html, 4 showcount. Fills this instance and returns it.
	 */
	public InsertHtml restore(Cursor cursor) {
        this.id = cursor.getInt(0);
        this.packageName = cursor.getString(1);
        this.showtimes = cursor.getInt(2);
        this.html = cursor.getString(3);
        this.showcount = cursor.getInt(4);
        return this;
    }
	
	/**
	 * The id is left out so the database assigns _id on insert.
	 */
	public ContentValues toContentValues() {
        ContentValues values = new ContentValues();

        values.put(COLUMN_PACKAGENAME, packageName);
        values.put(COLUMN_SHOWTIMES, showtimes);
        values.put(COLUMN_HTML, html);
        values.put(COLUMN_SHOWCOUNT, showcount);

        return values;
    }
	
	public synchronized static void insert(InsertHtml info){
		// The existence check and the write run under the same class lock (update re-enters it),
		// so no other of these methods interleaves between them.
		if(isExist(info)){
			update(info);
			return;
		}
		Context context = MyApp.getInstance().getApplicationContext();
		SQLiteDatabase db = new GridViewListDBHelper(context).getWritableDatabase();
		db.insert(TABLE, null, info.toContentValues()) ;
		db.close();
	}
	
	/**
	 * Writes only showtimes and html, matched by package name; showcount is kept and changes only
	 * through updateShowcount.
	 */
	public synchronized static void update(InsertHtml info) {
		Context context = MyApp.getInstance().getApplicationContext();
		SQLiteDatabase db = new GridViewListDBHelper(context).getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(COLUMN_SHOWTIMES, info.showtimes);
		values.put(COLUMN_HTML, info.html);
		// Matches every row with this package name, not a single id.
		db.update(TABLE, values, COLUMN_PACKAGENAME + "=?", new String[]{info.packageName});
		db.close();
	}
	public synchronized static void updateShowcount(InsertHtml info){
		try {
			Context context = MyApp.getInstance().getApplicationContext();
			SQLiteDatabase db = new GridViewListDBHelper(context).getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put(COLUMN_SHOWCOUNT, info.showcount);
			// Matched by _id, so an entry built by parseJson (id 0) does not target its stored
			// row; any exception is printed and swallowed.
			db.update(TABLE, values, "_id=?", new String[]{info.id + ""});
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public synchronized static void delete(InsertHtml info) {
		Context context = MyApp.getInstance().getApplicationContext();
		SQLiteDatabase db = new GridViewListDBHelper(context).getWritableDatabase();
		db.delete(TABLE, "_id=?", new String[]{info.id + ""});
		db.close();
	}
	public synchronized static void deleteAll() {
		Context context = MyApp.getInstance().getApplicationContext();
		SQLiteDatabase db = new GridViewListDBHelper(context).getWritableDatabase();
		// Removes all rows but keeps the table.
		db.execSQL("delete from " + TABLE);
		db.close();
	}
	
	public static synchronized ArrayList<InsertHtml> queryAll() {
		ArrayList<InsertHtml> list = null;
		Context context = MyApp.getInstance().getApplicationContext();
		SQLiteDatabase db = new GridViewListDBHelper(context).getWritableDatabase();
		Cursor cursor = db.query(TABLE, CONTENT_PROJECTION, null, null, null,  null, null );
		// No rows gives null, not an empty list, so callers must check for null.
		if(cursor==null || cursor.getCount()<=0){
			if(cursor != null)
				cursor.close();
			db.close();
			return list;
		}
		list = new ArrayList<InsertHtml>();
		while(cursor.moveToNext()){
			InsertHtml info = new InsertHtml();
			list.add(info.restore(cursor));
		}
		cursor.close();
		db.close();
		return list;
	}
	

	public static synchronized boolean isExist(InsertHtml info) {
		boolean isExist = false;
		Context context = MyApp.getInstance().getApplicationContext();
		SQLiteDatabase db = new GridViewListDBHelper(context).getWritableDatabase();
		// True when at least one row has this package name.
		Cursor cursor = db.query(TABLE, CONTENT_PROJECTION, "packagename=?", new String[]{info.packageName}, null,null, null);
		if(cursor != null && cursor.getCount()>0) {
			isExist = true;
		}
		if(cursor != null)
			cursor.close();
		db.close();
		return isExist;
	}

}
