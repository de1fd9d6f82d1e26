/*
 * Builds the home screen: a three-page ViewPager plus the banner and floating icon ads laid over
 * it. initview fills the pager through the inner adapter, which also listens for page changes. On
 * each selection the adapter updates the page indicator, the static isFirstPage flag and
 * Constants.channelid, then calls PostUtil.postRequst. setBannerView must run before
 * setBannerAdData, setBannerViewVisibility or setPageAdData, because those read the views it
 * stores. The click handlers of the banner and the floating ad share clickTime, so a tap on one ad
 * also holds off taps on the other for two seconds.
 */
package com.ixvoro.browser.model.items;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvoro.browser.R;
import com.ixvoro.browser.entity.BannerAd;
import com.ixvoro.browser.entity.IconAd;
import com.ixvoro.browser.loadimage.FileIconHelper;
import com.ixvoro.browser.log.StatisticsUtil;
import com.ixvoro.browser.net.NetworkStatus;
import com.ixvoro.browser.tool.PostUtil;
import com.ixvoro.browser.ui.activities.MainActivity;
import com.ixvoro.browser.ui.dialog.CustomAlertDialog;
import com.ixvoro.browser.utils.Constants;
import com.ixvoro.browser.utils.PackageUtil;
import com.ixvoro.browser.utils.SPUtil;
import com.ixvoro.browser.utils.Util;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.Random;

public class TabMain extends FrameLayout implements View.OnClickListener {

	private MainActivity mActivity;
	private LayoutInflater layoutinflater;
	private View tabmain;
	private ViewPagerAdapter mViewPagerAdapter;
	/**
	 * Static, so every TabMain instance shares it and each initview call replaces it; getViewPager
	 * returns this shared field.
	 */
	public static ViewPager viewPager;
	private ImageView mIvPageIndex;
	private NavigateWebPage navigateWebPage;
	/**
	 * Set by onPageSelected and true only after position 0 is chosen; TctqWebPage reads it to
	 * decide whether links go to the activity.
	 */
	public static boolean isFirstPage;//是否是首页
	private RelativeLayout bannerView;
	private RelativeLayout banner_layout;
	private ImageView pageAd;//浮层广告
	private TextView ad_btn;
	private TextView ad_title;
	private TextView ad_des;
	private ImageView ad_icon;
	private ImageView ad_image;
	private Random random = new Random();
	private RelativeLayout.LayoutParams pageAdParams;
	private BannerAd bannerAd;
	/**
	 * SystemClock.elapsedRealtime of the last ad tap that updated it, shared by all three ad click
	 * handlers for their two-second guard.
	 */
	private long clickTime;
	public boolean isLoadWeb ;
	public TabMain(MainActivity activity) {
		super(activity);
		init(activity);
	}

	public TabMain(MainActivity activity, AttributeSet attrs) {
		super(activity, attrs);
		init(activity);
	}

	public TabMain(MainActivity activity, AttributeSet attrs, int defStyle) {
		super(activity, attrs, defStyle);
		init(activity);
	}

	private void init(MainActivity activity) {
		mActivity = activity;
		layoutinflater = LayoutInflater.from(activity);
		initview();
	}
	private void initview() {
		tabmain = layoutinflater.inflate(R.layout.indextabmainlayout, null);
		addView(tabmain);
		mIvPageIndex = (ImageView) tabmain.findViewById(R.id.iv_page_index);
		viewPager = (ViewPager) tabmain.findViewById(R.id.lk_viewpager);
		mViewPagerAdapter = new ViewPagerAdapter(mActivity, viewPager);
		viewPager.setAdapter(mViewPagerAdapter);
		// Page 0 is always TctqWebPage, and the stored navigateindex value only swaps the other
		// two. With the default "0" the order is Tctq, Navigate, Grid; any other value gives Tctq,
		// Grid, Navigate, which changes what channelIdAt returns for positions 1 and 2.
		if(SPUtil.getInstant(mActivity).getString("navigateindex", "0").equals("0")){
			mViewPagerAdapter.addItem(TctqWebPage.class);
			mViewPagerAdapter.addItem(NavigateWebPage.class);
			mViewPagerAdapter.addItem(GridNavigateWebPage.class);
		}else{
			mViewPagerAdapter.addItem(TctqWebPage.class);
			mViewPagerAdapter.addItem(GridNavigateWebPage.class);
			mViewPagerAdapter.addItem(NavigateWebPage.class);
		}
		// Opens on the middle page, so position 0 is one swipe back from the start.
		viewPager.setCurrentItem(1);
		// A limit of 3 covers both neighbours of any of the three pages, so every page stays
		// instantiated and each web page keeps its state while off screen.
		viewPager.setOffscreenPageLimit(3);
	}
	
