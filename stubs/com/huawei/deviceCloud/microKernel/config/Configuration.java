// Stand-in for the Huawei micro-kernel framework (not served by any registry): framework settings.
package com.huawei.deviceCloud.microKernel.config;

public class Configuration {
    private static final long CHECK_INTERVAL = 24L * 60 * 60 * 1000;

    /** Minimum time in milliseconds between two plugin update checks. */
    public static long getCheckInterval() {
        return CHECK_INTERVAL;
    }
}
