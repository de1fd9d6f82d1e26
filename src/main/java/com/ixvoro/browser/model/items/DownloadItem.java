/*
 * Tracks one download: its URL, file name, progress, finished and aborted flags, and the
 * status-bar notification for it. startDownload runs a new DownloadRunnable on a new thread. The
 * callbacks onStart, onProgress and onFinished update this state and fire the matching
 * EventController download events. onStart posts the in-progress notification, and
 * updateNotificationOnEnd replaces it under the same id. The id is added to Controller's
 * getNitisList in the context constructor, and cancleNotification removes it again.
 */
package com.ixvoro.browser.model.items;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.ixvoro.browser.MyApp;
import com.ixvoro.browser.R;
import com.ixvoro.browser.controllers.Controller;
import com.ixvoro.browser.events.EventController;
import com.ixvoro.browser.ui.activities.DownloadsListActivity;
import com.ixvoro.browser.ui.runnables.DownloadRunnable;
import com.ixvoro.browser.utils.ApplicationUtils;
import com.ixvoro.browser.utils.UrlUtils;

import java.util.Random;

public class DownloadItem {

	private String mUrl;
	private String mFileName;
	private int mProgress;

	private DownloadRunnable mRunnable;
	private Context mContext;
	private NotificationManager mNotificationManager;
	private String mErrorMessage;
	private boolean mIsFinished;
	private boolean mIsAborted;
	/**
	 * A random int picked in the context constructor. Every notify and cancel uses it, so each new
	 * notification replaces the previous one.
	 */
	private int mNotificationId;
	private Notification mNotification;

	/**
	 * Holds the "calculating" resource text until setmFileLength replaces it.
	 */
	private String mFileLength = MyApp.getInstance().getResources()
			.getString(R.string.calculating);

	private boolean isExist;
	private int id;
	private long mReadLength;
	/**
	 * Set to true by startDownload; apart from that it changes only through setStaus.
	 */
	private boolean staus;

	public boolean isStaus() {
		return staus;
	}

	public void setStaus(boolean staus) {
		this.staus = staus;
	}

	private boolean connection = true;

	public int type = 0;

	/**
	 * This constructor and the filename-only one leave mContext and mNotificationManager null, so
	 * the notification methods need the context constructor.
	 */
	public DownloadItem() {

	}

