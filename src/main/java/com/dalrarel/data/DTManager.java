/*
 * Builds analytics records for page visits, sessions, custom events and errors, each as a JSON
 * object with a shared header from getHeaderJSON, and queues them through MessageUtils.insertMsg.
 * All state is static: init must succeed once with a non-null Context before preferencesHelper is
 * usable, and most entry points call init again first. onResume and onPause pair timestamps to
 * compute page duration in seconds. isCreateNewSessionID starts a new session when none is held or
 * the saved session time is older than the configured timeout. Preference switches and a
 * session-count limit decide whether page, error and event records are written.
 */
package com.dalrarel.data;

import android.content.Context;
import android.text.TextUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * DTManager	数据上报和处理，做为数据上报和处理的唯一动作执行者
 */
class DTManager {

    /**
     * Set only in init; isAppExit, saveAppExitTime and onAppExit use it without calling init, so
     * they depend on an earlier init call.
     */
    private static PreferencesHelper preferencesHelper;	//配置SharePreferences的辅助类实例
    /**
     * Holds the application context, not the passed one; once non-null, later init calls return at
     * once, and onPageStart and onPageEnd do nothing while it is null.
     */
    private static Context context = null;				//程序上下文，必须被正确初始化，否则所有数据处理都不会执行
    /**
     * Whole seconds as text, e.g. start 1000 ms and end 6500 ms give "5".
     */
    private static String duration = null;				//一次页面启动结束记录时间长度
    /**
     * Null means the next onResume generates a new session; the header sid is read from
     * preferencesHelper, not from this field.
     */
    private static String session_id = null;			//上报的session_id
    /**
     * Becomes the prf (source page) of the next page record.
     */
    private static String last_activity = "";			//上次启动页面的名称
    private static String current_activity = "";		//当前页面的名称
    private static String appId = "";					//应用ID
    private static String channelId = "";				//渠道名称
    /**
     * Milliseconds; start is set in onResume and end in onPause.
     */
    private static long start = 0, end = 0;				//页面启动始末的时间戳
    /**
     * onPageEnd only checks that an entry exists and is non-zero; the reported duration comes from
     * start and end instead.
     */
    private static HashMap<String,Long> pageDurationMap = new HashMap<String, Long>();	//以页面名称为key，记录页面启动时长的集合
    /**
     * A second recordEventStart for the same id overwrites the earlier timestamp.
     */
    private static HashMap<String, Long> eventDurationMap = new HashMap<String, Long>();//以事件ID为key,记录事件时长的集合

    /**
     * 初始化数据上报模块
     * @param context
     * @param baiduId
     */
    protected synchronized static void init(Context context, String baiduId, String channel) {
        // Already initialised, so later ids and channels passed here are ignored.
        if (DTManager.context != null) {
            return;
        }else if (context == null) {
            return;
        }
        appId = baiduId;
        channelId = channel;
        DTManager.context = context.getApplicationContext();	// 上下文
        DeviceInfo.initDeviceInfo(context, appId, channelId);	// 准备初始数据
        DTConfig.initConfig(context, appId, channelId);

        preferencesHelper = PreferencesHelper.getInstance(context);	// 配置文件存取工具

        // Messages cached by earlier runs are handed to HttpController one by one when
        // initialisation succeeds.
        ArrayList<MessageModel> list = MessageUtils.getEventMsg(DTManager.context);	// 获取缓存的事件数据并发送

        for (MessageModel msgModel : list) {
            HttpController.getInstance().sendManyData(context, msgModel);
        }

        preferencesHelper.saveAppId(appId);			// 存入应用ID
        preferencesHelper.saveChannelId(channelId);	// 存入渠道号
    }

