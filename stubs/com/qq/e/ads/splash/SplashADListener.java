// Stand-in for the Tencent GDT splash ad SDK (not served by any registry): listener of SplashAD.
package com.qq.e.ads.splash;

public interface SplashADListener {
    void onADPresent();

    void onADDismissed();

    void onNoAD(int errorCode);
}
