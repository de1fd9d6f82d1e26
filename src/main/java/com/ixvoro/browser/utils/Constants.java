/*
 * Holds values shared across the browser: content-provider URIs, storage paths built from the
 * external storage root, preference and extra keys, intent action names, server endpoint templates
 * and time spans in milliseconds. Most fields are static final and fixed when the class loads. A
 * few are plain static fields that any code can reassign at run time, so they act as shared
 * mutable state. The path fields call Environment during class initialization, so they keep the
 * storage root as it was at that moment.
 */
package com.ixvoro.browser.utils;

import android.net.Uri;
import android.os.Environment;

import java.io.File;

/**
 * Application wide constants
 */
public class Constants {    
    
    /**
     * A compile-time constant, so code guarded by if (DEBUG) is left out of the build while it is
     * false.
     */
    public static final boolean DEBUG = false;

    // Provider
    public static final Uri    BOOKMARKS_URI = Uri.parse("content://com.ixvoro.browser.providers.bookmarkscontentprovider/bookmarks");
    /**
     * The three provider URIs share one authority and differ only in their final path segment.
     */
    public static final Uri    DOWNLOAD_URI = Uri.parse("content://com.ixvoro.browser.providers.bookmarkscontentprovider/download");
    public static final Uri    UNFINISH_DOWNLOAD_URI = Uri.parse("content://com.ixvoro.browser.providers.bookmarkscontentprovider/unfinishdownload");
    // Storage paths
    public static final String SDCARD = Environment.getExternalStorageDirectory().toString();
    /**
     * This and the paths below are built by string concatenation from the storage root. For
     * example, a root of '/storage/x' gives '/storage/x/DCIM'.
     */
    public static final String DIR_DCIM = SDCARD + File.separator + Environment.DIRECTORY_DCIM;
    /**
     * Same value as File.separator, kept under this name for the paths that follow.
     */
    public static final String sprearator = File.separator;
    public static final File root = Environment.getExternalStorageDirectory();
    /**
     * DOWNLOADPATH and BOOKMARKPATH end with a separator, so a bare file name can be appended
     * directly. CACHEPATH and DB_PATH have no trailing separator and need one added.
     */
    public final static String DOWNLOADPATH=root.getAbsolutePath()+sprearator+"BRDownload"+sprearator;// 文件保存位置
    /**
     * Writes the package's external cache folder out as a fixed relative path under the root
     * instead of asking a Context for it.
     */
    public final static String BOOKMARKPATH=root.getAbsolutePath()+sprearator+ "Android/data/com.ixvoro.browser/cache/bookmark_img"+sprearator;
    public static final String CACHEPATH = Environment.getExternalStorageDirectory() + File.separator + "BestWidget";
    /**
     * Nests inside CACHEPATH, giving root + '/BestWidget/database'.
     */
    public static final String DB_PATH = CACHEPATH + File.separator + "database";
    /**
     * Only a name: no directory and no extension are added here.
     */
    public static final String DB_NAME = "infoflowtype";
    // Preferences
    public static final String PREFERENCES_BROWSER_RESTORE_LAST_PAGE = "PREFERENCES_BROWSER_RESTORE_LAST_PAGE";
    /**
     * Each value below is the string under which a setting is stored. Changing a value means
     * settings saved under the old string are no longer found.
     */
    public static final String PREFERENCES_GENERAL_BARS_DURATION         = "GeneralBarsDuration";
    public static final String PREFERENCES_GENERAL_BUBBLE_POSITION       = "GeneralBubblePosition";
    public static final String PREFERENCES_GENERAL_HIDE_TITLE_BARS       = "GeneralHideTitleBars";
    public static final String PREFERENCES_GENERAL_SWITCH_TABS_METHOD    = "GeneralSwitchTabMethod";
    public static final String PREFERENCES_GENERAL_HOME_PAGE             = "GeneralHomePage";
    public static final String PREFERENCES_SHOW_TOAST_ON_TAB_SWITCH      = "GeneralShowToastOnTabSwitch";
    /**
     * The field name starts with UI but the stored string starts with General, so search by value
     * when tracing stored data.
     */
    public static final String PREFERENCES_UI_VOLUME_KEYS_BEHAVIOUR = "GeneralVolumeKeysBehaviour";
    public static final String PREFERENCES_ADBLOCKER_ENABLE              = "AdBlockerEnable";
    public static final String PREFERENCES_BOOKMARKS_SORT_MODE           = "BookmarksSortMode";
    public static final String PREFERENCES_LAST_VERSION_CODE             = "LastVersionCode";
    public static final String PREFERENCES_BROWSER_ENABLE_JAVASCRIPT     = "BrowserEnableJavascript";
    public static final String PREFERENCES_BROWSER_ENABLE_FORM_DATA      = "BrowserEnableFormData";
    public static final String PREFERENCES_BROWSER_ENABLE_COOKIES        = "BrowserEnableCookies";
    public static final String PREFERENCES_BROWSER_ENABLE_PASSWORDS      = "BrowserEnablePasswords";
    public static final String PREFERENCES_BROWSER_ENABLE_IMAGES         = "BrowserEnableImages";
    public static final String PREFERENCES_BROWSER_ENABLE_PROXY_SETTINGS = "BrowserEnableProxySettings";
    public static final String PREFERENCES_BROWSER_ENABLE_PLUGINS        = "BrowserEnablePlugins";
    public static final String PREFERENCES_BROWSER_USE_WIDE_VIEWPORT     = "BrowserUseWideViewPort";
    public static final String PREFERENCES_BROWSER_LOAD_WITH_OVERVIEW    = "BrowserLoadWithOverview";
    public static final String PREFERENCES_BROWSER_USER_AGENT            = "BrowserUserAgent";
    public static final String PREFERENCES_BROWSER_HISTORY_SIZE          = "BrowserHistorySize";
    public static final String PREFERENCES_DEFAULT_ZOOM_LEVEL            = "DefaultZoomLevel";
    public static final String PREFERENCES_PRIVACY_CLEAR_CACHE_ON_EXIT   = "PrivacyClearCacheOnExit";
    public static final String PREFERENCES_START_PAGE_SHOW_HISTORY       = "StartPageEnableHistory";
    public static final String PREFERENCES_START_PAGE_HISTORY_LIMIT      = "StartPageHistoryLimit";
    public static final String PREFERENCES_START_PAGE_SHOW_BOOKMARKS     = "StartPageEnableBookmarks";
    public static final String PREFERENCES_START_PAGE_BOOKMARKS_LIMIT    = "StartPageBookmarksLimit";
    public static final String PREFERENCES_START_PAGE_SHOW_SEARCH        = "StartPageEnableSearch";
    
