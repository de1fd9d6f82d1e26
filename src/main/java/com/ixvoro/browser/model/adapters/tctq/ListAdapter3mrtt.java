/*
 * Lists the group 1 entries of one section id as text rows but skips the entry stored at index 0,
 * so each row position is one below its stored key index. Titles and links are read from SPUtil. A
 * tap opens the link in MainActivity and passes the stored index, not the row position, to
 * PostUtil.
 */
package com.ixvoro.browser.model.adapters.tctq;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixvoro.browser.MyApp;
import com.ixvoro.browser.R;
import com.ixvoro.browser.tool.PostUtil;
import com.ixvoro.browser.ui.activities.MainActivity;
import com.ixvoro.browser.utils.SPUtil;

public class ListAdapter3mrtt extends BaseAdapter
{
	int selete_id = 0;
	public ListAdapter3mrtt(int id ){
		selete_id = id;
	}
	@Override
	public int getCount()
	{
		// The stored length must be an Integer, and any other type makes the cast throw
		// ClassCastException.
		int length = (Integer)SPUtil.getInstant(MainActivity.INSTANCE).get("MODE_DATE_LENGTH" + selete_id + "MODE_DATE_GROUP1",0);
		// the first entry of the group is shown elsewhere
		if (length > 0)
			length = length - 1;
		// A stored length of 5 gives 4 rows. A length of 0 is returned unchanged.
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
			convertView = LayoutInflater.from(MyApp.getInstance()).inflate(R.layout.tq_item2_mrtt, null);    
			vHolder.hotAppTV = (TextView) convertView.findViewById(R.id.tq_mrtt_item_title);  
			convertView.setTag(vHolder); 
		} else { 
			vHolder = (ViewHolder)convertView.getTag(); 
		} 
		// Row 2 of id 5 reads MODE_DATE_TITLE5MODE_DATE_GROUP13, which is the fourth stored entry.
		String title = SPUtil.getInstant(MainActivity.INSTANCE).get("MODE_DATE_TITLE" + selete_id + "MODE_DATE_GROUP1" +  (position + 1),"").toString();
		// A missing link yields an empty string.
		final String link_url = SPUtil.getInstant(MainActivity.INSTANCE).get("MODE_DATE_LINKURL" + selete_id + "MODE_DATE_GROUP1" +  (position + 1),"").toString();
		vHolder.hotAppTV.setText(title);
		// The listener is rebound on each call so that a recycled row opens its current link.
		vHolder.hotAppTV.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					MainActivity.INSTANCE.navigateToUrl(link_url);
					// Using position+1 keeps the reported index equal to the key index read above;
					// row 0 reports 1.
					PostUtil.postRequst(selete_id, 1, position+1);
				}
			});
		return convertView;
	}
	class ViewHolder { 
		private TextView hotAppTV; 
	} 
}
