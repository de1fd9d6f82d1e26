/*
 * Lists downloads in an expandable list with two groups. Group 0 holds in-progress items taken
 * from Controller, and group 1 holds finished records queried through DownloadProviderWrapper.
 * allList is shared with the adapter, so each update changes or replaces one of its two entries
 * and then calls notifyDataSetChanged. Updates come from EventController download events
 * (registered in onCreate, removed in onDestroy), from messages posted to the static mHandler, and
 * from the manage button. That button's bulk delete targets whichever groups are currently
 * expanded.
 */
package com.ixvoro.browser.ui.activities;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvoro.browser.R;
import com.ixvoro.browser.controllers.Controller;
import com.ixvoro.browser.events.EventController;
import com.ixvoro.browser.events.IDownloadEventsListener;
import com.ixvoro.browser.model.adapters.DownloadExpandableListAdapter;
import com.ixvoro.browser.model.items.DownloadItem;
import com.ixvoro.browser.providers.DownloadProviderWrapper;
import com.ixvoro.browser.utils.Constants;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadsListActivity extends BaseActivity implements IDownloadEventsListener,View.OnClickListener,ExpandableListView.OnGroupExpandListener, ExpandableListView.OnGroupCollapseListener{

	private ExpandableListView list;
	private com.ixvoro.browser.model.adapters.DownloadExpandableListAdapter mAdapter;
	public static Handler mHandler;
	private List<List<DownloadItem>> allList = new ArrayList<List<DownloadItem>>();
	/**
	 * These mirror whether group 0 and group 1 are expanded. expandGroup(0) in onCreate runs after
	 * the listener is set, so isExpandable1 starts true.
	 */
	private boolean isExpandable1;
	private boolean isExpandable2;
	private AlertDialog dialog;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		SharedPreferences pres = PreferenceManager.getDefaultSharedPreferences(this);
		// The preferences are handed to Controller before they are read back. requestWindowFeature
		// must come before setContentView, which is why this branch precedes it.
		Controller.getInstance().setPreferences(pres);
		if (Controller.getInstance().getPreferences().getBoolean("GeneralHideTitleBars", false)) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		} else {

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setIcon(R.drawable.ic_title_back);

        }
		
		setContentView(R.layout.downloads_list_activity);
		allList = new ArrayList<List<DownloadItem>>();
		
		findViewById(R.id.lk_download_mangage_btn).setOnClickListener(this);
		findViewById(R.id.lk_download_back_btn).setOnClickListener(this);
		
		list = (ExpandableListView)findViewById(R.id.download_list);
		
		list.setOnGroupExpandListener(this);
		list.setOnGroupCollapseListener(this);
		List<DownloadItem> finishList = DownloadProviderWrapper.queryDownload(getContentResolver());
		List<DownloadItem> beginList = Controller.getInstance().getDownloadList();
		// The order fixes the group indexes that the handler, event and delete code rely on: 0 is
		// in-progress and 1 is finished.
		allList.add(beginList);
		allList.add(finishList);
		mAdapter = new DownloadExpandableListAdapter(this, allList);
		list.setAdapter(mAdapter);
		list.expandGroup(0);
		// Message codes: 1 requeries finished records. 2 drops an unfinished item and its provider
		// record but leaves Controller alone. 3 only redraws. 0 removes the item from Controller
		// and group 0 and requeries group 1.
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					List<DownloadItem> finishList = DownloadProviderWrapper.queryDownload(getContentResolver());
					allList.set(1, finishList);
					mAdapter.notifyDataSetChanged();
					mAdapter.dismisspw();
				}else if (msg.what == 2) {
					DownloadItem item = (DownloadItem) msg.obj;
					item.cancleNotification();
					allList.get(0).remove(item);
					DownloadProviderWrapper.deleteUnfinishDownload(getContentResolver(), item);
					mAdapter.notifyDataSetChanged();
					mAdapter.dismisspw();
				}else if (msg.what == 3) {
					mAdapter.notifyDataSetChanged();
					mAdapter.dismisspw();
				}else if (msg.what == 0) {
					DownloadItem item = (DownloadItem) msg.obj;
					item.cancleNotification();
					Controller.getInstance().removeDownloadItem(item);
					allList.get(0).remove(item);
					allList.set(1, DownloadProviderWrapper.queryDownload(getContentResolver()));
					mAdapter.notifyDataSetChanged();
					mAdapter.dismisspw();
				}
			}
		};
		EventController.getInstance().addDownloadListener(DownloadsListActivity.this);
	}
	
	@Override
	protected void onDestroy()
	{
		EventController.getInstance().removeDownloadListener(DownloadsListActivity.this);
		super.onDestroy();
	}

	@Override
	public void onGroupExpand(int groupPosition) {
		if (groupPosition == 0) {
			isExpandable1 = true;
		} else if(1 == groupPosition){
			isExpandable2 = true;
		}
	}

	@Override
	public void onGroupCollapse(int groupPosition) {
		if (groupPosition == 0) {
			isExpandable1 = false;
		}  else if(1 == groupPosition){
			isExpandable2 = false;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.lk_download_mangage_btn:
			// If neither group is expanded, no dialog opens and only a toast is shown.
			if (isExpandable1||isExpandable2) {
				String title = "";
				// The title follows the expanded groups: with only group 1 open, the
				// downloaded-items title is used.
				if (isExpandable1&&isExpandable2) {
					title = getResources().getString(R.string.dialog_delete_all);
				}else if(isExpandable1){
					title = getResources().getString(R.string.dialog_delete_all_downloading);
				}else if(isExpandable2){
					title = getResources().getString(R.string.dialog_delete_all_downloaded);
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				View view = View.inflate(this, R.layout.deletewebdialog, null);

				builder.setView(view);
				final TextView ensure = (TextView)view.findViewById(R.id.tv_ensure);
				final TextView cancel = (TextView)view.findViewById(R.id.tv_cancel);
				final TextView title_tv = (TextView)view.findViewById(R.id.title);
				final TextView content = (TextView)view.findViewById(R.id.content);
				title_tv.setText(title);
				content.setText(R.string.Commons_NoUndoMessage);
				ensure.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						// The expansion flags are checked again here, and the same three cases as
						// the title choose which groups to delete.
						if(isExpandable1&&isExpandable2){
							deleteDownloading();
							deleteDownload();
							Toast.makeText(DownloadsListActivity.this, R.string.dialog_delete_all_ok, 2000).show();
						}else if(isExpandable1){
							deleteDownloading();
							Toast.makeText(DownloadsListActivity.this, R.string.dialog_delete_downloading_all_ok, 2000).show();
						}else if(isExpandable2){
							deleteDownload();
							Toast.makeText(DownloadsListActivity.this, R.string.dialog_delete_file, 2000).show();
						}
						mAdapter.notifyDataSetChanged();
						mAdapter.dismisspw();
					}
				});
				cancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				dialog = builder.create();
				// Zero spacing removes the default padding around the custom view.
				dialog.setView(view, 0, 0, 0, 0);
				dialog.show();
			}else{
				Toast.makeText(this, R.string.dialog_delete_list, 2000).show();
			}
			break;
		case R.id.lk_download_back_btn:
			finish();
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onDownloadEvent(String event, Object data) {
		// The start event is ignored; new items reach group 0 through Controller's list.
		if(event.equals("EVT_DOWNLOAD_ON_START")){

		} else if(event.equals("EVT_DOWNLOAD_ON_PROGRESS")){
			
			if(data != null){
				DownloadItem item = (DownloadItem) data;
				// Only items whose progress bar is registered in the adapter's map are updated;
				// others are skipped without error.
				ProgressBar bar = mAdapter.getBarMap().get(item);
				if (bar != null) {
					bar.setProgress(item.getProgress());
				}
			}
		} else if(event.equals("EVT_DOWNLOAD_ON_FINISHED")){
			// The item leaves group 0, its unfinished record and Controller. Group 1 is then
			// requeried, so the finished record appears there.
			if(data != null){
				DownloadItem item = (DownloadItem) data;
				allList.get(0).remove(item);
				DownloadProviderWrapper.deleteUnfinishDownload(getContentResolver(), item);
				Controller.getInstance().removeDownloadItem(item);
				allList.set(1, DownloadProviderWrapper.queryDownload(getContentResolver()));
				mAdapter.notifyDataSetChanged();
				mAdapter.dismisspw();
			}
		}
	}
	/**
	 * Items without a runnable have their partial file under DOWNLOADPATH deleted, but only if
	 * root is writable. Items with a runnable are aborted instead, and paused ones are resumed
	 * first. Every item is then removed from Controller, the group is cleared and all unfinished
	 * provider records are deleted.
	 */
	private void deleteDownloading(){
		// 删除所有正在下载的文件
		for (DownloadItem item:allList.get(0)) {
			item.cancleNotification();
			if (item.getRunable() == null) {
				File file = new File(Constants.DOWNLOADPATH+item.getFileName());
				if (Constants.root.canWrite()) {
					if (file.exists()) {
						file.delete();
					}
				}
			} else {
				if (item.getRunable().getPause()) {
					// 暂停
					item.getRunable().myResume();
					item.abortDownload();
				} else {
					item.abortDownload();
				}
			}
			Controller.getInstance().removeDownloadItem(item);
		}
		allList.get(0).clear();
		DownloadProviderWrapper.deleteAllUnfinishDownload(getContentResolver());
	}
	private void deleteDownload(){
		// The file name is the URL text after the last '/', so ".../files/app.apk" gives
		// "app.apk". With no '/', lastIndexOf returns -1 and the whole URL is used.
		for (DownloadItem downloadItem : allList.get(1)) {
			File file = new File(Constants.DOWNLOADPATH, 
					downloadItem.getUrl().substring(downloadItem.getUrl().lastIndexOf("/") + 1));
			if (Constants.root.canWrite()) {
				if (file.exists()) {
					file.delete();
				}
			}
			downloadItem.cancleNotification();
			DownloadProviderWrapper.deleteDownload(getContentResolver(), downloadItem);
		}
		// Clearing after the loop empties group 1 in the shared list, so the adapter redraw in the
		// confirm handler shows no finished items.
		allList.get(1).clear();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// The new width, for example after a rotation, is passed to the adapter, guarded against
		// an adapter not yet created.
		int mScreenWidth = getResources().getDisplayMetrics().widthPixels;
		System.out.println("mScreenWidth:"+mScreenWidth);
		if(mAdapter != null){
			mAdapter.setScreenWidth(mScreenWidth);
		}
	}
}
