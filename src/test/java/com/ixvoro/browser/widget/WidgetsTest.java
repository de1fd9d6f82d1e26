/*
 * Robolectric tests that run the weather/clock, info-flow and video widget providers end to end
 * against a StubServer. Each test creates a widget through the shadow AppWidgetManager, clicks its
 * views or sends its broadcasts, and checks the views, the SPUtil values and the alarms that
 * result. Robolectric records started services without running them, so every step follows one
 * order: trigger, take the queued intent with started, hand it to runService, then poll with
 * until. setUp resets the settings singleton, the subscription list and the widget table and
 * selects Wi-Fi, and tearDown waits for the app's threads before stopping the server.
 */
package com.ixvoro.browser.widget;

import static com.ixvoro.browser.TestSupport.network;
import static com.ixvoro.browser.TestSupport.runService;
import static com.ixvoro.browser.TestSupport.until;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.ixvoro.browser.R;
import com.ixvoro.browser.StartApp;
import com.ixvoro.browser.TestSupport;
import com.ixvoro.browser.db.InfoSubListDB;
import com.ixvoro.browser.db.WidgetDBManager;
import com.ixvoro.browser.entity.InformationFlow;
import com.ixvoro.browser.entity.InformationFlowType;
import com.ixvoro.browser.service.CommonService;
import com.ixvoro.browser.service.UpdateWidgetService;
import com.ixvoro.browser.service.WidgetService;
import com.ixvoro.browser.stubserver.StubServer;
import com.ixvoro.browser.ui.activities.DetailPageActivity;
import com.ixvoro.browser.ui.activities.InfoFlowMainFragmentActivity;
import com.ixvoro.browser.ui.activities.MainActivity;
import com.ixvoro.browser.ui.activities.RefreshActivity;
import com.ixvoro.browser.utils.Constants;
import com.ixvoro.browser.utils.SPUtil;
import com.ixvoro.browser.utils.SettingInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

