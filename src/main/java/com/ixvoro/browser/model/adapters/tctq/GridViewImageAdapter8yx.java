/*
 * Shows a grid of image-only cells whose count, image URL and link URL come from stored
 * preferences keyed by selete_id, the GROUP1 suffix and the position. A click on the image opens
 * the stored link in MainActivity.INSTANCE and reports group 1 and the position through PostUtil.
 */
package com.ixvoro.browser.model.adapters.tctq;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.ixvoro.browser.MyApp;
import com.ixvoro.browser.R;
import com.ixvoro.browser.tool.PostUtil;
import com.ixvoro.browser.ui.activities.MainActivity;
import com.ixvoro.browser.utils.SPUtil;

public class GridViewImageAdapter8yx extends BaseAdapter {
	private LayoutInflater mLayoutInflater = LayoutInflater.from(MyApp
			.getInstance());
	int selete_id;

	public GridViewImageAdapter8yx(int id) {
		this.selete_id = id;
	}

	@Override
	public int getCount() {
		// For selete_id 5 the count key is MODE_DATE_LENGTH5MODE_DATE_GROUP1; the stored value
		// must be an Integer for the cast to pass.
		int length = (Integer) SPUtil.getInstant(MainActivity.INSTANCE).get(
				"MODE_DATE_LENGTH" + selete_id + "MODE_DATE_GROUP1", 0);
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
			convertView = mLayoutInflater.inflate(R.layout.tq_item2_game1, null);
			holder = new ViewHolder();
			holder.imageView = (ImageView) convertView.findViewById(R.id.tq_item2_img2_img);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		String image_url = SPUtil .getInstant(MainActivity.INSTANCE).get("MODE_DATE_IMGURL" + selete_id + "MODE_DATE_GROUP1" + position, "null").toString();
		final String link_url = SPUtil.getInstant(MainActivity.INSTANCE).get("MODE_DATE_LINKURL" + selete_id + "MODE_DATE_GROUP1" + position, "").toString();
		// A missing image URL falls back to "null", and the else branch blanks the reused
		// ImageView instead of leaving an old image in it.
		if (!"null".equals(image_url)) {
			MyApp.imageLoader.displayImage(image_url, holder.imageView);
		} else {
			holder.imageView.setImageDrawable(null);
		}
		// A fresh listener is set on every bind so the click uses this position's link, not the
		// one the recycled view first showed.
		holder.imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity.INSTANCE.navigateToUrl(link_url);
				PostUtil.postRequst(selete_id, 1,position);
			}
		});
		return convertView;
	}

	class ViewHolder {
		ImageView imageView;
	}
}
