/*
 * Robolectric tests of the update flow against StubServer. WelcomeActivity fetches update info
 * into SPUtil keys, and MainActivity reads them to show its download dialog. The manual
 * "CheckUpdate" preference leads through UpdateAlertDialog and UpdateProgressDialog to an install
 * intent. setUp marks the network as Wi-Fi and external storage as mounted, and tests switch these
 * off to reach the offline and no-storage branches. Network work runs off the main thread, so the
 * tests poll with settle until a value, toast or started activity appears.
 */
package com.ixvoro.browser.report;

import static com.ixvoro.browser.TestSupport.network;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvoro.browser.R;
import com.ixvoro.browser.StartApp;
import com.ixvoro.browser.TestSupport;
import com.ixvoro.browser.stubserver.StubServer;
import com.ixvoro.browser.ui.activities.MainActivity;
import com.ixvoro.browser.ui.activities.UpdateAlertDialog;
import com.ixvoro.browser.ui.activities.UpdateProgressDialog;
import com.ixvoro.browser.ui.activities.WelcomeActivity;
import com.ixvoro.browser.ui.activities.preferences.PreferencesActivity;
import com.ixvoro.browser.utils.Constants;
import com.ixvoro.browser.utils.SPUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0);
        app = RuntimeEnvironment.getApplication();
        network(ConnectivityManager.TYPE_WIFI);
        // The download paths write to external storage, so storage counts as mounted unless a test
        // removes it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.waitFor(TestSupport::appThreadsDone);
        server.stop();
    }

    /**
     * Polls up to 10 s for the next activity started by a; returns null if none starts.
     */
    private static Intent awaitStarted(Activity a) throws Exception {
        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            StartApp.settle(100);
            next = shadowOf(a).getNextStartedActivity();
        }
        return next;
    }

    /**
     * Depth-first search of a view tree for a TextView whose text equals text exactly; returns the
     * first match in child order, or null.
     */
    private static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        // For a view that is not a ViewGroup the condition fails at once, so leaves end the
        // recursion.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void updateInfoAtStartIsOfferedByMainActivity() throws Exception {
        SPUtil sp = SPUtil.getInstant(app);
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        // Waits on the description as the sign that the fetched update info has been stored, then
        // checks the other keys.
        for (int i = 0; i < 100 && sp.getString("UPDATE_description", "").isEmpty(); i++) StartApp.settle(100);
        assertEquals("发现新版本", sp.getString("UPDATE_TITLE", ""));
        assertEquals("1.1", sp.getString("UPDATE_ver_name", ""));
        assertEquals("2", sp.getString("UPDATE_ver_code", ""));
        String url = sp.getString("UPDATE_down_url", "");
        // Only the path is fixed; the host comes from the running server.
        assertTrue(url.endsWith("/download/browser-1.1.apk"));

        // setup shows the update dialog because the stored ver_code 2 is newer than the installed
        // one; the later case with "1" shows nothing.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(find(dialog.getWindow().getDecorView(), "发现新版本") != null);
        assertTrue(find(dialog.getWindow().getDecorView(), sp.getString("UPDATE_description", "-")) != null);
        // "确定" starts the browser download of down_url
        find(dialog.getWindow().getDecorView(), "确定").performClick();
        assertEquals(app.getString(R.string.Main_DownloadStartedMsg), ShadowToast.getTextOfLatestToast());
        // The download is saved in DOWNLOADPATH under the last segment of down_url and is written
        // in the background, so this polls until the file has content.
        File file = new File(Constants.DOWNLOADPATH, "browser-1.1.apk");
        for (int i = 0; i < 100 && file.length() == 0; i++) StartApp.settle(100);
        assertTrue(file.length() > 0);

        // a stored version not newer than the installed one shows nothing
        ShadowDialog.reset();
        sp.save("UPDATE_ver_code", "1");
        // showAlertDialog reads ver_code again each time, so the stored "1" now suppresses the
        // dialog.
        main.showAlertDialog();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void manualCheckOffersDownloadsAndInstallsTheUpdate() throws Exception {
        PreferencesActivity prefs = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        Preference check = prefs.findPreference("CheckUpdate");
        network(-1);
        // Calls the click listener directly; with no network, the check only shows the
        // net_unconnect toast.
        check.getOnPreferenceClickListener().onPreferenceClick(check);
        // Polls for any toast, because the result may be posted from another thread.
        for (int i = 0; i < 50 && ShadowToast.getLatestToast() == null; i++) StartApp.settle(100);
        assertEquals(app.getString(R.string.net_unconnect), ShadowToast.getTextOfLatestToast());

        network(ConnectivityManager.TYPE_WIFI);
        check.getOnPreferenceClickListener().onPreferenceClick(check);
        Intent offer = null;
        for (int i = 0; i < 100 && offer == null; i++) {
            StartApp.settle(100);
            // The offer is started through the application context, so it is read from the app's
            // shadow and not from the preferences activity.
            offer = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(UpdateAlertDialog.class.getName(), offer.getComponent().getClassName());
        Activity alert = Robolectric.buildActivity(UpdateAlertDialog.class, offer).setup().get();
        // The release notes shown come from the server's update response.
        assertTrue(((TextView) alert.findViewById(R.id.message)).getText().toString().startsWith("1. 首页卡片"));
        alert.findViewById(R.id.btn_ok).performClick();
        // OK shows the prompt_download toast and then starts UpdateProgressDialog.
        assertEquals(app.getString(R.string.prompt_download), ShadowToast.getTextOfLatestToast());
        Intent progress = null;
        for (int i = 0; i < 100 && progress == null; i++) {
            StartApp.settle(100);
            progress = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(UpdateProgressDialog.class.getName(), progress.getComponent().getClassName());

        // no storage card: the download is not started
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With storage removed, the progress dialog finishes at once and shows the lk_sdNoExist
        // toast without downloading.
        Activity dl = Robolectric.buildActivity(UpdateProgressDialog.class, progress).setup().get();
        assertTrue(dl.isFinishing());
        assertEquals(app.getString(R.string.lk_sdNoExist), ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // a download the server refuses closes the dialog with a message
        Intent refused = new Intent(progress).putExtra("url", "http://api.example:8081/public/hot_news/widget.php?id=none");
        Activity failed = Robolectric.buildActivity(UpdateProgressDialog.class, refused).setup().get();
        TestSupport.waitFor(failed::isFinishing);
        assertTrue(failed.isFinishing());
        // The error message is formatted with "" as its argument, so startsWith matches whatever
        // detail the real failure adds.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.Main_DownloadErrorMsg, "")));
        // Storage is mounted again and the original intent is used, so this run downloads and then
        // starts the installer.
        dl = Robolectric.buildActivity(UpdateProgressDialog.class, progress).setup().get();
        Intent install = awaitStarted(dl);
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The package is saved as browser.apk at the root of external storage, and the install
        // intent points at that file.
        File apk = new File(Environment.getExternalStorageDirectory(), "browser.apk");
        assertEquals(apk.getPath(), install.getData().getPath());
        assertTrue(apk.length() > 0);
    }
}
