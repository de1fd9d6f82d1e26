// Stand-in for the Huawei micro-kernel update manager (not served by any registry): told about plugin updates.
package com.huawei.deviceCloud.microKernel.manager.update;

import com.huawei.deviceCloud.microKernel.manager.update.info.ComponentInfo;

public interface IUpdateNotifier {
    void startDownload(ComponentInfo info);

    void thereAreNewVersion(ComponentInfo info, IUpdateCallback callback, boolean alreadyDownloaded);

    void localIsRecent(ComponentInfo info);

    void downloadFinished(ComponentInfo info, boolean success);
}
