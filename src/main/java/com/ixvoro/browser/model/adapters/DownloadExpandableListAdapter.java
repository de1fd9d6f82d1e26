/*
 * Backs an expandable list with two fixed groups. Group 0 shows downloads in progress and group 1
 * shows finished ones, each taken from the inner list at the same index of allDownloads. Rows in
 * group 0 show progress and start, pause or resume their item. A click on the row body opens a
 * shared popup, and its delete entry asks for confirmation before aborting the download or
 * deleting the partial file. Rows in group 1 open the finished file, or delete it through the
 * provider after confirmation. The popup and the confirmation dialog are single fields shared by
 * all rows, delDownload carries the chosen row into the popup's handler, and results go to
 * DownloadsListActivity.mHandler as messages.
 */
package com.ixvoro.browser.model.adapters;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvoro.browser.MyApp;
import com.ixvoro.browser.R;
import com.ixvoro.browser.controllers.Controller;
import com.ixvoro.browser.model.items.DownloadItem;
import com.ixvoro.browser.net.NetworkStatus;
import com.ixvoro.browser.providers.DownloadProviderWrapper;
import com.ixvoro.browser.ui.activities.DownloadsListActivity;
import com.ixvoro.browser.ui.dialog.CustomAlertDialog;
import com.ixvoro.browser.utils.ApplicationUtils;
import com.ixvoro.browser.utils.Constants;

