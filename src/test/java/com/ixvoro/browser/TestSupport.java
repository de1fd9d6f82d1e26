package com.ixvoro.browser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.ixvoro.browser.providers.StatisticsWrapper;
import com.ixvoro.browser.utils.Constants;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

/** Helpers the test classes share. */
public final class TestSupport {

    /** The app's packages, and the stand-in's and libraries' that run its callbacks on their own threads. */
    private static final Pattern APP_CODE = Pattern.compile("com\\.ixvoro\\.browser\\.(?!stubserver\\.)|com\\.dalrarel\\."
            + "|com\\.lidroid\\.|com\\.androidquery\\.|com\\.nostra13\\.|android\\.os\\.AsyncTask");

    private TestSupport() {
    }

    /** The close guards of the databases and cursor windows left open: each keeps one in this live set. */
    public static Set<?> openCloseGuards() {
        return ReflectionHelpers.getStaticField(ShadowCloseGuard.class, "openCloseGuards");
    }

    /** Sets the active network: a connected one of the type (subtype 0), or none when type is -1. */
    public static void network(int type) {
        network(type, 0);
    }

    /** Sets the active network: a connected one of the type and subtype, or none when type is -1. */
    public static void network(int type, int subtype) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED));
    }

    /** Settles (StartApp.settle) in 100 ms steps, at most 100 of them, until the condition holds; never fails. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        settleUntil(condition, 100, 100);
    }

    /** Settles (StartApp.settle) in 50 ms steps, at most 200 of them, until the condition holds; never fails. */
    public static void until(Callable<Boolean> condition) throws Exception {
        settleUntil(condition, 200, 50);
    }

    /**
     * No other thread runs the app's code (or the stand-ins' and libraries' that call back into it): the work a
     * test set off is over, so none of it posts to the main looper or touches the app after the test ends.
     */
    public static boolean appThreadsDone() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (thread.getKey() != Thread.currentThread() && APP_CODE.matcher(frame.getClassName()).lookingAt()) {
                    return false;
                }
            }
        }
        return true;
    }

    private static void settleUntil(Callable<Boolean> condition, int steps, long millis) throws Exception {
        for (int i = 0; i < steps && !condition.call(); i++) {
            StartApp.settle(millis);
        }
    }

    /** The data column of the statistics rows with the action, as the provider returns them. */
    public static List<String> stats(int action) {
        List<String> rows = new ArrayList<String>();
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(StatisticsWrapper.CONTENT_URI,
                new String[] {"data"}, "action=?", new String[] {String.valueOf(action)}, null);
        while (c.moveToNext()) {
            rows.add(c.getString(0));
        }
        c.close();
        return rows;
    }

    /** Runs a started service as the system would. */
    public static <T extends Service> void runService(Class<T> type, Intent intent) {
        Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    /** External storage mounted, its root kept where Constants.DOWNLOADPATH was fixed when Constants loaded. */
    public static void mountExternalStorage() {
        ShadowEnvironment.setExternalStorageDirectory(Constants.root.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Deletes the files in Constants.DOWNLOADPATH. */
    public static void deleteDownloadedFiles() {
        File[] files = new File(Constants.DOWNLOADPATH).listFiles();
        for (File f : files == null ? new File[0] : files) {
            f.delete();
        }
    }
}
