/*
 * Handles system and app broadcasts in one onReceive, which compares the action and dispatches it.
 * Boot and connectivity changes are forwarded to CommonService and CommonWidgetService. Shutdown
 * adds device uptime to a total in SettingInfo. A widget click-to-play either launches, downloads
 * or plays. A package install is attributed to a source and logged with the APK's CRC32. The
 * uptime total saved at shutdown is read back on connectivity changes to decide whether to start
 * BrowserService.
 */
package com.ixvoro.browser.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.ixvoro.browser.MyApp;
import com.ixvoro.browser.R;
import com.ixvoro.browser.download.DownloadService;
import com.ixvoro.browser.log.StatisticsUtil;
import com.ixvoro.browser.net.NetworkStatus;
import com.ixvoro.browser.providers.DownloadProviderWrapper;
import com.ixvoro.browser.service.BrowserService;
import com.ixvoro.browser.service.CommonService;
import com.ixvoro.browser.tool.PostUtil;
import com.ixvoro.browser.ui.activities.MainActivity;
import com.ixvoro.browser.utils.Constants;
import com.ixvoro.browser.utils.Crc32Util;
import com.ixvoro.browser.utils.PackageUtil;
import com.ixvoro.browser.utils.SPUtil;
import com.ixvoro.browser.utils.SettingInfo;
import com.ixvoro.browser.widget.CommonWidgetService;
import com.ixvoro.browser.widget.InfoFlowWidgetReceiver;
import com.ixvoro.browser.widget.VideoWidgetReceiver;

