/*
 * Serves ViewPager pages from two parallel lists, tab titles in catalogs and fragments in
 * fragmentArray. The two lists must stay the same length and in the same order, since the count
 * comes from catalogs and getItem indexes fragmentArray.
 */
package com.ixvoro.browser.model.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;

import com.ixvoro.browser.entity.InformationFlowType;

import java.util.ArrayList;
import java.util.List;

public class MyPagerAdapter extends FragmentStatePagerAdapter {
	private ArrayList<Fragment> fragmentArray;
	private List<String> catalogs = new ArrayList<String>();
	private FragmentManager fm;

	public MyPagerAdapter(FragmentManager fm, List<String> catalogs, ArrayList<Fragment> fragmentArray) {
		super(fm);
		this.fm = fm;
		this.catalogs = catalogs;
		this.fragmentArray = fragmentArray;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return catalogs.get(position);
	}

	@Override
	public int getCount() {
		return this.catalogs.size();
	}

	@Override
	public Fragment getItem(int position) {
		return this.fragmentArray.get(position);
	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes the pager drop and rebuild every page on notifyDataSetChanged, so a
		// removed column disappears rather than leaving a stale fragment.
		return PagerAdapter.POSITION_NONE;
	}

	/**
	 * 删除一栏
	 */
	public void deleteItem(InformationFlowType flow, int position) {
		// The fragment is removed by index but the title by value, taking out the first catalog
		// equal to flow.title; both must point at the same column to keep the lists aligned.
		fragmentArray.remove(position);
		catalogs.remove(flow.title);
		notifyDataSetChanged();
	}

	/**
	 * 添加一项到最后
	 */
	public void addItem(Fragment fragment, String catalog) {
		// Appends at the end; unlike deleteItem it does not call notifyDataSetChanged, so the
		// caller must.
		this.fragmentArray.add(getCount(), fragment);
		catalogs.add(getCount(), catalog);
	}

	public void addAllItem(List<String> catalogs, ArrayList<Fragment> fragmentArray) {
		this.fragmentArray.addAll(fragmentArray);
		this.catalogs.addAll(catalogs);
	}

	public List<String> getcatalogs() {
		return catalogs;
	}

	public ArrayList<Fragment> getfragmentArray() {
		return fragmentArray;
	}
}
