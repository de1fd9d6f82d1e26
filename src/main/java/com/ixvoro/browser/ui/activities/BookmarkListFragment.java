/*
 * Shows stock bookmarks in a grid and lets the user open, copy, share, edit, delete, add or clear
 * them. fillData reads the bookmarks provider on a worker thread and turns each row into a
 * BookmarkItem with a decoded favicon. It posts the list to handler, which builds a fresh adapter
 * on the handler's thread and switches between the grid and the empty text. Each change ends in
 * fillData: adding, editing, deleting, clearing, a new sort mode, or an action.refreshBookmarkList
 * broadcast. Deleting, clearing and successful adds also broadcast action.refreshHistorymarkList.
 * The receiver registered in onActivityCreated is unregistered in onDestroy.
 */
package com.ixvoro.browser.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvoro.browser.MyApp;
import com.ixvoro.browser.R;
import com.ixvoro.browser.model.items.BookmarkItem;
import com.ixvoro.browser.providers.BookmarksProviderWrapper;
import com.ixvoro.browser.ui.dialog.CustomAlertDialogBuilder;
import com.ixvoro.browser.utils.ApplicationUtils;

import java.util.ArrayList;

public class BookmarkListFragment extends Fragment implements OnClickListener, OnItemClickListener {
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult.
	 */
	private static final int ACTIVITY_ADD_BOOKMARK = 0;
	private static final int ACTIVITY_EDIT_BOOKMARK = 1;

	/**
	 * Context-menu item ids, matched in onContextItemSelected.
	 */
	private static final int MENU_OPEN_IN_TAB = 11;
	private static final int MENU_COPY_URL = 12;
	private static final int MENU_SHARE = 13;
	private static final int MENU_EDIT_BOOKMARK = 14;
	private static final int MENU_DELETE_BOOKMARK = 15;

	/**
	 * Holds the last single-delete dialog so its buttons can dismiss it; mdialog does the same for
	 * the clear-all dialog.
	 */
	private AlertDialog dialog;
	
	private AlertDialog mdialog;
	
	private GridView mGridview;
	
	private TextView mNoDataText;

	private BookmarksListAdapter mListAdapter;
	
	private View mBottomView;
	
	private TextView mManageView;
	
	private TextView mBackView;
	
	/**
	 * Created at field initialisation, so it is bound to the looper of the thread that constructs
	 * the fragment, and handleMessage runs there.
	 */
	private Handler handler = new Handler() {
		
		@SuppressWarnings("unchecked")
		public void handleMessage(android.os.Message msg) {
			// The worker thread can finish after the fragment has been detached; the result is
			// then dropped instead of touching views.
			if (getActivity() == null) {
				return;
			}
			ArrayList<BookmarkItem> result = null;
            if (msg.obj != null) {
                result = (ArrayList<BookmarkItem>) msg.obj;
            }
			if (result != null && result.size() > 0) {
				// A new adapter is built on every load because addItems appends rather than
				// replaces. Reusing the adapter would show 3 bookmarks as 6 after a second refill.
				mListAdapter = new BookmarksListAdapter(getActivity());
				mGridview.setAdapter(mListAdapter);
				mListAdapter.addItems(result);
				// With a non-empty result the count is at least 1 here, so this branch shows the
				// grid.
				if (mGridview.getAdapter().getCount() > 0) {
					mNoDataText.setVisibility(View.GONE);
					mGridview.setVisibility(View.VISIBLE);
				} else {
					mNoDataText.setVisibility(View.VISIBLE);
					mGridview.setVisibility(View.GONE);
				}
			} else{
				// Reached when the list is empty, for example when the cursor was null or had no
				// rows.
				mGridview.setVisibility(View.GONE);
				mNoDataText.setVisibility(View.VISIBLE);
			}
		};
	};
	
