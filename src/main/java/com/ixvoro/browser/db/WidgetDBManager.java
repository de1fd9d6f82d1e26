/*
 * Stores InformationFlow objects as Java-serialized blobs, one per row, and reads them back
 * ordered by row id. updata appends a batch in one transaction, query deserializes every row, and
 * clearnDb deletes all rows. updata does not clear anything first, so replacing the cache takes
 * clearnDb before updata.
 */
package com.ixvoro.browser.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixvoro.browser.entity.InformationFlow;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Offline cache of the info-flow widget items. Each row holds one serialized InformationFlow, so
 * every field, imageList and infoAdItem included, comes back as stored, in insertion order.
 */
public class WidgetDBManager {

	private DBHelper helper;

	public WidgetDBManager(Context context) {
		helper = DBHelper.getInstance(context);
	}

	public void updata(List<InformationFlow> list) {
		SQLiteDatabase db = helper.openDatabase();
		// The batch shares one transaction, so if serializing any item throws,
		// setTransactionSuccessful is skipped and none of the batch is kept.
		db.beginTransaction();
		try {
			for (InformationFlow flow : list) {
				// A new stream per item gives each blob its own stream header, so query can read
				// every row on its own.
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				ObjectOutputStream oos = new ObjectOutputStream(bos);
				oos.writeObject(flow);
				oos.close();
				ContentValues cv = new ContentValues();
				cv.put("flow", bos.toByteArray());
				db.insert(DBHelper.TABLE_WIDGET_INFO, null, cv);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
			db.close();
		}
	}

	public ArrayList<InformationFlow> query() {
		ArrayList<InformationFlow> list = new ArrayList<InformationFlow>();
		SQLiteDatabase db = helper.openDatabase();
		Cursor cursor = null;
		try {
			// Ordering by _id returns the rows in their row id order.
			cursor = db.query(DBHelper.TABLE_WIDGET_INFO, new String[] { "flow" }, null, null, null, null, "_id");
			while (cursor.moveToNext()) {
				ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(cursor.getBlob(0)));
				// A row that fails to deserialize ends the loop, and the list holds only the rows
				// read before it.
				list.add((InformationFlow) ois.readObject());
				ois.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			db.close();
		}
		return list;
	}

	public void clearnDb() {
		SQLiteDatabase db = helper.openDatabase();
		// A null where clause deletes every row.
		db.delete(DBHelper.TABLE_WIDGET_INFO, null, null);
		db.close();
	}
}
