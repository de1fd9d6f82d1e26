/*
 * Records widget events as rows in a content-provider statistics table and uploads them in batches
 * as one plain-text POST. Each add method turns an action code and its values into a
 * separator-joined data string and inserts one row. setStatisticsAlarm schedules a repeating
 * service intent, and uploadLog is the upload itself. uploadLog reads the rows in _id order, puts
 * a device header in front, posts the text, then deletes the rows it sent. It records the last id
 * and the upload time in SettingInfo, and that time decides how often uploads run.
 */
package com.ixvoro.browser.widget.log;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.ixvoro.browser.MyApp;
import com.ixvoro.browser.db.LauncherProvider;
import com.ixvoro.browser.download.DownloadTask;
import com.ixvoro.browser.net.HttpUtil;
import com.ixvoro.browser.net.NetworkStatus;
import com.ixvoro.browser.utils.Constants;
import com.ixvoro.browser.utils.Crc32Util;
import com.ixvoro.browser.utils.PullXmlUtil;
import com.ixvoro.browser.utils.SettingInfo;
import com.ixvoro.browser.utils.Util;
import com.ixvoro.browser.widget.CommonWidgetService;

import static com.ixvoro.browser.log.StatisticsUtil.LOG_SPLITE_1;
import static com.ixvoro.browser.log.StatisticsUtil.LOG_SPLITE_2;
import static com.ixvoro.browser.log.StatisticsUtil.LOG_SPLITE_3;
import static com.ixvoro.browser.log.StatisticsUtil.LOG_UPLOAD_BETWEEN;
import static com.ixvoro.browser.log.StatisticsUtil.format;

/**
 * Widget-side statistics: rows go to the statistics table of LauncherProvider and are uploaded in
 * the same text format as the browser logs, tracked by SettingInfo.logWidgetLastUpdateTime and
 * logWidgetLastUploadId.
 */
public class StatisticsUtil {

	private static final Uri CONTENT_URI = Uri.parse("content://" + LauncherProvider.AUTHORITY + "/" + LauncherProvider.STATISTICS_TABLE);
	private static final String URL_UPLOAD = Constants.borwser_url + "/statistics/upload.json";

	/**
	 * Action codes stored in the action column and sent as the first field of each uploaded row.
	 */
	private static final int ACTION_ENTER_INFO_FLOW_LIST = 4003;
	private static final int ACTION_ENTER_INFO_FLOW_DETAIL = 4004;
	private static final int ACTION_DOWNLOAD_START = 4005;
	private static final int ACTION_APP_INSTALL = 4006;

	private static StatisticsUtil instance;
	private Context mContext;

	private StatisticsUtil(Context context) {
		// Keeps the application context so the singleton does not hold on to the activity or
		// service that first asked for it.
		mContext = context.getApplicationContext();
	}

	public static synchronized StatisticsUtil getInstance(Context context) {
		if (instance == null) {
			instance = new StatisticsUtil(context);
		}
		return instance;
	}

	public void addEnterInfoFlowListLog() {
		addLog(ACTION_ENTER_INFO_FLOW_LIST);
	}

	public void addEnterInfoFlowDetailLog(String infoFlowId) {
		addLog(ACTION_ENTER_INFO_FLOW_DETAIL, infoFlowId);
	}

	public void addAppInstallLog(String pkg, String crc32, int type) {
		addLog(ACTION_APP_INSTALL, pkg, crc32, type);
	}

	public void addDownloadStartLog(DownloadTask task) {
		addLog(ACTION_DOWNLOAD_START, task.pkg, task.type, task.fromId);
	}

