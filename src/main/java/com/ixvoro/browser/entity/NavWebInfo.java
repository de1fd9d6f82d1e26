/*
 * Parses one navigation block into a tree: block, ClassifyWebInfo groups, WebInfoItem sites. With
 * type 1 each "weblist" element is an array of sites. With type 0 the block carries icon, classify
 * and descript, and each "subclassifylist" element holds its own title, url and weblist. Array
 * elements are taken as text and re-parsed by ClassifyWebInfo.parse, which reads them according to
 * the type it was given.
 */
package com.ixvoro.browser.entity;

import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/***
 * 分类的实体类 <br>
 * 分为两种显示方式 明文  一级分类包含二级子分类 （type=1 一级分类， type = 0 二级分类）
 */
public class NavWebInfo extends BaseWebInfo{
	public String descript;			//站点详细介绍
	public int type;		
	public ArrayList<ClassifyWebInfo> mList = new ArrayList<NavWebInfo.ClassifyWebInfo>();

	public NavWebInfo parse(JSONObject sJsonObject) {
		if (sJsonObject == null)
			return null;
		try {
			// A missing "type" throws and makes parse return null; mList keeps any groups added
			// before a later failure.
			type = sJsonObject.getInt("type"); // 0. 分类网址  1. 明文网址
			if(type == 1){
				//明文显示网站 （百度，腾讯等）
				JSONArray sJsonArray = sJsonObject.getJSONArray("weblist");
				if(sJsonArray != null){
					for(int i=0; i<sJsonArray.length(); i++){
						ClassifyWebInfo item = new ClassifyWebInfo(type);
						// The result of parse is not checked, so an element that fails still adds
						// a group, possibly empty.
						item.parse(sJsonArray.getString(i));
						mList.add(item);
					}
				}
			}else{
				// 0分类网址显示，包括二级分类内容
				icon = sJsonObject.getString("icon");
				title = sJsonObject.getString("classify");
				descript = sJsonObject.getString("descript");
				JSONArray sJsonArray = sJsonObject.getJSONArray("subclassifylist");
				if(sJsonArray != null){
					for(int i=0; i<sJsonArray.length(); i++){
						ClassifyWebInfo item = new ClassifyWebInfo(type);
						item.parse(sJsonArray.getString(i));
						mList.add(item);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return this;
	}
	
	/***一级分类下的子分类的列表  包括
	 *  type = 1 weblist
	 *  type = 0 包括二级标题 和 weblist
	 *   */
	public class ClassifyWebInfo extends BaseWebInfo{
		/**
		 * Copied from the parent block; 1 reads the text as an array of sites, otherwise as an
		 * object with subclassify, url and weblist.
		 */
		public int type;		
		public ArrayList<WebInfoItem> mList = new ArrayList<NavWebInfo.WebInfoItem>();
		
		public ClassifyWebInfo(int t){
			type = t;
		}
		
		public ClassifyWebInfo parse(String jsonstring) {
			try {
				// Empty text returns null before any JSON is built.
				if(TextUtils.isEmpty(jsonstring))
					return null;
				if(type == 1){
					JSONArray sJsonArray = new JSONArray(jsonstring);
					if(sJsonArray != null){
						for(int i=0; i<sJsonArray.length(); i++){
							WebInfoItem item = new WebInfoItem();
							item.parse(sJsonArray.getJSONObject(i));
							mList.add(item);
						}
					}
				}else{
					JSONObject sJsonObject = new JSONObject(jsonstring);
					title = sJsonObject.getString("subclassify");
					url = sJsonObject.getString("url");
					JSONArray sJsonArray = sJsonObject.getJSONArray("weblist");
					if(sJsonArray != null){
						for(int i=0; i<sJsonArray.length(); i++){
							WebInfoItem item = new WebInfoItem();
							item.parse(sJsonArray.getJSONObject(i));
							mList.add(item);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			return this;
		}
	}
	
	public class WebInfoItem extends BaseWebInfo{
		public WebInfoItem parse(JSONObject sJsonObject){
			if(sJsonObject == null)
				return null;
			try {
				title = sJsonObject.getString("title");
				url = sJsonObject.getString("url");
				// Icon is optional; a missing title or url throws, and parse returns null.
				if(sJsonObject.has("icon")){
					icon = sJsonObject.getString("icon");
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			return this;
		}
	}
	
}
