/*
 * Hosts a SplashAD from com.qq.e.ads in splash_container and reacts to its listener callbacks.
 * When the ad appears it sets channel "16", sends a PostUtil request and calls
 * WelcomeActivity.getDate(). When the ad is dismissed or none is available, next() opens
 * MainActivity and closes the splash.
 */
package com.ixvoro.browser.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.ixvoro.browser.R;
import com.ixvoro.browser.tool.PostUtil;
import com.ixvoro.browser.utils.Constants;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;

public class SplashActivity extends Activity implements SplashADListener {

	private SplashAD splashAD;
	private ViewGroup container;

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.activity_splash);
		container = (ViewGroup) this.findViewById(R.id.splash_container);
		splashAD = new SplashAD(this, container, "YOUR_APP_ID", "YOUR_PLACEMENT_ID", this);
	}

	@Override
	public void onADPresent() {

		Constants.channelid = "16";
		PostUtil.postRequst(0, 0, 0);

		WelcomeActivity.getDate();
	}

	@Override
	public void onADDismissed() {
		next();
	}

	private void next() {
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
	public void onNoAD(int errorCode) {
		next();
	}

	/**
	 * Unlike onNoAD, this only finishes and does not open MainActivity.
	 */
	public void onAdFailed(int errCode) {
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back and home presses are consumed, so the key does not close the splash while it is
		// shown.
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

}