	public DownloadItem(Context context, String url) {
		if (context != null)
			mContext = context;

		mUrl = url;
		mFileName = UrlUtils.getFileNameFromUrl(mUrl);
		mProgress = 0;
		mRunnable = null;

		mErrorMessage = null;
		mIsFinished = false;
		mIsAborted = false;

		Random r = new Random();
		mNotificationId = r.nextInt();
		// The id is stored as the string "" + id, the same form that cancleNotification removes.
		Controller.getInstance().getNitisList()
				.add("" + mNotificationId);
		mNotification = null;

		mNotificationManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public DownloadItem(String filename) {
		mFileName = filename;
	}

	private String packageName;

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	private Thread mThread;

	public DownloadRunnable getRunable() {
		return mRunnable;
	}

	public boolean isConnection() {
		return connection;
	}

	public void setConnection(boolean connection) {
		this.connection = connection;
	}

	public String getUrl() {
		return mUrl;
	}

	public String getFileName() {
		return mFileName;
	}

	public void setFileName(String filename) {
		mFileName = filename;
	}

	public int getProgress() {
		return mProgress;
	}

	public void setErrorMessage(String errorMessage) {
		mErrorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return mErrorMessage;
	}

	public void onStart() {
		createNotification();

		EventController.getInstance().fireDownloadEvent(
				"EVT_DOWNLOAD_ON_START", this);
	}

	public void onFinished() {
		// Progress is forced to 100 whatever value was last reported. Clearing mRunnable means a
		// later startDownload has no old runnable to abort.
		mProgress = 100;
		mRunnable = null;
		mIsFinished = true;
		updateNotificationOnEnd(1);// 下载完成 1 ,暂停 0
		EventController.getInstance().fireDownloadEvent(
				"EVT_DOWNLOAD_ON_FINISHED", this);
	}

	public void onProgress(int progress) {
		mProgress = progress;
		EventController.getInstance().fireDownloadEvent(
				"EVT_DOWNLOAD_ON_PROGRESS", this);
	}

	/**
	 * Any earlier runnable is aborted first, so a restart does not leave two transfers running for
	 * this item; mThread then points to the new thread.
	 */
	public void startDownload() {
		if (mRunnable != null)
			mRunnable.abort();
		mRunnable = new DownloadRunnable(this, mContext);
		mThread = new Thread(mRunnable);
		staus = true;
		mThread.start();
	}

	/**
	 * The item is marked aborted even when no runnable exists, but the notification is cancelled
	 * only if one was posted.
	 */
	public void abortDownload() {
		if (mRunnable != null)
			mRunnable.abort();
		mIsAborted = true;
		cancleNotification();
	}

	public boolean isFinished() {
		return mIsFinished;
	}

	public boolean isAborted() {
		return mIsAborted;
	}

	public Thread getMthread() {
		return mThread;
	}

	/**
	 * Tapping this notification opens DownloadsListActivity. The custom layout shows the file name
	 * followed by the in-progress text.
	 */
	private void createNotification() {
		mNotification = new Notification(R.drawable.download_anim,
				mContext.getString(R.string.DownloadNotification_DownloadStart),
				System.currentTimeMillis());

		/* Setting the notfication event */
		Intent notificationIntent = new Intent(
				mContext.getApplicationContext(),
				DownloadsListActivity.class);
		PendingIntent contentIntent = PendingIntent
				.getActivity(mContext.getApplicationContext(), 0,
						notificationIntent, 0);

		mNotification.setLatestEventInfo(
				mContext.getApplicationContext(),
				mContext.getString(R.string.DownloadNotification_DownloadInProgress),
				mFileName, contentIntent);
		  // This RemoteViews replaces the content view set by setLatestEventInfo, while the
		  // content intent from that call stays in place.
		  RemoteViews remoteViews = new RemoteViews(
					"com.ixvoro.browser", R.layout.lay_notification);
		    remoteViews.setTextViewText(R.id.lay_notification_tv_content, getFileName()+mContext.getString(R.string.DownloadNotification_DownloadInProgress));
		    mNotification.contentView = remoteViews;
		mNotificationManager.notify(mNotificationId, mNotification);
	}

	/**
	 * 0: 暂停; 其他: 下载完成
	 */
	public void updateNotificationOnEnd(int staus) {
		// The earlier notification is cancelled before a new one is posted under the same id. The
		// staus parameter hides the field of the same name and leaves it unchanged.
		if (mNotification != null)
			mNotificationManager.cancel(mNotificationId);

		Intent notificationIntent;
		// With 0 (pause), tapping opens the downloads list. Any other value builds the tap intent
		// with ApplicationUtils.openFile for the file name, so onFinished's 1 takes this branch.
		if (staus == 0) {
			mContext.getString(R.string.lk_downpauseing);
			mNotification = new Notification(R.drawable.stat_sys_download,
					mContext.getString(R.string.lk_downpause),
					System.currentTimeMillis());

			 notificationIntent = new Intent(
					mContext.getApplicationContext(),
					DownloadsListActivity.class);
			
			  RemoteViews remoteViews = new RemoteViews(
						"com.ixvoro.browser", R.layout.lay_notification);
			    remoteViews.setTextViewText(R.id.lay_notification_tv_content, getFileName()+mContext.getString(R.string.lk_downpause));
			    mNotification.contentView = remoteViews;
		} else {

			mContext.getString(R.string.DownloadNotification_DownloadComplete);
			mNotification = new Notification(
					R.drawable.stat_sys_download,
					mContext.getString(R.string.DownloadNotification_DownloadComplete),
					System.currentTimeMillis());

			/* Setting the notfication event */
			 notificationIntent = ApplicationUtils.openFile(mFileName);
			
			
			  RemoteViews remoteViews = new RemoteViews(
						"com.ixvoro.browser", R.layout.lay_notification);
			    remoteViews.setTextViewText(R.id.lay_notification_tv_content, getFileName()+mContext.getString(R.string.DownloadNotification_DownloadComplete));
			    mNotification.contentView = remoteViews;
		}
		// Auto-cancel removes the end notification once the user taps it.
		mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
		PendingIntent contentIntent = PendingIntent
				.getActivity(mContext.getApplicationContext(), 0,
						notificationIntent, 0);

		mNotification.contentIntent = contentIntent;

		// The notification is posted again under the same id, and that id stays in Controller's
		// list until cancleNotification runs.
		mNotificationManager.notify(mNotificationId, mNotification);
	}
	/**
	 * 通知栏消失
	 */
	public void cancleNotification() {
		// A null mNotification means nothing was ever posted, so both the cancel and the removal
		// from the list are skipped.
		if (mNotification != null) {
			mNotificationManager.cancel(mNotificationId);
			Controller.getInstance().getNitisList()
					.remove("" + mNotificationId);
		}
	}

	public String getmFileLength() {
		return mFileLength;
	}

	public void setmFileLength(String mFileLength) {
		this.mFileLength = mFileLength;
	}

	public String getmUrl() {
		return mUrl;
	}

	public void setmUrl(String mUrl) {
		this.mUrl = mUrl;
	}

	public int getmProgress() {
		return mProgress;
	}

	public void setmProgress(int mProgress) {
		this.mProgress = mProgress;
	}

	public boolean getExist() {
		return isExist;
	}

	public void setExist(boolean exist) {
		this.isExist = exist;
	}

	public int getId() {
		return id;
	}

	public void setId(int i) {
		this.id = i;
	}

	public long getmReadLength() {
		return mReadLength;
	}

	public void setmReadLength(long mReadLength) {
		this.mReadLength = mReadLength;
	}

	public NotificationManager getmNotificationManager() {
		return mNotificationManager;
	}

	public int getmNotificationId() {
		return mNotificationId;
	}

}
