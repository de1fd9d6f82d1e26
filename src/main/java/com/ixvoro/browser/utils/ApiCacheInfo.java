/*
 * Caches response text per URL as files in the app's internal files directory, each named from the
 * URL-encoded key, an underscore and the save time in milliseconds. saveCacheInfo calls
 * removeCacheInfo and then writes one new file. getCacheInfo scans the directory for a file
 * matching the key, and rebuilds time from the file's name and data from its contents. All three
 * methods reach the directory through MyApp's instance, so that instance must exist before any
 * call.
 */
package com.ixvoro.browser.utils;

import android.content.Context;

import com.ixvoro.browser.MyApp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;

public class ApiCacheInfo {
	/**
	 * Save time in milliseconds parsed from the file name, or 0 when the suffix does not parse.
	 */
	public long time;
	public String data;
	public static ApiCacheInfo getCacheInfo(String url) {
		Context sContext = MyApp.getInstance().getApplicationContext();
		File cacheDir = sContext.getFilesDir();
		// URLEncoder escapes '/', ':' and '?', so the key fits in one file name, but it leaves '_'
		// unescaped. A key like 'a_b' still matches only 'a_b_<time>' because isCacheFileOf tests
		// the last '_'.
		String key = URLEncoder.encode(url);
		if (cacheDir != null) {
			File[] sFiles = cacheDir.listFiles();
			if (sFiles != null) {
				for (File file : sFiles) {
					// Takes the first file of the key. saveCacheInfo deletes older files for the key
					// before writing, so normally only one file matches.
					if (isCacheFileOf(file, key)) {
						ApiCacheInfo sApiCacheInfo = new ApiCacheInfo();
						sApiCacheInfo.time = getTime(file);
						sApiCacheInfo.data = getData(file);
						return sApiCacheInfo;
					}
				}
				return null;
			} else {
				return null;
			}
		} else {
			return null;
		}
	}
	public static void saveCacheInfo(String url, String data) {
		try {
			String key = URLEncoder.encode(url);
			Context sContext = MyApp.getInstance().getApplicationContext();
			// If the write below throws, the old file is already gone and the exception is only
			// printed, so the URL is left with no cache.
			removeCacheInfo(url);
			// cache file name is "<encoded url>_<save time in millis>"
			FileOutputStream os = sContext.openFileOutput(key + "_" + System.currentTimeMillis(), Context.MODE_PRIVATE);
			// getBytes here and the InputStreamReader in getData both use the platform default
			// charset, so text round-trips while that charset stays the same.
			os.write(data.getBytes());
			os.flush();
			os.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static void removeCacheInfo(String url) {
		String key = URLEncoder.encode(url);
		Context sContext = MyApp.getInstance().getApplicationContext();
		File dir = sContext.getFilesDir();
		if(dir != null) {
			File[] files = dir.listFiles();
			if(files != null && files.length > 0){
				for(File file : files){
					if(file != null){
						if(isCacheFileOf(file, key)){
							file.delete();
						}
					}
				}
			}
		}
	}
	/** Whether the file is named the key, "_" and a time, so a longer URL's files are not taken for it. */
	private static boolean isCacheFileOf(File file, String key) {
		return file.getName().startsWith(key + "_") && file.getName().lastIndexOf("_") == key.length();
	}
	private static String getData(File file) {
		try {
			BufferedReader sBufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
			StringBuffer sBuffer = new StringBuffer();
			String temp;
			while ((temp = sBufferedReader.readLine()) != null) {
				// Each line is trimmed and lines are joined with no separator, so 'a \n b' is read
				// back as 'ab'.
				sBuffer.append(temp.trim());
			}
			sBufferedReader.close();
			return sBuffer.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	private static long getTime(File file) {
		long time = 0L;
		try {
			String fName = file.getName();
			// For 'http%3A%2F%2Fa_12345' the text after the last '_' is '12345', parsed as 12345.
			time = Long.parseLong(fName.substring(fName.lastIndexOf("_") + 1));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return time;
	}
}