import java.io.File;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class DownloadExpandableListAdapter extends BaseExpandableListAdapter {

	/**
	 * Its fixed length of two sets getGroupCount, so allDownloads must hold at least two inner
	 * lists: index 0 for in-progress items and index 1 for finished ones.
	 */
	private String[] heads = new String[2];
	private List<List<DownloadItem>> allDownloads;
	private Context mContext;
	private LayoutInflater inflater;
	/**
	 * getChildView fills this map and getBarMap hands it out, so other code can update the bar of
	 * a running item without rebuilding rows; binding the same key again replaces the bar.
	 */
	private Map<DownloadItem, ProgressBar> mBarMap;

	private PopupWindow mPopupWindow;
	private TextView delView;
	/**
	 * Set on every click of an in-progress row and read by the popup's delete confirmation, so it
	 * always names the row that opened the popup most recently.
	 */
	private DownloadItem delDownload;
	/**
	 * Sets the popup width at build time and its horizontal offset at each show; setScreenWidth
	 * can change it later.
	 */
	private int mScreenWidth;
	/**
	 * Shared by the popup delete and the finished-row delete, so each ensure or cancel handler
	 * dismisses whichever dialog was created last.
	 */
	private AlertDialog dialog;
	
	public DownloadExpandableListAdapter(Context context,
			List<List<DownloadItem>> lists) {
		// The lists are kept by reference, not copied, so changes made to them by other code
		// appear on the next redraw.
		this.mContext = context;
		this.allDownloads = lists;
		mBarMap = new Hashtable<DownloadItem, ProgressBar>();
		heads[0] = context.getString(R.string.DownloadListActivity_Downloading);
		heads[1] = context.getString(R.string.DownloadListActivity_Downloaded);
		inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mScreenWidth = mContext.getResources().getDisplayMetrics().widthPixels;// 屏幕宽度
		// Built eagerly, so mPopupWindow is non-null from construction onward.
		initPopupWindow();
	}
	
	
	/**
	 * 初始化 PopupWindow
	 */
	private void initPopupWindow() {
		View popupWindowView = inflater.inflate(R.layout.download_popup_window, null);
		delView = (TextView) popupWindowView
				.findViewById(R.id.delete_unfinishDownload);

		// One third of the screen wide, so a 1080 px screen gives a 360 px popup.
		mPopupWindow = new PopupWindow(popupWindowView,
				mScreenWidth / 3, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Without a background drawable, a PopupWindow ignores outside touches, so this line
		// together with setOutsideTouchable lets a tap elsewhere close it.
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindow.setOutsideTouchable(true);
		delView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Builder builder = new AlertDialog.Builder(mContext);
				
				View view = View.inflate(mContext, R.layout.deletewebdialog, null);
				builder.setView(view);
				TextView ensure = (TextView) view.findViewById(R.id.tv_ensure);
				TextView cancel = (TextView) view.findViewById(R.id.tv_cancel);
				TextView title = (TextView) view.findViewById(R.id.title);
				TextView content = (TextView) view.findViewById(R.id.content);
				title.setText(R.string.DownloadListActivity_ClearDownloads);
				content.setText(R.string.Commons_NoUndoMessage);
				ensure.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						// An item without a runnable has no live download thread, so only its
						// partial file under Constants.DOWNLOADPATH is removed. Otherwise the
						// download is aborted, and a paused one is resumed first.
						if(delDownload != null && delDownload.getRunable() ==null){ // 如果只是文件还没有下载完成delDownload.getRunable()为null说明线程已经停止 
							  File file = new File(Constants.DOWNLOADPATH+delDownload.getFileName());
							  if(file.exists()){ 
								  file.delete();
							  }
							 }else{
								  if(delDownload.getRunable().getPause()){//下载线程删除,
									 delDownload.getRunable().myResume(); 
									 delDownload.abortDownload();
								  }else{  
									  delDownload.abortDownload();
								  } 
							 }
						 
						
								// Once the item is gone from the controller, the controller's
								// remaining list is passed to insertUnfinishDownload, so the
								// stored unfinished entries follow that list.
								Controller.getInstance().removeDownloadItem(delDownload);
								//从数据库删除未下载完成表中的文件
								DownloadProviderWrapper.insertUnfinishDownload(mContext.getContentResolver(), Controller.getInstance().getDownloadList());
								
								// Reports the removed item to the activity handler with what 2,
								// then closes both the dialog and the popup.
								Message msg = new Message();
								msg.what = 2;
								msg.obj = delDownload;
								DownloadsListActivity.mHandler.sendMessage(msg);
								dialog.dismiss();
								mPopupWindow.dismiss();
							}
				});
				cancel.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						mPopupWindow.dismiss();
						dialog.dismiss();
					}
				});
				// The dialog is assigned before it is shown, and its handlers only run on later
				// clicks, so they always find it set. Zero spacing drops the default padding
				// around the custom layout.
				dialog = builder.create();
				dialog.setView(view, 0, 0, 0, 0);
				dialog.show();
			}
		});
	}

	/**
	 * 获得 PopupWindow实例（单例）
	 */
	private void getPopupWindowInstance() {
		// Closes a popup that is showing, or rebuilds it if the field is null, so the caller can
		// show it again right after.
		if (null != mPopupWindow) {
			mPopupWindow.dismiss();
		} else {
			initPopupWindow();
		}
	}

	@Override
	public int getGroupCount() {
		return heads.length;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return allDownloads.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return heads[groupPosition];
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return allDownloads.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids are only positions and repeat across groups; hasStableIds returning false
		// keeps the list from tying them to items.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		// A new header view is built on every call and convertView is never reused.
		TextView textView = getGenericView();
		textView.setText(heads[groupPosition]);
		return textView;
	}

	private TextView getGenericView() {
		// Sizes are in dp. At density 2.0 the header is 90 px tall with 70 px of left padding.
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, (int) (45 * mContext
						.getResources().getDisplayMetrics().density));

		TextView textView = new TextView(mContext);
		textView.setLayoutParams(lp);
		textView.setTextColor(mContext.getResources().getColor(
				R.color.bookmarktext));
		textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		textView.setPadding(
				(int) (35 * mContext.getResources().getDisplayMetrics().density),
				0, 0, 0);
		textView.setBackgroundResource(R.drawable.buttons_bottom);
		return textView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		if (groupPosition == 0) {
			final DownloadItem item = allDownloads.get(groupPosition).get(
					childPosition);
			// Inflated fresh on every bind, so the listeners below always capture this row's item
			// and views.
			convertView = inflater.inflate(R.layout.download_row, null);
			// An item that has reached 100 while still drawn in the in-progress group is sent to
			// the activity handler with what 0.
			if (item.getProgress() == 100) {

				Message msg = new Message();
				msg.what = 0;
				msg.obj = item;

				DownloadsListActivity.mHandler.sendMessage(msg);
			}
			final ProgressBar progressBar = (ProgressBar) convertView
					.findViewById(R.id.DownloadRow_ProgressBar);
			final TextView fileNameView = (TextView) convertView
					.findViewById(R.id.DownloadRow_FileName);
			final TextView sizeView = (TextView) convertView
					.findViewById(R.id.DownloadRow_FielSize);
			final ImageButton stopButton = (ImageButton) convertView
					.findViewById(R.id.DownloadRow_StopBtn);

			if (progressBar != null) {
				progressBar.setIndeterminate(false);
				progressBar.setMax(100);
				progressBar.setProgress(item.getProgress());
			}

			// The stored length is shown with "MB" appended and no conversion.
			sizeView.setText(item.getmFileLength() + "MB");

			// The tag mirrors the running state at bind time, and the stop button's toggle later
			// reads it back as a Boolean.
			if (!item.isStaus()) {
				fileNameView.setText(item.getFileName() + " "
						+ mContext.getResources().getString(R.string.download_tip_pause));
				stopButton.setBackgroundResource(R.drawable.lk_download_icon_begin);
				stopButton.setTag(false);
			} else {
				fileNameView.setText(item.getFileName() + " "
						+ mContext.getResources().getString(R.string.downloading_tip));
				stopButton.setBackgroundResource(R.drawable.lk_download_icon_pause);
				stopButton.setTag(true);
			}
			
			
			convertView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					getPopupWindowInstance();
					// Centres the popup under the row. With 1080 px width and a 360 px popup, the
					// x offset is 540 - 180 = 360. delDownload is set after showing, which is
					// early enough because delete needs a further click.
					mPopupWindow.showAsDropDown(v, mScreenWidth / 2 - mPopupWindow.getWidth() / 2,0);// 设置layout在PopupWindow中显示的位置
					delDownload = item;
				}
			});
			
			
			stopButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					 // With no network, nothing changes apart from the toast.
					 if(!NetworkStatus.getInstance().isConnected()){ //没有可用网络
						 Toast.makeText(mContext, R.string.net_unconnect, Toast.LENGTH_LONG).show();
						 return;
					 }
					 // A stopped item starts at once on network state 1. On any other state, the
					 // CustomAlertDialog must be confirmed first, and its confirm handler repeats
					 // the same start steps.
					 if(!item.isStaus()){ //未被启动
						 if(NetworkStatus.getInstance().getNetWorkState() == 1){ //1wifi
							    item.setConnection(true);
							    item.startDownload();
							    stopButton.setTag(true);
							    fileNameView.setText(String.format(mContext.getResources().getString(
										R.string.lk_downing), item.getFileName()));
								stopButton.setBackgroundResource(R.drawable.lk_download_icon_pause);
								
						 }else{//2mobile
								CustomAlertDialog cad = new CustomAlertDialog();
								final AlertDialog dialog = cad.showDownLoadDialog(mContext);
								cad.setDownloadListener(new OnClickListener() {

									@Override
									public void onClick(View v) {
										   item.setConnection(true);
										   item.startDownload();
										   stopButton.setTag(true);
										   fileNameView.setText(String.format(mContext.getResources().getString(
													R.string.lk_downing), item.getFileName()));
										   stopButton.setBackgroundResource(R.drawable.lk_download_icon_pause);
										   dialog.dismiss();
									}
								}, new OnClickListener() {
	
									@Override
									public void onClick(View v) {
										dialog.dismiss();
									}
								});
							}
					 }else{//转圈下载
						// For a running item, the tag picks pause or resume. Pausing also saves
						// progress through updateUnfinishDownloadProgress; resuming writes
						// nothing.
						boolean b = (Boolean) stopButton.getTag();
						if (b) {
							stopButton.setTag(false);
							fileNameView.setText(String.format(mContext.getResources().getString(
									R.string.lk_pause), item.getFileName()));
							stopButton.setBackgroundResource(R.drawable.lk_download_icon_begin);
						    item.getRunable().myPause();// 暂停
						    item.setStaus(false);
						    DownloadProviderWrapper.updateUnfinishDownloadProgress(
									mContext.getContentResolver(), item);
						} else {
							stopButton.setTag(true);
							fileNameView.setText(String.format(mContext.getResources().getString(
									R.string.lk_downing), item.getFileName()));
							stopButton.setBackgroundResource(R.drawable.lk_download_icon_pause);
							item.getRunable().myResume();// 启动了下载
							item.setStaus(true);
						}
				 }
				}
			});
			
			
			// Registered last, so the map points at the bar now on screen rather than one from an
			// earlier bind.
			mBarMap.put(item, progressBar);
		} else {
			// Finished rows use a separate layout with no progress bar and are not added to
			// mBarMap.
			convertView = inflater.inflate(R.layout.download_row1, null);
			final DownloadItem item = allDownloads.get(groupPosition).get(
					childPosition);
			final TextView fileNameView = (TextView) convertView
					.findViewById(R.id.DownloadRow1_FileName);
			final TextView sizeView = (TextView) convertView
					.findViewById(R.id.DownloadRow1_Size);
			final ImageButton stopButton = (ImageButton) convertView
					.findViewById(R.id.DownloadRow1_StopBtn);
			fileNameView.setText(String.format(
					mContext.getResources().getString(
							R.string.DownloadListActivity_Finished), item
							.getFileName()));
			sizeView.setText(item.getmFileLength() + "MB");
			convertView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the file only if it still exists under Constants.DOWNLOADPATH.
					// Otherwise a toast is shown using the application context.
					File file = new File(Constants.DOWNLOADPATH + item.getFileName());
					if (file.exists()) {
						mContext.startActivity(ApplicationUtils
								.openFile(item.getFileName()));
						return;
					} else {
						Toast.makeText(MyApp.getInstance().getApplicationContext(), R.string.file_nofound,
								Toast.LENGTH_LONG).show();
						return;
					}
				}
			});

			stopButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Builder builder = new AlertDialog.Builder(mContext);
					
					View view = View.inflate(mContext, R.layout.deletewebdialog, null);
					builder.setView(view);
					TextView ensure = (TextView) view.findViewById(R.id.tv_ensure);
					TextView cancel = (TextView) view.findViewById(R.id.tv_cancel);
					TextView title = (TextView) view.findViewById(R.id.title);
					TextView content = (TextView) view.findViewById(R.id.content);
					title.setText(R.string.HistoryListActivity_MenuDelete);
					content.setText(R.string.DownloadListActivity_DelDownloads);

					ensure.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							// The dialog closes before the delete runs. Result "0" sends what 1,
							// cancels the notification and drops the item from the controller's
							// finished list. "1" and "2" show error toasts, and any other result
							// shows nothing.
							dialog.dismiss();
							String str = DownloadProviderWrapper.deleteDownload(
									mContext.getContentResolver(), item);
							if ("0".equals(str)) {
								Message msg = new Message();
								msg.what = 1;
								DownloadsListActivity.mHandler.sendMessage(msg);
								item.cancleNotification();
								Controller.getInstance()
										.getFinishDownloadList().remove(item);
								Toast.makeText(mContext,
										R.string.delete_success, 2000).show();
							} else if ("1".equals(str)) {
								Toast.makeText(mContext,
										R.string.delete_download_error, 2000)
										.show();
							} else if ("2".equals(str)) {
								Toast.makeText(mContext,
										R.string.delete_file_error, 2000).show();
							}

						}
					});
					cancel.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
					dialog = builder.create();
					dialog.setView(view, 0, 0, 0, 0);
					dialog.show();
					
				}
			});
		}
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Returns the live map, so callers see later binds.
	 */
	public Map<DownloadItem, ProgressBar> getBarMap() {
		return mBarMap;
	}

	public List<List<DownloadItem>> getAllDownloads() {
		return allDownloads;
	}

	/**
	 * Does not call notifyDataSetChanged, so the list shows the new data only after that is
	 * called.
	 */
	public void setAllDownloads(List<List<DownloadItem>> allDownloads) {
		this.allDownloads = allDownloads;
	}

	
	public void dismisspw(){
		if(mPopupWindow != null){
			mPopupWindow.dismiss();
		}
	}
	/**
	 * The popup width stays what it was at build time, because getPopupWindowInstance rebuilds
	 * only when the field is null. The new width therefore changes only the centring offset, and a
	 * showing popup is closed because its position is now stale.
	 */
	public void setScreenWidth(int mScreenWidth) {
		this.mScreenWidth = mScreenWidth;
		if(mPopupWindow != null && mPopupWindow.isShowing()){
			mPopupWindow.dismiss();
		}
	}

}
