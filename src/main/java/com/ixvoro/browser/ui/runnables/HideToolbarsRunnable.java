package com.ixvoro.browser.ui.runnables;

import android.os.Handler;
import android.os.Looper;

import com.ixvoro.browser.ui.activities.IToolbarsContainer;

/**
 * Waits delayMs on its own thread, then hides the parent's toolbars on the main thread unless
 * setDisabled was called meanwhile.
 */
public class HideToolbarsRunnable implements Runnable {

    private final IToolbarsContainer mParent;
    private final int mDelay;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private volatile boolean mDisabled = false;

    public HideToolbarsRunnable(IToolbarsContainer parent, int delayMs) {
        mParent = parent;
        mDelay = delayMs;
    }

    public void setDisabled() {
        mDisabled = true;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(mDelay);
        } catch (InterruptedException e) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mDisabled) {
                    mParent.hideToolbars();
                }
            }
        });
    }
}
