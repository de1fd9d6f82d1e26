/*
 * One instance is bound to each tab's CustomWebView, and progress is shown only for the tab
 * MainActivity reports as current. Finished loads of that tab, when visible, pass through showAds.
 * showAds picks ads from the lists on MyApp and sets the tab's flags, so no second ad of a kind is
 * chosen while its flag stays set. Titles feed the history through BookmarksProviderWrapper on a
 * worker thread. onCreateWindow and the custom-view callbacks hand their work to MainActivity. A
 * file chooser request keeps its callback until the result arrives through onActivityResult.
 */
package com.ixvoro.browser.ui.components;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.ixvoro.browser.MyApp;
import com.ixvoro.browser.R;
import com.ixvoro.browser.entity.BannerAd;
import com.ixvoro.browser.entity.IconAd;
import com.ixvoro.browser.providers.BookmarksProviderWrapper;
import com.ixvoro.browser.ui.activities.MainActivity;

/**
 * Chrome client of one tab: page progress, history recording, new windows as new tabs, full-screen
 * video, file upload, and the per-page banner and icon ads (each shown while its residuecount is
 * below its showtimes).
 */
public class CustomWebChromeClient extends WebChromeClient {

    /**
     * Tab limit that onCreateWindow checks against the number shown in mWebCount.
     */
    private static final int MAX_TABS = 10;

    private final MainActivity mActivity;
    private final CustomWebView mWebView;
    private final ViewFlipper mViewFlipper;
    private final ProgressBar mProgressBar;
    private final TextView mWebCount;
    /** Static: MainActivity forwards the chooser result to its latest client, not the one that asked. */
    private static ValueCallback<Uri[]> mFilePathCallback;

    public CustomWebChromeClient(MainActivity activity, CustomWebView view, ViewFlipper flipper, ProgressBar progress,
            TextView webCount) {
        mActivity = activity;
        mWebView = view;
        mViewFlipper = flipper;
        mProgressBar = progress;
        mWebCount = webCount;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // Background tabs keep loading, but only the current tab drives the shared progress bar
        // and the ads.
        if (mWebView != mActivity.getWebView()) {
            return;
        }
        mProgressBar.setProgress(newProgress);
        // Ads wait for a full load of a visible tab.
        if (newProgress == 100 && mWebView.getVisibility() == View.VISIBLE) {
            showAds();
        }
    }

    private void showAds() {
        MyApp app = MyApp.getInstance();
        if (!mWebView.isBannerAdShow && app.bannerAds != null) {
            for (BannerAd ad : app.bannerAds) {
                // The first ad still under its quota wins. Example: showtimes 3 with residuecount
                // 2 shows the ad and raises the count to 3, so later pages skip it and take the
                // next one.
                if (ad.residuecount < ad.showtimes) {
                    mActivity.getTabMain().setBannerAdData(ad);
                    ad.residuecount++;
                    BannerAd.update(ad);
                    // Keeps another banner from being chosen for this tab while the flag stays
                    // set.
                    mWebView.isBannerAdShow = true;
                    break;
                }
            }
        }
        // The icon ad is chosen the same way, whether or not a banner was shown.
        if (!mWebView.isPageAdShow && app.iconAds != null) {
            for (IconAd ad : app.iconAds) {
                if (ad.residuecount < ad.showtimes) {
                    mActivity.getTabMain().setPageAdData(ad);
                    ad.residuecount++;
                    IconAd.update(ad);
                    mWebView.isPageAdShow = true;
                    break;
                }
            }
        }
    }

    @Override
    public void onReceivedTitle(WebView view, final String title) {
        final String url = view.getUrl();
        final String originalUrl = view.getOriginalUrl();
        // Pages whose URL does not start with "http", such as about: or file: pages, are not
        // recorded.
        if (url == null || !url.startsWith("http")) {
            return;
        }
        final ContentResolver resolver = mActivity.getContentResolver();
        // The preference stores the size as text; 100 is used when it was never set.
        final int historySize = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(mActivity)
                .getString("BrowserHistorySize", "100"));
        // The provider write runs off the UI thread. The values were captured first, since the
        // view may load another page meanwhile.
        new Thread() {
            @Override
            public void run() {
                BookmarksProviderWrapper.updateHistory(resolver, title, url, originalUrl, historySize);
            }
        }.start();
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // mWebCount's text is read as the open tab count. At 10 the request is refused by
        // returning false, so no window is created.
        if (Integer.parseInt(mWebCount.getText().toString()) >= MAX_TABS) {
            Toast.makeText(mActivity, R.string.lk_full, Toast.LENGTH_LONG).show();
            return false;
        }
        // The new tab is added next to the displayed child. The transport then receives the
        // WebView that MainActivity now reports as current.
        mActivity.addTab(false, mViewFlipper.getDisplayedChild());
        mActivity.showOrhideTab(true);
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(mActivity.getWebView());
        // Sending the message completes the request, so the new WebView loads the opener's target.
        resultMsg.sendToTarget();
        return true;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        mActivity.showCustomView(view, callback);
    }

    @Override
    public void onHideCustomView() {
        mActivity.hideCustomView();
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
            FileChooserParams fileChooserParams) {
        // An earlier request still pending is answered with null, so its page sees a cancel before
        // the new request takes over.
        if (mFilePathCallback != null) {
            mFilePathCallback.onReceiveValue(null);
        }
        mFilePathCallback = filePathCallback;
        Intent intent = Intent.createChooser(fileChooserParams.createIntent(), null);
        mActivity.startActivityForResult(intent, MainActivity.OPEN_FILE_CHOOSER_ACTIVITY);
        // true tells WebView that the callback will be answered later.
        return true;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == MainActivity.OPEN_FILE_CHOOSER_ACTIVITY && mFilePathCallback != null) {
            // parseResult gives the chosen Uris, or null on cancel. The callback is then cleared
            // so the next request starts fresh.
            mFilePathCallback.onReceiveValue(FileChooserParams.parseResult(resultCode, data));
            mFilePathCallback = null;
        }
    }
}
