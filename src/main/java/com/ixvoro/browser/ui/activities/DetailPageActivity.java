/*
 * Shows one information-flow item in a WebView on a screen that can be swiped back from the left
 * edge. The item comes as a serialized InformationFlow in the intent's "flow" extra. When its type
 * is "3", its url is loaded; otherwise its HTML content is rewritten with Jsoup so every image is
 * full width, then loaded as data. checkNectwork, refresh, onResume, reLoadPageView and
 * goBackPreviousPage all repeat this same type branch. Each page start arms a 60-second Timer
 * whose task posts a timeout message to mHandler, and the Timer is cancelled when the page
 * finishes. Load errors and connectivity changes switch between the page container and the
 * failed-load view.
 */
package com.ixvoro.browser.ui.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ixvoro.browser.MyApp;
import com.ixvoro.browser.R;
import com.ixvoro.browser.download.DownloadService;
import com.ixvoro.browser.entity.InformationFlow;
import com.ixvoro.browser.net.ConnectChangeListener;
import com.ixvoro.browser.net.NetworkStatus;
import com.ixvoro.browser.utils.JavaScriptinterface;
import com.ixvoro.browser.utils.PackageUtil;
import com.ixvoro.browser.view.LoadFailedView;
import com.ixvoro.browser.view.MWebView;
import com.ixvoro.browser.view.MyTitleView;
import com.ixvoro.browser.widget.CommonWidgetService;
import com.ixvoro.browser.widget.log.StatisticsUtil;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import me.imid.swipebacklayout.lib.SwipeBackLayout;
import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * 信息流详情页
 */
@SuppressLint("JavascriptInterface")
public class DetailPageActivity extends SwipeBackActivity implements MyTitleView.MenuImageResourceListener, ConnectChangeListener.ConnectChangeListenerInterface  {
	/**
	 * onNewIntent reloads the page only when the intent's "from" extra equals this value.
	 */
	public static final String FROM_SCREEN = "news"; 
	public static final String FROM_SCREEN_FLOW = "flow"; // 从信息流页面到详情页
	public static final String FROM_VIEW_FLOW = "view_flow"; // 从详情页到详情页
	private ProgressBar progressBar;
	private RelativeLayout lay_detail_container,curView;
	private LoadFailedView lay_no_net;
	private MWebView webview;
	private WebSettings settings;
	private SwipeBackLayout mSwipeBackLayout;
	private MyTitleView myTitleView;
	private ViewGroup sliding_layout;
	private ImageView refreshImg;
	private String articleTitle;
	private Timer mTimer; //超时计时器
	private TimerTask mTimerTask;
	private static final int VIBRATE_DURATION = 20;  //振动时长
	private static final int TIMEOUT = 60 * 1000; //超时
    /**
     * Message code the timeout TimerTask sends to mHandler.
     */
    private static final int TIMEOUT_ERROR = 9527; //消息
	//外链页面加载完成后把其中的图片调整为全宽
	private static final String RESIZE_IMAGES = "javascript:var imgs = document.getElementsByTagName('img');"+
			"for(var i = 0; i<imgs.length; i++){"+
			"imgs[i].style.width = '100%';imgs[i].style.height = 'auto';}";
	/**
	 * Set by goBackPreviousPage and cleared again in onPause.
	 */
	private boolean backKeyPressed = false;
	private boolean homeIconPressed = false;
	@SuppressWarnings("unused")
	private boolean isNetworkChanged = false;
	private boolean isClickBackKey = false;  //判断是否啊是点击后退键
	private String from;
	private InformationFlow infoFlow;
	/**
	 * Returns null while offline, so callers must check before starting the activity.
	 */
	public static Intent actionInfoIntent(){
		if (NetworkStatus.getInstance().isConnected()) {
			Intent detailPageIntent = new Intent(MyApp.getInstance(),DetailPageActivity.class);
			return detailPageIntent;
		}
		return null;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		//初始化webview的时候,去掉标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		CommonWidgetService.actionCommonService(getApplicationContext(), CommonWidgetService.ACTION_START);
		System.out.println("DetailPageActivity");
		setContentView(R.layout.infos_detail_page_activity);
		// initData must run first: the title bar reads articleTitle, the JavaScript interface
		// receives infoFlow, and checkNectwork in initView loads the item.
		initData(getIntent());
		initView();
		initListener();
		// Registers for connectivity callbacks; onDestroy removes this registration.
		ConnectChangeListener.getInstance().setListener(this);
	}
	
