/*
 * Parses splash and interstitial ad entries from a JSON object's "data" array. getData reads the
 * cached text under the "insertscreen" preference key, Base64-decodes it and parses it. It yields
 * null when nothing is stored, the array is missing or empty, or the JSON is invalid.
 */
package com.ixvoro.browser.entity;

import android.text.TextUtils;
import android.util.Base64;

import com.ixvoro.browser.MyApp;
import com.ixvoro.browser.utils.JsonParseUtil;
import com.ixvoro.browser.utils.SPUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/***
 * 开屏广告插屏广告
 * */
public class InsertScreenAd {
	
	public int id;
	public int type;
	public String apkUrl;
	public String imageUrl;
	public String url;
	public String packageName;
	
	/**
	 * Null for null input or a missing or empty "data" array; a JSONException mid-array returns
	 * the entries parsed before it.
	 */
	public static ArrayList<InsertScreenAd> parseJson(JSONObject jsonobj){
		if(jsonobj == null)
			return null;
		ArrayList<InsertScreenAd> list = null;
		JSONArray jsonarray = JsonParseUtil.getJsonArray(jsonobj, "data");
		if(jsonarray != null && jsonarray.length()>0){
			list = new ArrayList<InsertScreenAd>();
			try {
				for(int i=0; i<jsonarray.length(); i++){
					InsertScreenAd pck = new InsertScreenAd();
					pck.id = JsonParseUtil.getInt(jsonarray.getJSONObject(i), "id");
					pck.type = JsonParseUtil.getInt(jsonarray.getJSONObject(i), "type");
					pck.apkUrl = JsonParseUtil.getString(jsonarray.getJSONObject(i), "apkurl");
					pck.imageUrl = JsonParseUtil.getString(jsonarray.getJSONObject(i), "imageurl");
					pck.url = JsonParseUtil.getString(jsonarray.getJSONObject(i), "url");
					pck.packageName = JsonParseUtil.getString(jsonarray.getJSONObject(i), "pck");
					list.add(pck);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return list;
	}
	
	/**获取本地的详细信息*/
	public static ArrayList<InsertScreenAd> getData(){
		ArrayList<InsertScreenAd> data = null;
		JSONObject jsonObj = null;
		String dataStr = SPUtil.getInstant(MyApp.getInstance()).getString("insertscreen", "");
		if(!TextUtils.isEmpty(dataStr)){
			// Decodes with default Base64 flags and builds the text with the platform default
			// charset.
			dataStr = new String(Base64.decode(dataStr.getBytes(), Base64.DEFAULT));
			try {
				jsonObj = new JSONObject(dataStr);
				data = parseJson(jsonObj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return data;
	}
}
