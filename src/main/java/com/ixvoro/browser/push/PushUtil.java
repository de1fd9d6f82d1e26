/*
 * Static helpers that act on a push through the application context taken from MyApp. They open a
 * URL in MainActivity, launch an installed app, start an APK download, or show a locally stored
 * rich page. Opens are logged through StatisticsUtil.
 */
package com.ixvoro.browser.push;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import com.ixvoro.browser.MyApp;
import com.ixvoro.browser.log.StatisticsUtil;
import com.ixvoro.browser.net.HttpController;
import com.ixvoro.browser.ui.activities.MainActivity;
import com.ixvoro.browser.utils.PackageUtil;

import java.io.File;

public class PushUtil {
    public static void openUrl(long pushId, String title, String url) {
        Context sContext = MyApp.getInstance().getApplicationContext();
        MainActivity.actionMainActivity(sContext, url);
        StatisticsUtil.addPushOpenUrlLog(pushId, url);
        Log.e("H","--pushId--"+pushId);
        // A toast duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(sContext, "--pushId--"+pushId, 1).show();
    }
    public static boolean isAppInstalled(String packageName) {
        return PackageUtil.isInstalledApk(packageName);
    }
    public static void openApp(long pushId, String packageName) {
        try {
            Context sContext = MyApp.getInstance().getApplicationContext();
            if(PackageUtil.isInstalledApk(packageName)) {
                PackageManager packageManager = sContext.getPackageManager();
                // If the package has no launch intent, nothing is started or logged; exceptions
                // are printed.
                Intent intent = packageManager.getLaunchIntentForPackage(packageName);
                if (intent != null) {
                    sContext.startActivity(intent);
                    StatisticsUtil.addPushOpenAppLog(pushId, packageName);
                    Log.e("H","--pushId--"+pushId);
                    Toast.makeText(sContext, "--pushId--"+pushId, 1).show();
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    public static void downloadApp(long pushId, String packageName, String url) {
        MyApp.getInstance().getApplicationContext();
        // Only the URL is passed on; HttpController carries out the download.
        HttpController.getInstance().downloadApk(url);

    }
    
    public static void openPushRich(String htmlName) {
        Context sContext = MyApp.getInstance().getApplicationContext();
        File sFile = sContext.getFileStreamPath("rich");
        String url = "file://" + sFile.getAbsolutePath() + File.separator + "index.html";
        MainActivity.actionMainActivity(sContext, url);
    }
}
