/*
 * Wraps the "dt_agent" preferences file for the agent. It holds the server config written by
 * saveConfig and read by the flag and number getters, the app and channel ids, the session id,
 * times and per-day session count, and a growing message id. One instance is shared. Every write
 * commits at once, so values survive a crash straight after the call.
 */
package com.dalrarel.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SharedPreferences of the data agent: the config answer (keys as in DTConfig), ids, session
 * counters and times.
 */
class PreferencesHelper {

	private static final String PREF_NAME = "dt_agent";
	private static final String CONFIG_DATE = "configDate";
	private static final String SESSION_ID = "sessionId";
	private static final String SESSION_TIME = "sessionTime";
	private static final String INCREMENT_ID = "incrementId";
	private static final String APP_START_TIME = "appStartTime";
	private static final String APP_EXIT_TIME = "appExitTime";
	private static final String APP_EXIT = "appExit";
	private static final String SESSION_COUNT = "sessionCount";
	private static final String SESSION_DAY = "sessionDay";
	private static final String LOCATION = "location";
	private static final String USER_INFO = "userInfo";
	/**
	 * One day in milliseconds. It is both the config refresh interval and the divisor that turns
	 * the clock into a day number.
	 */
	private static final long CONFIG_INTERVAL = 24 * 60 * 60 * 1000L;
	private static final long DEFAULT_TIMEOUT_SECONDS = 30;

	private static PreferencesHelper instance;
	private SharedPreferences sp;

