package com.ixvoro.browser.utils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lenient readers: a missing key (or JSON null) gives null or 0 instead of an exception.
 */
public class JsonParseUtil {

    public static String getString(JSONObject json, String key) {
        if (json.isNull(key)) {
            return null;
        }
        return json.optString(key);
    }

    public static int getInt(JSONObject json, String key) {
        return json.optInt(key);
    }

    public static JSONArray getJsonArray(JSONObject json, String key) {
        return json.optJSONArray(key);
    }
}