    // Extras/Arguments
    public static final String EXTRA_ID_NEW_TAB          = "EXTRA_ID_NEW_TAB";
    /**
     * Every extra key string is identical to its field name, so renaming a field without its value
     * keeps old intents readable.
     */
    public static final String EXTRA_ID_URL              = "EXTRA_ID_URL";
    public static final String EXTRA_ID_BOOKMARK_TITLE   = "EXTRA_ID_BOOKMARK_TITLE";
    public static final String EXTRA_ID_BOOKMARK_URL     = "EXTRA_ID_BOOKMARK_URL";
    public static final String EXTRA_ID_BOOKMARK_ID      = "EXTRA_ID_BOOKMARK_ID";
    public static final String EXTRA_ID_BOOKMARK_ICON    = "EXTRA_ID_BOOKMARK_ICON";
    public static final String EXTRA_SAVED_URL           = "EXTRA_SAVED_URL";
    
    // URL strings
    public static final String URL_ABOUT_START           = "about:start";
    public static final String URL_ABOUT_BLANK           = "about:blank";
    /**
     * Ends with 'q=' so the query is appended directly. Nothing here encodes it.
     */
    public static final String URL_ACTION_SEARCH         = "action:search?q=";
    /**
     * The first form takes the page URL through String.format's %s. The second is the same prefix,
     * meant for concatenation instead.
     */
    public static final String URL_GOOGLE_MOBILE_VIEW    = "http://www.google.com/gwt/x?u=%s";
    public static final String URL_GOOGLE_MOBILE_VIEW_NO_FORMAT = "http://www.google.com/gwt/x?u=";
    
