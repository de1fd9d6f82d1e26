/*
 * Turns the "bk" array of a search response into entries, mapping short keys k, i, au, q and f to
 * title, id, url, pachageName and f.
 */
package com.ixvoro.browser.entity;

import com.ixvoro.browser.utils.JsonParseUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/***
 * 分类的搜索信息 <br>
 *  
 */
public class NavWebInfoSearch {
	public String title;			//网址名称（腾讯）
	public String id;			//标签（导航分类）
	public String url;			//网址URL（http://www.qq.com）
	public String pachageName;		// 移动客户端
	public int f;
	
	/**
	 * Null for null input or a missing "bk" array.
	 */
	public static ArrayList<NavWebInfoSearch> parse(JSONObject Json) {
		if (Json == null)
			return null;
		ArrayList<NavWebInfoSearch> list = null;
		try {
			JSONArray jsonarray = JsonParseUtil.getJsonArray(Json, "bk");
			if(jsonarray == null)
				return null;
			list = new ArrayList<NavWebInfoSearch>();
			for(int i=0; i<jsonarray.length(); i++) {
				NavWebInfoSearch item = new NavWebInfoSearch();
				item.title = JsonParseUtil.getString(jsonarray.getJSONObject(i), "k");
				item.id = JsonParseUtil.getString(jsonarray.getJSONObject(i), "i");
				item.url = JsonParseUtil.getString(jsonarray.getJSONObject(i), "au");
				item.pachageName = JsonParseUtil.getString(jsonarray.getJSONObject(i), "q");
				item.f = JsonParseUtil.getInt(jsonarray.getJSONObject(i), "f");
				list.add(item);
			}
			return list;
		} catch (JSONException e) {
			e.printStackTrace();
			// items parsed before the failure are still returned
			return list;
		}
	}
}
