// Stand-in for the Huawei push SDK (not served by any registry): receiver base that hands
// token, message and event broadcasts to the overridable callbacks.
package com.huawei.android.pushagent.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class PushEventReceiver extends BroadcastReceiver {
    public static final String ACTION_TOKEN = "com.huawei.android.push.intent.REGISTRATION";
    public static final String ACTION_MESSAGE = "com.huawei.android.push.intent.RECEIVE";
    public static final String ACTION_CLICK = "com.huawei.android.push.intent.CLICK";
    public static final String ACTION_STATE = "com.huawei.intent.action.PUSH_STATE";
    /** String extra of ACTION_TOKEN. */
    public static final String EXTRA_TOKEN = "token";
    /** byte[] extra of ACTION_MESSAGE. */
    public static final String EXTRA_MESSAGE = "msg";

    public enum Event { NOTIFICATION_OPENED, PLUGINRSP }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
        if (ACTION_TOKEN.equals(action)) {
            onToken(context, extras.getString(EXTRA_TOKEN), extras);
        } else if (ACTION_MESSAGE.equals(action)) {
            byte[] msg = extras.getByteArray(EXTRA_MESSAGE);
            if (msg != null) {
                onPushMsg(context, msg, extras);
            }
        } else if (ACTION_CLICK.equals(action)) {
            onEvent(context, Event.NOTIFICATION_OPENED, extras);
        } else if (ACTION_STATE.equals(action)) {
            onEvent(context, Event.PLUGINRSP, extras);
        }
    }

    public void onToken(Context context, String token, Bundle extras) {
    }

    public boolean onPushMsg(Context context, byte[] msg, Bundle extras) {
        return false;
    }

    public void onEvent(Context context, Event event, Bundle extras) {
    }
}
