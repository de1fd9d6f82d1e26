/*
 * Scans the preload directories for APK archives, turns each readable one into an AppSnippet with
 * label and icon, and merges in the flags stored per path in the preload table. queryAll inserts a
 * default row for a path it has not seen before, and update writes a snippet's flags back. Both
 * open the database through DBHelper and close it when done.
 */
package com.ixvoro.browser.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixvoro.browser.MyApp;
import com.ixvoro.browser.utils.Constants;
import com.ixvoro.browser.utils.PackageUtil;

import java.io.File;
import java.util.ArrayList;

/**
 * Preloaded APKs found in Constants.APP_DIRS and GAME_DIRS. The table keeps, per APK path, the
 * install and instant-install flags the preload screen changes.
 */
public class PreLoad {

	public static ArrayList<PackageUtil.AppSnippet> queryAll() {
		Context context = MyApp.getInstance().getApplicationContext();
		PackageManager pm = context.getPackageManager();
		ArrayList<PackageUtil.AppSnippet> list = new ArrayList<PackageUtil.AppSnippet>();
		SQLiteDatabase db = DBHelper.getInstance(context).openDatabase();
		try {
			// APP_DIRS come first, then GAME_DIRS, so the list keeps that directory order; within
			// one directory the order is whatever listFiles returns.
			ArrayList<String> dirs = new ArrayList<String>();
			for (String dir : Constants.APP_DIRS) {
				dirs.add(dir);
			}
			for (String dir : Constants.GAME_DIRS) {
				dirs.add(dir);
			}
			for (String dir : dirs) {
				File[] files = new File(dir).listFiles();
				// listFiles gives null when the path is not a readable directory, so a missing
				// directory is skipped instead of ending the scan.
				if (files == null) {
					continue;
				}
				for (File file : files) {
					String path = file.getAbsolutePath();
					// The match is case-sensitive, so a file ending in ".APK" is left out.
					if (!path.endsWith(".apk")) {
						continue;
					}
					PackageInfo info = pm.getPackageArchiveInfo(path, 0);
					if (info == null) {
						continue;
					}
					ApplicationInfo appInfo = info.applicationInfo;
					// Pointing both source dirs at the archive lets loadLabel and loadIcon read
					// that APK's own resources.
					appInfo.sourceDir = path;
					appInfo.publicSourceDir = path;
					PackageUtil.AppSnippet snippet = new PackageUtil.AppSnippet();
					snippet.packageName = info.packageName;
					snippet.path = path;
					snippet.label = appInfo.loadLabel(pm);
					snippet.icon = appInfo.loadIcon(pm);
					// Defaults for a path with no stored row are visible and not installed.
					snippet.isMiaoWanVisible = true;
					Cursor cursor = db.query(DBHelper.TABLE_PRELOAD, new String[] { "is_install", "miaowan_visible" },
							"path=?", new String[] { path }, null, null, null);
					// A stored row overrides the defaults; otherwise the defaults are inserted, so
					// the next call finds the row.
					if (cursor.moveToFirst()) {
						snippet.isInstall = cursor.getInt(0) == 1;
						snippet.isMiaoWanVisible = cursor.getInt(1) == 1;
					} else {
						db.insert(DBHelper.TABLE_PRELOAD, null, toValues(snippet));
					}
					cursor.close();
					// An app installed on the device counts as installed even when the stored flag
					// is 0, and this result is not written back.
					snippet.isInstall = snippet.isInstall || PackageUtil.isInstalledApk(context, snippet.packageName);
					list.add(snippet);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
		return list;
	}

	public static void update(PackageUtil.AppSnippet snippet) {
		SQLiteDatabase db = DBHelper.getInstance(MyApp.getInstance()).openDatabase();
		// All four columns come from the snippet, so the stored flags become exactly its current
		// ones.
		db.replace(DBHelper.TABLE_PRELOAD, null, toValues(snippet));
		db.close();
	}

	private static ContentValues toValues(PackageUtil.AppSnippet snippet) {
		ContentValues cv = new ContentValues();
		cv.put("path", snippet.path);
		cv.put("pkg", snippet.packageName);
		// Booleans are stored as 1 or 0, the form queryAll reads back with == 1.
		cv.put("is_install", snippet.isInstall ? 1 : 0);
		cv.put("miaowan_visible", snippet.isMiaoWanVisible ? 1 : 0);
		return cv;
	}
}
