package com.ixvoro.browser.download;

import static com.ixvoro.browser.TestSupport.deleteDownloadedFiles;
import static com.ixvoro.browser.TestSupport.mountExternalStorage;
import static com.ixvoro.browser.TestSupport.network;
import static com.ixvoro.browser.download.DownloadsTest.HOST;
import static com.ixvoro.browser.download.DownloadsTest.fetch;
import static com.ixvoro.browser.download.DownloadsTest.read;
import static com.ixvoro.browser.download.DownloadsTest.waitFor;
import static com.ixvoro.browser.download.DownloadsTest.write;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Environment;

import com.ixvoro.browser.R;
import com.ixvoro.browser.StartApp;
import com.ixvoro.browser.TestSupport;
import com.ixvoro.browser.entity.InformationAdItem;
import com.ixvoro.browser.entity.InformationFlow;
import com.ixvoro.browser.entity.NetApplicationInfo;
import com.ixvoro.browser.net.MyHttpClient;
import com.ixvoro.browser.stubserver.StubServer;
import com.ixvoro.browser.ui.activities.DialogActivity;
import com.ixvoro.browser.ui.activities.DownloadPromptActivity;
import com.ixvoro.browser.utils.Constants;
import com.ixvoro.browser.utils.JavaScriptinterface;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/** App downloads through DownloadService, HttpDownloader, the widget provider rows and their notification. */
@RunWith(RobolectricTestRunner.class)
public class AppDownloadTest {
    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0);
        app = RuntimeEnvironment.getApplication();
        mountExternalStorage();
        network(ConnectivityManager.TYPE_WIFI);
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.waitFor(TestSupport::appThreadsDone);
        server.stop();
        deleteDownloadedFiles();
    }

    @Test
    public void launcherAppDownloadsThenInstalls() throws Exception {
        String url = HOST + "com.demo.app.apk";
        NetApplicationInfo info = new NetApplicationInfo();
        info.packName = "com.demo.app";
        info.apkUrl = url;
        info.updateState = 2;
        network(-1);
        DownloadUtil.getInstance().downloaApp(app, info);
        assertEquals(app.getString(R.string.net_unconnect), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        network(ConnectivityManager.TYPE_WIFI);
        DownloadUtil.getInstance().downloaApp(app, info);
        Intent prompt = shadowOf(app).getNextStartedActivity();
        DialogActivity dialog = Robolectric.buildActivity(DialogActivity.class, prompt).setup().get();
        dialog.findViewById(R.id.button1).performClick();
        assertTrue(dialog.isFinishing());
        runService();
        waitFor(() -> state(1, "com.demo.app") == DownloadTask.STATE_FINISH);

        File apk = new File(Constants.DOWNLOADPATH + "com.demo.app.apk");
        byte[] full = fetch(url);
        assertArrayEquals(full, read(apk));
        assertFalse(new File(apk.getPath() + ".tmp").exists());
        DownloadTask row = DownloadTask.getDownloadTask(app, 1, "com.demo.app");
        assertEquals(url, row.downloadUrl);
        assertEquals(full.length, row.taskSize);
        Notification n = notification(app.getString(R.string.download_notifi_complete) + "com.demo.app");

        // tapping the finished notification installs; so does the app card once the file is there
        Robolectric.buildService(DownloadService.class, shadowOf(n.contentIntent).getSavedIntent()).create().startCommand(0, 2);
        assertInstalls(apk);
        info.updateState = 3;
        DownloadUtil.getInstance().downloaApp(app, info);
        assertInstalls(apk);
    }

    @Test
    public void resumesPartialFileAndTakes416AsDone() throws Exception {
        // the widget's prompt: a partial .tmp is continued with a Range request (206)
        String url = HOST + "video.apk";
        byte[] full = fetch(url);
        File part = new File(Constants.DOWNLOADPATH + "com.demo.video.apk.tmp");
        write(part, new byte[5000]);
        Intent i = new Intent(app, DownloadPromptActivity.class).putExtra("pkg", "com.demo.video")
                .putExtra("apkUrl", url).putExtra("type", 5).putExtra("title", "Video");
        // no storage card: the prompt only says so and closes
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertTrue(Robolectric.buildActivity(DownloadPromptActivity.class, i).setup().get().isFinishing());
        StartApp.settle(0);
        assertEquals(app.getString(R.string.sdcard_unavailable), ShadowToast.getTextOfLatestToast());
        mountExternalStorage();
        Robolectric.buildActivity(DownloadPromptActivity.class, i).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartApp.settle(0);
        DownloadService video = runService();
        waitFor(() -> state(5, "com.demo.video") == DownloadTask.STATE_FINISH);
        byte[] got = read(new File(Constants.DOWNLOADPATH + "com.demo.video.apk"));
        assertArrayEquals(new byte[5000], Arrays.copyOf(got, 5000));
        assertArrayEquals(Arrays.copyOfRange(full, 5000, full.length), Arrays.copyOfRange(got, 5000, got.length));
        notification(app.getString(R.string.download_notifi_complete) + "Video");
        waitFor(() -> shadowOf(video).isStoppedBySelf());  // its queue pass is over: it takes no later task
        // once installed, the prompt's download starts the app and queues no download
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.demo.video";
        shadowOf(app.getPackageManager()).installPackage(installed);
        Robolectric.buildActivity(DownloadPromptActivity.class, i).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartApp.settle(0);
        assertNull(shadowOf(app).getNextStartedService());

        // an info-flow page script: offline only says so; a .tmp that is already whole gets 416 and is kept
        InformationFlow flow = new InformationFlow();
        flow.type = "3";
        InformationAdItem ad = new InformationAdItem();
        ad.packagename = "com.demo.flow";
        ad.itemurl = HOST + "flow.apk";
        flow.infoAdItem = new ArrayList<InformationAdItem>(Arrays.asList(ad));
        byte[] flowBytes = new byte[fetch(ad.itemurl).length];
        write(new File(Constants.DOWNLOADPATH + "com.demo.flow.apk.tmp"), flowBytes);
        network(-1);
        new JavaScriptinterface(app, flow).Down();
        assertEquals(app.getString(R.string.net_unconnect), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
        network(ConnectivityManager.TYPE_WIFI);
        new JavaScriptinterface(app, flow).Down();
        runService();
        waitFor(() -> state(3, "com.demo.flow") == DownloadTask.STATE_FINISH);
        assertArrayEquals(flowBytes, read(new File(Constants.DOWNLOADPATH + "com.demo.flow.apk")));
    }

    @Test
    public void refusedDownloadEndsPausedAndTapRetries() throws Exception {
        String bad = "http://api.example:8081/public/hot_news/widget.php?id=none";
        DownloadService.downloadUrl(app, 7, bad, "com.demo.bad", "Bad");
        DownloadService first = runService();
        waitFor(() -> state(7, "com.demo.bad") == DownloadTask.STATE_PAUSE);
        assertFalse(new File(Constants.DOWNLOADPATH + "com.demo.bad.apk").exists());
        Notification n = notification(app.getString(R.string.download_notifi_pause) + "Bad");
        waitFor(() -> shadowOf(first).isStoppedBySelf());
        DownloadService retry = Robolectric.buildService(DownloadService.class, shadowOf(n.contentIntent).getSavedIntent()).create().startCommand(0, 2).get();
        waitFor(() -> shadowOf(retry).isStoppedBySelf());
        assertEquals(DownloadTask.STATE_PAUSE, state(7, "com.demo.bad"));
    }

    @Test(timeout = 120000)
    public void downloaderRetriesIntoTheSameStreamAndStopsOnCancel() throws Exception {
        // the first write fails once: the next attempt goes on into the same stream from where it ends
        String url = HOST + "retry.apk";
        File file = new File(Constants.DOWNLOADPATH + "retry.apk");
        file.getParentFile().mkdirs();
        int[] writes = {0};
        OutputStream once = new FilterOutputStream(new FileOutputStream(file)) {
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                if (writes[0]++ == 0) {
                    throw new IOException("disk busy");
                }
                out.write(b, off, len);
            }
        };
        byte[] full = fetch(url);
        assertEquals(full.length, new HttpDownloader(new MyHttpClient(), new HttpGet(url)).download(once));
        assertArrayEquals(full, read(file));

        // a refused URL ends with its HTTP error once the retries are spent, rather than waiting for a connection
        try {
            new HttpDownloader(new MyHttpClient(), new HttpGet("http://api.example:8081/public/hot_news/widget.php?id=none"))
                    .download(new ByteArrayOutputStream());
            fail("not refused");
        } catch (DownloadException e) {
            assertEquals(404, e.getHttpStatus());
        }

        // a cancel while the body comes in ends the download: no other request is sent
        int[] requests = {0};
        MyHttpClient counting = new MyHttpClient() {
            @Override
            public HttpResponse executeHttpRequest(HttpRequestBase request) throws IOException {
                requests[0]++;
                return super.executeHttpRequest(request);
            }
        };
        HttpDownloader[] downloader = {new HttpDownloader(counting, new HttpGet(HOST + "cancel.apk"))};
        OutputStream cancelling = new ByteArrayOutputStream() {
            @Override
            public void write(byte[] b, int off, int len) {
                downloader[0].cancel();
            }
        };
        try {
            downloader[0].download(cancelling);
            fail("not cancelled");
        } catch (DownloadException e) {
            assertEquals(1, e.getCode());
        }
        assertEquals(1, requests[0]);
    }

    @Test
    public void installedTasksSortAfterTheOthers() {
        DownloadTask a = new DownloadTask(), b = new DownloadTask();
        a.isInstalled = b.isInstalled = true;
        DownloadTask.ComparatorImpl order = new DownloadTask.ComparatorImpl();
        assertEquals(0, order.compare(a, b));
        b.isInstalled = false;
        assertEquals(1, order.compare(a, b));
        assertEquals(-1, order.compare(b, a));
    }

    private DownloadService runService() {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 1).get();
    }

    private int state(int type, String pkg) {
        DownloadTask task = DownloadTask.getDownloadTask(app, type, pkg);
        return task == null ? 0 : task.state;
    }

    private Notification notification(String ticker) throws Exception {
        Notification[] found = new Notification[1];
        waitFor(() -> {
            android.app.NotificationManager nm = (android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            for (Notification n : shadowOf(nm).getAllNotifications()) {
                if (ticker.equals(String.valueOf(n.tickerText))) {
                    found[0] = n;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private void assertInstalls(File apk) {
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(apk.getPath(), install.getData().getPath());
    }
}