/** The weather/clock widget, the info-flow widget and the video widget. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    /**
     * A new server is started in setUp and stopped in tearDown, so no test sees another test's
     * server.
     */
    private StubServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0);
        SettingInfo.getInstance().load(); // the singleton outlives a test
        InfoSubListDB.getInstace().deleteAll();
        // Leaves the widget table empty, so the row counts asserted after a widget is created come
        // only from that test.
        new WidgetDBManager(app).clearnDb();
        // Every test starts online on Wi-Fi; network(-1) later takes the app offline, and
        // network(TYPE_MOBILE, subtype) selects a mobile connection of that kind.
        network(ConnectivityManager.TYPE_WIFI);
    }

    @After
    public void tearDown() throws Exception {
        // The server is stopped only after TestSupport reports that the app's threads are done,
        // since those threads may still be talking to it.
        TestSupport.waitFor(TestSupport::appThreadsDone);
        server.stop();
    }

    /** Next started service whose "action" extra (or class) matches; earlier ones are dropped. */
    private Intent started(String action) {
        // Each call removes intents from the started-service queue, matching or not, so a second
        // call never returns an intent already taken; assertNull(started("s")) therefore shows
        // that no new matching start happened after the last call.
        for (Intent i; (i = shadowApp.getNextStartedService()) != null;) {
            // Matches either the "action" extra or the end of the target class name; for example
            // started("UpdateWidgetService") matches by class, while "x" or "w" match the extra.
            if (action.equals(i.getStringExtra("action")) || i.getComponent().getClassName().endsWith(action)) {
                return i;
            }
        }
        return null;
    }

    private String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void weatherWidgetDrawsDefaultsFetchesWeatherAndOpensApps() throws Exception {
        // getViewFor returns the widget's view, which the later updates of the provider redraw, so
        // v can be polled for new text.
        int id = widgets.createWidget(WeatherWidgetProvider.class, R.layout.widget_weather_view);
        final View v = widgets.getViewFor(id);
        // These values are shown before anything is fetched; the date text only has to start with
        // today's month and day.
        assertEquals("20℃", text(v, R.id.temperature_txt));
        assertEquals("晴", text(v, R.id.temperature_content_txt));
        assertTrue(text(v, R.id.date_txt).startsWith(new java.text.SimpleDateFormat("MM月dd日").format(new java.util.Date())));
        assertEquals(true, SPUtil.getInstant(app).get("isweatherwidgetorder", false));
        // Creating the widget queued a CommonService start with action "x"; running it is what
        // fetches the weather from the stub server.
        runService(CommonService.class, started("x"));
        // Because the temperature is stored after the description, once it shows, the description
        // and icon asserted next are already in place and need no wait of their own.
        until(() -> "18~26℃".equals(text(v, R.id.temperature_txt)));  // stored after the description
        assertEquals("多云转晴", text(v, R.id.temperature_content_txt));
        assertEquals(R.drawable.biz_plugin_weather_duoyun_widget,
                shadowOf(((ImageView) v.findViewById(R.id.temperature_view)).getDrawable()).getCreatedFromResId());
        // The clock is redrawn by a repeating alarm with an interval of one minute.
        assertEquals(Constants.TIME_MINUTE, alarms.peekNextScheduledAlarm().getIntervalMs());
        // a description starting with 转 has no icon of its own
        SPUtil.getInstant(app).save("weather_desc", "转晴");
        // ACTION_REFRESH_TIME redraws from the saved description without any network request, so
        // the icon here comes from "转晴" alone.
        app.sendBroadcast(new Intent(WeatherWidgetProvider.ACTION_REFRESH_TIME));
        StartApp.settle(100);
        assertEquals(R.drawable.biz_plugin_weather_qing,
                shadowOf(((ImageView) v.findViewById(R.id.temperature_view)).getDrawable()).getCreatedFromResId());
        // Deleting the widget must cancel the minute alarm.
        widgets.getAppWidgetProviderFor(id).onDeleted(app, new int[] { id });
        assertNull(alarms.peekNextScheduledAlarm());

        // tap clock -> RefreshActivity type 2 -> "y": no clock app, the system alarms
        v.findViewById(R.id.ll_time).performClick();
        // A tap on the clock is routed through RefreshActivity, with type 2 telling it which
        // action to take.
        Intent refresh = shadowApp.getNextStartedActivity();
        assertEquals(2, refresh.getIntExtra("type", -1));
        // Running the activity's lifecycle is what queues the CommonService start "y".
        Robolectric.buildActivity(RefreshActivity.class, refresh).setup();
        runService(CommonService.class, started("y"));
        until(() -> shadowApp.peekNextStartedActivity() != null);
        // With no clock app installed, the fallback is the system's show-alarms screen.
        assertEquals(android.provider.AlarmClock.ACTION_SHOW_ALARMS, shadowApp.getNextStartedActivity().getAction());
        // tap weather -> type 3 -> "z": the installed weather app
        PackageInfo moji = new PackageInfo();
        moji.packageName = Constants.WEATHER_APP_MOJI_PKG;
        // Installing this package makes the weather tap launch its activity instead of any
        // fallback.
        shadowOf(app.getPackageManager()).installPackage(moji);
        v.findViewById(R.id.weather_ll).performClick();
        Robolectric.buildActivity(RefreshActivity.class, shadowApp.getNextStartedActivity()).setup();
        runService(CommonService.class, started("z"));
        until(() -> shadowApp.peekNextStartedActivity() != null);
        assertEquals(Constants.WEATHER_APP_MOJI_CLASS, shadowApp.getNextStartedActivity().getComponent().getClassName());
    }

    private View row(int position) {
        // A new factory is built on each call, and onDataSetChanged reloads it from the database,
        // so every call shows the current rows.
        RemoteViewsService.RemoteViewsFactory f = Robolectric.setupService(WidgetService.class)
                .onGetViewFactory(new Intent(app, WidgetService.class));
        f.onDataSetChanged();
        // Positions past the end give null instead of an exception.
        return position < f.getCount() ? f.getViewAt(position).apply(app, new FrameLayout(app)) : null;
    }

    @Test
    public void infoFlowWidgetShowsSeededRowsThenRefreshesFromServerAndSchedules() throws Exception {
        int id = widgets.createWidget(InfoFlowWidgetReceiver.class, R.layout.widget_infoflow);
        final View v = widgets.getViewFor(id);
        // Creating the info-flow widget seeds four placeholder rows before any network request.
        assertEquals(4, new WidgetDBManager(app).query().size());
        assertEquals("做决策，“从众”还是“从善”？", text(row(0), R.id.title));
        // The more button opens the info-flow activity directly, without going through
        // RefreshActivity.
        v.findViewById(R.id.moreBtn).performClick();
        assertEquals(InfoFlowMainFragmentActivity.class.getName(),
                shadowApp.getNextStartedActivity().getComponent().getClassName());
        // a seeded placeholder only asks to tap the top
        InformationFlow seeded = new WidgetDBManager(app).query().get(0);
        // The click broadcast carries the row as "flow" and its origin as "from"; a seeded row
        // only shows a toast and starts no activity.
        app.sendBroadcast(new Intent("com.ixvoro.browser.click.infoitem").putExtra("flow", seeded).putExtra("from", "news"));
        StartApp.settle(100);
        assertEquals("点击顶部区域获取更多精彩内容", ShadowToast.getTextOfLatestToast());
        assertNull(shadowApp.getNextStartedActivity());
        // offline the refresh icon only tells so
        network(-1);
        v.findViewById(R.id.ic_flow_refresh).performClick();
        Robolectric.buildActivity(RefreshActivity.class, shadowApp.getNextStartedActivity()).setup();
        StartApp.settle(100);
        assertEquals("网络未连接", ShadowToast.getTextOfLatestToast());
        // Offline, the refresh does not set the click flag.
        assertEquals(false, SPUtil.getInstant(app).get("isflowclick", false));

        network(ConnectivityManager.TYPE_WIFI);
        v.findViewById(R.id.ic_flow_refresh).performClick();
        Robolectric.buildActivity(RefreshActivity.class, shadowApp.getNextStartedActivity()).setup();
        // The list becomes visible only once the refresh has stored the rows fetched from the
        // server.
        until(() -> v.findViewById(R.id.list).getVisibility() == View.VISIBLE);
        assertEquals(5, InfoSubListDB.getInstace().getInfoSubTypeList().size());
        assertEquals(6, new WidgetDBManager(app).query().size());
        assertEquals("做决策时，从众还是从善？", text(row(0), R.id.title));
        // then the refresh alarm: 5 h on Wi-Fi, 24 h on mobile
        Intent w = started("w");
        assertTrue(w.getBooleanExtra("now", false));
        runService(CommonWidgetService.class, w);
        // LAST_GETINFO_TIME is saved after the alarm is set, so once it is non-zero the alarm can
        // be read without another wait.
        until(() -> (Long) SPUtil.getInstant(app).get(Constants.LAST_GETINFO_TIME, 0L) != 0L);  // saved after the alarm
        long at = alarms.peekNextScheduledAlarm().getTriggerAtMs();
        // On Wi-Fi the next refresh is 5 h (18 000 000 ms) ahead, give or take one minute.
        assertEquals(5 * 3600000L, at - System.currentTimeMillis(), 60000);
        // The saved time equals the alarm's trigger time.
        assertEquals(at, (long) (Long) SPUtil.getInstant(app).get(Constants.LAST_GETINFO_TIME, 0L));
        network(ConnectivityManager.TYPE_MOBILE, 0); // unknown mobile kind: no new alarm
        runService(CommonWidgetService.class, w);
        // The run cancels the earlier alarm and, on this unknown mobile kind, sets no new one; the
        // saved time keeps the Wi-Fi value.
        until(() -> alarms.peekNextScheduledAlarm() == null);
        assertEquals(at, (long) (Long) SPUtil.getInstant(app).get(Constants.LAST_GETINFO_TIME, 0L));
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        runService(CommonWidgetService.class, w);
        until(() -> alarms.peekNextScheduledAlarm() != null);
        // On LTE the interval is 24 h, and only one alarm is left scheduled.
        assertEquals(24 * 3600000L, alarms.peekNextScheduledAlarm().getTriggerAtMs() - System.currentTimeMillis(), 60000);
        assertEquals(1, alarms.getScheduledAlarms().size());
        // an item of the list opens its article
        InformationFlow item = new WidgetDBManager(app).query().get(0);
        app.sendBroadcast(new Intent("com.ixvoro.browser.click.infoitem").putExtra("flow", item).putExtra("from", "news"));
        StartApp.settle(100);
        Intent detail = shadowApp.getNextStartedActivity();
        assertEquals(DetailPageActivity.class.getName(), detail.getComponent().getClassName());
        // A real row opens the detail page and passes the same flow, which is identified by its
        // id.
        assertEquals("1-1001-1000002", ((InformationFlow) detail.getSerializableExtra("flow")).id);
        widgets.getAppWidgetProviderFor(id).onDeleted(app, new int[] { id });
        // Deleting the widget cancels the refresh alarm.
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void infoFlowWidgetOffersReloadWhenNothingLoadsAndNothingIsCached() throws Exception {
        InformationFlowType health = new InformationFlowType();
        health.section_id = "30"; // a section with no articles
        health.title = "健康";
        InfoSubListDB.getInstace().addInfoSubType(health);
        int id = widgets.createWidget(InfoFlowWidgetReceiver.class, R.layout.widget_infoflow);
        final View v = widgets.getViewFor(id);
        // Clearing after creation removes the seeded rows, so nothing is cached when the refresh
        // fetches an empty section.
        new WidgetDBManager(app).clearnDb();
        v.findViewById(R.id.ic_flow_refresh).performClick();
        Robolectric.buildActivity(RefreshActivity.class, shadowApp.getNextStartedActivity()).setup();
        // With no rows loaded and none cached, the reload button is shown while both the loading
        // view and the list stay hidden.
        until(() -> v.findViewById(R.id.reLoad).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, v.findViewById(R.id.info_loading).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.list).getVisibility());
    }

    /** The views go to the provider's component, which the shadow manager does not apply: read them. */
    private View videoView() throws Exception {
        // The field is static (read with get(null)), so this applies the last views built by any
        // instance of the receiver.
        java.lang.reflect.Field f = VideoWidgetReceiver.class.getDeclaredField("videoView");
        f.setAccessible(true);
        return ((android.widget.RemoteViews) f.get(null)).apply(app, new FrameLayout(app));
    }

    @Test
    public void videoWidgetLoadsVideoAndPlayDownloadsOrOpens() throws Exception {
        // Creating the video widget queues an UpdateWidgetService start that asks for network
        // data.
        int id = widgets.createWidget(VideoWidgetReceiver.class, R.layout.widget_video);
        Intent update = started("UpdateWidgetService");
        assertTrue(update.getBooleanExtra("getNetData", false));
        runService(UpdateWidgetService.class, update);
        // Polls until the applied views contain a title, that is until the service has built them.
        until(() -> videoView().findViewById(R.id.title) != null);
        View v = videoView();
        assertTrue((Long) SPUtil.getInstant(app).get("lastvideoupdatetime", 0L) > 0);
        assertEquals(View.GONE, v.findViewById(R.id.video_loading).getVisibility());
        assertEquals("纪录片：长江", text(v, R.id.title));
        assertEquals("跟随镜头走过长江六千三百公里", text(v, R.id.content));

        // play: not installed with an APK -> download prompt (type 5); offline -> toast
        v.findViewById(R.id.title).performClick();
        StartApp.settle(100);
        Intent s = started("s");
        assertEquals("http://dl.example/apk/video.apk", s.getStringExtra("apkurl"));
        assertEquals(5, s.getIntExtra("type", 0));
        network(-1);
        // Offline, a tap only shows a toast and queues no new "s".
        v.findViewById(R.id.img).performClick();
        StartApp.settle(100);
        assertEquals("网络未连接", ShadowToast.getTextOfLatestToast());
        assertNull(started("s"));
        // no package: the video opens in the browser
        app.sendBroadcast(new Intent(Constants.ACTION_CLICK_PLAY).putExtra("videourl", "http://video.example/v/702.mp4"));
        StartApp.settle(100);
        runService(CommonWidgetService.class, started("p"));
        until(() -> shadowApp.peekNextStartedActivity() != null);
        Intent main = shadowApp.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("widget", main.getStringExtra("from"));
        assertEquals("http://video.example/v/702.mp4", main.getDataString());
        // reload offline only tells so; removing the last widget clears the click flag
        app.sendBroadcast(new Intent("com.ixvoro.browser.click.reload"));
        StartApp.settle(100);
        assertNull(started("UpdateWidgetService"));
        network(ConnectivityManager.TYPE_WIFI);
        app.sendBroadcast(new Intent("com.ixvoro.browser.click.reload"));
        StartApp.settle(100);
        // Online, the reload sets isclick and queues a new update.
        assertEquals(true, SPUtil.getInstant(app).get("isclick", false));
        assertNotNull(started("UpdateWidgetService"));
        // The default of true in the check below shows that onDisabled actually wrote false, not
        // that the key is missing.
        widgets.getAppWidgetProviderFor(id).onDisabled(app);
        assertEquals(false, SPUtil.getInstant(app).get("isclick", true));
    }
}
