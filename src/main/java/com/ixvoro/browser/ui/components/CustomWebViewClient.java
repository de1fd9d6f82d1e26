package com.ixvoro.browser.ui.components;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.ixvoro.browser.MyApp;
import com.ixvoro.browser.R;
import com.ixvoro.browser.controllers.Controller;
import com.ixvoro.browser.entity.InsertHtml;
import com.ixvoro.browser.log.StatisticsUtil;
import com.ixvoro.browser.model.items.DownloadItem;
import com.ixvoro.browser.providers.DownloadProviderWrapper;
import com.ixvoro.browser.tool.PostUtil;
import com.ixvoro.browser.ui.activities.DownloadsListActivity;
import com.ixvoro.browser.ui.activities.MainActivity;
import com.ixvoro.browser.utils.ApplicationUtils;
import com.ixvoro.browser.utils.Constants;
import com.ixvoro.browser.utils.PackageUtil;
import com.ixvoro.browser.utils.UrlUtils;
import com.ixvoro.browser.utils.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.List;

public class CustomWebViewClient extends WebViewClient {
	private static final String TAG = "CustomWebViewClient";

	private MainActivity mMainActivity;

	private String mCurrentUrl;

	private CustomWebView mWebView;

	public CustomWebViewClient(MainActivity mainActivity) {
		mMainActivity = mainActivity;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);

		((CustomWebView) view).notifyPageFinished();

		// delegate action to main ui
		mMainActivity.onPageFinished(url);

		mCurrentUrl = url;