    /**
     * 页面启动结束的数据上报
     * @param context
     */
    protected static void onPause(Context context){
        // Entry points pass the stored appId and channelId back in, so this is a no-op once
        // initialised.
        DTManager.init(context, appId, channelId);
        // Refreshes the session time on every pause; isCreateNewSessionID measures the timeout
        // from this value.
        preferencesHelper.setSessionTime();				// 更新session时间
        end = Long.valueOf(System.currentTimeMillis());
        duration = (end - start)/1000+"";
        // TextUtils.isEmpty also treats null as empty, so after onPageEnd sets current_activity to
        // null, a further pause writes no page record.
        if(!TextUtils.isEmpty(current_activity)){		// 页面名不为空
            savePause();
        }
    }
    /**
     * 判断页面是否上报
     * @return
     */
    private static boolean isFilterPage(){
        // Called with false here, as in the other filters; only generateSeesion passes true.
        boolean isOverFlow = preferencesHelper.sessionCountOverFlow(false);	// session次数是否超限
        if(isOverFlow == true){
            return false;
        }else{
            return preferencesHelper.reportEnable();	// 系统级的上报开关状态
        }
    }

    /**
     * 保存页面数据pid[页面名称]-prf[来源页面]-du[时长]，待发送
     */
    private static void savePause(){
        if(isFilterPage()){	//判断页面启动结束数据是否被过滤
            try {
                JSONObject jsonObject = getHeaderJSON(DTConfig.MT_PAGE);
                // 以下是请求参数
                if(current_activity.equals(last_activity)){
                    jsonObject.put("pid", current_activity);
                    jsonObject.put("prf", "");
                }else{
                    jsonObject.put("pid", current_activity);
                    jsonObject.put("prf", last_activity);
                }
                jsonObject.put("du", duration);				// 页面时长
                // last_activity advances only when the page passes the filter and the JSON is
                // built.
                last_activity = current_activity;
                MessageUtils.insertMsg(context, jsonObject.toString());
            } catch (JSONException e) {
                // Routed to onError(String), which queues an error record only if error reporting
                // is allowed.
                DTManager.onError(context, e.getMessage());
            }
        }
    }

    /**
     * 页面启动
     * @param context
     */
    protected static void onResume(Context context, String activityName){
        DTManager.init(context, appId, channelId);	// 初始化
        // Read by the next onPause to compute the page duration.
        start = Long.valueOf(System.currentTimeMillis());	// 页面启动时间戳（毫秒）
        // Runs on every resume, so returning after the timeout starts a new session.
        isCreateNewSessionID();						// 按需重新生成SessionID
        // With no name, the page is taken from DeviceInfo only when automatic page collection is
        // on; otherwise current_activity keeps its previous value.
        if( TextUtils.isEmpty( activityName ) ) {
            if(preferencesHelper.getAutoPageEnable() ){	// 页面是否自动采集
                current_activity = DeviceInfo.getActivityName();
            }
        } else {
            current_activity = activityName;
        }
    }

    /**
     * 判断是否需要重新生成seesionID
     */
    private synchronized static void isCreateNewSessionID(){
        try {
            // Null on first use and after onAppExit.
            if( session_id == null ) {		// 如果session_id为空，生成session 此处为给全局变量session_id重新赋值。
                generateSeesion();		// 生成session
            } else {
                long currenttime = System.currentTimeMillis();	// 当前时间，精确到毫秒
                long session_save_time = preferencesHelper.getSessionTime();		// 上次保存的session时间
                //如果当前时间减去上一次活动时间大于session超时时间，重新生成sessionid
                if(currenttime - session_save_time > preferencesHelper.getTimeoutMillis()){	// 判断session是否过期
                    generateSeesion();	//生成session
                }
            }
        } catch (Exception e) {
            DTManager.onError(context, e.getMessage());		// 报错
        }
    }

