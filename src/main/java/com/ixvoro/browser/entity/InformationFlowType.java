/*
 * Parses one information-flow section from a JSON string and shortens its title for display.
 */
package com.ixvoro.browser.entity;

import com.ixvoro.browser.utils.JsonParseUtil;

import java.io.Serializable;

import org.json.JSONObject;

public class InformationFlowType implements Serializable {

	public String section_id; // 栏目ID
	public String title; // 栏目标题
	public String icon;
	public String section_type;
	public boolean is_sub;
	public String description;

	public InformationFlowType parse(String jsonString) {
		try {
			JSONObject sJsonObject = new JSONObject(jsonString);
			this.section_id = JsonParseUtil.getString(sJsonObject, "i");
			this.title = JsonParseUtil.getString(sJsonObject, "k");
			this.icon = JsonParseUtil.getString(sJsonObject, "j");
			// For example, "每日推荐" becomes "精选", a title containing "所有" becomes "全部", "今日精选" is
			// cut to "今日", and any other title longer than two characters keeps only its first
			// two. A null title throws here, and the catch then leaves description unset.
			if (this.title.contains("每日")) {
				this.title = "精选";
			} else if (this.title.contains("所有")) {
				this.title = "全部";
			}else if (this.title.contains("精选")) {
				this.title = this.title.substring(0,2);
			} else if (this.title.length() > 2) {
				this.title=this.title.substring(0, 2);
			}
			this.description = JsonParseUtil.getString(sJsonObject, "aq");

			System.out.println("title" + this.title);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return this;
	}
}
