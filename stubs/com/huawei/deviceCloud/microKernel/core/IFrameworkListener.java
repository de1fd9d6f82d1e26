// Stand-in for the Huawei micro-kernel framework (not served by any registry): hears plugin events.
package com.huawei.deviceCloud.microKernel.core;

public interface IFrameworkListener {
    int INSTALLED = 1;
    int STARTED = 2;

    void onPluginEvent(int event, PluginBundle bundle);
}
