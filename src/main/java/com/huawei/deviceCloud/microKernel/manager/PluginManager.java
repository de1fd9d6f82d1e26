/*
 * Manages microkernel plugins on the device through a lazily created singleton. init copies
 * bundled .plugin files from assets into per-package folders under the app's files directory,
 * merges their versions into the stored plugin list, and, at most once per check interval, asks
 * UpdateManager for updates. loadPlugin builds a PluginBundle from a plugin's recorded path and
 * installs and starts it in the MicroKernelFramework, registering a FrameworkListener on first
 * use. checkSinglePlugin compares a per-package JSON descriptor with the local info and reports
 * the outcome to an IUpdateNotifier, while downloadPlugin and cancelDownload drive the shared
 * Downloader.
 */
package com.huawei.deviceCloud.microKernel.manager;

import android.content.Context;
import android.content.res.AssetManager;

import com.huawei.deviceCloud.microKernel.PluginException;
import com.huawei.deviceCloud.microKernel.config.Configuration;
import com.huawei.deviceCloud.microKernel.core.MicroKernelFramework;
import com.huawei.deviceCloud.microKernel.core.PluginBundle;
import com.huawei.deviceCloud.microKernel.core.plugin.PluginLocation;
import com.huawei.deviceCloud.microKernel.manager.update.Downloader;
import com.huawei.deviceCloud.microKernel.manager.update.IUpdateNotifier;
import com.huawei.deviceCloud.microKernel.manager.update.UpdateManager;
import com.huawei.deviceCloud.microKernel.manager.update.info.ComponentInfo;
import com.huawei.deviceCloud.microKernel.util.EXLogger;
import com.huawei.deviceCloud.microKernel.util.FileUtil;
import com.huawei.deviceCloud.microKernel.util.JsonUtil;
import com.huawei.deviceCloud.microKernel.util.PreferencesUtil;
import com.huawei.deviceCloud.microKernel.util.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * 加载本地原有的插件
 */
public final class PluginManager {
    static final EXLogger logger = EXLogger.getInstance();
    /**
     * Created once under lock by getInstance; later calls return it whatever context and framework
     * they pass.
     */
    private static PluginManager instance = null;
    private static Object lock = new Object();
    /**
     * Absolute path of the app's private files directory; ComponentInfo file paths are appended to
     * it directly, without a separator.
     */
    protected String filesDir = null;
    UpdateManager updateManager = null;
    Downloader downloader = null;
    private Context context = null;
    private MicroKernelFramework framework = null;
    /**
     * Registered with the framework's plugin context on the first loadPlugin call that finds
     * plugin information, then reused.
     */
    private FrameworkListener frameworkListener = null;

    /**
     * Captures the files directory and the UpdateManager and Downloader singletons once; ctx must
     * be non-null because getFilesDir is called on it here.
     */
    private PluginManager(final Context ctx,
                          final MicroKernelFramework fw) {
        context = ctx;
        framework = fw;
        filesDir = ctx.getFilesDir().getAbsolutePath();
        updateManager = UpdateManager
                .getInstance(context);
        downloader = Downloader
                .getInstance(context);
    }

    /**
     * 获取插件管理器的单列。
     * 第一次获取管理器，需要传入Context和MicroKernelFramework的实例，以后获取这个管理器，可以传入null值。
     * @param ctx Context
     * @param fw MicroKernelFramework
     * @return PluginManager
     */
    public static PluginManager getInstance(final Context ctx, MicroKernelFramework fw) {
        // Only the first call's ctx and fw are used; if that first call passes a null ctx,
        // construction throws from ctx.getFilesDir().
        synchronized (lock) {
            if (instance == null) {
                instance = new PluginManager(ctx, fw);
            }
            return instance;
        }
    }

    /**
     * 开始下载插件
     * @param manager PluginManager
     * @param info ComponentInfo
     * @param file File
     * @param notifier IUpdateNotifier
     */
    static void downloadPlugin(final PluginManager manager, final ComponentInfo info,
                               final File file, final IUpdateNotifier notifier) {
        // Example: filesDir /data/app/files plus file path /p/a.plugin gives
        // /data/app/files/p/a.plugin, which passes; a path whose ../ segments resolve above
        // filesDir is rejected before the notifier is told or anything is downloaded.
        String destPath = manager.filesDir + info.getFilePath();
        if (!isInsideDir(manager.filesDir, destPath)) {
            logger.e("Plugin file path is outside of ", manager.filesDir, ", ", destPath);
            return;
        }
        PluginDownloadListener listener =
                new PluginDownloadListener(manager, notifier, info, file);
        // The notifier hears of the start before the request is handed to the downloader; the URL
        // is the download base plus package name plus .plugin, and the file is written to
        // destPath.
        notifier.startDownload(info);
        manager.downloader.download(info.getDownloadURL() + info.getPackageName() + ".plugin",
                destPath, listener);
    }

