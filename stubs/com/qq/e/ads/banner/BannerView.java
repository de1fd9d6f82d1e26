// Stand-in for the Tencent GDT banner ad SDK (not served by any registry): an empty view that reports no ad.
package com.qq.e.ads.banner;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class BannerView extends FrameLayout {
    public static final int NO_AD = 1;
    private AbstractBannerADListener listener;
    private int refreshSeconds;

    public BannerView(Activity activity, ADSize size, String appId, String posId) {
        super(activity);
    }

    public void setRefresh(int seconds) {
        refreshSeconds = seconds;
    }

    public void setADListener(AbstractBannerADListener l) {
        listener = l;
    }

    public void loadAD() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onNoAD(NO_AD);
                }
            }
        });
    }
}
