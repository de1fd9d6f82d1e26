package com.ixvoro.browser.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.ixvoro.browser.MyApp;
import com.ixvoro.browser.entity.InsertHtml;
import com.ixvoro.browser.entity.NetApplicationInfo;
import com.ixvoro.browser.ui.activities.MainActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;

public class Util {

    /** Mobile operator name for the log header, "" when unknown. */
    public static String getTMobileName() {
        TelephonyManager tm = (TelephonyManager) MyApp.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
        String name = tm == null ? null : tm.getNetworkOperatorName();
        return name == null ? "" : name;
    }

    public static String getIMEI() {
        return getSingleIMEI(MyApp.getInstance());
    }

    public static String getSingleIMEI(Context context) {
        String imei = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            imei = tm.getDeviceId();
        } catch (Exception e) {
            // no permission or no telephony
        }
        return imei == null ? "" : imei;
    }

    public static String getMacAddress() {
        String mac = null;
        try {
            WifiManager wm = (WifiManager) MyApp.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            mac = wm.getConnectionInfo().getMacAddress();
        } catch (Exception e) {
            // no wifi
        }
        return mac == null ? "" : mac;
    }

    /**
     * One-way digest of value with the key (a millisecond time) appended: 36 + 13 = 49 characters,
     * the length SettingInfo accepts for a uid.
     */
    public static String encryptString(String value, String key) {
        return UUID.nameUUIDFromBytes((value + key).getBytes()).toString() + key;
    }

    /** Distribution channel from the manifest meta-data UMENG_CHANNEL, "" when absent. */
    public static String getChannel() {
        try {
            MyApp app = MyApp.getInstance();
            ApplicationInfo info = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.get("UMENG_CHANNEL") != null) {
                return String.valueOf(info.metaData.get("UMENG_CHANNEL"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getDeviceName() {
        return Build.MODEL;
    }

    private static PackageInfo getPackageInfo() {
        try {
            MyApp app = MyApp.getInstance();
            return app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getAppVersion() {
        PackageInfo info = getPackageInfo();
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    public static int getAppVersionCode() {
        PackageInfo info = getPackageInfo();
        return info == null ? 0 : info.versionCode;
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static int dip2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static boolean isSDCardAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static void makeDir(File dir) {
        dir.mkdirs();
    }

    /**
     * Loads the html snippets and the insert locations into MyApp and picks the first snippet that
     * has shows left.
     */
    public static void getRecommmendData() {
        MyApp app = MyApp.getInstance();
        app.htmlList = InsertHtml.queryAll();
        ArrayList<String> locations = new ArrayList<String>();
        try {
            JSONArray array = new JSONArray(SPUtil.getInstant(app).getString(Constants.INSERT_LOCATION, "[]"));
            for (int i = 0; i < array.length(); i++) {
                locations.add(array.getString(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        app.locationList = locations;
        MyApp.htmlIndex = 0;
        if (app.htmlList != null) {
            for (int i = 0; i < app.htmlList.size(); i++) {
                if (app.htmlList.get(i).showcount < app.htmlList.get(i).showtimes) {
                    MyApp.htmlIndex = i;
                    break;
                }
            }
        }
    }

    public static String getCurrentDate(Context context) {
        return new SimpleDateFormat("MM月dd日", Locale.CHINA).format(new Date());
    }

    public static String getCurrentWeek() {
        return new SimpleDateFormat("EEEE", Locale.CHINA).format(new Date());
    }

    public static String getCurrentTime() {
        return new SimpleDateFormat("HH:mm", Locale.CHINA).format(new Date());
    }

    /** Epoch seconds or milliseconds become "MM-dd HH:mm"; other text is shown as it is. */
    public static String getTimeDisplay(String raw) {
        if (TextUtils.isEmpty(raw) || !TextUtils.isDigitsOnly(raw)) {
            return raw == null ? "" : raw;
        }
        long time = Long.parseLong(raw);
        if (raw.length() <= 10) {
            time *= 1000;
        }
        return new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date(time));
    }

    public static void cancelTask(AsyncTask<?, ?, ?> task, boolean mayInterruptIfRunning) {
        if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
            task.cancel(mayInterruptIfRunning);
        }
    }

    public static void openUrl(Context context, String url) {
        MainActivity.actionMainActivity(context, url);
    }

    public static String getDownloadedFilePath(int type, NetApplicationInfo appInfo) {
        return Constants.DOWNLOADPATH + appInfo.packName + ".apk";
    }
}