    /**
     * 判断路径是否位于指定目录之内
     * @param base String
     * @param path String
     * @return boolean
     */
    private static boolean isInsideDir(final String base, final String path) {
        try {
            // Canonical paths resolve .. segments and symbolic links, so the prefix test compares
            // real locations.
            String basePath = new File(base).getCanonicalPath();
            String targetPath = new File(path).getCanonicalPath();
            // The trailing separator makes a sibling such as /data/files2 fail against base
            // /data/files, and it also rejects a path equal to the base itself.
            return targetPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            logger.e("Fail to resolve path ", path, e);
            // A path that cannot be resolved counts as outside the directory.
            return false;
        }
    }

    /**
     * 从assets中复制插件文件
     * @param am AssetManager
     * @param destPath String
     * @param srcPath String
     * @return boolean
     */
    private static boolean copyPlugin(final AssetManager am,
                                      final String destPath, final String srcPath) {
        // Returns true only if the asset opened and copied without an IOException; the stream is
        // closed in finally either way, and init does not use the returned value.
        InputStream input = null;
        try {
            logger.d("copyPlugin, from ", srcPath, " to ", destPath);
            input = am.open(srcPath);
            FileUtil.copyFile(input, destPath);
            return true;
        } catch (IOException e) {
            logger.e("Fail to copy ", srcPath, " to ", destPath, e);
            return false;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    logger.e("Fail to close input stream of assets", e);
                }
            }
        }
    }

    /**
     * 空方法
     */
    public static void doNothing() {
        // EMPTY
    }

    /**
     * 首次安装时，需要copy插件文件。
     * @throws PluginException PluginException
     */
    public final void init() throws PluginException {
        // get plugin information from assets
        AssetManager am = context.getAssets();
        // Starts empty so the loop can still fill it when assets have no pluginList.json; when
        // that file parses, its map replaces this one and bundled .plugin files are added to it.
        Map<String, ComponentInfo> assetMap = new HashMap<String, ComponentInfo>();
        Map<String, ComponentInfo> hostMap;
        try {
            // Lists only the assets root; nested asset folders are not searched.
            String[] files = am.list("");
            try {
                assetMap =
                        UpdateManager.parsePluginList(context.getAssets().open("pluginList.json"));
            } catch (Exception e) {
                logger.i("There are no ", "pluginList.json", " in assets");
            }

            for (String file : files) {
                int index = file.lastIndexOf(".plugin");
                // Accepts names ending exactly in .plugin (7 characters): for a.plugin,
                // lastIndexOf is 1 and length minus 7 is 1, so it matches; a.plugin.bak has index
                // 1 but 12 - 7 = 5, so it is skipped.
                if (index >= 0 && index == file.length() - 7) {
                    logger.d("Parse information from plugin:  ", file);
                    Map<String, String> manifestInfo =
                            Utils.getManifest(am.open(file));
                    ComponentInfo component = ComponentInfo.fromManifest(manifestInfo);
                    if (component != null) {
                        logger.d(manifestInfo);
                        // Keyed by the asset file name, which copyPlugin later uses as the source
                        // path.
                        assetMap.put(file, component);
                    } else {
                        logger.w("Invalid MANIFEST.MF file in plugin ", file);
                    }
                } else {
                    logger.d("File ", file, " is not a plugin file");
                }
            }

            // check if info file for plugins exists or not
            String sub = updateManager.getUpdatePath();
            String pluginName = "pluginList.json";
            String fileName =  sub + pluginName;
            logger.i("Load plugin list from ", fileName);
            boolean isFileExist  = new File(fileName).exists();
            // When no stored plugin list exists, the update directory is created with a single
            // mkdir; if that fails, init returns without copying any plugin or checking updates.
            if (!isFileExist) {
                String dirName = updateManager.getUpdatePath();
                File fileDir = new File(dirName);
                logger.d("Make directory ", dirName);
                boolean isFileExists  = fileDir.exists();
                if (!isFileExists && !fileDir.mkdir()) {
                    logger.e("Fail to make directory ", dirName);
                    return;
                }
            }
            // Versions recorded on the device, keyed by package name; the same map is later passed
            // to checkUpdate.
            hostMap = updateManager.loadPluginList();
            boolean needUpdate = false;
            Iterator<Map.Entry<String, ComponentInfo>> it = assetMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, ComponentInfo> entry = it.next();
                ComponentInfo info = entry.getValue();
                // Each plugin lives in <filesDir>/<package>_microkernel/current/; the two levels
                // are created one mkdir at a time, and a failure skips only that plugin.
                String path = filesDir + File.separator +
                        info.getPackageName() + "_microkernel";
                String currentFilePath = path + "/current/";
                logger.d("Init one plugin, name=", info.getPackageName(),
                        ",versionCode=", info.getVersionCode());
                File currentFile = new File(currentFilePath);
                boolean isCurrentFileExists  = currentFile.exists();
                if (!isCurrentFileExists) {
                    File pluginParent = new File(path);
                    isCurrentFileExists  = pluginParent.exists();
                    if (!isCurrentFileExists) {
                        if (pluginParent.mkdir()) {
                            logger.d("pluginParent mkdir success!");
                        } else {
                            logger.e("Fail to make dir ", pluginParent.getAbsolutePath());
                            continue;
                        }
                    }
                    if (currentFile.mkdir()) {
                        logger.d("currentFile mkdir success!");
                    } else {
                        logger.e("Fail to make dir ", currentFile.getAbsolutePath());
                        continue;
                    }
                }

                String destPath = currentFilePath + info.getPackageName() + ".plugin";
                ComponentInfo hostInfo = hostMap.get(info.getPackageName());
                boolean isHostInfo = hostInfo == null;
                String name = entry.getKey();
                // Copy when the device has no record of the package or the bundled versionCode is
                // higher: recorded 3 against bundled 4 copies and records 4, while recorded 4
                // against bundled 4 copies only if the file is missing.
                if (isHostInfo || hostInfo.getVersionCode() < info.getVersionCode()) {
                    logger.i("Copy plugin file ", name,
                            ", new version = ", info.getVersionCode(),
                            ",old version=",
                            hostInfo == null ? "null" : hostInfo.getVersionCode());
                    hostMap.put(info.getPackageName(), info);
                    // Marks that hostMap changed, so the list is saved once after the loop rather
                    // than per plugin.
                    needUpdate = true;
                    copyPlugin(am, destPath, name);
                } else {
                    logger.i("Check whether ", destPath, " exists or not");
                    boolean isPluginNotExists = !new File(destPath).exists();
                    if (isPluginNotExists) {
                        logger.i(destPath, " not exists");
                        copyPlugin(am, destPath, name);
                    }
                }

            }
            if (needUpdate) {
                updateManager.savePluginList(hostMap);
            }
        } catch (IOException e) {
            // An IOException while listing or opening assets ends init here, before the update
            // check.
            logger.e("Fail to compare ", updateManager.getUpdatePath(), "pluginList.json", " and assets", e);
            return;
        }

        // check update
        PreferencesUtil prf = new PreferencesUtil(context, "checkSdkTime", 0);
        long checkTime = (new Date()).getTime();
        // Milliseconds since the last successful check stored under checkSdkTime; the check runs
        // only when this reaches Configuration.getCheckInterval and a network is available.
        long interval = checkTime - prf.getLong("checkSdkTime");
        long checkInterval = Configuration.getCheckInterval();
        logger.d("Manager.init:Check update, Interval = ",
                interval, ", check interval=", checkInterval);
        if (interval < checkInterval) {
            logger.i("Interval ", interval, " < ",
                    checkInterval, ",needn't check");
            return;
        } else {
            if (!Utils.isNetworkAvailable(context)) {
                logger.i("Network is not abailable");
                return;
            }
        }
        try {
            int ret = updateManager.checkUpdate(hostMap);
            logger.d("checkUpdate returns ", ret);
            // The time is stored only when checkUpdate returns 0, so any other result leaves the
            // old time and the next init passes the interval test again.
            if (ret == 0) {
                prf.putLong("checkSdkTime", checkTime);
            }
        } catch (Exception e) {
            logger.e("Fail to check plugin update info", e);
            // An exception from checkUpdate is rethrown as PluginException, the only failure init
            // reports to its caller; earlier failures just return.
            throw new PluginException("Fail to check plugin update info");
        }
    }

    /**
     * 根据插件的名称，加载插件。
     * @param pluginPackage String
     */
    public final void loadPlugin(final String pluginPackage) {
        // Plugin info comes from UpdateManager's records; an unknown package is logged and nothing
        // is loaded.
        ComponentInfo info = updateManager.getPluginInfo(pluginPackage);
        if (info == null) {
            logger.e("Fail to load plugin information,", pluginPackage);
            return;
        }
        // The listener is registered once, by the first load that finds the plugin information.
        if (frameworkListener == null) {
            frameworkListener = new FrameworkListener(this);
            framework.getPluginContext().addFrameworkListener(frameworkListener);
        }
        String filePath = filesDir + info.getFilePath();
        // The recorded .plugin path is given a .jar extension, and that jar path plus the
        // per-package current directory form the PluginLocation.
        filePath = FileUtil.changeExtensionName(filePath, "jar");
        logger.d(filePath);
        String currentPath = filesDir + File.separator
                + info.getPackageName() + "_microkernel"
                + "/current/";
        // Both paths must resolve under filesDir; otherwise nothing is installed.
        if (!isInsideDir(filesDir, filePath) || !isInsideDir(filesDir, currentPath)) {
            logger.e("Plugin path is outside of ", filesDir, ", ", pluginPackage);
            return;
        }
        PluginLocation pluginPaths =
                new PluginLocation(filePath, currentPath);
        try {
            PluginBundle pluginImpl =
                    new PluginBundle(framework, pluginPaths);
            // Install comes before start; an exception from either, or from building the bundle,
            // is logged and swallowed, and the listener registered above stays in place.
            framework.installPlugin(pluginImpl);
            framework.startPlugin(pluginImpl);
        } catch (Exception e) {
            logger.e("Fail to load plugin ", pluginPackage, e);
        }
    }

    /**
     * 检查单个插件的更新情况。
     * @param pluginPackage String
     * @param ctx Context
     * @param notifier IUpdateNotifier
     */
    public final void checkSinglePlugin(final String pluginPackage,
                                        final Context ctx,
                                        final IUpdateNotifier notifier) {
        // The per-package descriptor is looked up at updatePath + package + .json, for example
        // <updatePath>com.x.json.
        String jsonJustForUpdateSingle = updateManager.getUpdatePath() + pluginPackage + ".json";
        File jsonFileForSingleUpdate = null;
        ComponentInfo info = updateManager.getPluginInfo(pluginPackage);
        logger.i("Check plugin json file ", jsonJustForUpdateSingle);
        jsonFileForSingleUpdate = new File(jsonJustForUpdateSingle);
        boolean isJsonFileForSingleUpdateExist = jsonFileForSingleUpdate.exists();
        // Without the JSON file there is nothing newer to offer, so only local info is needed; with
        // it, the local info is needed to compare versions.
        if (!isJsonFileForSingleUpdateExist || info == null) {
            // Reached when the descriptor is missing or there is no local info; missing local info
            // always ends the method here without notifying.
            if (info == null) {
                logger.e("Fail to get plugin info for ", pluginPackage);
                return;
            }
        } else {
            //from remote version;
            JSONObject json = JsonUtil.getJsonFromFile(jsonFileForSingleUpdate);
            ComponentInfo remoteInfo = ComponentInfo.fromJsonObject(json);
            logger.i("checkSinglePlugin, json content=", json,
                    ",local versonCode=", info.getVersionCode());
            if (remoteInfo == null) {
                logger.e("Wrong plugin information, remove it");
                // An unparsable descriptor is deleted and the method falls through to report on
                // the local plugin.
                jsonFileForSingleUpdate.delete();
            } else {
                // Strictly greater is required: remote 5 over local 4 offers the update, while an
                // equal 5 deletes the descriptor and reports the local copy as current.
                boolean isRemoteInfoRecent = remoteInfo.getVersionCode() > info.getVersionCode();
                if (isRemoteInfoRecent) {
                    UpdateNotifyCallback callback =
                            new UpdateNotifyCallback(this, ctx,
                                    remoteInfo, jsonFileForSingleUpdate,
                                    notifier);
                    // Tells the notifier whether the remote version's file is already present
                    // under filesDir; the callback carries the descriptor file along with the
                    // remote info.
                    boolean isFileExist =
                            FileUtil.checkFileExist(filesDir + remoteInfo.getFilePath());
                    notifier.thereAreNewVersion(remoteInfo, callback, isFileExist);
                    return;
                } else {
                    logger.i("Remove json file ", jsonFileForSingleUpdate.getAbsoluteFile());
                    jsonFileForSingleUpdate.delete();
                }
            }
        }

        // localIsRecent is reported only if the local plugin file exists; otherwise only an error
        // is logged and the notifier hears nothing.
        boolean isInfoFileExist  = FileUtil.checkFileExist(filesDir + info.getFilePath());
        if (isInfoFileExist) {
            notifier.localIsRecent(info);
        } else {
            logger.e(filesDir + info.getFilePath() + " not exists");
        }
    }

    /**
     * 停止下载
     */
    public final void cancelDownload() {
        // Delegates to the Downloader obtained at construction, the same one downloadPlugin uses.
        downloader.cancel();
    }
}
