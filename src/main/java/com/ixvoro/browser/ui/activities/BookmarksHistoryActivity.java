/*
 * Shows bookmarks and history as two swipeable fragment pages, with a thin white bar under the two
 * tab labels that slides to follow the current page. onCreate stores the default preferences in
 * the Controller singleton and measures the screen width. It then builds the bar bitmap at half
 * that width and adds the two fragment classes to the adapter. The adapter listens to its own
 * pager and moves the bar by half of each scroll distance. onConfigurationChanged measures the
 * width again, refreshes the adapter's offset and redraws the bar, so width must be set before
 * createBitmap or updateOffset runs.
 */
package com.ixvoro.browser.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvoro.browser.R;
import com.ixvoro.browser.controllers.Controller;

import java.util.ArrayList;

public class BookmarksHistoryActivity extends BaseActivity implements View.OnClickListener {

	private ImageView underLine;
	private TextView bookmarkView,historyView;
	private ViewPager mViewPager;

	/**
	 * Screen width in pixels, set in onCreate and onConfigurationChanged; the bar bitmap and the
	 * adapter offset are both derived from it.
	 */
	private int width;

	private ViewPagerAdapter mViewPagerAdapter;

	/**
	 * Keeps one TabInfo per page and caches the fragment the pager attached, so getItem can hand
	 * back the live instance.
	 */
	class ViewPagerAdapter extends FragmentPagerAdapter implements
			ViewPager.OnPageChangeListener {
		private ArrayList<TabInfo> tabs = new ArrayList<TabInfo>();
		private Context mContext;
		private ViewPager mViewPager;
		/**
		 * Distance in pixels the underline moves per page: half the display width.
		 */
		private int offset;

		public ViewPagerAdapter(Activity activity, ViewPager pager) {
			super(getSupportFragmentManager());
			mContext = activity;
			mViewPager = pager;
			mViewPager.setOnPageChangeListener(this);
			// Read from the display directly, so it holds a value even though the adapter is built
			// before any updateOffset call.
			offset = getWindowManager().getDefaultDisplay().getWidth()
					/ 2;
		}
		
		public void updateOffset() {
			// Depends on the outer width having already been measured again, as
			// onConfigurationChanged does before calling this.
			offset = width / 2;
		}

		public void addItem(Class<?> clss, Bundle args) {
			TabInfo sTabInfo = new TabInfo();
			sTabInfo.sClass = clss;
			sTabInfo.args = args;
			tabs.add(sTabInfo);
			// Pages are added after setAdapter, so the pager must be told the count changed.
			notifyDataSetChanged();
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			// Out-of-range positions yield null; a fragment cached by instantiateItem is reused
			// instead of creating a second instance.
			if (tabs != null && getCount() > 0 && position < tabs.size()) {
				TabInfo sTabInfo = tabs.get(position);
				fragment = (sTabInfo.sFragment == null) ? Fragment.instantiate(
						mContext, sTabInfo.sClass.getName(), sTabInfo.args)
						: sTabInfo.sFragment;
			}

			return fragment;
		}

		@Override
		public int getCount() {
			return tabs.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The base class may return a fragment it already holds; storing it here keeps getItem
			// and the pager pointing at the same object.
			Object sObject = super.instantiateItem(container, position);
			TabInfo sTabInfo = tabs.get(position);
			sTabInfo.sFragment = (Fragment) sObject;
			return sObject;

		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Only the cached reference is dropped, so the next getItem builds a fresh fragment.
			if (object != null) {
				TabInfo sTabInfo = tabs.get(position);
				sTabInfo.sFragment = null;
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			// Each page slides a full screen width, but the bar only covers half, so it travels
			// half the pixels. Example: width 1080, offset 540, page 0 scrolled 300 px gives
			// scrollTo(-150, 0), moving the bar 150 px right. Frames with zero offset are skipped.
			if (positionOffsetPixels != 0) {
				underLine.scrollTo(-position * offset - positionOffsetPixels/2, 0);
			}

		}
		@Override
		public void onPageSelected(int position) {

		}

	}

	/**
	 * Per-page record: the fragment class, its arguments and the fragment currently attached, if
	 * any.
	 */
	class TabInfo {
		public Class<?> sClass;
		public Bundle args;
		public Fragment sFragment;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The preferences must be stored in the Controller before the title-bar flag can be read
		// from it.
		Controller
				.getInstance()
				.setPreferences(
						PreferenceManager
								.getDefaultSharedPreferences(BookmarksHistoryActivity.this));
		if (Controller.getInstance().getPreferences()
				.getBoolean("GeneralHideTitleBars", false)) {
			// Must happen before setContentView, which is why it sits ahead of the layout.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		} else {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		
		// Measured before createBitmap, which sizes the bar from it.
		width = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getWidth();
		
		setContentView(R.layout.lk_bookmarks_history_activity);
		setTitle(R.string.BookmarksListActivity_Title);

		underLine = (ImageView) findViewById(R.id.bookmark_viewpagerunderline);
		underLine.setImageBitmap(createBitmap());
		
		bookmarkView = (TextView) findViewById(R.id.bookmark_viewpager_text1);
		historyView = (TextView) findViewById(R.id.bookmark_viewpager_text2);
		bookmarkView.setOnClickListener(this);
		historyView.setOnClickListener(this);
		
		mViewPager = (ViewPager) findViewById(R.id.bookmark_history_viewpager);
		mViewPagerAdapter = new ViewPagerAdapter(this, mViewPager);
		mViewPager.setAdapter(mViewPagerAdapter);
		// Page 0 is bookmarks and page 1 history; onClick and onConfigurationChanged rely on this
		// order.
		mViewPagerAdapter.addItem(BookmarkListFragment.class, null);
		mViewPagerAdapter.addItem(HistoryListFragment.class, null);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		width = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getWidth();
		mViewPagerAdapter.updateOffset();
		underLine.setImageBitmap(createBitmap());
		// Puts the bar back under the current tab: page 0 at 0, page 1 shifted right by half the
		// new width.
		if (mViewPager.getCurrentItem() == 0) {
			underLine.scrollTo(0, 0);
		} else {
			underLine.scrollTo(-width/2, 0);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bookmark_viewpager_text1:
			mViewPager.setCurrentItem(0);
			break;
		case R.id.bookmark_viewpager_text2:
			mViewPager.setCurrentItem(1);
			break;

		default:
			break;
		}
	}

	/**
	 * 获得当前页号
	 * 
	 * @return 当前页号
	 */
	public int getCurrentPosition() {
		return mViewPager == null ? 0 : mViewPager.getCurrentItem();
	}

	/**
	 * 切换页时调用
	 * 
	 * @param position
	 *            需要切换的页号
	 */
	public void setCurrentPosition(int position) {
		// Positions outside 0..count-1 and calls made before the pager exists are ignored.
		if (position >= 0 && mViewPager != null
				&& position < mViewPagerAdapter.getCount()) {
			mViewPager.setCurrentItem(position);
		}
	}

	/**
	 * Draws a solid white bar half the screen wide and 5 px tall; with width 1080 it is 540 by 5.
	 */
	public Bitmap createBitmap() {
		Bitmap bitmap = Bitmap.createBitmap(width/2,
				5, Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		return bitmap;
	}
}
