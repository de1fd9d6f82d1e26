/*
 * Handles a user's request for an app as a singleton. It shows a no-network toast, offers a
 * download, installs a finished APK, opens a downloading notice, or launches the app. A listener
 * registered with DownloadTaskManager at construction keeps a map of in-flight tasks by package,
 * and that map decides the first branch. showDownloadPromptDialog records the chosen app, and
 * onClick, the dialog's confirm handler, later turns that app into a TYPE_LAUNCHER task. So
 * onClick only works after a prompt has been shown.
 */
package com.ixvoro.browser.download;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.ixvoro.browser.MyApp;
import com.ixvoro.browser.R;
import com.ixvoro.browser.entity.NetApplicationInfo;
import com.ixvoro.browser.net.NetworkStatus;
import com.ixvoro.browser.ui.activities.DialogActivity;
import com.ixvoro.browser.utils.PackageUtil;
import com.ixvoro.browser.utils.Util;

import java.io.File;
import java.util.HashMap;

public class DownloadUtil implements View.OnClickListener {

	private Context mContext;
	private DownloadListenerImpl mDownlaodListener;
	private NetApplicationInfo mCurrDownloadApp;
	/**
	 * Package name to task. Only the listener callbacks change it: an entry is added while
	 * connecting, starting or progressing, and removed when a task ends or stops connecting.
	 */
	private HashMap<String, DownloadTask> downloadTasks;

	private static DownloadUtil mInstance;

	/**
	 * Runs once, through getInstance, so the listener is registered with the task manager a single
	 * time.
	 */
	private DownloadUtil() {
		downloadTasks = new HashMap<String, DownloadTask>();
		mDownlaodListener = new DownloadListenerImpl();
		DownloadTaskManager.getInstance().addListener(mDownlaodListener);
	}

	public static DownloadUtil getInstance() {
		if (mInstance == null) {
			mInstance = new DownloadUtil();
		}
		return mInstance;
	}

	public void downloaApp(Context context, NetApplicationInfo appInfo) {
		// The context is kept so the dialogs and onClick can start activities later.
		mContext = context;
		if (!NetworkStatus.getInstance().isConnected()) {
			Toast.makeText(mContext, R.string.net_unconnect, Toast.LENGTH_SHORT)
					.show();
		} else if (downloadTasks.containsKey(appInfo.packName)) {
			DownloadTask currDownloadTask = downloadTasks.get(appInfo.packName);
			// The package has a tracked task. A paused task offers the download again, a finished
			// one installs, and any other state (waiting, retrying, ongoing) shows the
			// already-downloading dialog.
			switch (currDownloadTask.state) {
			case DownloadTask.STATE_PAUSE:
				showDownloadPromptDialog(appInfo);
				break;
			case DownloadTask.STATE_FINISH:
				String filePath = Util.getDownloadedFilePath(DownloadTask.TYPE_LAUNCHER,
						appInfo);
				File file = new File(filePath);
				// The install runs only when the downloaded file exists and is non-empty;
				// otherwise the download is offered again.
				if (file == null || !file.exists() || file.length() <= 0) {
					showDownloadPromptDialog(appInfo);
				} else {
					PackageUtil.installApkNormal(filePath);
				}
				break;
			default:
				showDownloadingPromptDialog(appInfo);
			}
		} else {
			// No tracked task, so the app's own updateState decides the branch.
			switch (appInfo.updateState) {
			case NetApplicationInfo.STATE_PAUSE:
				showDownloadPromptDialog(appInfo);
				break;
			case NetApplicationInfo.STATE_INSTALL:
				String filePath = Util.getDownloadedFilePath(DownloadTask.TYPE_LAUNCHER,
						appInfo);
				File file = new File(filePath);
				if (file == null || !file.exists() || file.length() <= 0) {
					showDownloadPromptDialog(appInfo);
				} else {
					PackageUtil.installApkNormal(filePath);
				}
				break;
			case NetApplicationInfo.STATE_START:
				PackageUtil.startApp(appInfo.packName);
				break;
			default:
				showDownloadPromptDialog(appInfo);
			}
		}
	}

	private void showDownloadPromptDialog(NetApplicationInfo appInfo) {
		// This is the only place that sets mCurrDownloadApp. Without an available SD card, only a
		// toast is shown.
		if (Util.isSDCardAvailable()) {
			mCurrDownloadApp = appInfo;
			Intent dUpgrade = new Intent(mContext, DialogActivity.class);
			dUpgrade.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			dUpgrade.putExtra("apkurl", appInfo.apkUrl);
			dUpgrade.putExtra("packageName", appInfo.packName);
			dUpgrade.putExtra("download", true);
			mContext.startActivity(dUpgrade);
		} else {
			MyApp.getInstance().showToast(R.string.sdcard_unavailable);
		}
	}

	private void showDownloadingPromptDialog(NetApplicationInfo appInfo) {
		Intent dUpgrade = new Intent(mContext, DialogActivity.class);
		dUpgrade.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		dUpgrade.putExtra("packageName", appInfo.packName);
		dUpgrade.putExtra("download", false);
		mContext.startActivity(dUpgrade);
	}

	@Override
	public void onClick(View view) {
		// Uses the app saved by the last showDownloadPromptDialog, queues it as a TYPE_LAUNCHER
		// task, and marks it as downloading.
		DownloadTask dlTask = DownloadTask.convert(mCurrDownloadApp);
		DownloadService.addDownloadTask(mContext,
				DownloadTask.TYPE_LAUNCHER, dlTask);
		mCurrDownloadApp.updateState = NetApplicationInfo.STATE_DOWNLOADING;
	}

	/**
	 * Mirrors task events into downloadTasks; the batch-done and refresh callbacks do nothing
	 * here.
	 */
	class DownloadListenerImpl implements DownloadTaskListener {

		@Override
		public void startConnecting(DownloadTask task, int totalTaskCount,
				int currentTaskCount) {
			downloadTasks.put(task.pkg, task);
		}

		@Override
		public void downloadStarted(DownloadTask task, int totalTaskCount,
				int currentTaskCount, long taskSize) {
			downloadTasks.put(task.pkg, task);
		}

		@Override
		public void downloadProgress(DownloadTask task, int totalTaskCount,
				int currentTaskCount, long currentSize, long totalSize) {
			downloadTasks.put(task.pkg, task);
		}

		@Override
		public void downloadEnded(DownloadTask task, int totalTaskCount,
				int currentTaskCount) {
			downloadTasks.remove(task.pkg);
		}

		@Override
		public void endConnecting(DownloadTask task, int totalTaskCount,
				int currentTaskCount, DownloadException result) {
			downloadTasks.remove(task.pkg);
		}

		@Override
		public void downloadTaskDone(int totalTaskCount, int currentTaskCount,
				boolean hasError) {
		}

		@Override
		public void refreshUI() {
		}

	}

}
