/*
 * Shows a single ad cell for the list passed in, choosing between a stored image ad and a banner
 * loaded by BannerView. On the first inflate getView hides the list, then picks a path: a stored
 * on flag, or no network plus a non-empty stored image URL, leads to initAD, while network with
 * the flag off leads to initBanner. initAD shows the list at once, the banner path only when an ad
 * is received. The holder field is shared between getView and both init methods, so they must run
 * after getView has set it.
 */
package com.ixvoro.browser.model.adapters.tctq;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.ixvoro.browser.MyApp;
import com.ixvoro.browser.R;
import com.ixvoro.browser.tool.PostUtil;
import com.ixvoro.browser.ui.activities.MainActivity;
import com.ixvoro.browser.utils.Constants;
import com.ixvoro.browser.utils.SPUtil;
import com.qq.e.ads.banner.ADSize;
import com.qq.e.ads.banner.AbstractBannerADListener;
import com.qq.e.ads.banner.BannerView;

/**
 * 广点通广告
 * 
 */
public class GridViewTagTitleAdapter13gg extends BaseAdapter {
	private LayoutInflater mLayoutInflater = LayoutInflater.from(MyApp.getInstance());
	int selete_id;
	BannerView bv;
	/**
	 * Holder of the one cell, kept as a field so initBanner and initAD can reach its views.
	 */
	ViewHolder holder;
	ListView list;
	public GridViewTagTitleAdapter13gg(int id, ListView list) {
		this.selete_id = id;
		this.list=list;
	}

	@Override
	public int getCount() {
		// Always a single row, the ad cell.
		return 1;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressWarnings("static-access")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// All ad setup happens only for a new view; a recycled view comes back as it is, without
		// choosing an ad again.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mLayoutInflater.inflate(R.layout.tq_item2_gg, null);
			holder.layout = (RelativeLayout) convertView.findViewById(R.id.tq_item_13gg_layout);
			holder.img_bg = (ImageView) convertView.findViewById(R.id.tq_item_13gg_img);
			holder.img_close = (ImageView) convertView.findViewById(R.id.tq_item_13gg_close);
			convertView.setTag(holder);
			// The list stays hidden until an ad path makes it visible; with the flag off, no
			// network and an empty image URL it stays hidden.
			list.setVisibility(convertView.GONE);
			String image_url= SPUtil.getInstant(MainActivity.INSTANCE).get("MODE_DATE_IMGURL" + selete_id + "MODE_DATE_GROUP10", "").toString();
			boolean is_exist = (Boolean) SPUtil.getInstant(MainActivity.INSTANCE).get("MODE_DATE_BANNER_IS_EXIST" + selete_id,false);
			if(is_exist){			//如果开关开着，直接显示图片广告
				initAD(position);
			}else{
				if(PostUtil.checkNet(MainActivity.INSTANCE)){
					initBanner();
				}else{
					if(!"".equals(image_url)){
						initAD(position);
					}
				}
			}
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		return convertView;
	}

	public synchronized void initBanner() {
		bv = new BannerView(MainActivity.INSTANCE, ADSize.BANNER, "YOUR_GDT_APP_ID","YOUR_GDT_POS_ID");
		bv.setRefresh(30);
		bv.setADListener(new AbstractBannerADListener() {
			// With no ad received the list is left as it was, hidden since getView.
			@Override
			public void onNoAD(int arg0) {							}
			@Override
			public void onADReceiv() {
				list.setVisibility(list.VISIBLE);
			}
		});
        if(holder.layout!=null){
            holder.layout.addView(bv);
        }
		bv.loadAD();
	}
	private void initAD(final int position) {
		String image_url = SPUtil.getInstant(MainActivity.INSTANCE).get("MODE_DATE_IMGURL" + selete_id + "MODE_DATE_GROUP10", "").toString();
		final String link_url = SPUtil.getInstant(MainActivity.INSTANCE).get("MODE_DATE_LINKURL" + selete_id + "MODE_DATE_GROUP10", "").toString();
		if (!"".equals(image_url)) {
			MyApp.imageLoader.displayImage(image_url, holder.img_bg);
		}

		holder.img_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				list.setVisibility(list.GONE);
				// Closing hides the list and saves the current time from Constants.getTime under
				// V_AD_LIST_CLOSE_TIME plus selete_id.
				SPUtil.getInstant(MainActivity.INSTANCE).save("V_AD_LIST_CLOSE_TIME" + selete_id, Constants.getTime());
			}
		});

		holder.img_bg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity.INSTANCE.navigateToUrl(link_url);
				PostUtil.postRequst(selete_id, 1,position);
			}
		});
		list.setVisibility(list.VISIBLE);
	}
	class ViewHolder {
		ImageView img_bg,img_close;
		RelativeLayout layout;
	}
}
