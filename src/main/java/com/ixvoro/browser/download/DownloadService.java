package com.ixvoro.browser.download;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.text.TextUtils;

import com.ixvoro.browser.MyApp;
import com.ixvoro.browser.entity.NetApplicationInfo;
import com.ixvoro.browser.log.StatisticsUtil;
import com.ixvoro.browser.net.MyHttpClient;
import com.ixvoro.browser.utils.Constants;
import com.ixvoro.browser.utils.PackageUtil;
import com.ixvoro.browser.utils.Util;

import org.apache.http.client.methods.HttpGet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the app download tasks stored in DownloadTask.CONTENT_URI one at a time on a worker thread.
 * Each task goes through HttpDownloader into "<final path>.tmp", which is renamed to the path of
 * Util.getDownloadedFilePath when complete, so a later run resumes from the partial file. Progress
 * goes to the task's notification and to DownloadTaskManager's listeners. Tapping the notification
 * pauses or resumes the task, or installs the finished APK.
 */
public class DownloadService extends Service {
	private static final String ACTION_ADD = "a";
	private static final String ACTION_NOTIFICATION = "n";
	/** Sent when Wi-Fi connects: paused tasks go on. */
	private static final String ACTION_GOON = "h";
	private static final int MAX_ATTEMPTS = 3;

	/** One notification helper per task, kept across service restarts so taps can update it. */
	private static final HashMap<String, NotificationManager> sNotifications = new HashMap<String, NotificationManager>();

	private ExecutorService mExecutor;
	private volatile DownloadTask mCurrentTask;
	private volatile HttpDownloader mDownloader;
	private volatile boolean mCancelled;

	public static void addDownloadTask(Context context, int type, DownloadTask task) {
		task.type = type;
		// Rows, file names and notifications are keyed by pkg, so a URL-only task gets one.
		if (TextUtils.isEmpty(task.pkg) && !TextUtils.isEmpty(task.downloadUrl)) {
			String name = Uri.parse(task.downloadUrl).getLastPathSegment();
			task.pkg = TextUtils.isEmpty(name) ? String.valueOf(task.downloadUrl.hashCode())
					: name.replaceFirst("(?i)\\.apk$", "");
		}
		Intent sIntent = actionIntent(context, ACTION_ADD);
		sIntent.putExtra("task", task);
		context.startService(sIntent);
	}

	public static void downloadUrl(Context context, int type, String url, String pkg, String title) {
		addDownloadTask(context, type, urlTask(url, pkg, title));
	}

	/**
	 * id is stored as the server id and also keys the task: JavaScriptinterface passes the package
	 * name here, DetailPageActivity the info-flow id.
	 */
	public static void downloadUrlWithId(Context context, int type, String url, String id) {
		DownloadTask task = urlTask(url, id, null);
		task.sId = id;
		addDownloadTask(context, type, task);
	}

	private static DownloadTask urlTask(String url, String pkg, String title) {
		DownloadTask task = new DownloadTask();
		task.downloadUrl = url;
		task.pkg = pkg;
		task.title = TextUtils.isEmpty(title) && url != null ? Uri.parse(url).getLastPathSegment() : title;
		task.mimeType = DownloadTask.MIME_TYPE_APK_URL;
		task.downloadTime = System.currentTimeMillis();
		return task;
	}

	public static Intent notificationDownloadTask(Context context, DownloadTask task) {
		Intent sIntent = actionIntent(context, ACTION_NOTIFICATION);
		sIntent.putExtra("task", task);
		return sIntent;
	}

	public static void actionDownloadService(Context context, String action) {
		context.startService(actionIntent(context, action));
	}

