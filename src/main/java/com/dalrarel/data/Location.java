package com.dalrarel.data;

import org.json.JSONObject;

/**
 * Location sent with the session start; toString gives its JSON text.
 */
public class Location {

	public double latitude;
	public double longitude;
	public String province;
	public String city;

	@Override
	public String toString() {
		JSONObject json = new JSONObject();
		try {
			json.put("lat", latitude);
			json.put("lng", longitude);
			json.put("province", province);
			json.put("city", city);
		} catch (Exception e) {
		}
		return json.toString();
	}
}
