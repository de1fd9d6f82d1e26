package com.ixvoro.browser.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.ixvoro.browser.MyApp;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

public class PackageUtil {

    /** A preloaded APK shown on the preload screen; persisted by db.PreLoad. */
    public static class AppSnippet {
        public String packageName;
        public String path;
        public CharSequence label;
        public Drawable icon;
        public boolean isInstall;
        public boolean isMiaoWanVisible;
    }

    public static boolean isInstalledApk(String packageName) {
        return isInstalledApk(MyApp.getInstance(), packageName);
    }

    public static boolean isInstalledApk(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0) != null;
        } catch (Exception e) {
            return false;
        }
    }

    public static void startApp(String packageName) {
        Context context = MyApp.getInstance().getApplicationContext();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /** ApplicationInfo of an APK file, or null when the file is not an APK. */
    public static ApplicationInfo getUninstalledApkInfo(Context context, String apkPath) {
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apkPath, 0);
        if (info == null || info.applicationInfo == null) {
            return null;
        }
        info.applicationInfo.sourceDir = apkPath;
        info.applicationInfo.publicSourceDir = apkPath;
        return info.applicationInfo;
    }

    public static boolean isApkFile(Context context, String path) {
        return getUninstalledApkInfo(context, path) != null;
    }

    public static void installApkNormal(String apkPath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MyApp.getInstance().getApplicationContext().startActivity(intent);
    }

    /** Installs through "pm install -r"; works only with system rights, false otherwise. */
    public static boolean installApkSilent(Context context, String path) {
        Process process = null;
        try {
            process = new ProcessBuilder("pm", "install", "-r", path).redirectErrorStream(true).start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
            return process.waitFor() == 0 && sb.toString().contains("Success");
        } catch (Exception e) {
            return false;
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }
}
