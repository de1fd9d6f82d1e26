/*
 * Keeps app-wide flags, timestamps, counters and tokens in one private SharedPreferences file
 * named "setting", mirrored as public fields on a lazily created singleton. The constructor calls
 * load() to fill every field from storage, callers read or change the fields directly, and nothing
 * reaches disk until save() writes them all back. getUid() and getRuntimeCount() skip the fields
 * and read storage directly. getUid() looks for a stored identifier in preferences and then in two
 * files, and only if none fits builds a new one from device data; setUid() writes it back to all
 * three places.
 */
package com.ixvoro.browser.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.ixvoro.browser.MyApp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

/**
 * Each public field has a private key constant, and load() and save() must list the same key for
 * it, or a value is written under one key and read back under another.
 */
public class SettingInfo {
    private static SettingInfo mInstance;

    private Context mContext;
    /**
     * Kept for the private getString/getLong/putString helpers; load() and save() fetch their own
     * handle instead.
     */
    private SharedPreferences sPreferences;

    private static final String PREF_NAME = "setting";

    private static final String PREF_KEY_IS_ADDED_SHORTCUT = "a";
    public boolean isAddedShortcut;

    private static final String PREF_LOG_LAST_UPLOAD = "b";
    public long logLastUpdateTime;

    private static final String PREF_LOG_WIDGET_LAST_UPLOAD = "w";
    public long logWidgetLastUpdateTime;

    private static final String PREF_LOG_LAST_UPLOAD_ID = "c";
    public long logLastUploadId;

    // widget日志上传id
    private static final String PREF_LOG_WIDGET_LAST_UPLOAD_ID = "wd";
    public long logWidgetLastUploadId;

    private static final String PREF_MANUAL_UPDATE = "d";
    public boolean manualUpdate = false;

    private static final String PREF_UPDATE_APK_MD5 = "e";
    public String updateApkmd5;

    private static final String PREF_LAST_CHECK_UPDATE_TIME = "f";
    public long lastUpdateCheck;

    private static final String PREF_CPPA = "g";
    public boolean cppa;

    private static final String PREF_PUSH_TAG = "pushTag";
    public String pushTag;

    // 记录上次上传地理位置的时间
    private static final String PREF_LAST_UPLOAD_LOCATION = "lastUploadLocation";
    public long lastUploadLocation;

    private static final String PREF_PUSH_TOKEN = "pushToken";
    public String pushToken;

    private static final String PREF_KEY_IS_PRELOAD = "preload";
    public boolean isPreload;

    private static final String PREF_OTA_LIST = "o";
    public String ota;

    private static final String PREF_STATISTICS_SWITCH = "statisticsSwitch";
    public String statisticsSwitch;

    private static final String PREF_PROTECT_DAYS = "ai";
    public long protectDays;

    private static final String PREF_WIDGET_DB_INITED = "widgetdbinited";
    public boolean widgetDbInited;

    private static final String PREF_KEY_IS_ADDED_THR_SHORTCUT = "isaddedthrshortcut";
    public boolean isAddedThrShortcut;

    private static final String PREF_WIDGET_FIRST_START = "widgetfirtstart";
    public long widgetFirtStart;

    private static final String PREF_LAST_LOAD_LOCATION = "lastLoadLocation";
    private static final String PREF_LAST_LOAD_WEATHER = "lastLoadWeather";

    public long lastLoadLocation;
    public long lastLoadWeather;

    private static final String PREF_LAST_GET_SOFTUPDATE_AUTO_FAILED = "lastSoftUpdateAutoCheckFailed";
    public long lastSoftUpdateAutoCheckFailed;

    // 运营软件升级自动检测次数计数
    private static final String PREF_KEY_AUTO_SOFTUPDATE_CHECK_COUNT = "ad";
    public int autoSoftCheckUpdateCount;

