/*
 * Records browser usage, push, widget, download and ad events. Most add methods write an entry
 * through StatisticsWrapper to the local log store under a numeric action code. They then send the
 * same code, as a decimal string, to DTAgent as the event name, together with a property map.
 * setStatisticsAlarm schedules a repeating service intent for CommonService.ACTION_UPLOAD_LOG
 * every LOG_UPLOAD_BETWEEN. uploadLog starts an UploadLogTask only when the device is online and
 * the last upload time kept in SettingInfo is old enough. format and the separator constants keep
 * field values from breaking the "_" and "|" layout of the uploaded text.
 */
package com.ixvoro.browser.log;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.ixvoro.browser.MyApp;
import com.ixvoro.browser.net.NetworkStatus;
import com.ixvoro.browser.providers.StatisticsWrapper;
import com.ixvoro.browser.service.CommonService;
import com.ixvoro.browser.utils.SettingInfo;
import com.dalrarel.data.DTAgent;

import java.util.HashMap;
import java.util.Map;

public class StatisticsUtil {

	/**
	 * Separators of the upload text: UploadLogTask ends each header field with LOG_SPLITE_1 and
	 * closes the header with LOG_SPLITE_3; format also strips LOG_SPLITE_2 from values.
	 */
	public static final String LOG_SPLITE_1 = "_";
	public static final String LOG_SPLITE_2 = ";";
	public static final String LOG_SPLITE_3 = "|";

	/**
	 * Values for the fromType argument of the ad methods; they are logged and sent as given, and
	 * nothing here checks their range.
	 */
	public static final int ACTION_AD_FROM_TYPE1 = 1;
	public static final int ACTION_AD_FROM_TYPE2 = 2;
	public static final int ACTION_AD_FROM_TYPE3 = 3;
	public static final int ACTION_AD_FROM_TYPE4 = 4;

	/**
	 * Each action code names both the local log entry and the DTAgent event, so 4000 is recorded
	 * in DTAgent as event "4000".
	 */
	private static final int ACTION_OPEN_BROWSER = 4000;
	private static final int ACTION_OPEN_URL = 4001;
	private static final int ACTION_OPEN_GRID_URL = 4002;
	private static final int ACTION_CLICK_HOT_KEY = 4027;
	private static final int ACTION_CLICK_SEARCH_HOT_KEY = 4028;


	private static final int ACTION_PUSH_RECEIVE = 4100;
	private static final int ACTION_PUSH_SHOW = 4101;
	private static final int ACTION_PUSH_CLICK = 4102;
	private static final int ACTION_PUSH_OPEN_APP = 4103;
	private static final int ACTION_PUSH_OPEN_URL = 4104;
	private static final int ACTION_PUSH_DOWNLOAD_APP = 4105;
	private static final int ACTION_PUSH_DOWNLOADED_APP = 4106;
	private static final int ACTION_PUSH_INSTALLED_APP = 4107;
	private static final int ACTION_ADD_PUSH_TOKEN = 4108;

	private static final int ACTION_PUSH_SEARCH_KEY = 4009;
	// 定位
	private static final int ACTION_PUSH_LOCATION = 4010;

	//widget
	private static final int ACTION_WIDGET_ADD = 4011;
	private static final int ACTION_WIDGET_DELETE = 4012;
	private static final int ACTION_WIDGET_ORDER = 4013;
	//推荐下载升级
	private static final int ACTION_RECOMMEND_DOWNLOAD = 4014;
	private static final int ACTION_RECOMMEND_DOWNLOAD_FINISHED = 4015;
	private static final int ACTION_RECOMMEND_INSTALL = 4016;
	public static final int TYPE_FLOW = 1;
	public static final int TYPE_SEARCH = 2;
	public static final int TYPE_VIDEO = 3;
	public static final int TYPE_WEATHER = 4;
	private static final int ACTION_PRELOAD = 4017; // 预装应用安装成功
	private static final int ACTION_OTA_RECOMMEND_DOWNLOAD = 4018;//内部推荐下载升级
	private static final int ACTION_OTA_RECOMMEND_INSTALL = 4019;
	//直接下载安装
	private static final int ACTION_DOWNLOAD = 4020;
	private static final int ACTION_DOWNLOAD_FINISHED = 4021;
	private static final int ACTION_INSTALL = 4022;
	//广告统计
	private static final int ACTION_AD_DOWNLOAD = 4023;
	private static final int ACTION_AD_DOWNLOAD_FINISHED = 4024;
	private static final int ACTION_AD_INSTALL = 4025;
	private static final int ACTION_AD_OPEN_URL = 4026;

