// Stand-in for the Huawei micro-kernel utilities (not served by any registry): logs joined arguments to android.util.Log.
package com.huawei.deviceCloud.microKernel.util;

import android.util.Log;

public class EXLogger {
    private static final String TAG = "MicroKernel";
    private static final EXLogger INSTANCE = new EXLogger();

    public static EXLogger getInstance() {
        return INSTANCE;
    }

    public void d(Object... args) {
        Log.d(TAG, join(args));
    }

    public void i(Object... args) {
        Log.i(TAG, join(args));
    }

    public void w(Object... args) {
        Log.w(TAG, join(args));
    }

    public void e(Object... args) {
        Log.e(TAG, join(args));
    }

    private static String join(Object... args) {
        StringBuilder sb = new StringBuilder();
        for (Object o : args) {
            sb.append(o instanceof Throwable ? "\n" + Log.getStackTraceString((Throwable) o) : o);
        }
        return sb.toString();
    }
}
