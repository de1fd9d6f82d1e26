/*
 * Robolectric tests drive the app's startup path, from WelcomeActivity through SplashActivity or
 * ScreenAdActivity to MainActivity, and MainActivity's first work of loading ads, restoring
 * downloads and fetching server data. Each test gets a fresh StubServer and the Robolectric
 * application from setUp. Tests then check the routed intent, the "browser_spref" preferences, the
 * stats lists, the ad tables and the request bodies the server recorded under "reclaim".
 * Background work is awaited with waitFor, which polls a condition and lets the app settle between
 * tries. tearDown waits for app threads before stopping the server and clears the "stub.data"
 * property that one test sets.
 */
package com.ixvoro.browser.startup;

import static com.ixvoro.browser.TestSupport.network;
import static com.ixvoro.browser.TestSupport.stats;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import android.content.ContentValues;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.webkit.WebChromeClient;
import android.widget.PopupWindow;

import com.ixvoro.browser.MyApp;
import com.ixvoro.browser.controllers.Controller;
import com.ixvoro.browser.entity.BannerAd;
import com.ixvoro.browser.entity.IconAd;
import com.ixvoro.browser.entity.InsertHtml;
import com.ixvoro.browser.ui.components.CustomWebView;
import com.ixvoro.browser.utils.ApiCacheInfo;
import com.ixvoro.browser.utils.ApplicationUtils;
import com.ixvoro.browser.utils.Constants;
import com.ixvoro.browser.utils.Util;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.android.controller.ActivityController;
import java.util.concurrent.TimeUnit;
import com.ixvoro.browser.R;
import com.ixvoro.browser.StartApp;
import com.ixvoro.browser.TestSupport;
import com.ixvoro.browser.entity.ScreenAdInfo;
import com.ixvoro.browser.stubserver.StubServer;
import com.ixvoro.browser.ui.activities.MainActivity;
import com.ixvoro.browser.ui.activities.ScreenAdActivity;
import com.ixvoro.browser.ui.activities.SplashActivity;
import com.ixvoro.browser.ui.activities.WelcomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/** Cold start, the GDT splash and the own screen ad. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    /**
     * Milliseconds in one hour, used to place first-start and fetch times on either side of the
     * hour and day thresholds the tests probe.
     */
    private static final long HOUR = 3600000L;
    /**
     * Replaced within adChannelWithoutMaterialKeepsGdtSplash, so tearDown stops whichever server
     * is current.
     */
    private StubServer server;
    private Application app;

    /**
     * Runs before each test. The server must be up before any activity is built, because
     * activities start fetches on creation.
     */
    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0);
        app = RuntimeEnvironment.getApplication();
        // Wi-Fi is the default. The mobile-data branch of the app-ad tap is tested by switching
        // the network inside that test.
        network(ConnectivityManager.TYPE_WIFI);
    }

    /**
     * Waits for threads started by the test to finish before stopping the server, so no fetch is
     * left talking to a stopped server.
     */
    @After
    public void tearDown() throws Exception {
        TestSupport.waitFor(TestSupport::appThreadsDone);
        server.stop();
        // Undoes the data directory override set in adChannelWithoutMaterialKeepsGdtSplash, so a
        // server started later in the run uses the default stub data.
        System.clearProperty("stub.data");
    }

    @Test
    public void firstStartGoesToMainAndFillsPortalAdAndUpdatePrefs() throws Exception {
        // Taken before the welcome screen is built, so the stored FIRST_START_TIME must be at or
        // after this instant.
        long before = System.currentTimeMillis();
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        assertTrue(welcome.isFinishing());
        SharedPreferences sp = sp();
        assertFalse(sp.getBoolean("IS_FIRST_START", true));
        assertTrue(sp.getLong("FIRST_START_TIME", 0) >= before);
        // The stored size must be two integers joined by a star, such as 720*1280.
        assertTrue(sp.getString("v_WandH", "").matches("\\d+\\*\\d+"));
        // asset date5 has two group3 items, the server one: the second can only come from the asset
        assertEquals("娱乐", sp.getString("MODE_DATE_TITLE5MODE_DATE_GROUP31", null));
        // These keys are written by background fetches, so the test waits for all of them before
        // checking their values.
        waitFor(() -> sp.contains("UPDATE_ver_code") && sp.contains("v_interval_time") && sp.contains("MODE_LIST_TITLE14")
                && sp.contains("MODE_DATE_LINKURL14MODE_DATE_GROUP10"));
        // After the fetch the list holds 14 channels. The eighth entry has id 8, and its card id
        // is 8.
        assertEquals(14, sp.getInt("MODE_LIST_LENGTH", 0));
        assertEquals(8, sp.getInt("MODE_LIST_ID7", 0));
        assertEquals(8, sp.getInt("MODE_LIST_CARDID8", 0));
        assertEquals("购物", sp.getString("MODE_LIST_TITLE8", null));
        // Values from the ad channel answer for channel 21. v_ad_is_GDT false means the own screen
        // ad is selected over the GDT splash.
        assertEquals("21", sp.getString("CHINNEL_ID_AD", null));
        assertFalse(sp.getBoolean("v_ad_is_GDT", true));
        assertEquals("http://img.example/ad/screen.jpg", sp.getString("v_ad_img_url", null));
        assertEquals("品质生活节", sp.getString("v_ad_title", null));
        assertEquals("http://shop.example/festival", sp.getString("v_ad_link_url", null));
        assertEquals("2110", sp.getString("MODE_DATE_ID21", null));
        assertEquals("3", sp.getString("v_show_times21", null));
        assertEquals("30", sp.getString("v_interval_time", null));
        assertEquals("2", sp.getString("UPDATE_ver_code", null));
        assertEquals("http://mapi.adserver.example:8081/download/browser-1.1.apk", sp.getString("UPDATE_down_url", null));
        assertEquals("http://shop.example/spring", sp.getString("MODE_DATE_LINKURL14MODE_DATE_GROUP10", null));
    }

    /**
     * Routing by elapsed time: a first start 47 hours ago still goes straight to MainActivity,
     * while 49 hours ago lets the splash or the own ad show.
     */
    @Test
    public void showTimeRoutesBySplashFlagAndInterval() throws Exception {
        SharedPreferences sp = sp();
        long now = System.currentTimeMillis();
        // Marks the first start as done, so the welcome screen treats this as a later start.
        sp.edit().putBoolean("IS_FIRST_START", false).putLong("FIRST_START_TIME", now - 47 * HOUR).commit();
        assertEquals(MainActivity.class, startFromWelcome());
        // With IS_FIRST_START false the asset-only key from the first-start test stays absent.
        assertFalse("assets are read on the first start only", sp.contains("MODE_DATE_TITLE5MODE_DATE_GROUP31"));
        waitFor(() -> sp.contains("v_interval_time")); // the ad channel filled the own-ad prefs
        // Past the 48-hour mark with the GDT flag set, the welcome screen routes to
        // SplashActivity.
        sp.edit().putLong("FIRST_START_TIME", now - 49 * HOUR).putBoolean("v_ad_is_GDT", true).commit();
        assertEquals(SplashActivity.class, startFromWelcome());
        // Own ad selected, last closed 31 minutes ago. The stored interval is "30", and 31 > 30,
        // so the own ad is due.
        sp.edit().putBoolean("v_ad_is_GDT", false).putLong("v_ad_close_time", now - 31 * 60000L).commit();
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Intent intent = shadowOf(welcome).getNextStartedActivity();
        assertEquals(ScreenAdActivity.class.getName(), intent.getComponent().getClassName());
        // The ad info travels in the intent under "screenadinfo". It carries the prefs filled by
        // the ad channel, with type 2.
        ScreenAdInfo ad = intent.getParcelableExtra("screenadinfo");
        assertEquals("http://img.example/ad/screen.jpg", ad.adImageUrl);
        assertEquals("http://shop.example/festival", ad.adUrl);
        assertEquals("品质生活节", ad.adTitle);
        assertEquals(2, ad.type);
        // Launching the own ad stores a new close time of now or later. That restarts the
        // interval.
        assertTrue(sp.getLong("v_ad_close_time", 0) >= now);
        // shown 10 minutes ago, interval 30 minutes: the GDT splash instead
        sp.edit().putLong("v_ad_close_time", System.currentTimeMillis() - 10 * 60000L).commit();
        assertEquals(SplashActivity.class, startFromWelcome());
    }

    /**
     * Rewrites the stub data so the "-2" entry carries id 99 instead of 21. The ad channel then
     * answers without the material stored for channel 21.
     */
    @Test
    public void adChannelWithoutMaterialKeepsGdtSplash() throws Exception {
        File dir = Files.createTempDirectory("stubdata").toFile();
        // Relative path, resolved against the working directory of the test run.
        for (File f : new File("stubs/server-data").listFiles()) {
            String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            Files.write(new File(dir, f.getName()).toPath(),
                    text.replace("\"-2\": [{\"id\": \"21\"", "\"-2\": [{\"id\": \"99\"").getBytes(StandardCharsets.UTF_8));
        }
        // Stop, set the property, then start again, so the new server is started after the
        // property points at the rewritten copy.
        server.stop();
        System.setProperty("stub.data", dir.getPath());
        server = StubServer.start(0);
        SharedPreferences sp = sp();
        // Starts with the own ad selected, so the flag turning true below can only come from the
        // fetch.
        sp.edit().putBoolean("v_ad_is_GDT", false).commit();
        assertEquals(MainActivity.class, startFromWelcome());
        waitFor(() -> "99".equals(sp.getString("CHINNEL_ID_AD", null)) && sp.getBoolean("v_ad_is_GDT", false));
        // Extra settling after the flag flips, so any late write of own-ad prefs would show up in
        // the asserts below.
        StartApp.settle(300);
        assertFalse(sp.contains("v_ad_img_url"));
        assertFalse(sp.contains("v_interval_time"));
    }

    /**
     * With no splash ad delivered, SplashActivity moves on to MainActivity by itself.
     */
    @Test
    public void gdtSplashWithoutAdGoesToMainAndSwallowsBack() throws Exception {
        int reports = StubServer.bodies("reclaim").size();
        Activity splash = Robolectric.buildActivity(SplashActivity.class).create().get();
        // Back returns true and does not finish the activity, so the user cannot leave the splash
        // early.
        assertTrue(splash.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(splash.isFinishing());
        // Gives the splash time to give up on its ad and start MainActivity.
        StartApp.settle(100);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // Only report bodies recorded after the count taken at the start are compared.
        assertEquals("no ad shown, no report", reports, StubServer.bodies("reclaim").size());
    }

    /**
     * The screen ad reports itself as shown, sizes its image to the screen and closes after three
     * seconds.
     */
    @Test
    public void screenAdShowsReportsAndClosesAfterThreeSeconds() throws Exception {
        // These ids feed the report. The body must contain them in the order channel, position,
        // ad, material.
        sp().edit().putString("CHINNEL_ID_AD", "21").putString("MODE_DATE_ID21", "2110")
                .putString("MODE_DATE_MAT_ID21", "92110").putString("MODE_DATE_POS_ID21", "2101").commit();
        int reports = StubServer.bodies("reclaim").size();
        ScreenAdActivity a = screenAd(2, "http://shop.example/festival", null, null);
        assertEquals(View.VISIBLE, a.findViewById(R.id.close_ad).getVisibility());
        assertFalse(((TextView) a.findViewById(R.id.app_version)).getText().toString().isEmpty());
        int height = app.getResources().getDisplayMetrics().heightPixels;
        // Image height is screen height scaled by 1554/1920 with integer division, so 1920 px
        // gives 1554 and 800 px gives 647.
        assertEquals(height * 1554 / 1920, a.findViewById(R.id.app_adview).getLayoutParams().height);
        waitFor(() -> StubServer.bodies("reclaim").size() > reports);
        // The first body recorded after the earlier count is the one this ad produced.
        String body = StubServer.bodies("reclaim").get(reports);
        assertTrue(body, body.contains("channel_id=21&pos_id=2101&id=2110&material_id=92110"));
        // status=0 marks the shown report. The tap test waits for status=1.
        assertTrue(body, body.contains("status=0"));
        assertNull(shadowOf(a).getNextStartedActivity());
        // Idling the main looper three seconds fires the auto-close, which opens MainActivity with
        // no URL.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertNull(next.getData());
        assertTrue(a.isFinishing());
        // an ad closed within the three seconds starts nothing more
        Intent intent = new Intent(app, ScreenAdActivity.class).putExtra("screenadinfo", (ScreenAdInfo) a.getIntent().getParcelableExtra("screenadinfo"));
        ActivityController<ScreenAdActivity> closed = Robolectric.buildActivity(ScreenAdActivity.class, intent).setup();
        closed.pause().stop().destroy();
        // The delayed close runs after destroy, yet it must not start MainActivity.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertNull(shadowOf(closed.get()).getNextStartedActivity());
    }

    /**
     * Taps route by ad type: a site ad (type 2) opens its URL, and an app ad (type 1) is handed to
     * MainActivity for download.
     */
    @Test
    public void screenAdTapOpensPageOrAppAndCloseGoesHome() throws Exception {
        int reports = StubServer.bodies("reclaim").size();
        ScreenAdActivity a = screenAd(2, "http://shop.example/festival", null, null);
        a.findViewById(R.id.app_adview).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals("http://shop.example/festival", next.getDataString());
        // Tapping records one 4026 stat for ad id 7, the id screenAd sets.
        assertEquals(List.of("7_1_"), stats(4026));
        // Skips bodies recorded before this test, then waits for a status=1 report from the tap.
        waitFor(() -> StubServer.bodies("reclaim").stream().skip(reports).anyMatch(b -> b.contains("status=1")));
        // app ad, not installed, Wi-Fi: MainActivity downloads it
        a = screenAd(1, null, "http://dl.example/apk/puzzle.apk", "com.example.puzzle");
        a.findViewById(R.id.app_adview).performClick();
        next = shadowOf(a).getNextStartedActivity();
        assertEquals("http://dl.example/apk/puzzle.apk", next.getDataString());
        // The download intent names its source as "ad" and carries the package name, so
        // MainActivity can track the app.
        assertEquals("ad", next.getStringExtra("type"));
        assertEquals("com.example.puzzle", next.getStringExtra("pck"));
        // on mobile data it asks first
        network(ConnectivityManager.TYPE_MOBILE);
        a = screenAd(1, null, "http://dl.example/apk/puzzle.apk", "com.example.puzzle");
        a.findViewById(R.id.app_adview).performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // a site ad without URL does nothing on tap; close goes to the home page
        a = screenAd(2, "", null, null);
        a.findViewById(R.id.app_adview).performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(a.isFinishing());
        a.findViewById(R.id.close_ad).performClick();
        next = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertNull(next.getData());
    }

    /**
     * MainActivity on start records one 4000 stat, reloads unfinished downloads from the content
     * provider and runs the hourly fetch.
     */
    @Test
    public void mainStartLogsRestoresDownloadsAndFetchesServerData() throws Exception {
        // A half-done download row at progress 40. After startup it must be back in the
        // controller's download list with the same progress.
        ContentValues cv = new ContentValues();
        cv.put("url", "http://dl.example/apk/notes.apk");
        cv.put("size", "1000");
        cv.put("progress", 40);
        cv.put("pck", "com.example.notes");
        cv.put("type", 4);
        app.getContentResolver().insert(Constants.UNFINISH_DOWNLOAD_URI, cv);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(1, stats(4000).size());
        assertTrue(Controller.getInstance().getDownloadList().stream()
                .anyMatch(d -> "http://dl.example/apk/notes.apk".equals(d.getUrl()) && d.getmProgress() == 40));
        // The version code is stored in the default preferences, not in "browser_spref".
        assertEquals(ApplicationUtils.getApplicationVersionCode(app),
                PreferenceManager.getDefaultSharedPreferences(app).getInt("LastVersionCode", -1));
        SharedPreferences sp = sp();
        // No searchlastupdatetime is stored yet, so the hourly fetch runs. The timestamp it writes
        // marks completion.
        waitFor(() -> sp.getLong("searchlastupdatetime", 0) > 0);
        assertEquals("http://search.example/s?word=", sp.getString("searchurl", null));
        assertEquals("0", sp.getString("navigateindex", null));
        assertTrue(sp.getString("hotsearch", "").contains("春运火车票"));
        // The stub data yields two banners, two icon ads and two insert-page entries. The screen
        // ad title matches the one seen at the welcome screen.
        assertEquals(2, BannerAd.queryAll().size());
        assertEquals(2, MyApp.getInstance().iconAds.size());
        assertEquals(2, InsertHtml.queryAll().size());
        assertEquals("品质生活节", ScreenAdInfo.getItems().adTitle);
    }

    /**
     * DATE_MAIN is not stored here, so this start counts as a new day, while the last fetch half
     * an hour ago blocks the hourly fetch.
     */
    @Test
    public void recentFetchLoadsTablesNewDayResetsCountsAndFetchesPopup() throws Exception {
        SharedPreferences sp = sp();
        // Half an hour ago is inside the one-hour window. The timestamp must stay unchanged after
        // startup.
        long last = System.currentTimeMillis() - HOUR / 2;
        sp.edit().putLong("searchlastupdatetime", last).commit();
        BannerAd banner = new BannerAd();
        banner.tag = "b1";
        banner.showtimes = 5;
        banner.residuecount = 2;
        BannerAd.insert(banner);
        InsertHtml html = new InsertHtml();
        html.packageName = "com.example.weather";
        html.showcount = 3;
        InsertHtml.insert(html);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // Banners come from the table at startup, and the new day resets the insert-page show
        // count from 3 to 0.
        assertEquals("b1", MyApp.getInstance().bannerAds.get(0).tag);
        assertEquals(0, InsertHtml.queryAll().get(0).showcount);
        // the new-day thread stores the popups, then hands them to the activity
        waitFor(() -> BannerAd.queryAll().get(0).residuecount == 0
                && ReflectionHelpers.getField(c.get(), "insertScreenAds") != null);
        assertFalse("no hourly fetch within the hour", sp.contains("searchurl"));
        assertEquals(last, sp.getLong("searchlastupdatetime", 0));
        // the popups fetched on the new day show at the next resume
        c.pause().resume();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(shadowOf(app).getLatestPopupWindow().isShowing());
        assertEquals("", sp.getString("insertscreen", null));
        // same day again: counts stay
        banner.residuecount = 2;
        BannerAd.update(banner);
        Robolectric.buildActivity(MainActivity.class).setup();
        StartApp.settle(1000);
        assertEquals(2, BannerAd.queryAll().get(0).residuecount);
    }

    /**
     * A popup stored Base64-encoded in "insertscreen" is read and the pref emptied at startup. It
     * appears after one second and opens its page on tap.
     */
    @Test
    public void insertScreenPopupFromPrefsShowsOnceAndOpensPage() throws Exception {
        String json = "{\"data\":[{\"id\":5,\"type\":0,\"imageurl\":\"http://img.example/ad/popup_sale.jpg\","
                + "\"url\":\"http://shop.example/sale\",\"apkurl\":\"\",\"pck\":\"\"}]}";
        // NO_WRAP keeps the encoded value on one line without line breaks.
        sameDayNoFetch().putString("insertscreen", Base64.encodeToString(json.getBytes("UTF-8"), Base64.NO_WRAP)).commit();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("", sp().getString("insertscreen", null));
        // Nothing shows right after setup. The popup waits for the one-second idle.
        assertNull(shadowOf(app).getLatestPopupWindow());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        PopupWindow pw = shadowOf(app).getLatestPopupWindow();
        assertTrue(pw.isShowing());
        pw.getContentView().performClick();
        assertFalse(pw.isShowing());
        // The tap records one 4026 stat for popup id 5 and loads its URL in the web view.
        assertEquals(List.of("5_3_"), stats(4026));
        assertTrue(shadowOf(c.get().getWebView()).getLastLoadedUrl().contains("shop.example/sale"));
        c.pause().resume();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The latest window is still the same instance, so the second resume created no new popup.
        assertSame("shown once, nothing left to show", pw, shadowOf(app).getLatestPopupWindow());
    }

    /**
     * Ads attach to page loads. At progress 100 the banner and icon ad show, and the next page
     * start hides them.
     */
    @Test
    public void bannerAndIconAdsShowWhenPageLoadsAndHideOnNextPage() throws Exception {
        sameDayNoFetch().commit();
        BannerAd banner = BannerAd.parseJson(new JSONObject("{\"id\":1,\"appname\":\"天天天气\",\"icontype\":0,"
                + "\"package\":\"com.example.weather\",\"shortdesc\":\"精准天气预报\",\"showtimes\":1,\"tag\":\"b1\","
                + "\"type\":1,\"url\":\"http://dl.example/apk/weather.apk\",\"icon\":\"http://img.example/app/weather.png\"}"));
        // This banner has showtimes 1. After one page it is used up, so the second page keeps it
        // hidden.
        BannerAd.insert(banner);
        IconAd.insert(IconAd.parseJson(new JSONObject("{\"id\":9,\"imageurl\":\"http://img.example/ad/icon_gift.png\","
                + "\"showtimes\":3,\"tag\":\"i1\",\"type\":0,\"url\":\"http://shop.example/gift\"}")));
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS); // past the 2 s click guard of a fresh clock
        a.navigateToUrl("http://news.example.com/");
        CustomWebView wv = a.getWebView();
        WebChromeClient chrome = shadowOf(wv).getWebChromeClient();
        // Progress 100 is the trigger that shows the banner and icon ad.
        chrome.onProgressChanged(wv, 100);
        assertEquals(View.VISIBLE, a.findViewById(R.id.banner).getVisibility());
        assertEquals("天天天气", ((TextView) a.findViewById(R.id.ad_title)).getText().toString());
        assertEquals(1, BannerAd.queryAll().get(0).residuecount);
        a.findViewById(R.id.banner_layout).performClick();
        // Tapping the banner records one 4023 stat keyed by its package.
        assertEquals(List.of("com.example.weather_2_"), stats(4023));
        View icon = a.findViewById(R.id.page_ad);
        // The icon appears later than the banner, so its visibility is polled.
        waitFor(() -> icon.getVisibility() == View.VISIBLE);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS); // past the 2 s click guard
        icon.performClick();
        assertEquals(List.of("9_4_"), stats(4026));
        assertTrue(shadowOf(a.getWebView()).getLastLoadedUrl().contains("shop.example/gift"));
        // next page: hidden on start; the banner has used its one showing
        wv = a.getWebView();
        shadowOf(wv).getWebViewClient().onPageStarted(wv, "http://news.example.com/2", null);
        assertEquals(View.GONE, a.findViewById(R.id.banner).getVisibility());
        shadowOf(wv).getWebChromeClient().onProgressChanged(wv, 100);
        assertEquals(View.GONE, a.findViewById(R.id.banner).getVisibility());
        // The icon ad started with showtimes 3 and was shown once, leaving 2.
        assertEquals(2, IconAd.queryAll().get(0).residuecount);
    }

    /**
     * Re-inserting a parsed entry replaces the stored row, and re-adding the screen ad keeps its
     * stored show count.
     */
    @Test
    public void refetchedAdsRewriteTheirStoredRowsAndKeepShowCounts() throws Exception {
        // the hourly fetch parses an insert-page entry again, with new content (parsed entries have id 0)
        InsertHtml.insert(InsertHtml.parseJson(new JSONArray("[{\"package\":\"com.example.weather\",\"chtml\":\"<p>a</p>\",\"showtimes\":1}]")).get(0));
        // Same package as the row above, so this insert rewrites that row. Only "<p>b</p>" and
        // showtimes 2 remain.
        InsertHtml.insert(InsertHtml.parseJson(new JSONArray("[{\"package\":\"com.example.weather\",\"chtml\":\"<p>b</p>\",\"showtimes\":2}]")).get(0));
        assertEquals("<p>b</p>", InsertHtml.queryAll().get(0).html);
        assertEquals(2, InsertHtml.queryAll().get(0).showtimes);
        // the stored screen ad, shown once, comes again from the server
        ScreenAdInfo ad = new ScreenAdInfo();
        ad.adID = 7;
        ad.adShowTimes = 3;
        // Start one hour back and end one hour ahead, so the current time falls inside the ad's
        // window.
        ad.adStartTime = System.currentTimeMillis() - HOUR;
        ad.adEndTime = System.currentTimeMillis() + HOUR;
        ScreenAdInfo.addItem(ad);
        ScreenAdInfo.setShowTimes(ScreenAdInfo.getItems().mId, 2);
        // The second add carries adShowTimes 3, but the stored count of 2 must survive.
        ScreenAdInfo.addItem(ad);
        assertEquals(2, ScreenAdInfo.getItems().adShowTimes);
    }

    /**
     * Compares the open close-guard count before and after each table operation, so any cursor or
     * database left open would raise it.
     */
    @Test
    public void adTablesCloseTheirCursorsAndDatabases() throws Exception {
        // Waits for app threads first, so their database work does not change the baseline count.
        TestSupport.waitFor(TestSupport::appThreadsDone);
        Set<?> guards = TestSupport.openCloseGuards();
        int open = guards.size();
        // An empty insert-page table reads as null rather than an empty list.
        assertNull(InsertHtml.queryAll());
        assertEquals("empty html table read", open, guards.size());
        BannerAd banner = new BannerAd();
        banner.tag = "b1";
        BannerAd.insert(banner);
        IconAd icon = new IconAd();
        icon.tag = "i1";
        IconAd.insert(icon);
        InsertHtml html = new InsertHtml();
        html.packageName = "com.example.weather";
        InsertHtml.insert(html);
        assertEquals("new rows inserted", open, guards.size());
        assertEquals(1, BannerAd.queryAll().size());
        assertEquals(1, IconAd.queryAll().size());
        assertEquals(1, InsertHtml.queryAll().size());
        assertEquals("rows read", open, guards.size());
    }

    /**
     * Cache keys are whole URLs: a URL that is a prefix of a longer one neither reads nor removes
     * the longer entry.
     */
    @Test
    public void apiCacheKeepsAUrlApartFromLongerOnes() throws Exception {
        String url = "http://api.example:8081/public/v1/channel/list";
        String longer = url + "/all";
        ApiCacheInfo.saveCacheInfo(longer, "all");
        ApiCacheInfo.saveCacheInfo(url, "some");
        assertEquals("all", ApiCacheInfo.getCacheInfo(longer).data);
        ApiCacheInfo.removeCacheInfo(url);
        assertNull(ApiCacheInfo.getCacheInfo(url));
        assertEquals("all", ApiCacheInfo.getCacheInfo(longer).data);
    }

    /**
     * Marks today as already handled and the fetch as just done, so MainActivity neither resets
     * counts nor fetches. The caller must commit the returned editor.
     */
    private SharedPreferences.Editor sameDayNoFetch() {
        return sp().edit().putLong("searchlastupdatetime", System.currentTimeMillis())
                .putString(Constants.DATE_MAIN, Util.getCurrentDate(app));
    }

    /**
     * Builds a screen ad with id 7 and a fixed image, and runs it through setup. url applies to
     * site ads, apk and pkg to app ads.
     */
    private ScreenAdActivity screenAd(int type, String url, String apk, String pkg) {
        ScreenAdInfo info = new ScreenAdInfo();
        info.type = type;
        info.adID = 7;
        info.adUrl = url;
        info.apkUrl = apk;
        info.packageName = pkg;
        info.adImageUrl = "http://img.example/ad/screen.jpg";
        Intent intent = new Intent(app, ScreenAdActivity.class).putExtra("screenadinfo", info);
        return Robolectric.buildActivity(ScreenAdActivity.class, intent).setup().get();
    }

    /**
     * Builds the welcome screen, checks it finished, and returns the class of the activity it
     * started.
     */
    private Class<?> startFromWelcome() throws Exception {
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertTrue(welcome.isFinishing());
        return Class.forName(shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The app's own preference file. The default preferences are read separately where needed.
     */
    private SharedPreferences sp() {
        return app.getSharedPreferences("browser_spref", Context.MODE_PRIVATE);
    }

    /**
     * Polls up to 150 times, settling 100 ms between tries, so it waits about 15 seconds at most.
     * A condition that is already true settles zero times.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 150 && !condition.call(); i++) {
            StartApp.settle(100);
        }
        // Checks once more after the loop, so a timeout fails with "condition not reached".
        assertTrue("condition not reached", condition.call());
    }
}
