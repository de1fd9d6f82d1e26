/*
 * Turns the outcome of one plugin download into a notifier call. On success it records the
 * component in the saved plugin list, deletes the update info file and reports true. A failed
 * download or a failed list save reports false and keeps the file.
 */
package com.huawei.deviceCloud.microKernel.manager;

import com.huawei.deviceCloud.microKernel.manager.update.IDownloadListener;
import com.huawei.deviceCloud.microKernel.manager.update.IUpdateNotifier;
import com.huawei.deviceCloud.microKernel.manager.update.info.ComponentInfo;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * 插件下载结果：成功后记录新版本并删除更新信息文件
 */
final class PluginDownloadListener implements IDownloadListener {
    private final PluginManager manager;
    private final IUpdateNotifier notifier;
    private final ComponentInfo info;
    private final File jsonFile;

    PluginDownloadListener(PluginManager manager, IUpdateNotifier notifier,
                           ComponentInfo info, File jsonFile) {
        this.manager = manager;
        this.notifier = notifier;
        this.info = info;
        this.jsonFile = jsonFile;
    }

    @Override
    public void onDownloaded(String destPath) {
        try {
            Map<String, ComponentInfo> list = manager.updateManager.loadPluginList();
            // Keyed by package name, so a newer download replaces the earlier entry for the same
            // package.
            list.put(info.getPackageName(), info);
            manager.updateManager.savePluginList(list);
        } catch (IOException e) {
            PluginManager.logger.e("Fail to record plugin ", info.getPackageName(), e);
            notifier.downloadFinished(info, false);
            // Returning here keeps the info file, so it is still there for a later try.
            return;
        }
        if (jsonFile != null) {
            // The result of delete is not checked.
            jsonFile.delete();
        }
        PluginManager.logger.i("Plugin downloaded to ", destPath);
        notifier.downloadFinished(info, true);
    }

    @Override
    public void onDownloadFailed(String reason) {
        PluginManager.logger.e("Fail to download plugin ", info.getPackageName(), ", ", reason);
        notifier.downloadFinished(info, false);
    }
}
