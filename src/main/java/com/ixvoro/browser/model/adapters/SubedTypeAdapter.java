/*
 * Lists subscribed information-flow types as buttons, one per entry, followed by one extra blank
 * cell with its own background. Data lives in the caller's list, which the add and remove methods
 * change without notifying, so callers call notifyDataSetChanged themselves.
 */
package com.ixvoro.browser.model.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.ixvoro.browser.R;
import com.ixvoro.browser.entity.InformationFlowType;

import java.util.ArrayList;
import java.util.List;

public class SubedTypeAdapter extends BaseAdapter{
	private Context context;
	private ArrayList<InformationFlowType> mInfos;

	public SubedTypeAdapter(Context context, ArrayList<InformationFlowType> list) {
		this.mInfos = list;
		this.context = context;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Inflates from the parent's context rather than the stored one, so rows take the theme of
		// the view they are added to.
		LayoutInflater layoutInflator = LayoutInflater.from(parent.getContext());
		ViewHolder holder;

		if (convertView == null) {
			convertView = layoutInflator.inflate(R.layout.infos_sub_list_item, null);
			holder = new ViewHolder();
			holder.title = (Button) convertView.findViewById(R.id.news_title);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Position mInfos.size() is the trailing blank cell; both branches set the background,
		// since a recycled row may have been either kind.
		if (position != mInfos.size()) {
			holder.title.setBackgroundResource(R.drawable.infos_sub_item_bg);
			InformationFlowType infoFlowType = mInfos.get(position);
			if (infoFlowType != null) {
				holder.title.setText(infoFlowType.title);
			}
		} else {
			holder.title.setText("");
			holder.title.setBackgroundResource(R.drawable.infos_sub_item_last_bg);

		}

		return convertView;

	}

	class ViewHolder {
		Button title;
	}

	@Override
	public int getCount() {
		// One more than the entries, for the trailing blank cell.
		return mInfos.size()+1;
	}

	@Override
	public Object getItem(int position) {
		return mInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void addItemLast(InformationFlowType datas) {
		mInfos.add(datas);
	}

	/**
	 * Appends each element in order at the end of the list.
	 */
	public void addItemTop(List<InformationFlowType> datas) {
		for (InformationFlowType info : datas) {
			mInfos.add(info);
		}
	}

	public void removeItem(int position) {
		mInfos.remove(position);
	}

	public ArrayList<InformationFlowType> getData() {
		return mInfos;
	}
}
