/*
 * Shows one download's progress as a system notification with a custom progress layout. Each
 * public call only posts a message to a Handler bound to the main looper, so callers on any thread
 * are served in order on the UI thread, where the handler builds or updates the notification under
 * this instance's id. Starting must come first: progress, pause-state and finish messages are
 * ignored until the start message has built the notification. The system service reference is
 * static and shared by all instances, and the static clear call uses it.
 */
package com.ixvoro.browser.download;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;

import com.ixvoro.browser.MyApp;
import com.ixvoro.browser.R;

public class NotificationManager {
	private static final int PROGRESS_MAX = 100;
	private Notification mNotification;
	/**
	 * Set by every constructor; clearAllNotification depends on one having run.
	 */
	private static android.app.NotificationManager mNotificationManager;
	private RemoteViews mRemoteViews;
	/**
	 * Replaced by the constructor argument; every notify call and the pending intent's request
	 * code use it, so each instance owns one notification slot.
	 */
	private int DOWNLOAD_NOTIFY_ID = 1000;
	private Context mContext;
	/**
	 * The task title from the start message, appended to every later ticker and title.
	 */
	private String appName;
	private MyHandler mHandler;
	
	public NotificationManager(int notifyId){
		mContext = MyApp.getInstance().getApplicationContext();
		mHandler = new MyHandler(mContext);
		mNotificationManager = (android.app.NotificationManager)mContext.getSystemService(
	                               Context.NOTIFICATION_SERVICE);
		DOWNLOAD_NOTIFY_ID = notifyId;
	}
	
	public static void clearAllNotification(){
		 // Before any instance exists the static manager is null, and the resulting exception is
		 // caught and ignored. Besides cancelAll, ids 0 through MyApp.nmid inclusive are cancelled
		 // one by one.
		 try {
			mNotificationManager.cancelAll();
			 for(int i = 0; i <= MyApp.nmid;i++){
				 mNotificationManager.cancel(i);
			 }
		} catch (Exception e) {
		}
	}
	
	/**
	 * Builds a new instance on every call; no instance is shared.
	 */
	public static NotificationManager getInstance(int notifyId){
		return new NotificationManager(notifyId);
	}
	
	public void startDownload(DownloadTask task){
		mHandler.showDownloadNotification(task);
	}
	
	/**
	 * The value is drawn against a maximum of PROGRESS_MAX, so it acts as a percentage: 40 fills
	 * 40 of 100.
	 */
	public void setDownloadProgress(int lengthCompleted,int totalLength){
		mHandler.setDownloadProgress(lengthCompleted);
	}
	
	public void finishDownload(){
		// An already queued finish is dropped, while queued progress messages still run before
		// the new one.
		mHandler.removeMessages(MyHandler.MSG_FINISH_DOWNLOAD_NOTIFY);
		mHandler.sendEmptyMessage(MyHandler.MSG_FINISH_DOWNLOAD_NOTIFY);
	}
	
	public void refreshState(boolean paused){
		mHandler.refreshState(paused);
	}
	
	class MyHandler extends Handler{
		private static final int MSG_START_DOWNLOAD_NOTIFY = 0;
		private static final int MSG_PROGRESS_DOWNLOAD_NOTIFY = 1;
		private static final int MSG_FINISH_DOWNLOAD_NOTIFY = 2;
		private static final int MSG_ERROR_DOWNLOAD_NOTIFY = 3;
		private static final int MSG_REFRESH_DOWNLOAD_STAT = 4;
		
