/*
 * Holds the SDK's static settings: key-name and message-type constants, a debug flag kept in
 * memory, and setters that persist values through a PreferencesHelper. initConfig must run first,
 * because it assigns the shared helper that setAutoPageEnable, setSessionTimeoutMillis,
 * setLocation and setUserInfo write through. When the helper reports that a config fetch is due,
 * initConfig posts the app, device and channel identifiers plus the stored config version to
 * HttpController.
 */
package com.dalrarel.data;

import android.content.Context;
import android.os.Build;

import org.json.JSONObject;

/**
 * DTConfig contains some control parameters of the SDK. <br>
 *
 */
public class DTConfig {
	protected static final String DEBUG_TAG = "DTAgent";
	private static boolean isDebugEnable;// 是否调试模式
	// 通用
	protected static String REPORT_MODE = "reportMode";// 数据发送方式
	protected static String CONFIG_VERSION = "config_version";// 配置参数的版本号
	protected static String TIMEOUT_MILLIS = "timeoutMillis";// Session超时时长
	protected static String REPORT_URLS = "reportUrls";// 数据发送地址
	protected static String IS_LOCATION = "isLocation";// 位置信息
	protected static String IS_USER = "isUser";// 用户信息
	protected static String IS_EVENT = "isEvent";// 自定义事件
	protected static String IS_ERROR = "isError";// 异常事件
	protected static String REPORT_ENABLE = "reportEnable";// 数据发送策略
	protected static String REPORT_INTERVAL = "reportInterval";// 数据发送时间
	protected static String ONLINE_PARAMS = "onlineParams";// 在线参数
	protected static String DISABLE_EVENTS = "disableEvents";// 屏弊事件
	protected static String SESSION_MSG_COUNT = "sessionMsgCount";// 每个会话的消息数量
	protected static String APPID = "appId";// appId
	protected static String CHANNELID = "channelId";// channelId
	protected static String AUTO_PAGE_ENABLE = "autoPageEnable";// 是否自定义采集页面功能
	// 消息类型
	protected static int MT_SESSION_LAUNCH = 1;// 会话开始
	protected static int MT_SESSION_TERMINATE = 2;// 会话结束
	protected static int MT_PAGE = 3;// 页面事件
	protected static int MT_EVENT = 4;// 自定义事件
	protected static int MT_ERROR = 5;// 异常事件
	protected static String DID = "did";// 设备id
	protected static String KID = "kid";
	/**
	 * Sent as "sv" in the config request built by initConfig and returned unchanged by
	 * getSDKVersion.
	 */
	protected static String SDK_VERSION = "1"; // SDK版本号

	/**
	 * Assigned only in initConfig, so every setter that writes through it depends on initConfig
	 * having run first.
	 */
	private static PreferencesHelper helper;

	protected static void initConfig(Context context, String appId,
			String channelId) {
		helper = PreferencesHelper.getInstance(context);
		// A request is built only when isObtainConfig returns true; otherwise nothing is sent and
		// the saved config date stays as it was.
		if (helper.isObtainConfig()) {
			try {
				JSONObject obj = new JSONObject();
				obj.put("ai", appId);
				obj.put("did", DeviceInfo.did);
				obj.put("av", DeviceInfo.appVersion);
				obj.put("chl", channelId);
				obj.put("ov", Build.VERSION.RELEASE);
				obj.put("sv", SDK_VERSION);
				// cfv carries the config version currently stored by the helper.
				obj.put("cfv", helper.getConfigVersion());
				String sendJson = obj.toString();
				HttpController conn = HttpController.getInstance();
				conn.getConfig(context, sendJson);
				// Reached only if getConfig returns without throwing; any exception while building
				// or sending jumps to the empty catch, so the date is not saved.
				helper.saveConfigDate();
			} catch (Exception e) {

			}
		}
	};

	/**
	 * Looks up PreferencesHelper afresh instead of using the static helper, so this getter and
	 * getChannelId work even before initConfig.
	 */
	public static String getAppId(Context context) {
		return PreferencesHelper.getInstance(context).getAppId();
	}
	
	public static String getChannelId(Context context) {
		return PreferencesHelper.getInstance(context).getChannelId();
	}
	
	/**
	 * 自定义页面事件采集
	 * @param isAutoPageEnable boolean
	 */
	public static void setAutoPageEnable(boolean isAutoPageEnable) {
		helper.saveAutoPageEnable(isAutoPageEnable);
	}
	
	/**
	 * 设置Session超时时长<br>
	 * 
	 * @param millis
	 *            会话超时时长(单位毫秒)
	 */
	public static void setSessionTimeoutMillis(long millis) {
		final long SECOND = 1000;
		// Stored in whole seconds by integer division: 30000 ms becomes 30, and 1500 ms becomes 1.
		helper.saveTimeoutMillis(millis / SECOND);
	}

	/**
	 * 设置是否开启调试信息
	 * 
	 * @param enabled
	 *            false/true
	 */
	public static void setDebugEnable(boolean enabled) {
		// Held only in this static field and not saved through the helper, so it resets when the
		// process restarts.
		isDebugEnable = enabled;
	}

	/**
	 * 调试模式是否开启
	 * 
	 * @return true/false
	 */
	public static boolean isDebugEnable() {
		return isDebugEnable;
	}
	
	/**
	 * 重要地理位置
	 * 
	 * @param location Location
	 */
	public static void setLocation(Location location) {
		// A null location is ignored and the previously saved value stays; otherwise its toString
		// form is what gets stored, and setUserInfo follows the same rule.
		if (location != null) {
			helper.saveLocation(location.toString());
		}
    }
	
	/**
	 * 用户信息
	 * 
	 * @param userInfo UserInfo
	 */
	public static void setUserInfo(UserInfo userInfo) {
		if (userInfo != null) {
			helper.saveUserInfo(userInfo.toString());
		}
    }
	
	/**
	 * 获取 SDK版本号
	 * 
	 * @return String
	 */
	public static String getSDKVersion() {
		return SDK_VERSION;
	}
}