	/**
	 * The product is computed in int and fits (18,000,000 ms, below 2^31) before it widens to
	 * long.
	 */
	public static final long LOG_UPLOAD_BETWEEN = 1000 * 60 * 60 * 5;// 5小时上传一次日志

	/**
	 * 处理log用到的特殊字符
	 *
	 * @param originString
	 * @return
	 */
	public static String format(String originString) {
		// Removes every "_", ";", "|" and space, so "a_b c|d" becomes "abcd"; a null argument
		// throws NullPointerException at the first replace.
		return originString.replace(LOG_SPLITE_1, "").replace(LOG_SPLITE_2, "")
				.replace(LOG_SPLITE_3, "").replace(" ", "");
	}

	/**
	 * 打开浏览器
	 */
	public static void addOpenBrowser() {//打开浏览器
		// Only a timestamp goes to DTAgent, and the local entry is written with no values.
		addLog(ACTION_OPEN_BROWSER, false, false);
		Map<String, String> prop = new HashMap<String, String>();
		prop.put("time", String.valueOf(System.currentTimeMillis()));
		DTAgent.recordEvent(String.valueOf(ACTION_OPEN_BROWSER), prop);
	}
	/**
	 * 输入框打开url
	 * @param url
	 */
	public static void addOpenUrl(String url) { //输入框打开url
		// TextUtils.isEmpty is true for both null and "", so a missing url records nothing in
		// either sink.
		if (TextUtils.isEmpty(url)) {
			return;
		}
		addLog(ACTION_OPEN_URL, false, false, url);
		Map<String, String> prop = new HashMap<String, String>();
		prop.put("time", String.valueOf(System.currentTimeMillis()));
		prop.put("title", url);
		DTAgent.recordEvent(String.valueOf(ACTION_OPEN_URL), prop);
	}
	/**
	 * 九宫格打开url
	 * @param url
	 * @param from 位置
	 */
	public static void addOpenGridUrl(String url,int from) { //九宫格的url
		if(TextUtils.isEmpty(url)){
			return;
		}
		// from is stored in the local entry after the url and is sent to DTAgent as "position".
		addLog(ACTION_OPEN_GRID_URL, false, false, url,from);
		Map<String, String> prop = new HashMap<String, String>();
		prop.put("time", String.valueOf(System.currentTimeMillis()));
		prop.put("title", url);
		prop.put("position", String.valueOf(from));
		DTAgent.recordEvent(String.valueOf(ACTION_OPEN_GRID_URL), prop);
	}

	/**
	 * 点击热点网址
	 * @param sid 热点网址id
	 */
	public static void addClickHotKey(String sid){
		// Returns early on a null or empty id, like the url methods above; the push, widget and
		// download methods below have no such guard.
		if (TextUtils.isEmpty(sid)){
			return;
		}
		addLog(ACTION_CLICK_HOT_KEY, false, false, sid);
		Map<String, String> prop = new HashMap<String, String>();
		prop.put("time", String.valueOf(System.currentTimeMillis()));
		prop.put("id", sid);
		DTAgent.recordEvent(String.valueOf(ACTION_CLICK_HOT_KEY), prop);
	}

	/**
	 * 输入框打开热搜
	 * @param url
	 */
	public static void addClickSearchHotKey(String url){
		if (TextUtils.isEmpty(url)) {
			return;
		}
		addLog(ACTION_CLICK_SEARCH_HOT_KEY, false, false, url);
		Map<String, String> prop = new HashMap<String, String>();
		prop.put("time", String.valueOf(System.currentTimeMillis()));
		prop.put("title", url);
		DTAgent.recordEvent(String.valueOf(ACTION_CLICK_SEARCH_HOT_KEY), prop);
	}

