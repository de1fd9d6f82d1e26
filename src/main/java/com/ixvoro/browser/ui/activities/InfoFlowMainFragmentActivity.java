/*
 * Shows the user's subscribed information sections as swipeable tabs, with one content fragment
 * per section and each fragment given its section_id as an argument. The section list comes from
 * the launching intent. When that is absent or empty, it is read from the database on a background
 * task, which seeds five default sections if the table is empty. The category icon opens
 * InfoSubListActivity with the current list, and broadcasts sent back from there add or remove
 * tabs while this screen is alive. subedflowTypeList must stay index-aligned with the adapter's
 * pages, because delete broadcasts name a page by its position.
 */
package com.ixvoro.browser.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.ixvoro.browser.R;
import com.ixvoro.browser.db.InfoSubListDB;
import com.ixvoro.browser.entity.InformationFlow;
import com.ixvoro.browser.entity.InformationFlowType;
import com.ixvoro.browser.model.adapters.MyPagerAdapter;
import com.ixvoro.browser.view.CategoryTabStrip;
import com.ixvoro.browser.widget.CommonWidgetService;
import com.ixvoro.browser.widget.log.StatisticsUtil;

import java.util.ArrayList;
import java.util.List;

public class InfoFlowMainFragmentActivity extends FragmentActivity implements
		View.OnClickListener {

	/**
	 * Current subscribed sections in tab order. onClick passes this list on, and the receiver
	 * appends to it and removes from it at the same index as the adapter.
	 */
	private ArrayList<InformationFlowType> subedflowTypeList = new ArrayList<InformationFlowType>();
	private ImageView icon_category;
	private ViewPager pager;
	private MyPagerAdapter adapter;
	private CategoryTabStrip tabs;
	private InfoSubListDB db;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CommonWidgetService.actionCommonService(getApplicationContext(), CommonWidgetService.ACTION_START);
		setContentView(R.layout.infos_flow_main_activity);

		StatisticsUtil.getInstance(this).addEnterInfoFlowListLog();
		db = InfoSubListDB.getInstace();
		tabs = (CategoryTabStrip) findViewById(R.id.category_strip);
		pager = (ViewPager) findViewById(R.id.view_pager);
		icon_category = (ImageView) findViewById(R.id.icon_category);
		icon_category.setOnClickListener(this);
		Intent intent = getIntent();
		// A missing extra leaves list null, so addAll throws and the catch leaves
		// subedflowTypeList empty, which sends loading to the database below.
		try {
			ArrayList<InformationFlowType> list = (ArrayList<InformationFlowType>) intent.getSerializableExtra("subedflowTypeList");
			if(list!=null){
				System.out.println("listSize:"+list.size());
			}
			subedflowTypeList.clear();
			subedflowTypeList.addAll(list);
		} catch (Exception e) {
			// 没有传入列表时由数据库加载
		}
		// The field is never null here, so only the size decides: a passed list with at least one
		// section builds the pager at once.
		if (subedflowTypeList != null && subedflowTypeList.size() > 0) {
			initPager(subedflowTypeList);
		} else {
			loadSubedType();
		}
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("action.addSubInfo");
		intentFilter.addAction("action.deleteSubInfo");
		// Registered here and unregistered in onDestroy, so tab updates from the subscription
		// screen reach this activity only while it exists.
		registerReceiver(mAddBroadcastReceiver, intentFilter);
	}

	private void loadSubedType() {
		AddDefaultSub task = new AddDefaultSub();
		task.execute();
	}

	/**
	 * Seeds five default sections into both the database and the given list, in tab order. This
	 * runs on the AsyncTask worker thread.
	 */
	private void addDefaultSub(ArrayList<InformationFlowType> subedflowTypeList){
		InformationFlowType info = new InformationFlowType();
		info.section_id = "1000002";
		info.title = "精选";
		db.addInfoSubType(info);
		subedflowTypeList.add(info);
		InformationFlowType info1 = new InformationFlowType();
		info1.section_id = "22";
		info1.title = "新闻";
		db.addInfoSubType(info1);
		subedflowTypeList.add(info1);
		InformationFlowType info2 = new InformationFlowType();
		info2.section_id = "1";
		info2.title = "娱乐";
		db.addInfoSubType(info2);
		subedflowTypeList.add(info2);
		InformationFlowType info3 = new InformationFlowType();
		info3.section_id = "19";
		info3.title = "科学";
		db.addInfoSubType(info3);
		subedflowTypeList.add(info3);
		InformationFlowType info4 = new InformationFlowType();
		info4.section_id = "155";
		info4.title = "美食";
		db.addInfoSubType(info4);
		subedflowTypeList.add(info4);
	}
	
	/**
	 * Loads the stored subscriptions off the UI thread, seeding the defaults when none are stored,
	 * and builds the pager from the result.
	 */
	class AddDefaultSub extends AsyncTask<Void, Integer, ArrayList<InformationFlowType>> {

		@Override
		protected ArrayList<InformationFlowType>doInBackground(Void... params) {
			// Fills a list of its own; the field is replaced by it on the UI thread in onPostExecute.
			ArrayList<InformationFlowType> list = db.getInfoSubTypeList();
			if(list == null || list.size() == 0){
			    addDefaultSub(list);
			}
			return list;
		}
		@Override
		protected void onPostExecute(ArrayList<InformationFlowType> flowTypeList) {
			subedflowTypeList = flowTypeList;
			initPager(flowTypeList);
		}
	}

	/**
	 * Builds one fragment and one tab title per section at matching indices, so page i shows
	 * section i under title i.
	 */
	private void initPager(List<InformationFlowType> flowSubedType ) {
		// 选择一级标签,渲染数据
		ArrayList<Fragment> fragmentArray = new ArrayList<Fragment>();
				List<String> catalogs = new ArrayList<String>();
		for (int i = 0; i < flowSubedType.size(); i++) {
			Fragment f = new InfoFlowListContentFragment();
			Bundle data = new Bundle();
			data.putString("section_id", flowSubedType.get(i).section_id);
			f.setArguments(data);
			fragmentArray.add(i, f);
			catalogs.add(i, flowSubedType.get(i).title);
		}
		adapter = new MyPagerAdapter(getSupportFragmentManager(), catalogs, fragmentArray);
		pager.setAdapter(adapter);
		// Keeping as many offscreen pages as there are sections keeps every page's fragment alive;
		// with five sections the limit is 5.
		pager.setOffscreenPageLimit(flowSubedType.size());
		// The strip is attached after the adapter is set, so it reads the titles just supplied.
		tabs.setViewPager(pager, getSupportFragmentManager());
		pager.setCurrentItem(0, true);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.icon_category:
			Intent intent = new Intent(InfoFlowMainFragmentActivity.this,
					InfoSubListActivity.class);
			intent.putExtra("subedflowTypeList", subedflowTypeList);
			startActivity(intent);
			overridePendingTransition(R.anim.out_righttoleft,R.anim.in_righttoleft);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onStop() {
		Log.e("InfoFlowMainFragmentActivity-----------------", "onStop");
		int currentposition = pager.getCurrentItem();
		InfoFlowListContentFragment currentFragment = null;
		// adapter stays null until initPager has run, for example while the database load is still
		// pending, so no fragment is looked up then.
		if(adapter != null){
			currentFragment = (InfoFlowListContentFragment) adapter.getItem(currentposition);  
		}
		if(currentFragment != null){
			ArrayList<InformationFlow> allFlowTypeList = currentFragment.allFlowTypeList;
		}	
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		if (mAddBroadcastReceiver != null) {
			unregisterReceiver(mAddBroadcastReceiver);
		}
		super.onDestroy();
	}

	/**
	 * Applies subscription changes made in InfoSubListActivity. An add appends a page and tab for
	 * the sent section, and a delete removes the page at the sent position.
	 */
	private BroadcastReceiver mAddBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("action.addSubInfo")) {
				// Broadcasts that arrive before initPager has built the adapter change nothing on
				// this screen.
				if (adapter != null) {
					InformationFlowType flow = getFlowExtra(intent);
					if (flow != null) {
						Fragment f = new InfoFlowListContentFragment();
						Bundle data = new Bundle();
						data.putString("section_id", flow.section_id);
						f.setArguments(data);
						String c = flow.title;
						adapter.addItem(f, c);
						adapter.notifyDataSetChanged();
						// The offscreen limit is raised to the new page count so the added page is
						// also kept alive.
						pager.setOffscreenPageLimit(adapter.getCount());
						tabs.notifyDataSetChanged();
						subedflowTypeList.add(flow);
					}
				}
			} else if (action.equals("action.deleteSubInfo")) {
				if (adapter != null) {
					InformationFlowType flow = getFlowExtra(intent);
					int position = intent.getIntExtra("position", -1);
					// The position must be valid for both the list and the adapter. With 3 tabs,
					// position 3, or -1 when the extra is missing, changes nothing.
					if (flow != null && position >= 0
							&& position < subedflowTypeList.size()
							&& position < adapter.getCount()) {
						adapter.deleteItem(flow,position);
						pager.setOffscreenPageLimit(adapter.getCount());
						// Re-attaching the strip to the pager rebuilds its tabs after a page is
						// removed.
						tabs.setViewPager(pager, getSupportFragmentManager());
						tabs.notifyDataSetChanged();
						// Removing at the same index as the adapter keeps the list and the pages
						// aligned.
						subedflowTypeList.remove(position);
					}
				}
			}
			// Every received broadcast returns to the first tab, whether or not anything changed.
			pager.setCurrentItem(0);
		}

		// Returns null for a missing extra or one of another type, which both branches treat as
		// nothing to apply.
		private InformationFlowType getFlowExtra(Intent intent) {
			Object extra = intent.getSerializableExtra("flow");
			return extra instanceof InformationFlowType ? (InformationFlowType) extra : null;
		}
	};

}