	private void initData(Intent data){
		// Also reached from onNewIntent, so it overwrites from and infoFlow. articleTitle keeps
		// its old value when the new intent carries no item.
		from = data.getStringExtra("from");
		infoFlow = (InformationFlow)data.getSerializableExtra("flow");
		if (infoFlow != null) {
			articleTitle = infoFlow.title;
		}		
		//添加进入信息流列表统计日志
		if(infoFlow!=null && infoFlow.id !=null){
			StatisticsUtil.getInstance(this).addEnterInfoFlowDetailLog(infoFlow.id);
		}
	}
	
	/**
	 * 来自信息流页面，加载数据并reload view.
	 */
	private void reLoadPageView(){
		checkNectwork();
		progressBar.setVisibility(View.VISIBLE);
		if(infoFlow != null){
			articleTitle = infoFlow.title;
			myTitleView.setTitle(articleTitle);
			if (infoFlow.type != null) {
				if (infoFlow.type.equals("3")) { //外链小广告类型				
					webview.loadUrl(infoFlow.url);
				}else{
					loadUrl();
					
				}
			}
		}
		
		// History is cleared a second later, after the new load has begun, so goBackPreviousPage
		// does not step back into the previous article.
		webview.postDelayed(new Runnable(){
			@Override
			public void run() {
				webview.clearHistory();
			}
		}, 1000);
	}
	