	//push相关
	public static void addOpenAppLog(String packageName,long pushId){
		// Uses the same code, 4103, as addPushOpenAppLog but passes the package name before
		// pushId, so local entries with that code hold their values in either order depending on
		// the caller.
		addLog(ACTION_PUSH_OPEN_APP, false, false, packageName, pushId);
		Map<String, String> prop = new HashMap<String, String>();
		prop.put("time", String.valueOf(System.currentTimeMillis()));
		prop.put("pkg", packageName);
		prop.put("pushId", String.valueOf(pushId));
		DTAgent.recordEvent(String.valueOf(ACTION_PUSH_OPEN_APP), prop);
	}
	public static void addPushShowLog(long pushId){
		// pushId is passed through String.valueOf, so an id of 0 is sent as "0" rather than being
		// skipped.
		addLog(ACTION_PUSH_SHOW, false, false, pushId);
		Map<String, String> prop = new HashMap<String, String>();
		prop.put("time", String.valueOf(System.currentTimeMillis()));
		prop.put("pushId", String.valueOf(pushId));
		DTAgent.recordEvent(String.valueOf(ACTION_PUSH_SHOW), prop);
	}
	public static void addPushClickLog(long pushId){
		addLog(ACTION_PUSH_CLICK, false, false, pushId);
		Map<String, String> prop = new HashMap<String, String>();
		prop.put("time", String.valueOf(System.currentTimeMillis()));
		prop.put("pushId", String.valueOf(pushId));
		DTAgent.recordEvent(String.valueOf(ACTION_PUSH_CLICK), prop);
	}
	public static void addPushOpenAppLog(long pushId, String packageName){
		addLog(ACTION_PUSH_OPEN_APP, false, false, pushId, packageName);
		Map<String, String> prop = new HashMap<String, String>();
		prop.put("time", String.valueOf(System.currentTimeMillis()));
		prop.put("pkg", packageName);
		prop.put("pushId", String.valueOf(pushId));
		DTAgent.recordEvent(String.valueOf(ACTION_PUSH_OPEN_APP), prop);
	}
	public static void addPushReceiveLog(long pushId){
		addLog(ACTION_PUSH_RECEIVE, false, false, pushId);
		Map<String, String> prop = new HashMap<String, String>();
		prop.put("time", String.valueOf(System.currentTimeMillis()));
		prop.put("pushId", String.valueOf(pushId));
		DTAgent.recordEvent(String.valueOf(ACTION_PUSH_RECEIVE), prop);
	}
	public static void addPushOpenUrlLog(long pushId, String url){
		addLog(ACTION_PUSH_OPEN_URL, false, false, pushId, url);
		Map<String, String> prop = new HashMap<String, String>();
		prop.put("time", String.valueOf(System.currentTimeMillis()));
		prop.put("url", url);
		prop.put("pushId", String.valueOf(pushId));
		DTAgent.recordEvent(String.valueOf(ACTION_PUSH_OPEN_URL), prop);
	}
	public static void addPushDownloadLog(String packageName){
		// packageName goes into the map unchanged and HashMap accepts null, so a null name is sent
		// as a null value; methods that wrap pck in String.valueOf send the text "null" instead.
		addLog(ACTION_PUSH_DOWNLOAD_APP, false, false, packageName);
		Map<String, String> prop = new HashMap<String, String>();
		prop.put("time", String.valueOf(System.currentTimeMillis()));
		prop.put("pkg", packageName);
		DTAgent.recordEvent(String.valueOf(ACTION_PUSH_DOWNLOAD_APP), prop);
	}
	public static void addPushDownloadFinishLog(String packageName){
		addLog(ACTION_PUSH_DOWNLOADED_APP, false, false, packageName);
		Map<String, String> prop = new HashMap<String, String>();
		prop.put("time", String.valueOf(System.currentTimeMillis()));
		prop.put("pkg", packageName);
		DTAgent.recordEvent(String.valueOf(ACTION_PUSH_DOWNLOADED_APP), prop);
	}
	public static void addPushInstallLog(String packageName,String crc32){
		addLog(ACTION_PUSH_INSTALLED_APP, false, false, packageName, crc32);
		Map<String, String> prop = new HashMap<String, String>();
		prop.put("time", String.valueOf(System.currentTimeMillis()));
		prop.put("pkg", packageName);
		prop.put("crc32", crc32);
		DTAgent.recordEvent(String.valueOf(ACTION_PUSH_INSTALLED_APP), prop);
	}
	public static void addPushTokenLog(String token){
		// Passes true for isSingleValue where most callers pass false; what that flag changes is
		// decided inside StatisticsWrapper.
		addLog(ACTION_ADD_PUSH_TOKEN, false, true, token);
		Map<String, String> prop = new HashMap<String, String>();
		prop.put("time", String.valueOf(System.currentTimeMillis()));
		prop.put("token", token);
		DTAgent.recordEvent(String.valueOf(ACTION_ADD_PUSH_TOKEN), prop);
	}
	/**
	 * 输入框搜索
	 * @param word
	 */
	public static void addSearchWordLog(String word){
		addLog(ACTION_PUSH_SEARCH_KEY, false, false, word);
		Map<String, String> prop = new HashMap<String, String>();
		prop.put("time", String.valueOf(System.currentTimeMillis()));
		prop.put("word", word);
		DTAgent.recordEvent(String.valueOf(ACTION_PUSH_SEARCH_KEY), prop);
	}
//	定位
	public static void addLocationLog(String locationCode){
		addLog(ACTION_PUSH_LOCATION, false, false, locationCode);
		Map<String, String> prop = new HashMap<String, String>();
		prop.put("time", String.valueOf(System.currentTimeMillis()));
		prop.put("location", locationCode);
	}