	 private BroadcastReceiver mRefreshBroadcastReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Only this action is registered in onActivityCreated; any other action is
				// ignored.
				if(intent.getAction().equals("action.refreshBookmarkList")){
					fillData();
				}
			}
		};
		
		public void onDestroy() {
			// Pairs with the registration in onActivityCreated.
			getActivity().unregisterReceiver(mRefreshBroadcastReceiver);
			super.onDestroy();
		};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View sView = inflater.inflate(R.layout.lk_bookmarks_list_layout, container, false);
		return sView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		mBottomView = getView().findViewById(R.id.lk_bookmark_bottom_layout);
		
		Bundle args = getArguments();
		if (args != null ) {
			// The caller can hide the bottom bar with the hideBottom argument; when there are no
			// arguments the bar stays visible.
			boolean hideBottom = args.getBoolean("hideBottom");
			if (hideBottom) {
				mBottomView.setVisibility(View.GONE);
			}
		}
		

		mGridview = (GridView) getView().findViewById(R.id.lk_bookmark_gridview);
		
		mManageView = (TextView) getView().findViewById(R.id.lk_bookmark_mangage_btn);
		mBackView = (TextView) getView().findViewById(R.id.lk_bookmark_back_btn);
		
		this.mNoDataText = (TextView) getView().findViewById(R.id.lk_BookmarksListActivity_EmptyTextView);
		
		mManageView.setOnClickListener(this);
		mBackView.setOnClickListener(this);
		getView().findViewById(R.id.lk_BookmarksListActivity_EmptyTextView);
		
		mGridview.setOnItemClickListener(this);

		// Enables the long-press menu built in onCreateContextMenu for every grid cell.
		registerForContextMenu(mGridview);
		
		// Make sure the default bookmark is present
		if (!BookmarksProviderWrapper.checkBookmarkIsExist(getActivity().getContentResolver(), "http://apps.vendor.example", -1)) {
			// Inserted before the first fillData, so the first load already contains the default
			// bookmark.
			BookmarksProviderWrapper.setAsBookmark(getActivity().getContentResolver(), -1, "示例手机助手官方网站","http://apps.vendor.example", true);
		}

		fillData();

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("action.refreshBookmarkList");
		// Registered only after the views and the first load are set up, so a refresh broadcast
		// always finds them.
		getActivity().registerReceiver(mRefreshBroadcastReceiver, intentFilter);
	}

	public void onClick(View v) {
		switch(v.getId()){
		case R.id.lk_bookmark_mangage_btn:
			showManagerDialog();
			break;
		case R.id.lk_bookmark_back_btn:
			getActivity().finish();
			break;
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// In a MainActivity host the URL opens directly. In any other host the URL is returned
		// with RESULT_OK and EXTRA_ID_NEW_TAB false, and the host finishes. When no item is found,
		// the GeneralHomePage preference, defaulting to about:start, fills the URL extra.
		Intent result = new Intent();
		result.putExtra("EXTRA_ID_NEW_TAB", false);
		BookmarkItem item = mListAdapter.getItem(position);
		if(item != null){
			result.putExtra("EXTRA_ID_URL", item.mUrl);
		}else{
			result.putExtra(
					"EXTRA_ID_URL",
					PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(
							"GeneralHomePage", "about:start"
							)
					);
		}
		if(getActivity() != null){
			if(getActivity() instanceof MainActivity){
				MainActivity sActivity = (MainActivity) getActivity();
				sActivity.navigateToUrl(item.mUrl);
			}else{
				getActivity().setResult(Activity.RESULT_OK, result );
				getActivity().finish();
			}
		}
	}
	
	private void showManagerDialog(){
		
		// The choice index follows this order: 0 opens the add-bookmark screen and 1 asks to clear
		// all bookmarks.
		String[] data = {
				getActivity().getResources().getString(R.string.dialog_add_bookmark),
				getActivity().getResources().getString(R.string.dialog_clean_bookmark)	};
		
		new CustomAlertDialogBuilder(getActivity()).setTitle(
				R.string.dialog_manager_bookmark
				).setSingleChoiceItems(
						data, 0, 
						new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if(which == 0){
									openAddBookmarkDialog();
								}else if(which == 1){
									android.app.AlertDialog.Builder builder =new android.app.AlertDialog.Builder(getActivity()); // 先得到构造器
					    			// Confirmation dialog built from a custom layout. Confirming
					    			// deletes every stock bookmark, reloads the grid and tells the
					    			// history list to refresh.
					    			View view = View.inflate(getActivity(), R.layout.deletewebdialog, null);
									builder.setView(view);
					    			TextView ensure = (TextView) view.findViewById(R.id.tv_ensure);
					    			TextView cancel = (TextView) view.findViewById(R.id.tv_cancel);
					    			
					    			TextView title = (TextView) view.findViewById(R.id.title);
					    			TextView content = (TextView) view.findViewById(R.id.content);
					    			title.setText(R.string.dialog_clean_all_bookmark);
					    			content.setText(R.string.Commons_NoUndoMessage);
					    			ensure.setOnClickListener(new View.OnClickListener() {
										
										@Override
										public void onClick(View v) {
											mdialog.dismiss();
											BookmarksProviderWrapper.deleteAllStockBookmark(getActivity().getContentResolver());
											fillData();
											//刷新历史记录
											Intent intent = new Intent();
											intent.setAction("action.refreshHistorymarkList");
											getActivity().sendBroadcast(intent);
										}
									});
					    			
					    			cancel.setOnClickListener(new View.OnClickListener() {
										
										@Override
										public void onClick(View v) {
											mdialog.dismiss();
										}
									});
					    			mdialog = builder.create();
					    			// Passing zero spacing removes the dialog's default padding
					    			// around the custom view.
					    			mdialog.setView(view, 0, 0, 0, 0);
					    			mdialog.show();
								}
							}
						}
						).create().show();
	}

	private void fillData() {
		// Runs the provider query and the bitmap decoding off the calling thread. It uses the
		// application context, which stays valid even if the fragment goes away before the query
		// finishes.
		new Thread(){
			
			public void run() {
				Cursor sCursor = BookmarksProviderWrapper.getStockBookmarks(
						MyApp.getInstance().getApplicationContext().getContentResolver(),
						PreferenceManager.getDefaultSharedPreferences(
								MyApp.getInstance().getApplicationContext()
								).getInt("BookmarksSortMode", 0));
				
				ArrayList<BookmarkItem> bookmarkInfos = new ArrayList<BookmarkItem>();
				
				if (sCursor != null) {
					while (sCursor.moveToNext()) {
						Bitmap thumbnail = null;
						byte[] favicon = sCursor.getBlob(sCursor.getColumnIndex("favicon"));
						// A row without favicon bytes gets the bundled unknown-site icon, so every
						// item carries a bitmap.
						if (favicon != null) {
							thumbnail = BitmapFactory.decodeByteArray(favicon, 0, favicon.length);
						}
						else
						{
							thumbnail = BitmapFactory.decodeResource(MyApp.getInstance().getResources(), R.drawable.lk_fav_icn_unknown);
						}
						String url = sCursor.getString(sCursor.getColumnIndex("url"));
						String title = sCursor.getString(sCursor.getColumnIndex("title"));
						long id = sCursor.getLong(sCursor.getColumnIndex("_id"));
						BookmarkItem sBookmarkItem = new BookmarkItem(id,title,url,thumbnail);
						bookmarkInfos.add(sBookmarkItem);
					}
					// Closed only after all rows are copied into BookmarkItems, so no cursor is
					// read on the handler's thread.
					sCursor.close();
				}
				
				Message msg = Message.obtain();
				// A list is always sent, even an empty one when the cursor was null, so handler
				// can show the empty text.
				msg.obj = bookmarkInfos;
				
				handler.sendMessage(msg);
				
			};
		}.start();
		
	}

	/**
	 * Open the EditBookmarkActivity to add a new bookmark.
	 */
	private void openAddBookmarkDialog() {
		final Intent i = new Intent(getActivity(), EditBookmarkActivity.class);
		// Id -1 with an empty title and URL marks a new bookmark. The edit path sends the
		// bookmark's real id and values instead.
		i.putExtra("EXTRA_ID_BOOKMARK_ID", -1);
		i.putExtra("EXTRA_ID_BOOKMARK_TITLE", "");
		i.putExtra("EXTRA_ID_BOOKMARK_URL", "");
		startActivityForResult(i, ACTIVITY_ADD_BOOKMARK);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The header is set only when the pressed position maps to an item.
		final int position = ((AdapterContextMenuInfo) menuInfo).position;
		if (position != -1) {
			final BookmarkItem bookmarksInfos = mListAdapter.getItem(position);
			if (bookmarksInfos != null) {
				menu.setHeaderTitle(bookmarksInfos.mTitle);
			}
		}
		// All five entries share group 0 and order 0, so they appear in the order they are added.
		menu.add(0, MENU_OPEN_IN_TAB, 0, R.string.BookmarksListActivity_MenuOpenInTab);
		menu.add(0, MENU_COPY_URL, 0, R.string.BookmarksHistoryActivity_MenuCopyLinkUrl);
		menu.add(0, MENU_SHARE, 0, R.string.Main_MenuShareLinkUrl);
		menu.add(0, MENU_EDIT_BOOKMARK, 0, R.string.BookmarksListActivity_MenuEditBookmark);
		menu.add(0, MENU_DELETE_BOOKMARK, 0, R.string.BookmarksListActivity_MenuDeleteBookmark);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterContextMenuInfo menuInfo;
		// If the menu info cannot be cast, false is returned so the selection is left for other
		// handlers.
		try {
			menuInfo = (AdapterContextMenuInfo) item.getMenuInfo();
		} catch (Exception e) {
			return false;
		}
		final BookmarkItem bookmarksInfos = mListAdapter.getItem(menuInfo.position);
		switch (item.getItemId()) {
		case MENU_OPEN_IN_TAB: {
			final Intent i = new Intent();
			// Unlike a plain tap, this path sets EXTRA_ID_NEW_TAB to true.
			i.putExtra("EXTRA_ID_NEW_TAB", true);
			if(bookmarksInfos != null){
				i.putExtra("EXTRA_ID_URL", bookmarksInfos.mUrl);
			}else{
				i.putExtra(
						"EXTRA_ID_URL",
						PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(
								"GeneralHomePage", "about:start"
								)
						);
			}
			if(getActivity() instanceof MainActivity){
				((MainActivity) getActivity()).onActivityResult(MainActivity.OPEN_BOOKMARKS_HISTORY_ACTIVITY, Activity.RESULT_OK, i);
			}else{
				getActivity().setResult(Activity.RESULT_OK, i );
				getActivity().finish();
			}
			break;
		}
		case MENU_COPY_URL:{
			if(bookmarksInfos != null){
				ApplicationUtils.copyTextToClipboard(
						getActivity(), 
						bookmarksInfos.mUrl, 
						getString(R.string.Commons_UrlCopyToastMessage)
						);
			}
			break;
		}
		case MENU_SHARE:{
			if(bookmarksInfos != null){
				ApplicationUtils.sharePage(
						getActivity(), 
						bookmarksInfos.mTitle,
						bookmarksInfos.mUrl
						);
			}
			break;
		}
		case MENU_EDIT_BOOKMARK: {
			if(bookmarksInfos != null){
				final Intent i = new Intent(getActivity(), EditBookmarkActivity.class);
				// The long id is passed as an int extra; id 42 goes through "42" to 42. An id
				// above Integer.MAX_VALUE throws NumberFormatException.
				i.putExtra("EXTRA_ID_BOOKMARK_ID", Integer.parseInt(String.valueOf(bookmarksInfos.mId)));
				i.putExtra("EXTRA_ID_BOOKMARK_TITLE", bookmarksInfos.mTitle);
				i.putExtra("EXTRA_ID_BOOKMARK_URL", bookmarksInfos.mUrl);
				startActivityForResult(i, ACTIVITY_EDIT_BOOKMARK);
			}
			break;
		}
		case MENU_DELETE_BOOKMARK:{
			showDeleteDialog(bookmarksInfos);
			break;
		}
		default:
			// Unknown ids go to super, which also returns the result in place of the true below.
			return super.onContextItemSelected(item);
		}
		return true;
	}
	
	/**
	 * Confirmation dialog for one bookmark. Confirming deletes it by mId, reloads the grid, tells
	 * the history list to refresh and closes the dialog.
	 */
	private void showDeleteDialog(final BookmarkItem item) {
		android.app.AlertDialog.Builder builder =new android.app.AlertDialog.Builder(getActivity()); // 先得到构造器
		
		View view = View.inflate(getActivity(), R.layout.deletewebdialog, null);
		builder.setView(view);
		TextView ensure = (TextView) view.findViewById(R.id.tv_ensure);
		TextView cancel = (TextView) view.findViewById(R.id.tv_cancel);
		
		TextView title = (TextView) view.findViewById(R.id.title);
		TextView content = (TextView) view.findViewById(R.id.content);
		title.setText(R.string.lk_prompt);
		content.setText(R.string.dialog_is_delete);
		ensure.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				BookmarksProviderWrapper.deleteStockBookmark(getActivity().getContentResolver(), item.mId);
				fillData();
				//刷新历史记录
				Intent intent = new Intent();
				intent.setAction("action.refreshHistorymarkList");
				getActivity().sendBroadcast(intent);
				dialog.dismiss();
			}
		});
		
		cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		dialog = builder.create();
		dialog.setView(view, 0, 0, 0, 0);
		dialog.show();
	}

	private void doChangeSortMode(int sortMode) {
		// The preference is written before fillData, so the worker thread reads the new mode.
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
		editor.putInt("BookmarksSortMode", sortMode);
		editor.commit();
		fillData();
	}

	private void changeSortMode() {
		// The stored mode preselects the matching entry. The list order defines the values: 0 is
		// alphabetical and 1 is recent. The chosen index is saved as the mode.
		int currentSort = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("BookmarksSortMode", 0);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setInverseBackgroundForced(true);
		builder.setIcon(android.R.drawable.ic_menu_sort_by_size);
		builder.setTitle(getResources().getString(R.string.BookmarksListActivity_MenuSortMode));
		builder.setSingleChoiceItems(
				new String[] {
						getResources().getString(R.string.BookmarksListActivity_AlphaSortMode),
						getResources().getString(R.string.BookmarksListActivity_RecentSortMode) },
				currentSort,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						doChangeSortMode(which);
						dialog.dismiss();
					}
				});
		builder.setCancelable(true);
		builder.setNegativeButton(R.string.Commons_Cancel, null);

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Sizes each cell from the screen width. On a 1080-pixel-wide screen each icon is 180 by 180
	 * pixels and each title is 180 pixels wide.
	 */
	public class BookmarksListAdapter extends BaseAdapter {

		private ArrayList<BookmarkItem> mList = new ArrayList<BookmarkItem>();

		private LayoutInflater mInflater;
		
		private LinearLayout.LayoutParams paramimg;
		private LinearLayout.LayoutParams paramtitle;

		public BookmarksListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        	int widthPixels = displayMetrics.widthPixels;
        	
           paramimg = new LinearLayout.LayoutParams(widthPixels/6, widthPixels/6);
           paramtitle = new LinearLayout.LayoutParams(widthPixels/6, LinearLayout.LayoutParams.WRAP_CONTENT);
		}

		/**
		 * Appends to the current items and redraws the grid; handler relies on this by always
		 * giving it a fresh adapter.
		 */
		public void addItems(ArrayList<BookmarkItem> list) {
			mList.addAll(list);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public BookmarkItem getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = null;
			// Reuses a recycled row when the grid offers one, and inflates a new one only
			// otherwise.
			if (convertView == null) {
				row = mInflater.inflate(R.layout.bookmark_row, null);
			} else {
				row = convertView;
			}

			BookmarkItem sBookmarkInfo = getItem(position);
			if (sBookmarkInfo != null) {
				ImageView thumbnailView = (ImageView) row.findViewById(R.id.BookmarkRow_Thumbnail);
				// The layout params are applied on every bind, so recycled rows pick up values
				// changed by setParaming.
				thumbnailView.setLayoutParams(paramimg);
				thumbnailView.setImageBitmap(sBookmarkInfo.mThumbnail);
				TextView title = (TextView) row.findViewById(R.id.BookmarkRow_Title);
				title.setLayoutParams(paramtitle);
				title.setText(sBookmarkInfo.mTitle);
			}

			return row;
		}
		
		/**
		 * New sizes affect only rows bound afterwards; no redraw is requested here.
		 */
		public void setParaming(LinearLayout.LayoutParams paraming,LinearLayout.LayoutParams paramtitle){
			this.paramimg = paraming;
			this.paramtitle = paramtitle;
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A successful add reloads the grid and refreshes history; a successful edit reloads only
		// the grid. Canceled results and unknown codes change nothing.
		switch (requestCode) {
			case ACTIVITY_ADD_BOOKMARK:
				if (resultCode == Activity.RESULT_OK) {
					fillData();
					//刷新历史记录
					Intent intent = new Intent();
					intent.setAction("action.refreshHistorymarkList");
					getActivity().sendBroadcast(intent);
				}
				break;
			case ACTIVITY_EDIT_BOOKMARK:
				if (resultCode == Activity.RESULT_OK) {
					fillData();
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The cell size is recomputed from the new width, for example after rotation, and applies
		// to rows bound after this call.
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		int widthPixels = displayMetrics.widthPixels;
		mListAdapter.setParaming(new LinearLayout.LayoutParams(widthPixels/6, widthPixels/6),new LinearLayout.LayoutParams(widthPixels/6, LinearLayout.LayoutParams.WRAP_CONTENT));
		super.onConfigurationChanged(newConfig);
	}
}
