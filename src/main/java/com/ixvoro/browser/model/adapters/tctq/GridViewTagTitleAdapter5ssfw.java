/*
 * Turns the stored group 2 entries of one section id into tappable text rows. The count, the
 * titles and the links come from SPUtil under keys that join a field name, the id, the group and
 * the row position. Tapping a row opens its link in MainActivity and reports the id, group 2 and
 * the position through PostUtil.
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

public class GridViewTagTitleAdapter5ssfw extends BaseAdapter
{
	private LayoutInflater mLayoutInflater;
	int selete_id = 0;
	public GridViewTagTitleAdapter5ssfw(int id){
		selete_id = id;
		mLayoutInflater = LayoutInflater.from(MyApp.getInstance());
	}
	@Override
	public int getCount()
	{
		// The stored length must be an Integer, because any other type makes the cast throw
		// ClassCastException. A missing key gives 0 rows.
		int length = (Integer)SPUtil.getInstant(MainActivity.INSTANCE).get("MODE_DATE_LENGTH" + selete_id + "MODE_DATE_GROUP2",0);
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
		// For id 4, row 1 the title key is MODE_DATE_TITLE4MODE_DATE_GROUP21, and the link key
		// differs only in its prefix.
		String title = SPUtil.getInstant(MainActivity.INSTANCE).get("MODE_DATE_TITLE" + selete_id + "MODE_DATE_GROUP2" +  position,"").toString();
		// Unlike in the other group 2 title adapters, a missing link here yields an empty string
		// instead of the text null.
		final String link_url = SPUtil.getInstant(MainActivity.INSTANCE).get("MODE_DATE_LINKURL" + selete_id + "MODE_DATE_GROUP2" +  position,"").toString();
		holder.textView.setText(title);
		// The listener is rebound on each call so that a recycled view opens the link of the row
		// it now shows.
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
