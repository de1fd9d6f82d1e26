/*
 * Shows the group 1 entries of one section id as rows with a title and an optional image, all read
 * from SPUtil under keys built from the id and the row position. The image is loaded through
 * MyApp.imageLoader unless its stored URL is the literal text null, in which case the image view
 * is hidden. Tapping anywhere in the row layout opens the stored link in MainActivity and reports
 * the id, group 1 and position through PostUtil.
 */
package com.ixvoro.browser.model.adapters.tctq;

import android.annotation.SuppressLint;
import android.content.Context;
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

public class ListAdapter4jxyd extends BaseAdapter
{
	int selete_id = 0;
	private Context context;
	public ListAdapter4jxyd(Context context ,int id){
		this.context = context;
		selete_id = id;
	}
	@Override
	public int getCount()
	{
		// Counts every stored entry from index 0. A missing key gives 0 rows, and a non-Integer
		// value throws ClassCastException.
		int length = (Integer)SPUtil.getInstant(MainActivity.INSTANCE).get("MODE_DATE_LENGTH" + selete_id + "MODE_DATE_GROUP1",0);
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
			// The row is inflated with the application context from MyApp and no parent, so this
			// call does not apply the root layout parameters from XML.
			convertView = LayoutInflater.from(MyApp.getInstance()).inflate(R.layout.tq_item2_jxyd, null);    
			vHolder.hotAppTV = (TextView) convertView.findViewById(R.id.tq_read_item_title);  
			vHolder.hotAppImag = (ImageView) convertView.findViewById(R.id.tq_read_item_img);
			vHolder.layout = (RelativeLayout) convertView.findViewById(R.id.tq_item_list_read_layout);
			convertView.setTag(vHolder); 
		} else { 
			vHolder = (ViewHolder)convertView.getTag(); 
		} 
		String title = SPUtil.getInstant(MainActivity.INSTANCE).get("MODE_DATE_TITLE" + selete_id + "MODE_DATE_GROUP1" + position,"").toString();
		// A missing image URL defaults to the literal text null, which the check below treats as
		// having no image. For id 2, row 1 the key is MODE_DATE_IMGURL2MODE_DATE_GROUP11.
		String image_url = SPUtil.getInstant(MainActivity.INSTANCE).get("MODE_DATE_IMGURL" + selete_id + "MODE_DATE_GROUP1" + position,"null").toString();
		// A missing link also yields the text null, and that text is passed to navigateToUrl
		// unchanged.
		final String link_url = SPUtil.getInstant(MainActivity.INSTANCE).get("MODE_DATE_LINKURL" + selete_id + "MODE_DATE_GROUP1" + position,"null").toString();
		vHolder.hotAppTV.setText(title);
		if ("null".equals(image_url))
		{
			vHolder.hotAppImag.setVisibility(View.GONE);
		}
		else
		{
			// Visibility is set back to VISIBLE because a recycled row may have been hidden for an
			// earlier entry that had no image.
			vHolder.hotAppImag.setVisibility(View.VISIBLE);
			MyApp.imageLoader.displayImage(image_url, vHolder.hotAppImag);
		}
		// The listener sits on the whole row layout, so taps on the title or the image also open
		// the link. It is rebound each time so that recycled rows get their current link.
		vHolder.layout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					MainActivity.INSTANCE.navigateToUrl(link_url);
					PostUtil.postRequst(selete_id, 1, position);
				}
			});
		return convertView;
	}
	class ViewHolder { 
		private TextView hotAppTV; 
		private ImageView hotAppImag; 
		private RelativeLayout layout;
	} 
}
