/*
 * Fills a grid with rows whose title, image URL and link URL are read from stored preferences by
 * index, under keys built from selete_id and the GROUP4 suffix. getCount reads the stored length,
 * getView builds each key by appending the position and binds text and image, and a click opens
 * the link in MainActivity.INSTANCE and reports group 4 and the position through PostUtil.
 */
package com.ixvoro.browser.model.adapters.tctq;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvoro.browser.MyApp;
import com.ixvoro.browser.R;
import com.ixvoro.browser.tool.PostUtil;
import com.ixvoro.browser.ui.activities.MainActivity;
import com.ixvoro.browser.utils.SPUtil;

public class GridViewImageAdapter7gwjxTag extends BaseAdapter {
	private LayoutInflater mLayoutInflater = LayoutInflater.from(MyApp
			.getInstance());
	/**
	 * Id mixed into every preference key, so each instance reads only the entries saved for its
	 * own id.
	 */
	int selete_id;

	public GridViewImageAdapter7gwjxTag(int id) {
		this.selete_id = id;
	}

	@Override
	public int getCount() {
		// The stored value is cast straight to Integer, so it must have been saved as an int; 0 is
		// the fallback passed for the count.
		int length = (Integer) SPUtil.getInstant(MainActivity.INSTANCE).get(
				"MODE_DATE_LENGTH" + selete_id + "MODE_DATE_GROUP4", 0);
		return length;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mLayoutInflater.inflate(R.layout.tq_item2_gwjx_tag,
					null);
			holder.imageView = (ImageView) convertView
					.findViewById(R.id.tq_item2_gwjx_tag_img);
			holder.textView = (TextView) convertView
					.findViewById(R.id.tq_item2_gwjx_tag_title);
			holder.layout = (LinearLayout) convertView
					.findViewById(R.id.tq_item2_gwjx_tag_layout);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Keys append the position after the group suffix, e.g. selete_id 3 and position 2 give
		// MODE_DATE_TITLE3MODE_DATE_GROUP42.
		String title = SPUtil.getInstant(MainActivity.INSTANCE)
				.get("MODE_DATE_TITLE" + selete_id + "MODE_DATE_GROUP4"
						+ position, "").toString();
		String image_url = SPUtil.getInstant(MainActivity.INSTANCE)
				.get("MODE_DATE_IMGURL" + selete_id + "MODE_DATE_GROUP4"
						+ position, "null").toString();
		final String link_url = SPUtil.getInstant(MainActivity.INSTANCE)
				.get("MODE_DATE_LINKURL" + selete_id + "MODE_DATE_GROUP4"
						+ position, "").toString();
		holder.textView.setText(title);
		holder.layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity.INSTANCE.navigateToUrl(link_url);
				PostUtil.postRequst(selete_id, 4, position);
			}
		});
		// The default "null" marks a missing image; clearing the drawable keeps a recycled row
		// from showing an earlier picture.
		if (!"null".equals(image_url)) {
			MyApp.imageLoader.displayImage(image_url, holder.imageView);
		} else {
			holder.imageView.setImageDrawable(null);
		}
		return convertView;
	}

	class ViewHolder {
		ImageView imageView;
		TextView textView;
		LinearLayout layout;
	}
}
