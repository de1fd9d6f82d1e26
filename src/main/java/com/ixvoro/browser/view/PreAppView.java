/*
 * Shows one preloaded app as an icon tile with a title and a progress strip, and runs its
 * install-then-launch flow. startMiaoZhuangProgress is the entry point. If the package is already
 * installed, it shows simulated progress and launches the app three seconds later. Otherwise a
 * worker thread checks the file, tries a silent install and falls back to the normal installer.
 * Progress is simulated by MyHandler, which queues ten timed steps that reveal and fill the strip;
 * endVirtualProgress cancels the rest and hides it. isInstall blocks overlapping runs and is
 * cleared at the end of each outcome.
 */
package com.ixvoro.browser.view;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixvoro.browser.R;
import com.ixvoro.browser.db.PreLoad;
import com.ixvoro.browser.log.StatisticsUtil;
import com.ixvoro.browser.utils.Crc32Util;
import com.ixvoro.browser.utils.PackageUtil;

import java.io.File;

public class PreAppView extends FrameLayout {
	private View mProgressbarContainer;
	private ProgressBar mDownloadProgress;
	private ImageView mImageView;
	private ImageView miaowanView;
	private TextView title;
	private PackageUtil.AppSnippet snippet;
	/**
	 * Set on the calling thread; cleared from the worker thread on a failed install, or from
	 * handler callbacks otherwise.
	 */
	private boolean isInstall = false;

	private Context context;
	private PackageManager sPackageManager;
	private ApplicationInfo sApplicationInfo;
	private MyHandler mHandler;

	/**
	 * There is only a code constructor, so this view cannot be inflated from XML.
	 */
	public PreAppView(Context context) {
		super(context);
		this.context = context;
		initView();
	}

	private void initView() {
		// The handler binds to the looper of the thread that builds the view; every UI change
		// requested by the worker thread goes through it.
		mHandler = new MyHandler();
		View.inflate(getContext(), R.layout.preloadapp_item, this);
		mProgressbarContainer = findViewById(R.id.layout_progressbar_container);
		mDownloadProgress = (ProgressBar) findViewById(R.id.pb_download);
		mImageView = (ImageView) findViewById(R.id.icon);
		miaowanView = (ImageView) findViewById(R.id.iv_sign_miaozhuang);
		title = (TextView) findViewById(R.id.title);
		sPackageManager = getContext().getPackageManager();
	}

	public void setData(PackageUtil.AppSnippet apppsnippet) {
		this.snippet = apppsnippet;
		// The icon becomes the background of mImageView, whose size later decides the size of the
		// progress strip's bitmap.
		this.mImageView.setBackgroundDrawable(apppsnippet.icon);
		this.title.setText(apppsnippet.label);
	}

	public void setMiaoWanVisible(boolean flag) {

		miaowanView.setVisibility(View.GONE);

	}

