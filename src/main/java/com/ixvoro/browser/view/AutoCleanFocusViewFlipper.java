/*
 * A ViewFlipper that, on each touch, makes itself focusable and takes focus before the usual
 * dispatch, pulling focus onto the flipper and away from whichever child held it.
 */
package com.ixvoro.browser.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ViewFlipper;

public class AutoCleanFocusViewFlipper extends ViewFlipper {

	public AutoCleanFocusViewFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AutoCleanFocusViewFlipper(Context context) {
		super(context);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();
		return super.dispatchTouchEvent(ev);
	}
}