	//widget添加
	public static void addWidgetLog(int from){
		// The widget methods send their int argument to DTAgent as "type".
		addLog(ACTION_WIDGET_ADD, false, false, from);
		Map<String, String> prop = new HashMap<String, String>();
		prop.put("time", String.valueOf(System.currentTimeMillis()));
		prop.put("type", String.valueOf(from));
		DTAgent.recordEvent(String.valueOf(ACTION_WIDGET_ADD), prop);
	}

	//widget删除
	public static void addWidgetDeleteLog(int from){
		addLog(ACTION_WIDGET_DELETE, false, false, from);
		Map<String, String> prop = new HashMap<String, String>();
		prop.put("time", String.valueOf(System.currentTimeMillis()));
		prop.put("type", String.valueOf(from));
		DTAgent.recordEvent(String.valueOf(ACTION_WIDGET_DELETE), prop);
	}

	//widget排序
	public static void addWidgetOrderLog(int from){
		addLog(ACTION_WIDGET_ORDER, false, false, from);
		Map<String, String> prop = new HashMap<String, String>();
		prop.put("time", String.valueOf(System.currentTimeMillis()));
		prop.put("type", String.valueOf(from));
		DTAgent.recordEvent(String.valueOf(ACTION_WIDGET_ORDER), prop);
	}

	//推荐下载升级
	public static void addRecommendDownload(String pck) {
		// String.valueOf turns a null pck into the four-character text "null" in the DTAgent map,
		// while addLog receives the null itself.
		addLog(ACTION_RECOMMEND_DOWNLOAD, false, false, pck);
		Map<String, String> prop = new HashMap<String, String>();
		prop.put("time", String.valueOf(System.currentTimeMillis()));
		prop.put("pck", String.valueOf(pck));
		DTAgent.recordEvent(String.valueOf(ACTION_RECOMMEND_DOWNLOAD), prop);
	}

	public static void addRecommendDownloadFinished(String pck) {
		// This method and the OTA, preload and recommend-install methods pass isSingleValue true,
		// while addRecommendDownload passes false.
		addLog(ACTION_RECOMMEND_DOWNLOAD_FINISHED, false, true, pck);
		Map<String, String> prop = new HashMap<String, String>();
		prop.put("time", String.valueOf(System.currentTimeMillis()));
		prop.put("pck", String.valueOf(pck));
		DTAgent.recordEvent(String.valueOf(ACTION_RECOMMEND_DOWNLOAD_FINISHED), prop);
	}

	//内部推荐
	public static void addOtaRecommendDownload(String pck, String crc32) {
		addLog(ACTION_OTA_RECOMMEND_DOWNLOAD, false, true, pck, crc32);
		Map<String, String> prop = new HashMap<String, String>();
		prop.put("time", String.valueOf(System.currentTimeMillis()));
		prop.put("pck", String.valueOf(pck));
		prop.put("crc32", crc32);
		DTAgent.recordEvent(String.valueOf(ACTION_OTA_RECOMMEND_DOWNLOAD), prop);
	}

