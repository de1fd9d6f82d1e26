/*
 * Shows a download confirmation dialog hosted in an otherwise empty activity. The static starter
 * packs package, URL, type and title into extras, and onCreate reads them back under the same
 * keys. Confirming launches the app if the package is already installed. Otherwise the values go
 * unchanged to DownloadService.downloadUrl. Every exit path finishes the activity: a missing SD
 * card, confirm, the cancel button and a dismissed dialog, so the activity never stays open
 * without a dialog.
 */
package com.ixvoro.browser.ui.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.ixvoro.browser.MyApp;
import com.ixvoro.browser.R;
import com.ixvoro.browser.download.DownloadService;
import com.ixvoro.browser.ui.dialog.CustomAlertDialogBuilder;
import com.ixvoro.browser.utils.PackageUtil;
import com.ixvoro.browser.utils.Util;

public class DownloadPromptActivity extends BaseActivity {

	/**
	 * FLAG_ACTIVITY_NEW_TASK lets act be a non-Activity context such as a service.
	 * FLAG_ACTIVITY_CLEAR_TOP clears any activities above an existing instance of this one in its
	 * task.
	 */
	public static void actionDownloadPromptActivity(Context act, String pkg,
			String apkUrl, int type, String title) {
		Intent sIntent = new Intent(act, DownloadPromptActivity.class);
		sIntent.putExtra("pkg", pkg);
		sIntent.putExtra("apkUrl", apkUrl);
		sIntent.putExtra("title", title);
		sIntent.putExtra("type", type);
		sIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		act.startActivity(sIntent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This must run before any content is added; no content view is ever set, so the dialog is
		// the only visible UI.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		String pkg = getIntent().getStringExtra("pkg");
		String apkUrl = getIntent().getStringExtra("apkUrl");
		String title = getIntent().getStringExtra("title");
		// type falls back to 0 when the extra is absent, for example when the activity was started
		// without the static helper.
		int type = getIntent().getIntExtra("type", 0);

		showDownloadPromptDialog(pkg, apkUrl, type, title);
	}

	private void showDownloadPromptDialog(final String pkg,
			final String apkUrl, final int type, final String title) {
		// Without an SD card there is nowhere to save the file, so only a toast is shown, no
		// dialog appears and the activity closes.
		if (!Util.isSDCardAvailable()) {
			MyApp.getInstance().showToast(R.string.sdcard_unavailable);
			finish();
			return;
		}
        CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(this);
        builder.setTitle(R.string.dialog_title);
        builder.setMessage(R.string.dialog_message_download);
        builder.setPositiveButton(R.string.btn_download, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                /**
                 * 如果已安装该包，启动应用
                 */
                if (PackageUtil.isInstalledApk(DownloadPromptActivity.this, pkg)) {
                    PackageUtil.startApp(pkg);
                    DownloadPromptActivity.this.finish();
                    return;
                }
                // Reached only when the package is not installed; the four values are forwarded
                // exactly as received in the extras.
                DownloadService.downloadUrl(DownloadPromptActivity.this, type, apkUrl, pkg, title);

                DownloadPromptActivity.this.finish();
            }
        });
        builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DownloadPromptActivity.this.finish();
            }
        });
        // The cancel listener covers the back key and taps outside the dialog, which neither
        // button handler sees.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                DownloadPromptActivity.this.finish();
            }
        });
        builder.create().show();
	}
}