		mWebView = (CustomWebView) view;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);

		((CustomWebView) view).notifyPageStarted();

		mWebView = (CustomWebView) view;
		mWebView.setInsert(true);

		// delegate action to main ui
		mMainActivity.onPageStarted(url);
		((CustomWebView) view).isBannerAdShow = false;
		((CustomWebView) view).isPageAdShow = false;
		mMainActivity.getTabMain().setBannerViewVisibility(View.GONE);
	}

	@Override
	public void onReceivedSslError(WebView view, final SslErrorHandler handler,
			SslError error) {
		String sslwarning = view.getResources().getString(
				R.string.Commons_SslWarningsHeader)
				+ "\n\n";
		if (error.hasError(SslError.SSL_UNTRUSTED)) {
			sslwarning = sslwarning
					+ " - "
					+ view.getResources().getString(
							R.string.Commons_SslUntrusted) + "\n";
		}
		if (error.hasError(SslError.SSL_IDMISMATCH)) {
			sslwarning = sslwarning
					+ " - "
					+ view.getResources().getString(
							R.string.Commons_SslIDMismatch) + "\n";
		}
		if (error.hasError(SslError.SSL_EXPIRED)) {
			sslwarning = sslwarning
					+ " - "
					+ view.getResources().getString(R.string.Commons_SslExpired)
					+ "\n";
		}
		if (error.hasError(SslError.SSL_NOTYETVALID)) {
			sslwarning = sslwarning
					+ " - "
					+ view.getResources().getString(
							R.string.Commons_SslNotYetValid) + "\n";
		}
		if (!mMainActivity.isFinishing()) {
			ApplicationUtils.showContinueCancelDialog(view.getContext(),
					android.R.drawable.ic_dialog_info, view.getResources()
							.getString(R.string.Commons_SslWarning),
					sslwarning, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							handler.proceed();
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							handler.cancel();
						}
					});
		}
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		((CustomWebView) view).setInsert(true);
		if (!mMainActivity.isResume()) {
			return true;
		}

		if ("about:blank".equals(url)) {
			return true;
		}

		// try treat url as external application url
		if (isExternalApplicationUrl(url)) {
			return openExternalApplicationUrl(url);
		}
		if (url.startsWith("action:search?q=")) {
			String query = url.replace("action:search?q=", "");
			String searchUrl = UrlUtils.getSearchUrl(mMainActivity, query);
			Log.e("H", "--searchUrl--" + searchUrl + "--url--" + url);
			view.loadUrl(searchUrl);
			return true;
		}

		if (view.getHitTestResult() != null
				&& view.getHitTestResult().getType() == WebView.HitTestResult.EMAIL_TYPE) {
			mMainActivity.onMailTo(url);
			return true;
		} else if (!url.startsWith("http://www.google.com/gwt/x?u=")
				&& UrlUtils.checkInMobileViewUrlList(view.getContext(), url)) {
			String newUrl = String.format("http://www.google.com/gwt/x?u=%s", url);
			Log.e("H", "--newUrl--" + newUrl + "--url--" + url);
			view.loadUrl(newUrl);
			return true;
		} else {

			if (!url.endsWith("?pc"))
				url += "?pc";
			StatisticsUtil.addPageJumpEvent(url, view.getUrl());
			mMainActivity.onUrlLoading(url);

		}
		// let the web view go on...

		return false;
	}

	/**
	 * 无网络时加载空白错误页并显示无网络提示
	 */
	@Override
	public void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);

		if (!PostUtil.checkNet(MainActivity.INSTANCE)) {
			String data = "<html><title> Page Not Found </title><body><h1> </h1></body></html>";
			mWebView.loadData(data, "text/html", "UTF-8");
			MainActivity.noNet_tv.setVisibility(View.VISIBLE);
		} else {
			MainActivity.noNet_tv.setVisibility(View.GONE);
		}
	}

	/**
	 * 无已保存的凭据时显示用户名密码输入对话框
	 */
	@Override
	public void onReceivedHttpAuthRequest(WebView view,
			final HttpAuthHandler handler, final String host, final String realm) {
		String username = null;
		String password = null;

		boolean reuseHttpAuthUsernamePassword = handler
				.useHttpAuthUsernamePassword();

		if (reuseHttpAuthUsernamePassword && view != null) {
			String[] credentials = view.getHttpAuthUsernamePassword(host,
					realm);
			if (credentials != null && credentials.length == 2) {
				username = credentials[0];
				password = credentials[1];
			}
		}

		if (username != null && password != null) {
			handler.proceed(username, password);
		} else {
			final View v = LayoutInflater.from(mMainActivity).inflate(
					R.layout.http_authentication_dialog, null);
			if (username != null) {
				((EditText) v.findViewById(R.id.username_edit)).setText(username);
			}
			if (password != null) {
				((EditText) v.findViewById(R.id.password_edit)).setText(password);
			}

			AlertDialog httpAuthDialog = new AlertDialog.Builder(mMainActivity)
					.setTitle(
							String.format(mMainActivity
									.getString(R.string.HttpAuthenticationDialog_DialogTitle),
									host, realm))
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setView(v)
					.setPositiveButton(R.string.Commons_Proceed,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									String nm = ((EditText) v
											.findViewById(R.id.username_edit))
											.getText().toString();
									String pw = ((EditText) v
											.findViewById(R.id.password_edit))
											.getText().toString();
									mMainActivity.setHttpAuthUsernamePassword(
											host, realm, nm, pw);
									handler.proceed(nm, pw);
								}
							})
					.setNegativeButton(R.string.Commons_Cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									handler.cancel();
								}
							}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							handler.cancel();
						}
					}).create();

			httpAuthDialog.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

			httpAuthDialog.show();

			v.findViewById(R.id.username_edit).requestFocus();
		}
	}

	/**
	 * 检查是否是外部程序Url
	 */
	private boolean isExternalApplicationUrl(String url) {
		boolean isExternalApplicationUrl = false;

		if (url.startsWith("vnd.") || url.startsWith("rtsp://")
				|| url.startsWith("itms://") || url.startsWith("itpc://"))
			isExternalApplicationUrl = true;

		if (!isExternalApplicationUrl) {
			if (url.contains("://") && !url.startsWith("http://")
					&& !url.startsWith("https://") && !url.startsWith("ftp://"))
				isExternalApplicationUrl = true;
		}
		return isExternalApplicationUrl;
	}

	/**
	 * 打开外部程序
	 */
	private boolean openExternalApplicationUrl(String url) {
		boolean isActivityFound = true;
		try {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			mMainActivity.startActivity(i);
		} catch (Exception e) {
			isActivityFound = false;
		}
		return isActivityFound;
	}

	/**
	 * 得到assets中的文件内容
	 */
	private String getText() {
		StringBuffer sb = new StringBuffer();
		InputStream is = null;
		BufferedReader sReader = null;
		try {
			is = mMainActivity.getAssets().open("bbb.txt");
			sReader = new BufferedReader(new InputStreamReader(is));
			String line = "";
			while ((line = sReader.readLine()) != null) {
				sb.append(line);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (sReader != null) {
					sReader.close();
				}
				if (is != null) {
					is.close();
				}
			} catch (Exception e2) {
			}
		}
		return sb.toString();
	}

	// js交互 start
	public class JavaScriptinterface {
		private Context mContext;
		private String tag = "<div id=\"page\" class=\"onlyshow\">";
		private String tag1 = "<div id=\"results\" class=\"results\">";

		public JavaScriptinterface(Context context) {
			this.mContext = context;
		}

		/**
		 * 打开已安装的应用
		 */
		@android.webkit.JavascriptInterface
		public void openApp(final long appid, final String pkgname,
				final String title, final long pushid) {
			if (!TextUtils.isEmpty(pkgname)
					&& PackageUtil.isInstalledApk(pkgname)) {
				PackageUtil.startApp(pkgname);
			}
		}

		public void getHTML(String html) {
		}

		/**
		 * 页面源码回调，在指定位置前插入推荐html
		 */
		@android.webkit.JavascriptInterface
		public void showSource(String html) {

			synchronized (mWebView) {

				if (mWebView.isInsert() && !html.contains(tag)
						&& html.contains(tag1)) {
					String s = getInsertHtml();

					if (!TextUtils.isEmpty(s) && !html.contains(s)) {
						final InsertHtml i = MyApp.getInstance().htmlList
								.get(MyApp.htmlIndex);
						if (i.showcount < i.showtimes) {
							final String id = MyApp.getInstance().locationList
									.get(1);
							final String data = s;
							mWebView.setInsert(false);
							mWebView.post(new Runnable() {

								@Override
								public void run() {
									mWebView.loadUrl("javascript:document.getElementById('"
											+ id
											+ "').innerHTML = '"
											+ data
											+ "' + document.getElementById('"
											+ id + "').innerHTML;");
									i.showcount += 1;
									InsertHtml.updateShowcount(i);
								}
							});
						}
					}
				}
			}
		}

		@android.webkit.JavascriptInterface
		public void show(String html) {

			synchronized (mWebView) {

				if (mWebView.isInsert()) {
					final String s = getInsertHtml();

					if (!TextUtils.isEmpty(s)) {
						final InsertHtml i = MyApp.getInstance().htmlList
								.get(MyApp.htmlIndex);
						if (i.showcount < i.showtimes) {
							mWebView.setInsert(false);
							mWebView.post(new Runnable() {

								@Override
								public void run() {
									mWebView.loadUrl("javascript:document.getElementById('page-res').innerHTML = '"
											+ s
											+ "' + document.getElementById('page-res').innerHTML;");
									i.showcount += 1;
									InsertHtml.updateShowcount(i);
								}
							});
						}
					}
				}
			}
		}

		@android.webkit.JavascriptInterface
		public void downloadApp(final long appid, final String pkgname,
				final String url, final String title, String imageUrl) {
			if (!Util.isSDCardAvailable()) {
				System.out.println("appid:" + appid);
			}

			if (appid == 0) {
				StatisticsUtil.addRecommendDownload(pkgname);
				mWebView.post(new Runnable() {

					@Override
					public void run() {
						mMainActivity.doDownloadStart(url, "dalrarel"
								+ pkgname, null, "1", 0L);
					}
				});

			} else {
				StatisticsUtil.addDownload(pkgname);
				mWebView.post(new Runnable() {

					@Override
					public void run() {
						mMainActivity.doDownloadStart(url, "dalrarel"
								+ pkgname, null, "2", 0L);
					}
				});

			}
		}

		@android.webkit.JavascriptInterface
		public int getDownloadprogress(String packagename) {
			return DownloadProviderWrapper.queryUnfinishedProgress(
					mContext.getContentResolver(), packagename);
		}

		@android.webkit.JavascriptInterface
		public void installApp(String pkgname) {
			File file = new File(Constants.DOWNLOADPATH);
			File[] files = file.listFiles();
			if (files == null) {
				return;
			}
			for (File f : files) {
				ApplicationInfo a = PackageUtil.getUninstalledApkInfo(mContext,
						f.getAbsolutePath());
				if (a != null && a.packageName.equals(pkgname)) {
					PackageUtil.installApkNormal(f.getAbsolutePath());
				}
			}
		}

		public void setInstallState() {
		}

		@android.webkit.JavascriptInterface
		public boolean isDownloading(String pkgname) {
			return DownloadProviderWrapper.queryUnfinishDownloadIsExist(
					mContext.getContentResolver(), pkgname);
		}

		@android.webkit.JavascriptInterface
		public boolean isDownloadPause(String pkgcname) {
			return DownloadProviderWrapper.queryUnfinishDownloadIsPause(
					mContext.getContentResolver(), pkgcname);
		}

		@android.webkit.JavascriptInterface
		public void continueDownload(String packname) {
			List<DownloadItem> mDownloadList = Controller.getInstance()
					.getDownloadList();
			if (mDownloadList != null) {
				for (DownloadItem item : mDownloadList) {
					if (packname.equals(item.getPackageName())) {
						if (!item.isStaus()) {
							item.setConnection(true);
							item.startDownload();
							item.updateNotificationOnEnd(0);
							// 继续下载则更新下载列表的UI
							if (DownloadsListActivity.mHandler != null)
								DownloadsListActivity.mHandler.sendEmptyMessage(3);
						} else {
							if (item.getRunable() != null) {
								item.getRunable().myResume();
								item.setStaus(true);
							}
						}
					}
				}
			}
		}

		public boolean isDownloadedPkg(String packagename) {
			return false;

		}

		@android.webkit.JavascriptInterface
		public boolean isIntalledPkg(String packagename) {
			if (!TextUtils.isEmpty(packagename)) {
				return PackageUtil.isInstalledApk(packagename);
			}
			return false;
		}

		/* 是否支持js */
		@android.webkit.JavascriptInterface
		public String isHasJavaScript() {
			return "1";
		}

	}

	/**
	 * 获取待插入的html内容
	 */
	public String getInsertHtml() {
		Util.getRecommmendData();
		String str = null;
		if (MyApp.getInstance().htmlList != null
				&& MyApp.getInstance().htmlList.size() > 0
				&& MyApp.getInstance().locationList != null
				&& MyApp.getInstance().locationList.size() > 1) {
			StringBuffer sb = new StringBuffer();
			BufferedReader sReader = null;
			try {
				OutputStream so = mMainActivity.openFileOutput("html.txt",
						Context.MODE_PRIVATE);
				so.write(MyApp.getInstance().htmlList.get(MyApp.htmlIndex).html
						.getBytes());
				so.flush();
				so.close();
				InputStream is = mMainActivity.openFileInput("html.txt");
				sReader = new BufferedReader(new InputStreamReader(is));
				String line = "";
				while ((line = sReader.readLine()) != null) {
					sb.append(line);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			str = sb.toString();

		}
		return str;

	}
	// js交互 end

}
