/*
 * Supplies cells for a strip of saved web pages: one cell per WebListItem shows its icon, its
 * title and a delete button, and a trailing add cell follows them. Cell sizes come from display
 * metrics captured at construction, and the public index field marks the cell drawn with a
 * highlight border.
 */
package com.ixvoro.browser.model.adapters;

import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvoro.browser.R;
import com.ixvoro.browser.model.items.WebListItem;
import com.ixvoro.browser.ui.activities.MainActivity;

import java.util.List;

public class MyGalleryAdapter extends BaseAdapter {
	private List<WebListItem> imgs;
	private MainActivity context;
	private LayoutInflater layoutInflater;
	private DisplayMetrics dm;
	public int index;

	public MyGalleryAdapter(List<WebListItem> imgs, MainActivity context) {
		this.imgs = imgs;
		this.context = context;
		layoutInflater = LayoutInflater.from(context);
		dm = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(dm);
	}

	@Override
	public int getCount() {
		// One position beyond the items is the add cell, so an empty list still shows one cell.
		return imgs.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		return imgs.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = layoutInflater.inflate(R.layout.index_gally_item,
					null);
		ImageView iv = (ImageView) convertView
				.findViewById(R.id.lk_gally_webImg);
		ImageView delIv = (ImageView) convertView
				.findViewById(R.id.lk_gally_webImg_del);
		TextView title = (TextView) convertView
				.findViewById(R.id.lk_gallery_text);
		// Clears any highlight a recycled cell carried, so only the cell at index gets the border
		// below.
		convertView.findViewById(R.id.lk_gallery_relayout).setBackgroundResource(0);
		// The last position, equal to imgs.size(), is the add cell: add icon, no title, delete
		// button hidden.
		if (position == imgs.size()) {
			iv.setImageResource(R.drawable.lk_galleryadd);
			title.setText("");
			delIv.setVisibility(View.GONE);
		} else {
			iv.setImageBitmap(imgs.get(position).getIcon());
			title.setText(imgs.get(position).getTitle());
			delIv.setVisibility(View.VISIBLE);
			if (position == index) {
				RelativeLayout rl = (RelativeLayout) convertView
						.findViewById(R.id.lk_gallery_relayout);
				rl.setBackgroundResource(R.drawable.indexoneborder);
			}
			// A fresh listener per bind captures this position, so delete goes to
			// MainActivity.deleteWebPage with the index of the cell shown.
			delIv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					context.deleteWebPage(position);
				}
			});
		}
		// Title and image are a quarter of the screen width wide; the image height is a quarter of
		// the screen height in landscape and a fifth in portrait, so 1080 by 1920 in portrait
		// gives a 270 by 384 image.
		if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			title.setLayoutParams(new LinearLayout.LayoutParams(dm.widthPixels
					/ 4, LinearLayout.LayoutParams.WRAP_CONTENT));
			iv.setLayoutParams(new RelativeLayout.LayoutParams(
					dm.widthPixels / 4, dm.heightPixels / 4));
		} else {
			title.setLayoutParams(new LinearLayout.LayoutParams(dm.widthPixels
					/ 4, LinearLayout.LayoutParams.WRAP_CONTENT));
			iv.setLayoutParams(new RelativeLayout.LayoutParams(
					dm.widthPixels / 4, dm.heightPixels / 5));
		}
		return convertView;
	}

	/**
	 * Re-reads the display size into dm; call it after a rotation or resize, since getView sizes
	 * cells from the metrics cached here.
	 */
	public void updateDisplayMetrics() {
		dm = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(dm);
	}
}
