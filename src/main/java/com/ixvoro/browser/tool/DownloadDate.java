/*
 * Fetches a card's material JSON on a new thread and writes each item's fields into SPUtil
 * preferences under keys built from card id, group and position. It then posts to the main thread
 * to notify the four static adapters. A network or parse failure is printed, and the adapters are
 * not refreshed.
 */
package com.ixvoro.browser.tool;

import android.os.Handler;
import android.os.Looper;
import android.widget.BaseAdapter;

import com.ixvoro.browser.MyApp;
import com.ixvoro.browser.model.adapters.tctq.TctqWebPageAdapter;
import com.ixvoro.browser.net.HttpUtil;
import com.ixvoro.browser.utils.Constants;
import com.ixvoro.browser.utils.SPUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads the material of a home-page card (channel) into browser_spref, under the same keys
 * WelcomeActivity.getDate(int) writes from the assets, then refreshes the card lists.
 */
public class DownloadDate {
    /**
     * FIELDS and KEYS run in parallel: JSON field FIELDS[f] is stored under prefix KEYS[f], so
     * both arrays must keep the same length and order.
     */
    private static final String[] FIELDS = {"title", "sub_title", "content", "img_url", "link_url", "id", "pos_id",
            "channel_id", "material_id", "app_pkgname"};
    private static final String[] KEYS = {Constants.MODE_DATE_TITLE, Constants.MODE_DATE_SUB_TITLE,
            Constants.MODE_DATE_CONTENT, Constants.MODE_DATE_IMGURL, Constants.MODE_DATE_LINKURL, Constants.MODE_DATE_ID,
            Constants.MODE_DATE_POS_ID, Constants.MODE_DATE_CHANNAEL_ID, Constants.MODE_DATE_MAT_ID,
            Constants.MODE_DATE_APP_PKGNAME};

    /**
     * Bound to the main looper so adapters are notified on the UI thread.
     */
    private static Handler handler = new Handler(Looper.getMainLooper());

    public static void getDate(int cardId) {
        load(cardId, Constants.DATA_URL + cardId);
    }

    /** The "refresh" of a card: count is the batch asked for (2, 3, ...). */
    public static void getDate_count(int cardId, int count) {
        load(cardId, Constants.DATA_URL + cardId + "&count=" + count);
    }

    private static void load(final int cardId, final String url) {
        new Thread() {
            public void run() {
                try {
                    save(cardId, HttpUtil.getContentFromUrl(url));
                    handler.post(new Runnable() {
                        public void run() {
                            // The adapters are static and may be null when their screen is not
                            // built; refresh skips those.
                            refresh(TctqWebPageAdapter.mrtt_adp);
                            refresh(TctqWebPageAdapter.jxyd_adp);
                            refresh(TctqWebPageAdapter.mnAdp);
                            refresh(TctqWebPageAdapter.mnAdp2);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    private static void refresh(BaseAdapter adapter) {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private static void save(int cardId, String body) throws Exception {
        SPUtil sp = SPUtil.getInstant(MyApp.getInstance());
        // Android's getString gives a JSON null as the string "null". That marks the card as
        // having no banner and leaves its older item keys as they are.
        String data = new JSONObject(body).getString("data");
        if ("null".equals(data)) {
            sp.save(Constants.MODE_DATE_BANNER_IS_EXIST + cardId, false);
            return;
        }
        sp.save(Constants.MODE_DATE_BANNER_IS_EXIST + cardId, true);
        JSONObject json = new JSONObject(data);
        // Only group1 to group5 are read. A missing group is skipped, and its earlier keys remain.
        for (int g = 1; g <= 5; g++) {
            JSONArray array = json.optJSONArray("group" + g);
            if (array == null) {
                continue;
            }
            // For example, card 4 and group 2 give "4" + MODE_DATE_GROUP + "2". Item 0's title
            // then goes under MODE_DATE_TITLE plus that plus "0", and the item count under
            // MODE_DATE_LENGTH plus the group.
            String group = cardId + Constants.MODE_DATE_GROUP + g;
            sp.save(Constants.MODE_DATE_LENGTH + group, array.length());
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                for (int f = 0; f < FIELDS.length; f++) {
                    // A field missing from an item leaves any earlier value at that key.
                    if (item.has(FIELDS[f])) {
                        sp.save(KEYS[f] + group + i, item.getString(FIELDS[f]));
                    }
                }
                // Also indexes the ids by package name, so a later item with the same package
                // overwrites an earlier one.
                if (item.has("app_pkgname")) {
                    String pkg = item.getString("app_pkgname");
                    sp.save(pkg + Constants.MODE_DATE_ID, item.optString("id"));
                    sp.save(pkg + Constants.MODE_DATE_POS_ID, item.optString("pos_id"));
                    sp.save(pkg + Constants.MODE_DATE_CHANNAEL_ID, item.optString("channel_id"));
                    sp.save(pkg + Constants.MODE_DATE_MAT_ID, item.optString("material_id"));
                }
            }
        }
    }
}
