/*
 * Handles widget-related background work, one queued intent at a time, on the worker thread that
 * IntentService provides. Callers build an intent with pendingCommonService or start one with
 * actionCommonService; each stores a one-letter action code under the "action" extra, and
 * onHandleIntent dispatches on that code. The branches share state through the SettingInfo
 * singleton (first-start time, the seeded-database flag) and through the SPUtil value
 * LAST_GETINFO_TIME, which setRefreshInfoFlowAlarm reads and writes to decide whether to
 * reschedule the info-flow refresh alarm.
 */
package com.ixvoro.browser.widget;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.ixvoro.browser.MyApp;
import com.ixvoro.browser.db.WidgetDBManager;
import com.ixvoro.browser.entity.InformationFlow;
import com.ixvoro.browser.net.NetworkStatus;
import com.ixvoro.browser.ui.activities.DownloadPromptActivity;
import com.ixvoro.browser.ui.activities.MainActivity;
import com.ixvoro.browser.utils.Constants;
import com.ixvoro.browser.utils.SPUtil;
import com.ixvoro.browser.utils.SettingInfo;
import com.ixvoro.browser.widget.log.StatisticsUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Because IntentService runs onHandleIntent off the main thread and in sequence, the database
 * seeding, log upload and alarm scheduling below never run concurrently with each other inside
 * this service.
 */
public class CommonWidgetService extends IntentService {

    private static final String TAG = "CommonService";
    /**
     * Codes are matched with equals against the "action" extra, so each value must stay distinct
     * from the others.
     */
    public static final String ACTION_BOOT_COMPLETE = "a";
    public static final String ACTION_DOWNLOAD = "s";
    public static final String ACTION_START_UPLOAD_LOG = "u";
    public static final String ACTION_CONNECTIVITY = "t";
    public static final String ACTION_START = "v";
    public static final String ACTION_REFRESH_INFOFLOW_ALARM = "w";
    public static final String ACTION_ADD_SHORTCUT = "x";
    public static final String ACTION_RELOAD = "r";
    public static final String ACTION_RELOAD_INFO_FLOW = "y";
    public static final String ACTION_PLAY = "p";

    public CommonWidgetService() {
        super(TAG);
    }

    /**
     * Builds the intent but does not start the service, leaving delivery to the caller.
     */
    public static Intent pendingCommonService(Context context, String action) {
        return pendingCommonService(context, action, null);
    }

    /**
     * The bundle is merged after "action" is set, so a bundle that carries its own "action" key
     * replaces the code passed in.
     */
    public static Intent pendingCommonService(Context context, String action, Bundle b) {
        Intent sIntent = new Intent(context, CommonWidgetService.class);
        sIntent.putExtra("action", action);
        if (b != null) {
            sIntent.putExtras(b);
        }
        return sIntent;
    }

    public static void actionCommonService(Context context, String action) {
        actionCommonService(context, action, null);
    }

    /**
     * Starts the service at once through startService with an intent built the same way as
     * pendingCommonService.
     */
    public static void actionCommonService(Context context, String action, Bundle b) {
        Intent sIntent = actionCommonServiceIntent(context, action, b);
        context.startService(sIntent);
    }

