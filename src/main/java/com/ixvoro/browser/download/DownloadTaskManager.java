/*
 * Relays download progress from DownloadService's worker thread to the registered
 * DownloadTaskListener objects on the main thread. Each notify method captures its arguments in a
 * Runnable and posts it to a main-looper Handler, so listeners run in the order the events were
 * reported and never on the worker. One lazily created instance holds the listener list.
 */
package com.ixvoro.browser.download;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands the progress of the tasks DownloadService runs to every registered listener. Callbacks
 * are posted to the main thread, in the order they were reported, because listeners touch state
 * the UI reads.
 */
public class DownloadTaskManager {
	private static DownloadTaskManager mInstance;

	/**
	 * Copy-on-write, so each delivery loop iterates a snapshot and a listener added while an event
	 * is being delivered does not get that event.
	 */
	private final List<DownloadTaskListener> mListeners = new CopyOnWriteArrayList<DownloadTaskListener>();
	/**
	 * Bound to the main looper, so posts from any thread run there in the order they were posted.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private DownloadTaskManager() {
	}

	/**
	 * Synchronized so the worker thread and the UI thread cannot create two instances.
	 */
	public static synchronized DownloadTaskManager getInstance() {
		if (mInstance == null) {
			mInstance = new DownloadTaskManager();
		}
		return mInstance;
	}

	public void addListener(DownloadTaskListener listener) {
		// A listener added twice is kept once, so it gets each event a single time.
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	void startConnecting(final DownloadTask task, final int total, final int current) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// The list is read when the Runnable runs, not when it is posted, so a listener
				// added in between still gets this event.
				for (DownloadTaskListener l : mListeners) {
					l.startConnecting(task, total, current);
				}
			}
		});
	}

	void downloadStarted(final DownloadTask task, final int total, final int current, final long taskSize) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				for (DownloadTaskListener l : mListeners) {
					l.downloadStarted(task, total, current, taskSize);
				}
			}
		});
	}

	void downloadProgress(final DownloadTask task, final int total, final int current,
			final long currentSize, final long totalSize) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				for (DownloadTaskListener l : mListeners) {
					l.downloadProgress(task, total, current, currentSize, totalSize);
				}
			}
		});
	}

	void downloadEnded(final DownloadTask task, final int total, final int current) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				for (DownloadTaskListener l : mListeners) {
					l.downloadEnded(task, total, current);
				}
			}
		});
	}

	/**
	 * result is null on success and after a user pause, so listeners should treat null as no
	 * error.
	 */
	void endConnecting(final DownloadTask task, final int total, final int current,
			final DownloadException result) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				for (DownloadTaskListener l : mListeners) {
					l.endConnecting(task, total, current, result);
				}
			}
		});
	}

	/**
	 * Posted after the last endConnecting of a queue pass; handler order makes it arrive after
	 * that call.
	 */
	void downloadTaskDone(final int total, final int current, final boolean hasError) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				for (DownloadTaskListener l : mListeners) {
					l.downloadTaskDone(total, current, hasError);
				}
			}
		});
	}

	/**
	 * Carries no task, so listeners redraw from the state they already hold.
	 */
	void refreshUI() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				for (DownloadTaskListener l : mListeners) {
					l.refreshUI();
				}
			}
		});
	}
}