    // 应用活跃度统计
    private static final String RREF_USER_ACTIVE_TIME_COUNT = "userActiveTimeCount";
    public long userActiveTimeCount;// 用户应用的活跃时间（应用使用的时间总和）

    private static final String PREF_KEY_LAST_AUTO_CHECK_SOFT_UPDATE = "aj";
    public long lastSoftUpdateAutoCheck;

    private static final String PREF_RUNTIME_COUNT = "runtimeCount";
    public long runtimeCount;

    private static final String PREF_UID = "uid";

    /**
     * Private, so the only way in is getInstance(), and every field already holds its stored value
     * once the instance exists.
     */
    private SettingInfo() {
        mContext = MyApp.getInstance().getApplicationContext();
        sPreferences = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        load();
    }

    /**
     * Synchronized so two threads that call this at once on first use cannot build two instances
     * with separate copies of the fields.
     */
    public static synchronized SettingInfo getInstance() {
        if (mInstance == null) {
            mInstance = new SettingInfo();
        }

        return mInstance;
    }

    /**
     * Overwrites every field with its stored value, so a change made to a field and not yet saved
     * is lost. Missing keys give 0, false or null, except protectDays, which defaults to 15.
     */
    public void load() {
        SharedPreferences sPreferences = MyApp.getInstance().getApplicationContext().getSharedPreferences(PREF_NAME,
                Context.MODE_PRIVATE);
        isAddedShortcut = sPreferences.getBoolean(PREF_KEY_IS_ADDED_SHORTCUT, false);
        logLastUpdateTime = sPreferences.getLong(PREF_LOG_LAST_UPLOAD, 0);
        logWidgetLastUpdateTime = sPreferences.getLong(PREF_LOG_WIDGET_LAST_UPLOAD, 0);
        logLastUploadId = sPreferences.getLong(PREF_LOG_LAST_UPLOAD_ID, 0);
        logWidgetLastUploadId = sPreferences.getLong(PREF_LOG_WIDGET_LAST_UPLOAD_ID, 0);
        manualUpdate = sPreferences.getBoolean(PREF_MANUAL_UPDATE, false);
        updateApkmd5 = sPreferences.getString(PREF_UPDATE_APK_MD5, null);
        lastUpdateCheck = sPreferences.getLong(PREF_LAST_CHECK_UPDATE_TIME, 0);
        cppa = sPreferences.getBoolean(PREF_CPPA, false);
        pushTag = sPreferences.getString(PREF_PUSH_TAG, null);
        pushToken = sPreferences.getString(PREF_PUSH_TOKEN, null);
        isPreload = sPreferences.getBoolean(PREF_KEY_IS_PRELOAD, false);
        ota = sPreferences.getString(PREF_OTA_LIST, null);
        statisticsSwitch = sPreferences.getString(PREF_STATISTICS_SWITCH, null);
        protectDays = sPreferences.getLong(PREF_PROTECT_DAYS, 15);
        lastUploadLocation = sPreferences.getLong(PREF_LAST_UPLOAD_LOCATION, 0);
        widgetDbInited = sPreferences.getBoolean(PREF_WIDGET_DB_INITED, false);
        isAddedThrShortcut = sPreferences.getBoolean(PREF_KEY_IS_ADDED_THR_SHORTCUT, false);
        widgetFirtStart = sPreferences.getLong(PREF_WIDGET_FIRST_START, 0);
        lastLoadLocation = sPreferences.getLong(PREF_LAST_LOAD_LOCATION, 0);
        lastLoadWeather = sPreferences.getLong(PREF_LAST_LOAD_WEATHER, 0);
        lastSoftUpdateAutoCheckFailed = sPreferences.getLong(PREF_LAST_GET_SOFTUPDATE_AUTO_FAILED, 0);
        autoSoftCheckUpdateCount = sPreferences.getInt(PREF_KEY_AUTO_SOFTUPDATE_CHECK_COUNT, 0);
        userActiveTimeCount = sPreferences.getLong(RREF_USER_ACTIVE_TIME_COUNT, 0);
        lastSoftUpdateAutoCheck = sPreferences.getLong(PREF_KEY_LAST_AUTO_CHECK_SOFT_UPDATE, 0);
        runtimeCount = sPreferences.getLong(PREF_RUNTIME_COUNT, 0);
    }