    private static Intent actionCommonServiceIntent(Context context, String action, Bundle b) {
        Intent sIntent = new Intent(context, CommonWidgetService.class);
        sIntent.putExtra("action", action);
        if (b != null) {
            sIntent.putExtras(b);
        }
        return sIntent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Without an intent there is no action to dispatch.
        if (intent == null) {
            return;
        }
        // A missing extra yields null; every comparison calls equals on the constant, so a null
        // action matches no branch and the intent is dropped.
        String action = intent.getStringExtra("action");
        if (ACTION_BOOT_COMPLETE.equals(action)) {
            iniWidgetDb();
            // Widget refreshes happen here only when the network state is exactly 1; in any other
            // state only the statistics alarm below is set.
            if (NetworkStatus.getInstance().getNetWorkState() == 1) {
                InfoFlowWidgetReceiver.refreshInfoFlowWidget(null, this);
                VideoWidgetReceiver.refreshVideoWidget(true);
            }

            StatisticsUtil.getInstance(this).setStatisticsAlarm();
        } else if (ACTION_DOWNLOAD.equals(action)) {
            String title = intent.getStringExtra("title");
            String pkg = intent.getStringExtra("packageName");
            String apkurl = intent.getStringExtra("apkurl");
            // Defaults to 0 when the sender did not supply a type.
            int type = intent.getIntExtra("type", 0);
            DownloadPromptActivity.actionDownloadPromptActivity(this, pkg, apkurl, type, title);
        } else if (ACTION_START_UPLOAD_LOG.equals(action)) {
            Log.e(TAG, "ACTION_START_UPLOAD_LOG----------------");
            StatisticsUtil.getInstance(this).uploadLog(this);
        } else if (ACTION_CONNECTIVITY.equals(action)) {
            Log.e(TAG, "ACTION_CONNECTIVITY----------------");
            // Zero means not yet recorded, so only the first CONNECTIVITY or START intent stores
            // the timestamp, and save persists it.
            if (SettingInfo.getInstance().widgetFirtStart == 0) {
                SettingInfo.getInstance().widgetFirtStart = System.currentTimeMillis();
                SettingInfo.getInstance().save();
            }
            // Safe to call on every connectivity event because iniWidgetDb returns early once
            // seeding has succeeded.
            iniWidgetDb();
            if (NetworkStatus.getInstance().isConnected()) {
                StatisticsUtil.getInstance(this).uploadLog(this);
            }
        } else if (ACTION_START.equals(action)) {
            if (SettingInfo.getInstance().widgetFirtStart == 0) {
                SettingInfo.getInstance().widgetFirtStart = System.currentTimeMillis();
                SettingInfo.getInstance().save();
            }
            Log.e(TAG, "ACTION_START----------------");
            StatisticsUtil.getInstance(this).setStatisticsAlarm();
        } else if (ACTION_REFRESH_INFOFLOW_ALARM.equals(action)) {
            // Both flags default to false when absent, which limits the method to the
            // schedule-if-due path.
            boolean now = intent.getBooleanExtra("now", false);
            boolean fromConnectivity = intent.getBooleanExtra("fromConnectivity", false);
            setRefreshInfoFlowAlarm(this, now, fromConnectivity);
        } else if (ACTION_ADD_SHORTCUT.equals(action)) {
            // nothing to do
        } else if (ACTION_RELOAD.equals(action)) {
            // nothing to do
        } else if (ACTION_PLAY.equals(action)) {
            Uri uri = Uri.parse(intent.getStringExtra("videourl"));
            String pkg = intent.getStringExtra("packageName");
            try {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(uri);
                // NEW_TASK is required because the activity is launched from a service context
                // rather than from an activity.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // With no target package the URI opens inside MainActivity tagged as coming from
                // the widget; otherwise the VIEW intent is restricted to that package.
                if (TextUtils.isEmpty(pkg)) {
                    Intent intent1 = new Intent(this, MainActivity.class);
                    intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent1.setData(uri);
                    intent1.putExtra("from", "widget");
                    MyApp.getInstance().startActivity(intent1);
                } else {
                    i.setPackage(pkg);
                    MyApp.getInstance().startActivity(i);
                }
            } catch (Exception e) {
                Intent intent1 = new Intent(this, MainActivity.class);
                intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent1.putExtra("from", "widget");
                MyApp.getInstance().startActivity(intent1);
            }
        }
    }