	/**
	 * Holds the page classes in order and creates each page in instantiateItem. It registers
	 * itself as the pager's page change listener, so onPageSelected runs on every page switch.
	 */
	class ViewPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener{
		private ArrayList<TabInfo> tabs = new ArrayList<TabInfo>();
		private FragmentActivity mActivity;
		private ViewPager mViewPager;
		public ViewPagerAdapter(FragmentActivity activity, ViewPager viewPager) {
			this.mActivity = activity;
			this.mViewPager = viewPager;
			this.mViewPager.setOnPageChangeListener(this);
		}
		public void addItem(Class<?> sClass) {
			TabInfo sTabInfo = new TabInfo();
			sTabInfo.sClass = sClass;
			tabs.add(sTabInfo);
			// Called after each add so the pager sees the new count at once; three adds give three
			// notifications.
			notifyDataSetChanged();
		}
		@Override
		public int getCount() {
			return tabs.size();
		}
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View sChild = null;
			// Only these three classes are handled; navigateWebPage keeps a reference to the last
			// NavigateWebPage created.
			if (tabs.get(position).sClass == NavigateWebPage.class) {
				sChild = new NavigateWebPage(TabMain.this.mActivity);
				navigateWebPage = (NavigateWebPage) sChild;
			}else if(tabs.get(position).sClass == GridNavigateWebPage.class){
				sChild = new GridNavigateWebPage(TabMain.this.mActivity);
			}else if(tabs.get(position).sClass == TctqWebPage.class){
				sChild = new TctqWebPage(TabMain.this.mActivity);
			}
			container.addView(sChild);
			return sChild;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			// Removes the page view from the pager; a null object leaves the pager untouched.
			if (object == null) {
				return;
			}
			View sview = (View) object;
			if (sview == null) {
				return;
			}
			((ViewPager) container).removeView(sview);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The page view itself is the key object returned by instantiateItem, so an identity
			// comparison is enough.
			return view == object;
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
			
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int position) {
			// Each case sets the indicator image and isFirstPage, picks the channel for that
			// position, and resets Constants.status to 0 before calling
			// PostUtil.postRequst(0,0,0).
			switch (position) {
			case 0:
				mIvPageIndex.setImageResource(R.drawable.iv_tab_1);
				isFirstPage = true;
				// The left channel id is the one saved by TctqWebPage's background task; until
				// that task has saved it, this is the empty string.
				String chid = SPUtil.getInstant(mActivity).getString("CHINNEL_ID_LEFT","");
				Constants.channelid = chid;
				Constants.status = 0;
				PostUtil.postRequst(0,0,0);
				break;
			case 1:
				mIvPageIndex.setImageResource(R.drawable.iv_tab_2);
				isFirstPage = false;
				// With the default order, position 1 is NavigateWebPage, so channelIdAt gives
				// "-1", and position 2 gives the stored CHINNEL_ID_JGG value; the swapped order
				// reverses these two.
				Constants.channelid = channelIdAt(position);
				Constants.status = 0;
				PostUtil.postRequst(0,0,0);
				break;
			case 2:
				mIvPageIndex.setImageResource(R.drawable.iv_tab_3);
				isFirstPage = false;
				String chid2 = channelIdAt(position);
				Constants.channelid = chid2;
				Constants.status = 0;
				PostUtil.postRequst(0,0,0);
				break;
			}
		}

