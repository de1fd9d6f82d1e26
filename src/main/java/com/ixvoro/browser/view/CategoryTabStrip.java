package com.ixvoro.browser.view;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Scrollable row of section tabs for a ViewPager: one tab per page titled with the adapter's page
 * title. It follows the current page and switches the page on tap.
 */
public class CategoryTabStrip extends HorizontalScrollView {
	private static final int COLOR_NORMAL = 0xFF666666;
	private static final int COLOR_SELECTED = 0xFFE8403D;

	private LinearLayout tabsContainer;
	private ViewPager pager;

	public CategoryTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		setFillViewport(true);
		tabsContainer = new LinearLayout(context);
		tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
		addView(tabsContainer, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * Called again after a page is deleted, so it only rebinds and rebuilds. The fragment manager
	 * is not needed: the tabs come from the pager's adapter.
	 */
	public void setViewPager(ViewPager pager, FragmentManager fm) {
		this.pager = pager;
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				selectTab(position);
			}
		});
		notifyDataSetChanged();
	}

	public void notifyDataSetChanged() {
		tabsContainer.removeAllViews();
		PagerAdapter adapter = pager == null ? null : pager.getAdapter();
		if (adapter == null) {
			return;
		}
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
				getResources().getDisplayMetrics());
		for (int i = 0; i < adapter.getCount(); i++) {
			final int position = i;
			TextView tab = new TextView(getContext());
			tab.setText(adapter.getPageTitle(i));
			tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			tab.setGravity(Gravity.CENTER);
			tab.setSingleLine();
			tab.setPadding(padding, 0, padding, 0);
			tab.setBackgroundColor(Color.TRANSPARENT);
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					pager.setCurrentItem(position);
				}
			});
			tabsContainer.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.MATCH_PARENT));
		}
		selectTab(pager.getCurrentItem());
	}

	private void selectTab(int position) {
		for (int i = 0; i < tabsContainer.getChildCount(); i++) {
			TextView tab = (TextView) tabsContainer.getChildAt(i);
			tab.setSelected(i == position);
			tab.setTextColor(i == position ? COLOR_SELECTED : COLOR_NORMAL);
		}
		final View selected = tabsContainer.getChildAt(position);
		if (selected != null) {
			post(new Runnable() {
				@Override
				public void run() {
					smoothScrollTo(selected.getLeft() - (getWidth() - selected.getWidth()) / 2, 0);
				}
			});
		}
	}
}
