package com.dalrarel.data;

import org.json.JSONObject;

/**
 * User sent with the session start; toString gives its JSON text.
 */
public class UserInfo {

	public String userId;
	public String name;
	public int gender;
	public int age;

	@Override
	public String toString() {
		JSONObject json = new JSONObject();
		try {
			json.put("uid", userId);
			json.put("name", name);
			json.put("gender", gender);
			json.put("age", age);
		} catch (Exception e) {
		}
		return json.toString();
	}
}
