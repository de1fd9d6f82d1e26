// Stand-in for the Huawei micro-kernel update manager (not served by any registry): the user's answer to a new version.
package com.huawei.deviceCloud.microKernel.manager.update;

public interface IUpdateCallback {
    void update();
}
