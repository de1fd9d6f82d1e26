// Stand-in for the Huawei micro-kernel framework (not served by any registry): where a plugin's files are.
package com.huawei.deviceCloud.microKernel.core.plugin;

public class PluginLocation {
    final String jarPath;
    final String currentDir;

    public PluginLocation(String jarPath, String currentDir) {
        this.jarPath = jarPath;
        this.currentDir = currentDir;
    }
}
