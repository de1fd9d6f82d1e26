/*
 * Each start spawns a thread that runs updateWidget and then stops the service only for its own
 * start id. The video list and the rotation counter are static, so they carry over between the
 * short-lived service instances while the process lives. The widget view comes from
 * VideoWidgetReceiver, gets one video row or the default view, and is pushed with
 * updateViedoWidget.
 */
package com.ixvoro.browser.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.ixvoro.browser.R;
import com.ixvoro.browser.entity.VideoInfo;
import com.ixvoro.browser.entity.VideoItemInfo;
import com.ixvoro.browser.net.HttpUtil;
import com.ixvoro.browser.net.NetworkStatus;
import com.ixvoro.browser.utils.Constants;
import com.ixvoro.browser.utils.SPUtil;
import com.ixvoro.browser.widget.VideoWidgetReceiver;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Fills the video widget: loads the video list (or reuses the last one) and shows one video,
 * moving to the next one on every refresh.
 */
public class UpdateWidgetService extends Service {

    private static final String PAGE_SIZE = "10";
    /**
     * Null until the first successful load; reused whenever no fresh load is asked for or
     * possible.
     */
    private static ArrayList<VideoItemInfo> sVideos;
    /**
     * Grows by one on each display and is reduced modulo the list size when read.
     */
    private static int sIndex;

    public static void startService(Context context, boolean getNetData) {
        Intent intent = new Intent(context, UpdateWidgetService.class);
        intent.putExtra("getNetData", getNetData);
        context.startService(intent);
    }

    public static void stopService(Context context) {
        context.stopService(new Intent(context, UpdateWidgetService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // A null intent from a restart counts as a network refresh, and a missing extra defaults
        // to true.
        final boolean getNetData = intent == null || intent.getBooleanExtra("getNetData", true);
        new Thread() {
            @Override
            public void run() {
                updateWidget(getNetData);
                // stopSelf(startId) stops the service only when no newer start has arrived, so
                // overlapping starts each finish their update.
                stopSelf(startId);
            }
        }.start();
        return START_NOT_STICKY;
    }

    /**
     * synchronized serializes the threads started on this instance, so the loads and the sIndex
     * increments do not interleave.
     */
    private synchronized void updateWidget(boolean getNetData) {
        Context context = getApplicationContext();
        if ((getNetData || sVideos == null) && NetworkStatus.getInstance().isConnected()) {
            try {
                String body = HttpUtil.getContentFromUrl(String.format(Constants.Video_Widget, PAGE_SIZE));
                VideoInfo info = VideoInfo.parseJSON(new JSONObject(body));
                // An empty or failed response leaves the previous list in place, along with the
                // saved update time.
                if (info.getData() != null && info.getData().size() > 0) {
                    sVideos = info.getData();
                    SPUtil.getInstant(context).save("lastvideoupdatetime", System.currentTimeMillis());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        RemoteViews views = VideoWidgetReceiver.getVideoView(context);
        views.setViewVisibility(R.id.video_loading, View.GONE);
        if (sVideos == null || sVideos.isEmpty()) {
            views.setViewVisibility(R.id.video_default, View.VISIBLE);
        } else {
            // The modulo keeps the index in range, even after a shorter list replaces a longer
            // one. For example, with 10 videos and sIndex 12, index is 2 and sIndex becomes 13.
            int index = sIndex++ % sVideos.size();
            VideoItemInfo video = sVideos.get(index);
            RemoteViews item = new RemoteViews(context.getPackageName(), R.layout.infos_flow_view_list_item_1_small);
            item.setTextViewText(R.id.title, video.getTitle());
            item.setTextViewText(R.id.content, video.getDescript());
            Bitmap bitmap = TextUtils.isEmpty(video.getImageurl()) ? null
                    : ImageLoader.getInstance().loadImageSync(video.getImageurl());
            if (bitmap != null) {
                item.setImageViewBitmap(R.id.img, bitmap);
            } else {
                item.setViewVisibility(R.id.img, View.GONE);
            }
            Intent play = new Intent(Constants.ACTION_CLICK_PLAY);
            play.putExtra("title", video.getTitle());
            play.putExtra("packageName", video.getPackageName());
            play.putExtra("apkurl", video.getApkurl());
            play.putExtra("videourl", video.getUrl());
            // Offsetting the request code by the index gives each list position its own
            // PendingIntent. FLAG_UPDATE_CURRENT refreshes the extras of the slot that is reused.
            PendingIntent pi = PendingIntent.getBroadcast(context, Constants.ACTION_CLICK_PLAY_ID + index, play,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            item.setOnClickPendingIntent(R.id.title, pi);
            item.setOnClickPendingIntent(R.id.content, pi);
            item.setOnClickPendingIntent(R.id.img, pi);
            views.addView(R.id.video_reLoad, item);
        }
        VideoWidgetReceiver.updateViedoWidget(context);
    }
}
