/*
 * Downloads an APK from the "url" extra into browser.apk at the external storage root, showing
 * progress, then opens it with the package installer. onCreate sizes the window and starts
 * downFile only when external storage is mounted. The worker thread streams the file, updates the
 * progress bar and reports to updateHandler: arg1 10 on success, or 11 with the error text on
 * failure. The down flag, cleared in onDestroy, stops the copy loop early.
 */
package com.ixvoro.browser.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ixvoro.browser.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class UpdateProgressDialog extends Activity {
	
	@Override
	protected void onDestroy() {
		// Tells the worker thread to stop at its next chunk, after which it closes its streams and
		// returns without messaging updateHandler.
		down = false;
		super.onDestroy();
	}

	private ProgressBar pd;
	private boolean down = true;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.progress_dialog_view);
		// 获取屏幕的宽度
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;
		// 设置dialog的宽度为屏幕宽度减30像素
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// For example, a 1080-pixel-wide screen gives a 1050-pixel-wide window.
		lp.width = screenWidth - 30;
		getWindow().setAttributes(lp);
		pd = (ProgressBar) findViewById(R.id.progress);
		String url = getIntent().getStringExtra("url");
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			downFile(url);
		} else {
			finish();
			Toast.makeText(getApplicationContext(), R.string.lk_sdNoExist,
					Toast.LENGTH_SHORT).show();
		}
	}

	public void downFile(final String url) {
		new Thread() {

			@Override
			public void run() {
				try {

					InputStream is = getInputStreamUrl(url);
					File file = new File(Environment.getExternalStorageDirectory(), "browser.apk");
					FileOutputStream fos = new FileOutputStream(file);
					BufferedInputStream bis = new BufferedInputStream(is);

					byte[] buffer = new byte[1024];
					int len;
					int total = 0;

					while ((len = bis.read(buffer)) != -1) {
						// Checked after each read of up to 1024 bytes, so a cancel is noticed only
						// once the next read returns.
						if(!down){
							fos.close();
							bis.close();
							return ;
						}
						fos.write(buffer, 0, len);
						total += len;
						// total counts the bytes written so far, on the same scale as the maximum
						// that getInputStreamUrl sets from the content length.
						pd.setProgress(total);
						
					}

					fos.close();
					bis.close();
					is.close();

					Message msg=new Message();
					msg.arg1=10;
					updateHandler.sendMessage(msg);

				}

				catch (Exception e) {
					e.printStackTrace();
					Message msg=new Message();
					msg.arg1=11;
					msg.obj=e.getMessage();
					updateHandler.sendMessage(msg);
				}

			}

		}.start();

	}

	public InputStream getInputStreamUrl(String urlString)
			throws MalformedURLException, IOException

	{
		URL url = new URL(urlString);
		HttpURLConnection urlCon = (HttpURLConnection) url.openConnection();
		InputStream inputStream = urlCon.getInputStream();
		// HttpURLConnection returns -1 here when the server sends no length, so the bar then has
		// no usable maximum.
		pd.setMax(urlCon.getContentLength());
		return inputStream;
	}
	public void update() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory(),"browser.apk")),
				"application/vnd.android.package-archive");
		startActivity(intent);
	}
	/**
	 * Created with the activity on the main thread, so the worker's results are handled there.
	 * finish() runs before update(), so the installer opens as this window closes.
	 */
	Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.arg1) {
			case 10:
				finish();
				update();
				break;
			case 11:
				finish();
				Toast.makeText(getApplicationContext(), getString(R.string.Main_DownloadErrorMsg, msg.obj),
						Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};

}