	private void initView() {
		initTitleBar();
		sliding_layout = (ViewGroup) findViewById(R.id.sliding_layout);
		refreshImg = (ImageView) findViewById(R.id.refresh_img);
		progressBar = (ProgressBar) findViewById(R.id.progressbar);
		lay_detail_container = (RelativeLayout) findViewById(R.id.lay_detail_container);
		// The WebView sits inside this inflated view, which goes into the container with raw pixel
		// margins of 8 top and 10 bottom.
		curView = (RelativeLayout) View.inflate(getApplicationContext(), R.layout.infos_detail_view, null);
		initWebView();
		curView.addView(webview,new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		params.bottomMargin = 10;
		params.topMargin = 8;
		lay_detail_container.addView(curView, params);
		lay_no_net = (LoadFailedView) findViewById(R.id.lay_no_net);
		progressBar.setMax(100);
		mSwipeBackLayout = getSwipeBackLayout();
		// Only a swipe from the left edge closes the screen; the listener reacts to nothing.
		mSwipeBackLayout.setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
		mSwipeBackLayout.addSwipeListener(new SwipeBackLayout.SwipeListener() {

			@Override
			public void onScrollStateChange(int state, float scrollPercent) {

			}

			@Override
			public void onEdgeTouch(int edgeFlag) {
				
			}

			@Override
			public void onScrollOverThreshold() {
				
			}
		});
		
		// First content load, which is why initWebView has to run above it.
		checkNectwork();
	}
	
	@TargetApi(16)
	private void initWebView(){
		webview = new MWebView(this);
		settings = webview.getSettings();
		webview.setWebChromeClient(new ProgressWebViewClient());
		webview.setWebViewClient(new KingsWebViewClient());
		// The "DownLoad" bridge is added only on API 17 and above.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			webview.addJavascriptInterface(new JavaScriptinterface(this,infoFlow),"DownLoad");
	}
	
    /**
     * Return the cache directory of the SDCard if available or default to the 
     * private cache directory.
     *  
     */
	@Override
	public File getCacheDir() {
		// Uses the app's web cache directory when external storage is mounted, otherwise the
		// default private cache.
		File cachePath = getExternalCachePath();
		if (cachePath == null) 
			cachePath = super.getCacheDir();
		return cachePath;
	}
	
	private File getExternalCachePath(){
		// "mounted" is the value of Environment.MEDIA_MOUNTED.
		return "mounted".equals(Environment.getExternalStorageState()) ? new File(MyApp.getInstance().getWebCacheDir()) : null;
	}
	
	private void checkNectwork() {
		// Hides the failure view and shows the container before starting a new load.
		setNoNetViewVisibility(View.GONE);
		webview.clearView();
		if (infoFlow != null) {
			if (infoFlow.type != null) {
				if (infoFlow.type.equals("3")) { //外链小广告类型				
					webview.loadUrl(infoFlow.url);
				}else{
					loadUrl();
					
				}
			}
		}
	}
	
	/**
	 * The container is shown whenever the failure view is not VISIBLE, including when it is
	 * INVISIBLE.
	 */
	private void setNoNetViewVisibility(int status){
		if(status == View.VISIBLE){
			lay_no_net.setVisibility(status);
			lay_detail_container.setVisibility(View.GONE);  
		}else{
			lay_no_net.setVisibility(status);
			lay_detail_container.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * 初始化标题栏
	 */
	@SuppressWarnings("deprecation")
	private void initTitleBar(){
		myTitleView = new MyTitleView(this,false);
		myTitleView.setMenuImageResourceListener(this);
		myTitleView.setTitle(articleTitle);
		// Slot 4 is the refresh button; setMenuImageResource supplies its icon for position 4.
		myTitleView.addMenuView(4,R.drawable.lock_btn_bottom_refresh_normal,new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				refresh();
			}
		});
	}
	
	private void initListener(){
		refreshImg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				 refresh();
			}
		});
		lay_no_net.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens Wi-Fi settings; the retry happens later in onResume, once the container is
				// hidden and the network is connected.
				Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);  
                startActivity(intent);
			}
		});
		
	}
	
	private void refresh(){
		progressBar.setVisibility(View.VISIBLE);
		webview.clearView();
		if (infoFlow != null) {
			if (infoFlow.type != null) {
				if(infoFlow.type.equals("3")){//外链小广告类型
					webview.loadUrl(infoFlow.url);
				}else{
					loadUrl();
				}
			}
		}else{
			// With no item, the current page is simply reloaded.
			webview.reload();
		}
	
	}
	
	//调整html文件中<img>图片的尺寸
	private void loadUrl(){
		// Parses the item's HTML and sets style="width:100%" on each img, replacing any style it
		// had; for example, <img src="a"> becomes <img src="a" style="width:100%">. With a null
		// base URL, relative links resolve against about:blank.
		Document doc_Dis = Jsoup.parse(infoFlow.content);
		Elements ele_Img = doc_Dis.getElementsByTag("img");
		if(ele_Img.size()!=0){
			for(Element element : ele_Img){
				element.attr("style", "width:100%");
			}
		}
		String newHtmlContent = doc_Dis.toString();
		webview.loadDataWithBaseURL(null, newHtmlContent, "text/html", "utf-8", null);
	}
	
	
	@Override
	@SuppressLint("NewApi")
	public void onPause() {
		super.onPause();
		// 清除退出标志
		if (homeIconPressed || backKeyPressed) {
			homeIconPressed = false;
			backKeyPressed = false;
		}
		webview.onPause();
	}
	
	
	/**
	 * Cancels the timer and its task; mTimer keeps its reference, and onPageStarted creates a new
	 * Timer for every load.
	 */
	private void resetTimer() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer.purge();
		}

		if (mTimerTask != null) {
			mTimerTask.cancel();
			mTimerTask = null;
		}
	}
	
	@Override
	protected void onDestroy() {
		// Teardown unregisters the connectivity listener, destroys and drops the WebView, then
		// cancels any pending timeout.
		super.onDestroy();
		ConnectChangeListener.getInstance().remove(this);
		webview.destroyDrawingCache();
		webview.setVisibility(View.GONE);
		webview.removeAllViews();
		webview.destroy();
		webview = null;
		resetTimer();
		ViewGroup view = (ViewGroup) getWindow().getDecorView();
		view.removeAllViews();
	}
	
	@Override
	public void setMenuImageResource(ImageView menu_img, int position) {
		switch (position) {
		case 1:
			menu_img.setImageResource(R.drawable.lock_pagedown_img_click);
			break;
		case 2:
			menu_img.setImageResource(R.drawable.lock_pageup_img_click);
			break;
		case 3:
			menu_img.setImageResource(R.drawable.lock_suop_list_selector);
			break;
		case 4:
			menu_img.setImageResource(R.drawable.lock_refresh_img_click);
			break;
		default:
			break;
		}
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean result = false;
		switch (keyCode) {
		// The back key is consumed on release and routed through goBackPreviousPage rather than
		// closing the activity directly.
		case KeyEvent.KEYCODE_BACK:
			isClickBackKey = true;
			goBackPreviousPage(false);
			result = true;
			break;
		default:
			result = super.onKeyUp(keyCode, event);
			break;
		}
		return result;
	}
	
	
	/*
	 * 回到首页
	 */
	private void toMain(){
		finish();
	}
	
	
	@Override
	public void setImageBtnGray(ImageView menu_img, int position) {
		if(position == 1){
			menu_img.setImageResource(R.drawable.btn_xiangq_next_press);
		}else if(position ==2){
			menu_img.setImageResource(R.drawable.btn_xiangq_last_press);
		}
	}
	
	@Override
	public void setImageBtnNormal(ImageView menu_img, int position) {
		if(position == 1){
			menu_img.setImageResource(R.drawable.lock_pagedown_img_click);
		}else if(position ==2){
			menu_img.setImageResource(R.drawable.lock_pageup_img_click);
		}
	}

	@Override
	@SuppressLint("NewApi")
	protected void onResume() {
		super.onResume();
		webview.onResume();
		// Reloads only when the container was hidden, as after an error or offline state, and the
		// network is connected again.
		if (!(lay_detail_container.getVisibility() == View.VISIBLE) && NetworkStatus.getInstance().isConnected()) {
			progressBar.setVisibility(View.VISIBLE);
			setNoNetViewVisibility(View.GONE);
			lay_detail_container.setVisibility(View.VISIBLE);	
			if (infoFlow != null) {
				if (infoFlow.type != null) {
					if (infoFlow.type.equals("3")) { //外链小广告类型				
						webview.loadUrl(infoFlow.url);
					}else{
						loadUrl();
						
					}
				}
			}
		}
	}
	
	@Override
	public void goBackPreviousPage(boolean sliding) {
		backKeyPressed = true;
		if (webview.canGoBack()) {
			if(infoFlow!= null){
				if (infoFlow.type != null) {
					if(infoFlow.type.equals("3")){
						webview.loadUrl(infoFlow.url);
						webview.clearHistory();
					}else{
						loadUrl();
						webview.clearHistory();
					}
				}
			}else{
				webview.goBack();
			}
			
		} else {
			Intent moreIntent = new Intent(this,
					InfoFlowMainFragmentActivity.class);
			startActivity(moreIntent);
			finish();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// "from" is always updated, but data reloads only for FROM_SCREEN.
		from = intent.getStringExtra("from");
		// 在同一个页面跳转至详情页时重新加载页面
		if (FROM_SCREEN.equals(from)) {
			initData(intent);
			reLoadPageView();
		}
		
	}
	
	@Override
	public void onConnectChange() {
		isNetworkChanged = true;
		if(lay_no_net.getVisibility() == View.VISIBLE){
			this.onResume();
		}
	}
	
	
	private class KingsWebViewClient extends WebViewClient {
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Ad items are checked in order; the first uninstalled package is downloaded and the
			// loop stops. If every package is installed and the list is non-empty, the first
			// item's app is launched. Example: A installed, B not, so B is downloaded and nothing
			// launches. Returning true keeps the WebView from navigating on its own.
			if (infoFlow.type != null && infoFlow.type.equals("3")) {
				try {
					boolean isAllDown = true;
					for (int i = 0; i < infoFlow.infoAdItem.size(); i++) {
						String pkgName = infoFlow.infoAdItem.get(i).packagename;
						boolean isInstalled = PackageUtil.isInstalledApk(DetailPageActivity.this, pkgName);
						if (!isInstalled) {
							isAllDown = false;
							DownloadService.downloadUrlWithId(DetailPageActivity.this, 3, infoFlow.infoAdItem.get(i).itemurl,infoFlow.id);
							break;
						}
					}
					if (infoFlow.infoAdItem.size() > 0 && isAllDown) {
						PackageUtil.startApp(infoFlow.infoAdItem.get(0).packagename);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				try {
					if (url.endsWith(".apk")) {
						DownloadService.downloadUrlWithId(DetailPageActivity.this, 3, url,infoFlow.id);
					} else {
						webview.loadUrl(url);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return true;
		}

		@Override
		public void onPageStarted(final WebView view, String url, Bitmap favicon) {
			progressBar.setVisibility(View.VISIBLE);
			// TimerTask runs off the main thread, so the timeout goes through mHandler to reach
			// the UI.
			mTimer = new Timer();
			mTimerTask = new TimerTask() {
				
				@Override
				public void run() {
					mHandler.sendEmptyMessage(TIMEOUT_ERROR);
				}
			};
			mTimer.schedule(mTimerTask, TIMEOUT);
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			//解决首次加载webview较慢的问题
			webview.getSettings().setBlockNetworkImage(false);
			resetTimer();
			// HTML loaded from content has no http URL and was already resized by loadUrl, so only
			// loaded web pages get the resize script.
			if (url != null && url.startsWith("http")) {
				webview.loadUrl(RESIZE_IMAGES);
			}
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// Any load error swaps the page container for the failure view.
			lay_detail_container.setVisibility(View.GONE);
			lay_no_net.setVisibility(View.VISIBLE);
		}
		
	}
	
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case TIMEOUT_ERROR:
				// The toast appears only if the page is still under 100% progress; the null check
				// covers a timeout arriving after onDestroy.
				if (webview != null && webview.getProgress() < 100) {
					Toast.makeText(getApplicationContext(), "网络状态不佳,请切换网络", Toast.LENGTH_SHORT).show();
					resetTimer();
				}
				break;
			default:
				break;
			}
		}
	};
	
	private class ProgressWebViewClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            progressBar.setProgress(newProgress);
            // At 100% the progress bar is hidden after a 200 ms delay.
            if (newProgress  ==  100) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                    }
                }, 200);
            }
            super.onProgressChanged(view, newProgress);
        }
    }
	
}
