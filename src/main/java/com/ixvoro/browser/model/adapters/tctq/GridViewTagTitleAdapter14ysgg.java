/*
 * Shows a one-row list whose single row holds the image of a native ad from the com.qq.e ads
 * library. When getView has no view to reuse, it inflates the row, hides the host ListView and
 * asks the library for one ad. The library then calls onADLoaded, which keeps the first ad and has
 * showAD bind its image, exposure report and click handler before making the ListView visible
 * again. The query helper, the ad loader and the current ad are shared fields, so showAD works
 * only after getView has created query and a load has delivered adItem. If no ad comes back, the
 * list stays hidden and a log line is the only result.
 */
package com.ixvoro.browser.model.adapters.tctq;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.androidquery.AQuery;
import com.ixvoro.browser.MyApp;
import com.ixvoro.browser.R;
import com.ixvoro.browser.ui.activities.MainActivity;
import com.qq.e.ads.nativ.NativeAD;
import com.qq.e.ads.nativ.NativeADDataRef;

import java.util.List;

public class GridViewTagTitleAdapter14ysgg extends BaseAdapter implements NativeAD.NativeAdListener
{
	private LayoutInflater mLayoutInflater;
	ViewHolder holder;
	boolean first_load=true;
protected AQuery  query;
    ListView list;
	ImageView img;
	public GridViewTagTitleAdapter14ysgg(ListView list){
		this.list=list;
		mLayoutInflater = LayoutInflater.from(MyApp.getInstance());
	}
	@Override
	public int getCount()
	{
		// There is always exactly one row, and it is the ad slot.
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
	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		if (view == null) {
			holder = new ViewHolder();
			view = mLayoutInflater.inflate(R.layout.tq_item2_ysgg_nativelistitem, null);
			img = (ImageView)view.findViewById(R.id.img_poster);
			view.setTag(holder);
			// The list stays hidden until onADLoaded has an ad for it, so the empty slot is not
			// shown while the ad loads.
			list.setVisibility(View.GONE);
			query = new AQuery(MainActivity.INSTANCE);
			loadAD();
		} else {
			holder = (ViewHolder)view.getTag();
		}
													//////////广点通广告///////
		if(query.id(R.id.img_poster).getImageView()==null&&first_load){
			loadAD();
		}
		return view;
	}
	private NativeAD nativeAD;

	public void loadAD(){
		// The loader is created once and reused, and each call asks it for one ad.
		if (nativeAD == null) {
			nativeAD = new NativeAD(MainActivity.INSTANCE, "YOUR_APP_ID", "YOUR_NATIVE_POS_ID",  this);
		}
		nativeAD.loadAD(1);
	}
	private NativeADDataRef adItem;
	public void showAD()
	{
		
		// Needs a loaded adItem and the query created in getView; if either is null here, a
		// NullPointerException is thrown.
		query.id(R.id.img_poster).image(adItem.getImgUrl(), false, true);

		adItem.onExposured(img);


		query.id(R.id.img_poster).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				adItem.onClicked(v);
			}
		});
		// first_load is cleared only when the poster view was found, and that is what stops
		// getView from loading again.
		if(query.id(R.id.img_poster).getImageView()!=null){
			first_load=false;
		}
	}
										 /////////广点通广告/////////

	private String getADButtonText()
	{
		String str;
		// Picks the label for an ad's action button. A placeholder is used before any ad exists, a
		// details label for ads that are not apps, and otherwise one label per app status code.
		// Status 4 appends getProgress() and a percent sign, so a progress of 40 gives the
		// status-4 text followed by 40%. Unknown codes get the same label as non-app ads.
		if(adItem==null)
		{
			str="……";
		}else {
			if(!adItem.isAPP()){
				str="查看详情";
			}else{
				switch(adItem.getAPPStatus()){
					case 0://0:应用未安装
						str="点击下载";
						break;
					case 4://4:下载中
						str="下载中"+adItem.getProgress()+"%";
						break;
					case 1://1:应用已安装
						str="点击启动";
						break;
					case 8://8:下载完成
						str="点击安装";
						break;
					case 16://16:下载失败
						str="下载失败,点击重试";
						break;
					case 2:
						str="点击更新";
						break;
					default:
						str="查看详情";
						break;
				}
			}
		}
		return str;
	}
	@Override
	public void onADLoaded(List<NativeADDataRef> adList) {
		// Only the first ad in the list is used, and the list is shown again only after showAD has
		// run.
		if (adList.size() > 0) {
			adItem = adList.get(0);
			showAD();
			list.setVisibility(View.VISIBLE);
		} else {
			Log.i("AD_DEMO", "NOADReturn");
		}
	}

	@Override
	public void onNoAD(int errorCode) {
		// The list stays hidden after a failed load and nothing retries here. A later getView may
		// still call loadAD while first_load is true.
		Log.i("AD_DEMO", "ONNoAD:" + errorCode);
	}

	@Override
	public void onADStatusChanged(NativeADDataRef adData) {

	}
	class ViewHolder {

	}
}