		/** The channel of the page at the second or third place: the navigation page reports "-1", the grid page its own channel. */
		private String channelIdAt(int position) {
			return tabs.get(position).sClass == NavigateWebPage.class ? "-1" : SPUtil.getInstant(mActivity).getString("CHINNEL_ID_JGG","");
		}
		
	}
	
	class TabInfo {
		public Class<?> sClass;
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_tab2:
			break;
		}
	}
	public ViewPager getViewPager(){
		return viewPager;
	}
	
	/**
	 * Stores the banner container and the floating ad image, then looks up the banner's child
	 * views that the other ad methods use.
	 */
	public void setBannerView(View bannerviewParent,ImageView pageAdImage){
		this.bannerView = (RelativeLayout) bannerviewParent;
		this.pageAd = pageAdImage;
		ad_icon = (ImageView) bannerviewParent.findViewById(R.id.ad_icon);
		ad_title = (TextView) bannerviewParent.findViewById(R.id.ad_title);
		ad_des = (TextView) bannerviewParent.findViewById(R.id.ad_des);
		ad_btn = (TextView) bannerviewParent.findViewById(R.id.ad_btn);
		banner_layout = (RelativeLayout) bannerviewParent.findViewById(R.id.banner_layout);
		ad_image = (ImageView) bannerviewParent.findViewById(R.id.ad_image);
	}
	public void setBannerAdData(final BannerAd bannerAd){
		this.bannerAd = bannerAd;
		// icontype 0 or 1 shows the text banner with its icon, title, description and button.
		// icontype 2 shows only a loaded image. Any other value changes neither layout, but the
		// container is still made visible at the end.
		if(((bannerAd.icontype == 1)||(bannerAd.icontype == 0))){
			banner_layout.setVisibility(View.VISIBLE);
			ad_image.setVisibility(View.GONE);
			ad_image.setOnClickListener(null);
			FileIconHelper.getInstance().setIcon(ad_icon, bannerAd.icon);
			ad_title.setText(bannerAd.appname);
			ad_des.setText(bannerAd.shortdesc);
			// Type 2 ads always get the open label. Other types get the open label only when the
			// package is already installed, and the downloads label otherwise.
			if(bannerAd.type == 2){
				ad_btn.setText(R.string.Main_MenuOpen);
			}else{
				if(PackageUtil.isInstalledApk(bannerAd.packagename)){
					ad_btn.setText(R.string.Main_MenuOpen);
				}else{
					ad_btn.setText(R.string.Main_MenuShowDownloads);
				}
			}
			ad_btn.setEnabled(true);
			banner_layout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Two-second guard: a tap within 2000 ms of clickTime is dropped without
					// updating it, so taps at 0, 1500 and 3000 ms run at 0 and 3000.
					if(SystemClock.elapsedRealtime() - clickTime < 2000){
						return;
					}else{
						clickTime = SystemClock.elapsedRealtime();
					}
					// Type 1 launches the app if it is installed. Otherwise it downloads at once
					// when the network state is 1, or else asks first through a dialog whose first
					// listener downloads and whose second only dismisses. Type 2 records the open
					// and navigates to the ad url.
					if(bannerAd.type == 1){
						if(PackageUtil.isInstalledApk(bannerAd.packagename)){
							PackageUtil.startApp(bannerAd.packagename);
						}else{
							if(NetworkStatus.getInstance().getNetWorkState() == 1){
								StatisticsUtil.addAdDownload(bannerAd.packagename, 2);
								mActivity.doDownloadStart(bannerAd.url, "dalrarel"+bannerAd.packagename, null, "4",0);
							}else{
								CustomAlertDialog cad = new CustomAlertDialog();
								final AlertDialog dialog = cad.showDownLoadDialog(mActivity);
								cad.setDownloadListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										StatisticsUtil.addAdDownload(bannerAd.packagename, 2);
										mActivity.doDownloadStart(bannerAd.url, "dalrarel"+bannerAd.packagename, null, "4",0);
										dialog.dismiss();
									}
								}, new OnClickListener(){
									@Override
									public void onClick(View v) {
										dialog.dismiss();
									}
								});
							}
						}
					}else if(bannerAd.type == 2){
						StatisticsUtil.addADOpenUrl(bannerAd.id, 2);
						mActivity.navigateToUrl(bannerAd.url);
					}
				}
			});
		}else if(bannerAd.icontype == 2){
			// Hides the text banner and detaches its listener, so a previously shown text ad can
			// no longer be tapped.
			banner_layout.setVisibility(View.GONE);
			banner_layout.setOnClickListener(null);
			// The image view becomes visible and clickable only in onLoadingComplete; a failed or
			// cancelled load leaves it as it was.
			ImageLoader.getInstance().displayImage(bannerAd.icon, ad_image,new ImageLoadingListener(){
				@Override
				public void onLoadingCancelled(String arg0, View arg1) {
				}
				@Override
				public void onLoadingComplete(String arg0, View arg1,Bitmap arg2) {
					ad_image.setVisibility(View.VISIBLE);
					ad_image.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Unlike the text banner, a rejected tap here also updates clickTime,
							// so each tap restarts the two-second window: taps at 0, 1500 and 3000
							// ms run only at 0.
							if(SystemClock.elapsedRealtime() - clickTime < 2000){
								clickTime = SystemClock.elapsedRealtime();
								return;
							}else{
								clickTime = SystemClock.elapsedRealtime();
							}
							if(bannerAd.type == 1){
								if(PackageUtil.isInstalledApk(bannerAd.packagename)){
									PackageUtil.startApp(bannerAd.packagename);
								}else{
									if(NetworkStatus.getInstance().getNetWorkState() == 1){
										StatisticsUtil.addAdDownload(bannerAd.packagename, 2);
										mActivity.doDownloadStart(bannerAd.url, "dalrarel"+bannerAd.packagename, null, "4",0);
									}else{
										CustomAlertDialog cad = new CustomAlertDialog();
										final AlertDialog dialog = cad.showDownLoadDialog(mActivity);
										cad.setDownloadListener(new OnClickListener() {
											@Override
											public void onClick(View v) {
												StatisticsUtil.addAdDownload(bannerAd.packagename, 2);
												mActivity.doDownloadStart(bannerAd.url, "dalrarel"+bannerAd.packagename, null, "4",0);
												dialog.dismiss();
											}
										}, new OnClickListener(){
											@Override
											public void onClick(View v) {
												dialog.dismiss();
											}
										});
									}
								}
							}else if(bannerAd.type == 2){
								StatisticsUtil.addADOpenUrl(bannerAd.id, 2);
								mActivity.navigateToUrl(bannerAd.url);
							}
						}
					});
				}
				@Override
				public void onLoadingFailed(String arg0, View arg1,FailReason arg2) {
				}

				@Override
				public void onLoadingStarted(String arg0, View arg1) {
				}
			});
		}
		bannerView.setVisibility(View.VISIBLE);
	}
	/**
	 * Applies the visibility to both the banner container and the floating ad. It disables the
	 * banner button and the floating ad whatever visibility is passed; setBannerAdData re-enables
	 * the button, and a completed load in setPageAdData re-enables the floating ad.
	 */
	public void setBannerViewVisibility(int visibility){
		bannerView.setVisibility(visibility);
		pageAd.setVisibility(visibility);
		ad_btn.setEnabled(false);
		pageAd.setEnabled(false);
	}
	public void setPageAdData(final IconAd iconAd){
		// The floating ad's own layout params are edited in place below and set back, so the cast
		// requires the ad image to sit in a RelativeLayout.
		pageAdParams = (RelativeLayout.LayoutParams) pageAd.getLayoutParams();
		ImageLoader.getInstance().displayImage(iconAd.icon, pageAd,new ImageLoadingListener(){
			@Override
			public void onLoadingCancelled(String arg0, View arg1) {
			}
			@Override
			public void onLoadingComplete(String arg0, View arg1,Bitmap arg2) {
				pageAd.setVisibility(View.VISIBLE);
				pageAd.setEnabled(true);
				pageAd.setOnClickListener(new OnClickListener() {
					@SuppressWarnings("deprecation")
					@Override
					public void onClick(View v) {
						if(SystemClock.elapsedRealtime() - clickTime < 2000){
							clickTime = SystemClock.elapsedRealtime();
							return;
						}else{
							clickTime = SystemClock.elapsedRealtime();
						}
						// Type 0 opens the ad url, first setting mActivity.openurl to 1 when the
						// activity's tab is not visible. Any other type launches the package if
						// installed or downloads it from apkurl.
						if(iconAd.type == 0){
							if(!mActivity.isTabVisible()){
								mActivity.openurl = 1;
							}
							StatisticsUtil.addADOpenUrl(iconAd.id, 4);
							mActivity.navigateToUrl(iconAd.url);
						}else{
							if(PackageUtil.isInstalledApk(iconAd.packagename)){
								PackageUtil.startApp(iconAd.packagename);
							}else{
								if(NetworkStatus.getInstance().getNetWorkState() == 1){
									StatisticsUtil.addAdDownload(iconAd.packagename, 4);
									mActivity.doDownloadStart(iconAd.apkurl, "dalrarel"+iconAd.packagename, null, "6",0);
								}else{
									CustomAlertDialog cad = new CustomAlertDialog();
									final AlertDialog dialog = cad.showDownLoadDialog(mActivity);
									cad.setDownloadListener(new OnClickListener() {
										@Override
										public void onClick(View v) {
											StatisticsUtil.addAdDownload(iconAd.packagename, 4);
											mActivity.doDownloadStart(iconAd.apkurl, "dalrarel"+iconAd.packagename, null, "6",0);
											dialog.dismiss();
										}
									}, new OnClickListener(){
										@Override
										public void onClick(View v) {
											dialog.dismiss();
										}
									});
								}
							}
						}
					}
				});
			}
			@Override
			public void onLoadingFailed(String arg0, View arg1,FailReason arg2) {
			}

			@Override
			public void onLoadingStarted(String arg0, View arg1) {
			}
		});
		//生成一个随机数，利用这个随机数生成浮动图片的位置
		index = random.nextInt(6);
		// Slots 0 to 5 pick the position: slots 0 to 2 sit 10 px from the left, slots 3 to 5 sit
		// 10 px from the right, and within each column the rows are top, middle and bottom. Sizes
		// come from the current layout, not from the image still loading, so an ad view not yet
		// laid out has width 0.
		switch(index){
		case 0:
			newL = 10;
			newT = 10;
			break;
		case 1:
			newL = 10;
			// Middle row: for example, a view 1600 px tall gives a top margin of 700.
			newT = getHeight()/2-100;
			break;
		case 2:
			newL = 10;
			if(mActivity.topBarLayout.getVisibility() == View.GONE){
				// The bottom row leaves more room when the top bar is gone. With a 1600 px height
				// and 50 dp at 150 px, this gives 1000, while the visible-bar case below gives
				// 1285.
				newT = getHeight()-Util.dip2px(mActivity, 50) * 4;
			}else{
				newT = getHeight()-Util.dip2px(mActivity, 50) * 2 - 15;
			}

			break;
		case 3:
			// For a view 1080 px wide and an ad 200 px wide this is 870, leaving a 10 px gap on
			// the right.
			newL = getWidth() - pageAd.getWidth() - 10;
			newT = 10;
			break;
		case 4:
			newL = getWidth() - pageAd.getWidth() - 10;
			newT = getHeight()/2-100;
			break;
		case 5:
			newL = getWidth() - pageAd.getWidth() - 10;
			if(mActivity.topBarLayout.getVisibility() == View.GONE){
				newT = getHeight()-Util.dip2px(mActivity, 50) * 4;
			}else{
				newT = getHeight()-Util.dip2px(mActivity, 50) * 2 - 15;
			}

			break;
		}
		// Only the top and left margins are set, so the ad is placed from the top-left corner of
		// its parent.
		pageAdParams.topMargin = newT;
		pageAdParams.leftMargin = newL;
		pageAd.setLayoutParams(pageAdParams);
	}
	/**
	 * Scratch values for the slot and margins last chosen by setPageAdData.
	 */
	int index ;
	int newL;
	int newT;
	int newR;
	int newB;
}
