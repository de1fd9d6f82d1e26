/*
 * Fetches configuration, ad, hot-search, grid-site, news-feed and update data from the app's
 * server through blocking HttpUtil calls, and caches the results in SPUtil preferences, the ad
 * stores and fields of MyApp. Each method wraps its whole body in one try, so a network, HTTP or
 * JSON failure is printed and skips the remaining steps. After a failure, list methods return
 * null, except getInformationFlowType, which returns the entries it gathered before the failure,
 * and checkAppUpdate sends message 1. getData and getInfoItems unwrap the two envelope shapes, and
 * the single instance keeps no state, so calls may come in any order.
 */
package com.ixvoro.browser.net;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Base64;

import com.ixvoro.browser.MyApp;
import com.ixvoro.browser.entity.BannerAd;
import com.ixvoro.browser.entity.HotSearch;
import com.ixvoro.browser.entity.HotWebInfo;
import com.ixvoro.browser.entity.IconAd;
import com.ixvoro.browser.entity.InformationFlow;
import com.ixvoro.browser.entity.InformationFlowType;
import com.ixvoro.browser.entity.InsertHtml;
import com.ixvoro.browser.entity.InsertScreenAd;
import com.ixvoro.browser.entity.ScreenAdInfo;
import com.ixvoro.browser.providers.StatisticsWrapper;
import com.ixvoro.browser.ui.activities.UpdateAlertDialog;
import com.ixvoro.browser.ui.activities.UpdateProgressDialog;
import com.ixvoro.browser.utils.Constants;
import com.ixvoro.browser.utils.SPUtil;
import com.ixvoro.browser.utils.SettingInfo;
import com.ixvoro.browser.utils.Util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Blocking requests to the app's own server; callers run them on worker threads. Answers of the
 * Constants.borwser_url endpoints carry their payload under "data"; the info-flow endpoints
 * (203.0.113.10) carry their list under "b"."bk".
 */
public class HttpController {
    private static final String URL_NAVIGATE_INDEX = Constants.borwser_url + "/navigate/index.json";
    private static final String URL_SEARCH_URL = Constants.borwser_url + "/search/url.json";
    private static final String URL_INSERT_HTML = Constants.borwser_url + "/insert/html.json";
    private static final String URL_INSERT_LOCATION = Constants.borwser_url + "/insert/location.json";
    private static final String URL_BANNER_AD = Constants.borwser_url + "/ad/banner.json";
    private static final String URL_SCREEN_AD = Constants.borwser_url + "/ad/screen.json?maxid=";
    private static final String URL_HOT_SEARCH = Constants.borwser_url + "/hotsearch.json";
    private static final String URL_ICON_AD = Constants.borwser_url + "/ad/icon.json";
    private static final String URL_INSERT_SCREEN_AD = Constants.borwser_url + "/ad/insertscreen.json";
    private static final String URL_UPLOAD_STATISTICS = Constants.borwser_url + "/statistics/upload.json";
    private static final String ASSET_HOT_WEB = "hotweb.json";
    private static final String INFO_FLOW_PAGE_SIZE = "10";

    private static HttpController instance;

    /**
     * Synchronized so that concurrent first calls from worker threads still create only one
     * instance.
     */
    public static synchronized HttpController getInstance() {
        if (instance == null) {
            instance = new HttpController();
        }
        return instance;
    }

    /**
     * Uses the application context so that the singleton never holds on to an Activity between
     * requests.
     */
    private Context context() {
        return MyApp.getInstance().getApplicationContext();
    }

    /**
     * Parses the whole body as a JSON object, and a body that is not one throws. opt returns null
     * when "data" is absent and JSONObject.NULL when it is a JSON null.
     */
    private Object getData(String url) throws Exception {
        return new JSONObject(HttpUtil.getContentFromUrl(url)).opt("data");
    }

    /**
     * Returns null when "data" is absent, null or not an array, so callers must check before
     * indexing.
     */
    private JSONArray getDataArray(String url) throws Exception {
        Object data = getData(url);
        return data instanceof JSONArray ? (JSONArray) data : null;
    }

