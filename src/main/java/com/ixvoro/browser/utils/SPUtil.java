package com.ixvoro.browser.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixvoro.browser.MyApp;

/**
 * Typed access to the "browser_spref" file, which WelcomeActivity and TctqWebPageAdapter also open
 * directly.
 */
public class SPUtil {
    private static final String FILE_NAME = "browser_spref";

    private static final SPUtil instance = new SPUtil();

    /**
     * The context is not kept (callers may even pass MainActivity.INSTANCE while it is still null):
     * the file is always opened from the application.
     */
    public static SPUtil getInstant(Context context) {
        return instance;
    }

    private SharedPreferences sp() {
        return MyApp.getInstance().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public void save(String key, Object value) {
        SharedPreferences.Editor editor = sp().edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else {
            editor.putString(key, value == null ? null : value.toString());
        }
        editor.commit();
    }

    /** Returns the stored value typed like defaultValue. */
    public Object get(String key, Object defaultValue) {
        if (defaultValue instanceof Boolean) {
            return sp().getBoolean(key, (Boolean) defaultValue);
        } else if (defaultValue instanceof Integer) {
            return sp().getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Long) {
            return sp().getLong(key, (Long) defaultValue);
        }
        return sp().getString(key, defaultValue == null ? null : defaultValue.toString());
    }

    public String getString(String key, String defaultValue) {
        return sp().getString(key, defaultValue);
    }
}
