// Stand-in for the Huawei micro-kernel utilities (not served by any registry): SharedPreferences wrapper.
package com.huawei.deviceCloud.microKernel.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesUtil {
    private final SharedPreferences prefs;

    public PreferencesUtil(Context context, String name, int mode) {
        prefs = context.getSharedPreferences(name, mode);
    }

    public long getLong(String key) {
        return prefs.getLong(key, 0L);
    }

    public void putLong(String key, long value) {
        prefs.edit().putLong(key, value).commit();
    }
}
