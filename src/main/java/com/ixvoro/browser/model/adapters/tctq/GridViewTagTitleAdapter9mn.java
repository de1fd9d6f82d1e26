/*
 * Turns the stored group 2 entries of one section id into tappable text rows. The row count and
 * each row's title and link are looked up in SPUtil under keys combining a field name, the id, the
 * group and the row position. Tapping a row opens its link in MainActivity and sends the id, group
 * 2 and position to PostUtil.
 */
package com.ixvoro.browser.model.adapters.tctq;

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

public class GridViewTagTitleAdapter9mn extends BaseAdapter
{
	private LayoutInflater mLayoutInflater;
	int selete_id = 0;
	public GridViewTagTitleAdapter9mn(int id){
		selete_id=id;
		mLayoutInflater = LayoutInflater.from(MyApp.getInstance());
	}

	@Override
	public int getCount()
	{
		// For id 9 the key is MODE_DATE_LENGTH9MODE_DATE_GROUP2, and a missing key gives the
		// default 0 and so an empty list.
		Object obj = SPUtil.getInstant(MainActivity.INSTANCE).get("MODE_DATE_LENGTH" + selete_id + "MODE_DATE_GROUP2",0);
		// The cast throws ClassCastException if the stored value is not an Integer.
		int length = (Integer)obj;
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
	public View getView(final int position, View view, ViewGroup parent) {
		ViewHolder holder;  
		if (view == null) { 
			holder = new ViewHolder();
			view = mLayoutInflater.inflate(R.layout.tq_item2_tag_title, null);    
			holder.textView = (TextView)view.findViewById(R.id.tq_item2_ssrd_title_text);  
			view.setTag(holder); 
		} else { 
			holder = (ViewHolder)view.getTag(); 
		}  
		// The position is appended directly after the group number, so row 1 of id 9 reads
		// MODE_DATE_TITLE9MODE_DATE_GROUP21.
		String title = SPUtil.getInstant(MainActivity.INSTANCE).get("MODE_DATE_TITLE" + selete_id + "MODE_DATE_GROUP2" + position,"").toString();
		final String link_url = SPUtil.getInstant(MainActivity.INSTANCE).get("MODE_DATE_LINKURL" + selete_id + "MODE_DATE_GROUP2" + position,"null").toString();
		holder.textView.setText(title);
		// The listener is rebound on each call so that a recycled view uses the current row's link
		// and position.
		holder.textView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					MainActivity.INSTANCE.navigateToUrl(link_url);
					PostUtil.postRequst(selete_id, 2, position);
				}
			});
		return view; 
	}  
	class ViewHolder { 
		TextView textView; 
	} 
}
