/*
 * Shows a grid of text-only cells whose titles and links come from preferences under selete_id,
 * the GROUP2 suffix and the position. Each bind sets the title and a click listener that opens the
 * link in MainActivity.INSTANCE and reports group 2 with the position through PostUtil.
 */
package com.ixvoro.browser.model.adapters.tctq;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvoro.browser.MyApp;
import com.ixvoro.browser.R;
import com.ixvoro.browser.tool.PostUtil;
import com.ixvoro.browser.ui.activities.MainActivity;
import com.ixvoro.browser.utils.SPUtil;

public class GridViewTagTitleAdapter10ys extends BaseAdapter {
	private LayoutInflater mLayoutInflater = LayoutInflater.from(MyApp
			.getInstance());
	int selete_id;
	public GridViewTagTitleAdapter10ys(int id) {
		this.selete_id=id;
	}

	@Override
	public int getCount() {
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
		// Declared final so the click listeners below can read holder.textView.
		final ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mLayoutInflater.inflate(R.layout.tq_item2_tag_title,
					null);
			holder.textView = (TextView) convertView
					.findViewById(R.id.tq_item2_ssrd_title_text);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(MyApp.getInstance(), holder.textView.getText(),
						Toast.LENGTH_SHORT).show();
			}
		});
		// Title and link keys use the same pattern, e.g. MODE_DATE_LINKURL2MODE_DATE_GROUP23 for
		// selete_id 2 and position 3; both default to an empty string.
		String title = SPUtil.getInstant(MainActivity.INSTANCE)
				.get("MODE_DATE_TITLE" + selete_id + "MODE_DATE_GROUP2"
						+ position, "").toString();
		final String link_url = SPUtil.getInstant(MainActivity.INSTANCE)
				.get("MODE_DATE_LINKURL" + selete_id + "MODE_DATE_GROUP2"
						+ position, "").toString();
		holder.textView.setText(title);
		// A view holds a single click listener, so this one takes the place of the one set above
		// and is the one a tap runs.
		holder.textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity.INSTANCE.navigateToUrl(link_url);
				PostUtil.postRequst(selete_id, 2,position);
			}
		});
		return convertView;
	}

	class ViewHolder {
		TextView textView;
	}
}
