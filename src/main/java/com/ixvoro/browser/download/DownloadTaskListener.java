/*
 * Callbacks for watching downloads: per-task events for connecting, start, progress and end, each
 * carrying a total and a current task count, plus a batch-done signal with an error flag and a UI
 * refresh hook.
 */
package com.ixvoro.browser.download;

public abstract interface DownloadTaskListener {

	void startConnecting(DownloadTask task, int totalTaskCount,
                         int currentTaskCount);

	void downloadStarted(DownloadTask task, int totalTaskCount,
                         int currentTaskCount, long taskSize);

	void downloadProgress(DownloadTask task, int totalTaskCount,
                          int currentTaskCount, long currentSize, long totalSize);

	void downloadEnded(DownloadTask task, int totalTaskCount, int currentTaskCount);

	void endConnecting(DownloadTask task, int totalTaskCount, int currentTaskCount,
                       DownloadException result);

	void downloadTaskDone(int totalTaskCount, int currentTaskCount, boolean hasError);

	void refreshUI();
}
