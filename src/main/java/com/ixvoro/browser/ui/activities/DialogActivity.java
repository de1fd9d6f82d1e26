/*
 * Shows a small confirmation screen whose mode comes from intent extras. With the "download" extra
 * set, confirming turns the package name and APK URL into a download task and queues it through
 * DownloadService. Otherwise a single OK button is shown with a message that includes the package
 * name. The fields set in onCreate are read back in onClick, and every button closes the screen.
 */
package com.ixvoro.browser.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixvoro.browser.R;
import com.ixvoro.browser.download.DownloadService;
import com.ixvoro.browser.download.DownloadTask;
import com.ixvoro.browser.entity.NetApplicationInfo;

public class DialogActivity extends Activity implements View.OnClickListener{
	/**
	 * Set from the "download" extra, which defaults to false, and decides whether onClick queues a
	 * download or only closes.
	 */
	private boolean isDownLoad;
	private String packName;
	private String apkUrl;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_alert_dialog);
		TextView title = (TextView) findViewById(R.id.alertTitle);
		TextView message = (TextView) findViewById(R.id.message);
		Button ensure = (Button) findViewById(R.id.button1);
		Button cancle = (Button) findViewById(R.id.button3);
		title.setText(R.string.dialog_title);
		Intent intent = this.getIntent();
		if (intent != null) {
			isDownLoad = intent.getBooleanExtra("download", false);
			packName = intent.getStringExtra("packageName");
			if (isDownLoad) {
				apkUrl = intent.getStringExtra("apkurl");
				message.setText(R.string.dialog_message_download);

			} else {
				// In the message-only mode the cancel button is hidden, so confirm (relabelled OK)
				// is the only exit.
				cancle.setVisibility(View.GONE);
				ensure.setText(R.string.btn_ok);
				message.setText(getString(R.string.dialog_message_downloading,packName));
			}
		}
		ensure.setOnClickListener(this);
		cancle.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				DialogActivity.this.finish();
			}
		});
		
	}
	@Override
	public void onClick(View v)
	{
		// packName serves as both the title and the package name of the queued task, and 1 is
		// passed to addDownloadTask as given.
		if (isDownLoad) {
			NetApplicationInfo info = new NetApplicationInfo();
			info.apkUrl = apkUrl;
			info.title = packName;
			info.packName = packName;
			DownloadTask sdDownloadTask = DownloadTask.convert(info);
			DownloadService.addDownloadTask(this, 1, sdDownloadTask);
		}
		finish();
	}
}
