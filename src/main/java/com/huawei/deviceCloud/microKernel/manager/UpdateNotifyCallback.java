/*
 * Starts a plugin download when the update is accepted. update reports a failed download to the
 * notifier at once when there is no network. Otherwise it hands the manager, component info, info
 * file and notifier to PluginManager.downloadPlugin, whose listener reports the outcome.
 */
package com.huawei.deviceCloud.microKernel.manager;

import android.content.Context;

import com.huawei.deviceCloud.microKernel.manager.update.IUpdateCallback;
import com.huawei.deviceCloud.microKernel.manager.update.IUpdateNotifier;
import com.huawei.deviceCloud.microKernel.manager.update.info.ComponentInfo;
import com.huawei.deviceCloud.microKernel.util.Utils;

import java.io.File;

/**
 * 用户同意更新后开始下载新版本插件
 */
final class UpdateNotifyCallback implements IUpdateCallback {
    private final PluginManager manager;
    private final Context context;
    private final ComponentInfo info;
    private final File jsonFile;
    private final IUpdateNotifier notifier;

    UpdateNotifyCallback(PluginManager manager, Context context, ComponentInfo info,
                         File jsonFile, IUpdateNotifier notifier) {
        this.manager = manager;
        this.context = context;
        this.info = info;
        this.jsonFile = jsonFile;
        this.notifier = notifier;
    }

    @Override
    public void update() {
        // The check happens once, when update is called; a network lost later is left to the
        // download itself.
        if (!Utils.isNetworkAvailable(context)) {
            PluginManager.logger.i("Network is not available, ", info.getPackageName());
            notifier.downloadFinished(info, false);
            return;
        }
        PluginManager.downloadPlugin(manager, info, jsonFile, notifier);
    }
}
