package com.ixvoro.browser.loadimage;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.ImageView;

import com.ixvoro.browser.MyApp;
import com.ixvoro.browser.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Shows the icon of a site, ad or file in an ImageView without blocking the caller. URLs and image
 * files go through the image loader with memory and disk cache; an APK file shows its app icon.
 * Anything missing or failing shows the default icon.
 */
public class FileIconHelper {
	private static FileIconHelper mInstance;
	private DisplayImageOptions mOptions;

	private FileIconHelper() {
		mOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.icon)
				.showImageForEmptyUri(R.drawable.icon).showImageOnFail(R.drawable.icon)
				.cacheInMemory(true).cacheOnDisk(true).build();
	}

	public static synchronized FileIconHelper getInstance() {
		if (mInstance == null) {
			mInstance = new FileIconHelper();
		}
		return mInstance;
	}

	public void setIcon(final ImageView view, final String icon) {
		if (!TextUtils.isEmpty(icon) && icon.toLowerCase().endsWith(".apk") && icon.startsWith("/")) {
			ImageLoader.getInstance().cancelDisplayTask(view);
			view.setImageResource(R.drawable.icon);
			view.setTag(icon);
			new AsyncTask<Void, Void, Drawable>() {
				@Override
				protected Drawable doInBackground(Void... params) {
					PackageManager pm = MyApp.getInstance().getPackageManager();
					PackageInfo info = pm.getPackageArchiveInfo(icon, 0);
					if (info == null) {
						return null;
					}
					ApplicationInfo appInfo = info.applicationInfo;
					appInfo.sourceDir = icon;
					appInfo.publicSourceDir = icon;
					return appInfo.loadIcon(pm);
				}

				@Override
				protected void onPostExecute(Drawable drawable) {
					// The view may have been rebound to another icon meanwhile.
					if (drawable != null && icon.equals(view.getTag())) {
						view.setImageDrawable(drawable);
					}
				}
			}.execute();
			return;
		}
		view.setTag(null);
		String uri = icon;
		if (!TextUtils.isEmpty(icon) && icon.startsWith("/")) {
			uri = "file://" + icon;
		}
		ImageLoader.getInstance().displayImage(uri, view, mOptions);
	}
}
