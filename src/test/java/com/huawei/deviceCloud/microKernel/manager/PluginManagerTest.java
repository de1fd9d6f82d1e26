/*
 * Robolectric tests for PluginManager covering three things: installing the bundled plug-in,
 * loading plug-ins and checking for updates. setUp clears both manager singletons and builds a
 * manager over a framework that only records installed bundles. It also swaps in a downloader that
 * logs each request and succeeds at once, and reports a connected Wi-Fi network. Tests set up
 * state by writing the local plug-in record (record) or the update file the check reads (remote).
 * They then compare the events list, filled in call order by the notifier and downloader, against
 * an exact string.
 */
package com.huawei.deviceCloud.microKernel.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.huawei.deviceCloud.microKernel.PluginException;
import com.huawei.deviceCloud.microKernel.core.MicroKernelFramework;
import com.huawei.deviceCloud.microKernel.core.PluginBundle;
import com.huawei.deviceCloud.microKernel.manager.update.Downloader;
import com.huawei.deviceCloud.microKernel.manager.update.IDownloadListener;
import com.huawei.deviceCloud.microKernel.manager.update.IUpdateCallback;
import com.huawei.deviceCloud.microKernel.manager.update.IUpdateNotifier;
import com.huawei.deviceCloud.microKernel.manager.update.UpdateManager;
import com.huawei.deviceCloud.microKernel.manager.update.info.ComponentInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PluginManagerTest {
    private static final String PKG = "com.example.plugin";
    private Application app;
    private PluginManager manager;
    private final List<String> events = new ArrayList<String>();
    /**
     * Bundles handed to the framework's installPlugin, in order.
     */
    private final List<PluginBundle> installed = new ArrayList<PluginBundle>();

    /** What the plug-in host is told. */
    private final IUpdateNotifier notifier = new IUpdateNotifier() {
        public void startDownload(ComponentInfo info) {
            events.add("start " + info.getVersionCode());
        }

        // Accepts each offer at once through callback.update, so any download happens within the
        // same checkSinglePlugin call; downloaded is logged as passed.
        public void thereAreNewVersion(ComponentInfo info, IUpdateCallback callback, boolean downloaded) {
            events.add("new " + info.getVersionCode() + " " + downloaded);
            callback.update();
        }

        public void localIsRecent(ComponentInfo info) {
            events.add("recent " + info.getVersionCode());
        }

        public void downloadFinished(ComponentInfo info, boolean success) {
            events.add("finished " + success);
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // the manager singletons keep the files directory of the test that made them
        ReflectionHelpers.setStaticField(PluginManager.class, "instance", null);
        ReflectionHelpers.setStaticField(UpdateManager.class, "instance", null);
        // startPlugin does nothing, so loading only records the bundle.
        MicroKernelFramework framework = new MicroKernelFramework() {
            @Override
            public void installPlugin(PluginBundle bundle) throws PluginException {
                installed.add(bundle);
            }

            @Override
            public void startPlugin(PluginBundle bundle) {
            }
        };
        manager = PluginManager.getInstance(app, framework);
        // the update server: a download succeeds and is recorded
        manager.downloader = new Downloader() {
            @Override
            public void download(String url, String destPath, IDownloadListener listener) {
                events.add("get " + url + " " + destPath.substring(app.getFilesDir().getAbsolutePath().length()));
                listener.onDownloaded(destPath);
            }

            @Override
            public void cancel() {
                events.add("cancel");
            }
        };
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // updateRefusedOfflineOrOutsideFiles clears this network to drive the offline path.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    private File installedFile() {
        // Where init puts the current plug-in file under the files directory.
        return new File(app.getFilesDir(), PKG + "_microkernel/current/" + PKG + ".plugin");
    }

    /**
     * Bytes of the bundled sample.plugin asset, to compare with the installed copy.
     */
    private byte[] asset() throws Exception {
        InputStream in = app.getAssets().open("sample.plugin");
        byte[] bytes = new byte[in.available()];
        in.read(bytes);
        in.close();
        return bytes;
    }

    /**
     * Saves a local plug-in list holding only PKG at the given version, as if an earlier install
     * had recorded it.
     */
    private void record(int version) throws Exception {
        Map<String, ComponentInfo> list = new HashMap<String, ComponentInfo>();
        list.put(PKG, ComponentInfo.fromJsonObject(new org.json.JSONObject()
                .put("packageName", PKG).put("versionCode", version).put("downloadURL", "http://plugins.example/")));
        manager.updateManager.savePluginList(list);
    }

    private void remote(String json) throws Exception {
        // The update file that checkSinglePlugin reads for PKG, written under the update path.
        FileOutputStream out = new FileOutputStream(manager.updateManager.getUpdatePath() + PKG + ".json");
        out.write(json.getBytes("UTF-8"));
        out.close();
    }

    // Init: the bundled plug-in is copied and recorded; a failed update check stores no check time.
    @Test
    public void initInstallsBundledPlugin() throws Exception {
        manager.init();
        assertArrayEquals(asset(), Files.readAllBytes(installedFile().toPath()));
        // 2 is the version init records for the bundled plug-in.
        assertEquals(2, manager.updateManager.getPluginInfo(PKG).getVersionCode());
        // The check-time preference is still at its default of 0.
        assertEquals(0, app.getSharedPreferences("checkSdkTime", 0).getLong("checkSdkTime", 0));
    }

    // Init rules: a newer recorded version keeps its record but a missing file is restored; an older one is replaced.
    @Test
    public void initComparesRecordedVersion() throws Exception {
        // The update directory must exist before record can save into it.
        new File(manager.updateManager.getUpdatePath()).mkdirs();
        // A recorded 3 beats the bundled 2: the record stays at 3, but the missing file is still
        // copied from the asset.
        record(3);
        manager.init();
        assertTrue(installedFile().exists());
        assertEquals(3, manager.updateManager.getPluginInfo(PKG).getVersionCode());

        // A recorded 1 is older than the bundled 2, so init overwrites both the file and the
        // record.
        record(1);
        Files.write(installedFile().toPath(), "old".getBytes());
        manager.init();
        assertArrayEquals(asset(), Files.readAllBytes(installedFile().toPath()));
        assertEquals(2, manager.updateManager.getPluginInfo(PKG).getVersionCode());
    }

    // loadPlugin: the jar beside the installed plug-in is installed; an unknown package loads nothing;
    // the framework hears one listener however often plug-ins are loaded.
    @Test
    public void loadPluginInstallsItsJar() throws Exception {
        // Before init there is no record or file, so nothing reaches the framework.
        manager.loadPlugin(PKG);
        assertTrue(installed.isEmpty());
        manager.init();
        manager.loadPlugin(PKG);
        // The bundle's location is private, so it is read reflectively to get the jar path.
        Object location = ReflectionHelpers.getField(installed.get(0), "location");
        String jar = ReflectionHelpers.getField(location, "jarPath");
        assertEquals(new File(app.getFilesDir(), PKG + "_microkernel/current/" + PKG + ".jar").getAbsolutePath(), jar);
        // A further load; the framework's listener list must still hold exactly one entry.
        manager.loadPlugin(PKG);
        MicroKernelFramework framework = ReflectionHelpers.getField(manager, "framework");
        assertEquals(1, ((List<?>) ReflectionHelpers.getField(framework.getPluginContext(), "listeners")).size());
    }

    // checkSinglePlugin: a newer remote version is offered and downloaded; an older or broken one is dropped.
    @Test
    public void checkSinglePluginOffersNewerVersion() throws Exception {
        manager.init();
        File json = new File(manager.updateManager.getUpdatePath() + PKG + ".json");
        // Remote version 5 is newer than the installed 2.
        remote("{\"packageName\":\"" + PKG + "\",\"versionCode\":5,\"downloadURL\":\"http://plugins.example/\"}");
        manager.checkSinglePlugin(PKG, app, notifier);
        // Expected order: the offer, the download start, a fetch of downloadURL plus PKG.plugin
        // into the current directory, then success. The record then moves to 5 and the update file
        // is removed.
        assertEquals("[new 5 true, start 5, get http://plugins.example/" + PKG + ".plugin /" + PKG + "_microkernel/current/"
                + PKG + ".plugin, finished true]", events.toString());
        assertEquals(5, manager.updateManager.getPluginInfo(PKG).getVersionCode());
        assertFalse(json.exists());

        events.clear();
        // Remote 4 is older than the installed 5, and unparseable JSON is handled the same way:
        // each reports the local version as recent, and the file is removed.
        remote("{\"packageName\":\"" + PKG + "\",\"versionCode\":4}");
        manager.checkSinglePlugin(PKG, app, notifier);
        remote("not json");
        manager.checkSinglePlugin(PKG, app, notifier);
        assertEquals("[recent 5, recent 5]", events.toString());
        assertFalse(json.exists());

        events.clear();
        // No update file and no local record: no event.
        manager.checkSinglePlugin("com.example.unknown", app, notifier);
        // an update file for a package with no local record offers nothing
        Files.write(new File(manager.updateManager.getUpdatePath() + "com.example.unknown.json").toPath(),
                "{\"packageName\":\"com.example.unknown\",\"versionCode\":1}".getBytes("UTF-8"));
        manager.checkSinglePlugin("com.example.unknown", app, notifier);
        // Only cancel appears, so neither check of the unknown package notified anything.
        manager.cancelDownload();
        assertEquals("[cancel]", events.toString());
    }

    // Update refused: offline the download is not started; a package path leaving filesDir is never fetched.
    @Test
    public void updateRefusedOfflineOrOutsideFiles() throws Exception {
        manager.init();
        // Parent-directory steps in the package name: the events show only the offer, with
        // downloaded false, and no download start or get.
        remote("{\"packageName\":\"../../x\",\"versionCode\":9}");
        manager.checkSinglePlugin(PKG, app, notifier);
        assertEquals("[new 9 false]", events.toString());

        events.clear();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the accepted offer ends in a failed finish with no start or get.
        shadowOf(cm).setActiveNetworkInfo(null);
        remote("{\"packageName\":\"" + PKG + "\",\"versionCode\":6}");
        manager.checkSinglePlugin(PKG, app, notifier);
        assertEquals("[new 6 true, finished false]", events.toString());
    }
}
