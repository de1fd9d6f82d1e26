/*
 * Drives the app's push handling end to end under Robolectric. Each test sends a push-agent
 * broadcast (token, pass-through message or notification click) to the manifest receiver, then
 * runs any CommonService intents it queued, so the resulting notifications, started activities and
 * stat rows can be checked. A stub server runs for each test, and the settings and notification
 * singletons are cleared first so they bind to the current application. A tap is simulated by
 * replaying the service intent saved in a notification's content PendingIntent. A tap must
 * therefore follow the message call that posted that notification.
 */
package com.ixvoro.browser.push;

import static com.ixvoro.browser.TestSupport.stats;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;

import com.huawei.android.pushagent.api.PushEventReceiver;
import com.ixvoro.browser.StartApp;
import com.ixvoro.browser.TestSupport;
import com.ixvoro.browser.service.CommonService;
import com.ixvoro.browser.stubserver.StubServer;
import com.ixvoro.browser.ui.activities.MainActivity;
import com.ixvoro.browser.ui.activities.UpdateProgressDialog;
import com.ixvoro.browser.ui.activities.WelcomeActivity;
import com.ixvoro.browser.utils.SettingInfo;
import com.ixvoro.browser.utils.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private StubServer server;
    private Application app;
    private android.app.NotificationManager nm;

    @Before
    public void setUp() throws Exception {
        // Started fresh per test and stopped in tearDown only after the app's background threads
        // have finished, so no request outlives its server.
        server = StubServer.start(0);
        app = RuntimeEnvironment.getApplication();
        // app singletons keep the context of the test that made them
        ReflectionHelpers.setStaticField(SettingInfo.class, "mInstance", null);
        // Cleared after the application is fetched, so the next getInstance call rebuilds each
        // singleton around this test's application.
        ReflectionHelpers.setStaticField(com.ixvoro.browser.utils.NotificationManager.class, "mInstance", null);
        // The platform NotificationManager, fully qualified because the app has its own class of
        // that name; its shadow records posted notifications by id.
        nm = (android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.waitFor(TestSupport::appThreadsDone);
        server.stop();
    }

    /** Delivers a Huawei push broadcast to the manifest receiver, then runs the CommonService work it started. */
    private void push(Intent intent) throws Exception {
        app.sendBroadcast(intent);
        StartApp.settle(100);
        // Running the queued services is what turns a message into a posted notification; after
        // the broadcast alone, nothing is posted yet.
        runServices();
    }

    private void runServices() throws Exception {
        Intent next;
        // getNextStartedService pops the queue in start order, so the loop drains it; intents for
        // services other than CommonService are dropped without running.
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            if (CommonService.class.getName().equals(next.getComponent().getClassName())) {
                // handleIntent runs the service's work on the test thread, so its notifications
                // and started activities are recorded before this helper returns.
                Robolectric.buildIntentService(CommonService.class, next).handleIntent();
            }
        }
        StartApp.settle(100);
    }

    private void message(String json) throws Exception {
        // The JSON travels as UTF-8 bytes under "msg"; its id sets the notification id callers
        // look up, e.g. id 5 gives 10005.
        push(new Intent(PushEventReceiver.ACTION_MESSAGE).putExtra("msg", json.getBytes("UTF-8")));
    }

    private void tap(int notificationId) throws Exception {
        Notification n = shadowOf(nm).getNotification(notificationId);
        // Clearing first means runServices handles only the intent this tap replays, not leftovers
        // from the earlier message.
        shadowOf(app).clearStartedServices();
        // getSavedIntent returns the intent wrapped by the notification's content PendingIntent;
        // starting it stands in for the system firing that PendingIntent.
        app.startService(shadowOf(n.contentIntent).getSavedIntent());
        runServices();
    }

    private void opened(String pushMsg) throws Exception {
        // receiveType 4 is the value whose clicks are routed; the last test shows receiveType 1
        // starts no activity.
        push(new Intent(PushEventReceiver.ACTION_CLICK).putExtra("receiveType", 4).putExtra("pushMsg", pushMsg));
    }

    private void install(String pkg) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(pi);
        // A launcher activity named pkg + ".Main" is added as well, so a lookup of the package's
        // MAIN/LAUNCHER activity resolves to it.
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    private Intent nextActivity() {
        // Pops one started activity per call and returns null once none are left.
        return shadowOf(app).getNextStartedActivity();
    }

    // Getui started at welcome; MainActivity asks Huawei for a token and sets tags; the token is saved with stat 4108.
    @Test
    public void registersForPushAndKeepsToken() throws Exception {
        // setup runs the welcome lifecycle, which must hand the Getui PushManager the application
        // itself, checked by identity.
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        assertSame(app, ReflectionHelpers.getField(com.igexin.sdk.PushManager.getInstance(), "context"));
        Class<?> huawei = com.huawei.android.pushagent.api.PushManager.class;
        // tokenRequests is a static counter, so it is read before MainActivity starts; the check
        // is then relative and holds whatever earlier tests in the same JVM did.
        int requests = (Integer) ReflectionHelpers.getStaticField(huawei, "tokenRequests");
        Robolectric.buildActivity(MainActivity.class).setup();
        StartApp.settle(500);
        assertEquals(requests + 1, (int) (Integer) ReflectionHelpers.getStaticField(huawei, "tokenRequests"));
        Map<String, String> tags = new HashMap<String, String>();
        tags.put("版本", Util.getAppVersion());
        tags.put("机型", Util.getDeviceName());
        // Expected tags come from the same Util calls the app uses, so the test passes on any
        // version or device name.
        assertEquals(tags, ReflectionHelpers.getStaticField(huawei, "tags"));
        // Until a token arrives, pushTag holds the tag map's toString; after the token broadcast
        // it holds the token itself.
        assertEquals(tags.toString(), SettingInfo.getInstance().pushTag);

        push(new Intent(PushEventReceiver.ACTION_TOKEN).putExtra("token", "tok-1").putExtra("belongId", "9"));
        // Reloading from storage proves the token was persisted, not only set in memory.
        SettingInfo.getInstance().load();
        assertEquals("tok-1", SettingInfo.getInstance().pushTag);
        assertEquals(1, stats(4108).size());
    }

    // A pass-through message becomes notification 10000+id; a tap opens its URL in MainActivity.
    @Test
    public void pushMessageShowsNotificationAndTapOpensUrl() throws Exception {
        // data is JSON inside a string, hence the double escaping; id 5 makes notification 10005,
        // which this type-1 message is expected to post as ongoing.
        message("{\"id\":5,\"type\":1,\"title\":\"Hi\",\"content\":\"Body\",\"clear\":false,"
                + "\"data\":\"{\\\"url\\\":\\\"http://news.example/a\\\"}\"}");
        Notification n = shadowOf(nm).getNotification(10005);
        assertEquals("Hi", n.tickerText.toString());
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(1, stats(4100).size());
        assertEquals(1, stats(4101).size());

        tap(10005);
        // The tap on the notification should start MainActivity with the URL from the nested data
        // as its intent data.
        Intent main = nextActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("http://news.example/a", main.getDataString());
        assertEquals(1, stats(4102).size());
        assertEquals(1, stats(4104).size());
    }

    // Layouts by type: 8 expanded, 9 image-only with a default title, 7 button-only, unknown type and bad JSON dropped.
    @Test
    public void pushMessageTypesPickTheirLayout() throws Exception {
        message("{\"id\":8,\"type\":8,\"title\":\"Big\",\"content\":\"c\"}");
        // Type 8 gets an expanded view and, unlike the type-1 message above, is not ongoing.
        assertNotNull(shadowOf(nm).getNotification(10008).bigContentView);
        assertEquals(0, shadowOf(nm).getNotification(10008).flags & Notification.FLAG_ONGOING_EVENT);
        // An empty title still yields a notification, whose ticker falls back to a default text.
        message("{\"id\":9,\"type\":9,\"title\":\"\"}");
        assertEquals("新消息", shadowOf(nm).getNotification(10009).tickerText.toString());
        message("{\"id\":7,\"type\":7,\"title\":\"App\",\"data\":\"{\\\"package\\\":\\\"a.b\\\",\\\"url\\\":\\\"http://apk.example/a.apk\\\"}\"}");
        // Type 7 has no content intent; its action is reached only through the button intent
        // replayed in pushTapFollowsType.
        assertNull(shadowOf(nm).getNotification(10007).contentIntent);
        message("{\"id\":4,\"type\":4,\"title\":\"x\"}");
        message("not json");
        // Neither the unknown type 4 nor the non-JSON text posts anything, so only ids 8, 9 and 7
        // remain: three notifications and three 4101 rows.
        assertNull(shadowOf(nm).getNotification(10004));
        assertEquals(3, shadowOf(nm).size());
        assertEquals(3, stats(4101).size());
    }

    // Tap routing: 7 downloads, 3 opens the rich page, 1 launches an installed app, else falls back to the URL.
    @Test
    public void pushTapFollowsType() throws Exception {
        // Installed before the message, so the tap finds the package and launches it instead of
        // opening the URL.
        install("com.example.game");
        message("{\"id\":1,\"type\":1,\"title\":\"t\",\"data\":\"{\\\"package\\\":\\\"com.example.game\\\",\\\"url\\\":\\\"http://u.example/1\\\"}\"}");
        tap(10001);
        assertEquals("com.example.game", nextActivity().getComponent().getPackageName());
        assertEquals(1, stats(4103).size());
        // Same type, but the named package is absent, so the tap falls back to the URL.
        message("{\"id\":2,\"type\":1,\"title\":\"t\",\"data\":\"{\\\"package\\\":\\\"com.example.none\\\",\\\"url\\\":\\\"http://u.example/2\\\"}\"}");
        tap(10002);
        assertEquals("http://u.example/2", nextActivity().getDataString());
        message("{\"id\":3,\"type\":3,\"title\":\"t\",\"data\":\"x\"}");
        tap(10003);
        // Type 3 opens index.html inside the app's "rich" files directory rather than anything
        // from data.
        assertEquals("file://" + app.getFileStreamPath("rich").getAbsolutePath() + "/index.html", nextActivity().getDataString());
        // For type 2, data is a bare URL rather than JSON.
        message("{\"id\":6,\"type\":2,\"title\":\"t\",\"data\":\"http://u.example/plain\"}");
        tap(10006);
        assertEquals("http://u.example/plain", nextActivity().getDataString());
        // type 7 carries its tap on the download button: the same "i" intent
        app.startService(CommonService.actionCommonServiceIntent(app, "i", null).putExtra("type", 7).putExtra("id", 7L)
                .putExtra("data", "{\"package\":\"a.b\",\"url\":\"http://apk.example/a.apk\"}"));
        runServices();
        Intent download = nextActivity();
        assertEquals(UpdateProgressDialog.class.getName(), download.getComponent().getClassName());
        assertEquals("http://apk.example/a.apk", download.getStringExtra("url"));
    }

    // A Huawei notification opened routes by its pushMsg type.
    @Test
    public void openedNotificationFollowsType() throws Exception {
        // pushMsg is an array of one-key objects: type first, then fields such as package, class,
        // url and id.
        opened("[{\"type\":2},{\"url\":\"http://o.example/2\"},{\"id\":3}]");
        Intent main = nextActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("http://o.example/2", main.getDataString());
        assertEquals(1, stats(4104).size());

        // The named class belongs to a package that is not installed, so the URL is opened
        // instead.
        opened("[{\"type\":1},{\"package\":\"com.example.none\"},{\"class\":\"x.Y\"},{\"url\":\"http://o.example/1\"}]");
        assertEquals("http://o.example/1", nextActivity().getDataString());
        install("com.example.game");
        // With the package installed, the exact class from pushMsg is launched; only this launch
        // records 4103.
        opened("[{\"type\":1},{\"package\":\"com.example.game\"},{\"class\":\"com.example.game.Main\"},{\"url\":\"http://o.example/1\"}]");
        assertEquals(new ComponentName("com.example.game", "com.example.game.Main"), nextActivity().getComponent());
        assertEquals(1, stats(4103).size());

        // Type 3 with a package opens the URL as an ACTION_VIEW restricted to that package.
        opened("[{\"type\":3},{\"package\":\"com.example.game\"},{\"url\":\"http://o.example/3\"}]");
        Intent view = nextActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("com.example.game", view.getPackage());

        push(new Intent(PushEventReceiver.ACTION_CLICK).putExtra("receiveType", 1).putExtra("pushMsg", "[{\"type\":2}]"));
        // Null here also shows that each earlier click started exactly one activity, all consumed
        // above.
        assertNull(nextActivity());
    }
}