    public void uploadStatistics(String body) {
        // post throws on any status other than 200, so the upload time is recorded and the logs
        // are cleared only after a successful upload. After a failure the logs stay for the next
        // call. clearLogs gets the logLastUploadId already stored in the settings, because this
        // method does not change it.
        try {
            HttpUtil.post(URL_UPLOAD_STATISTICS, body, "text/plain; charset=utf-8");
            SettingInfo setting = SettingInfo.getInstance();
            setting.logLastUpdateTime = System.currentTimeMillis();
            StatisticsWrapper.clearLogs(setting.logLastUploadId);
            setting.save();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void getNavigateIndex() {
        try {
            Object data = getData(URL_NAVIGATE_INDEX);
            // Both checks are needed, because a "data": null answer yields JSONObject.NULL, which
            // would otherwise be saved as the text "null".
            if (data != null && data != JSONObject.NULL) {
                SPUtil.getInstant(context()).save(Constants.NAVIGATE_INDEX, String.valueOf(data));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void getSearchUrl() {
        try {
            Object data = getData(URL_SEARCH_URL);
            // Any data that is not an object stores "", which replaces a URL saved earlier.
            // optString also gives "" when "url" is missing.
            String url = data instanceof JSONObject ? ((JSONObject) data).optString("url") : "";
            SPUtil.getInstant(context()).save(Constants.SERACH_URL, url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void getInsertHtml() {
        try {
            JSONArray array = getDataArray(URL_INSERT_HTML);
            ArrayList<InsertHtml> list = InsertHtml.parseJson(array);
            // Each entry is inserted first, and only then is the raw array kept in preferences as
            // it arrived.
            if (list != null) {
                for (InsertHtml html : list) {
                    InsertHtml.insert(html);
                }
                SPUtil.getInstant(context()).save(Constants.INSERT_HTML, array.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void getInsertHtmlLocation() {
        try {
            JSONArray array = getDataArray(URL_INSERT_LOCATION);
            if (array != null) {
                SPUtil.getInstant(context()).save(Constants.INSERT_LOCATION, array.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void getBannerAd() {
        try {
            JSONArray array = getDataArray(URL_BANNER_AD);
            // When array is null the loop is skipped, but queryAll below still reloads
            // MyApp.bannerAds from the stored ads.
            for (int i = 0; array != null && i < array.length(); i++) {
                BannerAd.insert(BannerAd.parseJson(array.getJSONObject(i)));
            }
            MyApp.getInstance().bannerAds = BannerAd.queryAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void getIconAd() {
        try {
            JSONArray array = getDataArray(URL_ICON_AD);
            for (int i = 0; array != null && i < array.length(); i++) {
                IconAd.insert(IconAd.parseJson(array.getJSONObject(i)));
            }
            // The in-memory list is read back from the store, so it also holds icon ads saved by
            // earlier calls, not only this answer.
            MyApp.getInstance().iconAds = IconAd.queryAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void getScreenAdInfo() {
        try {
            // Appends the largest stored ad id to the query string.
            Object data = getData(URL_SCREEN_AD + ScreenAdInfo.getMaxAdId());
            if (data instanceof JSONObject) {
                ScreenAdInfo info = new ScreenAdInfo().parse(data.toString());
                if (info != null) {
                    // adCID is copied from adID before the ad is stored.
                    info.adCID = info.adID;
                    ScreenAdInfo.addItem(info);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void getHotSearch() {
        try {
            JSONArray array = getDataArray(URL_HOT_SEARCH);
            if (HotSearch.parseJson(array) != null) {
                SPUtil.getInstant(context()).save(Constants.HOT_SEARCH, array.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Fetches the popup ads and keeps the answer Base64-encoded for InsertScreenAd.getData(). */
    public ArrayList<InsertScreenAd> getInsertScreenAd() {
        try {
            String body = HttpUtil.getContentFromUrl(URL_INSERT_SCREEN_AD);
            ArrayList<InsertScreenAd> list = InsertScreenAd.parseJson(new JSONObject(body));
            // NO_WRAP keeps the encoded body on one line. When parsing yields null, "" is stored,
            // which clears the previously cached ads.
            SPUtil.getInstant(context()).save(Constants.INSERTSCREEN_DATA,
                    list == null ? "" : Base64.encodeToString(body.getBytes("UTF-8"), Base64.NO_WRAP));
            return list;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Grid sites shipped in assets/hotweb.json (array of {title, icon, url}). */
    public ArrayList<HotWebInfo> getHotWebListsFromAssets() {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(context().getAssets().open(ASSET_HOT_WEB), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            // readLine drops line breaks. A JSON file still parses, because breaks outside strings
            // are only whitespace and JSON strings cannot contain raw breaks.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
            JSONArray array = new JSONArray(sb.toString());
            ArrayList<HotWebInfo> list = new ArrayList<HotWebInfo>();
            for (int i = 0; i < array.length(); i++) {
                HotWebInfo info = new HotWebInfo().parse(array.getJSONObject(i));
                // Entries that parse to null are left out instead of ending the whole list.
                if (info != null) {
                    list.add(info);
                }
            }
            return list;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Grid sites from the grid channel (cardid=-3): stores its id under CHINNEL_ID_JGG and, per
     * site, the ids the click report needs, keyed by channel and link.
     */
    public ArrayList<HotWebInfo> getHotWebList() {
        try {
            JSONObject channels = new JSONObject(HttpUtil.getContentFromUrl(Constants.GET_DATA_JGG));
            // "data" holds JSON text, not an object, so it is parsed a second time. The same
            // applies to the second request below.
            JSONArray list = new JSONObject(channels.getString("data")).getJSONArray("list");
            if (list.length() == 0) {
                return null;
            }
            // Only the first channel of the list is used. An empty list returns null before any
            // preference is written.
            String channel = list.getJSONObject(0).getString("id");
            SPUtil sp = SPUtil.getInstant(context());
            sp.save(Constants.CHINNEL_ID_JGG, channel);
            String data = new JSONObject(HttpUtil.getContentFromUrl(Constants.DATA_URL + channel)).getString("data");
            JSONArray items = new JSONObject(data).getJSONArray("group1");
            ArrayList<HotWebInfo> result = new ArrayList<HotWebInfo>();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                HotWebInfo info = new HotWebInfo();
                info.title = item.getString("title");
                info.icon = item.optString("img_url");
                info.url = item.getString("link_url");
                // Keys join prefix, channel id and link. For example, channel "7" and link "u"
                // give MODE_DATE_ID + "7u". An item without "title" or "link_url" throws, so the
                // method returns null even though keys for the earlier items are already saved.
                sp.save(Constants.MODE_DATE_POS_ID + channel + info.url, item.optString("pos_id"));
                sp.save(Constants.MODE_DATE_ID + channel + info.url, item.optString("id"));
                sp.save(Constants.MODE_DATE_MAT_ID + channel + info.url, item.optString("material_id"));
                result.add(info);
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The news-feed envelope. Returns null when "b" is missing or has no "bk" array.
     */
    private JSONArray getInfoItems(String url) throws Exception {
        JSONObject b = new JSONObject(HttpUtil.getContentFromUrl(url)).optJSONObject("b");
        return b == null ? null : b.optJSONArray("bk");
    }

    /** Sections the server offers that are not yet subscribed. */
    public ArrayList<InformationFlowType> getInformationFlowType(Context context, ArrayList<InformationFlowType> subscribed) {
        ArrayList<InformationFlowType> result = new ArrayList<InformationFlowType>();
        try {
            JSONArray items = getInfoItems(Constants.InfoFlowType);
            for (int i = 0; items != null && i < items.length(); i++) {
                // getString on an object element returns that element's JSON text, which is what
                // parse expects.
                InformationFlowType type = new InformationFlowType().parse(items.getString(i));
                boolean isSub = false;
                // A null subscribed list counts as nothing subscribed. Matching is by section_id
                // only.
                for (int j = 0; subscribed != null && j < subscribed.size(); j++) {
                    if (subscribed.get(j).section_id != null && subscribed.get(j).section_id.equals(type.section_id)) {
                        isSub = true;
                        break;
                    }
                }
                // Sections without a title are dropped.
                if (!isSub && type.title != null) {
                    result.add(type);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /** One page of a section; pageSize "" means the default size. Null on failure. */
    public ArrayList<InformationFlow> getInformationFlowList(String sectionId, int page, String pageSize) {
        try {
            // A null or empty pageSize falls back to "10".
            String ps = pageSize == null || pageSize.length() == 0 ? INFO_FLOW_PAGE_SIZE : pageSize;
            // The arguments go to Constants.InfoFlow in the order page, page size, section id,
            // which must match its placeholders.
            JSONArray items = getInfoItems(String.format(Constants.InfoFlow, page, ps, sectionId));
            // A missing "bk" array gives null, while an empty array gives an empty list.
            if (items == null) {
                return null;
            }
            ArrayList<InformationFlow> list = new ArrayList<InformationFlow>();
            for (int i = 0; i < items.length(); i++) {
                list.add(new InformationFlow().parse(items.getString(i)));
            }
            return list;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Asks the server for the newest version and offers it; otherwise tells the handler: what 1 =
     * no network, 0 = already the latest.
     */
    public void checkAppUpdate(Handler handler, int type) {
        // Sends message 1 right away when offline, without making a request.
        if (!NetworkStatus.getInstance().isConnected()) {
            handler.sendEmptyMessage(1);
            return;
        }
        try {
            // The whole answer is URL-decoded before parsing, and "verdetail" holds JSON text that
            // is parsed again.
            JSONObject json = new JSONObject(URLDecoder.decode(HttpUtil.getContentFromUrl(Constants.UPDATE_APP), "utf-8"));
            JSONObject detail = new JSONObject(json.getString("verdetail"));
            // A missing ver_code reads as 0. A non-numeric one throws NumberFormatException, which
            // leads to message 1, so 1 also covers every failure, not only a missing network.
            int verCode = Integer.parseInt(detail.optString("ver_code", "0"));
            // When an update is offered the method returns without sending any message to the
            // handler.
            if (verCode > Util.getAppVersionCode()) {
                UpdateAlertDialog.actionUpdateAlertDialog(context(), detail.optString("description"),
                        detail.optString("down_url"), detail.optString("ver_name"), verCode);
                return;
            }
            handler.sendEmptyMessage(0);
        } catch (Exception e) {
            e.printStackTrace();
            handler.sendEmptyMessage(1);
        }
    }

    /** Downloads the update APK with a progress dialog. */
    public void downloadApk(String url) {
        Intent intent = new Intent(context(), UpdateProgressDialog.class);
        intent.putExtra("url", url);
        // NEW_TASK is required because the activity is started from the application context, not
        // from an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context().startActivity(intent);
    }
}
