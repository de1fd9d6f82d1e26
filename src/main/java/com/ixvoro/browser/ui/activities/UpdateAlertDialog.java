/*
 * Dialog-style activity that shows update notes and, if the user confirms, downloads the new APK.
 * actionUpdateAlertDialog packs the text, download URL and version into extras, and onCreate reads
 * them back to fill the title and message. onClick either starts the download on a background
 * thread and closes, or simply closes.
 */
package com.ixvoro.browser.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvoro.browser.R;
import com.ixvoro.browser.net.HttpController;

public class UpdateAlertDialog extends BaseActivity implements View.OnClickListener {

	/**
	 * Takes a Context rather than an Activity, and FLAG_ACTIVITY_NEW_TASK allows starting it from
	 * a non-activity context.
	 */
	public static void actionUpdateAlertDialog(Context context, String updateInfo, String downloadUrl,
			String version, int versionCode) {
		Intent sIntent = new Intent(context, UpdateAlertDialog.class);
		sIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		sIntent.putExtra("downloadUrl", downloadUrl);
		sIntent.putExtra("updateInfo", updateInfo);
		sIntent.putExtra("version", version);
		sIntent.putExtra("versionCode", versionCode);
		context.startActivity(sIntent);
	}

	private String mDownloadUrl, mUpdateInfo, mVersion;
	private int mVersionCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_dialog_update);
		mDownloadUrl = getIntent().getStringExtra("downloadUrl");
		mUpdateInfo = getIntent().getStringExtra("updateInfo");
		mVersion = getIntent().getStringExtra("version");
		// Defaults to 0 when the extra is missing.
		mVersionCode = getIntent().getIntExtra("versionCode", 0);
		TextView tvTitle = (TextView) findViewById(R.id.alertTitle);
		TextView tvMessage = (TextView) findViewById(R.id.message);
		tvTitle.setText(R.string.dialog_title_update);
		tvMessage.setText(mUpdateInfo);
		findViewById(R.id.btn_ok).setOnClickListener(this);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
		LinearLayout title_template = (LinearLayout) findViewById(R.id.title_template);
		// Tapping the title area closes the dialog, the same as the cancel button.
		title_template.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_ok:
			Toast.makeText(this, R.string.prompt_download, Toast.LENGTH_SHORT).show();
			// The download runs on its own thread because Android does not allow network work on
			// the main thread. The activity finishes right away, and the thread reads mDownloadUrl
			// when it runs.
			new Thread() {
				public void run() {
					HttpController.getInstance().downloadApk(mDownloadUrl);
				}
			}.start();
			finish();
			break;
		case R.id.btn_cancel:
		case R.id.title_template:
			finish();
			break;
		default:
			break;
		}
	}
}
