/*
 * Turns the numeric type extra into one action and then finishes at once. Types 1 and 0 send the
 * video and information refresh broadcasts, and types 2 and 3 start CommonService with the clock
 * or weather action.
 */
package com.ixvoro.browser.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.ixvoro.browser.service.CommonService;

public class RefreshActivity  extends Activity{

	private int type = -1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		Intent intent = getIntent();
		sendRefreshBroadcast(intent);
	}
	private void sendRefreshBroadcast(Intent intent){
		// type is reset first, so a missing extra or any other value does nothing but finish.
		type = -1;
		if(intent!=null){
			type = intent.getIntExtra("type", -1);
		}
		if(type == 1){//视频下拉广播
			Intent refreshIntent = new Intent("com.ixvoro.browser.click.video.refresh");
			sendBroadcast(refreshIntent);
		}else if(type == 0){//信息下拉广播
			Intent refreshIntent = new Intent("com.ixvoro.browser.click.inforefresh");
			sendBroadcast(refreshIntent);
		}else if(type ==2){//启动service
			CommonService.actionCommonService(this, CommonService.ACTION_OPEN_CLOCK);
		}else if(type ==3){

			CommonService.actionCommonService(this, CommonService.ACTION_OPEN_WEATHER);
		}
		finish();
	}
	@Override
	protected void onNewIntent(Intent intent) {
		// An intent delivered to an existing instance is handled the same way as the first one.
		super.onNewIntent(intent);
		sendRefreshBroadcast(intent);
	}
	
}
