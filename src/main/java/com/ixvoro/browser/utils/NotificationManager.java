/*
 * Builds and posts custom-layout push notifications through the platform notification service. A
 * caller hands showPushMessageNotification the push fields, which are packed into a Bundle and
 * posted to a handler bound to the main looper. handleMessage then chooses a builder by push type:
 * 1 to 3 get a text layout, 7 a layout with a download button, 8 an expanded layout with an
 * optional large image, and 9 an icon-only layout. Each builder points a click at a service intent
 * carrying type, id, title and data, posts under the push id plus 10000, and logs the show for
 * statistics.
 */
package com.ixvoro.browser.utils;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.ixvoro.browser.MyApp;
import com.ixvoro.browser.R;
import com.ixvoro.browser.log.StatisticsUtil;
import com.ixvoro.browser.service.CommonService;

import java.util.Calendar;

public class NotificationManager {
    private static final int NOTIFICATION_APP_UPDATE = 1;
    
    private static NotificationManager mInstance;
    private Context mContext = null;
    private MyHandler mHandler;
    private android.app.NotificationManager mNotificationManager;

    /**
     * The application context is taken, so the singleton never holds a caller's activity. The
     * handler is built on the main looper, so every notification is assembled on the UI thread no
     * matter which thread made the request.
     */
    private NotificationManager() {
        mContext = MyApp.getInstance().getApplicationContext();
        mHandler = new MyHandler(mContext);
        mNotificationManager = (android.app.NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }
    
    /**
     * Created on first call and reused afterwards, so every caller shares the same handler and
     * system service.
     */
    public static NotificationManager getInstance() {
        if (mInstance == null) {
            mInstance = new NotificationManager();
        }
        return mInstance;
    }

    /**
     * This only enqueues a message, so it returns at once and the notification appears once the
     * main thread handles it. bigIcon is optional and is used only by the type 8 builder.
     */
    public void showPushMessageNotification(int type, long id, String title, String content, Bitmap icon, boolean clear, String data, Bitmap bigIcon) {
        mHandler.showPushMessageNotification(type, id, title, content, icon, clear, data, bigIcon);
    }

    /**
     * Type 9 builder. Its layout shows only the icon bitmap and no text. An empty or null title is
     * replaced by a fixed default before it is used for the ticker and the click arguments.
     */
    public void showPushMessageImageNotification(android.os.Message sMessage) {
        Bundle sBundle = sMessage.getData();
        int type = sBundle.getInt("type");
        long id = sBundle.getLong("id");
        String title = sBundle.getString("title");
        sBundle.getString("content");
        Bitmap icon = sBundle.getParcelable("icon");
        boolean clear = sBundle.getBoolean("clear");
        String data = sBundle.getString("data");

        RemoteViews view = new RemoteViews(mContext.getPackageName(), R.layout.pushitem_2);

        NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(mContext);
        Notification foregroundNote = mNotifyBuilder.setSmallIcon(R.drawable.icon_small).build();
        // Auto-cancel removes the notification once the user taps it.
        foregroundNote.flags |= Notification.FLAG_AUTO_CANCEL;
        if (TextUtils.isEmpty(title)) {
            title = "新消息";
        }
        foregroundNote.tickerText = title;
        foregroundNote.when = System.currentTimeMillis();
        Calendar sCalendar = Calendar.getInstance();
        sCalendar.setTimeInMillis(System.currentTimeMillis());
        // Sound is set only for hours 8 through 22. At 22:59 the hour is 22 and the sound plays.
        // At 23:00 or 07:59 the notification posts silently.
        if ((sCalendar.get(Calendar.HOUR_OF_DAY) > 7) && (sCalendar.get(Calendar.HOUR_OF_DAY) < 23)) {
            foregroundNote.defaults = Notification.DEFAULT_SOUND;
        }
        // A push sent with clear false is marked ongoing, so the user cannot swipe it away.
        if (!clear) {
            foregroundNote.flags |= Notification.FLAG_ONGOING_EVENT;
        }

        String action = CommonService.ACTION_PUSH_CLICK;
        Bundle args = new Bundle();
        args.putInt("type", type);
        args.putLong("id", id);
        args.putString("title", title);
        args.putString("data", data);
        Intent sIntent = CommonService.actionCommonServiceIntent(mContext, action, args);
        // The request code is the push id, and FLAG_UPDATE_CURRENT overwrites the extras of a
        // matching existing PendingIntent. Pushes with different ids therefore keep separate click
        // arguments, while a repeated id gets the newest ones.
        PendingIntent contentIntent = PendingIntent.getService(mContext, (int)id, sIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        view.setImageViewBitmap(R.id.push_icon,  icon);
        foregroundNote.contentView = view;
        foregroundNote.contentIntent = contentIntent;
        // The posted id is the push id plus 10000, so push 42 becomes 10042. Posting the same id
        // again replaces the earlier notification instead of adding a second one.
        mNotificationManager.notify((int)id + 10000, foregroundNote);

        StatisticsUtil.addPushShowLog(id);
    }
    
    
    
    
    /**
     * Bound to the main looper. Its public method turns a call into a message, and handleMessage
     * later builds the notification on that thread.
     */
    class MyHandler extends Handler {
        
        private static final int MSG_SHOW_PUSH_NOTIFICATION = 2;
        
        public MyHandler(Context appContext) {
            super(appContext.getMainLooper());
        }
        
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHOW_PUSH_NOTIFICATION: {
                    int type = msg.getData().getInt("type");
                    // Unknown types fall through to default and are dropped without posting
                    // anything.
                    switch (type) {
                        case 1:
                        case 2:
                        case 3:
                            showPushMessageNotification(msg);
                            break;
                        case 7:
                            showPushMessageDownloadNotification(msg);
                            break;
                        case 8:
                            showPushMessageLargeNotification(msg);
                            break;
                        case 9:
                            NotificationManager.this.showPushMessageImageNotification(msg);
                            break;
                        default:
                            break;
                    }
                    break;
                }
                default:
                    break;
            }
        }

        /**
         * Each argument is stored under the Bundle key that the builders read back. bigIcon is
         * stored only when non-null, so for other pushes the large builder's getParcelable returns
         * null and the image stays hidden.
         */
        public void showPushMessageNotification(int type, long id, String title,
                String content, Bitmap icon, boolean clear, String data, Bitmap bigIcon) {
            android.os.Message sMessage = this.obtainMessage(MSG_SHOW_PUSH_NOTIFICATION);
            sMessage.getData().putInt("type", type);
            sMessage.getData().putLong("id", id);
            sMessage.getData().putString("title", title);
            sMessage.getData().putString("content", content);
            sMessage.getData().putParcelable("icon", icon);
            sMessage.getData().putBoolean("clear", clear);
            sMessage.getData().putString("data", data);
            if (bigIcon != null) {
                sMessage.getData().putParcelable("bigIcon", bigIcon);
            }
            this.sendMessage(sMessage);
        }

        /**
         * Builder for types 1 to 3. It fills title, content and the current time into the text
         * layout, and sets the icon only when one was sent, leaving the layout's own image
         * otherwise.
         */
        private void showPushMessageNotification(android.os.Message sMessage) {
            Bundle sBundle = sMessage.getData();
            int type = sBundle.getInt("type");
            long id = sBundle.getLong("id");
            String title = sBundle.getString("title");
            String content = sBundle.getString("content");
            Bitmap icon = sBundle.getParcelable("icon");
            boolean clear = sBundle.getBoolean("clear");
            String data = sBundle.getString("data");

            RemoteViews view = new RemoteViews(mContext.getPackageName(), R.layout.pushitem);

            NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(mContext);
            Notification foregroundNote = mNotifyBuilder.setSmallIcon(R.drawable.icon_small).build();
            foregroundNote.flags |= Notification.FLAG_AUTO_CANCEL;
            foregroundNote.tickerText = title;
            foregroundNote.when = System.currentTimeMillis();
            Calendar sCalendar = Calendar.getInstance();
            sCalendar.setTimeInMillis(System.currentTimeMillis());
            if ((sCalendar.get(Calendar.HOUR_OF_DAY) > 7) && (sCalendar.get(Calendar.HOUR_OF_DAY) < 23)) {
                foregroundNote.defaults = Notification.DEFAULT_SOUND;
            }
            if (!clear) {
                foregroundNote.flags |= Notification.FLAG_ONGOING_EVENT;
            }

            String action = CommonService.ACTION_PUSH_CLICK;
            Bundle args = new Bundle();
            args.putInt("type", type);
            args.putLong("id", id);
            args.putString("title", title);
            args.putString("data", data);
            Intent sIntent = CommonService.actionCommonServiceIntent(mContext, action, args);
            PendingIntent contentIntent = PendingIntent.getService(mContext, (int)id, sIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            view.setTextViewText(R.id.push_title, title);
            view.setTextViewText(R.id.push_content, content);
            if (icon != null) {
                view.setImageViewBitmap(R.id.push_icon,  icon);
            }
            view.setTextViewText(R.id.push_time, Util.getCurrentTime());
            foregroundNote.contentView = view;
            foregroundNote.contentIntent = contentIntent;
            mNotificationManager.notify((int)id + 10000, foregroundNote);

            StatisticsUtil.addPushShowLog(id);
        }
        
        /**
         * Type 8 builder. Unlike the type 1 to 3 and 9 builders, its click intent uses action "i".
         */
        private void showPushMessageLargeNotification(android.os.Message sMessage) {
            Bundle sBundle = sMessage.getData();
            int type = sBundle.getInt("type");
            long id = sBundle.getLong("id");
            String title = sBundle.getString("title");
            String content = sBundle.getString("content");
            Bitmap icon = sBundle.getParcelable("icon");
            Bitmap bigIcon = sBundle.getParcelable("bigIcon");
            boolean clear = sBundle.getBoolean("clear");
            String data = sBundle.getString("data");

            String action = "i";
            Bundle args = new Bundle();
            args.putInt("type", type);
            args.putLong("id", id);
            args.putString("title", title);
            args.putString("data", data);
            Intent sIntent = CommonService.actionCommonServiceIntent(mContext, action, args);
            PendingIntent contentIntent = PendingIntent.getService(mContext, (int)id, sIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            RemoteViews view = new RemoteViews(mContext.getPackageName(), R.layout.pushitem_3);

            NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(mContext);
            Notification foregroundNote = mNotifyBuilder.setSmallIcon(R.drawable.icon_small).build();
            foregroundNote.flags |= Notification.FLAG_AUTO_CANCEL;
            foregroundNote.tickerText = title;
            // Maximum priority ranks this notification above lower-priority ones in the shade.
            foregroundNote.priority = Notification.PRIORITY_MAX;
            // The custom layout is used only as the expanded view. The collapsed view comes from
            // setLatestEventInfo below.
            foregroundNote.bigContentView = view;
            foregroundNote.contentIntent = contentIntent;

            foregroundNote.when = System.currentTimeMillis();
            // This fills the standard collapsed view with title and content and sets the same
            // click intent. It serves as the collapsed layout because no contentView is assigned
            // here.
            foregroundNote.setLatestEventInfo(mContext, title, content, contentIntent);
            Calendar sCalendar = Calendar.getInstance();
            sCalendar.setTimeInMillis(System.currentTimeMillis());
            if ((sCalendar.get(Calendar.HOUR_OF_DAY) > 7) && (sCalendar.get(Calendar.HOUR_OF_DAY) < 23)) {
                foregroundNote.defaults = Notification.DEFAULT_SOUND;
            }
            if (!clear) {
                foregroundNote.flags |= Notification.FLAG_ONGOING_EVENT;
            }
            // These edits still show even though the view is already attached, because RemoteViews
            // only records actions and applies them when notify sends the notification.
            view.setTextViewText(R.id.push_title, title);
            view.setTextViewText(R.id.push_content, content);
            view.setTextViewText(R.id.push_time, Util.getCurrentTime());
            if (icon != null) {
                view.setImageViewBitmap(R.id.push_icon,  icon);
            }
            if (bigIcon != null) {
                // push_image is made visible only when a large image exists, so pushes without one
                // do not display that view.
                view.setViewVisibility(R.id.push_image, View.VISIBLE);
                view.setImageViewBitmap(R.id.push_image,  bigIcon);
            }
            mNotificationManager.notify((int)id + 10000, foregroundNote);
            StatisticsUtil.addPushShowLog(id);
        }

        /**
         * Type 7 builder. Its click intent uses action "i". No contentIntent is set, so only the
         * download button in the layout fires the service intent.
         */
        private void showPushMessageDownloadNotification(android.os.Message sMessage) {
            Bundle sBundle = sMessage.getData();
            int type = sBundle.getInt("type");
            long id = sBundle.getLong("id");
            String title = sBundle.getString("title");
            String content = sBundle.getString("content");
            Bitmap icon = sBundle.getParcelable("icon");
            boolean clear = sBundle.getBoolean("clear");
            String data = sBundle.getString("data");

            RemoteViews view = new RemoteViews(mContext.getPackageName(), R.layout.pushitem_1);

            NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(mContext);
            Notification foregroundNote = mNotifyBuilder.setSmallIcon(R.drawable.icon_small).build();
            foregroundNote.flags |= Notification.FLAG_AUTO_CANCEL;
            foregroundNote.tickerText = title;
            foregroundNote.when = System.currentTimeMillis();
            Calendar sCalendar = Calendar.getInstance();
            sCalendar.setTimeInMillis(System.currentTimeMillis());
            if ((sCalendar.get(Calendar.HOUR_OF_DAY) > 7) && (sCalendar.get(Calendar.HOUR_OF_DAY) < 23)) {
                foregroundNote.defaults = Notification.DEFAULT_SOUND;
            }
            if (!clear) {
                foregroundNote.flags |= Notification.FLAG_ONGOING_EVENT;
            }

            String action = "i";
            Bundle args = new Bundle();
            args.putInt("type", type);
            args.putLong("id", id);
            args.putString("title", title);
            args.putString("data", data);
            Intent sIntent = CommonService.actionCommonServiceIntent(mContext, action, args);
            PendingIntent contentIntent = PendingIntent.getService(mContext, (int)id, sIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            view.setTextViewText(R.id.push_title, title);
            view.setTextViewText(R.id.push_content, content);
            if (icon != null) {
                view.setImageViewBitmap(R.id.push_icon,  icon);
            }
            // The click intent is bound to the push_download button only, so tapping the rest of
            // the notification triggers nothing set here, though auto-cancel still applies.
            view.setOnClickPendingIntent(R.id.push_download, contentIntent);
            foregroundNote.contentView = view;
            mNotificationManager.notify((int)id + 10000, foregroundNote);            
            StatisticsUtil.addPushShowLog(id);
        }
    }
}
