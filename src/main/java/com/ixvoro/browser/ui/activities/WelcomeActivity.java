/*
 * Chooses where the app goes at launch and refreshes the cached settings and content that later
 * launches rely on. onCreate records the screen size and opens the "browser_spref" preferences. It
 * then applies a two-day gate measured from the stored first-start time, and uses the v_ad_is_GDT
 * flag to route to SplashActivity, an in-house ScreenAdActivity, or straight to MainActivity. The
 * static getDate() starts location and three asynchronous HTTP requests whose callbacks write
 * results through the static editor and SPUtil. Because editor and mLocationClient are assigned
 * only in onCreate, that static refresh depends on an instance having been created first.
 */
package com.ixvoro.browser.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.ixvoro.browser.MyApp;
import com.ixvoro.browser.entity.ScreenAdInfo;
import com.ixvoro.browser.net.HttpController;
import com.ixvoro.browser.net.HttpUtil;
import com.ixvoro.browser.tool.DownloadDate;
import com.ixvoro.browser.utils.Constants;
import com.ixvoro.browser.utils.SPUtil;
import com.igexin.sdk.PushManager;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeActivity extends Activity{
	
	/**
	 * One shared xUtils client, used by all three static fetchers.
	 */
	static HttpUtils hUtils = new HttpUtils();
	/**
	 * Reassigned on every onCreate; the static HTTP callbacks write through it, so they always use
	 * the most recent instance's editor.
	 */
	static SharedPreferences.Editor editor;
	/**
	 * Copied from the application object in onCreate; locationCity configures and restarts it.
	 */
	public static LocationClient mLocationClient;
	
	SharedPreferences sp;
	/**
	 * These three fields are read and written only in initAd_TCTQ; onCreate declares its own local
	 * now_time.
	 */
	long now_time ;//当前时间
	long old_time ;//之前保存的时间
	long get_time ;//间隔时间
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getWandH();
		
		// The static network callbacks write to this same file, so the flags read here reflect the
		// previous launch's refresh.
		sp = getSharedPreferences("browser_spref", Context.MODE_PRIVATE);
		editor = sp.edit();
		mLocationClient = MyApp.getInstance().mLocationClient;
		PushManager.getInstance().initialize(this.getApplicationContext()); 
		
		//首次启动两天后才显示开屏广告
		long now_time = Constants.getTime();
		// Holds 0 until the first-start block below has run once.
		long last_time = sp.getLong("FIRST_START_TIME", 0l);
		// The threshold 48*60*60*1000 is 172,800,000 ms, two days; for example, a launch one day
		// after the first start gives 86,400,000, fails the test and goes to MainActivity, and
		// last_time 0 means a true first launch never shows an ad.
		boolean isShowTime = (now_time-last_time)>48*60*60*1000 && last_time!=0;
		Log.e("H", "**:"+(now_time-last_time)+"-last-"+last_time+"-now-"+now_time+"-isShowTime-"+isShowTime);
		
		// Defaults to true, so the splash route is taken until getAD has stored false.
		boolean isGDT = sp.getBoolean("v_ad_is_GDT", true);
		if(isShowTime){
			//开屏广告
			if(isGDT){
				initAd_GDT();//GDT广告
			}else{
				initAd_TCTQ();//自己广告
				// Runs after initAd_TCTQ may already have called finish(); the refresh is static
				// and asynchronous, so it still proceeds.
				getDate();
			}
		}else{
			// Starts the background refresh before leaving; results land in preferences after
			// MainActivity has started.
			getDate();
			Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
			startActivity(intent);
			finish();
		}
		
		// Evaluated whatever branch ran above, because finish() only schedules the activity's end
		// and does not stop this method.
		boolean isFirstStart = sp.getBoolean("IS_FIRST_START", true);
		if(isFirstStart){//获取一些参数
			// Parses the bundled assets date1, date2 and date5 into SPUtil.
			getDate(1);
			getDate(2);
			getDate(5);
			
			sp.edit().putBoolean("IS_FIRST_START",false).commit();
			// Stores the local now_time read above, so the two-day gate counts from this first
			// launch.
			sp.edit().putLong("FIRST_START_TIME", now_time).commit();
		}
	}
	
	/**
	 * Returns at once: every step only starts work, and the data arrives later in callbacks or
	 * location events.
	 */
	public static void getDate(){
		locationCity();//定位
		getList();
		getAD();
		getUpdate();
	}
	
	//自己广告
	private void initAd_TCTQ(){
		now_time = Constants.getTime();
		old_time = sp.getLong("v_ad_close_time", 0l);
		// The interval is stored in minutes by getAD, so "30" becomes 1,800,000 ms; the default
		// "0" gives 0, so any positive elapsed time shows the ad.
		get_time = Long.parseLong(sp.getString("v_interval_time", "0"))*60*1000;
		if((now_time - old_time) > get_time){
			//显示广告_1
			ScreenAdInfo adInfo = new ScreenAdInfo();
			adInfo.adImageUrl = SPUtil.getInstant(getApplicationContext()).getString("v_ad_img_url", "");
			adInfo.adUrl = SPUtil.getInstant(getApplicationContext()).getString("v_ad_link_url", "");
			adInfo.adTitle = SPUtil.getInstant(getApplicationContext()).getString("v_ad_title", "");
			adInfo.type = 2;
			ScreenAdActivity.actionScreenAd(WelcomeActivity.this,adInfo);
			// Records the display time, so the interval on the next launch is measured from now.
			editor.putLong("v_ad_close_time", Constants.getTime()).commit();
			finish();
		}else{
			// Inside the interval the splash route is used instead.
			initAd_GDT();
		}
	}
	//GDT广告
	private void initAd_GDT(){
		Intent intent = new Intent(WelcomeActivity.this, SplashActivity.class);
		startActivity(intent);
		finish();
	}
	/**
	 * Shows a cached ScreenAdInfo when one exists; otherwise it asks HttpController to fetch ad
	 * data for a later launch and goes to MainActivity.
	 */
	private void initAd_DK(){
		//显示广告_2
		ScreenAdInfo adInfo =  ScreenAdInfo.getItems();
		if(adInfo!=null){
			ScreenAdInfo ad = new ScreenAdInfo();
			// convertScreenAd builds the object actually passed on; the fresh instance only serves
			// as the receiver for that call.
			ad = ad.convertScreenAd(adInfo);
			ScreenAdActivity.actionScreenAd(WelcomeActivity.this,ad);
			finish();
		}else{
			//获取广告数据
			HttpController.getInstance().getScreenAdInfo();
			Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
			startActivity(intent);
			finish();
		}
	}

	private void getWandH(){
		DisplayMetrics mDisplayMetrics = new DisplayMetrics();  
        getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);  
        int W = mDisplayMetrics.widthPixels;  
        int H = mDisplayMetrics.heightPixels;  
		// Saved as width*height text, for example "1080*1920".
		SPUtil.getInstant(getApplicationContext()).save("v_WandH", W+"*"+H);
	}
	
	private static void getUpdate(){
		hUtils.send(HttpRequest.HttpMethod.GET, "http://api.example:8081/public/v1/media/newver.json?mid=1", new RequestCallBack<String>() {
		      @Override
		      public void onSuccess(ResponseInfo<String> responseInfo) {
		    		try {
		    			// The body is URL-decoded as UTF-8 before parsing.
		    			String jsonStr = URLDecoder.decode(responseInfo.result,"utf-8");
		    			
		    			JSONObject json = new JSONObject(jsonStr);
		    			String verdetail = json.getString("verdetail");     
		    			// verdetail is itself JSON text, so it is parsed a second time.
		    			JSONObject json_verdetail = new JSONObject(verdetail);
		    			
		    			// Each field is written only when present, so an absent field leaves the
		    			// value from an earlier check in place.
		    			if(json_verdetail.has("title")){
		    				String title = json_verdetail.getString("title");
		    				editor.putString("UPDATE_TITLE", title).commit();
		    			}
		    			if(json_verdetail.has("ver_name")){
		    				String ver_name = json_verdetail.getString("ver_name");
		    				editor.putString("UPDATE_ver_name", ver_name).commit();
		    			}
		    			if(json_verdetail.has("ver_code")){
		    				String ver_code = json_verdetail.getString("ver_code");
		    				editor.putString("UPDATE_ver_code", ver_code).commit();
		    			}
		    			if(json_verdetail.has("down_url")){
		    				String down_url = json_verdetail.getString("down_url");
		    				editor.putString("UPDATE_down_url", down_url).commit();
		    			}
		    			if(json_verdetail.has("description")){
		    				String description = json_verdetail.getString("description");
		    				editor.putString("UPDATE_description", description).commit();
		    			}
		    			
					} catch (Exception e) {
						// Any decode or parse error drops the remaining fields; failures in
						// onFailure are ignored in the same way.
						e.printStackTrace();
					}  		    			
		      }
		      @Override
		      public void onFailure(HttpException error, String msg) {
		      }
		});
	}
	
	//设置广告图片
	private static void getAD(){
		// Two-step fetch: the channel list for this card yields a channel id, and the materials
		// for that id supply the in-house ad and the v_ad_is_GDT flag.
		hUtils.send(HttpRequest.HttpMethod.GET, "http://api.example:8081/public/v1/channel/channelbymid.json?MId=1&cardid=-2", new RequestCallBack<String>() {
		      @Override
		      public void onSuccess(final ResponseInfo<String> responseInfo) {
		    		// The second request uses the blocking HttpUtil.getContentFromUrl, so this
		    		// work runs on a new thread rather than inside the callback.
		    		new Thread() { public void run() { try {
		    			
		    			String jsonStr1 = URLDecoder.decode(responseInfo.result,"utf-8");
		    			
		    			JSONObject json1 = new JSONObject(jsonStr1);
		    			String data1 = json1.getString("data");     
		    			JSONObject json_data1 = new JSONObject(data1);
		    			JSONArray jsonarray1 = json_data1.getJSONArray("list");
		    			if(jsonarray1.length()>0){
		    				// Only the first channel in the list is used; its id goes into the
		    				// material request and into several key suffixes below.
		    				int listid = Integer.parseInt(jsonarray1.getJSONObject(0).getString("id"));
		    				SPUtil.getInstant(MyApp.getInstance()).save("CHINNEL_ID_AD", listid+"");
		    				
		    				String jsonStr = HttpUtil.getContentFromUrl("http://api.example:8081/public/v1/placements/material.json?cId="+listid);
		    				JSONObject json = new JSONObject(jsonStr);
		    				String data = json.getString("data");     
		    				// A literal "null" data field sets the flag to true, which sends the
		    				// next launch to SplashActivity; any other value enables the in-house
		    				// ad path.
		    				if("null".equals(data)){
		    					editor.putBoolean("v_ad_is_GDT", true).commit();
		    				}else{
		    					editor.putBoolean("v_ad_is_GDT", false).commit();
		    				}
			    			JSONObject json_data = new JSONObject(data);
			    			JSONArray jsonarray = json_data.getJSONArray("group1");
			    			
			    			// Only the first entry of group1 is read. The image, title, link and
			    			// interval keys carry no suffix because initAd_TCTQ reads them
			    			// directly, while id-like keys get the channel id appended, for
			    			// example listid 7 gives "MODE_DATE_ID7".
			    			if(jsonarray.length()>0){
			    				if(jsonarray.getJSONObject(0).has("img_url")){
				    				String img_url = jsonarray.getJSONObject(0).getString("img_url");
				    				SPUtil.getInstant(MainActivity.INSTANCE).save("v_ad_img_url", img_url);
				    			}
				    			if(jsonarray.getJSONObject(0).has("title")){
				    				String title = jsonarray.getJSONObject(0).getString("title");
				    				SPUtil.getInstant(MainActivity.INSTANCE).save("v_ad_title", title);
				    			}
				    			if(jsonarray.getJSONObject(0).has("link_url")){
				    				String link_url = jsonarray.getJSONObject(0).getString("link_url");
				    				SPUtil.getInstant(MainActivity.INSTANCE).save("v_ad_link_url", link_url);
				    			}
				    			if(jsonarray.getJSONObject(0).has("material_id")){
				    				String material_id = jsonarray.getJSONObject(0).getString("material_id");
				    				SPUtil.getInstant(MainActivity.INSTANCE).save("MODE_DATE_MAT_ID"+listid, material_id);
				    			}
				    			if(jsonarray.getJSONObject(0).has("id")){
				    				String id = jsonarray.getJSONObject(0).getString("id");
				    				SPUtil.getInstant(MainActivity.INSTANCE).save("MODE_DATE_ID"+listid, id);
				    			}
				    			if(jsonarray.getJSONObject(0).has("pos_id")){
				    				String pos_id = jsonarray.getJSONObject(0).getString("pos_id");
				    				SPUtil.getInstant(MainActivity.INSTANCE).save("MODE_DATE_POS_ID"+listid, pos_id);
				    			}
				    			if(jsonarray.getJSONObject(0).has("show_times")){
				    				String show_times = jsonarray.getJSONObject(0).getString("show_times");
				    				SPUtil.getInstant(MainActivity.INSTANCE).save("v_show_times"+listid, show_times);
				    			}
				    			if(jsonarray.getJSONObject(0).has("interval_time")){
				    				String interval_time = jsonarray.getJSONObject(0).getString("interval_time");
				    				// Stored as the minutes string that initAd_TCTQ multiplies
				    				// out.
				    				SPUtil.getInstant(MainActivity.INSTANCE).save("v_interval_time", interval_time);
				    			}
			    			}
		    			}
		    			
					} catch (Exception e) {
						e.printStackTrace();
					} } }.start();
		      }
		      @Override
		      public void onFailure(HttpException error, String msg) {
		      }
		});
	}
	
	
	/**
	 * Caches the channel list: the count, then the id for each position i, and the cardid and
	 * title keyed by that id. For example, entry 0 with id "12", cardid "3" and a title gives
	 * MODE_LIST_ID0=12, MODE_LIST_CARDID12=3 and MODE_LIST_TITLE12; DownloadDate.getDate(12) is
	 * then called for that channel.
	 */
	private static void getList(){
		hUtils.send(HttpRequest.HttpMethod.GET, "http://api.example:8081/public/v1/channel/channelbymid.json?MId=1&cardid=0", new RequestCallBack<String>() {
		      @Override
		      public void onSuccess(ResponseInfo<String> responseInfo) {
		    		try {
		    			String jsonStr = URLDecoder.decode(responseInfo.result,"utf-8");
		    			JSONObject json = new JSONObject(jsonStr);
		    				    			
		    			String data = json.getString("data");     
		    			JSONObject json_data = new JSONObject(data);
		    			JSONArray jsonarray = json_data.getJSONArray("list");
		    			
		    			// The count is committed before the loop, so a parse error partway leaves
		    			// it larger than the number of entries written.
		    			editor.putInt("MODE_LIST_LENGTH", jsonarray.length()).commit();
		    			
		    			int length = jsonarray.length();
		    			for(int i=0;i<length;i++){
		    				int id = Integer.parseInt(jsonarray.getJSONObject(i).getString("id"));
		    				int cardid = Integer.parseInt(jsonarray.getJSONObject(i).getString("cardid"));
		    				String title = jsonarray.getJSONObject(i).getString("title");
		    				editor.putInt("MODE_LIST_ID"+i, id);
		    				editor.putInt("MODE_LIST_CARDID"+id, cardid);
		    				editor.putString("MODE_LIST_TITLE"+id, title);
		    				// Committed per entry, so entries before a failing one remain stored.
		    				editor.commit();
		    				
		    				//获取数据
		    				DownloadDate.getDate(id);
		    			}
		    		} catch (JSONException e) {
						e.printStackTrace();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}  		    			
		      }
		      @Override
		      public void onFailure(HttpException error, String msg) {
		      }
		});
	}
	
	
	//从本地获取数据
	private void getDate(int selete_id){

		// Loads a bundled asset named "date" plus the id, decoded as GB2312, and flattens its
		// groups into SPUtil keys; for example, id 2, group 1, item 0 gives
		// "MODE_DATE_TITLE2MODE_DATE_GROUP10".
		String fileName = "date"+selete_id;
		
		try {
			//获取res下的assets 数据
			InputStreamReader inputReader = new InputStreamReader(MyApp.getInstance().getApplicationContext().getResources().getAssets().open(fileName) ,"GB2312");
			BufferedReader bufReader = new BufferedReader(inputReader);
			String line="";
			String result="";
			// Lines are joined with no separator, which JSON parsing tolerates.
			while((line = bufReader.readLine()) != null){
				result += line;
			}		
			JSONObject sJsonObject = new JSONObject(result);
			if(sJsonObject != null){
				//解析json
				String data = sJsonObject.getString("data");     
    			// A literal "null" data field marks the banner as absent for this id, and nothing
    			// else is written.
    			if("null".equals(data)){
    				SPUtil.getInstant(MainActivity.INSTANCE).save("MODE_DATE_BANNER_IS_EXIST"+selete_id, false);
    				return;
    			}else{
    				SPUtil.getInstant(MainActivity.INSTANCE).save("MODE_DATE_BANNER_IS_EXIST"+selete_id, true);
    			}
    			JSONObject json_data = new JSONObject(data);
    			
    			String id = null;
    			String matid = null;
    			String posid = null;
    			String channelid = null;
    			
    			// Probes group1 to group5 by a substring test on the raw data text, not on the
    			// parsed object; missing groups are skipped.
    			for(int count=1;count<=5;count++){
    				if(data.contains("group"+count)){
    					JSONArray jsonarray = json_data.getJSONArray("group"+count);
		    			
						//保存数据量，类型
						SPUtil.getInstant(MainActivity.INSTANCE).save("MODE_DATE_LENGTH"+selete_id+"MODE_DATE_GROUP"+count, jsonarray.length());
						
		    			for(int i=0;i<jsonarray.length();i++){
		    				//有就加载，无就跳过
		    				if(jsonarray.getJSONObject(i).has("title")){
		    					String title = jsonarray.getJSONObject(i).getString("title");
								SPUtil.getInstant(MainActivity.INSTANCE).save("MODE_DATE_TITLE"+selete_id+"MODE_DATE_GROUP"+count+i, title);
		    				}
		    				if(jsonarray.getJSONObject(i).has("sub_title")){
		    					String sub_title = jsonarray.getJSONObject(i).getString("sub_title");
								SPUtil.getInstant(MainActivity.INSTANCE).save("MODE_DATE_SUB_TITLE"+selete_id+"MODE_DATE_GROUP"+count+i, sub_title);
		    				}
		    				if(jsonarray.getJSONObject(i).has("content")){
		    					String content = jsonarray.getJSONObject(i).getString("content");
								SPUtil.getInstant(MainActivity.INSTANCE).save("MODE_DATE_CONTENT"+selete_id+"MODE_DATE_GROUP"+count+i, content);
		    				}
		    				if(jsonarray.getJSONObject(i).has("img_url")){
		    					String imgurl = jsonarray.getJSONObject(i).getString("img_url");
								SPUtil.getInstant(MainActivity.INSTANCE).save("MODE_DATE_IMGURL"+selete_id+"MODE_DATE_GROUP"+count+i, imgurl);
		    				}
		    				if(jsonarray.getJSONObject(i).has("link_url")){
		    					String linkurl = jsonarray.getJSONObject(i).getString("link_url");
								SPUtil.getInstant(MainActivity.INSTANCE).save("MODE_DATE_LINKURL"+selete_id+"MODE_DATE_GROUP"+count+i, linkurl);
		    				}
		    				// id, posid, channelid and matid are declared outside the loops, so an
		    				// item lacking one of them reuses the previous item's value in the
		    				// per-package keys below.
		    				if(jsonarray.getJSONObject(i).has("id")){
		    					id = jsonarray.getJSONObject(i).getString("id");
								SPUtil.getInstant(MainActivity.INSTANCE).save("MODE_DATE_ID"+selete_id+"MODE_DATE_GROUP"+count+i, id);
		    				}
		    				if(jsonarray.getJSONObject(i).has("pos_id")){
		    					posid = jsonarray.getJSONObject(i).getString("pos_id");
								SPUtil.getInstant(MainActivity.INSTANCE).save("MODE_DATE_POS_ID"+selete_id+"MODE_DATE_GROUP"+count+i, posid);
		    				}
		    				if(jsonarray.getJSONObject(i).has("channel_id")){
		    					channelid = jsonarray.getJSONObject(i).getString("channel_id");
								SPUtil.getInstant(MainActivity.INSTANCE).save("MODE_DATE_CHANNAEL_ID"+selete_id+"MODE_DATE_GROUP"+count+i, channelid);
		    				}
		    				if(jsonarray.getJSONObject(i).has("material_id")){
		    					matid = jsonarray.getJSONObject(i).getString("material_id");
								SPUtil.getInstant(MainActivity.INSTANCE).save("MODE_DATE_MAT_ID"+selete_id+"MODE_DATE_GROUP"+count+i, matid);
		    				}
		    				if(jsonarray.getJSONObject(i).has("app_pkgname")){
		    					String app_pkgname = jsonarray.getJSONObject(i).getString("app_pkgname");
								SPUtil.getInstant(MainActivity.INSTANCE).save("MODE_DATE_APP_PKGNAME"+selete_id+"MODE_DATE_GROUP"+count+i, app_pkgname);
								// A second index keyed by package name, letting a lookup start
								// from an app package and find the ids of its item.
								SPUtil.getInstant(MainActivity.INSTANCE).save(app_pkgname+"MODE_DATE_ID", id);
								SPUtil.getInstant(MainActivity.INSTANCE).save(app_pkgname+"MODE_DATE_POS_ID", posid);
								SPUtil.getInstant(MainActivity.INSTANCE).save(app_pkgname+"MODE_DATE_CHANNAEL_ID", channelid);
								SPUtil.getInstant(MainActivity.INSTANCE).save(app_pkgname+"MODE_DATE_MAT_ID", matid);
		    				}
		    			}
    				}
    			}
			}
		} catch (Exception e) {
			// A missing asset or bad JSON is only logged; keys written before the failure stay
			// stored.
			e.printStackTrace();
		}
	}

	//定位城市
	private static void locationCity() {
		
		// Requests battery-saving mode, bd09ll coordinates and an address with the result.
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);
		option.setCoorType("bd09ll");
		option.setIsNeedAddress(true);
		mLocationClient.setLocOption(option);
		// A running client is stopped first, so every call ends with a fresh start().
		if(mLocationClient.isStarted()){
			mLocationClient.stop();
			mLocationClient.start();
		}else{
			mLocationClient.start();
		}
		
	}
	
}
