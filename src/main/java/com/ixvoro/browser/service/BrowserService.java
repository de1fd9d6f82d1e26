/*
 * When started, broadcasts the launcher's install-shortcut request for WelcomeActivity, records in
 * SettingInfo that it has done so, and stops. Later starts find the flag set and only stop.
 */
package com.ixvoro.browser.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.ixvoro.browser.R;
import com.ixvoro.browser.ui.activities.WelcomeActivity;
import com.ixvoro.browser.utils.SettingInfo;

/**
 * Started by SystemReceiver once the device has run for eight days: puts the browser shortcut on
 * the launcher, once.
 */
public class BrowserService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SettingInfo setting = SettingInfo.getInstance();
        if (!setting.isAddedShortcut) {
            Intent launch = new Intent(this, WelcomeActivity.class).setAction(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER);
            Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.ApplicationName));
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(this, R.drawable.icon));
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launch);
            // Asks the launcher not to add a second icon when one with this name already exists.
            shortcut.putExtra("duplicate", false);
            sendBroadcast(shortcut);
            // The flag is set right after the broadcast, whether or not the launcher added the
            // icon, so there is no second attempt.
            setting.isAddedShortcut = true;
            setting.save();
        }
        // stopSelf(startId) stops the service only if no newer start has arrived. START_NOT_STICKY
        // keeps the system from restarting it after it is killed.
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