	public static void addOtaRecommendInstall(String pck, String crc32) {
		addLog(ACTION_OTA_RECOMMEND_INSTALL, false, true, pck, crc32);
		Map<String, String> prop = new HashMap<String, String>();
		prop.put("time", String.valueOf(System.currentTimeMillis()));
		prop.put("pck", String.valueOf(pck));
		prop.put("crc32", crc32);
		DTAgent.recordEvent(String.valueOf(ACTION_OTA_RECOMMEND_INSTALL), prop);
	}
	//    预置应用安装
	public static void addLocalRecommendInstall(String pck, String crc32) {
		addLog(ACTION_PRELOAD, false, true, pck, crc32);
		Map<String, String> prop = new HashMap<String, String>();
		prop.put("time", String.valueOf(System.currentTimeMillis()));
		prop.put("pck", String.valueOf(pck));
		prop.put("crc32", crc32);
		DTAgent.recordEvent(String.valueOf(ACTION_PRELOAD), prop);
	}
	public static void addRecommendInstall(String pck, String crc32) {
		addLog(ACTION_RECOMMEND_INSTALL, false, true, pck, crc32);
		Map<String, String> prop = new HashMap<String, String>();
		prop.put("time", String.valueOf(System.currentTimeMillis()));
		prop.put("pck", String.valueOf(pck));
		prop.put("crc32", crc32);
		DTAgent.recordEvent(String.valueOf(ACTION_RECOMMEND_INSTALL), prop);
	}
	//直接下载安装
	public static void addDownload(String pck) {
		addLog(ACTION_DOWNLOAD, false, false, pck);
		Map<String, String> prop = new HashMap<String, String>();
		prop.put("time", String.valueOf(System.currentTimeMillis()));
		prop.put("pck", String.valueOf(pck));
		DTAgent.recordEvent(String.valueOf(ACTION_DOWNLOAD), prop);
	}
	public static void addDownloadFinished(String pck) {
		addLog(ACTION_DOWNLOAD_FINISHED, false, false, pck);
		Map<String, String> prop = new HashMap<String, String>();
		prop.put("time", String.valueOf(System.currentTimeMillis()));
		prop.put("pck", String.valueOf(pck));
		DTAgent.recordEvent(String.valueOf(ACTION_DOWNLOAD_FINISHED), prop);
	}
	public static void addInstall(String pck, String crc32) {
		addLog(ACTION_INSTALL, false, false, pck, crc32);
		Map<String, String> prop = new HashMap<String, String>();
		prop.put("time", String.valueOf(System.currentTimeMillis()));
		prop.put("pck", String.valueOf(pck));
		prop.put("crc32", crc32);
		DTAgent.recordEvent(String.valueOf(ACTION_INSTALL), prop);
	}
	public static void addAdDownload(String pck, int fromType) {//下载
		addLog(ACTION_AD_DOWNLOAD, false, false, pck, fromType);
		Map<String, String> prop = new HashMap<String, String>();
		prop.put("time", String.valueOf(System.currentTimeMillis()));
		prop.put("pck", String.valueOf(pck));
		prop.put("fromType", String.valueOf(fromType));
		DTAgent.recordEvent(String.valueOf(ACTION_AD_DOWNLOAD), prop);
	}
	public static void addAdDownloadFinished(String pck, int fromType) {//下载完成
		addLog(ACTION_AD_DOWNLOAD_FINISHED, false, false, pck, fromType);
		Map<String, String> prop = new HashMap<String, String>();
		prop.put("time", String.valueOf(System.currentTimeMillis()));
		prop.put("pck", String.valueOf(pck));
		prop.put("fromType", String.valueOf(fromType));
		DTAgent.recordEvent(String.valueOf(ACTION_AD_DOWNLOAD_FINISHED), prop);
	}
	public static void addAdInstall(String pck, String crc32, int fromType) {//安装
		// The local entry holds the values in call order: package, crc32, then fromType.
		addLog(ACTION_AD_INSTALL, false, false, pck, crc32, fromType);
		Map<String, String> prop = new HashMap<String, String>();
		prop.put("time", String.valueOf(System.currentTimeMillis()));
		prop.put("pck", String.valueOf(pck));
		prop.put("crc32", crc32);
		prop.put("fromType", String.valueOf(fromType));
		DTAgent.recordEvent(String.valueOf(ACTION_AD_INSTALL), prop);
	}
	public static void addADOpenUrl(int adId, int fromType) {
		addLog(ACTION_AD_OPEN_URL, false, false, adId, fromType);
		Map<String, String> prop = new HashMap<String, String>();
		prop.put("time", String.valueOf(System.currentTimeMillis()));
		prop.put("adid", String.valueOf(adId));
		prop.put("fromType", String.valueOf(fromType));
		DTAgent.recordEvent(String.valueOf(ACTION_AD_OPEN_URL), prop);
	}

