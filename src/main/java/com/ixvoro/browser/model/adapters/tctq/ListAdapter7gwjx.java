/*
 * Shows the group 3 entries of one section id as rows with a title and an image, all read from
 * SPUtil under keys made of a field name, the id, the group and the row position. A tap on the row
 * layout opens the stored link in MainActivity and reports the id, group 3 and position through
 * PostUtil. Images load through MyApp.imageLoader, and an entry stored without an image gets an
 * empty image view instead.
 */
package com.ixvoro.browser.model.adapters.tctq;

import android.annotation.SuppressLint;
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

public class ListAdapter7gwjx extends BaseAdapter
{
	int selete_id = 0;
	public ListAdapter7gwjx(int id){
		selete_id = id;
	}
	@Override
	public int getCount()
	{
		// For id 7 the count key is MODE_DATE_LENGTH7MODE_DATE_GROUP3. A missing key gives 0 rows,
		// and a non-Integer value throws ClassCastException.
		int length = (Integer)SPUtil.getInstant(MainActivity.INSTANCE).get("MODE_DATE_LENGTH" + selete_id + "MODE_DATE_GROUP3",0);
		return length;
	}
	@Override
	public Object getItem(int position)
	{
		return position;
	}
	@Override
	public long getItemId(int position)
	{
		return position;
	}
	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) 
	{
		ViewHolder vHolder;  
		if (convertView == null) { 
			vHolder = new ViewHolder();
			// The row is inflated with the application context and a null parent, so the root
			// layout parameters from XML are not applied by this call.
			convertView = LayoutInflater.from(MyApp.getInstance()).inflate(R.layout.tq_item2_gwjx_list, null);    
			vHolder.title = (TextView) convertView.findViewById(R.id.tq_item2_gwjx_list_title);  
			vHolder.image = (ImageView) convertView.findViewById(R.id.tq_item2_gwjx_list_img);
			vHolder.layout = (LinearLayout) convertView.findViewById(R.id.tq_item2_gwjx_list_layout);
			convertView.setTag(vHolder); 
		} else { 
			vHolder = (ViewHolder)convertView.getTag(); 
		} 
		// For id 7, row 2 the title key is MODE_DATE_TITLE7MODE_DATE_GROUP32, and the image and
		// link keys differ only in their prefix.
		String title = SPUtil.getInstant(MainActivity.INSTANCE).get("MODE_DATE_TITLE" + selete_id + "MODE_DATE_GROUP3"  + position,"").toString();
		String image_url = SPUtil.getInstant(MainActivity.INSTANCE).get("MODE_DATE_IMGURL" + selete_id + "MODE_DATE_GROUP3"  + position,"null").toString();
		// An absent link falls back to "", which navigateToUrl ignores.
		final String link_url = SPUtil.getInstant(MainActivity.INSTANCE).get("MODE_DATE_LINKURL" + selete_id + "MODE_DATE_GROUP3"  + position,"").toString();
		vHolder.title.setText(title);
		// Rebinding the listener on each call keeps recycled rows from opening the link of the
		// entry they showed before.
		vHolder.layout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					MainActivity.INSTANCE.navigateToUrl(link_url);
					PostUtil.postRequst(selete_id, 3, position);
				}
			});
		// The literal "null" marks a missing image. No load is started for it; the image is
		// cleared, and the image view's visibility is not changed here.
		if (!"null".equals(image_url))
		{
			MyApp.imageLoader.displayImage(image_url, vHolder.image);
		}
		else
		{
			// Clearing the drawable stops a recycled row from still showing the previous entry's
			// picture.
			vHolder.image.setImageDrawable(null);
		}
		return convertView;
	}
	class ViewHolder
	{ 
		private TextView title; 
		private ImageView image; 
		LinearLayout layout;
	} 
}
