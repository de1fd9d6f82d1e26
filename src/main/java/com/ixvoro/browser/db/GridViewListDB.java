/*
 * Stores grid entries (title, url, icon, flags, type and an optional PNG bitmap) in the
 * gridviewlist table and rebuilds HotWebInfo objects from its rows. Every public method builds a
 * fresh GridViewListDBHelper, opens a writable database into the shared db field and closes it
 * before returning, so no connection stays open between calls. The addWebInfo overloads leave the
 * bitmap column empty, and updateWebInfo or addAll later write it as PNG bytes.
 */
package com.ixvoro.browser.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ixvoro.browser.entity.HotWebInfo;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class GridViewListDB 
{
	private Context context;
	/**
	 * Reassigned by each method and closed at its end, so it holds an open database only during a
	 * call.
	 */
	private SQLiteDatabase db;
	private String table = "gridviewlist";

	public GridViewListDB(Context context)
	{
		this.context = context;
	}

	/**
	 * Inserts one row and takes isnotweb from info itself. Booleans are stored as 1 or 0, and
	 * bitmap stays NULL. The table has no key on id, so inserting an existing id adds a second
	 * row.
	 */
	public void addWebInfo(HotWebInfo info,boolean isdelete)
	{
		GridViewListDBHelper adDatabaseHelper = new GridViewListDBHelper(
				this.context);
		db = adDatabaseHelper.getWritableDatabase();
		ContentValues initialValues = new ContentValues();
		initialValues.put("id", info.id);
		initialValues.put("title", info.title);
		initialValues.put("url", info.url);
		initialValues.put("icon", info.icon);
		initialValues.put("isdelete", isdelete ? 1 : 0);
		initialValues.put("type", info.type);
		initialValues.put("isnotweb", info.isnotweb ? 1 : 0);
		db.insert(table, null, initialValues);
		db.close();
	}

	/**
	 * Same insert as the two-argument overload, except that isnotweb comes from the argument
	 * instead of from info.
	 */
	public void addWebInfo(HotWebInfo info, boolean isdelete, boolean isnotweb)
	{
		GridViewListDBHelper adDatabaseHelper = new GridViewListDBHelper(
				this.context);
		db = adDatabaseHelper.getWritableDatabase();
		ContentValues initialValues = new ContentValues();
		initialValues.put("id", info.id);
		initialValues.put("title", info.title);
		initialValues.put("url", info.url);
		initialValues.put("icon", info.icon);
		initialValues.put("isdelete", isdelete ? 1 : 0);
		initialValues.put("type", info.type);
		initialValues.put("isnotweb", isnotweb ? 1 : 0);
		db.insert(table, null, initialValues);
		db.close();
	}

	public void deleteWebInfo(HotWebInfo info)
	{
		GridViewListDBHelper adDatabaseHelper = new GridViewListDBHelper(
				this.context);
		db = adDatabaseHelper.getWritableDatabase();
		// Matches id as text, so id 5 matches the string "5", and every duplicate row with that id
		// is removed.
		db.delete(table, "id = ?",new String[] { info.id + "" });
		db.close();
	}

	public List<HotWebInfo> getWebInfoList()
	{
		GridViewListDBHelper adDatabaseHelper = new GridViewListDBHelper(
				this.context);
		db = adDatabaseHelper.getWritableDatabase();
		List<HotWebInfo> infos = new ArrayList<HotWebInfo>();
		
		// The column indexes read below follow this projection (0 id, 3 icon, 4 isdelete, 5
		// bitmap, 6 type, 7 isnotweb), not the table's declared column order.
		Cursor cursor = db.query(table, new String[] { "id", "title",
				"url", "icon" , "isdelete","bitmap","type","isnotweb"}, null, null,
				null, null, null);
		if (cursor != null && cursor.getCount() > 0) 
		{
			while (cursor.moveToNext()) 
			{
				HotWebInfo info = new HotWebInfo();
				// id is stored as text and parsed back here, so a non-numeric value throws
				// NumberFormatException.
				info.id = Integer.valueOf(cursor.getString(0));
				info.title = cursor.getString(1);
				info.url = cursor.getString(2);				
				info.icon = cursor.getString(3);
				try
				{
					System.currentTimeMillis();
					
					// A NULL bitmap column gives a null array. Reading its length then throws and
					// lands in the catch, which leaves bitmap null. If the bytes cannot be
					// decoded, decodeByteArray returns null.
					byte[] logoData = cursor.getBlob(5);
					
					Bitmap bitmap = BitmapFactory.decodeByteArray(logoData, 0, logoData.length);
				
					info.bitmap = bitmap;
					
				}
				catch(Exception e)
				{
					info.bitmap = null;
					
				}
				// Flags were written as 1 or 0 and come back as text, so only "1" maps to true.
				if (cursor.getString(4).equals("1"))
					info.isdelete = true;
				else
					info.isdelete = false;
				
				if (cursor.getString(7).equals("1"))
					info.isnotweb = true;
				else
					info.isnotweb = false;
				
				// type is declared varchar but read with getInt, which SQLite converts from the
				// stored number text.
				info.type = cursor.getInt(6);
				
				infos.add(info);
			}
		}
		if (cursor != null)
			cursor.close();
		db.close();
		return infos;
	}

	/**
	 * Overwrites icon and bitmap in every row matching info.id. info.bitmap must be non-null
	 * because it is compressed unconditionally. PNG ignores the quality value of 100.
	 */
	public void updateWebInfo(HotWebInfo info)
	{
		GridViewListDBHelper adDatabaseHelper = new GridViewListDBHelper(
				this.context);
		db = adDatabaseHelper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("icon", info.icon);
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		info.bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);    
		cv.put("bitmap",baos.toByteArray());
		
		db.update(table, cv, "id = ?",
				new String[] { info.id + "" });
		db.close();
	}
	
	/**
	 * Returns the id of the last row in the query's result order, or 0 when the table is empty.
	 * addAll repeats the same lookup to continue the numbering.
	 */
	public int getLastID(){
		GridViewListDBHelper adDatabaseHelper = new GridViewListDBHelper(
				this.context);
		db = adDatabaseHelper.getWritableDatabase();
		int id=0;
		Cursor cursor = db.query(table, new String[] { "id"}, null, null,
				null, null, null);
		if (cursor != null && cursor.getCount() > 0) 
		{
			cursor.moveToLast();
			id= cursor.getInt(0);
		}
		if (cursor != null)
			cursor.close();
		db.close();
		
		return id;
	}
	public void deleteAll(){
		GridViewListDBHelper adDatabaseHelper = new GridViewListDBHelper(
				this.context);
		db = adDatabaseHelper.getWritableDatabase();
		db.execSQL("delete from "+table);
		db.close();
	}
	
	/**
	 * Appends every non-null entry and ignores each info.id, assigning sequential ids instead. All
	 * inserts share one open database, which is closed once at the end.
	 */
	public void addAll(List<HotWebInfo> infos){
		GridViewListDBHelper adDatabaseHelper = new GridViewListDBHelper(
				this.context);
		db = adDatabaseHelper.getWritableDatabase();
		
		// new entries get ids following the last stored one
		int id=0;
		Cursor cursor = db.query(table, new String[] { "id"}, null, null,
				null, null, null);
		if (cursor != null && cursor.getCount() > 0) 
		{
			cursor.moveToLast();
			id= cursor.getInt(0);
		}
		if (cursor != null)
			cursor.close();
		
		for (HotWebInfo info : infos)
		{
			if(info!=null){
			ContentValues initialValues = new ContentValues();
			// Pre-increment: if the last stored id is 7, the first entry gets 8 and the next gets
			// 9. Null entries are skipped and use up no id.
			initialValues.put("id", ++id);
			initialValues.put("title", info.title);
			initialValues.put("url", info.url);
			initialValues.put("icon", info.icon);
			initialValues.put("isdelete", info.isdelete?1:0);
			initialValues.put("isnotweb", info.isnotweb?1:0);
			initialValues.put("type", info.type);
			// Without a bitmap the column is omitted and stays NULL, and getWebInfoList reads that
			// back as a null bitmap.
			if(info.bitmap!=null){
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				info.bitmap.compress(Bitmap.CompressFormat.PNG,100, baos);
				initialValues.put("bitmap", baos.toByteArray());
			}
			db.insert(table, null, initialValues);
			}
		}
		db.close();
	
	}
	/**
	 * Looks up the CREATE statement that sqlite_master holds for strTableName and checks whether
	 * strFieldName occurs in it as a substring. Any query error is printed and reported as false.
	 */
	private boolean isExistField(SQLiteDatabase db,String strTableName, String strFieldName) {  
	      
	      
	    StringBuilder strBuilder = new StringBuilder();  
	    strBuilder.append("name").append(" = '").append(strTableName).append("' AND sql LIKE '%").append(strFieldName).append("%'");  
	      
	    Cursor cursor = null;  

	    try   
	    {  
	        cursor = db.query("sqlite_master", null, strBuilder.toString(), null, null, null, null);  
	        return cursor.getCount() > 0;  
	    }   
	    catch(Exception e)   
	    {  
	        e.printStackTrace();  
	    }   
	    finally   
	    {  
	        if (cursor != null)   
	        {  
	            cursor.close();  
	        }  
	    }   
	    return false;  
	} 
}
