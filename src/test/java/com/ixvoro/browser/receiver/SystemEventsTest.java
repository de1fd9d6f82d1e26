/*
 * Exercises SystemReceiver and the services it starts on boot, shutdown, connectivity change,
 * package install, play clicks and widget refresh, plus the preloaded-app panel. broadcast()
 * clears the recorded broadcasts and started services before sending, so started() and
 * broadcastSent() see only what that one broadcast caused. Network state set through
 * TestSupport.network decides many branches; setUp sets Wi-Fi with LTE, and tests switch it as
 * needed. Fake APKs are zips with one signature entry, and the CRC32 of its bytes is the value
 * expected in stat rows.
 */
package com.ixvoro.browser.receiver;

import static com.ixvoro.browser.TestSupport.network;
import static com.ixvoro.browser.TestSupport.stats;
import static com.ixvoro.browser.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.ixvoro.browser.R;
import com.ixvoro.browser.StartApp;
import com.ixvoro.browser.TestSupport;
import com.ixvoro.browser.service.CommonService;
import com.ixvoro.browser.stubserver.StubServer;
import com.ixvoro.browser.ui.activities.PreloadAppActivity;
import com.ixvoro.browser.utils.Constants;
import com.ixvoro.browser.utils.SPUtil;
import com.ixvoro.browser.utils.SettingInfo;
import com.ixvoro.browser.widget.CommonWidgetService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SystemEventsTest.ShadowPlainWallpaperManager.class)
public class SystemEventsTest {
    /**
     * Browser download table (columns pck and type) and widget download table (pkg and type);
     * packageAddedIsAttributed inserts rows into both.
     */
    private static final Uri DOWNLOADS = Uri.parse("content://com.ixvoro.browser.providers.bookmarkscontentprovider/download");
    private static final Uri WIDGET_DOWNLOADS = Uri.parse("content://com.broswer.best.widget/download");
    /**
     * apk() writes these bytes as the signature file, so their CRC32 is the checksum the app
     * reports.
     */
    private static final byte[] SF = "Signature-Version: 1.0\n".getBytes();
    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0);
        app = RuntimeEnvironment.getApplication();
        // app singletons keep the context of the test that made them
        ReflectionHelpers.setStaticField(SettingInfo.class, "mInstance", null);
        network(ConnectivityManager.TYPE_WIFI, TelephonyManager.NETWORK_TYPE_LTE);
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.waitFor(TestSupport::appThreadsDone);
        server.stop();
    }

    private void broadcast(Intent intent) throws Exception {
        // Clearing before sending limits later checks to this broadcast's effects.
        shadowOf(app).clearBroadcastIntents();
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(intent);
        StartApp.settle(100);
    }

    /** The services started since the last call, as "Class:action" (the video widget's own refresh left out). */
    private List<String> started() {
        List<String> list = new ArrayList<String>();
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            // The regex keeps only the text after the last dot, e.g.
            // "com.ixvoro.browser.service.CommonService" becomes "CommonService".
            String name = next.getComponent().getShortClassName().replaceAll(".*\\.", "");
            if (!name.equals("UpdateWidgetService")) {
                // A service started without an "action" extra appears as "Name:null", as
                // BrowserService does after a connectivity change.
                list.add(name + ":" + next.getStringExtra("action"));
            }
        }
        return list;
    }

    /** The info-flow widget's reload ran to its last step, which starts the widget service with now=true. */
    private boolean infoFlowReloaded() {
        // Reads the full record of started services rather than popping the queue, so it can be
        // polled repeatedly.
        return shadowOf(app).getAllStartedServices().stream().anyMatch(i ->
                "w".equals(i.getStringExtra("action")) && i.getBooleanExtra("now", false));
    }

    private boolean broadcastSent(String action) {
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                return true;
            }
        }
        return false;
    }

    /** A zip holding META-INF/CERT.SF, as an APK has; returns the CRC32 hex the app reports. */
    private String apk(File file) throws Exception {
        // mkdirs is needed because the preload path under the SD card may not exist yet.
        file.getParentFile().mkdirs();
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
        zip.putNextEntry(new ZipEntry("META-INF/CERT.SF"));
        zip.write(SF);
        zip.close();
        CRC32 crc = new CRC32();
        crc.update(SF);
        // Long.toHexString drops leading zeros; callers compare against this same string, so the
        // formats match.
        return Long.toHexString(crc.getValue());
    }

    private PackageInfo packageInfo(String pkg, String path) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.sourceDir = path;
        // The panel shows this label, e.g. "Label com.example.pre", as checked in the preload
        // test.
        pi.applicationInfo.nonLocalizedLabel = "Label " + pkg;
        return pi;
    }

    // The preloaded panel lists APKs from the preload dirs; a tap installs (normal installer here) with stat 4017,
    // and a later tap on the still uninstalled app opens the installer again.
    @Test
    public void preloadPanelListsAndInstallsApks() throws Exception {
        PreloadAppActivity empty = Robolectric.buildActivity(PreloadAppActivity.class).setup().get();
        StartApp.settle(300);
        // With no APKs in the preload dirs, the grid stays hidden and the progress bar stays
        // visible.
        assertEquals(View.GONE, empty.findViewById(R.id.grid).getVisibility());
        assertEquals(View.VISIBLE, empty.findViewById(R.id.progressbar).getVisibility());

        File file = new File(Constants.SDCARD, "Android/app/game.apk");
        String crc = apk(file);
        // Makes archive parsing of this path return the given PackageInfo, since the zip is not a
        // real APK.
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(file.getAbsolutePath(), packageInfo("com.example.pre", file.getAbsolutePath()));
        PreloadAppActivity activity = Robolectric.buildActivity(PreloadAppActivity.class).setup().get();
        GridView grid = activity.findViewById(R.id.grid);
        // Polls up to 100 times 50 until the listing appears; a hidden grid after that fails in
        // the getView step.
        for (int i = 0; i < 100 && grid.getVisibility() != View.VISIBLE; i++) {
            StartApp.settle(50);
        }
        View item = grid.getAdapter().getView(0, null, grid);
        assertEquals("Label com.example.pre", ((TextView) item.findViewById(R.id.title)).getText().toString());

        shadowOf(app).clearBroadcastIntents();
        // Broadcasts are cleared just above, so broadcastSent below sees only what this click
        // sends.
        grid.performItemClick(item, 0, 0);
        // Polls up to 200 times 50 for the install stat; the row format is package_crc_.
        for (int i = 0; i < 200 && stats(4017).isEmpty(); i++) {
            StartApp.settle(50);
        }
        assertEquals(Uri.fromFile(file), shadowOf(app).getNextStartedActivity().getData());
        assertTrue(broadcastSent("com.dalrarel.communicate.ACTION_INSTALL"));
        assertEquals("com.example.pre_" + crc + "_", stats(4017).get(0));
        // The package is still not installed, so a second click opens the installer again and adds
        // a second 4017 row.
        grid.performItemClick(item, 0, 0);
        TestSupport.until(() -> stats(4017).size() == 2);
        assertEquals(Uri.fromFile(file), shadowOf(app).getNextStartedActivity().getData());

        broadcast(new Intent(SystemReceiver.ACTION_CHECK_PRELOAD));
        // The check is not run by the receiver: it only starts CommonService with action "aa",
        // which is then run here.
        Intent check = shadowOf(app).getNextStartedService();
        assertEquals("aa", check.getStringExtra("action"));
        Robolectric.buildIntentService(CommonService.class, check).handleIntent();
        assertTrue(broadcastSent("com.android.launcher.action.INSTALL_SHORTCUT"));
        assertTrue(SettingInfo.getInstance().isPreload);
    }

    // Boot starts both services; on Wi-Fi the widget side seeds its DB and refreshes both widgets.
    @Test
    public void bootStartsServicesAndRefreshesWidgets() throws Exception {
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The order is part of the check: CommonService starts before CommonWidgetService, both
        // with action "a".
        assertEquals("[CommonService:a, CommonWidgetService:a]", started().toString());
        // Runs action "a" from a freshly built intent; it must schedule at least three alarms.
        Robolectric.buildIntentService(CommonService.class, CommonService.actionCommonServiceIntent(app, "a", null)).handleIntent();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertTrue(alarms.getScheduledAlarms().size() >= 3);
        // On the default Wi-Fi, action "a" seeds the widget database and sends reload broadcasts
        // for both widgets.
        Robolectric.buildIntentService(CommonWidgetService.class, CommonWidgetService.pendingCommonService(app, "a")).handleIntent();
        assertTrue(SettingInfo.getInstance().widgetDbInited);
        assertTrue(broadcastSent("com.ixvoro.browser.click.reloadinfo"));
        assertTrue(broadcastSent("com.ixvoro.browser.click.reload"));
    }

    // Each shutdown adds the time since boot to runtimeCount.
    @Test
    public void shutdownAddsRuntime() throws Exception {
        // Moves elapsed time forward two hours so each shutdown adds a non-zero amount.
        ShadowSystemClock.advanceBy(Duration.ofHours(2));
        SettingInfo.getInstance().runtimeCount = 5000;
        SettingInfo.getInstance().save();
        broadcast(new Intent(Intent.ACTION_SHUTDOWN));
        broadcast(new Intent(Intent.ACTION_SHUTDOWN));
        SettingInfo.getInstance().load();
        // With elapsed time T, two shutdowns give 5000 + 2T, so runtimeCount is not reset between
        // them.
        assertEquals(5000 + 2 * SystemClock.elapsedRealtime(), SettingInfo.getInstance().runtimeCount);
    }

    // Connectivity change starts the work by network type, video refresh when stale, BrowserService after 8 days.
    @Test
    public void connectivityChangeStartsWorkByNetwork() throws Exception {
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // 691200000 ms is 8 × 86400000, eight days of runtime, enough for BrowserService to start.
        SettingInfo.getInstance().runtimeCount = 691200000L;
        SettingInfo.getInstance().save();
        broadcast(change);
        // On Wi-Fi all five starts appear in this order, and the video widget also gets a reload
        // broadcast.
        assertEquals("[CommonService:c, CommonWidgetService:t, CommonWidgetService:w, DownloadService:h, BrowserService:null]",
                started().toString());
        assertTrue(broadcastSent("com.ixvoro.browser.click.reload"));

        SettingInfo.getInstance().runtimeCount = 0;
        SettingInfo.getInstance().save();
        // Runtime reset and last video update one hour back; on mobile LTE only the first three
        // starts occur and no reload is sent.
        SPUtil.getInstant(app).save("lastvideoupdatetime", System.currentTimeMillis() - 3600000L);
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        broadcast(change);
        assertEquals("[CommonService:c, CommonWidgetService:t, CommonWidgetService:w]", started().toString());
        assertFalse(broadcastSent("com.ixvoro.browser.click.reload"));

        // network(-1) gives no active network; only CommonService "c" and the widget's "t" still
        // start.
        network(-1);
        broadcast(change);
        assertEquals("[CommonService:c, CommonWidgetService:t]", started().toString());
    }

    // A play click on an installed app's video opens the video in that app.
    @Test
    public void playClickOnInstalledAppOpensVideo() throws Exception {
        // installPackage makes the player count as installed, so the click starts a service with
        // action "p" carrying the video URL.
        shadowOf(app.getPackageManager()).installPackage(packageInfo("com.example.player", app.getCacheDir().getPath()));
        broadcast(new Intent("com.ixvoro.browser.click.play").putExtra("packageName", "com.example.player")
                .putExtra("videourl", "http://video.example/1.mp4"));
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals("p", play.getStringExtra("action"));
        assertEquals("http://video.example/1.mp4", play.getStringExtra("videourl"));
    }

    // The info-flow alarm set off-Wi-Fi reaches SystemReceiver, which refreshes the widget only on Wi-Fi.
    @Test
    public void infoFlowAlarmRefreshesOnWifiOnly() throws Exception {
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        Intent w = CommonWidgetService.pendingCommonService(app, "w");
        // Run off Wi-Fi with fromConnectivity set, the widget service must schedule an alarm for
        // the refresh.
        w.putExtra("fromConnectivity", true);
        Robolectric.buildIntentService(CommonWidgetService.class, w).handleIntent();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertNotNull(alarm);
        shadowOf(app).clearBroadcastIntents();
        // Firing the alarm's PendingIntent delivers the refresh broadcast; on mobile it must not
        // lead to reloadinfo.
        alarm.operation.send();
        StartApp.settle(100);
        assertFalse(broadcastSent("com.ixvoro.browser.click.reloadinfo"));

        network(ConnectivityManager.TYPE_WIFI, TelephonyManager.NETWORK_TYPE_LTE);
        broadcast(new Intent("com.ixvoro.browser.refresh.infoflow"));
        assertTrue(broadcastSent("com.ixvoro.browser.click.reloadinfo"));
        // The reload is asynchronous; waiting for its final widget start with now=true keeps it
        // from running into tearDown.
        waitFor(this::infoFlowReloaded);
        assertTrue(infoFlowReloaded());
        // With isflowclick false, the refresh broadcast sends no reloadinfo even on Wi-Fi.
        SPUtil.getInstant(app).save("isflowclick", false);
        broadcast(new Intent("com.ixvoro.browser.refresh.infoflow"));
        assertFalse(broadcastSent("com.ixvoro.browser.click.reloadinfo"));
    }

    // An installed package is attributed by the widget download row (7 -> 4107) or the browser download type.
    @Test
    public void packageAddedIsAttributed() throws Exception {
        File file = new File(app.getCacheDir(), "app.apk");
        // One APK file backs all four packages, so every stat row carries the same checksum.
        String crc = apk(file);
        for (String pkg : new String[]{"com.example.push", "com.example.rec", "com.example.ad", "com.example.other"}) {
            shadowOf(app.getPackageManager()).installPackage(packageInfo(pkg, file.getAbsolutePath()));
        }
        ContentValues row = new ContentValues();
        row.put("pkg", "com.example.push");
        // A widget download row of type 7 makes this package's install record 4107.
        row.put("type", 7);
        app.getContentResolver().insert(WIDGET_DOWNLOADS, row);
        download("com.example.rec", 1);
        // Browser download type 1 leads to 4016 and type 9 to 4025, whose row ends with "_4_".
        download("com.example.ad", 9);
        // The value stored under package + "MODE_DATE_ID" is sent as &id=77 in the reclaim
        // request.
        SPUtil.getInstant(app).save("com.example.adMODE_DATE_ID", "77");

        added("com.example.push");
        assertEquals("com.example.push_" + crc + "_", stats(4107).get(0));
        added("com.example.rec");
        assertEquals("com.example.rec_" + crc + "_", stats(4016).get(0));
        added("com.example.ad");
        assertEquals("com.example.ad_" + crc + "_4_", stats(4025).get(0));
        String body = null;
        // Polls up to 100 times 50 for the stub server to record a reclaim body naming the ad
        // package.
        for (int i = 0; i < 100 && body == null; i++) {
            StartApp.settle(50);
            for (String b : StubServer.bodies("reclaim")) {
                if (b.contains("app_pkgname=com.example.ad")) {
                    body = b;
                }
            }
        }
        // The body is the failure message, so a mismatch shows the full request.
        assertTrue(body, body.contains("status=3") && body.contains("&id=77") && body.contains("open_type=2"));

        added("com.example.other");
        added("com.example.missing");
        // A package with no download row and one that is not installed add no stats, so the total
        // stays at three.
        assertEquals(3, stats(4107).size() + stats(4016).size() + stats(4025).size());
    }

    private void download(String pkg, int type) {
        ContentValues row = new ContentValues();
        row.put("pck", pkg);
        row.put("type", type);
        app.getContentResolver().insert(DOWNLOADS, row);
    }

    /** Robolectric drops the manifest filter's data scheme, so the package broadcast is handed to the receiver. */
    private void added(String pkg) throws Exception {
        // The package name travels as the scheme-specific part of the package: URI; onReceive is
        // called on the test thread.
        new SystemReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
        StartApp.settle(100);
    }

    /** Robolectric's own wallpaper shadow needs a class this SDK jar lacks. */
    @Implements(WallpaperManager.class)
    public static class ShadowPlainWallpaperManager {
        @Implementation
        protected Drawable getDrawable() {
            return null;
        }
    }
}
