/*
 * Holds process-wide browser state in one eagerly built instance. It keeps the default preferences
 * set by the app, the active and finished download lists, notification ids, and the tab, web view
 * and thumbnail lists that MainActivity hands over. The ad-block white list and mobile-view list
 * are read lazily from "controller_lists" on first request and cached in memory. Only the white
 * list can be written back, one entry per line. None of the lists are synchronized, so callers
 * share and change them directly.
 */
package com.ixvoro.browser.controllers;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.widget.FrameLayout;

import com.ixvoro.browser.model.items.DownloadItem;
import com.ixvoro.browser.model.items.WebListItem;
import com.ixvoro.browser.ui.components.CustomWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Process-wide state: the default preferences, the download and notification bookkeeping, the tab
 * lists of MainActivity, and the ad-block white list and mobile-view URL list (URL substrings,
 * stored one per line in the "controller_lists" preferences file).
 */
public final class Controller {

    private static final String LISTS_FILE = "controller_lists";
    private static final String KEY_AD_BLOCK_WHITE_LIST = "AdBlockWhiteList";
    private static final String KEY_MOBILE_VIEW_URL_LIST = "MobileViewUrlList";

    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private static final Controller INSTANCE = new Controller();

    /**
     * null until setPreferences is called; getPreferences does not load anything itself.
     */
    private SharedPreferences mPreferences;
    private List<DownloadItem> mDownloadList = new ArrayList<DownloadItem>();
    private List<DownloadItem> mFinishDownloadList = new ArrayList<DownloadItem>();
    /**
     * Final, so callers always get the same list and must change it in place.
     */
    private final List<String> mNitisList = new ArrayList<String>();
    private List<CustomWebView> mWebViewList;
    private List<FrameLayout> mTabHostList;
    private List<WebListItem> mBitmapsList;
    private List<String> mAdBlockWhiteList;
    private List<String> mMobileViewUrlList;

    private Controller() {
    }

    public static Controller getInstance() {
        return INSTANCE;
    }

    public SharedPreferences getPreferences() {
        return mPreferences;
    }

    public void setPreferences(SharedPreferences preferences) {
        mPreferences = preferences;
    }

    public List<DownloadItem> getDownloadList() {
        return mDownloadList;
    }

    public void setDownloadList(List<DownloadItem> downloadList) {
        mDownloadList = downloadList;
    }

    public void addToDownload(DownloadItem item) {
        mDownloadList.add(item);
    }

    public void removeDownloadItem(DownloadItem item) {
        mDownloadList.remove(item);
    }

    public List<DownloadItem> getFinishDownloadList() {
        return mFinishDownloadList;
    }

    public void setFinishDownloadList(List<DownloadItem> finishDownloadList) {
        mFinishDownloadList = finishDownloadList;
    }

    /**
     * Ids of the download notifications, as decimal strings.
     */
    public List<String> getNitisList() {
        return mNitisList;
    }

    public void setWebViewList(List<CustomWebView> list) {
        mWebViewList = list;
    }

    public void setmTabHostList(List<FrameLayout> list) {
        mTabHostList = list;
    }

    public void setmBitmapsList(List<WebListItem> list) {
        mBitmapsList = list;
    }

    /**
     * Loaded on first call only; later calls return the cached list and ignore the context.
     */
    public List<String> getAdBlockWhiteList(Context context) {
        if (mAdBlockWhiteList == null) {
            mAdBlockWhiteList = loadList(context, KEY_AD_BLOCK_WHITE_LIST);
        }
        return mAdBlockWhiteList;
    }

    /**
     * The caller's list becomes the cache itself. Later edits to it show up at once but are saved
     * only by another set call.
     */
    public void setAdBlockWhiteList(Context context, List<String> list) {
        mAdBlockWhiteList = list;
        saveList(context, KEY_AD_BLOCK_WHITE_LIST, list);
    }

    /**
     * There is no setter, so this list only ever holds what was stored before its first load.
     */
    public List<String> getMobileViewUrlList(Context context) {
        if (mMobileViewUrlList == null) {
            mMobileViewUrlList = loadList(context, KEY_MOBILE_VIEW_URL_LIST);
        }
        return mMobileViewUrlList;
    }

    private static List<String> loadList(Context context, String key) {
        String value = context.getSharedPreferences(LISTS_FILE, Context.MODE_PRIVATE).getString(key, "");
        List<String> list = new ArrayList<String>();
        if (!TextUtils.isEmpty(value)) {
            // Split on newlines, e.g. "a.com\nb.com" gives two entries, and an empty or missing
            // value gives an empty list. Copying into an ArrayList keeps the result changeable.
            list.addAll(Arrays.asList(value.split("\n")));
        }
        return list;
    }

    private static void saveList(Context context, String key, List<String> list) {
        // Entries are joined with "\n", so an entry that itself holds a newline comes back as two
        // after the next load.
        context.getSharedPreferences(LISTS_FILE, Context.MODE_PRIVATE).edit()
                .putString(key, TextUtils.join("\n", list)).commit();
    }
}
