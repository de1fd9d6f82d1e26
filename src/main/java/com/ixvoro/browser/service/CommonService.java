/*
 * Runs the browser's background jobs one intent at a time on the IntentService worker thread,
 * choosing the job by the "action" extra that the static helpers put on each intent. Boot and
 * connectivity events re-arm daily alarm broadcasts for the update and preload checks. The weather
 * action re-arms itself every minute and reloads weather when the last load is over an hour old.
 * Push actions either show a notification or route a tap to an app, page or download. Shared state
 * lives in the SettingInfo singleton and SPUtil preferences, each change saved right after it is
 * made, and widgets learn of new data by broadcast.
 */
package com.ixvoro.browser.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.AlarmClock;
import android.text.TextUtils;

import com.ixvoro.browser.R;
import com.ixvoro.browser.db.PreLoad;
import com.ixvoro.browser.log.StatisticsUtil;
import com.ixvoro.browser.net.ConnectChangeListener;
import com.ixvoro.browser.net.HttpController;
import com.ixvoro.browser.net.HttpUtil;
import com.ixvoro.browser.net.NetworkStatus;
import com.ixvoro.browser.push.PushUtil;
import com.ixvoro.browser.receiver.SystemReceiver;
import com.ixvoro.browser.ui.activities.PreloadAppActivity;
import com.ixvoro.browser.utils.Constants;
import com.ixvoro.browser.utils.NotificationManager;
import com.ixvoro.browser.utils.PackageUtil;
import com.ixvoro.browser.utils.SPUtil;
import com.ixvoro.browser.utils.SettingInfo;
import com.ixvoro.browser.widget.WeatherWidgetProvider;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

/**
 * Browser-side background work, selected by the "action" extra (also set as the intent action so
 * PendingIntents of different actions never match each other).
 */
public class CommonService extends IntentService {

    private static final String TAG = "CommonService";
    /**
     * Short codes compared with equals in onHandleIntent; each value must stay distinct, since it
     * serves both as the extra and as the intent action.
     */
    public static final String ACTION_BOOT_COMPLETE = "a";
    public static final String ACTION_CONNECTIVITY = "c";
    public static final String ACTION_UPLOAD_LOG = "d";
    public static final String ACTION_PUSH_MESSAGE = "h";
    public static final String ACTION_PUSH_CLICK = "i";
    public static final String ACTION_CHECK_SOFT_UPDATE = "j";
    public static final String ACTION_CHECK_PRELOAD = "aa";
    public static final String ACTION_WEATHER = "x";
    public static final String ACTION_OPEN_CLOCK = "y";
    public static final String ACTION_OPEN_WEATHER = "z";

    /**
     * Request codes for the alarm PendingIntents; with the action they identify each alarm, so
     * scheduleChecks can look one up again with FLAG_NO_CREATE.
     */
    private static final int CHECK_SOFT_UPDATE_ALARM_ID = 7001;
    private static final int CHECK_PRELOAD_ALARM_ID = 7002;
    private static final int WEATHER_ALARM_ID = 111;

    public CommonService() {
        // The name given to IntentService is used for its worker thread.
        super(TAG);
    }

    /**
     * Meant for wrapping in a PendingIntent: the intent carries the action and no other extras.
     */
    public static Intent pendingCommonService(Context context, String action) {
        return actionCommonServiceIntent(context, action, null);
    }

    public static void actionCommonService(Context context, String action) {
        actionCommonService(context, action, null);
    }

    public static void actionCommonService(Context context, String action, Bundle b) {
        // Each started intent is queued, and onHandleIntent handles them in order on one worker
        // thread.
        context.startService(actionCommonServiceIntent(context, action, b));
    }

