/*
 * Records an uncaught exception through DTManager.onError and then passes it on to whatever
 * default handler was in place when init ran, or ends the process when there was none. One
 * instance is shared, and init must run first so that the context and the previous handler are
 * known.
 */
package com.dalrarel.data;

import android.content.Context;

/**
 * Records an uncaught exception as an error message, then hands it to the previous handler.
 */
class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static CrashHandler instance;
	private Context context;
	private Thread.UncaughtExceptionHandler defaultHandler;

	static synchronized CrashHandler getInstance() {
		if (instance == null) {
			instance = new CrashHandler();
		}
		return instance;
	}

	void init(Context context) {
		this.context = context.getApplicationContext();
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// Skipping itself keeps a repeated init, after this handler is installed, from chaining to
		// itself and recursing forever.
		if (current != this) {
			defaultHandler = current;
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			DTManager.onError(context, ex);
		} catch (Exception e) {
		}
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		} else {
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(10);
		}
	}
}