	private static Intent actionIntent(Context context, String action) {
		Intent sIntent = new Intent(context, DownloadService.class);
		sIntent.putExtra("action", action);
		return sIntent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mExecutor = Executors.newSingleThreadExecutor();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		String action = intent == null ? null : intent.getStringExtra("action");
		DownloadTask task = intent == null ? null : (DownloadTask) intent.getParcelableExtra("task");
		if (ACTION_ADD.equals(action) && task != null && !TextUtils.isEmpty(task.downloadUrl)) {
			DownloadTask.addDownloadTask(this, task);
			DownloadTaskManager.getInstance().refreshUI();
		} else if (ACTION_NOTIFICATION.equals(action) && task != null) {
			onNotificationClick(task);
		} else if (ACTION_GOON.equals(action)) {
			DownloadTask.goonAllAutoDownloadingTasks();
		}
		// Every start queues a pass over the waiting tasks; the pass of the latest start stops the
		// service once nothing is left.
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				runQueue();
				stopSelf(startId);
			}
		});
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		mExecutor.shutdown();
		super.onDestroy();
	}

	private void onNotificationClick(DownloadTask clicked) {
		DownloadTask running = mCurrentTask;
		if (running != null && running.type == clicked.type && running.pkg.equals(clicked.pkg)) {
			mCancelled = true;
			HttpDownloader downloader = mDownloader;
			if (downloader != null) {
				downloader.cancel();
			}
			return;
		}
		DownloadTask stored = DownloadTask.getDownloadTask(this, clicked.type, clicked.pkg);
		if (stored == null) {
			return;
		}
		if (stored.state == DownloadTask.STATE_FINISH) {
			File file = new File(getFilePath(stored));
			if (file.exists()) {
				PackageUtil.installApkNormal(file.getPath());
			} else {
				stored.updateState(this, DownloadTask.STATE_WAIT);
			}
		} else if (stored.state == DownloadTask.STATE_PAUSE) {
			stored.updateState(this, DownloadTask.STATE_WAIT);
			getNotification(stored).refreshState(false);
		} else {
			stored.updateState(this, DownloadTask.STATE_PAUSE);
			getNotification(stored).refreshState(true);
		}
		DownloadTaskManager.getInstance().refreshUI();
	}

	/**
	 * Takes waiting tasks until none is left. Every run ends in STATE_FINISH or STATE_PAUSE, so a
	 * task is not taken twice.
	 */
	private void runQueue() {
		int current = 0;
		boolean hasError = false;
		DownloadTask task;
		while ((task = DownloadTask.loadOneDownloaddingTask(this, 0)) != null) {
			current++;
			int total = current - 1 + DownloadTask.getDownloaddingCount();
			if (!runTask(task, total, current)) {
				hasError = true;
			}
		}
		if (current > 0) {
			DownloadTaskManager.getInstance().downloadTaskDone(current, current, hasError);
		}
	}

	private boolean runTask(DownloadTask task, final int total, final int current) {
		final DownloadTaskManager manager = DownloadTaskManager.getInstance();
		final NotificationManager notification = getNotification(task);
		mCancelled = false;
		mCurrentTask = task;
		task.updateState(this, DownloadTask.STATE_ONGOING);
		manager.startConnecting(task, total, current);
		notification.startDownload(task);

		HttpDownloader.DownloadListener listener = new HttpDownloader.DownloadListener() {
			@Override
			public void downloadStarted(DownloadTask t, long totalSize) {
				manager.downloadStarted(t, total, current, totalSize);
			}

			@Override
			public void downloadProgress(DownloadTask t, long downloadedLength, long totalSize) {
				t.currDownloadSize = downloadedLength;
				notification.setDownloadProgress(totalSize > 0 ? (int) (downloadedLength * 100 / totalSize) : 0, 100);
				manager.downloadProgress(t, total, current, downloadedLength, totalSize);
			}

			@Override
			public void downloadEnded(DownloadTask t) {
				manager.downloadEnded(t, total, current);
			}
		};

		File file = new File(getFilePath(task));
		File tmp = new File(file.getPath() + Constants.DOWNLOADING_FILE_EXT);
		DownloadException error = null;
		try {
			Util.makeDir(file.getParentFile());
			long length;
			// Each attempt resumes from what the partial file holds. HttpDownloader's own retry
			// loop is not used: each attempt here takes a new downloader and stream, and starts
			// again from the first byte when the server does not resume.
			for (int attempt = 1;; attempt++) {
				long offset = tmp.length();
				try {
					length = newDownloader(task, listener).download(openPartial(tmp), offset > 0 ? offset : -1);
					break;
				} catch (Exception e) {
					if (mCancelled || attempt == MAX_ATTEMPTS) {
						throw e;
					}
					if (!(e instanceof DownloadException)) {
						// The server does not resume: start again from the first byte.
						tmp.delete();
					}
				}
			}
			file.delete();
			if (!tmp.renameTo(file)) {
				throw new DownloadException(6, "Cannot rename " + tmp);
			}
			task.currDownloadSize = length;
			task.updateState(this, DownloadTask.STATE_FINISH);
			notification.finishDownload();
			if (task.type == DownloadTask.TYPE_PUSH) {
				StatisticsUtil.addPushDownloadFinishLog(task.pkg);
			}
		} catch (Exception e) {
			if (!mCancelled) {
				error = e instanceof DownloadException ? (DownloadException) e : new DownloadException(6, e.getMessage());
			}
			task.updateState(this, DownloadTask.STATE_PAUSE);
			notification.refreshState(true);
		} finally {
			mCurrentTask = null;
			mDownloader = null;
		}
		manager.endConnecting(task, total, current, error);
		return error == null;
	}

	/**
	 * Appends to the partial file. A pause makes the next write fail, which ends the attempt even
	 * when HttpDownloader's own cancel flag was reset by a starting attempt.
	 */
	private OutputStream openPartial(File tmp) throws IOException {
		final FileOutputStream out = new FileOutputStream(tmp, true);
		return new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				write(new byte[] { (byte) b }, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				if (mCancelled) {
					throw new IOException("Download paused");
				}
				out.write(b, off, len);
			}

			@Override
			public void close() throws IOException {
				out.close();
			}
		};
	}

	/**
	 * A client per downloader: HttpDownloader does not release the connection of a response that
	 * cannot resume, so a shared pool would run dry after a few failures.
	 */
	private HttpDownloader newDownloader(DownloadTask task, HttpDownloader.DownloadListener listener) {
		mDownloader = new HttpDownloader(task, new MyHttpClient(), new HttpGet(task.downloadUrl), listener);
		return mDownloader;
	}

	private static NotificationManager getNotification(DownloadTask task) {
		String key = task.type + ":" + task.pkg;
		synchronized (sNotifications) {
			NotificationManager notification = sNotifications.get(key);
			if (notification == null) {
				notification = NotificationManager.getInstance(++MyApp.nmid);
				sNotifications.put(key, notification);
			}
			return notification;
		}
	}

	private static String getFilePath(DownloadTask task) {
		NetApplicationInfo info = new NetApplicationInfo();
		info.packName = task.pkg;
		info.title = task.title;
		info.apkUrl = task.downloadUrl;
		info.versionName = task.version;
		info.versionCode = task.versionCode;
		return Util.getDownloadedFilePath(task.type, info);
	}
}
