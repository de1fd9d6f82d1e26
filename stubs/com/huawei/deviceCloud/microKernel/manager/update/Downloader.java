// Stand-in for the Huawei micro-kernel update manager (not served by any registry): there is no
// plugin server, so every download fails.
package com.huawei.deviceCloud.microKernel.manager.update;

import android.content.Context;

public class Downloader {
    private static Downloader instance;

    public static synchronized Downloader getInstance(Context context) {
        if (instance == null) {
            instance = new Downloader();
        }
        return instance;
    }

    public void download(String url, String destPath, IDownloadListener listener) {
        listener.onDownloadFailed("no plugin server for " + url);
    }

    public void cancel() {
    }
}