	private PreferencesHelper(Context context) {
		sp = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	static synchronized PreferencesHelper getInstance(Context context) {
		if (instance == null) {
			instance = new PreferencesHelper(context);
		}
		return instance;
	}

	boolean isObtainConfig() {
		// With no stored date (0) this is true at once. Math.abs also forces a refresh when the
		// clock was set back by more than a day.
		return Math.abs(System.currentTimeMillis() - sp.getLong(CONFIG_DATE, 0)) > CONFIG_INTERVAL;
	}

	void saveConfigDate() {
		sp.edit().putLong(CONFIG_DATE, System.currentTimeMillis()).commit();
	}

	/** Stores a config answer; timeoutMillis arrives in milliseconds and is kept in seconds. */
	void saveConfig(JSONObject config) {
		SharedPreferences.Editor editor = sp.edit();
		String[] flags = { DTConfig.REPORT_ENABLE, DTConfig.IS_LOCATION, DTConfig.IS_USER, DTConfig.IS_EVENT,
				DTConfig.IS_ERROR, DTConfig.AUTO_PAGE_ENABLE };
		for (String key : flags) {
			if (config.has(key)) {
				// Only keys in the answer are written, so absent keys keep their earlier values.
				// optBoolean falls back to true for a value it can't read as a boolean.
				editor.putBoolean(key, config.optBoolean(key, true));
			}
		}
		String[] numbers = { DTConfig.REPORT_MODE, DTConfig.REPORT_INTERVAL, DTConfig.SESSION_MSG_COUNT };
		for (String key : numbers) {
			if (config.has(key)) {
				// A value that is not a number is stored as 0.
				editor.putLong(key, config.optLong(key));
			}
		}
		if (config.has(DTConfig.TIMEOUT_MILLIS)) {
			// Integer division, e.g. 30000 ms is stored as 30 and 1500 ms as 1.
			editor.putLong(DTConfig.TIMEOUT_MILLIS, config.optLong(DTConfig.TIMEOUT_MILLIS) / 1000);
		}
		String[] texts = { DTConfig.CONFIG_VERSION, DTConfig.REPORT_URLS, DTConfig.ONLINE_PARAMS };
		for (String key : texts) {
			if (config.has(key)) {
				editor.putString(key, config.optString(key));
			}
		}
		// A present array replaces the whole stored set; duplicates collapse.
		JSONArray array = config.optJSONArray(DTConfig.DISABLE_EVENTS);
		if (array != null) {
			Set<String> events = new HashSet<String>();
			for (int i = 0; i < array.length(); i++) {
				events.add(array.optString(i));
			}
			editor.putStringSet(DTConfig.DISABLE_EVENTS, events);
		}
		editor.commit();
	}

	String getConfigVersion() {
		return sp.getString(DTConfig.CONFIG_VERSION, "0");
	}

	/** Report address from the config, or the given default. */
	String getReportUrl(String defaultUrl) throws JSONException {
		// The stored text can be a JSON array or a comma list, e.g. ["u1","u2"] or "u1,u2" both
		// give "u1". An empty value gives defaultUrl.
		String urls = sp.getString(DTConfig.REPORT_URLS, "").trim();
		if (urls.startsWith("[")) {
			urls = new JSONArray(urls).optString(0, "");
		}
		return urls.length() > 0 ? urls.split(",")[0].trim() : defaultUrl;
	}

	boolean reportEnable() {
		return sp.getBoolean(DTConfig.REPORT_ENABLE, true);
	}

	boolean isError() {
		return sp.getBoolean(DTConfig.IS_ERROR, true);
	}

	boolean isEvent() {
		return sp.getBoolean(DTConfig.IS_EVENT, true);
	}

	boolean isUser() {
		return sp.getBoolean(DTConfig.IS_USER, true);
	}

	boolean isLocation() {
		return sp.getBoolean(DTConfig.IS_LOCATION, true);
	}

	Set<String> getDisableEvents() {
		return sp.getStringSet(DTConfig.DISABLE_EVENTS, new HashSet<String>());
	}

	boolean getAutoPageEnable() {
		return sp.getBoolean(DTConfig.AUTO_PAGE_ENABLE, true);
	}

	void saveAutoPageEnable(boolean enable) {
		sp.edit().putBoolean(DTConfig.AUTO_PAGE_ENABLE, enable).commit();
	}

	/** Stored in seconds (DTConfig.setSessionTimeoutMillis divides), returned in milliseconds. */
	long getTimeoutMillis() {
		// Stored seconds times 1000; with nothing stored this is 30 s, i.e. 30000 ms.
		return sp.getLong(DTConfig.TIMEOUT_MILLIS, DEFAULT_TIMEOUT_SECONDS) * 1000;
	}

	/**
	 * Takes seconds despite the key name, to match getTimeoutMillis.
	 */
	void saveTimeoutMillis(long seconds) {
		sp.edit().putLong(DTConfig.TIMEOUT_MILLIS, seconds).commit();
	}

	String getAppId() {
		return sp.getString(DTConfig.APPID, "");
	}

	void saveAppId(String appId) {
		sp.edit().putString(DTConfig.APPID, appId).commit();
	}

	String getChannelId() {
		return sp.getString(DTConfig.CHANNELID, "");
	}

	void saveChannelId(String channelId) {
		sp.edit().putString(DTConfig.CHANNELID, channelId).commit();
	}

	String getSessionID() {
		return sp.getString(SESSION_ID, "");
	}

	void setSessionID(String sessionId) {
		sp.edit().putString(SESSION_ID, sessionId).commit();
	}

	synchronized long getIncrementId() {
		// Synchronized so two callers in this process never get the same id. The first id is 1.
		long id = sp.getLong(INCREMENT_ID, 0) + 1;
		sp.edit().putLong(INCREMENT_ID, id).commit();
		return id;
	}

	void setSessionTime() {
		sp.edit().putLong(SESSION_TIME, System.currentTimeMillis()).commit();
	}

	long getSessionTime() {
		return sp.getLong(SESSION_TIME, 0);
	}

	void setAppStartTime() {
		// Seconds, unlike the session time, which is in milliseconds.
		sp.edit().putLong(APP_START_TIME, System.currentTimeMillis() / 1000).commit();
	}

	long getAppStartTime() {
		return sp.getLong(APP_START_TIME, 0);
	}

	void setAppExitTime(long seconds) {
		sp.edit().putLong(APP_EXIT_TIME, seconds).commit();
	}

	long getAppExitTime() {
		return sp.getLong(APP_EXIT_TIME, 0);
	}

	void setAppExit(boolean exit) {
		sp.edit().putBoolean(APP_EXIT, exit).commit();
	}

	boolean getAppExit() {
		// true when nothing is stored.
		return sp.getBoolean(APP_EXIT, true);
	}

	/**
	 * Sessions of the current day against the config's sessionMsgCount (0 or unset = no limit).
	 * increment counts a new session first.
	 */
	synchronized boolean sessionCountOverFlow(boolean increment) {
		// Days since the epoch in UTC. When the stored day differs, the count starts again from 0.
		long day = System.currentTimeMillis() / CONFIG_INTERVAL;
		long count = sp.getLong(SESSION_DAY, 0) == day ? sp.getLong(SESSION_COUNT, 0) : 0;
		if (increment) {
			count++;
			sp.edit().putLong(SESSION_DAY, day).putLong(SESSION_COUNT, count).commit();
		}
		long limit = sp.getLong(DTConfig.SESSION_MSG_COUNT, 0);
		// E.g. with a limit of 3, the fourth incrementing call on the same day returns true. A
		// non-incrementing call only compares the current count.
		return limit > 0 && count > limit;
	}

	void saveLocation(String json) {
		sp.edit().putString(LOCATION, json).commit();
	}

	String getLocation() {
		return sp.getString(LOCATION, "");
	}

	void saveUserInfo(String json) {
		sp.edit().putString(USER_INFO, json).commit();
	}

	String getUserInfo() {
		return sp.getString(USER_INFO, "");
	}
}
