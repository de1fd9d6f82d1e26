/*
 * Asks ConnectivityManager for the active network on every call and maps it to a
 * ConnectionListener code. Nothing is cached, so each answer reflects the moment of the call.
 */
package com.ixvoro.browser.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.ixvoro.browser.MyApp;

/**
 * Current connection type, as the ConnectionListener codes (-1 none, 0 unknown, 1 Wi-Fi, 2/3/4 =
 * 2G/3G/4G).
 */
public class NetworkStatus {
    private static NetworkStatus instance;

    public static synchronized NetworkStatus getInstance() {
        if (instance == null) {
            instance = new NetworkStatus();
        }
        return instance;
    }

    /**
     * getActiveNetworkInfo gives null when there is no default network. Both public checks treat
     * that as disconnected.
     */
    private NetworkInfo getActiveInfo() {
        ConnectivityManager cm = (ConnectivityManager) MyApp.getInstance().getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    public int getNetWorkState() {
        NetworkInfo info = getActiveInfo();
        if (info == null || !info.isConnected()) {
            return ConnectionListener.CONN_NONE;
        }
        // Wi-Fi is checked before the mobile test, so any other transport, such as Ethernet, falls
        // to CONN_UNKNOWN.
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return ConnectionListener.CONN_WIFI;
        }
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return ConnectionListener.CONN_UNKNOWN;
        }
        // The generation comes from the radio subtype. For example, HSPAP gives CONN_3G and LTE
        // gives CONN_4G.
        switch (info.getSubtype()) {
        case TelephonyManager.NETWORK_TYPE_GPRS:
        case TelephonyManager.NETWORK_TYPE_EDGE:
        case TelephonyManager.NETWORK_TYPE_CDMA:
        case TelephonyManager.NETWORK_TYPE_1xRTT:
        case TelephonyManager.NETWORK_TYPE_IDEN:
            return ConnectionListener.CONN_2G;
        case TelephonyManager.NETWORK_TYPE_UMTS:
        case TelephonyManager.NETWORK_TYPE_EVDO_0:
        case TelephonyManager.NETWORK_TYPE_EVDO_A:
        case TelephonyManager.NETWORK_TYPE_EVDO_B:
        case TelephonyManager.NETWORK_TYPE_HSDPA:
        case TelephonyManager.NETWORK_TYPE_HSUPA:
        case TelephonyManager.NETWORK_TYPE_HSPA:
        case TelephonyManager.NETWORK_TYPE_EHRPD:
        case TelephonyManager.NETWORK_TYPE_HSPAP:
            return ConnectionListener.CONN_3G;
        case TelephonyManager.NETWORK_TYPE_LTE:
            return ConnectionListener.CONN_4G;
        // Any subtype not listed above, including newer radio types, is reported as unknown.
        default:
            return ConnectionListener.CONN_UNKNOWN;
        }
    }

    public boolean isConnected() {
        // Only checks for a connection and skips the type mapping.
        NetworkInfo info = getActiveInfo();
        return info != null && info.isConnected();
    }

    public boolean isWiFiConnected() {
        // Goes through the full mapping, so Wi-Fi counts only when it is the active, connected
        // network.
        return getNetWorkState() == ConnectionListener.CONN_WIFI;
    }
}
