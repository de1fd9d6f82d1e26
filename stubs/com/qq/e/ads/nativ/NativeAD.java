// Stand-in for the Tencent GDT native ad SDK (not served by any registry): reports no ad.
package com.qq.e.ads.nativ;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class NativeAD {
    public static final int NO_AD = 1;
    private final NativeAdListener listener;

    public NativeAD(Context context, String appId, String posId, NativeAdListener listener) {
        this.listener = listener;
    }

    /**
     * Ignores count and always reports onNoAD, unlike the real SDK, which requests ads.
     */
    public void loadAD(int count) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onNoAD(NO_AD);
            }
        });
    }

    public interface NativeAdListener {
        void onADLoaded(List<NativeADDataRef> adList);

        void onNoAD(int errorCode);

        void onADStatusChanged(NativeADDataRef adData);
    }
}