    // Values
    public static final String DOWNLOADING_FILE_EXT      = ".tmp";
    /**
     * Not final, like both user agents below, so these can be reassigned at run time. The search
     * prefix ends with 'word=' for the query to be appended.
     */
    public static String URL_SEARCH_BAIDU                = "https://m.baidu.com/s?from=YOUR_BAIDU_FROM_ID&word=";//搜索url
    public static String USER_AGENT_DESKTOP              = "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US) AppleWebKit/534.7 (KHTML, like Gecko) Chrome/7.0.517.44 Safari/534.7";
    public static String USER_AGENT_DEFAULT              = "";

    // Rich Path
    public static final String RICH_PATH     = "rich";
    /**
     * Both names are relative, with no directory part.
     */
    public static final String RICH_ZIP_PATH = "rich.zip";
    
    // Bookmark constants
    public static final int    BOOKMARK_THUMBNAIL_HEIGHT_FACTOR = 60;
    /**
     * The two factors keep a 60:70, that is 6:7, height to width ratio.
     */
    public static final int    BOOKMARK_THUMBNAIL_WIDTH_FACTOR  = 70;

    public static final int REQUEST_MAX                  = 2;

    /**
     * The key string equals its field name.
     */
    public static final String PREFERENCE_BOOKMARKS_DATABASE = "PREFERENCE_BOOKMARKS_DATABASE";
    /**
     * NPL through BUILD are the consecutive ints 1 to 6. Each is distinct, so they can serve as
     * switch cases.
     */
    public static final int NPL                              = 1;
    public static final int KPL                              = 2;
    public static final int DPL                              = 3;
    public static final int ABWL                              = 4;
    public static final int UIWL                              = 5;
    public static final int BUILD                             = 6;

    public static final int    ADD_SHORTCUT_ALARM_ID                   = 5001;

    /**
     * The alarm ids 5000 and 5001 are distinct from each other and from ACTION_CLICK_PLAY_ID,
     * 6000.
     */
    public static final int REFRESH_INFOFLOW_ALARM_ID = 5000;
    public static final String IS_FIRST_START = "IS_FIRST_START";
    public static final String FIRST_START_TIME = "FIRST_START_TIME";


	/**
	 * These three keys, like UPDATE_ and MODE_ keys below, hold a string equal to their own field
	 * name.
	 */
	public static final String CHINNEL_ID_LEFT = "CHINNEL_ID_LEFT";
	public static final String CHINNEL_ID_AD = "CHINNEL_ID_AD";
	public static final String CHINNEL_ID_JGG = "CHINNEL_ID_JGG";
	/**
	 * These four endpoints differ only in the cardid value: -1, -2, -3, and 0 for GET_DATA.
	 */
	public static final String GET_DATA_LEFT = "http://mapi.adserver.example:8081/public/v1/channel/channelbymid.json?MId=1&cardid=-1";
	public static final String GET_DATA_AD = "http://mapi.adserver.example:8081/public/v1/channel/channelbymid.json?MId=1&cardid=-2";
	public static final String GET_DATA_JGG = "http://mapi.adserver.example:8081/public/v1/channel/channelbymid.json?MId=1&cardid=-3";
	public static final String GET_DATA = "http://mapi.adserver.example:8081/public/v1/channel/channelbymid.json?MId=1&cardid=0";
	public static final String POST_INFO = "http://mapi.adserver.example:8081/public/v1/reclaim.json";
	public static final String AES_KEY = "YOUR_AES_KEY";
	/**
	 * Ends with 'cId=' so an id is appended by concatenation. GET_TQ likewise ends with
	 * 'location='.
	 */
	public static final String DATA_URL = "http://mapi.adserver.example:8081/public/v1/placements/material.json?cId=";
	public static final String UPDATE_APP = "http://mapi.adserver.example:8081/public/v1/media/newver.json?mid=1";
	/**
	 * APP_DIRS and GAME_DIRS each list three folders in the same order: two absolute system paths,
	 * then one under SDCARD. The array references are final, but their elements can still be
	 * overwritten.
	 */
	public static final String[] APP_DIRS = {"/system/etc/EngineX/app", "/data/etc/EngineX/app",SDCARD+ File.separator +"Android"+File.separator+"app"};
	public final static String[] GAME_DIRS = {"/system/etc/EngineX/game", "/data/etc/EngineX/game", SDCARD+ File.separator +"Android"+File.separator+"game"};
	public static final String GET_TQ = "http://mapi.adserver.example:8081/public/v1/weather.json?location=";

