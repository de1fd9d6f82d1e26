package com.ixvoro.browser.utils;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Bar and tab-switch animations, built in code. A new instance is returned each time so a caller
 * may set its own listener.
 */
public class AnimationManager {
    private static final int DURATION = 300;
    private static AnimationManager instance;

    public static synchronized AnimationManager getInstance() {
        if (instance == null) {
            instance = new AnimationManager();
        }
        return instance;
    }

    private Animation create(float fromX, float toX, float fromY, float toY) {
        Animation a = new TranslateAnimation(Animation.RELATIVE_TO_SELF, fromX, Animation.RELATIVE_TO_SELF, toX,
                Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
        a.setDuration(DURATION);
        return a;
    }

    public Animation getBottomBarShowAnimation() {
        return create(0, 0, 1, 0);
    }

    public Animation getBottomBarHideAnimation() {
        return create(0, 0, 0, 1);
    }

    public Animation getTopBarHideAnimation() {
        return create(0, 0, 0, -1);
    }

    public Animation getInFromLeftAnimation() {
        return create(-1, 0, 0, 0);
    }

    public Animation getOutToRightAnimation() {
        return create(0, 1, 0, 0);
    }

    public Animation getInFromRightAnimation() {
        return create(1, 0, 0, 0);
    }

    public Animation getOutToLeftAnimation() {
        return create(0, -1, 0, 0);
    }
}
