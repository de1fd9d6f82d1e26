/*
 * Application class that sets up process-wide services and holds data shared by activities.
 * attachBaseContext publishes the instance early. onCreate builds a main-thread handler, the image
 * loader with memory and disk caching, the data agent and a location client. The location client's
 * listener saves the province, city and district, logs the city and stops the client after the
 * first report with a city. The public lists and activityList are shared as-is, so callers change
 * them directly.
 */
package com.ixvoro.browser;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.dalrarel.data.DTAgent;
import com.ixvoro.browser.entity.BannerAd;
import com.ixvoro.browser.entity.IconAd;
import com.ixvoro.browser.entity.InsertHtml;
import com.ixvoro.browser.log.StatisticsUtil;
import com.ixvoro.browser.utils.Constants;
import com.ixvoro.browser.utils.SPUtil;
import com.ixvoro.browser.utils.Util;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MyApp extends Application {

    /**
     * Set in attachBaseContext, so getInstance returns null only before the application is
     * attached.
     */
    private static MyApp instance;
    public static ImageLoader imageLoader;
    /** index into htmlList of the html to insert */
    public static int htmlIndex;
    /** highest download notification id handed out */
    public static int nmid;

    public ArrayList<InsertHtml> htmlList;
    public ArrayList<BannerAd> bannerAds;
    public ArrayList<IconAd> iconAds;
    public List<String> locationList;
    /**
     * Only a listener is registered here; nothing in this class starts the client.
     */
    public LocationClient mLocationClient;

    /**
     * Handed out directly by getActivityList, so callers add and remove entries themselves.
     */
    private List<Activity> activityList = new ArrayList<Activity>();
    private Handler mHandler;

    public static MyApp getInstance() {
        return instance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // content providers run before onCreate and already need the instance
        instance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Bound to the main looper, so showToast can be called from any thread. Before onCreate it
        // is null.
        mHandler = new Handler(Looper.getMainLooper());

        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true).cacheOnDisk(true).build();
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(options).build());
        imageLoader = ImageLoader.getInstance();
        // Runs before any activity resumes, as DTAgent.init requires.
        DTAgent.init(this, Constants.APPID, Util.getChannel());

        mLocationClient = new LocationClient(getApplicationContext());
        mLocationClient.registerLocationListener(new BDLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation location) {
                // Reports without a city are ignored and the client keeps running until one has a
                // city.
                if (location == null || TextUtils.isEmpty(location.getCity())) {
                    return;
                }
                SPUtil sp = SPUtil.getInstant(MyApp.this);
                sp.save(Constants.PREFERENCE_LOCATION_PROVINCE, location.getProvince());
                sp.save(Constants.PREFERENCE_LOCATION_CITY, location.getCity());
                sp.save(Constants.PREFERENCE_LOCATION_DISTRICT, location.getDistrict());
                StatisticsUtil.addLocationLog(location.getCity());
                // Stops after the first usable report, so location is saved once per start of the
                // client.
                mLocationClient.stop();
            }
        });
    }

    public List<Activity> getActivityList() {
        return activityList;
    }

    public String getWebCacheDir() {
        // The directory lives under Constants.SDCARD and is created on demand. The mkdirs result
        // is not checked, so the path is returned even if creation failed.
        File dir = new File(Constants.SDCARD + File.separator + "Android/data/" + getPackageName() + "/cache/webviewCache");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    public void showToast(final int resId) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MyApp.this, resId, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
