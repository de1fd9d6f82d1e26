// Stand-in for the Huawei micro-kernel framework (not served by any registry): a plugin of a framework.
package com.huawei.deviceCloud.microKernel.core;

import com.huawei.deviceCloud.microKernel.core.plugin.PluginLocation;

public class PluginBundle {
    final MicroKernelFramework framework;
    final PluginLocation location;

    public PluginBundle(MicroKernelFramework framework, PluginLocation location) {
        this.framework = framework;
        this.location = location;
    }
}
