/*
 * Shows a list whose rows all come from SPUtil preferences for one selected id. The row count and
 * each row's title, subtitle, image URL and link are read under keys built from that id and the
 * row position. Row views are reused through a ViewHolder stored as the view tag. Tapping a row's
 * layout opens its link in MainActivity and reports the id, the number 2 and the position through
 * PostUtil.
 */
package com.ixvoro.browser.model.adapters.tctq;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvoro.browser.MyApp;
import com.ixvoro.browser.R;
import com.ixvoro.browser.tool.PostUtil;
import com.ixvoro.browser.ui.activities.MainActivity;
import com.ixvoro.browser.utils.SPUtil;

public class ListAdapter8yx  extends BaseAdapter
{
	/**
	 * Fixed at construction; it is part of every preference key read here and is the first
	 * argument to PostUtil.postRequst.
	 */
	int selete_id;
	public ListAdapter8yx(int seletedId) {
		selete_id = seletedId;
	}
	
	
	@Override
	public int getCount() {
		// The stored length sets how many rows appear, and it defaults to 0, so nothing is shown
		// when no length is saved; for id 3 the key is "MODE_DATE_LENGTH3MODE_DATE_GROUP2".
		int item = (Integer) SPUtil.getInstant(MainActivity.INSTANCE)
				.get("MODE_DATE_LENGTH"+selete_id+"MODE_DATE_GROUP2",0);
		
		return item;
	}

	@Override
	public Object getItem(int position) {
		// The position itself is returned because row data is read from preferences in getView,
		// not held in a list.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	
	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {	
		 ViewHolder vHolder = null;
       	 // Child views are looked up only when a row is first inflated; a recycled view already
       	 // carries its ViewHolder as its tag.
       	 if(convertView == null){
            	 vHolder = new ViewHolder();
            	 convertView =(LayoutInflater.from(MyApp.getInstance())).inflate(R.layout.tq_item2_game2, null);
            	 vHolder.title = (TextView) convertView.findViewById(R.id.tq_item2_game_title);
            	 vHolder.content = (TextView) convertView.findViewById(R.id.tq_item2_game_content);
            	 vHolder.image = (ImageView) convertView.findViewById(R.id.tq_item2_game_img);
            	 vHolder.layout = (RelativeLayout) convertView.findViewById(R.id.tq_item2_game_start_layout);
            	 convertView.setTag(vHolder);
             }else{
            	 vHolder = (ViewHolder) convertView.getTag();
             }
		
		// Each key ends with the position after the group suffix, so for id 3 and row 0 the title
		// key is "MODE_DATE_TITLE3MODE_DATE_GROUP20".
		final String title = SPUtil.getInstant(MainActivity.INSTANCE)
				.get("MODE_DATE_TITLE"+selete_id+"MODE_DATE_GROUP2"+position, "").toString();
		String count =SPUtil.getInstant(MainActivity.INSTANCE)
				.get("MODE_DATE_SUB_TITLE"+selete_id+"MODE_DATE_GROUP2"+position, "").toString();
		String image_url =SPUtil.getInstant(MainActivity.INSTANCE)
				.get("MODE_DATE_IMGURL"+selete_id+"MODE_DATE_GROUP2"+position, "null").toString();
		final String link_url =SPUtil.getInstant(MainActivity.INSTANCE)
				.get("MODE_DATE_LINKURL"+selete_id+"MODE_DATE_GROUP2"+position, "").toString();

		vHolder.title.setText(title);
		vHolder.content.setText(count);
		// The image defaults to the literal text "null". In that case no load runs and a reused
		// view's image is cleared. The link defaults to "", which navigateToUrl ignores.
		if(!"null".equals(image_url))
			MyApp.imageLoader.displayImage(image_url, vHolder.image);
		else
			vHolder.image.setImageDrawable(null);
		
		// A new listener is set on every bind so that a recycled row opens this row's link and
		// reports this row's position.
		vHolder.layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				MainActivity.INSTANCE.navigateToUrl(link_url);
				PostUtil.postRequst(selete_id, 2, position);
			}
		});
		
		return convertView;
	}
	
	class ViewHolder{
		private TextView title;
		private ImageView image;
		private TextView content;
		private RelativeLayout layout;
	}
}
