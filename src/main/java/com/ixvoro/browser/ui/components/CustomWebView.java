/*
 * The constructor applies the preferences once, and initializeOptions and
 * setLoadsImagesAutomatically can be called again to re-read them. Both loadUrl overloads and
 * notifyPageStarted funnel into recordLoadedUrl. notifyPageStarted and notifyPageFinished set the
 * loading flag, so the flag is only as accurate as the callers of those two methods. The find
 * helpers reach WebView methods through reflection.
 */
package com.ixvoro.browser.ui.components;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * A tab's WebView: applies the browser preferences, tracks loading and the URL being loaded, and
 * holds the per-page flags of the ads and of the one-shot HTML insertion.
 */
public class CustomWebView extends WebView {

    /**
     * Ad flags that the chrome client sets once an ad of that kind has been chosen for this tab.
     */
    public boolean isBannerAdShow;
    public boolean isPageAdShow;

    private boolean mIsLoading = false;
    /**
     * Read and written only through isInsert and setInsert; nothing else in this class uses it.
     */
    private boolean mIsInsert = false;
    private String mLoadedUrl;

    public CustomWebView(Context context) {
        super(context);
        initializeOptions();
    }

    /**
     * Applies the browser options of the default preferences.
     */
    public void initializeOptions() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        WebSettings settings = getSettings();
        // Each option defaults to enabled when the preference was never saved.
        settings.setJavaScriptEnabled(prefs.getBoolean("BrowserEnableJavascript", true));
        settings.setLoadsImagesAutomatically(prefs.getBoolean("BrowserEnableImages", true));
        settings.setSaveFormData(prefs.getBoolean("BrowserEnableFormData", true));
        settings.setSavePassword(prefs.getBoolean("BrowserEnablePasswords", true));
        settings.setUseWideViewPort(prefs.getBoolean("BrowserUseWideViewPort", true));
        settings.setLoadWithOverviewMode(prefs.getBoolean("BrowserLoadWithOverview", true));
        // The stored text must be a ZoomDensity constant name, such as its default MEDIUM.
        settings.setDefaultZoom(WebSettings.ZoomDensity.valueOf(prefs.getString("DefaultZoomLevel", "MEDIUM")));
        settings.setSupportMultipleWindows(true);
        // Pages may still open windows, but window.open without a user gesture is blocked.
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        String userAgent = prefs.getString("BrowserUserAgent", "");
        // An empty preference passes null, which restores WebView's default user agent.
        settings.setUserAgentString(TextUtils.isEmpty(userAgent) ? null : userAgent);
        // CookieManager is process-wide, so this switch affects every tab, not just this one.
        CookieManager.getInstance().setAcceptCookie(prefs.getBoolean("BrowserEnableCookies", true));
    }

    /**
     * Re-applies the image loading preference.
     */
    public void setLoadsImagesAutomatically() {
        getSettings().setLoadsImagesAutomatically(
                PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("BrowserEnableImages", true));
    }

    @Override
    public void loadUrl(String url) {
        recordLoadedUrl(url);
        super.loadUrl(url);
    }

    @Override
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        recordLoadedUrl(url);
        super.loadUrl(url, additionalHttpHeaders);
    }

    private void recordLoadedUrl(String url) {
        // javascript: loads run script in the current page, so they must not overwrite the page's
        // address. loadUrl("javascript:f()") leaves mLoadedUrl as it was.
        if (url != null && !url.startsWith("javascript:")) {
            mLoadedUrl = url;
        }
    }

    public void notifyPageStarted() {
        mIsLoading = true;
        // getUrl may still be null at page start, in which case the earlier URL is kept.
        recordLoadedUrl(getUrl());
    }

    public void notifyPageFinished() {
        mIsLoading = false;
    }

    public boolean isLoading() {
        return mIsLoading;
    }

    public String getLoadedUrl() {
        return mLoadedUrl;
    }

    public boolean isInsert() {
        return mIsInsert;
    }

    public void setInsert(boolean insert) {
        mIsInsert = insert;
    }

    public void doOnPause() {
        onPause();
    }

    public void doOnResume() {
        onResume();
    }

    public void doSetFindIsUp(boolean value) {
        // The boolean is boxed into the varargs array to match the single boolean parameter.
        invokeHidden("setFindIsUp", new Class<?>[] { boolean.class }, value);
    }

    public void doNotifyFindDialogDismissed() {
        invokeHidden("notifyFindDialogDismissed", new Class<?>[0]);
    }

    /**
     * Calls a WebView method that is hidden or missing on some platform versions; nothing happens
     * where it cannot be called.
     */
    private void invokeHidden(String name, Class<?>[] types, Object... args) {
        // Any failure to find, open or run the method is swallowed, including an exception thrown
        // by the method itself.
        try {
            // getDeclaredMethod finds only methods declared on WebView itself, not on its
            // superclasses.
            Method method = WebView.class.getDeclaredMethod(name, types);
            method.setAccessible(true);
            method.invoke(this, args);
        } catch (Exception e) {
            // not available on this platform
        }
    }
}