	/**
	 * Called from handleMessage; the extra post applies the update one message-queue turn later on
	 * the same thread.
	 */
	private void refreshDownloadProgress(final int progress) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				showDownloadProgress();
				mDownloadProgress.setProgress(progress);
			}
		});
	}

	private void showDownloadProgress() {
		if (mProgressbarContainer.getVisibility() != View.VISIBLE)
			mProgressbarContainer.setVisibility(View.VISIBLE);

		// The background is built once, on the first progress step, when the icon has normally
		// been laid out; a null background means it has not been built yet. If the strip has no
		// height, one fifth of the icon height is used, e.g. a 100-pixel icon gives a 20-pixel
		// strip.
		if (mProgressbarContainer.getBackground() == null) {
			int width = mImageView.getWidth();

			int height = mProgressbarContainer.getHeight();
			if (height == 0)
				height = mImageView.getHeight() / 5;

			int bgColor = getResources().getColor(
					R.color.bg_icon_download_progressbar);

			Bitmap sBgDownloadProgress = getRoundedCornerBitmap(width, height,
					bgColor);

			mProgressbarContainer
					.setBackgroundDrawable(new BitmapDrawable(getResources(),
							sBgDownloadProgress));
		}
	}

	public void startMiaoZhuangProgress(final PackageUtil.AppSnippet ionCache) {
		if (isInstall)
			return;
		isInstall = true;

		String packageName = ionCache.packageName;
		boolean isInfalled = PackageUtil.isInstalledApk(getContext(),
				packageName);
		// For an installed app, progress steps run from 0 to 2700 ms and the launch fires at 3000
		// ms. The launch is scheduled before the CRC check, so a NameNotFoundException only skips
		// the statistics record, which is added only when the installed APK and the preloaded file
		// give equal CRC strings.
		if (isInfalled) {
			startVirtualProgress(300);
			startMiaoZhuangApp(ionCache, 3000);

			try {
				sApplicationInfo = sPackageManager.getApplicationInfo(
						ionCache.packageName, 0);
				String sfCrc32ForApp = Crc32Util.getApkFileSFCrc32(sApplicationInfo.sourceDir);
				String snippetCrc32 = Crc32Util.getApkFileSFCrc32(ionCache.path);
				if (sfCrc32ForApp.equals(snippetCrc32)) {
					StatisticsUtil.addLocalRecommendInstall(ionCache.packageName, sfCrc32ForApp);
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		} else {
			// The file check, CRC and install run on a new thread; their UI effects return through
			// mHandler.
			new Thread(new Runnable() {

				@Override
				public void run() {
					String downloadPath = ionCache.path;
					boolean isApk = PackageUtil.isApkFile(getContext(),
							downloadPath);
					if (isApk) {
						startVirtualProgress(300);
						// The CRC is taken before installing, because a successful silent install
						// deletes the file below.
						String crc32 = Crc32Util.getApkFileSFCrc32(ionCache.path); 
						boolean sucess = PackageUtil.installApkSilent(
								getContext(), downloadPath);
						// Called as soon as the silent install returns, cancelling any of the ten
						// steps still queued.
						endVirtualProgress();
						// On failure, the file size is broadcast with the action string, the
						// normal installer is started and the guard is cleared so a later call can
						// start again. On success, the file is deleted and the app launched after
						// 100 ms.
						if (!sucess) {
							Intent intent = new Intent(
									"com.dalrarel.communicate.ACTION_INSTALL");
							File apk = new File(downloadPath);
							intent.putExtra("size", apk.length());
							context.sendBroadcast(intent);
							PackageUtil.installApkNormal(downloadPath);
							isInstall = false;
						} else {
							File file = new File(downloadPath);
							if (file.exists()) {
								file.delete();
							}
							startMiaoZhuangApp(ionCache, 100);
						}
						// Recorded for both install outcomes.
						StatisticsUtil.addLocalRecommendInstall(ionCache.packageName, crc32);
					} else {
						// Not an APK: no progress is shown, and only the guard is reset, on the
						// handler's thread.
						mHandler.post(new Runnable() {

							public void run() {
								isInstall = false;
							}
						});
					}
				}
			}).start();
		}

	}

	/**
	 * After the delay, on the handler's thread, this launches the package, clears the guard, hides
	 * the badge and saves the snippet through PreLoad.update with isInstall set.
	 */
	private void startMiaoZhuangApp(final PackageUtil.AppSnippet shortcutInfo,
			long delayMillis) {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				PackageUtil.startApp(shortcutInfo.packageName);
				isInstall = false;
				setMiaoWanVisible(false);
				shortcutInfo.isInstall = true;
				PreLoad.update(shortcutInfo);
			}
		}, delayMillis);
	}

	/**
	 * Queues ten steps, with progress 0, 10, …, 90 at delays 0, time, …, 9×time. With time 300,
	 * the last step lands at 2700 ms. The strip never reaches 100.
	 */
	private void startVirtualProgress(int time) {
		for (int i = 0; i < 10; i++) {
			mHandler.refreshVirtualProgress(i * 10, time * i);
		}
	}

	private void endVirtualProgress() {
		mHandler.endVirtualProgress();
	}

	/**
	 * Draws a solid rectangle of the given size at the bottom of an icon-sized bitmap. It then
	 * masks that bitmap with DST_IN using the bg_icon drawable scaled to the icon, keeping pixels
	 * only where the mask is opaque so the strip follows the icon outline. Any exception returns
	 * null, e.g. a zero width before layout makes createBitmap throw.
	 */
	private Bitmap getRoundedCornerBitmap(int width, int height, int color) {
		Bitmap bitmap = null;
		try {
			Bitmap output = Bitmap.createBitmap(width, height,
					Bitmap.Config.ARGB_8888);
			final Paint paint = new Paint();
			paint.setColor(color);

			Rect rect = new Rect(0, 0, output.getWidth(), output.getHeight());
			Canvas sCanvas = new Canvas(output);
			sCanvas.drawRect(rect, paint);

			bitmap = Bitmap.createBitmap(mImageView.getWidth(),
					mImageView.getHeight(), Bitmap.Config.ARGB_8888);
			sCanvas = new Canvas(bitmap);
			// The top offset is the icon height minus the strip height; e.g. 100 and 20 place the
			// strip on rows 80 to 99.
			sCanvas.drawBitmap(output, 0.0f, bitmap.getHeight()
					- output.getHeight(), paint);

			paint.setAntiAlias(true);
			paint.setColor(0xFF000000);// ---black---
			paint.setStyle(Paint.Style.FILL);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
			Bitmap minus = BitmapFactory.decodeResource(getContext()
					.getResources(), R.drawable.bg_icon);
			float scaleWidth = (float) bitmap.getWidth()
					/ (float) minus.getWidth();
			float scaleHeight = (float) bitmap.getHeight()
					/ (float) minus.getHeight();
			Matrix matrix = new Matrix();
			matrix.postScale(scaleWidth, scaleHeight);
			minus = Bitmap.createBitmap(minus, 0, 0, minus.getWidth(),
					minus.getHeight(), matrix, true);
			Rect dstRect = new Rect(0, 0, minus.getWidth(), minus.getHeight());
			sCanvas.drawBitmap(minus, dstRect, dstRect, paint);
		} catch (Exception e) {
			e.printStackTrace();
			bitmap = null;
		}
		return bitmap;
	}

	/**
	 * An inner class so it can reach the view's fields; step messages carry their progress in the
	 * message's data bundle.
	 */
	class MyHandler extends Handler {
		private static final int MSG_REFRES_VIRTUAL_PROGRESS = 1;
		private static final int MSG_END_VIRTUAL_PROGRESS = 2;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_REFRES_VIRTUAL_PROGRESS:
				int progress = msg.getData().getInt("progress");
				refreshDownloadProgress(progress);
				break;

			case MSG_END_VIRTUAL_PROGRESS:
				// INVISIBLE keeps the strip's layout space and its cached background, so it is not
				// rebuilt on the next run.
				mProgressbarContainer.setVisibility(View.INVISIBLE);
				break;
			}
		}

		public void refreshVirtualProgress(final int progress,
				final int delayMillis) {
			Message msg = obtainMessage(MSG_REFRES_VIRTUAL_PROGRESS);
			msg.getData().putInt("progress", progress);
			sendMessageDelayed(msg, delayMillis);
		}

		public void endVirtualProgress() {
			// Pending step messages are removed before the end message is sent, which keeps queued
			// steps from reopening the strip after it is hidden.
			removeMessages(MSG_REFRES_VIRTUAL_PROGRESS);
			sendEmptyMessage(MSG_END_VIRTUAL_PROGRESS);
		}
	}
}
