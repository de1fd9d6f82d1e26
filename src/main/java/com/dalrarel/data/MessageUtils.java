/*
 * Keeps outgoing messages in an SQLite table, one JSON text per row. insertMsg adds a row.
 * getEventMsg reads every row in id order and splits them into batches of at most BATCH_SIZE.
 * deleteMsg removes exactly the ids of one batch once it has been sent.
 */
package com.dalrarel.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Messages waiting to be sent, one JSON text per row, handed out in batches.
 */
class MessageUtils {

	private static final int BATCH_SIZE = 50;
	private static SQLiteOpenHelper helper;

	private static synchronized SQLiteDatabase getDb(Context context) {
		if (helper == null) {
			// The helper is created lazily under the class lock, with the application context so
			// no activity is held. The table is created on first open.
			helper = new SQLiteOpenHelper(context.getApplicationContext(), "dt_agent.db", null, 1) {
				@Override
				public void onCreate(SQLiteDatabase db) {
					db.execSQL("CREATE TABLE msg (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg TEXT)");
				}

				@Override
				public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				}
			};
		}
		return helper.getWritableDatabase();
	}

	static void insertMsg(Context context, String messageJson) {
		ContentValues cv = new ContentValues();
		cv.put("msg", messageJson);
		getDb(context).insert("msg", null, cv);
	}

	static ArrayList<MessageModel> getEventMsg(Context context) {
		ArrayList<MessageModel> list = new ArrayList<MessageModel>();
		Cursor cursor = null;
		try {
			cursor = getDb(context).query("msg", new String[] { "_id", "msg" }, null, null, null, null, "_id");
			MessageModel model = null;
			JSONArray array = null;
			while (cursor.moveToNext()) {
				// A new batch starts at the first row and every 50 rows, e.g. 120 rows give
				// batches of 50, 50 and 20.
				if (model == null || model.ids.size() == BATCH_SIZE) {
					model = new MessageModel();
					array = new JSONArray();
					list.add(model);
				}
				model.ids.add(cursor.getLong(0));
				// A row that is not a JSON object throws, which ends the reading. The batches
				// built so far are still returned.
				array.put(new JSONObject(cursor.getString(1)));
				// Rewritten after each row so the text holds every row parsed so far in this
				// batch.
				model.data = array.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}

	static void deleteMsg(Context context, MessageModel model) {
		SQLiteDatabase db = getDb(context);
		for (Long id : model.ids) {
			// One delete per id; ids already gone simply match nothing.
			db.delete("msg", "_id=?", new String[] { String.valueOf(id) });
		}
	}
}
