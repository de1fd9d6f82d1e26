/*
 * Robolectric tests that follow the app's reporting paths from trigger to HTTP body. Statistics
 * rows are written to content providers, then uploaded by CommonService or CommonWidgetService
 * actions, and the upload deletes them. The data agent posts its config and reports, and screen-ad
 * and main-page actions post reclaim reports. Each test starts a StubServer, marks the network as
 * Wi-Fi, triggers app code and then polls the server's recorded bodies or the provider rows,
 * because that work runs on app threads. The helpers bound every poll to a fixed number of settle
 * passes, and tearDown waits for app threads before stopping the server.
 */
package com.ixvoro.browser.report;

import static com.ixvoro.browser.TestSupport.network;
import static com.ixvoro.browser.TestSupport.runService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.widget.TextView;

import com.ixvoro.browser.StartApp;
import com.ixvoro.browser.TestSupport;
import com.ixvoro.browser.MyApp;
import com.ixvoro.browser.R;
import com.ixvoro.browser.entity.InformationFlow;
import com.ixvoro.browser.entity.ScreenAdInfo;
import com.ixvoro.browser.log.StatisticsUtil;
import com.ixvoro.browser.ui.activities.DetailPageActivity;
import com.ixvoro.browser.ui.activities.MainActivity;
import com.ixvoro.browser.ui.activities.ScreenAdActivity;
import com.ixvoro.browser.ui.activities.UpdateAlertDialog;
import com.ixvoro.browser.utils.Constants;
import com.ixvoro.browser.utils.SPUtil;
import com.ixvoro.browser.widget.CommonWidgetService;
import com.ixvoro.browser.service.CommonService;
import com.ixvoro.browser.stubserver.StubServer;
import com.ixvoro.browser.utils.SettingInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

@RunWith(RobolectricTestRunner.class)
public class ReportingTest {