	/**
	 * Unlike the keys around them, these stored strings are short lowercase words that do not
	 * match the field names.
	 */
	public static final String HOT_SEARCH = "hotsearch";
	public static final String INSERT_HTML = "inserthtml";
	public static final String NAVIGATE_INDEX = "navigateindex";
	public static final String INSERTSCREEN_DATA = "insertscreen";
	public static final String INSERT_LOCATION = "insertlocation";
	public static final String UPDATE_ver_code = "UPDATE_ver_code";
	public static final String UPDATE_TITLE = "UPDATE_TITLE";
	public static final String UPDATE_description = "UPDATE_description";
	public static final String UPDATE_ver_name = "UPDATE_ver_name";
	public static final String UPDATE_down_url = "UPDATE_down_url";

	public static final String MODE_DATE_CHANNAEL_ID = "MODE_DATE_CHANNAEL_ID";

	public static final String MODE_DATE_TITLE = "MODE_DATE_TITLE";
	public static final String MODE_DATE_SUB_TITLE = "MODE_DATE_SUB_TITLE";
	public static final String MODE_DATE_IMGURL = "MODE_DATE_IMGURL";
	public static final String MODE_DATE_MAT_ID = "MODE_DATE_MAT_ID";
	public static final String MODE_DATE_LINKURL = "MODE_DATE_LINKURL";

	public static final String MODE_DATE_POS_ID = "MODE_DATE_POS_ID";
	public static final String MODE_DATE_BANNER_IS_EXIST = "MODE_DATE_BANNER_IS_EXIST";
	public static final String MODE_DATE_APP_PKGNAME = "MODE_DATE_APP_PKGNAME";
	public static final String MODE_DATE_ID = "MODE_DATE_ID";
	public static final String MODE_DATE_CONTENT = "MODE_DATE_CONTENT";
	/**
	 * MODE_DATE_GROUP through MODE_DATE_GROUP5 are six distinct keys.
	 */
	public static final String MODE_DATE_GROUP = "MODE_DATE_GROUP";
	public static final String MODE_DATE_GROUP1 = "MODE_DATE_GROUP1";
	public static final String MODE_DATE_GROUP2 = "MODE_DATE_GROUP2";
	public static final String MODE_DATE_GROUP3 = "MODE_DATE_GROUP3";
	public static final String MODE_DATE_GROUP4 = "MODE_DATE_GROUP4";
	public static final String MODE_DATE_GROUP5 = "MODE_DATE_GROUP5";

	public static final String MODE_DATE_LENGTH = "MODE_DATE_LENGTH";
	public static final String MODE_LIST_TITLE = "MODE_LIST_TITLE";
	public static final String MODE_LIST_ID = "MODE_LIST_ID";
	public static final String MODE_LIST_LENGTH = "MODE_LIST_LENGTH";
	public static final String MODE_LIST_CARDID = "MODE_LIST_CARDID";
	public static final String NativePosID = "YOUR_NATIVE_POS_ID";
	public static final String SplashPosID = "YOUR_SPLASH_POS_ID";
	public static final String BannerPosID = "YOUR_BANNER_POS_ID";
	/**
	 * Spans are in milliseconds, built by multiplication. TIME_DAY is 24*60*60*1000 = 86,400,000
	 * and TIME_WEEK is 604,800,000. Each product is long because TIME_SECOND is long, so none
	 * overflows int.
	 */
	public static final long TIME_SECOND = 1000;
	public static final long TIME_MINUTE = 60 * TIME_SECOND;
	public static final long TIME_HOUR = 60 * TIME_MINUTE;
	public static final long TIME_DAY = 24 * TIME_HOUR;
	public static final long TIME_WEEK = 7 * TIME_DAY;
	/**
	 * 8 * 86,400,000 = 691,200,000.
	 */
	public static final long TIME_EIGHT_DAY = 8 * TIME_DAY;
	public static final String LASTUPDATETIME = "lastupdatetime";
	public static final String SEARCH_LAST_TIME = "searchlastupdatetime";
	public static final String APP_LAST_UPDATE_TIME = "applastupdatetime";
	public static final String APPID = "YOUR_APP_ID";
	/**
	 * These keys are not final, unlike their neighbours, so code can reassign them at run time.
	 */
	public static String LAST_GETINFO_TIME = "lastGetInfoTime";
	public static String LAST_UPLOAD_LOG_TIME = "lastUploadLogTime";
	public static String DATE_DAY = "date_day";
	public static String DATE_DAY_BANNER = "date_day_banner";
	public static String DATE_MAIN = "main_date";


