// Stand-in for the Huawei micro-kernel framework (not served by any registry): keeps listeners,
// but cannot install or start plugin code.
package com.huawei.deviceCloud.microKernel.core;

import com.huawei.deviceCloud.microKernel.PluginException;

public class MicroKernelFramework {
    private final PluginContext pluginContext = new PluginContext();

    public PluginContext getPluginContext() {
        return pluginContext;
    }

    public void installPlugin(PluginBundle bundle) throws PluginException {
        throw new PluginException("not supported");
    }

    public void startPlugin(PluginBundle bundle) throws PluginException {
        throw new PluginException("not supported");
    }
}