		/**
		 * Bound to the main looper so handleMessage runs on the UI thread whatever thread sent the
		 * message.
		 */
		public MyHandler(Context appContext){
			super(appContext.getMainLooper());
		}
		
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case MSG_START_DOWNLOAD_NOTIFY:
				showDownloadNotification(msg);
				break;
			case MSG_PROGRESS_DOWNLOAD_NOTIFY:
				setDownloadProgress(msg);
				break;
			case MSG_FINISH_DOWNLOAD_NOTIFY:
				finishDownloadNotification();
				break;
			case MSG_ERROR_DOWNLOAD_NOTIFY:
				break;
			case MSG_REFRESH_DOWNLOAD_STAT:
				refreshState(msg);
				break;
			}
		}
		
		public void showDownloadNotification(DownloadTask task){
			Message msg = obtainMessage(MSG_START_DOWNLOAD_NOTIFY);
			msg.obj = task;
			sendMessage(msg);
		}
		
		public void setDownloadProgress(int DownloadSize){
			Message msg = obtainMessage(MSG_PROGRESS_DOWNLOAD_NOTIFY);
			msg.obj = DownloadSize;
			sendMessage(msg);
		}
		
		public void refreshState(boolean paused){
			Message msg = obtainMessage(MSG_REFRESH_DOWNLOAD_STAT);
			msg.obj = paused;
			sendMessage(msg);
		}
		
		private void refreshState(Message sMessage){
			// For example, paused true gives the pause string followed by the task title.
			if(mNotification == null) return;
			boolean paused = (Boolean)sMessage.obj;
			String sState = String.valueOf(paused ? mContext.getResources().getString(R.string.download_notifi_pause) :  
				mContext.getResources().getString(R.string.downloading_notifi));
			sState += appName;
			mNotification.tickerText = sState;
			mRemoteViews.setTextViewText(R.id.message_content_title, sState);
			mNotificationManager.notify(DOWNLOAD_NOTIFY_ID, mNotification);
		}
		
		private void finishDownloadNotification(){
			if(mNotification == null) return;
			String notifyStr = String.valueOf(mContext.getResources().getString(R.string.download_notifi_complete)) + appName;
			// The bar is forced full whatever the last progress was.
			mNotification.contentView.setProgressBar(R.id.message_content_progress, PROGRESS_MAX, PROGRESS_MAX, false);
			mNotification.tickerText = notifyStr;
			mRemoteViews.setTextViewText(R.id.message_content_title, notifyStr);
			// Plain assignment drops any other flags, leaving only auto-cancel so the finished
			// notification clears when tapped.
			mNotification.flags = Notification.FLAG_AUTO_CANCEL;
			mNotificationManager.notify(DOWNLOAD_NOTIFY_ID, mNotification);
		}
		
		private void setDownloadProgress(Message sMessage){
			if(mNotification == null) return;
			int DownloadSize = (Integer)sMessage.obj;
			Log.e("dyr--------------","size = " + DownloadSize);
			mNotification.contentView.setProgressBar(R.id.message_content_progress, PROGRESS_MAX, DownloadSize, false);
			mNotificationManager.notify(DOWNLOAD_NOTIFY_ID, mNotification);
		}
		
		private void showDownloadNotification(Message sMessage){
			DownloadTask task = (DownloadTask)sMessage.obj;
			appName = task.title;
			String sState = mContext.getResources().getString(R.string.downloading_notifi);
			sState += appName;
			// A fresh Notification and RemoteViews on each start, so a second start under the same
			// id replaces the first one's views.
			mNotification = new Notification();
			mNotification.tickerText = sState;
			mNotification.icon = R.drawable.ic_download_misc_file_type;
			mNotification.when = System.currentTimeMillis();
			mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
			mRemoteViews = new RemoteViews(mContext.getPackageName(), R.layout.layout_push_message);
			mNotification.contentView = mRemoteViews;
			mRemoteViews.setTextViewText(R.id.message_content_title, sState);
			mRemoteViews.setProgressBar(R.id.message_content_progress, PROGRESS_MAX, 0, false);
			mRemoteViews.setImageViewResource(R.id.message_title_icon, R.drawable.ic_download_misc_file_type);
	        Intent sIntent = DownloadService.notificationDownloadTask(MyApp.getInstance().getApplicationContext(), task);
	        // Using the notify id as the request code keeps each instance's PendingIntent apart,
	        // and FLAG_UPDATE_CURRENT replaces the extras of an existing one with this task's
	        // intent.
	        PendingIntent contentIntent = PendingIntent.getService(mContext, DOWNLOAD_NOTIFY_ID, sIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	        mNotification.contentIntent = contentIntent;
			mNotificationManager.notify(DOWNLOAD_NOTIFY_ID, mNotification);
		}
	}

}
