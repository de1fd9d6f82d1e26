/*
 * Checks that the settings screens write preferences the rest of the app acts on. User agent and
 * JavaScript changes reach MainActivity's WebView at once, clear-cache-on-exit is read at exit,
 * hide-title-bars by BookmarksHistoryActivity, and the bars duration by the landscape toolbar
 * timer. It also covers the exit paths: double back, the exit menu item and the home key, each of
 * which uploads statistics. Each test gets a freshly set-up MainActivity. tearDown empties
 * Controller's download and notification lists, because the Controller singleton would otherwise
 * carry items into the next test's exit.
 */
package com.ixvoro.browser.settings;

import static com.ixvoro.browser.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixvoro.browser.R;
import com.ixvoro.browser.StartApp;
import com.ixvoro.browser.TestSupport;
import com.ixvoro.browser.controllers.Controller;
import com.ixvoro.browser.model.items.DownloadItem;
import com.ixvoro.browser.stubserver.StubServer;
import com.ixvoro.browser.ui.activities.BookmarksHistoryActivity;
import com.ixvoro.browser.ui.activities.MainActivity;
import com.ixvoro.browser.ui.activities.preferences.CustomHomePreferencesActivity;
import com.ixvoro.browser.ui.activities.preferences.GeneralBarsDurationDialog;
import com.ixvoro.browser.ui.activities.preferences.PreferencesActivity;
import com.ixvoro.browser.utils.Constants;
import com.ixvoro.browser.utils.SPUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The settings screen, custom home preferences, bars duration, exit and the Home key. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Path fragment used to count statistics uploads caused by exit or the home key.
     */
    private static final String UPLOAD = "/statistics/upload.json";
    private StubServer server;
    private MainActivity main;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        prefs = PreferenceManager.getDefaultSharedPreferences(main);
        // Lets the work MainActivity starts at setup settle before a test begins.
        StartApp.settle(200);
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.waitFor(TestSupport::appThreadsDone);
        // Clears the singleton's lists, so a download or notification id added here cannot be
        // saved or cancelled by a later test's exit.
        Controller.getInstance().getDownloadList().clear();
        Controller.getInstance().getNitisList().clear();
        server.stop();
    }

    private void menu(int item) {
        // Opens the quick menu first, because the menu items are clicked only after it is open.
        main.findViewById(R.id.QuickBtn).performClick();
        main.findViewById(item).performClick();
    }

    /** Taps the row of the preference key on the screen, as a user does. */
    private static void tap(PreferenceActivity screen, String key) {
        // Matches the adapter item to the preference by identity and clicks that position, as a
        // user would.
        Preference p = screen.findPreference(key);
        ListView list = screen.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == p) {
                list.performItemClick(null, i, 0);
                return;
            }
        }
        // Reaching here means the key is not a row on this screen.
        fail("no row " + key);
    }

    @Test
    public void settingsScreenWritesPrefsThatExitAndUserAgentReaders() throws Exception {
        menu(R.id.tv_menu_setting);
        // The settings menu item starts PreferencesActivity, and the screen is built from that
        // same intent.
        Intent next = shadowOf(main).getNextStartedActivity();
        PreferencesActivity screen = Robolectric.buildActivity(PreferencesActivity.class, next).setup().get();

        // the bars-duration row starts its dialog; the custom-home row its screen
        tap(screen, "GeneralBarsDuration");
        assertEquals(GeneralBarsDurationDialog.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        tap(screen, "GeneralCustomHome");
        assertEquals(CustomHomePreferencesActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // user agent dialog: desktop, then custom text left empty
        tap(screen, "BrowserUserAgent");
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Spinner) d.findViewById(R.id.BaseSpinnerCustomPreferenceSpinner)).setSelection(1);
        StartApp.settle(50);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartApp.settle(50);
        assertEquals(Constants.USER_AGENT_DESKTOP, prefs.getString("BrowserUserAgent", null));
        // every change is applied to MainActivity's pages at once
        assertEquals(Constants.USER_AGENT_DESKTOP, main.getWebView().getSettings().getUserAgentString());
        tap(screen, "BrowserEnableJavascript");
        // JavaScript starts enabled, so the first tap turns it off.
        assertFalse(main.getWebView().getSettings().getJavaScriptEnabled());
        // also to the page that a navigation put into the tab
        main.navigateToUrl("http://news.example.com/js");
        tap(screen, "BrowserEnableJavascript");
        assertTrue(main.getWebView().getSettings().getJavaScriptEnabled());

        // clear cache on exit: the checkbox writes the pref that exit reads
        tap(screen, "PrivacyClearCacheOnExit");
        assertTrue(prefs.getBoolean("PrivacyClearCacheOnExit", false));
        main.navigateToUrl("http://news.example.com/a");
        // Exit reads PrivacyClearCacheOnExit, clears the WebView cache, finishes the activity and
        // uploads statistics.
        menu(R.id.tv_menu_exit);
        assertTrue(shadowOf(main.getWebView()).wasClearCacheCalled());
        assertTrue(main.isFinishing());
        waitFor(() -> !StubServer.bodies(UPLOAD).isEmpty());
    }

    @Test
    public void aClosedSettingsScreenAppliesNoLaterChange() throws Exception {
        // The screen goes through its whole lifecycle to destroy before the preference changes.
        Robolectric.buildActivity(PreferencesActivity.class).setup().pause().stop().destroy();
        prefs.edit().putBoolean("BrowserEnableJavascript", false).commit();
        // JavaScript stays enabled, so a destroyed screen no longer passes changes to the WebView.
        assertTrue(main.getWebView().getSettings().getJavaScriptEnabled());
    }

    @Test
    public void exitUploadsStatsSavesDownloadsAndCancelsNotificationsWithoutClearingCache() throws Exception {
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(7, new Notification.Builder(main).setSmallIcon(R.drawable.lk_download_icon).build());
        // The notification id is tracked as the string "7", and exit cancels the notifications
        // listed here.
        Controller.getInstance().getNitisList().add("7");
        DownloadItem item = new DownloadItem("a.apk");
        // An unfinished download item with a URL, which exit should store in the
        // unfinished-download table.
        item.setmUrl("http://dl.example.com/a.apk");
        Controller.getInstance().getDownloadList().add(item);

        // back on the home tab: the first press only warns, the second exits
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // The first back press on the home tab only warns.
        assertFalse(main.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());

        // The clear-cache preference was never set in this test, so exit leaves the cache alone.
        assertFalse(shadowOf(main.getWebView()).wasClearCacheCalled());
        assertNull(shadowOf(nm).getNotification(7));
        Cursor c = main.getContentResolver().query(Constants.UNFINISH_DOWNLOAD_URI, new String[] {"url", "filename"},
                null, null, null);
        assertTrue(c.moveToFirst());
        // The saved row holds the item's URL and file name.
        assertEquals("http://dl.example.com/a.apk a.apk", c.getString(0) + " " + c.getString(1));
        c.close();
        waitFor(() -> !StubServer.bodies(UPLOAD).isEmpty());
        // Exactly one upload, so exit sends statistics only once.
        assertEquals(1, StubServer.bodies(UPLOAD).size());
    }

    @Test
    public void homeKeyButNotOtherSystemDialogReasonsUploadsStats() throws Exception {
        Intent home = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey");
        // The "recentapps" broadcast goes first; the single upload counted afterwards has to come
        // from the home key.
        main.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "recentapps"));
        main.sendBroadcast(home);
        waitFor(() -> !StubServer.bodies(UPLOAD).isEmpty());
        // The extra 300 ms gives a stray second upload time to arrive before the count is checked.
        StartApp.settle(300);
        assertEquals(1, StubServer.bodies(UPLOAD).size());
        // The home key uploads but does not finish MainActivity.
        assertFalse(main.isFinishing());
    }

    @Test
    public void hideTitleBarsAsksForRestartAndCancelRevertsIt() throws Exception {
        CustomHomePreferencesActivity screen = Robolectric.buildActivity(CustomHomePreferencesActivity.class).setup().get();
        CheckBoxPreference box = (CheckBoxPreference) screen.findPreference("GeneralHideTitleBars");
        // Checking the box stores true right away and opens a restart prompt, whose text is
        // compared exactly below.
        tap(screen, "GeneralHideTitleBars");
        assertTrue(prefs.getBoolean("GeneralHideTitleBars", false));
        assertEquals("需要重启浏览器才能生效，是否立即重启？",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.content)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancel).performClick(); // OK would System.exit
        // Cancel unchecks the box and writes false back to the preference.
        assertFalse(box.isChecked());
        assertFalse(prefs.getBoolean("GeneralHideTitleBars", true));

        // the value is read by the bookmarks screen: with it set, no title bar
        assertFalse(Robolectric.buildActivity(BookmarksHistoryActivity.class).setup().get().getWindow()
                .hasFeature(Window.FEATURE_NO_TITLE));
        // With the value set, a newly built BookmarksHistoryActivity requests FEATURE_NO_TITLE.
        prefs.edit().putBoolean("GeneralHideTitleBars", true).commit();
        assertTrue(Robolectric.buildActivity(BookmarksHistoryActivity.class).setup().get().getWindow()
                .hasFeature(Window.FEATURE_NO_TITLE));
    }

    @Test
    @Config(qualifiers = "land")
    public void barsDurationDialogWritesTheDelayTheToolbarTimerUses() throws Exception {
        GeneralBarsDurationDialog dialog = Robolectric.buildActivity(GeneralBarsDurationDialog.class).setup().get();
        ListView list = (ListView) dialog.findViewById(R.id.list);
        // Row 1 is the 6-second entry, and it is checked because nothing is stored yet and the
        // default is 6000.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("6秒", ((TextView) row.findViewById(R.id.txt)).getText().toString());
        assertTrue(((RadioButton) row.findViewById(R.id.check)).isChecked()); // default 6000
        // Picking row 0 stores "3000" as a string and closes the dialog.
        list.performItemClick(null, 0, 0);
        assertTrue(dialog.isFinishing());
        assertEquals("3000", SPUtil.getInstant(dialog).get("GeneralBarsDuration", "6000"));

        // landscape: loading a page hides the bars; the menu button shows them; the timer hides them again
        main.navigateToUrl("http://news.example.com/a");
        View open = main.findViewById(R.id.openMenuBtn);
        View top = main.findViewById(R.id.BarLayout);
        View bottom = main.findViewById(R.id.BottomBarLayout);
        // In landscape, loading a page hides the top bar at once, while the bottom bar is hidden
        // later, which is why it is awaited.
        assertEquals(View.GONE, top.getVisibility());
        waitFor(() -> bottom.getVisibility() == View.GONE);
        assertEquals(View.GONE, bottom.getVisibility());
        // The menu button brings both bars back and hides itself.
        open.performClick();
        assertEquals(View.GONE, open.getVisibility());
        assertEquals(View.VISIBLE, top.getVisibility());
        assertEquals(View.VISIBLE, bottom.getVisibility());
        long start = System.currentTimeMillis();
        waitFor(() -> open.getVisibility() == View.VISIBLE && bottom.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, open.getVisibility());
        assertEquals(View.GONE, bottom.getVisibility());
        // The bars hide again within 6000 ms, before the old default would fire, so the timer used
        // the stored 3000 ms delay.
        assertTrue(System.currentTimeMillis() - start < 6000);
    }
}
