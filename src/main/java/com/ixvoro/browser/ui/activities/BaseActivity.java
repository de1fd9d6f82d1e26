/*
 * Forwards resume and pause to MobclickAgent and DTAgent, tracks whether the activity is currently
 * resumed, and finishes the activity when the action-bar home item is picked. It also hides the
 * soft keyboard whenever a touch begins while a focused view is attached to a window.
 */
package com.ixvoro.browser.ui.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.dalrarel.data.DTAgent;
import com.umeng.analytics.MobclickAgent;

public class BaseActivity extends SherlockFragmentActivity{

	/**
	 * True from onResume until the next onPause; false before the first resume. Read through
	 * isResume.
	 */
	private boolean resume;
	protected MyHandler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// mHandler stays null until onCreate has run. The no-argument Handler binds to the looper
		// of the calling thread, so its messages are handled on the thread that created the
		// activity.
		mHandler = new MyHandler();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		DTAgent.onResume(this);
		resume = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		DTAgent.onPause(this);

		resume = false;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	public boolean isResume()
	{
		return resume;
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Only ACTION_DOWN is checked, so the keyboard is hidden once per gesture. The event still
		// goes to super in every case, so the touched view receives it as usual.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
				InputMethodManager manager = ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE));
				manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
		return super.dispatchTouchEvent(ev);
	}
	
	/**
	 * Adds no behaviour of its own; handleMessage only defers to Handler.
	 */
	class MyHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
		}
	}

}