    /**
     * 应用退出，上报session结束信息
     */
    protected static void onAppExit(boolean b){
        try {
            // Clearing these makes the next onResume open a new session and the next page report
            // no source.
            session_id = null;
            current_activity = "";
            last_activity = "";
            long startTime = preferencesHelper.getAppStartTime();
            long exitTime = 0;
            // True takes the current time in seconds; false uses the value stored by
            // saveAppExitTime.
            if(b){
                exitTime = System.currentTimeMillis() / 1000;
            }else{
                exitTime = preferencesHelper.getAppExitTime();
            }
            // Zero means not recorded; a record is written only when both are set and exit is
            // after start.
            if(startTime != 0 && exitTime != 0){
                long du = exitTime - startTime;
                if(du > 0){
                    JSONObject jsonObject = getHeaderJSON(DTConfig.MT_SESSION_TERMINATE);
                    jsonObject.put("st", startTime);
                    jsonObject.put("et", exitTime);
                    jsonObject.put("du", du);
                    MessageUtils.insertMsg(context, jsonObject.toString());	//退出信息存入待发送
                    // The clean-exit flag is set only after a record is queued, so otherwise
                    // generateSeesion tries to report the termination later.
                    preferencesHelper.setAppExit(true);		//成功退出后标记为正常退出
                }
            }
        } catch (Exception e) {
            ;
        }

    }

    protected static boolean isAppExit(){
        return preferencesHelper.getAppExit();
    }

