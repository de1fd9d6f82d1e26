/*
 * Holds one shortcut entry with a title, an icon and a URL, filled from a JSON object by parse.
 * parse never sets id, type or bitmap, and both flags keep their false defaults.
 */
package com.ixvoro.browser.entity;

import android.graphics.Bitmap;

import java.io.Serializable;

import org.json.JSONObject;

public class HotWebInfo implements Serializable {
	public String title;
	public String url;
	public String icon;
	public Bitmap bitmap;
	public int id;
	public int type;
	public boolean isnotweb=false;
	public boolean isdelete = false;

	/**
	 * Returns null for a null object or when any of "title", "icon" or "url" is missing. Otherwise
	 * it returns this instance.
	 */
	public HotWebInfo parse(JSONObject jsonObject) {
		if (jsonObject == null)
			return null;
		try {
			this.title = jsonObject.getString("title");
			this.icon = jsonObject.getString("icon");
			this.url = jsonObject.getString("url");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return this;
	}

}
