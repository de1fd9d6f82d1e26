package com.ixvoro.browser.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * Web view of the info-flow detail page. It enables the JavaScript its page bridge ("DownLoad")
 * needs and sets up caching and fitting of article content.
 */
public class MWebView extends WebView {

	@SuppressLint("SetJavaScriptEnabled")
	public MWebView(Context context) {
		super(context);
		WebSettings settings = getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		settings.setDefaultTextEncodingName("utf-8");
		setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);
	}
}
