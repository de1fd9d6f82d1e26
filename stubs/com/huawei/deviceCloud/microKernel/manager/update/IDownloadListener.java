// Stand-in for the Huawei micro-kernel update manager (not served by any registry): result of a Downloader download.
package com.huawei.deviceCloud.microKernel.manager.update;

public interface IDownloadListener {
    void onDownloaded(String destPath);

    void onDownloadFailed(String reason);
}
