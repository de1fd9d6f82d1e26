/*
 * Feeds a ListView of information-flow items, choosing one of five row layouts per item from its
 * image count or image_type, then binding text and up to three images through the Universal Image
 * Loader. getView asks getItemViewType for the type and hands off to one bind method per layout.
 * Each bind method inflates its layout once and caches the views in a ViewHolder on the row. Image
 * views carry the bound item as their tag, so the adapter's own onClick can open the detail page
 * for whichever row was tapped. A scroll listener attached in the constructor pauses image loading
 * while the list moves.
 */
package com.ixvoro.browser.model.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvoro.browser.MyApp;
import com.ixvoro.browser.R;
import com.ixvoro.browser.entity.InformationFlow;
import com.ixvoro.browser.ui.activities.DetailPageActivity;
import com.ixvoro.browser.view.PullRefreshMoreListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;

public class InfoFlowListViewAdapter extends BaseAdapter implements View.OnClickListener {
	private Activity context;
	/**
	 * This is the caller's list itself, not a copy; addItemLast and every bind read and grow this
	 * same list, so changes the caller makes show up at the next redraw.
	 */
	private ArrayList<InformationFlow> mInfos;
	private LayoutInflater mLayoutInflater;
	private ImageLoader imageLoader;
	private static final String TAG = "InfoFlowListViewAdapter";
	/**
	 * Receives the scroll listener and the running total item count from onScroll.
	 */
	private PullRefreshMoreListView mListView;

	/**
	 * Shared by every displayImage call: bg_null stands in while loading, for an empty URI and on
	 * failure, and images are cached in memory and on disk, decoded as RGB_565 and subsampled by a
	 * whole-number factor.
	 */
	private DisplayImageOptions options;
	private static final int VIEW_ZERO_TYPE = 0;
	private static final int VIEW_FIRST_SMALL_TYPE = 1;
	private static final int VIEW_FIRST_BIG_TYPE = 2;
	private static final int VIEW_SECOND_TYPE = 3;
	private static final int VIEW_THIRD_TYPE = 4;

