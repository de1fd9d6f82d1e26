package com.dalrarel.data;

import android.content.Context;

import java.util.Map;

/**
 * Public entry of the data agent; every call is handed to DTManager.
 */
public class DTAgent {

	/**
	 * Fixes appId and channelId; call before the first onResume, since DTManager takes only its
	 * first initialisation.
	 */
	public static void init(Context context, String appId, String channelId) {
		DTManager.init(context, appId, channelId);
		DTManager.setUncaughtExceptionHandler(context);
	}

	public static void onResume(Context context) {
		DTManager.onResume(context, "");
	}

	public static void onPause(Context context) {
		DTManager.onPause(context);
	}

	public static void recordEvent(String eventId, Map<String, String> params) {
		DTManager.recordEvent(new EventObject(eventId, params));
	}
}
