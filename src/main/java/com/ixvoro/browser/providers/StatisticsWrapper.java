/*
 * Records events as rows in a statistics table behind a content provider and reads recent ones
 * back as a single string. addLog builds a row from an action code, the current time and the
 * joined parameters. It then overwrites a row with the same action, overwrites one with the same
 * data, or appends a new row. getLogs collects rows from the last five days and stores the last id
 * it read in SettingInfo; clearLogs deletes rows up to a given id, and clearOldLogs drops rows
 * older than five days. The instance fields mirror one row, and toContentValues and restore
 * convert that row to and from provider form.
 */
package com.ixvoro.browser.providers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.ixvoro.browser.MyApp;
import com.ixvoro.browser.log.StatisticsUtil;
import com.ixvoro.browser.utils.SettingInfo;

public class StatisticsWrapper implements StatisticsColumn {

	/**
	 * Rows get their id from autoincrement, and action defaults to 0 when an insert leaves it out.
	 */
	public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "
		+ "statistics" + "(" 
		+ StatisticsColumn.COLUMN_RECORD_ID + " INTEGER PRIMARY KEY autoincrement, "	
		+ StatisticsColumn.COLUMN_ACTION + " INTEGER default 0, "
		+ StatisticsColumn.COLUMN_TIME + " TEXT, "
		+ StatisticsColumn.COLUMN_DATA + " TEXT)";
	
	public static final Uri CONTENT_URI = Uri.parse("content://com.ixvoro.browser.providers.bookmarkscontentprovider" + "/" + "statistics");
	public final static String[] CONTENT_PROJECTION = new String[] {
		StatisticsColumn.COLUMN_RECORD_ID,
		StatisticsColumn.COLUMN_ACTION,
		StatisticsColumn.COLUMN_TIME,
		StatisticsColumn.COLUMN_DATA
	};
	public long mId;
	public int action;
	public long time;
	public String data;
	
	public ContentValues toContentValues() {
		// mId is left out, so an insert gets a new autoincrement id and an update never changes
		// the id.
		ContentValues sContentValues = new ContentValues();
		sContentValues.put(StatisticsColumn.COLUMN_ACTION, action);
		sContentValues.put(StatisticsColumn.COLUMN_TIME, time);
		sContentValues.put(StatisticsColumn.COLUMN_DATA, data);
		return sContentValues;
	}

	public String[] getContentProjection() {
		return CONTENT_PROJECTION;
	}

	public StatisticsWrapper restore(Cursor cursor) {
		// Columns are read by position, so the cursor must follow CONTENT_PROJECTION's order: id,
		// action, time, data.
		mId = cursor.getLong(0);
		action = cursor.getInt(1);
		time = cursor.getLong(2);
		data = cursor.getString(3);
		return this;
	}
	
	public static void addLog(int action, boolean singleKey, boolean singleValue, Object... params) {//singleKey是单记录模式，singleValue是单log值模式
		try {
			final Context sContext = MyApp.getInstance().getApplicationContext();
			StatisticsWrapper statistics = new StatisticsWrapper();
			statistics.action = action;
			statistics.time = System.currentTimeMillis();
			StringBuffer sBuffer = new StringBuffer();
			// Each parameter is formatted and followed by "_", so data ends with "_". For example,
			// params "a" and 3 give format("a") + "_" + format("3") + "_", and no params give an
			// empty string.
			for(int i=0; i<params.length; i++) {
				sBuffer.append(StatisticsUtil.format("" + params[i])).append("_");
			}
			statistics.data = sBuffer.toString();
			// singleKey is checked first, so it wins when both flags are set. The update rewrites
			// every row with this action, and a new row is inserted only when none matched.
			if(singleKey) {//单action模式
				String where = StatisticsColumn.COLUMN_ACTION + " = ? ";
				String[] selectionArgs = new String[] {String.valueOf(action)};
				int result = sContext.getContentResolver().update(CONTENT_URI, statistics.toContentValues(), where, selectionArgs);
				if(result <= 0) {
					sContext.getContentResolver().insert(CONTENT_URI, statistics.toContentValues());
				}
			} else if(singleValue) {//单值模式
				// Matching is on the whole joined data string. The update also writes the new
				// action, so a row with the same data but a different action is taken over.
				String where = StatisticsColumn.COLUMN_DATA + " = ? ";
				String[] selectionArgs = new String[] {statistics.data};
				int result = sContext.getContentResolver().update(CONTENT_URI, statistics.toContentValues(), where, selectionArgs);
				if(result <= 0) {
					sContext.getContentResolver().insert(CONTENT_URI, statistics.toContentValues());
				}
			} else {
				sContext.getContentResolver().insert(CONTENT_URI, statistics.toContentValues());//多值-多记录
			}
		}catch(Exception e) {
			// Any failure is printed and the event is dropped.
			e.printStackTrace();
		}
	}
	
	public static String getLogs() {
		final Context sContext = MyApp.getInstance().getApplicationContext();
		// Only rows newer than five days before now are returned. No sort order is requested, so
		// rows come in the provider's default order.
		String where = StatisticsColumn.COLUMN_TIME + " > ? ";
		String[] selectionArgs = new String[] {String.valueOf(System.currentTimeMillis() - 432000000)};//5*24*60*60*1000L
		Cursor sCursor = sContext.getContentResolver().query(CONTENT_URI, CONTENT_PROJECTION, where, selectionArgs, null);
		try {
			StringBuffer sBuffer = new StringBuffer();
			while(sCursor.moveToNext()) {
				StatisticsWrapper statistics = new StatisticsWrapper().restore(sCursor);
				// Each row becomes action_time_data followed by ";". For example, action 3, time
				// 1000 and data "x_" give "3_1000_x_;".
				sBuffer.append(statistics.action).append("_")
				.append(statistics.time).append("_")
				.append(statistics.data).append(";");
				// This is overwritten on every row, so the saved id is the last row's id; passing
				// it to clearLogs deletes rows up to and including that id.
				SettingInfo.getInstance().logLastUploadId = statistics.mId;
			}
			// This save happens even when no rows were read, and the previous id then stays in
			// place.
			SettingInfo.getInstance().save();//保存最新的上传记录ID，只保存一次
			
			return sBuffer.toString();
		} catch (Exception e) {
			// A null cursor or any other failure ends up here and skips the save, so the method
			// returns null; an empty window returns an empty string instead.
			e.printStackTrace();
		} finally {
			if(sCursor != null) {
				sCursor.close();
			}
		}
		
		return null;
	}
	
	public static void clearLogs(long sId) {
		try {
			final Context sContext = MyApp.getInstance().getApplicationContext();
			String where = StatisticsColumn.COLUMN_RECORD_ID + " < ? ";
			// Deletes ids up to and including sId: for example, sId 42 gives "_id < 43".
			String[] selectionArgs = new String[] {String.valueOf(sId + 1)};
			sContext.getContentResolver().delete(CONTENT_URI, where, selectionArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//清理5天之前的记录
	public static void clearOldLogs() {
		try {
			final Context sContext = MyApp.getInstance().getApplicationContext();
			String where = StatisticsColumn.COLUMN_TIME + " < ? ";
			// Uses the same five-day window as getLogs and removes the rows that fall before it.
			String[] selectionArgs = new String[] {String.valueOf(System.currentTimeMillis() - 432000000)};//5*24*60*60*1000L
			sContext.getContentResolver().delete(CONTENT_URI, where, selectionArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
