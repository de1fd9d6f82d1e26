/*
 * Shows apps from the PreLoad store in a grid over the device wallpaper and closes when the user
 * touches outside the content area. The list is read on a plain background thread, which then
 * posts message 0 to mHandler. The handler builds the adapter on the UI thread only when the list
 * has items. Tapping an item starts an install progress on its PreAppView, or launches the app if
 * it is installed. The first tap on an item whose isMiaoWanVisible flag is set clears that flag
 * and saves it.
 */
package com.ixvoro.browser.ui.activities;

import android.app.Activity;
import android.app.WallpaperManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.ixvoro.browser.R;
import com.ixvoro.browser.db.PreLoad;
import com.ixvoro.browser.utils.PackageUtil;
import com.ixvoro.browser.view.PreAppView;

import java.util.ArrayList;

public class PreloadAppActivity extends Activity {
	private RelativeLayout relative;
	private GridView grid;
	private PreloadAppAdapter mAdapter;
    private RelativeLayout layout;
    /**
     * Replaced wholesale by the loader thread. The adapter reads this field, so the adapter is
     * created only after the replacement.
     */
    private ArrayList<PackageUtil.AppSnippet> list = new ArrayList<PackageUtil.AppSnippet>();
    private ProgressBar progressbar;
    
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_preloadappactivity);
		Drawable wallDraw = WallpaperManager.getInstance(getApplicationContext()).getDrawable();
		relative = (RelativeLayout) findViewById(R.id.relative);
		layout = (RelativeLayout) findViewById(R.id.content);
		grid = (GridView) findViewById(R.id.grid);
		progressbar = (ProgressBar) findViewById(R.id.progressbar);
		relative.setBackgroundDrawable(wallDraw);
		new Thread(){
			public void run(){
				list = PreLoad.queryAll();
				mHandler.sendEmptyMessage(0);
			}
		}.start();
		relative.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// 点击内容区域以外时关闭
				if(!isTouchInView(event, layout)){
					PreloadAppActivity.this.finish();
				}
				// Returning false lets the touch go on to other handlers after the outside check.
				return false;
			}
		});
		
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				PackageUtil.AppSnippet appSnippet = list.get(position);
				if(appSnippet.isMiaoWanVisible){
					((PreAppView)view).startMiaoZhuangProgress(appSnippet);
					appSnippet.isMiaoWanVisible = false;
					PreLoad.update(appSnippet);
				}else{
					if(PackageUtil.isInstalledApk(appSnippet.packageName)){
						PackageUtil.startApp(appSnippet.packageName);
					}else{
						((PreAppView)view).startMiaoZhuangProgress(appSnippet);
					}
				}
				
			}
		});
	}
	
    /**
     * Compares raw screen coordinates with the view's on-screen box, edges included. A view at
     * (100, 200) sized 300 by 400 contains touches with x from 100 to 400 and y from 200 to 600.
     */
    public boolean isTouchInView(MotionEvent ev, View v) {  
        int[] vLoc = new int[2];  
        v.getLocationOnScreen(vLoc);  
        float motionX = ev.getRawX();  
        float motionY = ev.getRawY();  

        if ((motionX >= vLoc[0] && motionX <= vLoc[0] + v.getWidth())  
                && (motionY >= vLoc[1] && motionY <= vLoc[1] + v.getHeight())) {  
            return true;  
        }  
        return false;  
    } 
    
	/**
	 * Created on the UI thread together with the activity, so handleMessage runs there and may
	 * touch views.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 0){
				if(list!=null&&list.size()>0){
					mAdapter = new PreloadAppAdapter();
					grid.setAdapter(mAdapter);
					grid.setVisibility(View.VISIBLE);
					progressbar.setVisibility(View.GONE);
				}
				
			}
		};
	};
	
	
	private class PreloadAppAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			return list.size();
		}
		
		@Override
		public Object getItem(int position) {
			return null;
		}
		
		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new view is made for every position and convertView is not reused.
			PreAppView view = new PreAppView(PreloadAppActivity.this);
			PackageUtil.AppSnippet appSnippet = list.get(position);
			if(!appSnippet.isMiaoWanVisible){
				view.setMiaoWanVisible(false);
			}
			view.setData(appSnippet);
			return view;
		}
	}
}
