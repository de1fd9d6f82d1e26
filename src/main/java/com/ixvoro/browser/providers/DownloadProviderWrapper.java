/*
 * Reads and writes download records through a content provider with two tables: completed
 * downloads at DOWNLOAD_URI and in-progress ones at UNFINISH_DOWNLOAD_URI. Every method is static,
 * takes the caller's ContentResolver and opens and closes its own cursor, so the only shared state
 * is the URIs and projections. Depending on the method, rows are matched by package name ("pck"),
 * by URL or by row id, and pck and type are written only when an item has a package name. The
 * unfinished table can be rewritten wholesale from a list of live items, updated per URL as
 * progress changes, and read back into new DownloadItem objects.
 */
package com.ixvoro.browser.providers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.ixvoro.browser.model.items.DownloadItem;
import com.ixvoro.browser.utils.Constants;
import com.ixvoro.browser.utils.UrlUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadProviderWrapper {
	
	/**
	 * Both URIs are copied from Constants when the class loads.
	 */
	private static Uri DOWNLOAD_URI = Constants.DOWNLOAD_URI;
	private static Uri UNFINISH_DOWNLOAD_URI = Constants.UNFINISH_DOWNLOAD_URI;
	/**
	 * queryDownload looks every column up by name, so this order is not relied on; "pck" is not
	 * part of this projection.
	 */
	private static String[] sDownloadsProjection = new String[] { "_id", "url", "size", "type", "name" };
	/**
	 * Includes "pck" and "type", which queryUnfinishDownload reads back; "staus" is the status
	 * column name used throughout this class.
	 */
	private static String[] sUnfinishDownloadsProjection = new String[] { "_id", "url", "filename", "size", "progress", "download", "staus", "pck", "type" };


	/*************************************
	 * 已完整下载资料
	 ************************************/
	// 添加已完成下载记录
	public static void insertDownload(ContentResolver contentResolver, DownloadItem item) {
		// Only url, size and name are always written. A row added without a package name has no
		// pck, so the pck-based lookups below never find it, and its type is not written.
		ContentValues cv = new ContentValues();
		cv.put("url", item.getUrl());
		cv.put("size", item.getmFileLength());
		cv.put("name", item.getFileName());
		if (!TextUtils.isEmpty(item.getPackageName())) {
			cv.put("pck", item.getPackageName());
			cv.put("type", item.type);

		}
		contentResolver.insert(DOWNLOAD_URI, cv);
	}

	/**
	 * Returns the "type" of the first completed row with this package as a decimal string, e.g. 3
	 * gives "3". Returns null when no row matches or the cursor is null.
	 */
	public static String queryDownloadIsExist(ContentResolver contentResolver, String pck) {

		String where = "pck=?" ;
		String[] selectionArgs = {pck};
		Cursor cusor = contentResolver.query(DOWNLOAD_URI, null, where, selectionArgs, null);
		String type = null;
		if (cusor != null) {
			// Only the first matching row is read, and any further rows for the same package are
			// ignored.
			if (cusor.moveToNext())

				type = cusor.getInt(cusor.getColumnIndex("type")) + "";

			cusor.close();
		}

		return type;
	}

	/**
	 * True when at least one unfinished row has this package, whatever its status; false when none
	 * match or no cursor comes back. Here the local isPause only means that a row was found.
	 */
	public static boolean queryUnfinishDownloadIsExist(ContentResolver contentResolver, String pck) {

		String where = "pck=?" ;

		String[] selectionArgs = {pck};
		Cursor cusor = contentResolver.query(UNFINISH_DOWNLOAD_URI, null, where, selectionArgs, null);
		boolean isPause = false;

		if (cusor != null) {
			if (cusor.moveToNext()) {
				isPause = true;
			}
			cusor.close();
		} else {
			return false;
		}

		return isPause;
	}

	/**
	 * A stored staus of 0 counts as paused, and only the first unfinished row for the package is
	 * looked at. No row gives false, so a missing row and a running one give the same answer.
	 */
	public static boolean queryUnfinishDownloadIsPause(ContentResolver contentResolver, String pck) {

		String where = "pck=?" ;

		String[] selectionArgs = {pck};
		Cursor cusor = contentResolver.query(UNFINISH_DOWNLOAD_URI, null, where, selectionArgs, null);
		boolean isPause = false;

		if (cusor != null) {
			if (cusor.moveToNext()) {
				if (cusor.getInt(cusor.getColumnIndex("staus")) == 0) {
					isPause = true;
				} else {
					isPause = false;
				}
			}
			cusor.close();
		}

		return isPause;
	}

	/**
	 * An unfinished row's stored progress wins; failing that, a completed row gives 100; otherwise
	 * the result is 0. For example, a package found only in the completed table returns 100.
	 */
	public static int queryUnfinishedProgress(ContentResolver contentResolver, String pck) {
		String where = "pck=?" ;
		String[] selectionArgs = {pck};
		Cursor cusor = contentResolver.query(UNFINISH_DOWNLOAD_URI, null, where, selectionArgs, null);
		int process = 0;

		if (cusor != null) {
			if (cusor.moveToNext()) {
				process = cusor.getInt(cusor.getColumnIndex("progress"));

			} else {
				// The first cursor is closed before it is replaced, and whichever cursor ends up
				// in cusor is closed once at the bottom.
				cusor.close();
				cusor = contentResolver.query(DOWNLOAD_URI, null, where, selectionArgs, null);
				if (cusor != null) {
					if (cusor.moveToNext()) {

						process = 100;
					}
				}
			}

		} else {
			// A null cursor from the unfinished table is treated like no row, so the completed
			// table is still checked.
			cusor = contentResolver.query(DOWNLOAD_URI, null, where, selectionArgs, null);
			if (cusor != null) {
				if (cusor.moveToNext()) {

					process = 100;
				}
			}
		}
		if (cusor != null) {
			cusor.close();
		}

		return process;
	}

	public static void insertUnfinishDownload(ContentResolver contentResolver, DownloadItem item) {
		// Adds a fresh unfinished row for an item that is just starting: size, progress and
		// downloaded length start at 0, while staus comes from the item. pck and type follow the
		// same rule as in insertDownload.
		ContentValues cv = new ContentValues();
		cv.put("url", item.getUrl());
		cv.put("filename",item.getFileName());
		cv.put("size", 0);
		cv.put("progress", 0);
		cv.put("download", 0);
		cv.put("staus", item.isStaus());
		if (!TextUtils.isEmpty(item.getPackageName())) {
			cv.put("pck", item.getPackageName());
			cv.put("type", item.type);

		}

		contentResolver.insert(UNFINISH_DOWNLOAD_URI, cv);
	}

	// 依序读出下载纪录
	public static List<DownloadItem> queryDownload(ContentResolver contentResolver) {

		Cursor cusor = contentResolver.query(DOWNLOAD_URI, sDownloadsProjection, null, null, null);
		// Stays null when the provider gives no cursor; otherwise the result is a list, which is
		// empty when there are no completed rows.
		List<DownloadItem> items = null;
		if (cusor != null) {
			items = new ArrayList<DownloadItem>();
			while (cusor.moveToNext()) {
				DownloadItem di = new DownloadItem();
				String mUrl = cusor.getString(cusor.getColumnIndex("url"));
				di.setmUrl(mUrl);
				di.setmFileLength(cusor.getString(cusor.getColumnIndex("size")));
				di.setId(cusor.getInt(cusor.getColumnIndex("_id")));
				String name = null;
				// When the column is missing or the stored name is empty, the name falls back to
				// one that UrlUtils derives from the URL.
				if (cusor.getColumnIndex("name") > -1) {
					name = cusor.getString(cusor.getColumnIndex("name"));
				}
				if (TextUtils.isEmpty(name)) {
					name = UrlUtils.getFileNameFromUrl(mUrl);
				}

				di.setFileName(name);
				items.add(di);
			}

			cusor.close();
		}
		return items;

	}

	public static boolean isExistDownload(ContentResolver contentResolver, DownloadItem item) {
		// Matches completed rows by the _id set on the item, for example by queryDownload, and
		// passes that id as a string argument.
		String where = "_id=?" ;

		String[] selectionArgs = {"" + item.getId()};
		Cursor cusor = contentResolver.query(DOWNLOAD_URI, sDownloadsProjection, where, selectionArgs, null);
		boolean isExist = false;
		if (cusor != null) {
			if (cusor.moveToNext())
				isExist = true;
			cusor.close();
		}
		return isExist;

	}

	public static boolean isExistDownload(ContentResolver contentResolver, String pck) {
		// Does the same lookup as queryDownloadIsExist but reduces the result to a boolean.
		String where = "pck=?" ;
		String[] selectionArgs = { pck };
		Cursor cusor = contentResolver.query(DOWNLOAD_URI, null, where, selectionArgs, null);
		boolean isExist = false;
		if (cusor != null) {
			if (cusor.moveToNext())
				isExist = true;
			cusor.close();
		}
		return isExist;

	}

	// 根据url删除已下载完成标记
	public static String deleteDownload(ContentResolver contentResolver, DownloadItem item) {

		// Returns "0" when done and "1" if the provider delete threw, in which case the file is
		// left alone. It returns "2" if removing the file threw. Whether the file existed or was
		// actually removed does not change the result.
		String where = "url=?" ;

		String[] selectionArgs = {"" + item.getmUrl()};
		String result = "0";
		// The file on disk is the item's file name under Constants.DOWNLOADPATH.
		String fileName = item.getFileName();
		try {
			contentResolver.delete(DOWNLOAD_URI, where, selectionArgs);
		} catch (Exception e) {
			e.printStackTrace();
			return "1";
		}

		try {
			File delFile = new File(Constants.DOWNLOADPATH, fileName);
			// The file is only touched when Constants.root is writable; otherwise the record is
			// removed but the file stays, and the result is still "0".
			if (Constants.root.canWrite()) {
				if (delFile.exists()) {
					delFile.delete();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			result = "2";
		}
		return result;

	}

	// 删除所有已下载完成标记
	public static void deleteAllDownloads(ContentResolver contentResolver) {
		try {
			// Clears every completed record without removing any files from disk; a failure is
			// only printed.
			contentResolver.delete(DOWNLOAD_URI, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*************************************
	 * 未完整下载资料
	 ************************************/

	public static void insertUnfinishDownload(ContentResolver contentResolver, List<DownloadItem> list) {

		// Replaces the whole unfinished table with a snapshot of the list. All rows are deleted
		// first and that result is ignored, so a null list throws only after the table has already
		// been cleared.
		deleteAllUnfinishDownload(contentResolver);
		for (DownloadItem temp: list) {
			// Each item that has a task is paused before its progress, file length and read length
			// are copied into the row.
			if (temp.getRunable() != null) {
				temp.getRunable().myPause();
			}
			ContentValues cv = new ContentValues();
			cv.put("url", temp.getUrl());
			cv.put("filename", temp.getFileName());
			cv.put("size", temp.getmFileLength());
			cv.put("progress", temp.getProgress());
			cv.put("download", temp.getmReadLength());
			cv.put("staus", temp.isStaus());
			if (!TextUtils.isEmpty(temp.getPackageName())) {
				cv.put("pck", temp.getPackageName());
				cv.put("type", temp.type);

			}
			contentResolver.insert(UNFINISH_DOWNLOAD_URI, cv);
		}
	}

	public static void updateUnfinishDownloadProgress(ContentResolver contentResolver, DownloadItem item) {
		// Matches by URL, so every unfinished row with that URL is updated. Filename, pck and type
		// are kept, and nothing is inserted when no row matches.
		String where = "url=?" ;

		String[] selectionArgs = {item.getUrl()};

		ContentValues values = new ContentValues();
		values.put("progress", item.getProgress());
		values.put("size", item.getmFileLength());
		values.put("download", item.getmReadLength());
		values.put("staus", item.isStaus());
		contentResolver.update(UNFINISH_DOWNLOAD_URI, values, where, selectionArgs);
	}

	// 依序读出下载纪录
	public static List<DownloadItem> queryUnfinishDownload(ContentResolver contentResolver, Context context) {

		Cursor cusor = contentResolver.query(UNFINISH_DOWNLOAD_URI, sUnfinishDownloadsProjection, null, null, null);
		// Returns null when there is no cursor, otherwise a possibly empty list, just as
		// queryDownload does.
		List<DownloadItem> items = null;
		if (cusor != null) {
			items = new ArrayList<DownloadItem>();
			while (cusor.moveToNext()) {
				DownloadItem di = new DownloadItem(context, cusor.getString(cusor.getColumnIndex("url")));
				di.setmFileLength(cusor.getString(cusor.getColumnIndex("size")));
				di.setmProgress(cusor.getInt(cusor.getColumnIndex("progress")));
				di.setId(cusor.getInt(cusor.getColumnIndex("_id")));
				di.setmReadLength(cusor.getLong(cusor.getColumnIndex("download")));
				// The stored staus is not read back, so every restored item starts with staus
				// false.
				di.setStaus(false);
				di.setPackageName(cusor.getString(cusor.getColumnIndex("pck")));
				di.type = cusor.getInt(cusor.getColumnIndex("type"));
				items.add(di);
			}

			cusor.close();
		}
		return items;

	}

	// 根据url删除未完成标记
	public static String deleteUnfinishDownload(ContentResolver contentResolver, DownloadItem item) {

		String where = "url=?" ;

		String[] selectionArgs = {item.getUrl()};
		// Returns "0" on success, including when no row matched, and "1" if the provider threw.
		String result = "0";
		try {
			contentResolver.delete(UNFINISH_DOWNLOAD_URI, where, selectionArgs);
		} catch (Exception e) {
			e.printStackTrace();
			return "1";
		}

		return result;

	}

	// 删除所有未完成标记
	public static String deleteAllUnfinishDownload(ContentResolver contentResolver) {
		// Uses the same "0"/"1" codes as deleteUnfinishDownload; insertUnfinishDownload(List)
		// calls this method and ignores the result.
		try {
			contentResolver.delete(UNFINISH_DOWNLOAD_URI, null, null);
		} catch (Exception e) {
			e.printStackTrace();
			return "1";
		}

		return "0";
	}
	
}
