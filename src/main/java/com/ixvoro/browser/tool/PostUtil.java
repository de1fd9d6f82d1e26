/*
 * Builds a URL-encoded form from stored or static report fields and posts it on a new thread. It
 * also offers helpers for connectivity, Wi-Fi and the app's version code.
 */
package com.ixvoro.browser.tool;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ixvoro.browser.MyApp;
import com.ixvoro.browser.net.HttpUtil;
import com.ixvoro.browser.utils.Constants;
import com.ixvoro.browser.utils.SPUtil;

import java.net.URLEncoder;

/**
 * The ad/material report ("reclaim"), posted as a form in the background.
 */
public class PostUtil {

    /**
     * With cardId > 0 the ids are those stored for item (cardId, group, position) and the report is
     * a click (status 1); otherwise the caller has put them in Constants (channelid, adid, posid,
     * matid, status, open_type, app_pkgname).
     */
    public static void postRequst(int cardId, int group, int position) {
        String channelId, adId, posId, matId;
        int status;
        if (cardId > 0) {
            SPUtil sp = SPUtil.getInstant(MyApp.getInstance());
            // The same key layout DownloadDate writes. For example, card 4, group 2 and position 0
            // give "4" + MODE_DATE_GROUP + "2" + "0". Missing keys read as empty strings.
            String suffix = cardId + Constants.MODE_DATE_GROUP + group + position;
            channelId = sp.getString(Constants.MODE_DATE_CHANNAEL_ID + suffix, "");
            adId = sp.getString(Constants.MODE_DATE_ID + suffix, "");
            posId = sp.getString(Constants.MODE_DATE_POS_ID + suffix, "");
            matId = sp.getString(Constants.MODE_DATE_MAT_ID + suffix, "");
            status = 1;
        } else {
            channelId = Constants.channelid;
            adId = Constants.adid;
            posId = Constants.posid;
            matId = Constants.matid;
            status = Constants.status;
        }
        final StringBuilder body = new StringBuilder();
        append(body, "source", Constants.source);
        append(body, "media", Constants.media);
        // cardId is sent as the page id even when it is 0 or negative.
        append(body, Constants.B_PAGEID, String.valueOf(cardId));
        append(body, "channel_id", channelId);
        append(body, "pos_id", posId);
        append(body, "id", adId);
        append(body, "material_id", matId);
        append(body, Constants.B_TYPE_FLAG, Constants.B_TYPE_FLAG_MATERIAL);
        append(body, Constants.B_STATUS, String.valueOf(status));
        append(body, "open_type", String.valueOf(Constants.open_type));
        append(body, "app_pkgname", Constants.app_pkgname);
        // The post runs off the calling thread; a failure is only printed and is not retried.
        new Thread() {
            public void run() {
                try {
                    HttpUtil.post(Constants.POST_INFO, body.toString(), "application/x-www-form-urlencoded");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    private static void append(StringBuilder sb, String key, String value) {
        // "&" goes between pairs, not before the first one.
        if (sb.length() > 0) {
            sb.append('&');
        }
        try {
            // A null value becomes empty. Values are form-encoded, so "a b&c" becomes "a+b%26c".
            sb.append(key).append('=').append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
        } catch (Exception e) {
            // UTF-8 is always there
        }
    }

    public static boolean checkNet(Context context) {
        // No active network counts as not connected.
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isWifiNetwork(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static int getVersionCode(Context context) {
        try {
            // The app's own package always resolves, so the 0 fallback is not expected to be
            // reached.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
