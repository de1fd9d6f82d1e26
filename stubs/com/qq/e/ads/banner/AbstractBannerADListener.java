// Stand-in for the Tencent GDT banner ad SDK (not served by any registry): listener of BannerView.
package com.qq.e.ads.banner;

public abstract class AbstractBannerADListener {
    public abstract void onNoAD(int errorCode);

    public abstract void onADReceiv();
}
