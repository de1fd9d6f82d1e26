// Stand-in for the SwipeBackLayout library (not served by any registry): activity base that feeds
// touches to its SwipeBackLayout.
package me.imid.swipebacklayout.lib.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;

import me.imid.swipebacklayout.lib.SwipeBackLayout;

public class SwipeBackActivity extends FragmentActivity {
    private SwipeBackLayout swipeBackLayout;
    private boolean swiping;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        swipeBackLayout = new SwipeBackLayout(this);
        swipeBackLayout.attachToActivity(this);
    }

    public SwipeBackLayout getSwipeBackLayout() {
        return swipeBackLayout;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (swipeBackLayout != null && swipeBackLayout.onActivityTouchEvent(ev)) {
            if (!swiping) {
                // The views below lose the gesture once the swipe takes it over.
                swiping = true;
                MotionEvent cancel = MotionEvent.obtain(ev);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.dispatchTouchEvent(cancel);
                cancel.recycle();
            }
            return true;
        }
        swiping = false;
        return super.dispatchTouchEvent(ev);
    }
}
