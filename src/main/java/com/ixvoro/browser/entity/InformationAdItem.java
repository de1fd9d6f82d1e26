/*
 * Holds one ad item attached to an information-flow entry, with plain accessors, and builds a list
 * of such items from a JSON array. InformationFlow.parse calls parseJson with its "aditem" array.
 */
package com.ixvoro.browser.entity;

import com.ixvoro.browser.utils.JsonParseUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InformationAdItem implements Serializable {

	public String itemurl;
	public String itemid;
	public String packagename;
	public String crc32;

	public String getItemurl() {
		return itemurl;
	}

	public void setItemurl(String itemurl) {
		this.itemurl = itemurl;
	}

	public String getItemid() {
		return itemid;
	}

	public void setItemid(String itemid) {
		this.itemid = itemid;
	}

	public String getPackagename() {
		return packagename;
	}

	public void setPackagename(String packagename) {
		this.packagename = packagename;
	}

	public String getCrc32() {
		return crc32;
	}

	public void setCrc32(String crc32) {
		this.crc32 = crc32;
	}

	/**
	 * Only "click" (into itemurl) and "q" (into packagename) are read, so itemid and crc32 stay
	 * null. jsonArray must be non-null because length() is called on it directly. If an element is
	 * not an object, the list returned holds the items before that index instead of being null.
	 */
	public static List<InformationAdItem> parseJson(JSONArray jsonArray) {
		List<InformationAdItem> informationAdItems = new ArrayList<InformationAdItem>();
		try {
			for (int i = 0; i < jsonArray.length(); i++) {
				InformationAdItem informationAdItem = new InformationAdItem();
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				informationAdItem.setItemurl(JsonParseUtil.getString(
						jsonObject, "click"));
				informationAdItem.setPackagename(JsonParseUtil.getString(
						jsonObject, "q"));
				informationAdItems.add(informationAdItem);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return informationAdItems;
	}

}