    /**
     * 生成seesionID
     * 首先判断退出标志位，为false上传上次的退出信息
     * 然后生成新的session_id，并上报launch信息
     */
    private static void generateSeesion(){
        preferencesHelper.sessionCountOverFlow(true);
        boolean exit = preferencesHelper.getAppExit();
        // False means the previous session never recorded its termination, so it is reported here
        // before the new launch.
        if(exit == false){
            // Session time is stored in milliseconds and is compared here in seconds.
            long lastSessionExTime = preferencesHelper.getSessionTime() / 1000;
            long appStartTime = preferencesHelper.getAppStartTime();
            try {
                // If the last activity second equals the start second (no pause since start), the
                // saved exit time is used instead, e.g. start 500 and session time 500000 ms give
                // 500, so getAppExitTime is taken.
                long exitTime = lastSessionExTime == appStartTime ? preferencesHelper.getAppExitTime() : lastSessionExTime;
                if(appStartTime != 0 && exitTime != 0){
                    long du = exitTime - appStartTime;
                    if(du > 0){
                        JSONObject jsonObject = getHeaderJSON(DTConfig.MT_SESSION_TERMINATE);
                        jsonObject.put("st", appStartTime);
                        jsonObject.put("et", exitTime);
                        jsonObject.put("du", du);
                        MessageUtils.insertMsg(context, jsonObject.toString());
                        preferencesHelper.setAppExit(true);
                    }
                }
            } catch (Exception e) {
                ;

            }
        }
        // New start time, id, session time and exit flag are all stored before the launch record,
        // so its header sid is already the new id.
        preferencesHelper.setAppStartTime();
        String sessionId = DeviceInfo.getTimeStamp();
        preferencesHelper.setSessionTime();
        preferencesHelper.setSessionID(sessionId);
        preferencesHelper.setAppExit(false);
        session_id = sessionId;
        try {
            JSONObject jsonObject = getHeaderJSON(DTConfig.MT_SESSION_LAUNCH);
            jsonObject.put("device", DeviceInfo.deviceInfo);
            jsonObject.put("app", DeviceInfo.appInfo);
            String userInfo = preferencesHelper.getUserInfo();
            // User data is added only when stored text exists and the user switch is on;
            // unparsable JSON drops the whole launch record through the catch.
            if (!TextUtils.isEmpty(userInfo) && preferencesHelper.isUser()) {
                JSONObject userInfoJson = new JSONObject(userInfo);
                jsonObject.put("user", userInfoJson);
            }
            String location = preferencesHelper.getLocation();
            if (!TextUtils.isEmpty(location) && preferencesHelper.isLocation()) {
                JSONObject locationInfoJson = new JSONObject(location);
                jsonObject.put("location", locationInfoJson);
            }
            MessageUtils.insertMsg(context, jsonObject.toString());	// 存入发送器
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * 页面启动结束入口
     * 调用onPause
     * @param page
     */
    protected static void onPageEnd(String page){
        if(null != context) {
            // Requires a matching onPageStart; removing the entry stops a second end call for the
            // same page from reporting again.
            if (pageDurationMap.containsKey(page)) {
                long pageTime = pageDurationMap.remove(page);
                if (0 != pageTime && null != context) {
                    // After the pause record, current_activity is cleared so a later onPause
                    // without a new start writes nothing.
                    onPause(context);
                    current_activity = null;
                }
            }
        }
    }
    /**
     * 页面启动入口
     * 调用onResume
     * @param page
     */
    protected static void onPageStart(String page){
        if(null != context){
            current_activity = page;
            // Starting the same page twice overwrites the earlier time.
            pageDurationMap.put(page, System.currentTimeMillis() );
            if(null != context){
                onResume(context, page);
            }
        }
    }

    /**
     * 	异常信息入口
     * @param context
     * @param throwable
     */
    protected static void onError(Context context ,Throwable throwable){
        DTManager.init(context, appId, channelId);	// 初始化
        if(filterError()==true){	// 如果没有关闭error开关
            // Full stack trace text, not just the message.
            String errorMsg = getErrorInfo(throwable);	// 整理错误信息
            try {
                JSONObject jsonObject = getHeaderJSON(DTConfig.MT_ERROR);
                jsonObject.put("err", errorMsg);
                // Both onError overloads send ert 1.
                jsonObject.put("ert", 1);
                MessageUtils.insertMsg(context, jsonObject.toString());
            } catch (Exception e) {
                ;
            }
        }
    }
    /**
     * 获取异常的信息
     * @param throwable
     * @return
     */
    private static String getErrorInfo(Throwable throwable) {
        Writer writer = new StringWriter();
        PrintWriter pw = new PrintWriter(writer);
        throwable.printStackTrace(pw);
        // Closing flushes the PrintWriter into the StringWriter before it is read.
        pw.close();
        String error= writer.toString();
        return error;
    }
    /**
     * 获得最基本的包
     * @param mt
     * @return
     */
    protected static JSONObject getHeaderJSON(int mt){

        // Header fields shared by every record type; mt selects the record kind.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("mt", mt);
            jsonObject.put("sid", preferencesHelper.getSessionID());
            jsonObject.put("did", DeviceInfo.did);
            jsonObject.put("ai", appId);
            jsonObject.put("chl", channelId);
            jsonObject.put("av", DeviceInfo.appVersion);
            jsonObject.put("plt", 1);
            jsonObject.put("idx", preferencesHelper.getIncrementId());
            // Timestamp in seconds, unlike the millisecond values kept in the maps.
            jsonObject.put("ts", System.currentTimeMillis()/ 1000);
        } catch (Exception e) {
            e.printStackTrace();
            // Returns null when the header cannot be built.
            jsonObject = null;
        }
        return jsonObject;
    }
    /**
     * 上传异常信息
     * @param context
     * @param errorMsg
     */
    protected static void onError(Context context ,String errorMsg){
        DTManager.init(context, appId, channelId);
        if(filterError()==true){
            try {
                JSONObject jsonObject = getHeaderJSON(DTConfig.MT_ERROR);
                jsonObject.put("err", errorMsg);
                jsonObject.put("ert", 1);
                MessageUtils.insertMsg(context, jsonObject.toString());
            } catch (Exception e) {
                ;
            }
        }
    }


    /**
     * Initialises first, then replaces the default uncaught-exception handler for all threads with
     * CrashHandler.
     */
    protected static void setUncaughtExceptionHandler(Context context){
        DTManager.init(context, appId, channelId);
        CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.init(context);
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);
    }

