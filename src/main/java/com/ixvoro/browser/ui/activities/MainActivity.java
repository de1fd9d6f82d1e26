/*
 * Runs the browser's main screen as a row of tabs. Each tab is a container in a ViewFlipper
 * holding a home page (TabMain) and a CustomWebView. Four parallel structures (flipper children,
 * mWebViews, mTabHosts and mBitmaps) are kept aligned by index, so the displayed child index
 * selects the current web view, home tab and gallery thumbnail. Input from the URL bar, menu,
 * gallery, keys, context menu, intents and activity results is routed into navigateToUrl, addTab,
 * removeCurrentTab or the tab-switch methods, which resync the URL text, back/forward buttons and
 * progress bar mostly through updateUI. Downloads go through doDownloadStart, which first looks
 * for an earlier record of the same URL. Background threads load hot-site lists, remote
 * configuration and ads, and hand results back through Handlers such as LoadHandler, whose merged
 * list is written to GridViewListDB and passed to an OnLoadedListener.
 */
package com.ixvoro.browser.ui.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebIconDatabase;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.ally.sdk.Act;
import com.ixvoro.browser.MyApp;
import com.ixvoro.browser.R;
import com.ixvoro.browser.controllers.Controller;
import com.ixvoro.browser.db.GridViewListDB;
import com.ixvoro.browser.entity.BannerAd;
import com.ixvoro.browser.entity.HotWebInfo;
import com.ixvoro.browser.entity.IconAd;
import com.ixvoro.browser.entity.InsertHtml;
import com.ixvoro.browser.entity.InsertScreenAd;
import com.ixvoro.browser.events.EventController;
import com.ixvoro.browser.events.IDownloadEventsListener;
import com.ixvoro.browser.log.StatisticsUtil;
import com.ixvoro.browser.model.adapters.MyGalleryAdapter;
import com.ixvoro.browser.model.adapters.UrlSuggestionCursorAdapter;
import com.ixvoro.browser.model.items.DownloadItem;
import com.ixvoro.browser.model.items.GridNavigateWebPage;
import com.ixvoro.browser.model.items.NavigateWebPage;
import com.ixvoro.browser.model.items.TabMain;
import com.ixvoro.browser.model.items.WebListItem;
import com.ixvoro.browser.net.HttpController;
import com.ixvoro.browser.net.NetworkStatus;
import com.ixvoro.browser.providers.BookmarksProviderWrapper;
import com.ixvoro.browser.providers.DownloadProviderWrapper;
import com.ixvoro.browser.tool.CustomDialog;
import com.ixvoro.browser.tool.PostUtil;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.ixvoro.browser.ui.activities.preferences.PreferencesActivity;
import com.ixvoro.browser.ui.components.CustomWebChromeClient;
import com.ixvoro.browser.ui.components.CustomWebView;
import com.ixvoro.browser.ui.components.CustomWebViewClient;
import com.ixvoro.browser.ui.dialog.CustomAlertDialog;
import com.ixvoro.browser.ui.runnables.FaviconUpdaterRunnable;
import com.ixvoro.browser.ui.runnables.HideToolbarsRunnable;
import com.ixvoro.browser.utils.AnimationManager;
import com.ixvoro.browser.utils.ApplicationUtils;
import com.ixvoro.browser.utils.Constants;
import com.ixvoro.browser.utils.IOUtils;
import com.ixvoro.browser.utils.PackageUtil;
import com.ixvoro.browser.utils.SPUtil;
import com.ixvoro.browser.utils.SettingInfo;
import com.ixvoro.browser.utils.UrlUtils;
import com.ixvoro.browser.utils.Util;
import com.huawei.android.pushagent.api.PushManager;
import com.mo8.andashi.utils.ShellUtils;
import com.mo8.root.Mo8Enviroment;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends BaseActivity implements IToolbarsContainer, View.OnTouchListener, IDownloadEventsListener, View.OnClickListener {
	public static final int FLIP_TIME_THRESHOLD = 400;
	public static final int FLIP_PIXEL_THRESHOLD = 100;

	/** Intent request codes */
	static final int OPEN_BOOKMARKS_HISTORY_ACTIVITY = 0;
	private static final int OPEN_DOWNLOADS_ACTIVITY = 1;
	public static final int OPEN_FILE_CHOOSER_ACTIVITY = 2;

	/**
	 * Home-tab views, one per tab. Index i matches child i of mViewFlipper, mWebViews and
	 * mBitmaps, and buildComponents hands this same list instance to Controller.
	 */
	private List<FrameLayout> mTabHosts;
	private ViewFlipper mViewFlipper;
	/**
	 * Web view per tab, at the same index as its flipper child. Entries are replaced in place
	 * (refreshmWebViews, addTab) whenever instanceWebView builds a fresh view for a tab.
	 */
	private List<CustomWebView> mWebViews;
	/**
	 * Web view of the displayed tab. instanceWebView and every tab switch reassign it, so read it
	 * after a switch rather than keeping an older reference.
	 */
	private CustomWebView mCurrentWebView;
	private AutoCompleteTextView mUrlEditText;
	private EditText mFindText;
	private GridViewListDB mGridViewListDB;
	private ImageButton mFindPreviousButton;
	private ImageButton mFindNextButton;
	private ImageButton mPreviousButton;
	private ImageButton mNextButton;
	private ImageButton mHomeButton;
	private ImageButton mQrcode;
	private ImageButton mInto;
	private ImageButton mClearUrl;
	private ImageView mRefreshUrl;

	private FrameLayout mQuickButton;

	private View mNewTabBtn;
	private ProgressBar mProgressBar;
	private LinearLayout mShadeBar;
	private CustomWebChromeClient mCustomWebChromeClient;
	public LinearLayout bottomBarLayout;
	public LinearLayout topBarLayout;
	private Button mBtnOk;
	private Button mBtnCancel;
	private View mDownComplete;
	private ImageView mAppIcon;
	private TextView mAppName;
	private TextView mAppContent;
	public  LinearLayout downCompleteBar;
	/**
	 * Callers set this to 1 while a web page (not the home tab) is showing, so navigateToUrl loads
	 * into the existing web view and keeps its history. navigateToUrl resets it to 0; at 0 it
	 * builds a fresh web view for the tab instead.
	 */
	public int openurl = 0;
	protected LayoutInflater mInflater = null;
	/**
	 * Thumbnail and title per tab, shared with MyGalleryAdapter; entry i belongs to flipper child
	 * i.
	 */
	private List<WebListItem> mBitmaps;
	private Drawable mCircularProgress;
	/**
	 * Set in onCreate to the newest instance and used as a Context by preference lookups,
	 * exitSystem and the no-network panel.
	 */
	public static MainActivity INSTANCE = null;
	/** Menus */
	private View mMainMenu;
	private TextView menu_add_bookmark;
	private TextView menu_close_page;
	private TextView menu_share;
	private TextView menu_refresh;
	private ImageView menu_point_tip;
	private Gallery myGallery;
	private MyGalleryAdapter myGalleryAdapter;
	private LinearLayout mShadeBargallery;

	private TranslateAnimation gallyHideAnimation;
	private TranslateAnimation bottomBarAnimation;
	private RelativeLayout edittext_layout;
	

	/** Other global objects */
	public static Handler mBookmarkHandler;
	/**
	 * Whether the toolbars count as shown. setToolbarsVisibility sets it; hideKeyboard and
	 * onPageFinished start the timed hide only while it is true.
	 */
	private boolean mUrlBarVisible;
	private boolean mFindDialogVisible = false;
	private AlertDialog mDialog;
	public static RelativeLayout noNet_tv;
	/**
	 * Shows the tab count. Its text is also parsed back as the count when the ten-tab limit is
	 * enforced, so every add or remove must update it.
	 */
	public TextView mWebCount;

	private FrameLayout mTab;
	

	/** Enums */
	private enum SwitchTabsMethod {
		BUTTONS, FLING, BOTH
	}

	/**
	 * Replaced by updateSwitchTabsMethod from the GeneralSwitchTabMethod preference.
	 */
	private SwitchTabsMethod mSwitchTabsMethod = SwitchTabsMethod.BOTH;

	/** Handlers */
	public LoadHandler mLoadHandler = new LoadHandler();

	/**
	 * Captures the current page for the listener; see its handleMessage and onPageFinished.
	 */
	public Handler mSaveWebBitmapHandler;

	/** Preferences */
	private SharedPreferences.OnSharedPreferenceChangeListener mPreferenceChangeListener;

	/** Runnables */
	private HideToolbarsRunnable mHideToolbarsRunnable;

	/**
	 * URL of the page that was showing when the home tab last replaced it (set in showOrhideTab).
	 * The back key compares against it to decide when going back should return to the home tab.
	 */
	private String mCurrentUrl = "";
	/**
	 * Set by a back key-down seen here and cleared on the matching key-up, so a back release with
	 * no prior press in this activity does nothing.
	 */
	private boolean isPerformOnKeyDwon;
	public View mCustomView;
	private FrameLayout mFullscreenContainer;
	private WebChromeClient.CustomViewCallback mCustomViewCallback;
	private static final int CONTEXT_MENU_OPEN = 11;
	private static final int CONTEXT_MENU_OPEN_IN_NEW_TAB = 12;
	private static final int CONTEXT_MENU_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_COPY = 14;
	private static final int CONTEXT_MENU_SEND_MAIL = 15;
	private static final int CONTEXT_MENU_SHARE = 16;
	
	private static final int OPEN_QRCODE = 3;

	private static boolean mIsSelectingText;

	protected static final FrameLayout.LayoutParams COVER_SCREEN_PARAMS = new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
	/**
	 * Window in ms for the double back press that exits from the home tab; touchTime holds the
	 * time of the first press.
	 */
	private long waitTime = 2000;
	private long touchTime = 0;
	/**
	 * Thread from the last onPageFinished capture request; a new one starts only once this one has
	 * ended.
	 */
	private Thread cutWebPictureThread;
	private OnSaveBitmapListener listener;

	/**
	 * Starts, or brings forward, this activity with url as the intent data. CLEAR_TOP drops
	 * activities above it, and NEW_TASK allows a non-activity context. type and pck travel as
	 * extras only when url is non-null; onCreate reads them, and a type of "ad" turns the URL into
	 * a download.
	 */
	public static void actionMainActivity(Context context, String url, String type, String pck) {
		Intent sIntent = new Intent(context, MainActivity.class);
		sIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		if (url != null) {
			sIntent.setData(Uri.parse(url));
			sIntent.putExtra("type", type);
			sIntent.putExtra("pck", pck);
		}
		context.startActivity(sIntent);
	}

	public static void actionMainActivity(Context context, String url) {
		Intent sIntent = new Intent(context, MainActivity.class);
		sIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		if (url != null) {
			sIntent.setData(Uri.parse(url));
		}

		context.startActivity(sIntent);
	}
	
	/**
	 * Shared marker set by LoadHandler before each mergeList call: 1 for the asset list, 3 for the
	 * server list.
	 */
	public static int type;
	
	/**
	 * Hot-site rows read from GridViewListDB on a background thread in initData; mergeList edits
	 * this list in place.
	 */
	private ArrayList<HotWebInfo> dbList;
	/**
	 * Handlers are created first because later steps and other classes post to them. The interface
	 * is built before any tab is added, and the network, ad and daily-reset work runs after the
	 * first tab exists.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		INSTANCE = this;
		StatisticsUtil.addOpenBrowser();
		// Each message starts a thread that updates the favicon and thumbnail of the current page
		// from the current web view; the message content itself is ignored.
		mBookmarkHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				new Thread(new FaviconUpdaterRunnable(MainActivity.this, mCurrentWebView.getUrl(), mCurrentWebView
						.getOriginalUrl(), getBitmap(mCurrentWebView))).start();
			}
		};
		// One-shot capture: the current web view is drawn and handed to the listener from
		// setOnSaveBitmapListener, then the listener is cleared. A later finished page is captured
		// only after a new listener is set. The message comes from the thread started in
		// onPageFinished.
		mSaveWebBitmapHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Bitmap bitmap = getBitmap(mCurrentWebView);
				listener.saveBitmap(bitmap);
				listener = null;
			}
		};

		long time = System.currentTimeMillis();
		
		// Starts the hot-site loading threads early; their result returns through mLoadHandler,
		// which the field initialiser has already created.
		initData();

		// Initialize the static preferences Controller
		Controller.getInstance().setPreferences(PreferenceManager.getDefaultSharedPreferences(this));
		

		// Unfinished downloads from the provider go back into Controller's list and have their
		// stored progress refreshed; finished ones fill the finished list. A null or empty query
		// result leaves the matching list untouched.
		List<DownloadItem> downlist = DownloadProviderWrapper.queryUnfinishDownload(getContentResolver(),this);
		List<DownloadItem> finishDownlist = DownloadProviderWrapper.queryDownload(getContentResolver());

		if (downlist != null && downlist.size() > 0) {
			Controller.getInstance().setDownloadList(downlist);
			for (DownloadItem item : downlist) {
				DownloadProviderWrapper.updateUnfinishDownloadProgress(getContentResolver(), item);
			}
		}
		if (finishDownlist != null && finishDownlist.size() > 0) {
			Controller.getInstance().setFinishDownloadList(finishDownlist);
		}

		// Initialize progress bars
		setProgressBarVisibility(true);
		// The layout must be set before buildComponents looks up its views.
		setContentView(R.layout.main);
		// A translucent status bar needs API 19. SystemBarTintManager then paints a coloured view
		// behind the status bar.
		if (Build.VERSION.SDK_INT >= 19) {
			setTranslucentStatus(true);
		}
		SystemBarTintManager tintManager = new SystemBarTintManager(this);
		tintManager.setStatusBarTintEnabled(true);
		tintManager.setStatusBarTintResource(R.color.v_blue_bg);// 通知栏所需颜色
		mCircularProgress = getResources().getDrawable(R.drawable.spinner);

		// Register the global download listener
		EventController.getInstance().addDownloadListener(this);

		// Loads up the inflater
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Build the main application interface

		buildComponents();
		setMenuAnimotion();
		setBottomBarAnimotion();
		
		// The flipper starts empty so the first tab added below gets index 0, aligned with the
		// three empty lists built in buildComponents.
		mViewFlipper.removeAllViews();
		updateSwitchTabsMethod();
		updateBookmarksDatabaseSource();
		registerPreferenceChangeListener();
		Intent i = getIntent();
		String url = null;
		String type = null;
		String pck = null;
		if (i != null) {
			if (i.getData() != null) {
				url = i.getDataString();
			}
			type = i.getStringExtra("type");
			pck = i.getStringExtra("pck");
		}

		// A launch URL opens in a new first tab unless type is "ad". Otherwise the version code is
		// recorded and the saved URL is restored, but only when the restore preference is on and a
		// saved state exists; failing that, one empty home tab opens. Example: a cold start with
		// no intent data and no saved state takes that last path.
		if (!TextUtils.isEmpty(url) && !"ad".equals(type)) {
			addTab(false);
			navigateToUrl(url);
		} else {
			// Stores the running version code under LastVersionCode whenever it differs from the
			// saved one.
			int currentVersionCode = ApplicationUtils.getApplicationVersionCode(this);
			int savedVersionCode = PreferenceManager.getDefaultSharedPreferences(this).getInt("LastVersionCode", -1);
			if (currentVersionCode != savedVersionCode) {
				SharedPreferences.Editor sEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();
				sEditor.putInt("LastVersionCode", currentVersionCode);
				sEditor.commit();

			}

			boolean sLastPageRestored = false;
			if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("PREFERENCES_BROWSER_RESTORE_LAST_PAGE",
					false) && savedInstanceState != null) {
				String sSavedUrl = savedInstanceState.getString("EXTRA_SAVED_URL");
				if (sSavedUrl != null) {
					addTab(false);
					navigateToUrl(sSavedUrl);
					sLastPageRestored = true;
				}
			}

			if (!sLastPageRestored) {
				addTab(false);
			}
			// For an "ad" launch the URL is a package download. It is counted, then passed to
			// doDownloadStart with the package name behind the fixed prefix as userAgent and "3"
			// as the type, which that method parses back out.
			if ("ad".equals(type)) {
				StatisticsUtil.addAdDownload(pck, 1);
				doDownloadStart(url, "dalrarel" + pck, null, "3", 0);
			}

		}

		// Opens the favicon store before any page can load icons into it.
		initializeWebIconDatabase();
		
		receiver = new HomeKeyEventBroadCastReceiver();
		
		
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);   //系统关闭广播
		IntentFilter intentFilter1 = new IntentFilter(Intent.ACTION_SHUTDOWN);   //关机广播

		// One receiver is registered for both actions; the single unregisterReceiver in onDestroy
		// removes it.
		registerReceiver(receiver, intentFilter);
		registerReceiver(receiver, intentFilter1);
		// More than five hours (18,000,000 ms) since the stored update time shows the upgrade
		// dialog. With the default of 0 this check always passes.
		long applastupdatetime = (Long) SPUtil.getInstant(this).get("applastupdatetime", (long) 0);
		if (System.currentTimeMillis() - applastupdatetime > 1000 * 60 * 60 * 5) {
			showAlertDialog();
			new Thread() {
				@Override
				public void run() {
				}
			}.start();

		}
		registerPush();
		
		// Remote data is refetched only when the stored time is over an hour old. Example: 30
		// minutes ago gives 1,800,000 ms, under 3,600,000, so cached banner and icon ads are read
		// from local storage instead. The background path saves the new time after its fetches
		// return.
		long searchlastupdatetime = (Long) SPUtil.getInstant(this).get("searchlastupdatetime", (long) 0);
		if (System.currentTimeMillis() - searchlastupdatetime > 1000 * 60 * 60) {
			new Thread() {
				@Override
				public void run() {
					// 网址导航顺序
					HttpController.getInstance().getNavigateIndex();
					// 搜索引擎
					HttpController.getInstance().getSearchUrl();
					HttpController.getInstance().getInsertHtml();
					HttpController.getInstance().getInsertHtmlLocation();
					HttpController.getInstance().getBannerAd();
					HttpController.getInstance().getScreenAdInfo();
					HttpController.getInstance().getHotSearch();
					HttpController.getInstance().getIconAd();
					SPUtil.getInstant(MainActivity.this).save("searchlastupdatetime", System.currentTimeMillis());
				}
			}.start();
		} else {
			MyApp.getInstance().bannerAds = BannerAd.queryAll();
			MyApp.getInstance().iconAds = IconAd.queryAll();

			Util.getRecommmendData();
		}
		
		
		// Once per calendar day, detected by comparing today's date string with the stored one,
		// the show count of every stored HTML insert is reset to 0.
		if (!Util.getCurrentDate(MainActivity.this).equals(SPUtil.getInstant(MainActivity.this).getString(Constants.DATE_DAY, ""))) {
			SPUtil.getInstant(MainActivity.this).save(Constants.DATE_DAY, Util.getCurrentDate(MainActivity.this));
			MyApp.getInstance().htmlList = InsertHtml.queryAll();
			if (MyApp.getInstance().htmlList != null) {
				for (InsertHtml html : MyApp.getInstance().htmlList) {
					html.showcount = 0;
					InsertHtml.updateShowcount(html);
				}
			}
		}
		// Only records today's date under DATE_DAY_BANNER.
		if (!Util.getCurrentDate(MainActivity.this).equals(SPUtil.getInstant(MainActivity.this).getString(Constants.DATE_DAY_BANNER, ""))) {
			SPUtil.getInstant(MainActivity.this).save(Constants.DATE_DAY_BANNER, Util.getCurrentDate(MainActivity.this));
		}

		// Locally stored interstitial ads are read first. On the first start of a day the thread
		// below replaces them with a fresh fetch, and showPw in onResume shows whichever list is
		// present at that moment.
		insertScreenAds = InsertScreenAd.getData();
		if (!Util.getCurrentDate(MainActivity.this).equals(SPUtil.getInstant(MainActivity.this).getString(Constants.DATE_MAIN, ""))) {
			SPUtil.getInstant(MainActivity.this).save(Constants.DATE_MAIN, Util.getCurrentDate(MainActivity.this));

			// Daily work off the main thread. Mo8Enviroment.init and ShellUtils.get_hasRooted run
			// first. Then residuecount is reset on every banner and icon ad, loading them first if
			// the hourly path left them null, and finally interstitial ads are fetched.
			new Thread() {
				public void run() {
					Mo8Enviroment.init(MainActivity.this);
					ShellUtils.get_hasRooted();

					if (MyApp.getInstance().bannerAds == null) {
						MyApp.getInstance().bannerAds = BannerAd.queryAll();
					}
					if (MyApp.getInstance().bannerAds != null) {
						for (BannerAd ad : MyApp.getInstance().bannerAds) {
							ad.residuecount = 0;
							BannerAd.update(ad);
						}
					}
					if (MyApp.getInstance().iconAds == null) {
						MyApp.getInstance().iconAds = IconAd.queryAll();
					}
					if (MyApp.getInstance().iconAds != null) {
						for (IconAd ad : MyApp.getInstance().iconAds) {
							ad.residuecount = 0;
							IconAd.update(ad);
						}
					}
					 MainActivity.this.insertScreenAds = HttpController.getInstance().getInsertScreenAd();
				};
			}.start();

		}
		System.out.println("time:" + (System.currentTimeMillis() - time));
	}
	
	
	/**
	 * Shows the first interstitial ad once. The list is cleared afterwards, so later onResume
	 * calls do nothing until a new list is loaded. A null or empty list shows nothing.
	 */
	public void showPw(){
			if(insertScreenAds!=null&&insertScreenAds.size()>0){
				InsertScreenAd ad=insertScreenAds.get(0);
				initPopupwindow(ad);
				SPUtil.getInstant(MyApp.getInstance()).save("insertscreen", "");
				insertScreenAds=null;
			}
	}
	

	private PopupWindow pw;
	private View convertView;
	private HomeKeyEventBroadCastReceiver receiver;
	private ImageView openMenuBtn;
	private ArrayList<InsertScreenAd> insertScreenAds;

	/**
	 * Fades the popup content from full to 0.2 alpha over 300 ms and dismisses the popup when the
	 * fade ends. convertView and pw must already be set by initPopupwindow.
	 */
	private Runnable dismissRunnable = new Runnable() {

		@Override
		public void run() {
			convertView.clearAnimation();
			AlphaAnimation animation = new AlphaAnimation(1.f, 0.2f);
			animation.setDuration(300);
			animation.setFillAfter(true);
			animation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					pw.dismiss();
				}
			});
			convertView.setAnimation(animation);
			animation.start();
		}
	};
	
	public void initPopupwindow(final InsertScreenAd screenAd) {
		// Closes any popup still showing so only one ad popup exists at a time.
		if(pw!=null&&pw.isShowing()){
			pw.dismiss();
			pw=null;
		}

		AlphaAnimation animation = new AlphaAnimation(0.2f, 1.f);
		animation.setDuration(300);
		convertView = View.inflate(this, R.layout.layout_ad_popup, null);
		// Sized to the full screen width and 250 dp high, without taking focus. The background
		// drawable uses colour 0, which is fully transparent.
		pw = new PopupWindow(convertView, getResources().getDisplayMetrics().widthPixels,
				Util.dip2px(this, 250), false);
		pw.setBackgroundDrawable(new ColorDrawable(0));
		ImageView close = (ImageView) convertView.findViewById(R.id.close);
		ImageView icon = (ImageView) convertView.findViewById(R.id.icon_ad);
		ImageLoader.getInstance().displayImage(screenAd.imageUrl, icon);
		convertView.setAnimation(animation);
		close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				pw.dismiss();
				pw=null;
			}
		});
		// Tapping the ad acts by case. Type 0 opens its URL, reusing the current web view when a
		// page shows. An installed package is launched. Network state 1 downloads at once, and any
		// other state asks first through a dialog. The popup is dismissed after each case.
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (screenAd.type == 0) {// 网页
					StatisticsUtil.addADOpenUrl(screenAd.id, 3);
					if (!isTabVisible()) {
						openurl = 1;
					}
					navigateToUrl(screenAd.url);
				} else if (PackageUtil.isInstalledApk(screenAd.packageName)) {// 已经安装，打开
					PackageUtil.startApp(screenAd.packageName);
				} else if (NetworkStatus.getInstance().getNetWorkState() == 1) {
					StatisticsUtil.addAdDownload(screenAd.packageName, 3);// 下载统计
					MainActivity.this.doDownloadStart(screenAd.apkUrl, "dalrarel" + screenAd.packageName, null, "5", 0);
				} else {// 提示下载
					CustomAlertDialog cad = new CustomAlertDialog();
					   final AlertDialog dialog = cad.showDownLoadDialog(MainActivity.this);
						cad.setDownloadListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								
									StatisticsUtil.addAdDownload(screenAd.packageName, 3);// 下载统计
									MainActivity.this.doDownloadStart(screenAd.apkUrl, "dalrarel" + screenAd.packageName, null, "5", 0);
									dialog.dismiss();
		
							}
						}, new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						});
				}
				pw.dismiss();

			}
		});
		
		// The popup appears one second later, posted through mHandler.
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
                pw.showAtLocation(convertView, Gravity.CENTER, 0, 0);
				
			}
		}, 1000);
	
	}

	

	
	/**
	 * Requests a push token only when no tag string is stored. The version and device tags are
	 * sent only when their map's toString differs from the stored string. Any exception clears the
	 * stored tag and saves it, so the next start requests a token again.
	 */
	private void registerPush(){
		try{
			if (TextUtils.isEmpty( SettingInfo.getInstance().pushTag)) {
				PushManager.requestToken(this.getApplicationContext());
			}

			// 设置用户标签
			HashMap<String, String> tags = new HashMap<String, String>();
			tags.put("版本",  Util.getAppVersion());
			tags.put("机型",  Util.getDeviceName());

			String oldTags = SettingInfo.getInstance().pushTag;
			String newTags = tags.toString();
			if (!newTags.equals(oldTags)) {
				PushManager.setTags(getApplicationContext(), tags);
				SettingInfo.getInstance().pushTag = newTags;
			}
            SettingInfo.getInstance().save();
		}catch(Exception e){
			e.printStackTrace();
			SettingInfo.getInstance().pushTag ="";
            SettingInfo.getInstance().save();
		}
		
	}
	public CustomWebView getWebView() {
		return mCurrentWebView;
	}

	/**
	 * Initializes the webicon database
	 */

	private void initializeWebIconDatabase() {
		// Icons are kept in the app-private "icons" directory; onDestroy and exitSystem close the
		// database.
		WebIconDatabase db = WebIconDatabase.getInstance();
		db.open(getDir("icons", MODE_PRIVATE).getPath());
	}

	/**
	 * Method invoked when the activity is destroyed
	 */
	@Override
	protected void onDestroy() {
		WebIconDatabase.getInstance().close();
		// Cache clearing depends on the PrivacyClearCacheOnExit preference, default off.
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("PrivacyClearCacheOnExit", false)) {
			mCurrentWebView.clearCache(true);
		}
		// Matches the two registrations in onCreate.
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// onCreate reads this URL back only when PREFERENCES_BROWSER_RESTORE_LAST_PAGE is true.
		outState.putString("EXTRA_SAVED_URL", mCurrentWebView.getUrl());
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onClick(View v) {
		// Every click handled here first closes the main menu, so the menu cases work no matter
		// where the tap came from.
		hideMenu();
		switch (v.getId()) {
		case R.id.btn_cancel:
			hideDownComplete();
			break;
		case R.id.btn_ok:
			hideDownComplete();
			startActivity(ApplicationUtils.openFile(v.getTag().toString()));
			break;
		case R.id.tv_menu_add_bookmark:
			hideMenu();
			openAddBookmarkDialog();
			break;
		case R.id.tv_menu_bookmark:
			hideMenu();
			openBookmarksHistoryActivity();
			break;
		case R.id.tv_menu_close_page:
			hideMenu();
			// The last tab is never removed. If it shows anything other than about:start it
			// navigates home instead, and removeCurrentTab also does nothing while only one child
			// exists.
			if (mViewFlipper.getChildCount() == 1 && !"about:start".equals(mCurrentWebView.getUrl())) {
				// 1个页面，且非主页
				navigateToHome();
				updateUI();
				return;
			}
			removeCurrentTab(mViewFlipper.getDisplayedChild());
			break;
		case R.id.tv_menu_refresh:
			// Reload only applies while a page, not the home tab, is visible.
			if (mCurrentWebView.getVisibility() == View.VISIBLE) {
				mCurrentWebView.reload();
			}
			break;
		case R.id.tv_menu_share:
			hideMenu();
			if (mCurrentWebView.getVisibility() == View.VISIBLE) {
				ApplicationUtils.sharePage(this, mCurrentWebView.getTitle(), mCurrentWebView.getUrl());
			} else {
				ApplicationUtils.sharePage(this, "", "");
			}
			break;
		case R.id.tv_menu_download:
			hideMenu();
			openDownloadsList();
			break;
		case R.id.tv_menu_setting:
			hideMenu();
			openPreferences();
			break;
		case R.id.tv_menu_exit:
			exitSystem();
			break;
		case R.id.btn_clear_url:
			refreshUrlText("");
			break;
		case R.id.btn_refresh_url:
			System.out.println("url:"+mCurrentWebView.getUrl());
			mCurrentWebView.reload();
			break;
		case R.id.btn_qrcode:
			QrcodeActivity.actionQrcodeActivityForResult(this, OPEN_QRCODE);
			break;
		case R.id.btn_into:
			// The text goes as typed; navigateToUrl decides whether it is an IP address, a URL or
			// a search term.
			String url = mUrlEditText.getText().toString().trim();
			if (!isTabVisible()) {
				openurl = 1;
			}
			StatisticsUtil.addSearchWordLog(url);
			navigateToUrl(url);
			PostUtil.postRequst(1, 2, 0);
			break;
		case R.id.PreviousBtn:
			navigatePrevious();
			break;
		case R.id.NextBtn:
			navigateNext();
			break;
		case R.id.lk_home:
			// Shows the home tab and moves its pager to page 1 when the static pager exists.
			showOrhideTab(false);
			if (TabMain.viewPager != null)
				TabMain.viewPager.setCurrentItem(1);
			
			break;
		case R.id.NewTabBtn:
			// Before the gallery opens, the current web view is stored in its slot and the current
			// thumbnail is recaptured. The adapter index is set so the displayed tab is marked.
			refreshmWebViews(mCurrentWebView);
			updateBitmp();
			myGalleryAdapter.updateDisplayMetrics();
			myGalleryAdapter.index = mViewFlipper.getDisplayedChild();
			myGalleryAdapter.notifyDataSetChanged();

			showOrHideWeblist();
			
			
			break;
		case R.id.shadeBar:
			setToolbarsVisibility(false);
			break;
		case R.id.shadeBargallery:
			hideWeblist();
			break;
		case R.id.openMenuBtn:
			openMenuBtn.setVisibility(View.GONE);
			showBottomBar();
			showTopBar();
			break;
		default:
			break;
		}
	}

	/**
	 * Recaptures the displayed tab's thumbnail and title from whichever view shows, the home tab
	 * or the web view. getBitmap returns null for a view not yet laid out, so the icon can become
	 * null.
	 */
	private synchronized void updateBitmp() {
		WebListItem weblistitem = mBitmaps.get(mViewFlipper.getDisplayedChild());

		if (isTabVisible()) {
			weblistitem.setIcon(getBitmap(mTab));
			weblistitem.setTitle(getString(R.string.lk_main_page));

		
		} else {
			weblistitem.setIcon(getBitmap(mCurrentWebView));
			weblistitem.setTitle(mCurrentWebView.getTitle());
		}
	}

	/**
	 * @param isTab
	 *            true: show the web view, false: show the home tab
	 */
	public void showOrhideTab(boolean isTab) {
		if (isTab) {
			mCurrentWebView.setVisibility(View.VISIBLE);
			mTab.setVisibility(View.INVISIBLE);
			// The refresh icon only appears while the URL field is not being edited.
			if (!mUrlEditText.hasFocus()) {
				mRefreshUrl.setVisibility(View.VISIBLE);
			}

		} else {
			mRefreshUrl.setVisibility(View.GONE);
			// Remembers the page being hidden so the back key can tell when it has returned to it.
			mCurrentUrl = mCurrentWebView.getUrl();
			mProgressBar.setVisibility(View.GONE);
			mCurrentWebView.setVisibility(View.GONE);
			mTab.setVisibility(View.VISIBLE);
			setToolbarsVisibility(true);
			showBottomBar();
			refreshUrlText();// 清数据
			clearSearchEdit();

			// The displayed tab's thumbnail becomes a capture of the home tab.
			mBitmaps.get(mViewFlipper.getDisplayedChild()).setIcon(getBitmap(mTab));
			mBitmaps.get(mViewFlipper.getDisplayedChild()).setTitle("主页");
			myGalleryAdapter.notifyDataSetChanged();
		}
		updateUI();
	}

	/**
	 * Derived from the back button, which updateUI disables only while the web view is GONE.
	 */
	private boolean isHome() {
		return !mPreviousButton.isEnabled();
	}

	public boolean isTabVisible() {
		return mTab.getVisibility() == View.VISIBLE;
	}

	// 点击滑下
	private void setMenuAnimotion() {
		// Slide-down by the view's own height for the tab gallery. fillAfter keeps the end
		// position, and the end listener hides the gallery and its shade.
		gallyHideAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
		gallyHideAnimation.setFillAfter(true);
		gallyHideAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				myGallery.setVisibility(View.GONE);
				mShadeBargallery.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Slide-down for the bottom bar over 150 ms. When it ends the bar is GONE and its buttons are
	 * disabled, so they cannot take taps while hidden. showBottomBar is the inverse and re-enables
	 * them.
	 */
	private void setBottomBarAnimotion() {
		bottomBarAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
		bottomBarAnimation.setDuration(150);
		bottomBarAnimation.setFillAfter(true);
		bottomBarAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation arg0) {

			}

			@Override
			public void onAnimationRepeat(Animation arg0) {

			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				bottomBarLayout.setVisibility(View.GONE);

				mPreviousButton.setEnabled(false);
				mNextButton.setEnabled(false);
				mHomeButton.setEnabled(false);
				mQuickButton.setEnabled(false);
				mNewTabBtn.setEnabled(false);
			}
		});
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Intent data opens in a new tab. A widget launch opens a new empty tab while fewer than
		// 10 exist (the count is read from mWebCount); otherwise it shows the current tab's home
		// page.
		if (intent.getData() != null) {
			addTab(false);
			navigateToUrl(intent.getDataString());
		} else if ("widget".equals(intent.getStringExtra("from"))) {
			if (Integer.parseInt(mWebCount.getText().toString()) < 10) {
				updateBitmp();
				addTab(false);
				hideWeblist();
				hideMenu();
			} else {
				// 显示主页
				showOrhideTab(false);
			}
		}
		// setIntent makes later getIntent calls, for example in restartApplication, see this
		// intent.
		setIntent(intent);
		super.onNewIntent(intent);

	}

	/**
	 * Schedules a relaunch 2000 ms from now with AlarmManager, then ends the process. The copied
	 * intent has "from" emptied so the relaunch is not treated as a widget launch.
	 */
	public void restartApplication() {
		Intent i = getIntent();
		i.putExtra("from", "");
		PendingIntent pendingIntent = PendingIntent.getActivity(getBaseContext(), 0,
				new Intent(i), Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_NEW_TASK);
		AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 2000, pendingIntent);
		System.exit(2);
	}

	/**
	 * With one tab showing a page, it resets that tab to the home page and refreshes its
	 * thumbnail. Otherwise it removes the tab at index and refreshes the grid page of whichever
	 * tab is then displayed.
	 */
	public void deleteWebPage(int index) {

		if (mViewFlipper.getChildCount() == 1 && !"about:start".equals(mCurrentWebView.getUrl())) {
			// 1个页面，且非主页
			navigateToHome();
			WebListItem weblistitem = mBitmaps.get(mViewFlipper.getDisplayedChild());
			weblistitem.setIcon(getBitmap(mTab));
			weblistitem.setTitle(getString(R.string.lk_main_page));

			myGalleryAdapter.index = mViewFlipper.getDisplayedChild();
			myGalleryAdapter.notifyDataSetChanged();
			updateUI();
		} else {
			removeCurrentTab(index);
		
			GridNavigateWebPage mGridNavigateWebPage = getGridNavigateWebPage();
			if (mGridNavigateWebPage != null) {
				mGridNavigateWebPage.updateAdapter();
			}
		}
	}

	/**
	 * Creates the three per-tab lists, hands the same instances to Controller, and binds every
	 * view and listener. It must run after setContentView and before any addTab.
	 */
	private void buildComponents() {
		mWebViews = new ArrayList<CustomWebView>();
		mTabHosts = new ArrayList<FrameLayout>();
		mBitmaps = new ArrayList<WebListItem>();
		openMenuBtn = (ImageView)findViewById(R.id.openMenuBtn);
		openMenuBtn.setOnClickListener(this);

		bottomBarLayout = (LinearLayout) findViewById(R.id.BottomBarLayout);
		topBarLayout = (LinearLayout) findViewById(R.id.BarLayout);
		mMainMenu = findViewById(R.id.menu_full);
		menu_add_bookmark = (TextView) mMainMenu.findViewById(R.id.tv_menu_add_bookmark);
		menu_add_bookmark.setOnClickListener(this);
		mMainMenu.findViewById(R.id.tv_menu_bookmark).setOnClickListener(this);
		menu_close_page = (TextView) mMainMenu.findViewById(R.id.tv_menu_close_page);
		edittext_layout=(RelativeLayout)findViewById(R.id.edittext_layout);
		
		menu_close_page.setOnClickListener(this);
		menu_share = (TextView) mMainMenu.findViewById(R.id.tv_menu_share);
		menu_share.setOnClickListener(this);
		mMainMenu.findViewById(R.id.tv_menu_download).setOnClickListener(this);
		mMainMenu.findViewById(R.id.tv_menu_setting).setOnClickListener(this);
		mMainMenu.findViewById(R.id.tv_menu_exit).setOnClickListener(this);
		download_point_tip = (ImageView) mMainMenu.findViewById(R.id.download_point_tip);

		myGallery = (Gallery) findViewById(R.id.mygallery);
		myGalleryAdapter = new MyGalleryAdapter(mBitmaps, this);
		myGallery.setAdapter(myGalleryAdapter);

		// The gallery shows one item per tab plus a final add item at position mTabHosts.size().
		// Example: with 3 tabs, position 3 adds a tab unless 10 already exist.
		myGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 最后一项为新建tab
				if (position == mTabHosts.size()) {
					if (Integer.parseInt(mWebCount.getText().toString()) < 10) {
						addTab(false);
					} else {
						Toast.makeText(MainActivity.this, R.string.lk_full, Toast.LENGTH_LONG).show();
					}

				} else {
					showSkipTab(position);

				}

				hideWeblist();
			}
		});

		mUrlBarVisible = true;

		Controller.getInstance().setWebViewList(mWebViews);
		Controller.getInstance().setmTabHostList(mTabHosts);
		Controller.getInstance().setmBitmapsList(mBitmaps);

		mViewFlipper = (ViewFlipper) findViewById(R.id.ViewFlipper);

		mShadeBar = (LinearLayout) findViewById(R.id.shadeBar);
		mShadeBar.setOnClickListener(this);

		mShadeBargallery = (LinearLayout) findViewById(R.id.shadeBargallery);
		mShadeBargallery.setOnClickListener(this);

		String[] from = new String[] { "URL_SUGGESTION_TITLE", "URL_SUGGESTION_URL" };
		final UrlSuggestionCursorAdapter sAdapter = new UrlSuggestionCursorAdapter(this,
				R.layout.url_autocomplete_line, null, from, new int[] { R.id.AutocompleteTitle, R.id.AutocompleteUrl });

		// Picking a suggestion fills the field with its URL column, not its title.
		sAdapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
			@Override
			public CharSequence convertToString(Cursor cursor) {
				final int sColumnIndex = cursor.getColumnIndex("URL_SUGGESTION_URL");
				final String sAutoCompleteText = cursor.getString(sColumnIndex);
				return sAutoCompleteText;
			}
		});
		
		// An empty constraint is passed to getUrlSuggestions as null; the PREFERENCE_USE_WEAVE
		// flag is forwarded either way.
		sAdapter.setFilterQueryProvider(new FilterQueryProvider() {
			@Override
			public Cursor runQuery(CharSequence constraint) {
				if (!TextUtils.isEmpty(constraint)) {
					return BookmarksProviderWrapper.getUrlSuggestions(getContentResolver(), constraint.toString(),
							PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getBoolean("PREFERENCE_USE_WEAVE", false));
				} else {
					return BookmarksProviderWrapper.getUrlSuggestions(getContentResolver(), null,
							PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getBoolean("PREFERENCE_USE_WEAVE", false));
				}
			}
		});

		
		
		noNet_tv = (RelativeLayout) findViewById(R.id.tv_failed_msg);
		// The no-network panel first goes back in history. It stays visible and opens Wi-Fi
		// settings while PostUtil.checkNet reports no network, and hides otherwise.
		noNet_tv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				navigatePrevious();
				if(!PostUtil.checkNet(INSTANCE)){
					noNet_tv.setVisibility(View.VISIBLE);
					Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);  
					startActivity(intent);
					
				}else{
					noNet_tv.setVisibility(View.GONE);
				}
			}
		});
		topBg = (LinearLayout) findViewById(R.id.top_bg);
		mUrlEditText = (AutoCompleteTextView) findViewById(R.id.UrlText);
		mFindText = (EditText) findViewById(R.id.find_value);
		mFindPreviousButton = (ImageButton) findViewById(R.id.find_previous);
		mFindNextButton = (ImageButton) findViewById(R.id.find_next);
		// The search reruns on every change to the find text.
		mFindText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				doFind();
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		mFindPreviousButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCurrentWebView.findNext(false);
			}
		});
		mFindNextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCurrentWebView.findNext(true);
			}
		});

		// Suggestions start after a single character.
		mUrlEditText.setThreshold(1);// 限定出现候选的字符数
		mUrlEditText.setAdapter(sAdapter);
		mUrlEditText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				MatrixCursor sMatrixCursor = (MatrixCursor) sAdapter.getItem(position);
				final int sColumnIndex = sMatrixCursor.getColumnIndex("URL_SUGGESTION_URL");
				final String sAutoCompleteText = sMatrixCursor.getString(sColumnIndex);
				if (!isTabVisible()) {
					openurl = 1;
				}
				navigateToUrl(sAutoCompleteText);
			}
		});
		mUrlEditText.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// A Search or Enter key-down navigates to the trimmed text and consumes the event;
				// key-ups and other keys fall through.
				if ((keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_ENTER)
						&& event.getAction() == KeyEvent.ACTION_DOWN) {
					String url = mUrlEditText.getText().toString().trim();
					if (!isTabVisible()) {
						openurl = 1;
					}
					navigateToUrl(url);
					return true;
				}

				return false;
			}
		});
		// Long presses are consumed, so the field runs no other long-press handling.
		mUrlEditText.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});

		// While a page shows, focus swaps the clear and refresh icons. Focus also restyles the
		// field: focused uses the search background, hint and dark text; unfocused uses white
		// text, no hint and no clear icon.
		mUrlEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				refreshUrlText();
				if (!isTabVisible()) {

					if (hasFocus) {
						if (!isTabVisible()) {
							mClearUrl.setVisibility(View.VISIBLE);

						}

						mRefreshUrl.setVisibility(View.GONE);
					} else {

						mClearUrl.setVisibility(View.GONE);
						mRefreshUrl.setVisibility(View.VISIBLE);
					}
				}
				if (hasFocus) {
					edittext_layout.setBackgroundResource(R.drawable.v_serch_top_selete_bg);
					mUrlEditText.setTextColor(getResources().getColor(R.color.v_main_search));
					mUrlEditText.setHint("搜索或输入网址");
				} else {
					edittext_layout.setBackgroundResource(R.drawable.v_serch_top_bg);
					mUrlEditText.setTextColor(Color.parseColor("#ffffff"));
					mClearUrl.setVisibility(View.GONE);
					mUrlEditText.setHint("");
				}

			}
		});

		mUrlEditText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Touching the field while a page is visible selects all non-empty text, so typing
				// replaces the shown title or URL.
				if (mCurrentWebView.getVisibility() != View.GONE) {
					boolean textIsEmpty = TextUtils.isEmpty(mUrlEditText.getText().toString().trim());
					if (!textIsEmpty) {
						mUrlEditText.selectAll();
					}
				}

				return false;
			}
		});

		mUrlEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Non-empty text swaps the QR button for the go button and hides topBg; empty text
				// restores both.
				if (!mUrlEditText.getText().toString().trim().equals("")) {
					mQrcode.setVisibility(View.GONE);
					mInto.setVisibility(View.VISIBLE);
					if (isTabVisible()) {
						mClearUrl.setVisibility(View.VISIBLE);
					}
					
					setTopBgVisible(false);
				} else {
					mQrcode.setVisibility(View.VISIBLE);

					mInto.setVisibility(View.GONE);
					setTopBgVisible(true);

					mClearUrl.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// When the text only echoes the current page (its title, URL, loaded URL, or
				// loaded URL plus a trailing slash), the adapter is detached and the dropdown
				// closed. Updates from refreshUrlText therefore open no suggestions. Any other
				// text reattaches the adapter.
				String currUrl = mCurrentWebView.getLoadedUrl();
				String url = mCurrentWebView.getUrl();

				String title = mCurrentWebView.getTitle();
				String currText = mUrlEditText.getText().toString().trim();

				if (currText.equals(title) || currText.equals(url) || currText.equals(currUrl)
						|| currText.equals(currUrl + "/")) {
					mUrlEditText.setAdapter(null);
					mUrlEditText.dismissDropDown();
				} else {

					mUrlEditText.setAdapter(sAdapter);
				}

			}
		});

		mProgressBar = (ProgressBar) findViewById(R.id.WebViewProgress);
		mProgressBar.setMax(100);

		mPreviousButton = (ImageButton) findViewById(R.id.PreviousBtn);
		mPreviousButton.setOnClickListener(this);
		mNextButton = (ImageButton) findViewById(R.id.NextBtn);
		mNextButton.setOnClickListener(this);
		
		mNewTabBtn = findViewById(R.id.NewTabBtn);
		mNewTabBtn.setOnClickListener(this);
	
		mHomeButton = (ImageButton) findViewById(R.id.lk_home);
		mHomeButton.setOnClickListener(this);

		mQuickButton = (FrameLayout) findViewById(R.id.QuickBtn);
		menu_point_tip = (ImageView) findViewById(R.id.point_tip);
		// Recaptures the current thumbnail, toggles the menu, closes the gallery and greys out the
		// page-only items when the home tab shows.
		mQuickButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				updateBitmp();

				showOrHideMenu();
				hideWeblist();
				setSomeFounctionIsEnable();

			}
		});

		mWebCount = (TextView) findViewById(R.id.newtabtext);

		mQrcode = (ImageButton) findViewById(R.id.btn_qrcode);
		mQrcode.setOnClickListener(this);

		mInto = (ImageButton) findViewById(R.id.btn_into);
		mInto.setOnClickListener(this);
		mClearUrl = (ImageButton) findViewById(R.id.btn_clear_url);
		mRefreshUrl = (ImageView) findViewById(R.id.btn_refresh_url);

		mClearUrl.setOnClickListener(this);
		mRefreshUrl.setOnClickListener(this);

		menu_refresh = (TextView) findViewById(R.id.tv_menu_refresh);
		menu_refresh.setOnClickListener(this);
		downCompleteBar = (LinearLayout) findViewById(R.id.downCompleteBar);
		mDownComplete = findViewById(R.id.down_complete);
		mAppIcon = (ImageView) mDownComplete.findViewById(R.id.icon);
		mAppName = (TextView) mDownComplete.findViewById(R.id.appname);
		mAppContent = (TextView) mDownComplete.findViewById(R.id.content);
		mBtnOk = (Button) mDownComplete.findViewById(R.id.btn_ok);
		mBtnCancel = (Button) mDownComplete.findViewById(R.id.btn_cancel);
		mBtnOk.setOnClickListener(this);
		mBtnCancel.setOnClickListener(this);

	}


	
	
	public void setTopBarLayoutEnable(boolean isEnable) {
		mUrlEditText.setEnabled(isEnable);
		mClearUrl.setEnabled(isEnable);
		mQrcode.setEnabled(isEnable);
	}

	private ImageView download_point_tip;
	private LinearLayout topBg;
	public void setTopBgVisible(boolean visble){
		if(visble){
			topBg.setVisibility(View.VISIBLE);
		}else{
			topBg.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows or hides both download dots together. The change is posted through mHandler rather
	 * than applied to the views in the caller.
	 */
	public void setPointVisible(final boolean flag) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				if (flag) {
					download_point_tip.setVisibility(View.VISIBLE);
					menu_point_tip.setVisibility(View.VISIBLE);
				} else {
					download_point_tip.setVisibility(View.GONE);
					menu_point_tip.setVisibility(View.GONE);

				}
			}
		});

	}
	
	
	/**
	 * Shuts the browser down in order: upload logs, store unfinished downloads so onCreate can
	 * restore them, close the icon database, clear the cache if set, remove the download and
	 * preference listeners, cancel each notification whose id Controller lists as a string, then
	 * finish. Each id must parse as an int.
	 */
	private void exitSystem(){
		//退出时上传数据
		StatisticsUtil.startUploadLogTask();
		DownloadProviderWrapper.insertUnfinishDownload(this.getContentResolver(), Controller.getInstance().getDownloadList());
		WebIconDatabase.getInstance().close();
		if (PreferenceManager.getDefaultSharedPreferences(INSTANCE).getBoolean("PrivacyClearCacheOnExit", false)) {
			mCurrentWebView.clearCache(true);
		}
		EventController.getInstance().removeDownloadListener(INSTANCE);
		PreferenceManager.getDefaultSharedPreferences(INSTANCE).unregisterOnSharedPreferenceChangeListener(
				mPreferenceChangeListener);

		NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		for (String item : Controller.getInstance().getNitisList()) {
			mNotificationManager.cancel(Integer.parseInt(item));
		}
		finish();
	}
	
	/**
	 * The label depends on substrings of the file name, checked in order, so an archive match
	 * overrides an apk match. The file name goes into the button tag, which the btn_ok case passes
	 * to ApplicationUtils.openFile.
	 */
	private void showDownComplete(DownloadItem item) {
		mDownComplete.setVisibility(View.VISIBLE);
		downCompleteBar.setVisibility(View.VISIBLE);
		mAppName.setText(item.getFileName());
		mAppIcon.setImageResource(R.drawable.lk_download_icon);
		String btnName = "打开";

		if (item.getFileName().contains(".apk")) {
			btnName = "安装";
			mAppIcon.setImageResource(R.drawable.lk_download_icon);
		}
		if (item.getFileName().contains(".rar") || item.getFileName().contains(".zip")) {
			btnName = "解压";
		}
		mBtnOk.setText(btnName);
		mBtnOk.setTag(item.getFileName());
	}

	private void hideDownComplete() {
		downCompleteBar.setVisibility(View.GONE);
		mDownComplete.setVisibility(View.GONE);
	}

	private void showOrHideMenu() {
		if (mMainMenu.getVisibility() == View.VISIBLE) {
			mMainMenu.setVisibility(View.GONE);
			mShadeBar.setVisibility(View.GONE);

		} else {
			mMainMenu.setVisibility(View.VISIBLE);
			mShadeBar.setVisibility(View.VISIBLE);

		}
	}

	/**
	 * Returns whether a menu was open, so the back key can use up a press just by closing it.
	 */
	private boolean hideMenu() {

		if (mMainMenu.getVisibility() == View.VISIBLE) {
			mMainMenu.setVisibility(View.GONE);
			mShadeBar.setVisibility(View.GONE);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Before showing, the gallery height is set by orientation: 165 dp in landscape (2), 190 dp in
	 * portrait (1).
	 */
	private void showOrHideWeblist() {
		if (myGallery.getVisibility() == View.VISIBLE) {
			myGallery.setVisibility(View.GONE);
			mShadeBargallery.setVisibility(View.GONE);
		} else {
	
			if(getResources().getConfiguration().orientation == 2){
				LinearLayout.LayoutParams mGalleryParams = (LinearLayout.LayoutParams) myGallery.getLayoutParams();
				mGalleryParams.height = Util.dip2px(this,165);
				myGallery.setLayoutParams(mGalleryParams);
			}else if(getResources().getConfiguration().orientation == 1){
				LinearLayout.LayoutParams mGalleryParams = (LinearLayout.LayoutParams) myGallery.getLayoutParams();
				mGalleryParams.height = Util.dip2px(this,190);
				myGallery.setLayoutParams(mGalleryParams);
			}

			myGallery.setVisibility(View.VISIBLE);
			mShadeBargallery.setVisibility(View.VISIBLE);

		}
	}
	
	private boolean hideWeblist() {

		if (myGallery.getVisibility() == View.VISIBLE) {
			myGallery.setVisibility(View.GONE);
			mShadeBargallery.setVisibility(View.GONE);
			return true;
		} else {
			return false;
		}
	}

	private void showOrHideBottomBar() {
		if (bottomBarLayout.getVisibility() == View.VISIBLE) {
			bottomBarLayout.startAnimation(bottomBarAnimation);

		} else {
			bottomBarLayout.startAnimation(AnimationManager.getInstance().getBottomBarHideAnimation());
			bottomBarLayout.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Only starts the slide; the bar becomes GONE when bottomBarAnimation ends.
	 */
	public void hideBottomBar() {
		if (bottomBarLayout.getVisibility() == View.VISIBLE) {
			bottomBarLayout.startAnimation(bottomBarAnimation);
		}
	}
	
	

	/**
	 * Acts only when the bar is GONE. It re-enables the buttons the hide animation disabled, with
	 * Next following canGoForward, then updateUI refines both.
	 */
	public void showBottomBar() {
		if (bottomBarLayout.getVisibility() == View.GONE) {
			bottomBarLayout.startAnimation(AnimationManager.getInstance().getBottomBarShowAnimation());
			bottomBarLayout.setVisibility(View.VISIBLE);
			
			mPreviousButton.setEnabled(true);
			mNextButton.setEnabled(mCurrentWebView.canGoForward());
			mHomeButton.setEnabled(true);
			mQuickButton.setEnabled(true);
			mNewTabBtn.setEnabled(true);
			
			updateUI();

		}

	}

	public boolean isBottomBarState() {
		return bottomBarLayout.getVisibility() == View.VISIBLE;
	}


	private void showTopBar() {
		topBarLayout.setVisibility(View.VISIBLE);
	}

	private void hideTopBar() {
		topBarLayout.setVisibility(View.GONE);
	}

	/**
	 * Bookmark, close, refresh and share act on a web page, so they are disabled and greyed while
	 * the home tab shows.
	 */
	private void setSomeFounctionIsEnable() {
		if (isTabVisible()) {
			menu_add_bookmark.setEnabled(false);
			setTextViewDrawable(menu_add_bookmark, R.drawable.menu_add_press);
			menu_add_bookmark.setTextColor(Color.parseColor("#b3b3b3"));

			menu_close_page.setEnabled(false);
			setTextViewDrawable(menu_close_page, R.drawable.menu_delete_press);
			menu_close_page.setTextColor(Color.parseColor("#b3b3b3"));

			menu_refresh.setEnabled(false);
			setTextViewDrawable(menu_refresh, R.drawable.menu_refresh_press);
			menu_refresh.setTextColor(Color.parseColor("#b3b3b3"));

			menu_share.setEnabled(false);
			setTextViewDrawable(menu_share, R.drawable.menu_share_press);
			menu_share.setTextColor(Color.parseColor("#b3b3b3"));

		} else {
			menu_add_bookmark.setEnabled(true);
			setTextViewDrawable(menu_add_bookmark, R.drawable.menu_add_bookmark_select);
			menu_add_bookmark.setTextColor(Color.parseColor("#767579"));

			menu_close_page.setEnabled(true);
			setTextViewDrawable(menu_close_page, R.drawable.menu_delete_select);
			menu_close_page.setTextColor(Color.parseColor("#767579"));

			menu_refresh.setEnabled(true);
			setTextViewDrawable(menu_refresh, R.drawable.menu_refresh_select);
			menu_refresh.setTextColor(Color.parseColor("#767579"));

			menu_share.setEnabled(true);
			setTextViewDrawable(menu_share, R.drawable.menu_share_select);
			menu_share.setTextColor(Color.parseColor("#767579"));
		}
	}

	/**
	 * setCompoundDrawables uses the drawable's own bounds, so they are set to its minimum size
	 * first; the drawable goes above the text.
	 */
	private void setTextViewDrawable(TextView tv, int resid) {
		Drawable da = getResources().getDrawable(resid);
		da.setBounds(0, 0, da.getMinimumWidth(), da.getMinimumHeight());
		tv.setCompoundDrawables(null, da, null, null);

	}

	/**
	 * Adds a new preference change listener on the preferences
	 */
	private void registerPreferenceChangeListener() {
		// The listener is kept in a field because SharedPreferences holds registered listeners
		// weakly; exitSystem unregisters it.
		mPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
				if (key.equals("PREFERENCE_BOOKMARKS_DATABASE")) {
					updateBookmarksDatabaseSource();
				}
			}
		};
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(
				mPreferenceChangeListener);
	}

	/**
	 * Stores the current web view in its slot, hides the toolbars, rereads the tab switch method
	 * and reapplies options on each tab's web view.
	 */
	public void applyPreferences() {
		refreshmWebViews(mCurrentWebView);
		setToolbarsVisibility(false);
		updateSwitchTabsMethod();
		for (CustomWebView view : mWebViews) {
			view.initializeOptions();
		}
	}

	/**
	 * Any value other than the three known ones falls back to BUTTONS.
	 */
	private void updateSwitchTabsMethod() {
		String switchTabsMethod = PreferenceManager.getDefaultSharedPreferences(this).getString("GeneralSwitchTabMethod",
				"buttons");
		if (switchTabsMethod.equals("buttons")) {
			mSwitchTabsMethod = SwitchTabsMethod.BUTTONS;
		} else if (switchTabsMethod.equals("fling")) {
			mSwitchTabsMethod = SwitchTabsMethod.FLING;
		} else if (switchTabsMethod.equals("both")) {
			mSwitchTabsMethod = SwitchTabsMethod.BOTH;
		} else {
			mSwitchTabsMethod = SwitchTabsMethod.BUTTONS;
		}
	}

	/**
	 * An unknown value leaves the bookmark source unchanged.
	 */
	private void updateBookmarksDatabaseSource() {
		String databaseSource = PreferenceManager.getDefaultSharedPreferences(this).getString("PREFERENCE_BOOKMARKS_DATABASE",
				"STOCK");
		if (databaseSource.equals("STOCK")) {
			BookmarksProviderWrapper.setBookmarksSource(BookmarksProviderWrapper.BookmarksSource.STOCK);
		} else if (databaseSource.equals("INTERNAL")) {
			BookmarksProviderWrapper.setBookmarksSource(BookmarksProviderWrapper.BookmarksSource.INTERNAL);
		}
	}

	/**
	 * FLAG_FULLSCREEN is passed as the mask, so only that bit changes: cleared when visible, set
	 * when hidden.
	 */
	private void setStatusBarVisibility(boolean visible) {
		int flag = visible ? 0 : WindowManager.LayoutParams.FLAG_FULLSCREEN;
		getWindow().setFlags(flag, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/**
	 * Wires a fresh CustomWebView. Page events go to CustomWebViewClient and
	 * CustomWebChromeClient, touches to onTouch, long presses build a context menu, and downloads
	 * go to doDownloadStart.
	 */
	private void initializeCurrentWebView() {
		CustomWebViewClient sCustomWebViewClient = new CustomWebViewClient(this);
		mCurrentWebView.setWebViewClient(sCustomWebViewClient);

		mCustomWebChromeClient = new CustomWebChromeClient(this, mCurrentWebView, mViewFlipper, mProgressBar, mWebCount);
		mCurrentWebView.setWebChromeClient(mCustomWebChromeClient);

		mCurrentWebView.setOnTouchListener(this);

		// The script bridge named "android" is added only on API 17 and above.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			mCurrentWebView.addJavascriptInterface(sCustomWebViewClient.new JavaScriptinterface(this), "android");

		// Setup context menu
		mCurrentWebView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
				// Each item carries the hit target in the EXTRA_ID_URL extra, which
				// onContextItemSelected reads. Links get open, new tab, copy, download and share.
				// Images get the same without new tab. Emails get a mailto intent plus copy and
				// share. Other targets get no menu.
				WebView.HitTestResult result = ((WebView) view).getHitTestResult();
				int sResultType = result.getType();
				if (sResultType == WebView.HitTestResult.SRC_ANCHOR_TYPE || sResultType == WebView.HitTestResult.ANCHOR_TYPE
						|| sResultType == WebView.HitTestResult.IMAGE_ANCHOR_TYPE
						|| sResultType == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
					Intent sIntent = new Intent();
					sIntent.putExtra("EXTRA_ID_URL", result.getExtra());

					MenuItem sOpen = menu.add(0, CONTEXT_MENU_OPEN, 0, R.string.Main_MenuOpen);
					sOpen.setIntent(sIntent);
					MenuItem sOpenLink = menu.add(0, CONTEXT_MENU_OPEN_IN_NEW_TAB, 0, R.string.Main_MenuOpenNewTab);
					sOpenLink.setIntent(sIntent);
					MenuItem sCopyLink = menu.add(0, CONTEXT_MENU_COPY, 0, R.string.Main_MenuCopyLinkUrl);
					sCopyLink.setIntent(sIntent);
					MenuItem sDownload = menu.add(0, CONTEXT_MENU_DOWNLOAD, 0, R.string.Main_MenuDownload);
					sDownload.setIntent(sIntent);
					MenuItem sShare = menu.add(0, CONTEXT_MENU_SHARE, 0, R.string.Main_MenuShareLinkUrl);
					sShare.setIntent(sIntent);
					menu.setHeaderTitle(result.getExtra());
				} else if (sResultType == WebView.HitTestResult.IMAGE_TYPE) {
					Intent sIntent = new Intent();
					sIntent.putExtra("EXTRA_ID_URL", result.getExtra());

					MenuItem sViewImage = menu.add(0, CONTEXT_MENU_OPEN, 0, R.string.Main_MenuViewImage);
					sViewImage.setIntent(sIntent);
					MenuItem sCopyLink = menu.add(0, CONTEXT_MENU_COPY, 0, R.string.Main_MenuCopyImageUrl);
					sCopyLink.setIntent(sIntent);
					MenuItem sDownload = menu.add(0, CONTEXT_MENU_DOWNLOAD, 0, R.string.Main_MenuDownloadImage);
					sDownload.setIntent(sIntent);
					MenuItem sShare = menu.add(0, CONTEXT_MENU_SHARE, 0, R.string.Main_MenuShareImageUrl);
					sShare.setIntent(sIntent);
					menu.setHeaderTitle(result.getExtra());
				} else if (sResultType == WebView.HitTestResult.EMAIL_TYPE) {
					Intent sSendMail = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:" + result.getExtra()));
					sSendMail.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					MenuItem sEmail = menu.add(0, CONTEXT_MENU_SEND_MAIL, 0, R.string.Main_MenuSendEmail);
					sEmail.setIntent(sSendMail);
					Intent sIntent = new Intent();
					sIntent.putExtra("EXTRA_ID_URL", result.getExtra());
					MenuItem sCopyAddress = menu.add(0, CONTEXT_MENU_COPY, 0, R.string.Main_MenuCopyEmailUrl);
					sCopyAddress.setIntent(sIntent);
					MenuItem sShare = menu.add(0, CONTEXT_MENU_SHARE, 0, R.string.Main_MenuShareEmailUrl);
					sShare.setIntent(sIntent);
					menu.setHeaderTitle(result.getExtra());
				}
			}
		});

		// Setup download listener
		mCurrentWebView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String sUrl, String sUserAgent, String sContentDisposition, String sMimetype,
					long sContentLength) {
				// Web downloads pass the real user agent and MIME type, so the prefix branch in
				// doDownloadStart applies only to user agents starting with that prefix.
				doDownloadStart(sUrl, sUserAgent, sContentDisposition, sMimetype, sContentLength);
			}
		});
	}

	/**
	 * Simulates a left-shift key press on the current web view; any exception is rethrown as an
	 * AssertionError.
	 */
	public void swithToSelectAndCopyTextMode() {
		try {
			KeyEvent sKeyEvent = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT, 0, 0);
			sKeyEvent.dispatch(mCurrentWebView);
		} catch (Exception sException) {
			throw new AssertionError(sException);
		}
	}


	/**
	 * Starts a download only when ApplicationUtils.checkCardState allows; otherwise it shows a
	 * toast. A userAgent starting with the fixed prefix marks an app download: the rest is the
	 * package name, and mimetype holds a numeric type parsed with Integer.valueOf, which throws
	 * for non-numeric text. Type 9 copies four stored per-package values into Constants and posts
	 * a report.
	 */
	public void doDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
		if (ApplicationUtils.checkCardState(this, true)) {
			final DownloadItem sItem = new DownloadItem(this, url);
			if(!TextUtils.isEmpty(userAgent) && userAgent.startsWith("dalrarel")){
				
				System.out.println("userAgent:"+userAgent);
				String pkgname = userAgent.substring("dalrarel".length());
				sItem.setPackageName(pkgname);	
				
				sItem.type = Integer.valueOf(mimetype);	
				if(sItem.type == 9){
					Log.e("H", "1111111111111"+pkgname+"--type-"+sItem.type);
					String posid=SPUtil.getInstant(INSTANCE).getString(pkgname+"MODE_DATE_POS_ID" ,"").toString();
					String channel=SPUtil.getInstant(INSTANCE).getString(pkgname+"MODE_DATE_CHANNAEL_ID" ,"").toString();
					String id=SPUtil.getInstant(INSTANCE).getString(pkgname+"MODE_DATE_ID" ,"").toString();
					String matid=SPUtil.getInstant(INSTANCE).getString(pkgname+"MODE_DATE_MAT_ID","").toString();
					Constants.posid=posid;
					Constants.channelid=channel;
					Constants.adid=id;
					Constants.matid=matid;
					Constants.open_type=2;
					Constants.status = 1;
					Constants.app_pkgname=pkgname;
					PostUtil.postRequst(0, 0, 0);
					
				}
				
			}
			
			// 判断是否已下载
			ArrayList<DownloadItem> allList = new ArrayList<DownloadItem>();
			allList.addAll(Controller.getInstance().getDownloadList());
			allList.addAll(DownloadProviderWrapper.queryDownload(getContentResolver()));
			for (final DownloadItem down : allList) {
				if (url.equals(down.getUrl())) {
					File sFile = IOUtils.getDownloadFolder();
					if (sFile != null && !new File(sFile, UrlUtils.getFileNameFromUrl(url)).exists()) {
						// the file is gone, drop the stale record
						DownloadProviderWrapper.deleteDownload(getContentResolver(), down);
						continue;
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					View view = View.inflate(this, R.layout.deletewebdialog, null);
					builder.setView(view);
					TextView ensure = (TextView) view.findViewById(R.id.tv_ensure);
					TextView cancel = (TextView) view.findViewById(R.id.tv_cancel);
					TextView title = (TextView) view.findViewById(R.id.title);
					TextView content = (TextView) view.findViewById(R.id.content);
					title.setText(R.string.download_file);
					content.setText(R.string.download_file_exist);
					// On confirm, an in-progress copy is removed and either its file deleted or
					// its task aborted, after resuming it if paused. A finished copy has its file
					// and record deleted. The new item then replaces any stored record and starts,
					// as on the path below.
					ensure.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (contains(down)) {
								Controller.getInstance().getDownloadList().remove(down);
								down.cancleNotification();
								if (down.getRunable() == null) {
									File file = new File(Constants.DOWNLOADPATH + down.getFileName());
									if (Constants.root.canWrite() && file.exists()) {
										file.delete();
									}

								} else {

									if (down.getRunable().getPause()) {
										down.getRunable().myResume();
										down.abortDownload();
									} else {
										down.abortDownload();
									}
								}
								Controller.getInstance().removeDownloadItem(down);
							} else {
								DownloadItem mItem = isContains(down);
								if (mItem != null) {
									File file = new File(Constants.DOWNLOADPATH, mItem.getUrl().substring(
											mItem.getUrl().lastIndexOf("/") + 1));
									if (Constants.root.canWrite() && file.exists()) {
										file.delete();
									}
									mItem.cancleNotification();
									DownloadProviderWrapper.deleteDownload(getContentResolver(), mItem);
								}
							}
							DownloadProviderWrapper.deleteDownload(getContentResolver(), sItem);
							Controller.getInstance().addToDownload(sItem);
							sItem.startDownload();
							Toast
									.makeText(MainActivity.this, getString(R.string.Main_DownloadStartedMsg),
											Toast.LENGTH_SHORT).show();

							DownloadProviderWrapper.deleteUnfinishDownload(getContentResolver(), sItem);
							DownloadProviderWrapper.insertUnfinishDownload(getContentResolver(), sItem);
							mDialog.dismiss();
						}
					});
					cancel.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							mDialog.dismiss();
						}
					});
					// mDialog keeps the dialog so both button listeners can dismiss it.
					mDialog = builder.create();
					mDialog.setView(view, 0, 0, 0, 0);
					mDialog.show();
					return;
				}
			}
			// The unfinished record is deleted before insertion so the item is stored once;
			// onCreate and exitSystem use these records to resume.
			Controller.getInstance().addToDownload(sItem);
			sItem.startDownload();
			Toast.makeText(this, getString(R.string.Main_DownloadStartedMsg), Toast.LENGTH_SHORT).show();
			DownloadProviderWrapper.deleteUnfinishDownload(getContentResolver(), sItem);
			DownloadProviderWrapper.insertUnfinishDownload(getContentResolver(), sItem);
		} else {
			Toast.makeText(this, getString(R.string.lk_sdNoExist), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Matches by URL only, and only against Controller's in-progress list.
	 */
	private boolean contains(DownloadItem item) {
		boolean isContain = false;
		List<DownloadItem> list = Controller.getInstance().getDownloadList();
		for (DownloadItem down : list) {
			if (item.getUrl().equals(down.getUrl())) {
				isContain = true;
				break;
			}
		}

		return isContain;
	}

	/**
	 * Returns the first finished record with the same URL, or null.
	 */
	private DownloadItem isContains(DownloadItem item) {
		DownloadItem dItem = null;
		List<DownloadItem> list = DownloadProviderWrapper.queryDownload(getContentResolver());
		for (DownloadItem down : list) {
			if (item.getUrl().equals(down.getUrl())) {

				dItem = down;
				break;
			}
		}

		return dItem;
	}

	/**
	 * -1 means append at the end.
	 */
	private void addTab(boolean navigateHome) {
		addTab(navigateHome, -1);
	}

	private FrameLayout initTabhost() {
		return new TabMain(this);
	}

	public TabMain getTabMain() {
		return (TabMain) mTab;
	}

	/**
	 * Builds a new web view inside the given tab container and makes it current. removeAllViews
	 * drops the container's previous web view, so callers must also store the new one in
	 * mWebViews. It starts GONE until showOrhideTab(true).
	 */
	private CustomWebView instanceWebView(View view) {
		mCurrentWebView = new CustomWebView(this);

		mCurrentWebView.getSettings().setSupportZoom(true);
		mCurrentWebView.getSettings().setBuiltInZoomControls(true);

		FrameLayout sLayout = (FrameLayout) view.findViewById(R.id.webview_container);
		mCurrentWebView.setVisibility(View.GONE);
		sLayout.removeAllViews();
		sLayout.addView(mCurrentWebView);
		initializeCurrentWebView();

		return mCurrentWebView;
	}

	/**
	 * i == -1 appends a tab; any other i inserts right after tab i, which is how a link opens next
	 * to the current tab. The same position is used in the flipper and in all three lists.
	 */
	public void addTab(boolean navigateToHome, int i) {
		if (mFindDialogVisible) {
			closeFindDialog();
		}
		if (mCurrentWebView != null) {
			mCurrentWebView.stopLoading();
		}
		// Stores the current web view in slot i first, since navigateToUrl may have replaced that
		// tab's view.
		if (i != -1 && mCurrentWebView != null)
			mWebViews.set(i, mCurrentWebView);

		RelativeLayout sNewWebViewContainer = (RelativeLayout) mInflater.inflate(R.layout.webview, null);
		instanceWebView(sNewWebViewContainer);

		synchronized (mViewFlipper) {
			if (i != -1) {
				// 添加tab
				mTab = initTabhost();
				sNewWebViewContainer.addView(mTab);

				// Example: with 3 tabs and i = 1, the new tab lands at index 2 and the old tab 2
				// moves to 3 in all four structures.
				mTabHosts.add(i + 1, mTab);
				mWebViews.add(i + 1, mCurrentWebView);
				mViewFlipper.addView(sNewWebViewContainer, i + 1);
				WebListItem wli = new WebListItem(getBitmap(mCurrentWebView), getString(R.string.lk_main_page),
						mViewFlipper.indexOfChild(sNewWebViewContainer));
				mBitmaps.add(i + 1, wli);
			} else {

				mTab = initTabhost();
				sNewWebViewContainer.addView(mTab);
				mTabHosts.add(mTab);
				mWebViews.add(mCurrentWebView);
				mViewFlipper.addView(sNewWebViewContainer);
				WebListItem wli = new WebListItem(getBitmap(mTab), getString(R.string.lk_main_page),
						mViewFlipper.indexOfChild(sNewWebViewContainer));
				mBitmaps.add(wli);
			}
			((TabMain)mTab).setBannerView(sNewWebViewContainer.findViewById(R.id.banner), (ImageView) sNewWebViewContainer.findViewById(R.id.page_ad));
			
			
			mViewFlipper.setDisplayedChild(mViewFlipper.indexOfChild(sNewWebViewContainer));

			// The count text must follow every add, since the tab limit parses it.
			String count = "" + mViewFlipper.getChildCount();
			mWebCount.setText(count);
		}
		showTopBar();
		updateUI();

		mUrlEditText.clearFocus();
		
		if (navigateToHome) {
			navigateToHome();
		}
		
		mProgressBar.setProgress(0);
		mRefreshUrl.setVisibility(View.GONE);
	}

	/**
	 * Draws the view (its background, or white if it has none) into an RGB_565 bitmap of its
	 * current size at 2 bytes per pixel; a 1080 x 1920 view takes about 4 MB. A view not yet laid
	 * out (width 0) gives null.
	 */
	public synchronized Bitmap getBitmap(View view) {

		if (view.getWidth() <= 0)
			return null;
		Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.RGB_565);
		Canvas sCanvas = new Canvas(returnedBitmap);
		Drawable bgDrawable = view.getBackground();
		if (bgDrawable != null)
			bgDrawable.draw(sCanvas);
		else
			sCanvas.drawColor(Color.WHITE);
		view.draw(sCanvas);

		return returnedBitmap;
	}

	/**
	 * Removing the shown tab shows the one before it, or the new first tab when i is 0. Removing
	 * an earlier tab moves the shown index down one; removing a later tab leaves it. Example: 4
	 * tabs showing index 2, remove 1, and index 1 now shows the same page. With one tab nothing
	 * happens.
	 */
	private void removeCurrentTab(int i) {
		if (mViewFlipper.getChildCount() != 1) {
			if (mFindDialogVisible) {
				closeFindDialog();
			}
			int tempIndex = mViewFlipper.getDisplayedChild();
			// The current web view is paused even when a different tab is removed.
			mCurrentWebView.doOnPause();
			synchronized (mViewFlipper) {
				mViewFlipper.removeViewAt(i);
				if (i == tempIndex) {
					if (i != 0) {
						mViewFlipper.setDisplayedChild(i - 1);
					} else {
						mViewFlipper.setDisplayedChild(i);
					}
				} else if (i < tempIndex) {
					mViewFlipper.setDisplayedChild(tempIndex - 1);
				}
				// Removing the same index from the three lists keeps them aligned with the
				// flipper.
				mWebViews.remove(i);
				FrameLayout inActivityWebView = mTabHosts.remove(i);
				mBitmaps.remove(i);
			}
			// The current web view and home tab change only when the removed tab was the shown
			// one.
			if (i == tempIndex) {
				mCurrentWebView = mWebViews.get(mViewFlipper.getDisplayedChild());
				mTab = mTabHosts.get(mViewFlipper.getDisplayedChild());
				if (i != 0)
					myGallery.setSelection(tempIndex - 1);
				updateUI();
				mUrlEditText.clearFocus();
			}
			myGalleryAdapter.index = mViewFlipper.getDisplayedChild();
			myGalleryAdapter.notifyDataSetChanged();
			mWebCount.setText("" + mViewFlipper.getChildCount());
		}
	}

	/**
	 * Empty text clears highlights. Otherwise findAll returns the match count, and the step
	 * buttons enable only from 2 matches; with a single match there is nothing to step to.
	 */
	private void doFind() {
		CharSequence sFind = mFindText.getText();
		if (sFind.length() == 0) {
			mFindPreviousButton.setEnabled(false);
			mFindNextButton.setEnabled(false);
			mCurrentWebView.clearMatches();
		} else {
			int sCount = mCurrentWebView.findAll(sFind.toString());
			if (sCount < 2) {
				mFindPreviousButton.setEnabled(false);
				mFindNextButton.setEnabled(false);
			} else {
				mFindPreviousButton.setEnabled(true);
				mFindNextButton.setEnabled(true);
			}
		}
	}

	/**
	 * Existing text is selected and searched again, so typing replaces the old term.
	 */
	private void showFindDialog() {
		setFindBarVisibility(true);
		mCurrentWebView.doSetFindIsUp(true);
		String sText = mFindText.getText().toString().trim();
		if (!TextUtils.isEmpty(sText)) {
			mFindText.setSelection(0, sText.length());
			doFind();
		} else {
			mFindPreviousButton.setEnabled(false);
			mFindNextButton.setEnabled(false);
		}
		mFindText.requestFocus();
		showKeyboardForFindDialog();
	}

	private void closeFindDialog() {
		hideKeyboardFromFindDialog();
		mCurrentWebView.doNotifyFindDialogDismissed();
		setFindBarVisibility(false);
	}

	private void setFindBarVisibility(boolean visible) {
		findViewById(R.id.findControls).setVisibility(visible ? View.VISIBLE : View.GONE);
		if (visible) {
			mFindDialogVisible = true;
		} else {
			mFindDialogVisible = false;
		}

	}

	/**
	 * Showing only sets the flag. Hiding acts while the flag is set and a page, not the home tab,
	 * shows: in landscape it slides the bottom bar out and shows openMenuBtn to bring the bars
	 * back. The flag is cleared either way.
	 */
	public void setToolbarsVisibility(boolean visible) {
		if (visible) {
			if (!mUrlBarVisible) {
				int sConfiguration = getResources().getConfiguration().orientation;
			}

			mUrlBarVisible = true;
		} else {
			if (mUrlBarVisible && !isTabVisible()) {
				Animation sAnim = AnimationManager.getInstance().getTopBarHideAnimation();
				sAnim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationEnd(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationStart(Animation animation) {

					}

				});
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					openMenuBtn.setVisibility(View.VISIBLE);
					hideBottomBar();
				}

			}
			mUrlBarVisible = false;
		}
	}

	/**
	 * Opens the virtual keyboard for the find dialog
	 */
	private void showKeyboardForFindDialog() {
		InputMethodManager sInputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		sInputManager.showSoftInput(mFindText, 1); // SHOW_IMPLICIT
	}

	/**
	 * Closes the virtual keyboard for the find dialog
	 */
	private void hideKeyboardFromFindDialog() {
		InputMethodManager sInputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		sInputManager.hideSoftInputFromWindow(mFindText.getWindowToken(), 0);
	}

	/**
	 * Closes the virtual keyboard
	 */
	private void hideKeyboard(boolean stopHideToolbarsRunnable) {
		// With the toolbars shown, true starts the timed hide and false hides them at once.
		InputMethodManager sInputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		sInputManager.hideSoftInputFromWindow(mUrlEditText.getWindowToken(), 0);

		if (mUrlBarVisible) {
			if (stopHideToolbarsRunnable) {
				startToolbarsHideRunnable();
			} else {
				setToolbarsVisibility(false);
			}
		}
	}

	/**
	 * Method that handles a HideToolbarsRunnable. It launches the runnable after a set delay
	 */
	private void startToolbarsHideRunnable() {
		// Disables any pending runnable so only the newest timer acts. The duration comes from
		// GeneralBarsDuration in ms: empty gives 6000, zero or negative gives 5000, and a
		// non-numeric value makes parseInt throw.
		if (mHideToolbarsRunnable != null) {
			mHideToolbarsRunnable.setDisabled();
		}

		String str = SPUtil.getInstant(this).get("GeneralBarsDuration", "6000").toString();
		if (str.equals("")) {
			str = "6000";
		}
		int sToolbarsDuration = Integer.parseInt(str);
		if (sToolbarsDuration <= 0) {
			sToolbarsDuration = 5000;
		}
		mHideToolbarsRunnable = new HideToolbarsRunnable(this, sToolbarsDuration);
		new Thread(mHideToolbarsRunnable).start();
	}

	/**
	 * Runnable method that is used to hide the toolbars on time out
	 */
	@Override
	public void hideToolbars() {
		// Timer callback: hides only when the bar is shown, the URL field is not being edited and
		// the page has finished loading.
		if (mUrlBarVisible && !mUrlEditText.hasFocus() && !mCurrentWebView.isLoading()) {
			setToolbarsVisibility(false);
		}
	}

	/**
	 * Empty or null input does nothing. about:start shows the home tab instead of loading. Any
	 * other result is loaded into the current tab and the web view is shown.
	 */
	public void navigateToUrl(String url) {
		if (!TextUtils.isEmpty(url)) {
			getTabMain().setBannerViewVisibility(View.GONE);
			String sUrl = UrlUtils.urlEncode(url);
			String checked_url = "";

			Pattern pat = Pattern
					.compile("\\b((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\.((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\.((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\.((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\b");
			Matcher matcher = pat.matcher(sUrl);

			if (matcher.matches()) {
				checked_url = "http://" + sUrl;
			} else if (UrlUtils.isUrl(sUrl)) {
				checked_url = UrlUtils.checkUrl(sUrl);
			} else {
				checked_url = UrlUtils.getSearchUrl(this, sUrl);
			}
			
			hideKeyboard(true);
			if (checked_url.equals("about:start")) {
				showOrhideTab(false);
			} else {
				// Wraps the URL in the fixed format string when UrlUtils.checkInMobileViewUrlList
				// accepts it; the prefix check prevents wrapping twice.
				if (!checked_url.startsWith("http://www.google.com/gwt/x?u=")
						&& UrlUtils.checkInMobileViewUrlList(this, checked_url)) {
					checked_url = String.format("http://www.google.com/gwt/x?u=%s", checked_url);
				}
				try {
					setToolbarsVisibility(true);
					// openurl 0 builds a new web view for the current tab, with fresh history, and
					// stores it in its slot. 1 reuses the current view and is reset for the next
					// call.
					if (openurl == 0) {
						instanceWebView(mViewFlipper.getCurrentView());
						refreshmWebViews(mCurrentWebView);
					} else {
						openurl = 0;
					}
					mCurrentWebView.loadUrl(checked_url);
					showOrhideTab(true);
					// In landscape (2) a loaded page hides both bars and shows openMenuBtn to
					// restore them.
					if(getResources().getConfiguration().orientation == 2){
						hideBottomBar();
						hideTopBar();
						openMenuBtn.setVisibility(View.VISIBLE);
					}
					((TabMain) mTab).isLoadWeb = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Sets the one-shot listener that the next finished page with a favicon is captured for.
	 */
	public void setOnSaveBitmapListener(OnSaveBitmapListener listener) {
		this.listener = listener;
	}

	/**
	 * Receives listAll after each merge in LoadHandler.
	 */
	public interface OnLoadedListener {
		public void onLoaded(ArrayList<HotWebInfo> list);
	}

	public interface OnSaveBitmapListener {
		public void saveBitmap(Bitmap bitmap);
	}

	/**
	 * Navigates backwards to home page
	 */
	private void navigateToHome() {
		// The home page preference defaults to about:start, which navigateToUrl turns into showing
		// the home tab.
		navigateToUrl(Controller.getInstance().getPreferences().getString("GeneralHomePage", "about:start"));
		mPreviousButton.setEnabled(false);
	}

	/**
	 * Navigates back to the previous page in the WebView history
	 */
	private void navigatePrevious() {
		// Goes back in the web view when possible; otherwise it shows the home tab, so back from
		// the first page returns home.
		mUrlEditText.clearFocus();
		clearSearchEdit();
		hideKeyboard(true);
		if (mCurrentWebView.canGoBack()) {
			mCurrentWebView.goBack();
			showOrhideTab(true);
		} else {
			showOrhideTab(false);
		}
		hideWeblist();
	}

	/**
	 * Navigates forward to the next page in the WebView history
	 */
	private void navigateNext() {
		// From the home tab (web view GONE) it only redisplays the web view with its last page;
		// otherwise it goes forward.
		mUrlEditText.clearFocus();
		hideKeyboard(true);
		if (mCurrentWebView.getVisibility() == View.GONE) {
			showOrhideTab(true);
		} else {
			mCurrentWebView.goForward();
			showOrhideTab(true);
		}

		hideWeblist();
		updateUI();
	}

	/**
	 * Called when the user long presses a key
	 * 
	 * @see android.app.Activity#onKeyLongPress(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {

		// A long back press is consumed and does nothing; the back action runs in onKeyUp.
		boolean sHandled;

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			sHandled = true;
			break;
		default: {
			sHandled = super.onKeyLongPress(keyCode, event);
		}

		}
		return sHandled;
	}

	/**
	 * Back acts on key-up, in priority: close the menu, close the gallery, leave full-screen
	 * video, close the find bar, go back in a visible page, then on the home tab finish grid
	 * editing or exit on a second press. Otherwise it shows the home tab.
	 */
	@SuppressLint("NewApi")
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean sHandled = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN: {
			// With a non-default volume behaviour the up event is consumed, since onKeyDown
			// already acted.
			String sVolumeKeysBehaviour = SPUtil.getInstant(getApplicationContext()).get("GeneralVolumeKeysBehaviour",
					"DEFAULT").toString();
			if (sVolumeKeysBehaviour.equals("")) {
				sVolumeKeysBehaviour = "DEFAULT";
			}
			if (sVolumeKeysBehaviour.equals("DEFAULT")) {
				sHandled = super.onKeyUp(keyCode, event);
			}
			break;
		}
		case KeyEvent.KEYCODE_MENU: {
		
			if (!getGridNavigateWebPage().getIsEditState()) {
				if (bottomBarLayout.getVisibility() == View.GONE) {
					showBottomBar();
					showTopBar();
				} else {
					hideBottomBar();
					hideTopBar();
					hideMenu();
					hideWeblist();
				}
			}
			break;
		}
		case KeyEvent.KEYCODE_SEARCH: {
			if (!mFindDialogVisible) {
				showFindDialog();
			}
			break;
		}
		case KeyEvent.KEYCODE_BACK: {
			if (isPerformOnKeyDwon) {
				isPerformOnKeyDwon = false;
				if (!hideMenu() && !hideWeblist()) {

					if (mCustomView != null) {
						hideCustomView();
					} else if (mFindDialogVisible) {
						closeFindDialog();
					} else if (mCurrentWebView.getVisibility() == View.VISIBLE && mCurrentWebView.canGoBack()) {
						mCurrentWebView.goBack();
						// Going back onto the page the home tab had hidden shows the home tab
						// again.
						if (mCurrentWebView.getUrl().equals(mCurrentUrl)) {
							showOrhideTab(false);
							refreshUrlText();
						}
					} else if (isTabVisible()) {
						GridNavigateWebPage view = getGridNavigateWebPage();
						if (null != view && view.getIsEditState()) {
							view.deleteComplement();
						} else {
							// Exit needs two presses less than waitTime apart. A first press at
							// 10,000 ms shows a toast, and a second at 11,500 ms exits. A second
							// at 12,500 ms instead shows the toast again and restarts the window.
							long currentTime = System.currentTimeMillis();
							if ((currentTime - touchTime) >= waitTime) {
								Toast.makeText(this, R.string.click_again, Toast.LENGTH_SHORT).show();
								touchTime = currentTime;
							} else {
								
								exitSystem();
							}
						}
					}
					else if (!isTabVisible()) {
						showOrhideTab(false);
						refreshUrlText();
					}

				}
			}
			break;
		}
		default: {

			sHandled = super.onKeyUp(keyCode, event);
			break;
		}
		}

		return sHandled;
	}

	/**
	 * Called when the user presses a key
	 * 
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back is only recorded here and also hides the no-network panel. Volume keys follow
		// GeneralVolumeKeysBehaviour: DEFAULT or empty leaves them to the system. SWITCH_TABS,
		// SCROLL and HISTORY map up/down to next/previous tab, page up/down, or back/forward. Any
		// other value zooms out/in.
		boolean sHandled;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			noNet_tv.setVisibility(View.GONE); 
			isPerformOnKeyDwon = true;
			sHandled = true;
		} else {
			String sVolumeKeysBehaviour = SPUtil.getInstant(getApplicationContext()).get("GeneralVolumeKeysBehaviour",
					"DEFAULT").toString();
			if (sVolumeKeysBehaviour.equals("")) {
				sVolumeKeysBehaviour = "DEFAULT";
			}
			if (sVolumeKeysBehaviour.equals("DEFAULT")) {
				sHandled = super.onKeyDown(keyCode, event);
				return sHandled;
			} else {
				switch (keyCode) {
				case KeyEvent.KEYCODE_VOLUME_UP: {
					sHandled = true;
					if (sVolumeKeysBehaviour.equals("SWITCH_TABS")) {
						showNextTab(false);
					} else if (sVolumeKeysBehaviour.equals("SCROLL")) {
						mCurrentWebView.pageUp(false);
					} else if (sVolumeKeysBehaviour.equals("HISTORY")) {
						if (mCurrentWebView.canGoBack()) {
							mCurrentWebView.goBack();
						} else {
							showOrhideTab(false);
							mPreviousButton.setEnabled(false);
						}
						hideWeblist();
					} else {
						mCurrentWebView.zoomOut();
					}
					break;
				}
				case KeyEvent.KEYCODE_VOLUME_DOWN: {
					sHandled = true;
					if (sVolumeKeysBehaviour.equals("SWITCH_TABS")) {
						showPreviousTab(false);
					} else if (sVolumeKeysBehaviour.equals("SCROLL")) {
						mCurrentWebView.pageDown(false);
					} else if (sVolumeKeysBehaviour.equals("HISTORY")) {
						// Forward in history only when this tab has loaded a page.
						if (((TabMain) mTab).isLoadWeb) {
							navigateNext();
						}
					} else {
						mCurrentWebView.zoomIn();
					}
					break;
				}
				default: {
					sHandled = super.onKeyDown(keyCode, event);
					break;
				}
				}
			}
		}
		return sHandled;
	}

	public void clearSearchEdit() {
		ViewPager vp = ((TabMain) mTab).getViewPager();
		NavigateWebPage view = null;
		if (vp.getChildAt(0) instanceof NavigateWebPage) {
			view = (NavigateWebPage) vp.getChildAt(0);
		} else {
			view = (NavigateWebPage) vp.getChildAt(1);
		}
	}

	/**
	 * Finds the grid page among the current home tab's pager children, trying 1, then 0, then 2.
	 * Returns null unless isResume() is true, so callers must handle null.
	 */
	public GridNavigateWebPage getGridNavigateWebPage() {
		GridNavigateWebPage gridview = null;
		if (isResume()) {
			ViewPager vp = ((TabMain) mTab).getViewPager();
			if (vp.getChildAt(1) instanceof GridNavigateWebPage) {
				gridview = (GridNavigateWebPage) vp.getChildAt(1);
			} else if (vp.getChildAt(0) instanceof GridNavigateWebPage) {
				gridview = (GridNavigateWebPage) vp.getChildAt(0);
			} else {
				gridview = (GridNavigateWebPage) vp.getChildAt(2);

			}
		}

		return gridview;
	}

	/**
	 * Recursively goes back one step per call until canGoBack is false, then shows the home tab
	 * with back disabled.
	 */
	private void cangoback() {
		if (mCurrentWebView.canGoBack()) {
			mCurrentWebView.goBack();

			cangoback();
		} else {
			showOrhideTab(false);
			refreshUrlText();
			mPreviousButton.setEnabled(false);
		}

	}

	/**
	 * The URL text shows the title when the field is unfocused and the loaded URL while editing.
	 * Back is disabled only while the web view is GONE. Next follows canGoForward on a page, and
	 * on the home tab follows isLoadWeb only while the bottom bar is visible.
	 */
	private void updateUI() {
		if (!mUrlEditText.hasFocus()) {
			if (TextUtils.isEmpty(mCurrentWebView.getTitle())) {
				refreshUrlText(mCurrentWebView.getLoadedUrl());
			} else {
				refreshUrlText(mCurrentWebView.getTitle());
			}
		} else {
			refreshUrlText(mCurrentWebView.getLoadedUrl());
		}

		if (mCurrentWebView.getVisibility() == View.GONE) {
			mPreviousButton.setEnabled(false);
		} else {
			mPreviousButton.setEnabled(true);
		}

		if (mCurrentWebView.getVisibility() == View.GONE) {
			if(bottomBarLayout.getVisibility() == View.GONE){
				mNextButton.setEnabled(false);
			}else{
				mNextButton.setEnabled(((TabMain)mTab).isLoadWeb);
				
			}
		} else {
			mNextButton.setEnabled(mCurrentWebView.canGoForward());
		}

		mProgressBar.setProgress(mCurrentWebView.getProgress());

	}

	private void refreshUrlText() {
		refreshUrlText(null);
	}

	/**
	 * Whenever the web view is not VISIBLE the field is cleared. With a page showing, an explicit
	 * url is written as given. With null, the field is rewritten only if non-empty: with the page
	 * URL, selected, while focused, otherwise with the title or, without a title, the loaded URL.
	 */
	private void refreshUrlText(String url) {
		if (mCurrentWebView.getVisibility() == View.VISIBLE) {
			if (url == null) {
				boolean textIsEmpty = TextUtils.isEmpty(mUrlEditText.getText().toString().trim());
				if (mUrlEditText.hasFocus()) {
					if (mCurrentWebView.getVisibility() != View.GONE && !textIsEmpty) {
						mUrlEditText.setText(mCurrentWebView.getUrl());
						mUrlEditText.selectAll();
					}

				} else {
					if (!textIsEmpty) {
						if (TextUtils.isEmpty(mCurrentWebView.getTitle())) {
							mUrlEditText.setText(mCurrentWebView.getLoadedUrl());
						} else {
							mUrlEditText.setText(mCurrentWebView.getTitle());
						}
					}
				}
			} else {
				mUrlEditText.setText(url);
			}
		} else {
			mUrlEditText.setText("");
		}
	}

	/**
	 * Method used to open the "Add bookmark" activity
	 */
	private void openAddBookmarkDialog() {
		// Passes bookmark id -1; title and URL are empty strings while the home tab shows.
		Intent sIntent = new Intent(this, EditBookmarkActivity.class);
		sIntent.putExtra("EXTRA_ID_BOOKMARK_ID", -1);
		if (mCurrentWebView.getVisibility() == View.VISIBLE) {
			sIntent.putExtra("EXTRA_ID_BOOKMARK_TITLE", mCurrentWebView.getTitle());
			sIntent.putExtra("EXTRA_ID_BOOKMARK_URL", mCurrentWebView.getUrl());
		} else {
			sIntent.putExtra("EXTRA_ID_BOOKMARK_TITLE", "");
			sIntent.putExtra("EXTRA_ID_BOOKMARK_URL", "");
		}

		startActivity(sIntent);
	}

	/**
	 * Method used to open the BookmarksHistoryActivity
	 */
	private void openBookmarksHistoryActivity() {
		Intent sIntent = new Intent(this, BookmarksHistoryActivity.class);
		startActivityForResult(sIntent, OPEN_BOOKMARKS_HISTORY_ACTIVITY);
	}

	/**
	 * Method used to open the DownloadsList activity
	 */
	private void openDownloadsList() {
		Intent sIntent = new Intent(this, DownloadsListActivity.class);
		startActivityForResult(sIntent, OPEN_DOWNLOADS_ACTIVITY);
	}

	/**
	 * Method used to open the Preferences activity
	 */
	private void openPreferences() {
		Intent sSettingsActivity = new Intent(this, PreferencesActivity.class);
		startActivity(sSettingsActivity);
	}

	/**
	 * Called when an activity launched exits, giving you the requestCode you started it with, the resultCode it
	 * returned, and any additional data from it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// A bookmark result may ask for a new tab; over the 10-tab limit a toast shows and nothing
		// loads. A QR result without data calls navigateToUrl(null), which does nothing.
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == OPEN_BOOKMARKS_HISTORY_ACTIVITY) {
			if (intent != null) {
				Bundle sExtras = intent.getExtras();
				if (sExtras != null) {
					if (sExtras.getBoolean("EXTRA_ID_NEW_TAB")) {
						if (Integer.parseInt(mWebCount.getText().toString()) < 10) {
							addTab(false);
						} else {
							Toast.makeText(this, R.string.lk_full, Toast.LENGTH_LONG).show();
							return;
						}
					}
					navigateToUrl(sExtras.getString("EXTRA_ID_URL"));
				}
			}
		} else if (requestCode == OPEN_FILE_CHOOSER_ACTIVITY) {
			mCustomWebChromeClient.onActivityResult(requestCode, resultCode, intent);
		} else if (requestCode == OPEN_QRCODE) {
			if (resultCode == RESULT_OK) {
				Uri uri = null;
				if (intent != null) {
					uri = intent.getData();
				}
				navigateToUrl(uri == null ? null : uri.toString());
			}
		}
	}

	/**
	 * Called when the activity is paused, i.e., looses keyboard focus
	 */
	@Override
	protected void onPause() {
		super.onPause();
		mCurrentWebView.doOnPause();
	}

	/**
	 * Called when the activity resumes
	 * 
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		// Refreshes the download dot from the in-progress list and shows any pending interstitial
		// ad.
		super.onResume();
		mCurrentWebView.setLoadsImagesAutomatically();
		mCurrentWebView.doOnResume();
		Act.onResume(this);

		if (Controller.getInstance().getDownloadList().size() > 0) {
			setPointVisible(true);
		} else {
			setPointVisible(false);
		}
		showPw();

	}

	/**
	 * Formats the tab switch message for the current tab
	 */
	private void showToastOnTabSwitch() {
		if (Controller.getInstance().getPreferences().getBoolean("GeneralShowToastOnTabSwitch", true)) {
			if (mCurrentWebView.getTitle() != null) {
				String.format(getString(R.string.Main_ToastTabSwitchFullMessage), mViewFlipper.getDisplayedChild() + 1,
						mCurrentWebView.getTitle());
			} else {
				String.format(getString(R.string.Main_ToastTabSwitchMessage), mViewFlipper.getDisplayedChild() + 1);
			}
		}
	}

	/**
	 * Method used to go at a desired tab
	 * 
	 */
	private void showSkipTab(int i) {
		// Jumps to tab i: the old web view stops and pauses, the new one resumes, its grid page
		// refreshes and the hide timer restarts. Needs more than one tab, and i must be a valid
		// index.
		if (mViewFlipper.getChildCount() > 1) {
			if (mFindDialogVisible) {
				closeFindDialog();
			}
			mCurrentWebView.stopLoading();
			mCurrentWebView.doOnPause();
			mViewFlipper.setDisplayedChild(i);

			mCurrentWebView = mWebViews.get(mViewFlipper.getDisplayedChild());
			mTab = mTabHosts.get(mViewFlipper.getDisplayedChild());
			if(getGridNavigateWebPage() != null){
				getGridNavigateWebPage().updateAdapter();
			}
			mCurrentWebView.doOnResume();
			startToolbarsHideRunnable();
			showTopBar();
			showToastOnTabSwitch();
			updateUI();
			mProgressBar.setProgress(0);
			if (isTabVisible()) {
				mRefreshUrl.setVisibility(View.GONE);
			} else {
				if (!mUrlEditText.hasFocus()) {
					mClearUrl.setVisibility(View.GONE);
					mRefreshUrl.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Stores the given view in the displayed tab's slot; only that one index matches.
	 */
	private void refreshmWebViews(CustomWebView currentWebView) {
		for (int i = 0; i < mWebViews.size(); i++) {
			if (i == mViewFlipper.getDisplayedChild()) {
				mWebViews.set(i, currentWebView);
			}
		}
	}

	/**
	 * Method used to go on the previous tab
	 */
	private void showPreviousTab(boolean fromFlingEvent) {
		// ViewFlipper.showPrevious wraps from the first tab to the last, so the current web view
		// and home tab are reread from the new displayed index.
		if (mViewFlipper.getChildCount() > 1) {
			if (mFindDialogVisible) {
				closeFindDialog();
			}
			mCurrentWebView.doOnPause();
			mViewFlipper.setInAnimation(AnimationManager.getInstance().getInFromLeftAnimation());
			mViewFlipper.setOutAnimation(AnimationManager.getInstance().getOutToRightAnimation());
			mViewFlipper.showPrevious();

			mCurrentWebView = mWebViews.get(mViewFlipper.getDisplayedChild());
			mTab = mTabHosts.get(mViewFlipper.getDisplayedChild());
			mCurrentWebView.doOnResume();
			myGallery.setSelection(mViewFlipper.getDisplayedChild());
			if (fromFlingEvent) {
				startToolbarsHideRunnable();
			}
			showToastOnTabSwitch();
			updateUI();
		}
	}

	/**
	 * Shows a custom View in full screen
	 */
	public void showCustomView(View view, WebChromeClient.CustomViewCallback callback) {
		// if a view already exists then immediately terminate the new one
		try {
			if (mCustomView != null) {
				callback.onCustomViewHidden();
				return;
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}

		// The view goes into a black FullscreenHolder covering the decor view, and the status bar
		// stays hidden until hideCustomView.
		FrameLayout decor = (FrameLayout) getWindow().getDecorView();
		mFullscreenContainer = new FullscreenHolder(this);
		mFullscreenContainer.addView(view, COVER_SCREEN_PARAMS);
		decor.addView(mFullscreenContainer, COVER_SCREEN_PARAMS);
		mCustomView = view;
		setStatusBarVisibility(false);
		mCustomViewCallback = callback;
	}

	/**
	 * Hides the custom View shown in full screen
	 * 
	 * @see android.webkit.WebChromeClient#onHideCustomView()
	 * @see android.webkit.WebChromeClient.CustomViewCallback#onCustomViewHidden()
	 */
	public void hideCustomView() {
		// Removes the holder, restores the status bar and notifies the stored callback; it does
		// nothing without a custom view.
		if (mCustomView == null)
			return;

		setStatusBarVisibility(true);
		FrameLayout decor = (FrameLayout) getWindow().getDecorView();
		decor.removeView(mFullscreenContainer);
		mFullscreenContainer = null;
		mCustomView = null;
		mCustomViewCallback.onCustomViewHidden();
	}

	/**
	 * Method used to go on the next tab
	 */
	private void showNextTab(boolean fromFlingEvent) {
		// ViewFlipper.showNext wraps from the last tab to the first; the current views are reread
		// from the new index.
		if (mViewFlipper.getChildCount() > 1) {
			if (mFindDialogVisible) {
				closeFindDialog();
			}
			mCurrentWebView.doOnPause();
			mViewFlipper.setInAnimation(AnimationManager.getInstance().getInFromRightAnimation());
			mViewFlipper.setOutAnimation(AnimationManager.getInstance().getOutToLeftAnimation());
			mViewFlipper.showNext();
			mCurrentWebView = mWebViews.get(mViewFlipper.getDisplayedChild());
			mTab = mTabHosts.get(mViewFlipper.getDisplayedChild());
			mCurrentWebView.doOnResume();
			myGallery.setSelection(mViewFlipper.getDisplayedChild());
			if (fromFlingEvent) {
				startToolbarsHideRunnable();
			}
			showToastOnTabSwitch();
			updateUI();
		}
	}

	/**
	 * Handles touch events on the web view
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// In landscape, touching a page hides both bars and shows openMenuBtn. Returning false
		// lets the web view still handle the touch.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (bottomBarLayout.getVisibility() == View.VISIBLE) {
				hideBottomBar();
				hideTopBar();
				openMenuBtn.setVisibility(View.VISIBLE);
			}
		}
		return false;
	}

	/**
	 * Determines if the url from the current WebView is in the predefined ad-block white list
	 * 
	 * @return true if it is in the predefined list, false otherwise
	 */
	private boolean checkInAdBlockWhiteList(String url) {
		// True when url contains any white-list entry as a substring; a null url gives false.
		boolean sResult = false;
		if (url != null) {
			Iterator<String> iterator = Controller.getInstance().getAdBlockWhiteList(this).iterator();
			while (iterator.hasNext() && sResult == false) {
				if (url.contains(iterator.next().toString())) {
					sResult = true;
				}
			}
		}
		return sResult;
	}

	/**
	 * Method that is invoked when the webview finishes loading the page
	 * 
	 */
	public void onPageFinished(String url) {
		// Hides progress, resyncs controls, keeps the page's icon and restarts the hide timer. If
		// a save-bitmap listener is waiting and the page has a favicon, it asks
		// mSaveWebBitmapHandler for a capture.
		if (Controller.getInstance().getPreferences().getBoolean("AdBlockerEnable", false)) {
			checkInAdBlockWhiteList(mCurrentWebView.getUrl());
		}
		mProgressBar.setVisibility(View.GONE);
		updateUI();

		WebIconDatabase.getInstance().retainIconForPageUrl(mCurrentWebView.getUrl());

		/** When the page is loaded start up the toolbars hiding timer */
		if (mUrlBarVisible) {
			startToolbarsHideRunnable();
		}
		if (url != null && mCurrentWebView.getFavicon() != null) {
			if (listener != null) {
				// A thread still alive from an earlier request is not duplicated. The thread only
				// sends a message, so the capture runs on the handler's thread.
				if (cutWebPictureThread == null || !cutWebPictureThread.isAlive()) {
					cutWebPictureThread = new Thread() {
						@Override
						public void run() {
							mSaveWebBitmapHandler.sendEmptyMessage(0);
						};
					};
					cutWebPictureThread.start();
				}

			}
		}

	}

	/**
	 * Method that is invoked on page start
	 * 
	 */
	public void onPageStarted(String url) {
		// Progress shows only for a visible page; the find bar closes because its matches belong
		// to the previous page.
		if(!isTabVisible()){
			mProgressBar.setVisibility(View.VISIBLE);
		}
		if (mFindDialogVisible) {
			closeFindDialog();
		}
		refreshUrlText(url);
		mPreviousButton.setEnabled(true);
		mNextButton.setEnabled(mCurrentWebView.canGoForward());
		setToolbarsVisibility(true);
		showBottomBar();
	}

	/**
	 * Method that is invoked when the webview is loading a desired address
	 * 
	 */
	public void onUrlLoading(String url) {
		setToolbarsVisibility(true);
	}

	/**
	 * Method that is invoked when the webview will open a mail activity
	 * 
	 */
	public void onMailTo(String url) {
		Intent sSendMail = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(sSendMail);
	}

	/**
	 * Method that is invoked when HTTP Authentication is needed
	 * 
	 */
	public void setHttpAuthUsernamePassword(String host, String realm, String username, String password) {
		mCurrentWebView.setHttpAuthUsernamePassword(host, realm, username, password);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item != null && item.getIntent() != null) {
			Bundle sExtras = item.getIntent().getExtras();
			switch (item.getItemId()) {
			case CONTEXT_MENU_OPEN: {
				if (sExtras != null) {
					// openurl 1 loads the link into the current web view, keeping its history.
					openurl = 1;
					navigateToUrl(sExtras.getString("EXTRA_ID_URL"));
				}
				return true;
			}
			case CONTEXT_MENU_OPEN_IN_NEW_TAB: {
				if (Integer.parseInt(mWebCount.getText().toString()) < 10) {
					if (sExtras != null) {
						// The current thumbnail is captured before the new tab is inserted right
						// after the current one.
						mBitmaps.get(mViewFlipper.getDisplayedChild()).setIcon(getBitmap(mCurrentWebView));
						addTab(false, mViewFlipper.getDisplayedChild());
						navigateToUrl(sExtras.getString("EXTRA_ID_URL"));
					}
				} else {
					Toast.makeText(this, R.string.lk_full, Toast.LENGTH_LONG).show();
				}
				return true;
			}
			case CONTEXT_MENU_DOWNLOAD: {
				if (sExtras != null) {
					doDownloadStart(sExtras.getString("EXTRA_ID_URL"), null, null, null, 0);
				}
				return true;
			}
			case CONTEXT_MENU_COPY: {
				if (sExtras != null) {
					ApplicationUtils.copyTextToClipboard(this, sExtras.getString("EXTRA_ID_URL"),
							getString(R.string.Commons_UrlCopyToastMessage));
				}
				return true;
			}
			case CONTEXT_MENU_SHARE: {
				if (sExtras != null) {
					ApplicationUtils.sharePage(this, "", sExtras.getString("EXTRA_ID_URL"));
				}
				return true;
			}
			}
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Notifies on download events.
	 */
	@Override
	public void onDownloadEvent(String event, Object item) {
		if (event.equals("EVT_DOWNLOAD_ON_FINISHED")) {
			if (Controller.getInstance().getDownloadList().size() > 0) {
				setPointVisible(true);
			} else {
				setPointVisible(false);
			}
			DownloadItem sItem = (DownloadItem) item;
			// A null error message counts as success.
			if (sItem.getErrorMessage() == null) {
				Toast.makeText(this, getString(R.string.Main_DownloadFinishedMsg), Toast.LENGTH_SHORT).show();
				showDownComplete(sItem);
			} else {
				Toast.makeText(this, getString(R.string.Main_DownloadErrorMsg, sItem.getErrorMessage()),
						Toast.LENGTH_SHORT).show();
			}
		} else if (event.equals("EVT_DOWNLOAD_ON_START")) {
			setPointVisible(true);
		}
	}

	/**
	 * Landscape with a page shown hides both bars behind openMenuBtn; portrait restores them. Grid
	 * editing keeps the bottom bar hidden. Any exception in this method is caught and ignored.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		try {
			super.onConfigurationChanged(newConfig);

			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				if (mCurrentWebView != null && mCurrentWebView.getUrl() != null
						&& !mCurrentWebView.getUrl().equals("") && mCurrentWebView.getVisibility() == View.VISIBLE) {
					hideBottomBar();
					hideTopBar();
					openMenuBtn.setVisibility(View.VISIBLE);
				}
				hideWeblist();

			} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				showBottomBar();
				showTopBar();
				hideWeblist();
				openMenuBtn.setVisibility(View.GONE);
			}
			if(getGridNavigateWebPage().getIsEditState()){
				hideBottomBar();
			}
		} catch (Exception e) {

		}
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		// One thread reads the database list while a second loads the asset list. The second waits
		// with join so mGridViewListDB and dbList are set, then posts INIT to mLoadHandler, which
		// merges and then starts loadData.
		final Thread sDbThread = new Thread() {
			public void run() {
				mGridViewListDB = new GridViewListDB(MainActivity.this);
				dbList =  (ArrayList<HotWebInfo>) mGridViewListDB.getWebInfoList();
			};
		};
		sDbThread.start();
		new Thread() {
			public void run() {
				ArrayList<HotWebInfo> list = HttpController.getInstance().getHotWebListsFromAssets();
				try {
					sDbThread.join();
				} catch (InterruptedException e) {
				}
				Message msg = Message.obtain();
				msg.what = LoadHandler.INIT;
				msg.obj = list;
				mLoadHandler.sendMessage(msg);
			};
		}.start();

	}

	/**
	 * 服务器加载热点
	 */

	private void loadData() {
		// Fetches the server list only when connected and posts it as LOAD.
		if (NetworkStatus.getInstance().isConnected()) {
			new Thread() {
				public void run() {
					ArrayList<HotWebInfo> list = HttpController.getInstance().getHotWebList();
					Message msg = Message.obtain();
					msg.what = LoadHandler.LOAD;
					msg.obj = list;
					mLoadHandler.sendMessage(msg);
				};
			}.start();
		}
	}

	/**
	 * Runs on the main thread, where the activity and this field are created. INIT tags asset
	 * entries type 3 and sets the shared type to 1. LOAD tags server entries type 1 and sets type
	 * 3. Each then calls mergeList and passes listAll to the listener. A null list skips the
	 * merge.
	 */
	public class LoadHandler extends Handler {
		public static final int INIT = 1;
		public static final int LOAD = 2;

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == INIT) {
				ArrayList<HotWebInfo> result = null;
				if (msg.obj != null) {
					result = (ArrayList<HotWebInfo>) msg.obj;
				}
				if (result != null) {
					type = 1;
					list = result;
					for(HotWebInfo info : list){
						info.type = 3;
					}
					mergeList(result, dbList);

					if (mOnLoadedListener != null) {
						mOnLoadedListener.onLoaded(listAll);
					}
				}
				loadData();
			} else if (msg.what == LOAD) {
				ArrayList<HotWebInfo> result = null;
				if (msg.obj != null) {
					result = (ArrayList<HotWebInfo>) msg.obj;
				}
				if (result != null) {
					type = 3;
					list = result;
					for(HotWebInfo info : list){
						info.type = 1;
					}
					mergeList(result, dbList);
					if (mOnLoadedListener != null) {
						mOnLoadedListener.onLoaded(listAll);
					}
				}

			}

		}
	}

	private ArrayList<HotWebInfo> list;
	private OnLoadedListener mOnLoadedListener;
	public ArrayList<HotWebInfo> listAll = new ArrayList<HotWebInfo>();
	public ArrayList<HotWebInfo> listDelete = new ArrayList<HotWebInfo>();
	
	public List<HotWebInfo> adapterList = new ArrayList<HotWebInfo>();
	
	
	public void setOnLoadedListener(OnLoadedListener listener) {
		mOnLoadedListener = listener;
	}
	/**
	 * Builds listAll from dbList plus new entries and overwrites GridViewListDB with it. Server
	 * merge (type 3): a title matching a stored type 1 entry updates its URL, others are added as
	 * type 1, stored titles absent from the server list are removed unless isnotweb, and asset
	 * entries (type 3) are then dropped. Asset merge adds unseen asset titles only until a server
	 * merge has set isLoaded.
	 */
	public void mergeList(ArrayList<HotWebInfo> list, ArrayList<HotWebInfo> dbList) {
		ArrayList<HotWebInfo> temp = new ArrayList<HotWebInfo>();
		listAll.clear();
		
		if (type == 3) {//如果是从服务器加载数据
			for (HotWebInfo info : list) {
				boolean isNew = true;
				for (HotWebInfo hwi : dbList) {
					if (hwi.type == 1) {
						if (info.title.equals(hwi.title)) {
							hwi.url = info.url;
							isNew = false;
						}
					}
				}
				if (isNew) {
					info.type = 1;
					temp.add(info);
				}
			}
			int size = dbList.size();
			// i-- after remove keeps the next element from being skipped. With an empty server
			// list the inner loop never runs, so every stored entry is removed, isnotweb ones
			// included.
			for(int i = 0;i < dbList.size();i++){
				HotWebInfo  inf = dbList.get(i);
			    boolean isdelete = true;
			    for(HotWebInfo lis:list ){
			    	if(inf.isnotweb){
			    		isdelete=false;
			    		break;
			    	}
			    	if(inf.title.equals(lis.title)) {
			    		isdelete=false;
			    		break;
			    	}
			    }
			    if(isdelete){
			    	Log.i("HotWebMerge", dbList.get(i).title+"isnotweb---"+dbList.get(i).isnotweb);
			    	dbList.remove(i);
			    	i--;
			    }
			}
			SPUtil.getInstant(this).save("isLoaded", true);
		} else if (type == LoadHandler.INIT) {
			//从头开始加载数据
			if (!(Boolean) SPUtil.getInstant(this).get("isLoaded", false)) {//如果没有加载过
				for (HotWebInfo info : list) {
					boolean isNew = true;
					for (HotWebInfo hwi : dbList) {
						if (hwi.type == 3) {
							if (info.title.equals(hwi.title)) {
								isNew = false;
							}
						} 
					}
					if (isNew) {
						info.type = 3;
						temp.add(info);
					}
				}
			}

		}
		
		// Example for a server merge: stored A(1) and B(3), server list A and C. A gets the server
		// URL, C is added as type 1, and B is removed as absent, leaving listAll as A, C.
		listAll.addAll(dbList);
		listAll.addAll(temp);
		
		if(type == 3){
			Iterator<HotWebInfo> it = listAll.iterator();
			while(it.hasNext()){
				HotWebInfo info = it.next();
				if(info.type == type){
					it.remove();
				}
			}
		}
			// The table is replaced wholesale by listAll.
			mGridViewListDB.deleteAll();
			mGridViewListDB.addAll(listAll);
	}
	
	
	/**
	 * Black full-screen container for custom views. onTouchEvent returns true, so touches the view
	 * does not take stop here and never reach the browser underneath.
	 */
	static class FullscreenHolder extends FrameLayout {
		public FullscreenHolder(Context ctx) {
			super(ctx);
			setBackgroundColor(ctx.getResources().getColor(android.R.color.black));
		}

		@Override
		public boolean onTouchEvent(MotionEvent evt) {
			return true;
		}


	}
	
	/**
	 * A home key press (reason "homekey" on CLOSE_SYSTEM_DIALOGS) while resumed uploads logs and
	 * ends grid editing; shutdown runs exitSystem.
	 */
	private class HomeKeyEventBroadCastReceiver extends BroadcastReceiver {
	 
		static final String SYSTEM_HOME_KEY = "homekey";    //home key
	    static final String SYSTEM_REASON = "reason";
	 
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        
	        if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
	        	String reason = "";
	        	reason =  intent.getStringExtra(SYSTEM_REASON);
	            if (SYSTEM_HOME_KEY.equals(reason)) {
	            	if(isResume()){
	            		//统计上传
	            		StatisticsUtil.startUploadLogTask();
		            	GridNavigateWebPage page = getGridNavigateWebPage();
		            	if(page != null && page.getIsEditState()){
		            		getGridNavigateWebPage().deleteComplement();
		            	}

	            	}
	               
	            }
	        }else if(action.equals("android.intent.action.ACTION_SHUTDOWN")){
	        	exitSystem();
	        }
	        
	    }
	}
	

    /**
     * Sets whether the system bar should be translucent
     *
     * @param on whether the system bar should be translucent
     */
    @TargetApi(19)
    private void setTranslucentStatus(boolean on) {
        // Sets or clears only the FLAG_TRANSLUCENT_STATUS bit, leaving other window flags as they
        // are.
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

	/**
	 * Shows the upgrade dialog only when the stored server version code exceeds the installed one;
	 * with the default "0" nothing shows. One button starts a download of the stored URL through
	 * doDownloadStart. A non-numeric stored code makes parseInt throw.
	 */
	public void showAlertDialog(){
		int ver_code_server = Integer.parseInt(SPUtil.getInstant(INSTANCE).getString("UPDATE_ver_code", "0"));
		int ver_code_local = PostUtil.getVersionCode(getApplicationContext());
		final String down_url = SPUtil.getInstant(INSTANCE).getString("UPDATE_down_url", "");
		String title = SPUtil.getInstant(INSTANCE).getString("UPDATE_TITLE", "升级");
		String description = SPUtil.getInstant(INSTANCE).getString("UPDATE_description", "");
		if(ver_code_server>ver_code_local){
			CustomDialog.Builder builder = new CustomDialog.Builder(this);
			builder.setMessage(description);
			builder.setTitle(title);
			builder.setPositiveButton("取消",
					new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							
						}
					});
			
		                       
			builder.setNegativeButton("确定",
					new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							doDownloadStart(down_url, "mycheeringupdate", null, "9",0);
							
						}
					});
			builder.create().show();
		}
		
	}
	
    
}
