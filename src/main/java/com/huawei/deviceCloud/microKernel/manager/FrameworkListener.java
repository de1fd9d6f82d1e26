/*
 * Writes each plugin framework event number, with the manager's files directory, to the manager's
 * logger; it does nothing else.
 */
package com.huawei.deviceCloud.microKernel.manager;

import com.huawei.deviceCloud.microKernel.core.IFrameworkListener;
import com.huawei.deviceCloud.microKernel.core.PluginBundle;

/**
 * 记录框架的插件事件
 */
final class FrameworkListener implements IFrameworkListener {
    private final PluginManager manager;

    FrameworkListener(PluginManager manager) {
        this.manager = manager;
    }

    @Override
    public void onPluginEvent(int event, PluginBundle bundle) {
        PluginManager.logger.i("Plugin event ", event, " under ", manager.filesDir);
    }
}