    public static Intent actionCommonServiceIntent(Context context, String action, Bundle b) {
        Intent sIntent = new Intent(context, CommonService.class);
        sIntent.setAction(action);
        sIntent.putExtra("action", action);
        // Extras from b are merged after the action extra, so an "action" key in b would replace
        // what onHandleIntent reads while the intent action stays the same.
        if (b != null) {
            sIntent.putExtras(b);
        }
        return sIntent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The system may deliver a null intent on restart; there is nothing to do then.
        if (intent == null) {
            return;
        }
        String action = intent.getStringExtra("action");
        if (ACTION_BOOT_COMPLETE.equals(action)) {
            // AlarmManager alarms are cleared on reboot, so boot re-arms the statistics alarm and
            // the daily checks.
            StatisticsUtil.setStatisticsAlarm();
            scheduleChecks();
        } else if (ACTION_CONNECTIVITY.equals(action)) {
            // Listeners run on the main thread. They are copied into an array first, so a listener
            // that removes itself during onConnectChange does not disturb the loop.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    for (ConnectChangeListener.ConnectChangeListenerInterface l
                            : ConnectChangeListener.getInstance().getListeners().toArray(
                            new ConnectChangeListener.ConnectChangeListenerInterface[0])) {
                        l.onConnectChange();
                    }
                }
            });
            // Runs on every connectivity change; scheduleChecks skips alarms that are already
            // pending, so repeated changes do not push the daily checks back.
            scheduleChecks();
            StatisticsUtil.uploadLog();
        } else if (ACTION_UPLOAD_LOG.equals(action)) {
            StatisticsUtil.uploadLog();
        } else if (ACTION_PUSH_MESSAGE.equals(action)) {
            showPushMessage(intent.getStringExtra("message"));
        } else if (ACTION_PUSH_CLICK.equals(action)) {
            openPush(intent.getIntExtra("type", 0), intent.getLongExtra("id", 0),
                    intent.getStringExtra("title"), intent.getStringExtra("data"));
        } else if (ACTION_CHECK_SOFT_UPDATE.equals(action)) {
            checkSoftUpdate();
        } else if (ACTION_CHECK_PRELOAD.equals(action)) {
            checkPreload();
        } else if (ACTION_WEATHER.equals(action)) {
            AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // The same request code with FLAG_UPDATE_CURRENT makes each run replace the previous
            // weather alarm rather than add one.
            PendingIntent pi = PendingIntent.getService(this, WEATHER_ALARM_ID, pendingCommonService(this, ACTION_WEATHER),
                    PendingIntent.FLAG_UPDATE_CURRENT);
            // Rounds up to the start of the next minute: with a 60000 ms step and a current time
            // of 125000 ms, 125000 / 60000 = 2, plus 1 gives 3, so the alarm first fires at
            // 180000.
            long nextMinute = (System.currentTimeMillis() / Constants.TIME_MINUTE + 1) * Constants.TIME_MINUTE;
            am.setRepeating(AlarmManager.RTC, nextMinute, Constants.TIME_MINUTE, pi);
            sendBroadcast(new Intent(WeatherWidgetProvider.ACTION_REFRESH_TIME));
            // loadWeather sets lastLoadWeather only on success, so a failed load is tried again on
            // the next minute tick.
            if (System.currentTimeMillis() - SettingInfo.getInstance().lastLoadWeather > Constants.TIME_HOUR) {
                loadWeather();
            }
        } else if (ACTION_OPEN_CLOCK.equals(action)) {
            // The system alarms screen is the default; an installed clock app from Constants takes
            // its place through an explicit component.
            Intent sIntent = new Intent(AlarmClock.ACTION_SHOW_ALARMS);
            if (PackageUtil.isInstalledApk(this, Constants.CLOCK_APP_PKG)) {
                sIntent = new Intent().setComponent(new ComponentName(Constants.CLOCK_APP_PKG, Constants.CLOCK_APP_CLASS));
            }
            startActivitySafely(sIntent);
        } else if (ACTION_OPEN_WEATHER.equals(action)) {
            // The weather apps are tried in this order, and the first one installed is opened.
            // When none is installed, the weather data is reloaded for the widget instead.
            String[][] apps = { { Constants.WEATHER_APP_2345_PKG, Constants.WEATHER_APP_2345_CLASS },
                    { Constants.WEATHER_APP_TIANQITONG_PKG, Constants.WEATHER_APP_TIANQITONG_CLASS },
                    { Constants.WEATHER_APP_MOJI_PKG, Constants.WEATHER_APP_MOJI_CLASS } };
            for (String[] app : apps) {
                if (PackageUtil.isInstalledApk(this, app[0])) {
                    startActivitySafely(new Intent().setComponent(new ComponentName(app[0], app[1])));
                    return;
                }
            }
            loadWeather();
        }
    }

    /**
     * A service has no task of its own, so NEW_TASK is required. A failure to start the activity,
     * such as a missing component, is only printed.
     */
    private void startActivitySafely(Intent intent) {
        try {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Daily broadcasts for the auto update and preload checks; set only when not already pending. */
    private void scheduleChecks() {
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so an alarm already
        // set keeps its schedule. A new alarm first fires fifteen minutes from now and then about
        // once a day, inexactly. setPackage keeps the broadcast inside this app.
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        String[] actions = { SystemReceiver.ACTION_CHECK_SOFT_UPDATE_AUTO, SystemReceiver.ACTION_CHECK_PRELOAD };
        int[] ids = { CHECK_SOFT_UPDATE_ALARM_ID, CHECK_PRELOAD_ALARM_ID };
        for (int i = 0; i < actions.length; i++) {
            Intent sIntent = new Intent(actions[i]).setPackage(getPackageName());
            if (PendingIntent.getBroadcast(this, ids[i], sIntent, PendingIntent.FLAG_NO_CREATE) == null) {
                PendingIntent pi = PendingIntent.getBroadcast(this, ids[i], sIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                am.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                        AlarmManager.INTERVAL_DAY, pi);
            }
        }
    }

    private void loadWeather() {
        // Without a connection the method returns without touching the stored values or the
        // timestamp.
        if (!NetworkStatus.getInstance().isConnected()) {
            return;
        }
        try {
            // Uses the saved city, or a built-in default city when none is stored. The city is
            // URL-encoded onto GET_TQ.
            String city = SPUtil.getInstant(this).getString(Constants.PREFERENCE_LOCATION_CITY, "北京");
            String body = HttpUtil.getContentFromUrl(Constants.GET_TQ + URLEncoder.encode(city, "UTF-8"));
            // The whole response body is URL-decoded before it is parsed. A missing "weather" or
            // "temperature" key throws, and the catch then skips the saves, the timestamp and the
            // broadcast.
            JSONObject json = new JSONObject(URLDecoder.decode(body, "utf-8"));
            SPUtil.getInstant(this).save(Constants.PREFERENCE_TEM_DESC, json.getString("weather"));
            SPUtil.getInstant(this).save(Constants.PREFERENCE_TODAY_TEM, json.getString("temperature"));
            SettingInfo.getInstance().lastLoadWeather = System.currentTimeMillis();
            SettingInfo.getInstance().save();
            sendBroadcast(new Intent(WeatherWidgetProvider.ACTION_REFRESH_WEATHER));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pass-through push text: a JSON object {id, type, title, content, icon, bigIcon, clear, data,
     * zip}. A type 3 push may carry the rich page as a zip, unpacked into files/rich.
     */
    private void showPushMessage(String message) {
        try {
            JSONObject json = new JSONObject(message);
            long id = json.optLong("id");
            int type = json.optInt("type");
            // The receive log runs once the JSON has parsed, before the zip or image work that can
            // fail.
            StatisticsUtil.addPushReceiveLog(id);
            // The zip is downloaded and unpacked before the notification is built. If that throws,
            // the catch skips the notification as well.
            if (!TextUtils.isEmpty(json.optString("zip"))) {
                unzipRich(json.optString("zip"));
            }
            // "clear" defaults to true when missing. Both icons load synchronously, which is
            // acceptable on the worker thread.
            NotificationManager.getInstance().showPushMessageNotification(type, id, json.optString("title"),
                    json.optString("content"), loadImage(json.optString("icon")), json.optBoolean("clear", true),
                    json.optString("data"), loadImage(json.optString("bigIcon")));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Bitmap loadImage(String url) {
        // An empty or null URL returns null without a request; loadImageSync blocks until the
        // image is loaded.
        return TextUtils.isEmpty(url) ? null : ImageLoader.getInstance().loadImageSync(url);
    }

    private void unzipRich(String zipUrl) throws Exception {
        // The zip is saved to a file in the app's files directory, unpacked into RICH_PATH, and
        // then deleted. Existing files with the same names are overwritten.
        File zipFile = getFileStreamPath(Constants.RICH_ZIP_PATH);
        InputStream is = new URL(zipUrl).openStream();
        copy(is, new FileOutputStream(zipFile));
        is.close();
        File dir = getFileStreamPath(Constants.RICH_PATH);
        ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile));
        ZipEntry entry;
        while ((entry = zis.getNextEntry()) != null) {
            File out = new File(dir, entry.getName());
            // Entries whose canonical path does not start with the target directory's path are
            // skipped, not written.
            if (!out.getCanonicalPath().startsWith(dir.getCanonicalPath())) {
                continue;
            }
            if (entry.isDirectory()) {
                out.mkdirs();
            } else {
                // Parent directories are created per file, since a file entry can come before or
                // without its directory entry.
                out.getParentFile().mkdirs();
                // copy closes only the FileOutputStream, which leaves zis open for the next entry.
                copy(zis, new FileOutputStream(out));
            }
        }
        zis.close();
        zipFile.delete();
    }

    /** Copies is to os and closes os only. */
    private void copy(InputStream is, OutputStream os) throws Exception {
        byte[] buf = new byte[8192];
        int n;
        // read into a non-empty buffer returns -1 at end of stream and never 0, so "> 0" ends the
        // loop only at the end.
        while ((n = is.read(buf)) > 0) {
            os.write(buf, 0, n);
        }
        os.close();
    }

    /** Notification tapped: data is a JSON object with "package" and/or "url". */
    private void openPush(int type, long id, String title, String data) {
        // The click is logged before the data is parsed, so it is counted whatever the outcome.
        StatisticsUtil.addPushClickLog(id);
        String pkg = null;
        String url = null;
        try {
            // When data is not a JSON object, including null, the catch treats the whole string as
            // the URL and pkg stays null. Keys missing from valid JSON give empty strings.
            JSONObject json = new JSONObject(data);
            pkg = json.optString("package");
            url = json.optString("url");
        } catch (Exception e) {
            url = data;
        }
        // Type 7 downloads and type 3 opens the rich page. Type 1 opens the app only if it is
        // installed; otherwise, as with any other type, a non-empty URL is opened. For example,
        // type 1 with an uninstalled package and a URL ends in openUrl.
        if (type == 7) {
            PushUtil.downloadApp(id, pkg, url);
        } else if (type == 3) {
            PushUtil.openPushRich(url);
        } else if (type == 1 && !TextUtils.isEmpty(pkg) && PackageUtil.isInstalledApk(this, pkg)) {
            PushUtil.openApp(id, pkg);
        } else if (!TextUtils.isEmpty(url)) {
            PushUtil.openUrl(id, title, url);
        }
    }

    private void checkSoftUpdate() {
        final SettingInfo setting = SettingInfo.getInstance();
        // Runs at most once per TIME_DAY. The timestamp and the counter are saved before the
        // request, so a failed request is not repeated the same day.
        if (System.currentTimeMillis() - setting.lastSoftUpdateAutoCheck < Constants.TIME_DAY) {
            return;
        }
        setting.lastSoftUpdateAutoCheck = System.currentTimeMillis();
        setting.autoSoftCheckUpdateCount++;
        setting.save();
        // The reply handler is bound to the main looper, because the IntentService worker stops
        // once its queue is empty. A reply with what == 1 records its time in
        // lastSoftUpdateAutoCheckFailed.
        HttpController.getInstance().checkAppUpdate(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    setting.lastSoftUpdateAutoCheckFailed = System.currentTimeMillis();
                    setting.save();
                }
            }
        }, 1);
    }

    /** Puts a launcher shortcut to the preloaded apps once some are found. */
    private void checkPreload() {
        SettingInfo setting = SettingInfo.getInstance();
        // When PreLoad has no rows, the flag stays unset, so later alarms try again until apps
        // appear.
        if (setting.isPreload || PreLoad.queryAll().isEmpty()) {
            return;
        }
        Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, "装机必备");
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(this, R.drawable.icon));
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(this, PreloadAppActivity.class).setAction(Intent.ACTION_MAIN));
        // "duplicate" false asks the launcher not to add a second copy of the shortcut.
        shortcut.putExtra("duplicate", false);
        sendBroadcast(shortcut);
        // The flag is set after the broadcast, so the shortcut request is sent only once.
        setting.isPreload = true;
        setting.save();
    }
}
