/*
 * Holds one video entry and builds a list of them from the array under key "bk" of a JSON object.
 * Each field starts as an empty string. The getters for apkurl, packageName and url return the
 * value trimmed and pass null through.
 */
package com.ixvoro.browser.entity;

import com.ixvoro.browser.utils.JsonParseUtil;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoItemInfo implements Serializable {

    private String apkurl = "";
    private String descript = "";
    private String imageurl = "";
    private String packageName = "";
    private String title = "";
    private String url = "";

    public String getApkurl() {
        // Trimming happens only on read, so the stored value keeps its whitespace and toString
        // shows the untrimmed text.
        return apkurl != null ? apkurl.trim() : apkurl;
    }

    public void setApkurl(String apkurl) {
        this.apkurl = apkurl;
    }

    public String getDescript() {
        return descript;
    }

    public void setDescript(String descript) {
        this.descript = descript;
    }

    public String getImageurl() {
        return imageurl;
    }

    public void setImageurl(String imageurl) {
        this.imageurl = imageurl;
    }

    public String getPackageName() {
        return packageName != null ? packageName.trim() : packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url != null ? url.trim() : url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Returns the items parsed before any JSONException. A missing "bk" array gives an empty list,
     * and an element that is not an object stops the loop but keeps the earlier items. Each field
     * is read through JsonParseUtil.getString.
     */
    public static ArrayList<VideoItemInfo> parseJson(JSONObject jsonObject) {
        ArrayList<VideoItemInfo> mList = new ArrayList<VideoItemInfo>();
        try {
            JSONArray jsonArray = jsonObject.getJSONArray("bk");
            for (int i = 0; i < jsonArray.length(); i++) {
                VideoItemInfo itemInfo = new VideoItemInfo();
                JSONObject info = jsonArray.getJSONObject(i);
                itemInfo.setApkurl(JsonParseUtil.getString(info, "aa"));
                itemInfo.setDescript(JsonParseUtil.getString(info, "bv"));
                itemInfo.setImageurl(JsonParseUtil.getString(info, "ax"));
                itemInfo.setPackageName(JsonParseUtil.getString(info, "q"));
                itemInfo.setTitle(JsonParseUtil.getString(info, "k"));
                itemInfo.setUrl(JsonParseUtil.getString(info, "au"));
                mList.add(itemInfo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mList;
    }

    @Override
    public String toString() {
        return "VideoItemInfo [apkurl=" + apkurl + ", descript=" + descript + ", imageurl=" + imageurl + ", packageName="
                + packageName + ", title=" + title + ", url=" + url + "]";
    }

}