	public static final String IS_FIRST_OPEN = "IS_FIRST_OPEN";
	/**
	 * Mutable shared int that starts at 1. Any code can change it, and all readers see the change.
	 */
	public static int open_type = 1;
	public static final String PACKAGENAME = "packageName";
	public static final String SP_ISFIRSTINWIDGET = "isFirst";
	public static final int PRELOAD = 7;
	public static final int ACTION_CLICK_PLAY_ID = 6000;
	/**
	 * The action strings share the package name as a prefix, which keeps them distinct from other
	 * apps' actions.
	 */
	public static final String ACTION_CLICK_PLAY = "com.ixvoro.browser.click.play";
	public static final String ACTION_CLICK_INFO_REFRESH = "com.ixvoro.browser.click.inforefresh";

	public static final String ACTION_CLICK_INFO_ITEM = "com.ixvoro.browser.click.infoitem";
	public static final String ACTION_CLICK_INFO_LIST_MORE = "com.ixvoro.browser.click.infolistmore";
	public static final String ACTION_CLICK_INFO_MORE = "com.ixvoro.browser.click.infomore";
	public static final String ACTION_CLICK_RELOAD = "com.ixvoro.browser.click.reload";
	public static final String ACTION_CLICK_RELOAD_INFO = "com.ixvoro.browser.click.reloadinfo";
	public static final String ACTION_CLICK_VIDEO_REFRESH = "com.ixvoro.browser.click.video.refresh";

	public static final String ACTION_RELOAD_INFO_FLOW = "com.ixvoro.browser.refresh.infoflow";


	/**
	 * String.format fills the three %s in order: page, ps, stype. InfoFlow_Info takes one id and
	 * Video_Widget one ps.
	 */
	public static final String InfoFlow = "http://203.0.113.10/public/advs/widgetinfo.json?page=%s&ps=%s&stype=%s";
	public static final String InfoFlow_Info = "http://203.0.113.10/public/hot_news/widget.php?id=%s";
	public static final String InfoFlowType = "http://203.0.113.10/public/classifys/class.json";
	public static final String url = "?pc";
	public static final String Video_Widget = "http://203.0.113.10/public/advs/video.json?ps=%s";

	public static final String source = "5";
	public static final String media = "1";
	/**
	 * Equals the common prefix of GET_DATA, POST_INFO, DATA_URL, UPDATE_APP and GET_TQ. Those are
	 * written out in full, so changing this value alone does not move them.
	 */
	public static final String borwser_url="http://mapi.adserver.example:8081/public/v1";
	public static final String My_cheering_url="http://apps.appstore.example";
	public static final String My_cheering_url_name="应用商店官方网站";

	public static final String SERACH_URL="searchurl";
	public static final String APKURL="apkurl";
	public static final String LAST_INSTALL_TIME = "last_install_time";
	public static final String VIDEOURL = "videourl";
	public static final String PREFERENCE_TODAY_TEM = "weather_today_tem";
	public static final String PREFERENCE_LOCATION_PROVINCE = "location_province";
	public static final String PREFERENCE_LOCATION_CITY = "北京市";
	public static final String PREFERENCE_LOCATION_DISTRICT = "location_district";
	public static final String PREFERENCE_TEM_DESC = "weather_desc";
	public static final String PREFERENCE_NOW_TEM = "weather_now_tem";
	public static final String PREFERENCE_TEM_IMAGE = "TemperatureImage";
	public static final String PREFERENCE_USE_WEAVE = "PREFERENCE_USE_WEAVE";

