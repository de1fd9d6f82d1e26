/*
 * Holds one information-flow article: ids, texts, a time, image URLs, paging values and attached
 * ad items. parse fills an existing instance from a JSON string. It reads the image array, a
 * nested page-info string and an "aditem" array that it hands to InformationAdItem.parseJson. The
 * time string is passed through Util.getTimeDisplay before it is stored.
 */
package com.ixvoro.browser.entity;

import com.ixvoro.browser.utils.JsonParseUtil;
import com.ixvoro.browser.utils.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class InformationFlow implements Serializable {

	public String id;
	public String image_type;
	public String time;
	public String source;
	public int section_id;
	public String title;
	public String content;
	public String type;
	public String url;
	public String packagename;
	public String pagecount;
	public String pagesize;
	/**
	 * Starts as an empty list so parse can append to it. Parsing twice into one instance therefore
	 * adds the images twice. The full constructor replaces the list with the caller's.
	 */
	public List<String> imageList = new ArrayList<String>();
	public List<InformationAdItem> infoAdItem;

	public InformationFlow() {
		super();
	}
	
	public InformationFlow(String id, String image_type, String time,String source,
			int section_id, String title, String content, String type,String url,
			String packagename,List<String> imageList,List<InformationAdItem> infoAdItem,String pagecount, String pagesize) {
		super();
		this.id = id;
		this.image_type = image_type;
		this.time = time;
		this.source = source;
		this.section_id = section_id;
		this.title = title;
		this.content = content;
		this.type = type;
		this.url = url;
		this.packagename = packagename;
		this.imageList = imageList;
		this.infoAdItem = infoAdItem;
		this.pagecount=pagecount;
		this.pagesize=pagesize;
	}

	/**
	 * Any exception stops parsing at that point, and the method still returns this. Fields set
	 * before the failure keep their values, and later ones stay as they were.
	 */
	public InformationFlow parse(String jsonString) {
		try {
			JSONObject sJsonObject = new JSONObject(jsonString);
			this.source = JsonParseUtil.getString(sJsonObject, "bq");
			this.section_id = JsonParseUtil.getInt(sJsonObject, "br");
			this.id = JsonParseUtil.getString(sJsonObject, "i");
			this.type = JsonParseUtil.getString(sJsonObject, "p");
			this.url = JsonParseUtil.getString(sJsonObject, "au");

			JSONArray imageJSONArray = JsonParseUtil.getJsonArray(sJsonObject,
					"bo");
			if (imageJSONArray != null && imageJSONArray.length() > 0) {
				int size = imageJSONArray.length();
				for (int i = 0; i < size; i++) {
					JSONObject j = new JSONObject(imageJSONArray.getString(i));
					String url = JsonParseUtil.getString(j, "au");
					// Overwritten for each image, so image_type ends holding the last image's "bu"
					// value.
					this.image_type = JsonParseUtil.getString(j, "bu");
					imageList.add(url);
				}
			}

			this.content = JsonParseUtil.getString(sJsonObject, "l");
			this.title = JsonParseUtil.getString(sJsonObject, "k");

			this.packagename = JsonParseUtil.getString(sJsonObject, "af");
			// The "bm" value is itself a JSON string and is parsed a second time for "a2" and
			// "a3". pagecount and pagesize stay unchanged when it is null.
			String pageinfo = JsonParseUtil.getString(sJsonObject, "bm");
			if(pageinfo!=null){
				JSONObject pageinfoJb=new JSONObject(pageinfo);
				this.pagecount=JsonParseUtil.getString(pageinfoJb, "a2");
				this.pagesize=JsonParseUtil.getString(pageinfoJb, "a3");
			}
			
			this.time = Util.getTimeDisplay(JsonParseUtil.getString(sJsonObject,
					"bp"));

			JSONArray itemAdInfoArr = JsonParseUtil.getJsonArray(sJsonObject,
					"aditem");
			// infoAdItem stays null, not an empty list, when "aditem" is missing or empty.
			if (itemAdInfoArr != null && itemAdInfoArr.length() > 0) {
				this.infoAdItem = InformationAdItem.parseJson(itemAdInfoArr);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return this;
	}

	@Override
	public String toString() {
		return "InformationFlow [id=" + id + ", image_type=" + image_type
				+ ", time=" + time + ", source=" + source + ", section_id="
				+ section_id + ", title=" + title + ", content=" + content
				+ ", type=" + type + ", url=" + url + ", packagename="
				+ packagename + ", pagecount=" + pagecount + ", pagesize="
				+ pagesize + ", imageList=" + imageList + ", infoAdItem="
				+ infoAdItem + "]";
	}
}