    /**
     * Writes every field in one editor and commits on the calling thread, replacing all stored
     * values at once. A null string field removes its key, so the next load() reads null again.
     */
    public void save() {
        SharedPreferences sPreferences = MyApp.getInstance().getApplicationContext().getSharedPreferences(PREF_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor sEditor = sPreferences.edit();
        sEditor.putBoolean(PREF_KEY_IS_ADDED_SHORTCUT, isAddedShortcut);
        sEditor.putLong(PREF_LOG_LAST_UPLOAD, logLastUpdateTime);
        sEditor.putLong(PREF_LOG_WIDGET_LAST_UPLOAD, logWidgetLastUpdateTime);
        sEditor.putLong(PREF_LOG_LAST_UPLOAD_ID, logLastUploadId);
        sEditor.putLong(PREF_LOG_WIDGET_LAST_UPLOAD_ID, logWidgetLastUploadId);
        sEditor.putBoolean(PREF_MANUAL_UPDATE, manualUpdate);
        sEditor.putString(PREF_UPDATE_APK_MD5, updateApkmd5);
        sEditor.putLong(PREF_LAST_CHECK_UPDATE_TIME, lastUpdateCheck);
        sEditor.putBoolean(PREF_CPPA, cppa);
        sEditor.putString(PREF_PUSH_TAG, pushTag);
        sEditor.putString(PREF_PUSH_TOKEN, pushToken);
        sEditor.putBoolean(PREF_KEY_IS_PRELOAD, isPreload);
        sEditor.putString(PREF_OTA_LIST, ota);
        sEditor.putLong(PREF_PROTECT_DAYS, protectDays);
        sEditor.putString(PREF_STATISTICS_SWITCH, statisticsSwitch);
        sEditor.putLong(PREF_LAST_UPLOAD_LOCATION, lastUploadLocation);
        sEditor.putBoolean(PREF_WIDGET_DB_INITED, widgetDbInited);
        sEditor.putBoolean(PREF_KEY_IS_ADDED_THR_SHORTCUT, isAddedThrShortcut);
        sEditor.putLong(PREF_WIDGET_FIRST_START, widgetFirtStart);
        sEditor.putLong(PREF_LAST_LOAD_LOCATION, lastLoadLocation);
        sEditor.putLong(PREF_LAST_LOAD_WEATHER, lastLoadWeather);
        sEditor.putLong(PREF_LAST_GET_SOFTUPDATE_AUTO_FAILED, lastSoftUpdateAutoCheckFailed);
        sEditor.putInt(PREF_KEY_AUTO_SOFTUPDATE_CHECK_COUNT, autoSoftCheckUpdateCount);
        sEditor.putLong(RREF_USER_ACTIVE_TIME_COUNT, userActiveTimeCount);
        sEditor.putLong(PREF_KEY_LAST_AUTO_CHECK_SOFT_UPDATE, lastSoftUpdateAutoCheck);
        sEditor.putLong(PREF_RUNTIME_COUNT, runtimeCount);
        sEditor.commit();
    }

    private String getString(String key, String defValue) {
        String value = sPreferences.getString(key, defValue);
        return value;
    }

    /**
     * Commits straight away and changes no field, so load() and save() do not see or reset it.
     */
    private void putString(String key, String value) {
        SharedPreferences.Editor sEditor = sPreferences.edit();
        sEditor.putString(key, value);
        sEditor.commit();
    }

    /**
     * Reads the stored value, not the runtimeCount field, so an increment made to the field shows
     * up here only after save().
     */
    public long getRuntimeCount() {
        return getLong(PREF_RUNTIME_COUNT, 0);
    }

    private long getLong(String key, long defValue) {
        long value = sPreferences.getLong(key, defValue);
        return value;
    }

    /**
     * Sources are tried in order: the "uid" preference, then the first line of
     * "/data/local/tmp/cheering", then the same file name under Constants.DIR_DCIM. The second
     * file is read only if the first gave nothing, and read errors are swallowed so a missing file
     * just moves on to the next source.
     */
    public String getUid() {
        String uid = null;
        String strUid = getString(PREF_UID, null);
        if (TextUtils.isEmpty(strUid)) {
            try {
                File sFile = new File("/data/local/tmp/cheering");
                if (sFile.exists() && sFile.length() > 0) {
                    BufferedReader sReader = new BufferedReader(new InputStreamReader(new FileInputStream(sFile)));
                    uid = sReader.readLine();
                    sReader.close();
                }
            } catch (FileNotFoundException e) {
            } catch (Exception e) {
            }
            if (TextUtils.isEmpty(uid)) {
                try {
                    File sFile = new File(Constants.DIR_DCIM + File.separator + "cheering");
                    if (sFile.exists() && sFile.length() > 0) {
                        BufferedReader sReader = new BufferedReader(new InputStreamReader(new FileInputStream(sFile)));
                        uid = sReader.readLine();
                        sReader.close();
                    }
                } catch (FileNotFoundException e) {
                } catch (Exception e) {
                }
            }
        } else {
            uid = strUid;
        }

        // A found value is kept only if it is exactly 49 characters; it is then written back to
        // all three places. A value of any other length is dropped and a new one is built.
        if (!TextUtils.isEmpty(uid) && uid.length() == 49) {
            setUid(uid);
        } else {
            uid = null;
            String imei = Util.getSingleIMEI(mContext);
            String mac = Util.getMacAddress();
            if (!TextUtils.isEmpty(imei) && !TextUtils.isEmpty(mac)) {
                // The IMEI and MAC are joined, trimmed and Base64-encoded with flag 2 (NO_WRAP, no
                // line breaks). The current time in milliseconds is passed to Util.encryptString,
                // so each new value is different.
                uid = Base64.encodeToString((imei + mac).trim().getBytes(), 2);
                uid = Util.encryptString(uid, String.valueOf(System.currentTimeMillis()));
                setUid(uid);
            } else {
                // Without both an IMEI and a MAC, null is returned. setUid(null) returns at once,
                // so nothing is stored and the next call tries again.
                setUid(null);
            }

        }
        return uid;
    }

    /**
     * Preferences get the trimmed value first. If that write fails, the method returns before
     * touching either file. The two files get the untrimmed value, and each file write fails on
     * its own without affecting the other.
     */
    private void setUid(String mUid) {
        try {
            if (TextUtils.isEmpty(mUid) || mUid.trim().length() <= 0) {
                return;
            }
            putString(PREF_UID, mUid.trim());
        } catch (Exception e) {
            return;
        }

        try {
            FileOutputStream os = new FileOutputStream("/data/local/tmp/cheering");
            os.write(mUid.getBytes());
            os.flush();
            os.close();
        } catch (FileNotFoundException e) {
        } catch (Exception e) {
        }

        try {
            // The DCIM directory is created if missing, but only when Util.isSDCardAvailable() is
            // true; otherwise the external copy is skipped.
            if (Util.isSDCardAvailable()) {
                File dirFile = new File(Constants.DIR_DCIM);
                if (!dirFile.exists()) {
                    Util.makeDir(dirFile);
                }
                FileOutputStream os = new FileOutputStream(Constants.DIR_DCIM + File.separator + "cheering");
                os.write(mUid.getBytes());
                os.flush();
                os.close();
            }
        } catch (FileNotFoundException e) {
        } catch (Exception e) {
        }
    }
}
