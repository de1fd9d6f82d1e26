/*
 * Parses a JSON response into a status string and a list of video items, handing the list to
 * VideoItemInfo.parseJson. parseJSON always returns an object. If a key is missing, the
 * JSONException is printed and any field not yet set stays null.
 */
package com.ixvoro.browser.entity;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoInfo implements Serializable {
    
    public String status;
    public ArrayList<VideoItemInfo> data;
    public ArrayList<VideoItemInfo> getData() {
        return data;
    }
    public void setData(ArrayList<VideoItemInfo> data) {
        this.data = data;
    }
    public String getStatus() {
        return status;
    }
    public void setStatus(String status) {
        this.status = status;
    }
    
    public static VideoInfo parseJSON(JSONObject jsonObject){
        VideoInfo videoInfo = new VideoInfo();
        try {
            videoInfo.setStatus(jsonObject.getString("a"));
            videoInfo.setData(VideoItemInfo.parseJson(jsonObject.getJSONObject("b")));
        } catch (JSONException e) {
            e.printStackTrace();
        } 
        return videoInfo;
    }
}