    /**
     * 过滤掉被关闭的异常
     * @return		返回开关状态
     */
    protected static boolean filterError(){
        // Order of checks: session-count limit, global report switch, then the error switch.
        boolean isOverFlow = preferencesHelper.sessionCountOverFlow(false);	// session次数是否超限
        if(isOverFlow == true){		// 如果超限
            return false;
        }else if(!preferencesHelper.reportEnable()){	// 如果关闭
            return false;
        }else{
            return preferencesHelper.isError();
        }
    }

    /**
     * 保存事件
     * @param eventObject
     */
    protected static void recordEvent(EventObject eventObject){
        // filterEvent returns false before init, so no record is built then.
        boolean isAllow = filterEvent(eventObject.getEventId());	// 当前eventid是否允许上报
        if(isAllow){
            try {
                JSONObject jsonObject = getHeaderJSON(DTConfig.MT_EVENT);
                jsonObject.put("evid", eventObject.getEventId());
                jsonObject.put("count", eventObject.getCount());

                // Parameters are copied key by key into the ekv object.
                if(eventObject.getParameters() != null){
                    JSONObject ekv = new JSONObject();
                    Set<String> set = eventObject.getParameters().keySet();
                    Iterator<String> iter = set.iterator();
                    while(iter.hasNext()){
                        String key = iter.next();
                        ekv.put(key, eventObject.getParameters().get(key));
                    }
                    jsonObject.put("ekv", ekv);
                }
                // sum is left out when it is zero.
                if(eventObject.getSum() != 0){
                    jsonObject.put("sum", eventObject.getSum());
                }
                // One-off events always report du 0; timed events go through recordEventEnd.
                jsonObject.put("du", 0);
                MessageUtils.insertMsg(context, jsonObject.toString());
            } catch (Exception e) {
                ;
            }
        }

    }

    /**
     * 判断用户当前的event事件有没有被用户关闭
     * @param key
     * @return
     */
    protected static boolean filterEvent(String key ){
        if(preferencesHelper == null ){
            return false;
        }
        boolean isOverFlow = preferencesHelper.sessionCountOverFlow(false);
        if(isOverFlow == true){
            return false;
        }else if(!preferencesHelper.reportEnable()){
            return false;
        }else{
            boolean isAllow = preferencesHelper.isEvent();
            Set<String> disableEvents = preferencesHelper.getDisableEvents();
            // A listed disabled event is refused even when event reporting is on.
            if(disableEvents.contains(key)){
                return false;
            }
            return isAllow;
        }
    }

    /**
     * 记录event事件的启动
     * @param eventId
     */
    protected static void recordEventStart(String eventId){
        // Stores the start without any filter or init, so it works before initialisation.
        eventDurationMap.put(eventId, System.currentTimeMillis());
    }
    /**
     * 记录event事件结束
     * @param eventId
     */
    protected static void recordEventEnd(String eventId){
        boolean isAllow = filterEvent(eventId);		// 判断开关是否开启
        if(isAllow){
            // When the filter refuses the event, the start entry is left in the map.
            if(eventDurationMap.containsKey(eventId)){
                long st = eventDurationMap.remove(eventId);
                long current = System.currentTimeMillis();
                // Truncated to whole seconds, e.g. 2500 ms gives 2.
                long du = (current - st) / 1000 ;
                try {
                    JSONObject jsonObject = getHeaderJSON(DTConfig.MT_EVENT);
                    jsonObject.put("evid", eventId);
                    jsonObject.put("count", 1);
                    jsonObject.put("du", du);
                    MessageUtils.insertMsg(context, jsonObject.toString());
                } catch (Exception e) {
                    ;
                }
            }
        }
    }

    protected static void saveAppExitTime(long second){
        // onAppExit(false) and generateSeesion read this value back as the exit time.
        preferencesHelper.setAppExitTime(second);			//保存应用退出时间
    }

}
