/*
 * Gathers the device id, the app version and two JSON objects (device facts, and app facts with
 * the given appId and channelId) into static fields that the rest of the agent reads.
 * initDeviceInfo must run before the other two methods give useful results. Before it runs,
 * getActivityName hits a null context and returns "", and getTimeStamp starts from an empty id.
 */
package com.dalrarel.data;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Device and app facts sent by the data agent, gathered once by initDeviceInfo.
 */
class DeviceInfo {

	static String did = "";
	static String appVersion = "";
	static JSONObject deviceInfo = new JSONObject();
	static JSONObject appInfo = new JSONObject();
	private static Context context;

	static void initDeviceInfo(Context ctx, String appId, String channelId) {
		context = ctx.getApplicationContext();
		// ANDROID_ID is used when present. Otherwise a random id is kept in the same "dt_agent"
		// preferences file that PreferencesHelper uses, so it stays stable across launches.
		did = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (TextUtils.isEmpty(did)) {
			SharedPreferences sp = context.getSharedPreferences("dt_agent", Context.MODE_PRIVATE);
			did = sp.getString(DTConfig.DID, "");
			if (TextUtils.isEmpty(did)) {
				// A UUID without its dashes, so 32 hex characters.
				did = UUID.randomUUID().toString().replace("-", "");
				sp.edit().putString(DTConfig.DID, did).commit();
			}
		}
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			appVersion = pi.versionName;
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// These objects are rebuilt on every call. An exception part-way, for example from
			// getPackageInfo, leaves whatever was filled up to then and the older appVersion.
			deviceInfo = new JSONObject();
			deviceInfo.put("brand", Build.BRAND);
			deviceInfo.put("model", Build.MODEL);
			deviceInfo.put("os", "Android");
			deviceInfo.put("ov", Build.VERSION.RELEASE);
			// Width and height in pixels joined by "*", e.g. 1080 and 1920 give "1080*1920".
			deviceInfo.put("res", dm.widthPixels + "*" + dm.heightPixels);
			deviceInfo.put("lang", Locale.getDefault().toString());
			deviceInfo.put("carrier", tm == null ? "" : tm.getNetworkOperatorName());
			appInfo = new JSONObject();
			appInfo.put("ai", appId);
			appInfo.put("chl", channelId);
			appInfo.put("pkg", context.getPackageName());
			appInfo.put("av", pi.versionName);
			appInfo.put("avc", pi.versionCode);
			appInfo.put("sv", DTConfig.SDK_VERSION);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Class name of this app's foreground activity, or "" when unknown. */
	@SuppressWarnings("deprecation")
	static String getActivityName() {
		try {
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			// Any failure, such as an empty task list or a missing permission, is caught and gives
			// "".
			return am.getRunningTasks(1).get(0).topActivity.getClassName();
		} catch (Exception e) {
			return "";
		}
	}

	/** A new session id: device id and current time in milliseconds. */
	static String getTimeStamp() {
		// Plain concatenation, e.g. did "ab12" and 123456 ms give "ab12123456".
		return did + System.currentTimeMillis();
	}
}
