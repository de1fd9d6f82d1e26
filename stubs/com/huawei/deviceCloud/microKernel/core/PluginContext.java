// Stand-in for the Huawei micro-kernel framework (not served by any registry): holds the framework listeners.
package com.huawei.deviceCloud.microKernel.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PluginContext {
    final List<IFrameworkListener> listeners = new CopyOnWriteArrayList<IFrameworkListener>();

    public void addFrameworkListener(IFrameworkListener listener) {
        listeners.add(listener);
    }
}