	/**
	 * Single path into the local store: every add method except addSearchEvent and
	 * addPageJumpEvent calls it, and the varargs values are handed on in the order given.
	 */
	public static void addLog(int action, boolean isSingleKey, boolean isSingleValue, Object... value) {
		StatisticsWrapper.addLog(action, isSingleKey, isSingleValue, value);
	}

	public static void setStatisticsAlarm() {
		// The application context is used so the service PendingIntent does not depend on any
		// activity.
		Context sContext = MyApp.getInstance().getApplicationContext();
		AlarmManager mAlarmManager = (AlarmManager) sContext.getSystemService(Context.ALARM_SERVICE);
		Intent intent = CommonService.pendingCommonService(sContext, CommonService.ACTION_UPLOAD_LOG);
		// Request code 0 with FLAG_UPDATE_CURRENT makes repeated calls with an equal intent
		// resolve to the same PendingIntent, so AlarmManager replaces the earlier alarm instead of
		// adding a second one.
		PendingIntent pendingIntent = PendingIntent.getService(sContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		// RTC fires by wall-clock time without waking the device. The first trigger is now, so
		// setting the alarm also requests an upload at once and then every 18,000,000 ms.
		mAlarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), LOG_UPLOAD_BETWEEN, pendingIntent);
	}
	
	/**
	 * 处理要上传的log,5小时上传一次
	 */
	public static synchronized void  uploadLog() {
		try {
			// Any exception from the checks or from starting the task is only printed, and no
			// upload happens on that call.
			if (NetworkStatus.getInstance().isConnected()) {//有网络
				// Example: last upload at 08:00 and now 14:00 gives 6 h, above 5 h, so the upload
				// starts; at 12:00 it gives 4 h and nothing happens; a clock set back before 08:00
				// gives a negative value, which also uploads.
				long logUploadTime = System.currentTimeMillis() - SettingInfo.getInstance().logLastUpdateTime;
				if (logUploadTime > LOG_UPLOAD_BETWEEN || logUploadTime < 0) {//距上次上传超过5小时或时间异常时上传
					startUploadLogTask();
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Locks the class like uploadLog; the lock is reentrant, so uploadLog can call this while
	 * holding it. Each call executes a new task without checking for one already running.
	 */
	public static synchronized void startUploadLogTask(){
		new UploadLogTask().execute();
	}
	
	/**
	 * Left-pads the hex text with zeros until it has bytes characters. For example, (4, 255) gives
	 * "ff" and then "00ff". Longer text is not cut, and a negative value keeps all eight digits,
	 * so -1 gives "ffffffff".
	 */
	public static String formatNumberToHex(int bytes,int value) {
		String hexStr = Integer.toHexString(value);
		int poor = bytes - hexStr.length();
		for (int i=0 ;i<poor;i++) {
			hexStr = "0" + hexStr;
		}
		return hexStr;
	}
	
	/**
	 * Same zero padding without any conversion, so (6, "1a2") gives "0001a2"; a null value throws
	 * when its length is read.
	 */
	public static String formatNumberToHex(int bytes,String value) {
		String hexStr = value;
		int poor = bytes - hexStr.length();
		for (int i=0 ;i<poor;i++) {
			hexStr = "0" + hexStr;
		}
		return hexStr;
	}


	/**
	 * Goes only to DTAgent under a fixed event name, with no local entry and no format applied to
	 * the values.
	 */
	public static void addSearchEvent(String searchEngineName, String searchTerms){
		Map<String, String> prop = new HashMap<String, String>();
		prop.put("keyword", searchTerms);
		prop.put("searchengine", searchEngineName);
		DTAgent.recordEvent("__DE_search", prop);
	}
	/**
	 * Like addSearchEvent, this reaches only DTAgent, sending the url under a fixed event name.
	 */
	public static void addPageJumpEvent(String url, String referer){
		Map<String, String> prop = new HashMap<String, String>();
		prop.put("url", url);
		DTAgent.recordEvent("__DE_webbrowse", prop);
	}
}
