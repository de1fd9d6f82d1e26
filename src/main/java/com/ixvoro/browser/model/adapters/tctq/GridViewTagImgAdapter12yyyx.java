/*
 * Binds grid cells of title and image from preferences keyed by selete_id, the GROUP2 suffix and
 * the position, and also reads a package name for each cell. It uses the same cell layout as the
 * other GROUP2 image grid, but a tap hands the link URL and package name to
 * TctqWebPageAdapter.showAlertDialog instead of navigating directly, and sends no PostUtil report.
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
import com.ixvoro.browser.ui.activities.MainActivity;
import com.ixvoro.browser.utils.SPUtil;

public class GridViewTagImgAdapter12yyyx extends BaseAdapter {
	private LayoutInflater mLayoutInflater = LayoutInflater.from(MyApp
			.getInstance());
	int selete_id;

	public GridViewTagImgAdapter12yyyx(int id) {
		this.selete_id = id;
	}

	@Override
	public int getCount() {
		// Cast to Integer, so the stored length must be an int; 0 is the default supplied.
		int length = (Integer) SPUtil.getInstant(MainActivity.INSTANCE).get(
				"MODE_DATE_LENGTH" + selete_id + "MODE_DATE_GROUP2", 0);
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
		if (null == convertView) {
			holder = new ViewHolder();
			convertView = mLayoutInflater.inflate(R.layout.tq_item2_xh_img4,
					null);
			holder.textView = (TextView) convertView
					.findViewById(R.id.tq_item2_xh_text);
			holder.img = (ImageView) convertView
					.findViewById(R.id.tq_item2_xh_img);
			holder.layout = (LinearLayout) convertView
					.findViewById(R.id.tq_item_xh_layout);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		String title = SPUtil.getInstant(MainActivity.INSTANCE)
				.get("MODE_DATE_TITLE" + selete_id + "MODE_DATE_GROUP2"
						+ position, "").toString();
		String image_url = SPUtil.getInstant(MainActivity.INSTANCE)
				.get("MODE_DATE_IMGURL" + selete_id + "MODE_DATE_GROUP2"
						+ position, "").toString();
		final String link_url = SPUtil.getInstant(MainActivity.INSTANCE)
				.get("MODE_DATE_LINKURL" + selete_id + "MODE_DATE_GROUP2"
						+ position, "").toString();
		// The package name key follows the same pattern, e.g.
		// MODE_DATE_APP_PKGNAME4MODE_DATE_GROUP21 for selete_id 4 and position 1; it defaults to
		// an empty string.
		final String pkgname = SPUtil.getInstant(MainActivity.INSTANCE)
				.get("MODE_DATE_APP_PKGNAME" + selete_id + "MODE_DATE_GROUP2"
						+ position, "").toString();
		holder.textView.setText(title);
		// Here the empty-string default means no image, and the drawable is cleared so a reused
		// cell drops its old picture.
		if (!"".equals(image_url)) {
			MyApp.imageLoader.displayImage(image_url, holder.img);
		} else {
			holder.img.setImageDrawable(null);
		}
		// Both link_url and pkgname are final so the click closure can capture this row's values.
		holder.layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TctqWebPageAdapter.showAlertDialog(link_url, pkgname);
			}
		});
		return convertView;
	}

	class ViewHolder {
		TextView textView;
		ImageView img;
		LinearLayout layout;
	}
}