	public InfoFlowListViewAdapter(Activity context, ArrayList<InformationFlow> list, PullRefreshMoreListView listView) {
		this.mInfos = list;
		this.context = context;

		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.bg_null)
				.showImageForEmptyUri(R.drawable.bg_null).showImageOnFail(R.drawable.bg_null)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).cacheOnDisk(true).considerExifParams(true)
				.cacheInMemory(true).bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true).cacheOnDisk(true).build();
		imageLoader = ImageLoader.getInstance();
		mLayoutInflater = LayoutInflater.from(MyApp.getInstance());
		mListView = listView;
		// Hooks the list view to onScrollListener, so creating the adapter is what turns on
		// pause-on-scroll image loading.
		mListView.setOnScrollListener(onScrollListener);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// The type must lie in 0 to 4 to match getViewTypeCount; the ListView hands back a
		// recycled convertView only from a row of the same type, so each bind method can cast its
		// tag to a ViewHolder built for its own layout.
		int type = getItemViewType(position);
		switch (type) {
		case VIEW_ZERO_TYPE:
			return bindZeroView(position, convertView, parent);

		case VIEW_FIRST_SMALL_TYPE:
			return bindFirstSmallView(position, convertView, parent);

		case VIEW_FIRST_BIG_TYPE:
			return bindFirstBigView(position, convertView, parent);

		case VIEW_SECOND_TYPE:
			return bindSecondView(position, convertView, parent);

		case VIEW_THIRD_TYPE:
			return bindThirdView(position, convertView, parent);

		// Any other value falls back to the small single-image layout.
		default:
			return bindFirstSmallView(position, convertView, parent);
		}
	}

	private View bindZeroView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {

			convertView = mLayoutInflater.inflate(R.layout.infos_flow_view_list_item_0, null);
			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.content = (TextView) convertView.findViewById(R.id.content);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.source = (TextView) convertView.findViewById(R.id.source);
			// The holder is stored on the row so that later recycling skips findViewById; its
			// image fields stay null for this layout, which has no image.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		InformationFlow infoFlow = mInfos.get(position);
		holder.title.setText(infoFlow.title);
		holder.content.setText(infoFlow.content);
		holder.time.setText(infoFlow.time);
		// Source text is shown only when present and not the literal string "null"; otherwise it is cleared.
		if (infoFlow.source != null && !infoFlow.source.equals("null")) {
			holder.source.setText(infoFlow.source);
		} else {
			holder.source.setText("");
		}

		return convertView;
	}

	private View bindFirstSmallView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		if (convertView == null) {

			convertView = mLayoutInflater.inflate(R.layout.infos_flow_view_list_item_1_small, null);
			holder = new ViewHolder();
			holder.img = (ImageView) convertView.findViewById(R.id.img);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.content = (TextView) convertView.findViewById(R.id.content);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.source = (TextView) convertView.findViewById(R.id.source);
			// The adapter itself handles clicks; the listener is set once at inflation, and which
			// item opens is decided later by the tag rebound on each call.
			holder.img.setOnClickListener(this);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		InformationFlow infoFlow = mInfos.get(position);
		// A load still pending from the recycled row's previous item must not paint over this one.
		imageLoader.cancelDisplayTask(holder.img);
		try {
			// A null or empty list, or a null first URL, shows the bg_null placeholder instead of
			// starting a load.
			if (infoFlow.imageList != null && infoFlow.imageList.size() > 0 && infoFlow.imageList.get(0) != null) {
				imageLoader.displayImage(infoFlow.imageList.get(0), holder.img, options);
			} else {
				holder.img.setImageResource(R.drawable.bg_null);
			}
		} catch (Exception e) {
			Log.w(TAG, "bindFirstSmallView", e);
			holder.img.setImageResource(R.drawable.bg_null);
		}

		// Rebinding the tag on every call keeps onClick pointing at the item now shown, not the
		// one the recycled row showed before.
		holder.img.setTag(infoFlow);
		holder.title.setText(infoFlow.title);
		holder.content.setText(infoFlow.content);
		holder.time.setText(infoFlow.time);
		if (infoFlow.source != null && !infoFlow.source.equals("null")) {
			holder.source.setText(infoFlow.source);
		} else {
			holder.source.setText("");
		}

		return convertView;
	}

	private View bindFirstBigView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		if (convertView == null) {

			convertView = mLayoutInflater.inflate(R.layout.infos_flow_view_list_item_1_big, null);
			holder = new ViewHolder();
			holder.img = (ImageView) convertView.findViewById(R.id.img);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.content = (TextView) convertView.findViewById(R.id.content);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.source = (TextView) convertView.findViewById(R.id.source);
			holder.img.setOnClickListener(this);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		InformationFlow infoFlow = mInfos.get(position);

		// Same cancel-then-load order as the small layout; only the inflated layout differs.
		imageLoader.cancelDisplayTask(holder.img);
		try {
			if (infoFlow.imageList != null && infoFlow.imageList.size() > 0 && infoFlow.imageList.get(0) != null) {
				imageLoader.displayImage(infoFlow.imageList.get(0), holder.img, options);
			} else {
				holder.img.setImageResource(R.drawable.bg_null);
			}
		} catch (Exception e) {
			Log.w(TAG, "bindFirstBigView", e);
			holder.img.setImageResource(R.drawable.bg_null);
		}
		holder.img.setTag(infoFlow);
		holder.title.setText(infoFlow.title);
		holder.content.setText(infoFlow.content);
		holder.time.setText(infoFlow.time);
		if (infoFlow.source != null && !infoFlow.source.equals("null")) {
			holder.source.setText(infoFlow.source);
		} else {
			holder.source.setText("");
		}

		return convertView;
	}

	private View bindSecondView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		if (convertView == null) {

			convertView = mLayoutInflater.inflate(R.layout.infos_flow_view_list_item_2, null);
			holder = new ViewHolder();
			holder.img1 = (ImageView) convertView.findViewById(R.id.img1);
			holder.img2 = (ImageView) convertView.findViewById(R.id.img2);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.content = (TextView) convertView.findViewById(R.id.content);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.source = (TextView) convertView.findViewById(R.id.source);
			holder.img1.setOnClickListener(this);
			holder.img2.setOnClickListener(this);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		InformationFlow infoFlow = mInfos.get(position);

		// No null or size check on imageList here: a null list or an index past its end throws
		// inside the try, and the catch shows bg_null, so an item typed as two images with fewer
		// URLs still binds.
		imageLoader.cancelDisplayTask(holder.img1);
		try {
			if (infoFlow.imageList.get(0) != null) {
				imageLoader.displayImage(infoFlow.imageList.get(0), holder.img1, options);
			} else {
				holder.img1.setImageResource(R.drawable.bg_null);
			}
		} catch (Exception e) {
			Log.w(TAG, "bindSecondView", e);
			holder.img1.setImageResource(R.drawable.bg_null);
		}
		imageLoader.cancelDisplayTask(holder.img2);
		try {
			if (infoFlow.imageList.get(1) != null) {
				imageLoader.displayImage(infoFlow.imageList.get(1), holder.img2, options);
			} else {
				holder.img2.setImageResource(R.drawable.bg_null);
			}
		} catch (Exception e) {
			Log.w(TAG, "bindSecondView", e);
			holder.img2.setImageResource(R.drawable.bg_null);
		}
		// Both image slots share the same item tag, so tapping either image opens the same detail
		// page.
		holder.img1.setTag(infoFlow);
		holder.img2.setTag(infoFlow);
		holder.title.setText(infoFlow.title);
		holder.content.setText(infoFlow.content);
		holder.time.setText(infoFlow.time);
		if (infoFlow.source != null && !infoFlow.source.equals("null")) {
			holder.source.setText(infoFlow.source);
		} else {
			holder.source.setText("");
		}

		return convertView;
	}

	private View bindThirdView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		if (convertView == null) {

			convertView = mLayoutInflater.inflate(R.layout.infos_flow_view_list_item_3, null);
			holder = new ViewHolder();
			holder.img1 = (ImageView) convertView.findViewById(R.id.img1);
			holder.img2 = (ImageView) convertView.findViewById(R.id.img2);
			holder.img3 = (ImageView) convertView.findViewById(R.id.img3);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.content = (TextView) convertView.findViewById(R.id.content);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.source = (TextView) convertView.findViewById(R.id.source);
			holder.img1.setOnClickListener(this);
			holder.img2.setOnClickListener(this);
			holder.img3.setOnClickListener(this);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		InformationFlow infoFlow = mInfos.get(position);

		// Each of the three slots is cancelled, loaded and guarded on its own, so a failure in one
		// leaves the others loading; for example, an item with image_type "3" and one URL shows
		// that image in img1 and bg_null in img2 and img3.
		imageLoader.cancelDisplayTask(holder.img1);
		try {
			if (infoFlow.imageList.get(0) != null) {
				imageLoader.displayImage(infoFlow.imageList.get(0), holder.img1, options);
			} else {
				holder.img1.setImageResource(R.drawable.bg_null);
			}
		} catch (Exception e) {
			Log.w(TAG, "bindThirdView", e);
			holder.img1.setImageResource(R.drawable.bg_null);
		}

		imageLoader.cancelDisplayTask(holder.img2);
		try {
			if (infoFlow.imageList.get(1) != null) {
				imageLoader.displayImage(infoFlow.imageList.get(1), holder.img2, options);
			} else {
				holder.img2.setImageResource(R.drawable.bg_null);
			}
		} catch (Exception e) {
			Log.w(TAG, "bindThirdView", e);
			holder.img2.setImageResource(R.drawable.bg_null);
		}

		imageLoader.cancelDisplayTask(holder.img3);
		try {
			if (infoFlow.imageList.get(2) != null) {
				imageLoader.displayImage(infoFlow.imageList.get(2), holder.img3, options);
			} else {
				holder.img3.setImageResource(R.drawable.bg_null);
			}
		} catch (Exception e) {
			Log.w(TAG, "bindThirdView", e);
			holder.img3.setImageResource(R.drawable.bg_null);
		}
		holder.img1.setTag(infoFlow);
		holder.img2.setTag(infoFlow);
		holder.img3.setTag(infoFlow);
		holder.title.setText(infoFlow.title);
		holder.content.setText(infoFlow.content);
		holder.time.setText(infoFlow.time);
		if (infoFlow.source != null && !infoFlow.source.equals("null")) {
			holder.source.setText(infoFlow.source);
		} else {
			holder.source.setText("");
		}
		return convertView;
	}

	@Override
	public int getCount() {
		return mInfos.size();
	}

	@Override
	public Object getItem(int position) {
		return mInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Appends to the shared list without notifying; the caller must call notifyDataSetChanged
	 * afterward for the ListView to show the new rows.
	 */
	public void addItemLast(ArrayList<InformationFlow> datas) {
		mInfos.addAll(datas);
	}

	@Override
	public void onClick(View v) {
		v.getId();
		// The tag holds the item bound by the last getView on this image view; a null tag means
		// nothing was bound, and the click is ignored.
		InformationFlow flowType = (InformationFlow) v.getTag();
		if (flowType != null) {
			// Opens DetailPageActivity in a new task, passing the item under "flow" and marking
			// its origin with "from" set to "flow".
			Intent intent = new Intent(context, DetailPageActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("flow", flowType);
			intent.putExtra("from", "flow");
			context.startActivity(intent);
		}
	}

	/**
	 * One holder class serves all five layouts; each bind method fills only the fields its layout
	 * has and leaves the rest null: img for the single-image layouts, img1 to img3 for the
	 * multi-image ones.
	 */
	private static class ViewHolder {
		ImageView img;
		ImageView img1;
		ImageView img2;
		ImageView img3;
		TextView title;
		TextView content;
		TextView source;
		TextView time;
	}

	@Override
	public int getViewTypeCount() {
		// Must equal the number of type constants, 0 through 4, since the ListView keeps a recycle
		// pool for each type index below this count.
		return 5;
	}

	/**
	 * Picks the layout from image_type if given, otherwise from the number of images.
	 *
	 * @return type (0,1,2,3,4)
	 */
	@Override
	public int getItemViewType(int position) {

		int type = 0;// 默认布局
		InformationFlow infoFlow = mInfos.get(position);
		// Items with no images get the text-only layout 0, whatever their image_type.
		if (infoFlow.imageList.size() != 0) {
			if (infoFlow.image_type == null) {

				// With no image_type the count decides: three or more images give layout 4,
				// exactly two give layout 3.
				if (infoFlow.imageList.size() >= 3) {
					type = VIEW_THIRD_TYPE;
				} else if (infoFlow.imageList.size() >= 2) {
					type = VIEW_SECOND_TYPE;
				} else if (infoFlow.imageList.size() >= 1) {
					// A single image alternates by position so the list mixes sizes: position 4
					// gets the big layout 2, position 5 the small layout 1.
					if (position % 2 == 0) {
						type = VIEW_FIRST_BIG_TYPE;
					} else {
						type = VIEW_FIRST_SMALL_TYPE;
					}
				}
			} else if (infoFlow.image_type.equals("1")) {
				type = VIEW_FIRST_BIG_TYPE;
			} else if (infoFlow.image_type.equals("2")) {
				type = VIEW_FIRST_SMALL_TYPE;
			} else if (infoFlow.image_type.equals("3")) {
				type = VIEW_THIRD_TYPE;
			} else if (infoFlow.image_type.equals("4")) {
				type = VIEW_SECOND_TYPE;
			} else {
				type = VIEW_FIRST_SMALL_TYPE;
			}
		}

		return type;
	}

	/**
	 * Pauses the shared ImageLoader while the user drags or flings and resumes it when the list
	 * settles, so loads wait rather than run during scrolling.
	 */
	AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				imageLoader.resume();
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				imageLoader.pause();
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				imageLoader.pause();
				break;
			default:
				break;
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// Passes the running total item count to the list view on every scroll callback.
			mListView.setTotalItemCount(totalItemCount);
		}
	};

}