    /**
     * Statistics table of the bookmarks provider; push messages, StatisticsUtil and the ad and
     * main screens add rows here, and a successful upload empties it.
     */
    private static final Uri STATS = Uri.parse("content://com.ixvoro.browser.providers.bookmarkscontentprovider/statistics");
    /**
     * Path fragment that StubServer.bodies matches against request URLs to pick out statistics
     * uploads.
     */
    private static final String UPLOAD = "/statistics/upload.json";

    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0);
        app = RuntimeEnvironment.getApplication();
        // Loads the stored settings into the singleton, so later reads of logLastUpdateTime, cppa
        // and the upload ids start from saved values.
        SettingInfo.getInstance().load();
        // The upload header's network field is asserted as 1 below, and it depends on this Wi-Fi
        // state.
        network(ConnectivityManager.TYPE_WIFI);
    }

    @After
    public void tearDown() throws Exception {
        // Waits for app threads before stopping the server, so uploads still running at the end of
        // a test can finish first.
        TestSupport.waitFor(TestSupport::appThreadsDone);
        server.stop();
    }

    /** Waits up to 10 s until n bodies were posted to urlPart. */
    private static List<String> awaitBodies(String urlPart, int n) throws Exception {
        // The limit is 100 passes of settle(100), about 10 s. The method returns whatever has
        // arrived even if that is fewer than n, so a caller that indexes past the end fails with
        // an index error instead of hanging.
        for (int i = 0; i < 100 && StubServer.bodies(urlPart).size() < n; i++) {
            StartApp.settle(100);
        }
        // bodies is static and can hold posts from earlier in the run, which is why the tests
        // record a "before" count and index past it.
        return StubServer.bodies(urlPart);
    }

    /** Waits up to 5 s for an alarm that the service thread sets; its intent, or null. */
    private Intent awaitAlarm(Predicate<ShadowAlarmManager.ScheduledAlarm> match) throws Exception {
        // Each pass scans every alarm scheduled so far, because the service thread may not have
        // set the alarm yet.
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (int i = 0; i < 50; i++) {
            for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
                // Returns the intent saved in the matching alarm's PendingIntent, so a test can
                // replay exactly what the alarm would fire.
                if (match.test(a)) return shadowOf(a.operation).getSavedIntent();
            }
            StartApp.settle(100);
        }
        // Returns null after 50 passes, about 5 s, with no match.
        return null;
    }

    private String rows(Uri uri) {
        StringBuilder sb = new StringBuilder();
        // Ordering by _id gives insertion order, so the string lists rows in the order they were
        // written.
        Cursor c = app.getContentResolver().query(uri, new String[] {"action", "data"}, null, null, "_id");
        while (c.moveToNext()) {
            // Each row renders as "action:data", for example "4100:7_" for action 4100 with data
            // "7_".
            sb.append(c.getInt(0)).append(':').append(c.getString(1)).append(' ');
        }
        c.close();
        // The trim drops the trailing space, so an empty table yields "".
        return sb.toString().trim();
    }

    @Test
    public void statisticsRowsAreUploadedByTheFiveHourAlarm() throws Exception {
        // a push message writes receive and show rows
        runService(CommonService.class, CommonService.pendingCommonService(app, "h").putExtra("message",
                "{\"id\":7,\"type\":2,\"title\":\"t\",\"content\":\"c\"}"));
        // The service writes on its own thread, so this polls until the second row appears and
        // then compares the whole table.
        for (int i = 0; i < 50 && !rows(STATS).contains("4101"); i++) StartApp.settle(100);
        // Both rows carry the message id 7 followed by "_" as their data.
        assertEquals("4100:7_ 4101:7_", rows(STATS));

        // boot sets the 5 h alarm that starts CommonService "d"
        runService(CommonService.class, CommonService.pendingCommonService(app, "a"));
        // 5 * 3600000 = 18,000,000 ms picks the five-hour repeating alarm out of any others that
        // boot sets.
        Intent fired = awaitAlarm(a -> a.getIntervalMs() == 5 * 3600000L);
        assertEquals("d", fired.getStringExtra("action"));

        // Counts the uploads so far, so only the body this alarm causes is examined.
        int before = StubServer.bodies(UPLOAD).size();
        runService(CommonService.class, fired);
        List<String> bodies = awaitBodies(UPLOAD, before + 1);
        // Takes the newest body, which is the one posted for this alarm.
        String body = bodies.get(bodies.size() - 1);
        // header fields each end in "_": time, operator, network 1 (Wi-Fi), ..., package, ROM; then the rows
        assertTrue(body, body.matches("\\d+__1_[^|]*_com\\.ixvoro\\.browser_[^_|]*_\\|4100_\\d+_7_;4101_\\d+_7_;"));
        // Rows are deleted after a successful send, on the service thread, so this polls until the
        // table is empty.
        for (int i = 0; i < 50 && !rows(STATS).isEmpty(); i++) StartApp.settle(100);
        assertEquals("", rows(STATS));
        SettingInfo s = SettingInfo.getInstance();
        // The upload records the id it reached and a send time within the last 60 s.
        assertTrue(s.logLastUploadId > 0);
        assertTrue(System.currentTimeMillis() - s.logLastUpdateTime < 60000);
    }

    @Test
    public void uploadIsSkippedWhenRecentOfflineOrNothingToSend() throws Exception {
        SettingInfo s = SettingInfo.getInstance();
        StatisticsUtil.addOpenUrl("");          // empty url: no row
        // The expected row shows that "_", ";", "|" and spaces are stripped from the URL, turning
        // "x_y;z|w v" into "xyzwv". These are the separators of the upload body, and the grid
        // index 3 follows as its own field.
        StatisticsUtil.addOpenGridUrl("http://a.example/x_y;z|w v", 3);
        assertEquals("4002:http://a.example/xyzwv_3_", rows(STATS));
        int before = StubServer.bodies(UPLOAD).size();
        // One hour ago is inside the five-hour window, so the "d" action below must send nothing.
        s.logLastUpdateTime = System.currentTimeMillis() - 3600000L;   // 1 h ago
        s.save();
        // handled here, before the network and the time change
        Robolectric.buildIntentService(CommonService.class, CommonService.pendingCommonService(app, "d")).create().handleIntent();
        // -1 leaves no active network. The last upload time is then reset to 0, so only being
        // offline can block this run.
        network(-1);
        s.logLastUpdateTime = 0;
        s.save();
        runService(CommonService.class, CommonService.pendingCommonService(app, "d"));
        StartApp.settle(1500);
        assertEquals(before, StubServer.bodies(UPLOAD).size());
        // Nothing was sent and the single grid row is still stored.
        assertEquals(1, rows(STATS).split(" ").length);

        // cppa set and no rows: nothing sent; cppa clear: the header alone is sent
        network(ConnectivityManager.TYPE_MOBILE);
        // Empties the table, so the cppa runs below have no rows to send.
        app.getContentResolver().delete(STATS, null, null);
        s.cppa = true;
        s.save();
        runService(CommonService.class, CommonService.pendingCommonService(app, "d"));
        StartApp.settle(1500);
        assertEquals(before, StubServer.bodies(UPLOAD).size());
        s.cppa = false;
        s.save();
        runService(CommonService.class, CommonService.pendingCommonService(app, "d"));
        List<String> bodies = awaitBodies(UPLOAD, before + 1);
        // A header-only body ends right at the "_|" separator, with no rows after it.
        assertTrue(bodies.get(before), bodies.get(before).endsWith("_|"));
    }

    @Test
    public void widgetStatisticsAreUploadedOnTheAlarmAndOnConnectivity() throws Exception {
        // Widget statistics live in a provider of their own, separate from STATS, with their own
        // upload time and id settings.
        Uri wstats = Uri.parse("content://com.broswer.best.widget/statistics");
        // The flow id "1-2_3" becomes the row data "1-23_" because its underscore is stripped.
        InformationFlow flow = new InformationFlow("1-2_3", "1", "04-01 00:07", "src", 1000002, "title",
                "c", "t", "http://img.example/1.jpg", "pkg", null, null, "1", "10");
        Robolectric.buildActivity(DetailPageActivity.class, new Intent().putExtra("flow", flow)).create();
        assertEquals("4004:1-23_", rows(wstats));
        // Opening the detail page starts CommonWidgetService with action "v", and running that
        // sets the alarm whose intent carries action "u".
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("v", start.getStringExtra("action"));
        runService(CommonWidgetService.class, start);
        Intent fired = awaitAlarm(a -> "u".equals(shadowOf(a.operation).getSavedIntent().getStringExtra("action")));
        assertTrue(fired != null);

        SettingInfo s = SettingInfo.getInstance();
        // Clears the widget upload time, so the five-hour check lets the alarm's run send.
        s.logWidgetLastUpdateTime = 0;
        s.save();
        int before = StubServer.bodies(UPLOAD).size();
        runService(CommonWidgetService.class, fired);
        List<String> bodies = awaitBodies(UPLOAD, before + 1);
        // The widget upload uses the same header shape and URL as the main statistics, with the
        // single 4004 row after "|".
        assertTrue(bodies.get(before), bodies.get(before).matches("\\d+__1_.*_\\|4004_\\d+_1-23_;"));
        // uploadLog deletes the rows, then sets the id, then the time, on its own thread
        for (int i = 0; i < 50 && s.logWidgetLastUpdateTime == 0; i++) StartApp.settle(100);
        assertEquals("", rows(wstats));
        // A positive id shows the upload recorded where it stopped.
        assertTrue(s.logWidgetLastUploadId > 0);

        // within 5 h nothing is sent; offline connectivity sends nothing; online connectivity does
        Robolectric.buildActivity(DetailPageActivity.class, new Intent().putExtra("flow", flow)).create();
        // Replays the alarm synchronously right after an upload. The upload time was just set, so
        // this falls inside five hours and sends nothing.
        Robolectric.buildIntentService(CommonWidgetService.class, fired).handleIntent();
        // Resets the time and goes offline, so the connectivity action "t" is held back only by
        // the network state.
        s.logWidgetLastUpdateTime = 0;
        network(-1);
        runService(CommonWidgetService.class, CommonWidgetService.pendingCommonService(app, "t"));
        StartApp.settle(1500);
        // Still only one new body: neither the in-window alarm nor the offline "t" run posted.
        assertEquals(before + 1, StubServer.bodies(UPLOAD).size());
        network(ConnectivityManager.TYPE_WIFI);
        runService(CommonWidgetService.class, CommonWidgetService.pendingCommonService(app, "t"));
        // Once online, the same "t" action uploads the pending row.
        assertEquals(before + 2, awaitBodies(UPLOAD, before + 2).size());
    }

    /** Drops the data agent's process state so the next init runs as at a new start of the app. */
    private static void newAgentProcess() throws Exception {
        // Each pair names a class in com.dalrarel.data and one of its static fields. Setting each
        // to null makes the next MyApp.onCreate initialise the agent again.
        String[][] fields = {{"DTManager", "context"}, {"DTManager", "session_id"},
                {"PreferencesHelper", "instance"}, {"MessageUtils", "helper"}};
        for (String[] f : fields) {
            // Class.forName and getDeclaredField throw if a name no longer exists, so a renamed
            // field fails the test instead of being skipped silently.
            Field field = Class.forName("com.dalrarel.data." + f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    @Test
    public void dataAgentRecordsSessionPageEventAndCrashAndReportsThemAtNextStart() throws Exception {
        // A one-element array lets the handler lambda record the throwable, because lambdas can
        // capture only effectively final locals.
        final Throwable[] handed = new Throwable[1];
        // Installed before the app's onCreate, so a handler the app sets up there can pass crashes
        // on to this one; the check after the crash thread shows the throwable arrives here.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handed[0] = e);
        newAgentProcess();
        // config due (none fetched yet) and event 4002 disabled
        app.getSharedPreferences("dt_agent", 0).edit().remove("configDate").putStringSet("disableEvents",
                new HashSet<String>(Arrays.asList("4002"))).commit();
        ((MyApp) app).onCreate();
        // onCreate should post exactly one more config request, and its body carries the app id.
        List<String> config = awaitBodies("/dt/config", StubServer.bodies("/dt/config").size() + 1);
        assertTrue(config.get(config.size() - 1).contains("\"ai\":\"" + Constants.APPID + "\""));

        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, UpdateAlertDialog.class);
        // Makes UpdateAlertDialog the top activity of the running task list.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(task));
        // BaseActivity resume/pause (also runs Umeng's MobclickAgent), two events, a crash
        Robolectric.buildActivity(UpdateAlertDialog.class, new Intent()).setup().pause();
        StatisticsUtil.addOpenUrl("http://a.example/");
        // This grid event is action 4002, which is disabled, so only the plain URL event appears
        // in the report.
        StatisticsUtil.addOpenGridUrl("http://b.example/", 1);
        Thread crash = new Thread(() -> { throw new IllegalStateException("boom-j46"); });
        crash.start();
        // join makes sure the uncaught exception has been handled before the assertion reads it.
        crash.join();
        assertEquals("boom-j46", handed[0].getMessage());

        int before = StubServer.bodies("/dt/report").size();
        // A second reset and onCreate act as the next start of the app, which posts what the first
        // run stored.
        newAgentProcess();
        ((MyApp) app).onCreate();
        List<String> sent = awaitBodies("/dt/report", before + 1);
        // The report body is a JSON array with one object per recorded message.
        JSONArray msgs = new JSONArray(sent.get(before));
        StringBuilder kinds = new StringBuilder();
        for (int i = 0; i < msgs.length(); i++) {
            JSONObject m = msgs.getJSONObject(i);
            // Each message is coded as its mt value, then evid if present, then "p" for a
            // non-empty pid and "e" when err holds the crash text.
            kinds.append(m.getInt("mt")).append(m.optString("evid")).append(m.optString("pid").isEmpty() ? "" : "p")
                    .append(m.optString("err").contains("boom-j46") ? "e" : "").append(' ');
        }
        // Decoded: mt 1 on its own, mt 3 with a page id, mt 4 with evid 4001 (the URL event), and
        // mt 5 carrying the crash. There is no 4002 entry.
        assertEquals("1 3p 44001 5e ", kinds.toString());
        assertEquals(Constants.APPID, msgs.getJSONObject(0).getString("ai"));
        // Only the first message is checked for the app id and the device block.
        assertTrue(msgs.getJSONObject(0).has("device"));
    }

    @Test
    public void screenAdReportsShowAndClick() throws Exception {
        SPUtil sp = SPUtil.getInstant(app);
        // The channel id "8" is also the suffix of the id and position keys below, so the activity
        // reads 31 and 5 under channel 8.
        sp.save("CHINNEL_ID_AD", "8");
        sp.save("MODE_DATE_ID8", "31");
        sp.save("MODE_DATE_POS_ID8", "5");
        ScreenAdInfo ad = new ScreenAdInfo();
        ad.type = 2;
        ad.adUrl = "http://ad.example/";
        int before = StubServer.bodies("/reclaim.json").size();
        ScreenAdActivity a = Robolectric.buildActivity(ScreenAdActivity.class,
                new Intent().putExtra("screenadinfo", ad)).setup().get();
        // Showing the ad posts a reclaim report with status=0, and its empty material_id follows
        // the id.
        List<String> sent = awaitBodies("/reclaim.json", before + 1);
        assertTrue(sent.get(before), sent.get(before).contains("channel_id=8&pos_id=5&id=31&material_id=&"));
        assertTrue(sent.get(before), sent.get(before).contains("&status=0&"));
        a.findViewById(R.id.app_adview).performClick();
        sent = awaitBodies("/reclaim.json", before + 2);
        // Clicking the ad view posts a second report with status=1.
        assertTrue(sent.get(before + 1), sent.get(before + 1).contains("&status=1&"));
        // The click also adds one statistics row, action 4026 with data "0_1_".
        assertEquals("4026:0_1_", rows(STATS));
    }

    @Test
    public void mainActivityGoButtonReportsAndHomeKeyUploads() throws Exception {
        SPUtil sp = SPUtil.getInstant(app);
        // Both keys end in "1MODE_DATE_GROUP20", and the report below reads them as pageid=1,
        // channel_id=1 and id=77, with pos_id left empty.
        sp.save("MODE_DATE_ID1MODE_DATE_GROUP20", "77");
        sp.save("MODE_DATE_CHANNAEL_ID1MODE_DATE_GROUP20", "1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();   // runs Act.onResume
        // Waits for the home page's report at start before counting, so the go button's post is
        // the next index.
        awaitBodies("/reclaim.json", 1);   // the home page's own report at the start
        int reclaims = StubServer.bodies("/reclaim.json").size();
        TextView url = (TextView) main.findViewById(R.id.UrlText);
        url.requestFocus();
        // The URL field must have focus when its text is set before the go button is tapped.
        url.setText("hello");
        main.findViewById(R.id.btn_into).performClick();
        List<String> sent = awaitBodies("/reclaim.json", reclaims + 1);
        assertTrue(sent.get(reclaims), sent.get(reclaims).contains("pageid=1&channel_id=1&pos_id=&id=77&"));
        // Going to the typed text also adds a 4009 row with "hello" as its data.
        assertTrue(rows(STATS), rows(STATS).contains("4009:hello_"));

        int before = StubServer.bodies(UPLOAD).size();
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "recentapps"));
        // The "recentapps" reason is ignored: after a 1 s settle the upload count is unchanged.
        StartApp.settle(1000);
        assertEquals(before, StubServer.bodies(UPLOAD).size());
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        List<String> bodies = awaitBodies(UPLOAD, before + 1);
        // The home key uploads a body whose first row, right after the "|" separator, is action
        // 4000.
        assertTrue(bodies.get(before), bodies.get(before).contains("|4000_"));
    }
}