	/**
	 * Each value is turned into a string (null becomes "null"), passed through format and followed
	 * by LOG_SPLITE_1, so the data ends with a separator. Three values give three fields and three
	 * separators; no values give an empty string. Any exception, a failed insert included, is
	 * printed and the event is dropped.
	 */
	private void addLog(int action, Object... values) {
		try {
			StringBuilder data = new StringBuilder();
			for (Object value : values) {
				data.append(format(String.valueOf(value))).append(LOG_SPLITE_1);
			}
			ContentValues cv = new ContentValues();
			cv.put("action", action);
			cv.put("time", System.currentTimeMillis());
			cv.put("data", data.toString());
			mContext.getContentResolver().insert(CONTENT_URI, cv);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setStatisticsAlarm() {
		AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		// Request code 1 with FLAG_UPDATE_CURRENT gives the same PendingIntent on each call.
		// Scheduling again therefore replaces the earlier alarm instead of adding a second one.
		PendingIntent pi = PendingIntent.getService(mContext, 1,
				CommonWidgetService.pendingCommonService(mContext, CommonWidgetService.ACTION_START_UPLOAD_LOG),
				PendingIntent.FLAG_UPDATE_CURRENT);
		alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + LOG_UPLOAD_BETWEEN, LOG_UPLOAD_BETWEEN, pi);
	}

	/** Blocking; callers run it on CommonWidgetService's worker thread. */
	public synchronized void uploadLog(Context context) {
		SettingInfo setting = SettingInfo.getInstance();
		long since = System.currentTimeMillis() - setting.logWidgetLastUpdateTime;
		// since is the time since the last upload. The upload runs only when online and since is
		// above the interval, or negative, as after the clock is set back.
		if (!NetworkStatus.getInstance().isConnected() || (since <= LOG_UPLOAD_BETWEEN && since >= 0)) {
			return;
		}
		Cursor cursor = null;
		try {
			cursor = LauncherProvider.query(context, CONTENT_URI, new String[] { "_id", "action", "time", "data" }, null, null, "_id");
			StringBuilder logs = new StringBuilder();
			// Ends as the largest _id read, because rows arrive in _id order; it stays -1 when the
			// table is empty.
			long lastId = -1;
			while (cursor.moveToNext()) {
				lastId = cursor.getLong(0);
				// Each row becomes action, time and data joined by LOG_SPLITE_1 and closed by
				// LOG_SPLITE_2. The data already carries its own trailing separator from addLog.
				logs.append(cursor.getInt(1)).append(LOG_SPLITE_1).append(cursor.getString(2))
						.append(LOG_SPLITE_1).append(cursor.getString(3)).append(LOG_SPLITE_2);
			}
			if (lastId < 0) {
				return;
			}
			String time = String.valueOf(System.currentTimeMillis());
			// Twelve header fields; the device id is encrypted with the same time string that is
			// sent as the first field.
			String[] header = { time, Util.getTMobileName(), String.valueOf(NetworkStatus.getInstance().getNetWorkState()),
					Util.encryptString(Util.getIMEI(), time), Util.getChannel(), Util.getDeviceName(),
					String.valueOf(Util.getAppVersionCode()), String.valueOf(Util.getSdkVersion()),
					Crc32Util.getApkFileSFCrc32(MyApp.getInstance().getApplicationInfo().sourceDir),
					Util.getAppVersion(), context.getPackageName(), PullXmlUtil.getRomBuild() };
			StringBuilder body = new StringBuilder();
			for (String field : header) {
				body.append(format(String.valueOf(field))).append(LOG_SPLITE_1);
			}
			body.append(LOG_SPLITE_3).append(logs);
			HttpUtil.post(URL_UPLOAD, body.toString(), "text/plain; charset=utf-8");
			// Deletion runs only after post returns and is bounded by lastId, so rows with a
			// higher _id than any sent stay for the next upload. If post or delete throws, the
			// catch skips the settings update and the upload time does not move.
			LauncherProvider.delete(context, CONTENT_URI, "_id <= ?", new String[] { String.valueOf(lastId) });
			setting.logWidgetLastUploadId = lastId;
			setting.logWidgetLastUpdateTime = System.currentTimeMillis();
			setting.save();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			LauncherProvider.closeCursor(cursor);
		}
	}
}