    /**
     * Has three outcomes: refresh now, reschedule the alarm, or do nothing. For example, with
     * nothing stored yet, lasttime is 0; a connectivity call in state 1 refreshes at once, and any
     * other call passes the second test because the current time is at least 0, so an alarm is
     * scheduled.
     */
    private void setRefreshInfoFlowAlarm(Context context, boolean now, boolean fromConnectivity) {
        Log.e("UpdateWidgetService", "setRefreshInfoFlowAlarm---------------------");
        // Holds the trigger time of the next scheduled refresh, because the time saved at the end
        // of this method is the trigger, not the time of the last fetch.
        long lasttime = (long) SPUtil.getInstant(context).get(Constants.LAST_GETINFO_TIME, (long) 0);
        // While the current time is still before the stored trigger and now is false, neither
        // branch runs and the existing alarm is kept.
        if (NetworkStatus.getInstance().getNetWorkState() == 1 && System.currentTimeMillis() > lasttime && fromConnectivity) {
            InfoFlowWidgetReceiver.refreshInfoFlowWidget(null, this);
        } else if (System.currentTimeMillis() >= lasttime || now) {
            AlarmManager sAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent sIntent = new Intent("com.ixvoro.browser.refresh.infoflow");
            // The same request code and action identify the same PendingIntent, so cancel clears
            // any earlier alarm before a new one is set.
            PendingIntent pi = PendingIntent.getBroadcast(context, 5000,
                    sIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            sAlarmManager.cancel(pi);
            int netstate = NetworkStatus.getInstance().getNetWorkState();
            // network state 1 refreshes after 5 hours, states 2-4 after one day, others not at all
            long trigger = System.currentTimeMillis() + 18000000L;
            if (netstate != 1) {
                // For any other state the method returns after the cancel, so no alarm remains and
                // LAST_GETINFO_TIME is left unchanged.
                if (netstate != 3 && netstate != 4 && netstate != 2) {
                    return;
                }
                trigger = System.currentTimeMillis() + 86400000L;
            }
            // RTC fires at wall-clock time without waking the device, so delivery may wait until
            // it is next awake.
            sAlarmManager.set(AlarmManager.RTC, trigger, pi);
            // Saving the trigger makes later calls before that moment skip rescheduling unless now
            // is true.
            SPUtil.getInstant(context).save(Constants.LAST_GETINFO_TIME, trigger);
            Log.e("UpdateWidgetService", "LAST_GETINFO_TIME---------------------" + trigger);
        }
    }

    // Seeds the widget database with default entries once.
    private void iniWidgetDb() {
        // Once seeding has been confirmed, every later call returns here.
        if (SettingInfo.getInstance().widgetDbInited) { return; }
        WidgetDBManager wdbm = new WidgetDBManager(getApplicationContext());
        List<InformationFlow> infos = new ArrayList<>();
        // Four fixed sample entries are written so the widget has content before any fetch.
        infos.add(new InformationFlow("1-136854555-1000002", "null", "04-01 00:07", "果壳网",
                1000002, "做决策，“从众”还是“从善”？",
                "默认", "type_99", "http://2.im.guokr.com/wPvTCyBaarrAAaGyd5Q6r3xDNxqDg8EqMG0YFeapm7AmAgAAGgIAAFBO.png",
                "packagename_1", null, null,
                "pagecount_1",
                "pagesize_1"));
        infos.add(new InformationFlow("1-136843414-1000002", "null", "03-31 12:19", "果壳网",
                1000002, "樱花，自然的起源和人类的起源",
                "默认", "type_29", "http://1.im.guokr.com/7HtqCBEbPvOAV97o-lBP7pPOvhsLEiNwmVQp7EdIJdeAAgAA4AEAAEpQ.jpg?imageView2/1/w/555/h/416",
                "packagename_2", null, null,
                "pagecount_2",
                "pagesize_2"));
        infos.add(new InformationFlow("2-102-19", "null", "04-01 11:13", "04-01 11:13",
                10001, "天文学家发现外星人广播信号？",
                "默认", "type_99", "http://media.example/Public/upload/material/20150211/10/1.jpg",
                "packagename_3", null, null,
                "pagecount_3",
                "pagesize_3"));
        infos.add(new InformationFlow("1-136679320-19", "null", "03-26 09:58", "科学松鼠会",
                10002, "威鲸闯得出天关否？",
                "默认", "type_29", "url__4",
                "packagename_4", null, null,
                "pagecount_4",
                "pagesize_4"));

        // After the write, the query below checks that rows actually landed.
        wdbm.updata(infos);
        List<InformationFlow> query = wdbm.query();
        // The flag is set only when the query returns rows, so a failed or empty write leaves it
        // false and seeding is retried on the next boot or connectivity intent.
        if (query != null && query.size() > 0) {
            SettingInfo.getInstance().widgetDbInited = true;
            SettingInfo.getInstance().save();
        }
    }
}
