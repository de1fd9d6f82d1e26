/*
 * Turns the stored group 2 entries of one section id into tappable text rows. The count, the
 * titles and the links are all read from SPUtil under keys built from the same id, so they must be
 * stored together for the rows to line up. Tapping a row opens its link in MainActivity and
 * reports the tap through PostUtil.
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

public class GridViewTagTitleAdapter4jxyd extends BaseAdapter
{
	private LayoutInflater mLayoutInflater;
	int selete_id = 0;
	public GridViewTagTitleAdapter4jxyd(int id){
		selete_id = id;
		mLayoutInflater = LayoutInflater.from(MyApp.getInstance());
	}
	@Override
	public int getCount()
	{
		// Parsing the text form accepts a stored Integer or a numeric String, and any non-numeric
		// value throws NumberFormatException. For id 3 the key is
		// MODE_DATE_LENGTH3MODE_DATE_GROUP2.
		int length = Integer.parseInt(SPUtil.getInstant(MainActivity.INSTANCE).get("MODE_DATE_LENGTH" + selete_id + "MODE_DATE_GROUP2",0).toString());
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
		// The row position is appended to the group key, so id 3, row 0 reads
		// MODE_DATE_TITLE3MODE_DATE_GROUP20. A missing link yields the text null rather than an
		// empty string.
		String title = SPUtil.getInstant(MainActivity.INSTANCE).get("MODE_DATE_TITLE" + selete_id + "MODE_DATE_GROUP2" + position,"").toString();
		final String link_url = SPUtil.getInstant(MainActivity.INSTANCE).get("MODE_DATE_LINKURL" + selete_id + "MODE_DATE_GROUP2" + position,"null").toString();
		holder.textView.setText(title);
		// The listener is set again on every bind because a recycled view would otherwise keep the
		// previous row's link. The tap passes the id, the group number 2 and the row position.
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
