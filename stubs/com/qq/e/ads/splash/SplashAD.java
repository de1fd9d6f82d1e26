// Stand-in for the Tencent GDT splash ad SDK (not served by any registry): reports no ad.
package com.qq.e.ads.splash;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

public class SplashAD {
    public static final int NO_AD = 1;

    public SplashAD(Activity activity, ViewGroup container, String appId, String posId,
                    final SplashADListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onNoAD(NO_AD);
            }
        });
    }
}
