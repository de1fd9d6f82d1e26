/*
 * Turns a JSON array of hot-search entries into HotSearch objects, each holding an id and a search
 * key.
 */
package com.ixvoro.browser.entity;

import com.ixvoro.browser.utils.JsonParseUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class HotSearch {
	public int id;
	public String key;
	
	
	/**
	 * Returns null both for null input and when any element is not a JSON object, discarding the
	 * entries already parsed. An empty array gives an empty list.
	 */
	public static ArrayList<HotSearch> parseJson(JSONArray jsonArray){
		if(jsonArray==null){
			return null;
		}
		ArrayList<HotSearch> hotSearches=new ArrayList<HotSearch>();
		try {
			for (int i = 0; i < jsonArray.length(); i++) {
				HotSearch ht=new HotSearch();
				
				ht.id=JsonParseUtil.getInt(jsonArray.getJSONObject(i), "id");
				ht.key=JsonParseUtil.getString(jsonArray.getJSONObject(i), "key");
				hotSearches.add(ht);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		
		return hotSearches;
	}
	
	
	
}
