// Stand-in for the SwipeBackLayout library (not served by any registry): a drag from the enabled
// left edge slides the activity's content and finishes the activity past a threshold.
package me.imid.swipebacklayout.lib;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SwipeBackLayout extends FrameLayout {
    public static final int EDGE_LEFT = 1;
    public static final int EDGE_RIGHT = 2;
    public static final int EDGE_BOTTOM = 8;
    public static final int EDGE_ALL = EDGE_LEFT | EDGE_RIGHT | EDGE_BOTTOM;
    public static final int STATE_IDLE = 0;
    public static final int STATE_DRAGGING = 1;
    public static final int STATE_SETTLING = 2;
    private static final float THRESHOLD = 0.3f;

    private final List<SwipeListener> listeners = new ArrayList<SwipeListener>();
    private final int edgeSize;
    private final int touchSlop;
    private Activity activity;
    private int edgeFlags = EDGE_LEFT;
    private float downX = -1;
    private boolean dragging;
    private boolean overThreshold;

    public SwipeBackLayout(Context context) {
        super(context);
        edgeSize = (int) (20 * context.getResources().getDisplayMetrics().density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Only stores the activity, unlike the real library, which moves the window's content into
     * this layout.
     */
    public void attachToActivity(Activity activity) {
        this.activity = activity;
    }

    public void setEdgeTrackingEnabled(int edgeFlags) {
        this.edgeFlags = edgeFlags;
    }

    public void addSwipeListener(SwipeListener listener) {
        listeners.add(listener);
    }

    /** Returns true while a swipe owns the gesture. */
    public boolean onActivityTouchEvent(MotionEvent ev) {
        View content = activity.findViewById(android.R.id.content);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only the left edge is tracked, and right and bottom flags are ignored, unlike
                // the real library.
                downX = (edgeFlags & EDGE_LEFT) != 0 && ev.getX() < edgeSize ? ev.getX() : -1;
                dragging = false;
                overThreshold = false;
                if (downX >= 0) {
                    for (SwipeListener l : listeners) {
                        l.onEdgeTouch(EDGE_LEFT);
                    }
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                if (downX < 0 || content == null) {
                    return false;
                }
                float dx = Math.max(0, ev.getX() - downX);
                if (!dragging && dx < touchSlop) {
                    return false;
                }
                dragging = true;
                float percent = dx / content.getWidth();
                content.setTranslationX(dx);
                for (SwipeListener l : listeners) {
                    l.onScrollStateChange(STATE_DRAGGING, percent);
                }
                if (!overThreshold && percent > THRESHOLD) {
                    overThreshold = true;
                    for (SwipeListener l : listeners) {
                        l.onScrollOverThreshold();
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean wasDragging = dragging;
                downX = -1;
                dragging = false;
                if (!wasDragging) {
                    return false;
                }
                // Finishes at once past the threshold, with no fling check and no slide-out
                // animation, unlike the real library, which settles the content off screen first.
                if (overThreshold && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                    for (SwipeListener l : listeners) {
                        l.onScrollStateChange(STATE_SETTLING, 1f);
                    }
                    activity.finish();
                } else {
                    // Snaps back without the real library's settle animation.
                    content.setTranslationX(0);
                    for (SwipeListener l : listeners) {
                        l.onScrollStateChange(STATE_IDLE, 0f);
                    }
                }
                return true;
            default:
                return dragging;
        }
    }

    public interface SwipeListener {
        void onScrollStateChange(int state, float scrollPercent);

        void onEdgeTouch(int edgeFlag);

        void onScrollOverThreshold();
    }
}
