// Stand-in for the Huawei push SDK (not served by any registry): keeps token requests and tags, never connects.
package com.huawei.android.pushagent.api;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class PushManager {
    static int tokenRequests;
    static final Map<String, String> tags = new HashMap<String, String>();

    public static synchronized void requestToken(Context context) {
        tokenRequests++;
    }

    public static synchronized void setTags(Context context, Map<String, String> newTags) {
        tags.putAll(newTags);
    }
}
