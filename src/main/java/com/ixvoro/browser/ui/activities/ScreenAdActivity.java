/*
 * Shows a full-screen ad and then hands off to MainActivity. The ad is a ScreenAdInfo passed in
 * the "screenadinfo" extra. onCreate sizes the image, reports the view with postDate(0) and asks
 * MyHandler to display the ad. The handler loads the image, fades it in, stores the ad on the
 * image's tag and schedules finishSelf, which opens MainActivity after three seconds. A click on
 * the image reads that tag to open the ad's site or app, while the close button, the back key and
 * the timer each end in MainActivity or finish().
 */
package com.ixvoro.browser.ui.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvoro.browser.R;
import com.ixvoro.browser.entity.ScreenAdInfo;
import com.ixvoro.browser.log.StatisticsUtil;
import com.ixvoro.browser.net.NetworkStatus;
import com.ixvoro.browser.tool.PostUtil;
import com.ixvoro.browser.utils.Constants;
import com.ixvoro.browser.utils.PackageUtil;
import com.ixvoro.browser.utils.SPUtil;
import com.ixvoro.browser.utils.Util;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ScreenAdActivity extends Activity implements View.OnClickListener {

	/**
	 * Puts the ad under the "screenadinfo" key, which onCreate reads back with getParcelableExtra.
	 */
	public static void actionScreenAd(Activity mActivity, ScreenAdInfo adInfo) {
		Intent sIntent = new Intent(mActivity, ScreenAdActivity.class);
		sIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		sIntent.putExtra("screenadinfo", adInfo);
		mActivity.startActivity(sIntent);
	}

	private MyHandler mHandler;
	private Animation mShowAnimation;
	private ImageView adView;
	private TextView appDes;
	private TextView appTitle;
	private TextView tvVersion;
	private TextView closeAd;
	private AlertDialog dialog;
	/**
	 * Delayed task that leaves for MainActivity. Exit paths remove it from mHandler, and onDestroy
	 * removes it too, so it cannot start MainActivity after the screen is gone.
	 */
	private MyRunnable finishSelf;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_screenad_fragment);
		ScreenAdInfo adInfo = (ScreenAdInfo) getIntent().getParcelableExtra(
				"screenadinfo");
		mHandler = new MyHandler();
		finishSelf = new MyRunnable();
		mShowAnimation = new AlphaAnimation(0, 1);
		mShowAnimation.setDuration(800);
		int height = getResources().getDisplayMetrics().heightPixels;
		// The image takes 1554/1920 of the screen height, so a 1280-pixel-tall screen gives
		// 1280*1554/1920 = 1036 pixels. Multiplying before dividing stops integer division from
		// truncating the ratio to zero.
		int imgHeight = (height * 1554) / 1920;
		tvVersion = (TextView) findViewById(R.id.app_version);
		tvVersion.setText(Util.getAppVersion());
		adView = (ImageView) findViewById(R.id.app_adview);
		ViewGroup.LayoutParams para = adView.getLayoutParams();
		para.height = imgHeight;
		adView.setLayoutParams(para);
		appTitle = (TextView) findViewById(R.id.app_title);
		appDes = (TextView) findViewById(R.id.app_des);
		closeAd = (TextView) findViewById(R.id.close_ad);
		closeAd.setOnClickListener(this);
		appTitle.setText(R.string.ApplicationName);
		appDes.setText(R.string.welcome_belowtext);
		adView.setOnClickListener(this);
		// The intent must carry the ad, because refreshScreenAd reads its fields before posting
		// the message.
		mHandler.refreshScreenAd(adInfo);
		// Status 0 reports that the ad screen was shown, and onClick reports 1 after an image
		// click.
		postDate(0);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops a pending finishSelf, for example when the back key closed the screen first, so it
		// does not start MainActivity afterwards.
		mHandler.removeCallbacks(finishSelf);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.app_adview:
			// MyHandler sets this tag when it shows the ad, so a click depends on that message
			// having been handled.
			ScreenAdInfo adInfo = (ScreenAdInfo) v.getTag();
			// type 2: open a site, type 1: install or start an app
			if (2 == adInfo.type
					&& !TextUtils.isEmpty(adInfo.adUrl)) {
				mHandler.removeCallbacks(finishSelf);
				StatisticsUtil.addADOpenUrl((int) adInfo.adID, 1);
				MainActivity.actionMainActivity(this, adInfo.adUrl);
				finish();
			} else if (1 == adInfo.type
					&& !TextUtils.isEmpty(adInfo.apkUrl)) {
				mHandler.removeCallbacks(finishSelf);
				// An installed app is launched over MainActivity. The break skips postDate(1), so
				// this click is not reported.
				if (PackageUtil.isInstalledApk(adInfo.packageName)) {
					MainActivity.actionMainActivity(this, null);
					PackageUtil.startApp(adInfo.packageName);
					finish();
					break;
				} else if (NetworkStatus.getInstance().getNetWorkState() == 1) {
					MainActivity.actionMainActivity(this, adInfo.apkUrl,
							"ad", adInfo.packageName);
					finish();
				} else {
					showDownLoadDialog(adInfo.apkUrl, adInfo.packageName);
				}

			}
			// Also reached when the type matches neither case or its URL is empty. In that case
			// the screen stays open and the timer keeps running.
			postDate(1);
			break;
		case R.id.close_ad:
			mHandler.removeCallbacks(finishSelf);
			MainActivity.actionMainActivity(this, null);
			finish();
			break;
		}
	}

	private void showDownLoadDialog(final String downloadUrl,
			final String packageName) {
		// Both dialog buttons go on to MainActivity, but only ensure passes the download URL and
		// package name.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View view = View.inflate(this, R.layout.deletewebdialog, null);
		builder.setView(view);
		TextView ensure = (TextView) view.findViewById(R.id.tv_ensure);
		TextView cancel = (TextView) view.findViewById(R.id.tv_cancel);
		TextView title = (TextView) view.findViewById(R.id.title);
		TextView content = (TextView) view.findViewById(R.id.content);
		title.setText(R.string.sd_download_tip);
		content.setText(R.string.download_tip);
		ensure.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				MainActivity.actionMainActivity(ScreenAdActivity.this,
						downloadUrl, "ad", packageName);
				finish();
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				MainActivity.actionMainActivity(ScreenAdActivity.this, null);
				finish();
			}
		});
		// dialog is assigned before show, and the button listeners read the field only when
		// clicked, so it is set by the time they run.
		dialog = builder.create();
		// Zero spacing lets the inflated layout fill the dialog without extra padding around it.
		dialog.setView(view, 0, 0, 0, 0);
		dialog.show();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back is handled on both key down and key up, and this path also cancels the timer before
		// finishing.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			mHandler.removeCallbacks(finishSelf);
			finish();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@SuppressLint("HandlerLeak")
	class MyHandler extends Handler {
		private static final int MSG_REFRESH_SCREENAD = 1;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_REFRESH_SCREENAD:
				if (msg.obj != null) {
					ScreenAdInfo adInfo = (ScreenAdInfo) msg.obj;
					ImageLoader.getInstance().displayImage(adInfo.adImageUrl,
							adView);
					System.out.println("adInfo.adImageUrl:" + adInfo.adImageUrl);
					adView.startAnimation(mShowAnimation);
					closeAd.startAnimation(mShowAnimation);
					closeAd.setVisibility(View.VISIBLE);
					adView.setTag(adInfo);
					// Removing before posting keeps a single three-second countdown even if the
					// refresh message is handled more than once.
					removeCallbacks(finishSelf);
					postDelayed(finishSelf, 3000);
				}
				break;
			}
		}

		public void refreshScreenAd(ScreenAdInfo adInfo) {
			// Lowers the stored remaining show count for mId, so 3 becomes 2. A count of 0 or less
			// is left as it is.
			if (adInfo.adShowTimes > 0) {
				ScreenAdInfo.setShowTimes(adInfo.mId, adInfo.adShowTimes - 1);
			}
			// Sending a message rather than displaying directly defers the display until onCreate
			// has returned and the main loop runs it.
			Message sMessage = obtainMessage(MSG_REFRESH_SCREENAD);
			sMessage.obj = adInfo;
			sendMessage(sMessage);
		}
	}

	class MyRunnable implements Runnable {

		@Override
		public void run() {
			MainActivity.actionMainActivity(ScreenAdActivity.this, null);
			finish();
		}

	}

	/**
	 * Reads the ad channel from preferences, then the ad, material and position ids stored under
	 * keys suffixed with that channel. For example, channel "16" reads "MODE_DATE_ID16", and
	 * missing values become empty strings. These ids and status are written into the shared
	 * Constants fields before PostUtil.postRequst is called.
	 */
	private void postDate(int status) {
		String channel = SPUtil.getInstant(getApplicationContext()).getString(
				"CHINNEL_ID_AD", "");
		String id = SPUtil.getInstant(getApplicationContext()).getString(
				"MODE_DATE_ID" + channel, "");
		String material_id = SPUtil
				.getInstant(getApplicationContext()).getString(
						"MODE_DATE_MAT_ID" + channel, "");
		String pos_id = SPUtil.getInstant(getApplicationContext()).getString(
				"MODE_DATE_POS_ID" + channel, "");
		Constants.channelid = channel;
		Constants.adid = id;
		Constants.matid = material_id;
		Constants.posid = pos_id;
		Constants.status = status;
		PostUtil.postRequst(0, 0, 0);
	}

}