	/**
	 * Mutable shared int, starting at 1, readable and writable from anywhere.
	 */
	public static int status = 1;
	public static final String DOWNNAME="DOWNS";
	/**
	 * The B_STATUS_ values are the digit strings '1' to '5', text rather than ints.
	 * B_TYPE_FLAG_MATERIAL, '3', has the same text as B_STATUS_OPEN, so the two are told apart
	 * only by the key they are stored under.
	 */
	public static final String B_STATUS = "status";
	public static final String B_PAGEID = "pageid";
	public static final String B_TYPE_FLAG = "type_flag";
	public static final String B_TYPE_FLAG_MATERIAL = "3";
	public static final String B_STATUS_ACTIVE = "1";
	public static final String B_STATUS_CLICK = "2";
	public static final String B_STATUS_OPEN = "3";
	public static final String B_STATUS_DOWN = "4";
	public static final String B_STATUS_INSTALL = "5";
	/**
	 * adid through app_pkgname are mutable shared strings. Any code may overwrite them and the
	 * last write wins, with no locking here.
	 */
	public static String adid = "";
	public static String matid = "";
	public static String posid = "";
	public static String channelid = "";
	public static String app_pkgname = "";
	/**
	 * Returns wall-clock milliseconds, the same as System.currentTimeMillis. The value can jump if
	 * the device clock is changed.
	 */
	public static long getTime () {
		long now_time = System.currentTimeMillis();
		return now_time;
	}
	public static final String V_PREFERENCE_WEATHER = "V_PREFERENCE_WEATHER";
	public static final String V_PREFERENCE_TEMPERATURE = "V_PREFERENCE_TEMPERATURE";
	/**
	 * The stored string ends in 'Temperature' while the field name ends in 'TEMPERATURE'. Lookups
	 * are case-sensitive, so go through the constant.
	 */
	public static final String V_PREFERENCE_NOW_TEMPERATURE = "V_PREFERENCE_NOW_Temperature";
	/**
	 * Each _PKG field has a _CLASS field with the same prefix. The class values are fully
	 * qualified activity names.
	 */
	public static final String WEATHER_APP_2345_PKG = "com.tianqi2345";
	public static final String WEATHER_APP_TIANQITONG_PKG = "sina.mobile.tianqitong";
	public static final String WEATHER_APP_MOJI_PKG = "com.moji.mjweather";
	public static final String WEATHER_APP_2345_CLASS = "com.tianqi2345.weather.CoveryActivity";
	public static final String WEATHER_APP_TIANQITONG_CLASS = "com.sina.tianqitong.ui.main.Splash";
	public static final String WEATHER_APP_MOJI_CLASS = "com.moji.mjweather.CSplashScreen";
	public static final String CLOCK_APP_CLASS = "com.zdworks.android.zdclock.ui.MainActivity";
	public static final String CLOCK_APP_PKG = "com.zdworks.android.zdclock";
	public static final String v_interval_time = "v_interval_time";
	public static final String v_ad_is_GDT = "v_ad_is_GDT";
	public static final String v_ad_img_url = "v_ad_img_url";
	public static final String v_ad_title = "v_ad_title";
	public static final String v_ad_link_url = "v_ad_link_url";
	public static final String v_ad_is_show = "v_ad_is_show";
	public static final String v_ad_close_time = "v_ad_close_time";
	/**
	 * The stored string is 'v_add_times', with a trailing 's' that the field name lacks.
	 */
	public static final String v_add_time = "v_add_times";
	public static final String V_AD_LIST_CLOSE_TIME = "V_AD_LIST_CLOSE_TIME";
	public static final String v_show_times = "v_show_times";
	public static final String v_left_linkurl = "v_left_linkurl";
	public static final String v_WandH = "v_WandH";
}
