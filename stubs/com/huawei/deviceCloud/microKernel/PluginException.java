// Stand-in for the Huawei micro-kernel framework (not served by any registry): plugin failure.
package com.huawei.deviceCloud.microKernel;

public class PluginException extends Exception {
    public PluginException(String message) {
        super(message);
    }
}
