/*
 * Draws a clock and weather widget and keeps it redrawn. `refreshView` builds a new layout for
 * each instance with the date, four digit images for HH:MM, and the temperature and description
 * from `SPUtil` preferences. The layout also gets two click targets that open `RefreshActivity`
 * with type 2 (clock) or 3 (weather). Redraws happen in `onUpdate`, in `onEnabled` and on the two
 * refresh broadcasts handled in `onReceive`, and `onUpdate` also starts the weather action of
 * `CommonService`. `onDeleted` cancels the weather alarm by rebuilding an equal `PendingIntent`.
 */
package com.ixvoro.browser.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.ixvoro.browser.R;
import com.ixvoro.browser.log.StatisticsUtil;
import com.ixvoro.browser.service.CommonService;
import com.ixvoro.browser.ui.activities.RefreshActivity;
import com.ixvoro.browser.utils.SPUtil;
import com.ixvoro.browser.utils.Util;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class WeatherWidgetProvider extends AppWidgetProvider {

    /**
     * Public so other code can broadcast them; `onReceive` answers either one by redrawing all
     * instances.
     */
    public final static String ACTION_REFRESH_TIME = "com.ixvoro.browser.weatherwidget.REFRESH_TIME";
    public final static String ACTION_REFRESH_WEATHER = "com.ixvoro.browser.weatherwidget.REFRESH_WEATHER";
    
    
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    	 System.out.println("onupdate");
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // Drawing comes before the service starts, so the widget shows the stored weather values
        // straight away.
        refreshView(context);
        CommonService.actionCommonService(context, CommonService.ACTION_WEATHER);

        // The preference makes the order log fire only while the flag is still unset.
        if (!(Boolean)SPUtil.getInstant(context).get("isweatherwidgetorder", false)) {

            SPUtil.getInstant(context).save("isweatherwidgetorder", true);
            StatisticsUtil.addWidgetOrderLog(4);

        }

    }
    
    
    
    
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        System.out.println("onDeleted widget");
        // `AlarmManager.cancel` matches by `PendingIntent` equality, so this finds the alarm only
        // if it was set with the same `pendingCommonService` intent and request code 111. It runs
        // whenever any instance is deleted, not just the last one.
        AlarmManager sAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = CommonService.pendingCommonService(context, CommonService.ACTION_WEATHER);
        PendingIntent operation = PendingIntent.getService(context, 111, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        sAlarmManager.cancel(operation);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        refreshView(context);
        StatisticsUtil.addWidgetLog(4);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        StatisticsUtil.addWidgetDeleteLog(4);
    }
    
    
    
    
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        String action = intent.getAction();
        // Other actions are left to the base class alone.
        if (ACTION_REFRESH_TIME.equals(action) || ACTION_REFRESH_WEATHER.equals(action)) {
        	System.out.println("onReceive:"+action);
            refreshView(context);
        }
    }
    
    
    
    
    private void refreshView(Context context) {
        AppWidgetManager am = AppWidgetManager.getInstance(context);
        // When no instance exists the array is empty and nothing is drawn.
        int [] appWidgetIds = am.getAppWidgetIds(new ComponentName(context, WeatherWidgetProvider.class));
        for (int i=0; i<appWidgetIds.length; i++) {
            refreshView(context, appWidgetIds[i]);
        }
    }
    
    
    
    
    private void refreshView(Context context, int appWidgetId) {
        AppWidgetManager mAppWidgetManager = AppWidgetManager.getInstance(context);
        // A new layout is built for each id, and `updateAppWidget` replaces the whole view of that
        // instance.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_weather_view);
        Intent sClockIntent = new Intent(context, RefreshActivity.class);
        sClockIntent.putExtra("type", 2);
        Intent sWeatherIntent = new Intent(context, RefreshActivity.class);
        sWeatherIntent.putExtra("type", 3);
        // If any step throws, the trace is printed and the partly filled layout is still pushed
        // after the catch.
        try {
            // The date and the weekday are joined by four spaces.
            String strDate = Util.getCurrentDate(context) + "    " + Util.getCurrentWeek();

            remoteViews.setTextViewText(R.id.date_txt, strDate);
            
            Calendar sCalendar = Calendar.getInstance();
            // `HOUR_OF_DAY` is 0–23, so the first hour digit is 0–2. At 09:47, for example, the
            // hour gives digits 0 and 9 and the minutes give 4 and 7.
            int hour = sCalendar.get(Calendar.HOUR_OF_DAY);
            int minutes = sCalendar.get(Calendar.MINUTE);
            if ((hour/10) > 0) {
                remoteViews.setImageViewResource(R.id.time_hour1, getTimeImage(hour/10));
            }
            remoteViews.setImageViewResource(R.id.time_hour1, getTimeImage(hour/10));
            remoteViews.setImageViewResource(R.id.time_hour2, getTimeImage(hour%10));
            remoteViews.setImageViewResource(R.id.time_minute1, getTimeImage(minutes/10));
            remoteViews.setImageViewResource(R.id.time_minute2, getTimeImage(minutes%10));
            
            
            
            // With no stored weather, the description defaults to the first key in the icon map,
            // and the temperature to "20" followed by the temperature unit string.
            String weather = SPUtil.getInstant(context).getString("weather_desc", "晴");
            remoteViews.setTextViewText(R.id.temperature_txt, SPUtil.getInstant(context).getString("weather_today_tem", "20"+context.getString(R.string.temperature)));
            remoteViews.setTextViewText(R.id.temperature_content_txt, weather);
            // Both intents differ only in extras, which are not part of `Intent` equality, so the
            // distinct request codes 123 and 5436 keep the two `PendingIntent`s from being treated
            // as one.
            remoteViews.setOnClickPendingIntent(R.id.weather_ll, PendingIntent.getActivity(context, 123, sWeatherIntent, 0));
            remoteViews.setOnClickPendingIntent(R.id.ll_time, PendingIntent.getActivity(context, 5436, sClockIntent, 0));
            remoteViews.setImageViewResource(R.id.temperature_view, getWeatherIcon(weather));
        } catch(Exception e) {
            e.printStackTrace();
        }
        mAppWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }
    
    
    /**
     * Digits 0–9 map to their own drawable, and any other value keeps the digit-9 drawable as the
     * default.
     */
    private int getTimeImage(int digit) {
        int imgId = R.drawable.singleclock_time_9;
        switch (Integer.valueOf(digit)) {
        case 0:
            imgId = R.drawable.singleclock_time_0;
            break;
        case 1:
            imgId = R.drawable.singleclock_time_1;
            break;
        case 2:
            imgId = R.drawable.singleclock_time_2;
            break;
        case 3:
            imgId = R.drawable.singleclock_time_3;
            break;
        case 4:
            imgId = R.drawable.singleclock_time_4;
            break;
        case 5:
            imgId = R.drawable.singleclock_time_5;
            break;
        case 6:
            imgId = R.drawable.singleclock_time_6;
            break;
        case 7:
            imgId = R.drawable.singleclock_time_7;
            break;
        case 8:
            imgId = R.drawable.singleclock_time_8;
            break;
        case 9:
            imgId = R.drawable.singleclock_time_9;
            break;
        }
        return imgId;
    }

    /**
     * Builds a new map on each call. Range descriptions reuse the icon of their lower end, for
     * example the light-to-moderate rain key gets the light rain drawable, so several keys share
     * one drawable.
     */
    private Map<String, Integer> initWeatherIconMap() {
        Map<String, Integer> sWeatherIcon = new HashMap<String, Integer>();
        sWeatherIcon.put("晴", R.drawable.biz_plugin_weather_qing_widget);
        sWeatherIcon.put("多云", R.drawable.biz_plugin_weather_duoyun_widget);
        sWeatherIcon.put("阴", R.drawable.biz_plugin_weather_yin_widget);
        sWeatherIcon.put("阵雨", R.drawable.biz_plugin_weather_zhenyu_widget);
        sWeatherIcon.put("雷阵雨", R.drawable.biz_plugin_weather_leizhenyu_widget);
        sWeatherIcon.put("雷阵雨伴有冰雹", R.drawable.biz_plugin_weather_leizhenyubingbao_widget);
        sWeatherIcon.put("雨夹雪", R.drawable.biz_plugin_weather_yujiaxue_widget);
        sWeatherIcon.put("小雨", R.drawable.biz_plugin_weather_xiaoyu_widget);
        sWeatherIcon.put("中雨", R.drawable.biz_plugin_weather_zhongyu_widget);
        sWeatherIcon.put("大雨", R.drawable.biz_plugin_weather_dayu_widget);
        sWeatherIcon.put("暴雨", R.drawable.biz_plugin_weather_baoyu_widget);
        sWeatherIcon.put("大暴雨", R.drawable.biz_plugin_weather_dabaoyu_widget);
        sWeatherIcon.put("特大暴雨", R.drawable.biz_plugin_weather_tedabaoyu_widget);
        sWeatherIcon.put("阵雪", R.drawable.biz_plugin_weather_zhenxue_widget);
        sWeatherIcon.put("小雪", R.drawable.biz_plugin_weather_xiaoxue_widget);
        sWeatherIcon.put("中雪", R.drawable.biz_plugin_weather_zhongxue_widget);
        sWeatherIcon.put("大雪", R.drawable.biz_plugin_weather_daxue_widget);
        sWeatherIcon.put("暴雪", R.drawable.biz_plugin_weather_baoxue_widget);
        sWeatherIcon.put("雾", R.drawable.biz_plugin_weather_wu_widget);
        sWeatherIcon.put("冻雨", R.drawable.biz_plugin_weather_dongyu_widget);
        sWeatherIcon.put("沙尘暴", R.drawable.biz_plugin_weather_shachenbao_widget);
        sWeatherIcon.put("小到中雨", R.drawable.biz_plugin_weather_xiaoyu_widget);
        sWeatherIcon.put("中到大雨", R.drawable.biz_plugin_weather_zhongyu_widget);
        sWeatherIcon.put("大到暴雨", R.drawable.biz_plugin_weather_dayu_widget);
        sWeatherIcon.put("暴雨到大暴雨", R.drawable.biz_plugin_weather_baoyu_widget);
        sWeatherIcon.put("大暴雨到特大暴雨", R.drawable.biz_plugin_weather_dabaoyu_widget);
        sWeatherIcon.put("小到中雪", R.drawable.biz_plugin_weather_xiaoxue_widget);
        sWeatherIcon.put("中到大雪", R.drawable.biz_plugin_weather_zhongxue_widget);
        sWeatherIcon.put("大到暴雪", R.drawable.biz_plugin_weather_daxue_widget);
        sWeatherIcon.put("浮尘", R.drawable.biz_plugin_weather_fuchen_widget);
        sWeatherIcon.put("扬沙", R.drawable.biz_plugin_weather_yangsha_widget);
        sWeatherIcon.put("强沙尘暴", R.drawable.biz_plugin_weather_shachenbao_widget);
        sWeatherIcon.put("霾", R.drawable.biz_plugin_weather_mai_widget);
        sWeatherIcon.put("无", R.drawable.biz_plugin_weather_wu_widget);
        return sWeatherIcon;
    }
    
    /**
     * Null or empty input returns the default drawable. A description joined by "转" keeps only its
     * first part, so "多云转晴" looks up "多云" and gets the cloudy icon. Text not found in the map also
     * returns the default.
     */
    public int getWeatherIcon(String climate) {
        int weatherRes = R.drawable.biz_plugin_weather_qing;
        if (!TextUtils.isEmpty(climate)) {
            String ondition[] = { "晴", "晴" };
            if(climate.contains("转")) {
            	climate = climate.split("转")[0];
            }
            // The map is rebuilt on each call, which is once per instance per redraw.
            Map<String, Integer> sWeatherIcon = initWeatherIconMap();
			if (sWeatherIcon.containsKey(climate)) {
				weatherRes = sWeatherIcon.get(climate);
			}

        }
        return weatherRes;
    }
    
    
    
}
