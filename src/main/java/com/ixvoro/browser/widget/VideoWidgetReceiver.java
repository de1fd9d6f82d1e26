/*
 * Runs the video home-screen widget. The static `videoView` is shared state: `getVideoView`
 * rebuilds it in a loading state with click targets, and `updateViedoWidget` pushes it to every
 * instance, so the two are called in that order, as `initVideoView` does. A tap on reload and
 * `refreshVideoWidget` both send the reload broadcast back to `onReceive`. `onReceive` checks
 * connectivity and then starts `UpdateWidgetService`.
 */
package com.ixvoro.browser.widget;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.ixvoro.browser.MyApp;
import com.ixvoro.browser.R;
import com.ixvoro.browser.log.StatisticsUtil;
import com.ixvoro.browser.net.NetworkStatus;
import com.ixvoro.browser.service.UpdateWidgetService;
import com.ixvoro.browser.ui.activities.RefreshActivity;
import com.ixvoro.browser.utils.SPUtil;

public class VideoWidgetReceiver extends AppWidgetProvider {

	/**
	 * Replaced on each `getVideoView` call and set to null in `onDisabled`; `updateViedoWidget`
	 * sends whatever it holds at that moment.
	 */
	private static RemoteViews videoView;

	public void onEnabled(Context context) {

		// Every `StatisticsUtil` call here passes 3, while the weather provider passes 4.
		StatisticsUtil.addWidgetLog(3);
		super.onEnabled(context);
	}

	public static RemoteViews getVideoView(Context context) {

		// A fresh layout is built each time, so earlier visibility changes are dropped and the
		// view starts with loading and reload shown and the default view hidden.
		videoView = new RemoteViews(context.getPackageName(),
				R.layout.widget_video);

		videoView.setViewVisibility(R.id.video_loading, View.VISIBLE);
		videoView.setViewVisibility(R.id.video_default, View.GONE);
		videoView.setViewVisibility(R.id.video_reLoad, View.VISIBLE);

		// This intent carries no `getNetData` extra, so `onReceive` falls back to true for taps on
		// the reload button.
		Intent reLoadIntent = new Intent("com.ixvoro.browser.click.reload");
		PendingIntent reLoadPI = PendingIntent.getBroadcast(context, 1,
				reLoadIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		videoView.setOnClickPendingIntent(R.id.video_reLoad, reLoadPI);

		Intent videoIcon = new Intent(context, RefreshActivity.class);
		videoIcon.putExtra("type", 1);
		PendingIntent myPI2 = PendingIntent.getActivity(context, 1, videoIcon,
				PendingIntent.FLAG_UPDATE_CURRENT);
		videoView.setOnClickPendingIntent(R.id.ic_refresh, myPI2);

		return videoView;
	}

	/**
	 * Needs `getVideoView` to have run first; otherwise it sends the old view or null.
	 */
	public static void updateViedoWidget(Context context) {

		AppWidgetManager mAppWidgetManager = AppWidgetManager
				.getInstance(context);
		mAppWidgetManager.updateAppWidget(new ComponentName(context,
				VideoWidgetReceiver.class), videoView);
	}

	public static void initVideoView(Context context) {

		getVideoView(context);
		updateViedoWidget(context);
	}

	/**
	 * 刷新widget
	 */
	public static void refreshVideoWidget(boolean getNetData) {

		// Uses the application context so callers need no `Context`, and the broadcast reaches the
		// reload branch of `onReceive` with an explicit `getNetData`.
		Context context = MyApp.getInstance().getApplicationContext();
		Intent in = new Intent("com.ixvoro.browser.click.reload");
		in.putExtra("getNetData", getNetData);
		context.sendBroadcast(in);

	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		System.out.println("onUpdate");
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		initVideoView(context);
		UpdateWidgetService.startService(context, true);

		// The preference makes the order log fire only while the flag is still unset, so later
		// updates skip it.
		if (!(Boolean) SPUtil.getInstant(context).get("isvideowidgetorder",
				false)) {
			SPUtil.getInstant(context).save("isvideowidgetorder", true);
			StatisticsUtil.addWidgetOrderLog(3);
		}

	}

	@SuppressLint("NewApi")
	public void onAppWidgetOptionsChanged(Context context,
			AppWidgetManager appWidgetManager, int appWidgetId,
			Bundle newOptions) {
		super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId,
				newOptions);
	}

	public void onDeleted(Context context, int[] appWidgetIds) {
		System.out.println("onDeleted");
		super.onDeleted(context, appWidgetIds);
	}

	public void onDisabled(Context context) {
		System.out.println("onDisabled");
		super.onDisabled(context);
		// Clears the click flag that the reload and refresh branches of `onReceive` set.
		SPUtil.getInstant(context).save("isclick", false);
		UpdateWidgetService.stopService(context);
		videoView = null;
		StatisticsUtil.addWidgetDeleteLog(3);
	}

	public void onReceive(Context context, Intent intent) {

		// The base class dispatches the standard widget actions to `onUpdate`, `onDeleted` and the
		// other callbacks.
		super.onReceive(context, intent);
		String action = intent.getAction();
		if ("com.ixvoro.browser.click.reload".equals(action)) {
			// When offline, only a toast is shown: the service is not started and `isclick` is
			// left unchanged.
			if (!NetworkStatus.getInstance().isConnected()) {
				Toast.makeText(context, R.string.net_unconnect,
						Toast.LENGTH_SHORT).show();
			} else {
				SPUtil.getInstant(context).save("isclick", true);
				boolean getNetData = intent.getBooleanExtra("getNetData", true);
				UpdateWidgetService.startService(context, getNetData);
			}
		} else if ("com.ixvoro.browser.click.video.refresh".equals(action)) {
			// Unlike reload, this action skips the connectivity check and always asks for network
			// data.
			SPUtil.getInstant(context).save("isclick", true);
			UpdateWidgetService.startService(context, true);
		} else if ("com.ixvoro.browser.click.play".equals(action)) {

		}
	}
}
