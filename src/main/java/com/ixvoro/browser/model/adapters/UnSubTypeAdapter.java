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

/**
 * Grid of types not subscribed to. Unlike SubedTypeAdapter it has no trailing tile.
 */
public class UnSubTypeAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<InformationFlowType> mInfos;

	public UnSubTypeAdapter(Context context, ArrayList<InformationFlowType> list) {
		this.mInfos = list;
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.infos_sub_list_item, null);
			holder = new ViewHolder();
			holder.title = (Button) convertView.findViewById(R.id.news_title);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		InformationFlowType infoFlowType = mInfos.get(position);
		holder.title.setText(infoFlowType != null ? infoFlowType.title : "");
		return convertView;
	}

	class ViewHolder {
		Button title;
	}

	@Override
	public int getCount() {
		return mInfos.size();
	}

	@Override
	public Object getItem(int position) {
		return mInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * These mutators don't notify, so call notifyDataSetChanged afterwards.
	 */
	public void addItemLast(InformationFlowType datas) {
		mInfos.add(datas);
	}

	public void removeItem(int position) {
		mInfos.remove(position);
	}
}
