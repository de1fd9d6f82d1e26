/*
 * Returns, as hex, the CRC-32 recorded in an installed APK for its first non-directory entry whose
 * name contains both 'META-INF' and '.SF'. The package-name method finds the APK's path and
 * delegates. It returns the text 'null' for an unknown package, while no match or a read error
 * gives Long.toHexString(-1), 'ffffffffffffffff'.
 */
package com.ixvoro.browser.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Crc32Util {

	public static String getApkFileSfCrc32ByPkgName(Context ctx, String pkgName) {
		String apksfcrc = "null";
		try {
			PackageInfo pi = ctx.getPackageManager().getPackageInfo(pkgName, 0);
			String apkFilePath = pi.applicationInfo.sourceDir;
			apksfcrc = getApkFileSFCrc32(apkFilePath);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return apksfcrc;
	}

	/**
	 * @param ApkFilePath apk安装路径
	 * @return apk crc32 数据
	 */
	public static String getApkFileSFCrc32(String ApkFilePath) {
		ZipFile z = null;
		long size = -1;
		try {
			File f = new File(ApkFilePath);
			z = new ZipFile(f);
			Enumeration zList = z.entries();
			ZipEntry ze = null;
			while (zList.hasMoreElements()) {
				ze = (ZipEntry) zList.nextElement();
				if (!ze.isDirectory()){
					if(ze.getName().toString().indexOf("META-INF")!=-1 && ze.getName().toString().indexOf(".SF")!=-1){
						// getCrc reads the value stored with the entry, without decompressing it,
						// and is itself -1 when the zip does not record one.
						size = ze.getCrc();
						break;
					}
				}
			}
			z.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return Long.toHexString(size);
	}
}
