/*
 * Shows a web page in a WebView and, in the background, refreshes the channel and link it uses.
 * The constructor loads the link saved in preferences, or url_normal when none is saved. It then
 * starts GetLeftTask, which saves the first channel's id under CHINNEL_ID_LEFT and that channel's
 * first group1 link under v_left_linkurl. This WebView has already loaded the old value, so a new
 * link shows only in a later TctqWebPage. TabMain reads the saved channel id when page 0 is
 * selected.
 */
package com.ixvoro.browser.model.items;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.ixvoro.browser.R;
import com.ixvoro.browser.net.HttpUtil;
import com.ixvoro.browser.ui.activities.MainActivity;
import com.ixvoro.browser.utils.SPUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class TctqWebPage extends FrameLayout{

	private MainActivity mActivity;
	public WebView mWebview;
	private WebSettings webSettings;
	private View mainView;
	public static WebView newWebView;
	public TctqWebPage(MainActivity mainActivity) {
		super(mainActivity);
		this.mActivity = mainActivity;
		initView();
		// Runs after initView, so this page's own load is not affected by what the task saves.
		GetLeftTask get = new GetLeftTask();
		get.execute("");
	}
	private void initView() {
		mainView = LayoutInflater.from(mActivity).inflate(R.layout.index_zero_layout,null);
		addView(mainView);
		mWebview = (WebView) mainView.findViewById(R.id.index_zero_webview);
		// url_normal is set by a field initializer, which runs before this constructor body, so
		// the fallback is already set here.
		String url = SPUtil.getInstant(mActivity).getString("v_left_linkurl", url_normal);
		mWebview.loadUrl(url);
		webSettings = mWebview.getSettings();
		mWebview.setWebViewClient(new WebViewClient());
		// Network images stay blocked until onPageFinished lifts the block. The block is not set
		// again for later loads in this WebView.
		webSettings.setBlockNetworkImage(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setSavePassword(true);
		webSettings.setSaveFormData(true);
		webSettings.setJavaScriptEnabled(true);
		//启用地理定位
		webSettings.setGeolocationEnabled(true);
		//开启DOM storage API功能
		webSettings.setDomStorageEnabled(true);
		mWebview.requestFocus();
		mWebview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
	}

	public class WebViewClient extends android.webkit.WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// isFirstPage is static and set by TabMain when position 0 is selected. In that case
			// the link goes to the activity, and returning true stops this WebView from loading
			// it; otherwise false lets the WebView load it here.
			if(TabMain.isFirstPage){
				TctqWebPage.this.mActivity.navigateToUrl(url);
				return true;
			}else
			return false;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			webSettings.setBlockNetworkImage(false);
		}
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			Toast.makeText(getContext(),"当前网络加载失败，请稍后重试。", Toast.LENGTH_SHORT).show();
		}
	}
	String url_normal = "http://nav.example:8085/";
	class GetLeftTask extends AsyncTask<String, Integer, ArrayList<HashMap<String, String>>> {
		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(String... params) {
			try {
				String jsonStr1;
				jsonStr1 = HttpUtil.getContentFromUrl("http://api.example:8081/public/v1/channel/channelbymid.json?MId=1&cardid=-1");
				// Any failure, whether network, JSON or a non-numeric id, lands in the catch below
				// and leaves the earlier saved values in place.
				JSONObject js1 = new JSONObject(jsonStr1);
				String data1 = js1.getString("data");
				JSONObject js11 = new JSONObject(data1);
				JSONArray jsonarray1 = js11.getJSONArray("list");
				int id1 = -1;
				// An empty list saves nothing, and an empty group1 saves only the channel id.
				if(jsonarray1.length() > 0){
					JSONObject json = jsonarray1.getJSONObject(0);
					id1 = Integer.parseInt(json.getString("id"));
					SPUtil.getInstant(mActivity).save("CHINNEL_ID_LEFT", id1+"");
					String jsonStr = HttpUtil.getContentFromUrl("http://api.example:8081/public/v1/placements/material.json?cId="+id1);
					JSONObject js = new JSONObject(jsonStr);
					String data = js.getString("data");
					JSONObject js1111 = new JSONObject(data);
					JSONArray jsonarray = js1111.getJSONArray("group1");
					if(jsonarray.length() > 0){
						JSONObject json1 = jsonarray.getJSONObject(0);
						String link_url = json1.getString("link_url");
						SPUtil.getInstant(mActivity).save("v_left_linkurl", link_url);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The result is always null and onPostExecute does nothing, so the task acts only
			// through the saved preferences.
			return null;
		}

		@Override
		protected void onPostExecute(ArrayList<HashMap<String, String>> result) {
		}
	}
}