public class SystemReceiver extends BroadcastReceiver {
    public static final String ACTION_CHECK_SOFT_UPDATE_AUTO = "com.ixvoro.browser.checkSoftUpdateAuto";
    public static final String ACTION_CHECK_PRELOAD = "com.ixvoro.browser.checkPreload";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            CommonService.actionCommonService(context, CommonService.ACTION_BOOT_COMPLETE);
            CommonWidgetService.actionCommonService(context, CommonWidgetService.ACTION_BOOT_COMPLETE);
        } else if (Intent.ACTION_SHUTDOWN.equals(action)) {
            // Adds this boot's uptime to the stored total, because elapsedRealtime restarts from
            // zero after each boot. With 2 days stored and 1 day since boot, 3 days are saved.
            long currRuntimeCount = SettingInfo.getInstance().runtimeCount;
            SettingInfo.getInstance().runtimeCount = SystemClock.elapsedRealtime() + currRuntimeCount;
            SettingInfo.getInstance().save();
        } else if ("com.ixvoro.browser.refresh.infoflow".equals(action)) {
            Log.e("SystemReceiver","ACTION_RELOAD_INFO_FLOW-------------------------");
            // The widget refreshes only when getNetWorkState() returns 1.
            if (NetworkStatus.getInstance().getNetWorkState() == 1) {
                InfoFlowWidgetReceiver.refreshInfoFlowWidget(null, context);
            }
        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            // Both services hear about the change before the checks below run.
            CommonService.actionCommonService(context, CommonService.ACTION_CONNECTIVITY);
            CommonWidgetService.actionCommonService(context, CommonWidgetService.ACTION_CONNECTIVITY);
            if(NetworkStatus.getInstance().isConnected()) {
                Bundle b = new Bundle();
                b.putBoolean("now", false);
                b.putBoolean("fromConnectivity", true);
                // The widget service's info-flow alarm action receives now=false and
                // fromConnectivity=true.
                CommonWidgetService.actionCommonService(context, CommonWidgetService.ACTION_REFRESH_INFOFLOW_ALARM, b);
                // With no stored value, the default of 0 makes the difference huge, so the first
                // connection always refreshes the video widget. After that it refreshes only once
                // more than 86,400,000 ms (24 hours) have passed.
                Long nextVideoUpdateTime = (Long) SPUtil.getInstant(MyApp.getInstance()).get("lastvideoupdatetime", 0L);
                long time = System.currentTimeMillis() - nextVideoUpdateTime;
                if (time > 86400000L) {
                    VideoWidgetReceiver.refreshVideoWidget(true);
                }
            }
            if(NetworkStatus.getInstance().isWiFiConnected()) {
                // The download service is told "h" only when Wi-Fi is connected.
                DownloadService.actionDownloadService(context, "h");
            }
            // The stored total plus the current uptime is compared with 691,200,000 ms, which is 8
            // days. For example, 6 days stored plus 2.5 days since boot gives 8.5 days, so
            // BrowserService is started.
            if((SettingInfo.getInstance().getRuntimeCount() + SystemClock.elapsedRealtime()) > 691200000L) {
                Intent serviceIntent = new Intent(context, BrowserService.class);
                context.startService(serviceIntent);
            }
        } else if("com.ixvoro.browser.click.play".equals(action)) {
            String title = intent.getStringExtra("title");
            String packageName = intent.getStringExtra("packageName");
            String apkUrl = intent.getStringExtra("apkurl");
            String videoUrl = intent.getStringExtra("videourl");
            // When a package is given and installed, the video plays through it, or the app is
            // launched if there is no video URL. When it is not installed, it is downloaded with
            // type 5 if an APK URL exists and the network is up; otherwise the video plays if a
            // URL is present. Without a package, only the video URL is used.
            if(!TextUtils.isEmpty(packageName)) {
                if(PackageUtil.isInstalledApk(context, packageName)) {
                    if(!TextUtils.isEmpty(videoUrl)) {
                        openVideo(context, packageName, videoUrl);
                    } else {
                        PackageUtil.startApp(packageName);
                    }
                } else {
                    if(!TextUtils.isEmpty(apkUrl)) {
                        if(NetworkStatus.getInstance().isConnected()) {
                            downloadApp(context, title, apkUrl, 5, packageName);
                        } else {
                            // Offline with an APK URL, only a toast is shown and the video is not
                            // tried.
                            Toast.makeText(context, R.string.net_unconnect, Toast.LENGTH_LONG).show();
                        }
                    } else if(!TextUtils.isEmpty(videoUrl)){
                        openVideo(context, packageName,videoUrl);
                    }
                }
            } else if(!TextUtils.isEmpty(videoUrl)){
                openVideo(context, packageName,videoUrl);
            }
        } else if(Intent.ACTION_PACKAGE_ADDED.endsWith(action)) {
            // The data string has the form package:<name>; the part after the first colon is the
            // package name.
            String packageName = intent.getDataString();
            if(packageName != null && packageName.contains(":")){
                packageName = packageName.subSequence(packageName.indexOf(":")+1, packageName.length()).toString();
                PackageManager sPackageManager = context.getPackageManager();
                String apkPath = null;
                try {
                    // Throws if the package cannot be found, and the catch below absorbs it.
                    apkPath = sPackageManager.getApplicationInfo(packageName, 0).sourceDir;
                    // The CRC32 of the installed APK goes into every install log below.
                    String crc32 = Crc32Util.getApkFileSFCrc32(apkPath);
                    Uri uri = Uri.parse("content://com.broswer.best.widget/download");
                    // The first source is this content provider's download table, matched by
                    // package; column 1 of the projection is the type.
                    Cursor cs = context.getContentResolver().query(uri, new String[]{"pkg","type"}, "pkg=?", new String[]{packageName}, null);
                    if(cs != null && cs.moveToNext()) {
                        int type = Integer.valueOf(cs.getString(1));
                        // Type 7 is logged as a push install; any other type goes to the widget
                        // statistics along with that type.
                        if(type == 7) {
                            StatisticsUtil.addPushInstallLog(packageName, crc32);
                        } else {
                            com.ixvoro.browser.widget.log.StatisticsUtil.getInstance(context).addAppInstallLog(packageName, crc32, Integer.valueOf(cs.getString(1)));
                        }
                        // Closed after reading the first row.
                        cs.close();
                    }else{
                        // Fallback: the type string that DownloadProviderWrapper holds for this
                        // package decides which log is written.
                        String type = DownloadProviderWrapper.queryDownloadIsExist(context.getContentResolver(), packageName);
                        Log.e("H","33333333333--------packageName-"+packageName+"-type--"+type);
                        if(!TextUtils.isEmpty(type)) {
                            // Because type is non-empty here, "1".endsWith(type) holds only when
                            // type equals "1", and the same applies to the checks below. Types 3,
                            // 4, 5 and 6 map to ad install kinds 1 to 4, and type 9 also uses 4.
                            if("1".endsWith(type)) {
                                StatisticsUtil.addRecommendInstall(packageName, crc32);
                            } else if("3".endsWith(type)) {
                                StatisticsUtil.addAdInstall(packageName, crc32,1);
                                
                            } else if("2".endsWith(type)){
                                StatisticsUtil.addInstall(packageName, crc32);
                            } else if("4".endsWith(type)) {
                                StatisticsUtil.addAdInstall(packageName, crc32,2);
                            } else if("5".endsWith(type)) {
                                StatisticsUtil.addAdInstall(packageName, crc32,3);
                            } else if("6".endsWith(type)) {
                                StatisticsUtil.addAdInstall(packageName, crc32,4);
                            } else if("9".endsWith(type)) {
                                StatisticsUtil.addAdInstall(packageName, crc32,4);
                                // Type 9 reads the ad identifiers saved for this package under
                                // keys prefixed with the package name, with empty strings as
                                // defaults.
                                String posid = SPUtil.getInstant(MainActivity.INSTANCE).getString(packageName+"MODE_DATE_POS_ID", "").toString();
                                String channelid = SPUtil.getInstant(MainActivity.INSTANCE).getString(packageName+"MODE_DATE_CHANNAEL_ID", "").toString();
                                String adid = SPUtil.getInstant(MainActivity.INSTANCE).getString(packageName+"MODE_DATE_ID", "").toString();
                                String matid = SPUtil.getInstant(MainActivity.INSTANCE).getString(packageName+"MODE_DATE_MAT_ID", "").toString();
                                // They are copied into Constants' static fields, together with
                                // open_type 2 and status 3, before PostUtil.postRequst is called.
                                Constants.posid = posid;
                                Constants.channelid = channelid;
                                Constants.adid = adid;
                                Constants.matid = matid;
                                Constants.open_type = 2;
                                Constants.app_pkgname = packageName;
                                Constants.status = 3;

                                PostUtil.postRequst(0, 0, 0);
                            }
                        }

                    }
                } catch(Exception e) {
                    // Lookup, parsing or logging failures are printed, and the broadcast is
                    // otherwise dropped.
                    e.printStackTrace();
                }
            }
        } else if(ACTION_CHECK_SOFT_UPDATE_AUTO.equals(action)) {
            CommonService.actionCommonService(context, CommonService.ACTION_CHECK_SOFT_UPDATE);
        } else if(ACTION_CHECK_PRELOAD.equals(action)) {
            CommonService.actionCommonService(context, CommonService.ACTION_CHECK_PRELOAD);

        }
    }

    private void openVideo(Context context, String packageName, String videoUrl) {
        // Hands the package and video URL to CommonWidgetService's play action.
        Bundle bundle = new Bundle();
        bundle.putString("packageName", packageName);
        bundle.putString("videourl", videoUrl);
        CommonWidgetService.actionCommonService(context, CommonWidgetService.ACTION_PLAY, bundle);
    }

    private void downloadApp(Context context, String title, String apkUrl, int type, String pkg) {
        // Packs the download details, including the caller's type, into CommonWidgetService's
        // download action.
        Bundle bundle = new Bundle();
        bundle.putString("packageName", pkg);
        bundle.putString("title", title);
        bundle.putString("apkurl", apkUrl);
        bundle.putInt("type", type);
        CommonWidgetService.actionCommonService(context, CommonWidgetService.ACTION_DOWNLOAD, bundle);
    }
}
