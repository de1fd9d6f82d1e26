/*
 * Lets the user edit subscriptions in two grids: subscribed sections and available ones. Tapping a
 * subscribed item moves it to the available grid, deletes it from the database and broadcasts
 * action.deleteSubInfo with its position. Tapping an available item appends it to the subscribed
 * grid, stores it and broadcasts action.addSubInfo; InfoFlowMainFragmentActivity listens for both
 * broadcasts to update its tabs. Loading runs as AsyncTasks in a fixed order: subscribed sections
 * first, from the intent or the database, then available ones from the network, given the
 * subscribed list. Each task is passed to Util.cancelTask before being replaced and in onDestroy.
 */
package com.ixvoro.browser.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvoro.browser.R;
import com.ixvoro.browser.db.InfoSubListDB;
import com.ixvoro.browser.entity.InformationFlowType;
import com.ixvoro.browser.model.adapters.SubedTypeAdapter;
import com.ixvoro.browser.model.adapters.UnSubTypeAdapter;
import com.ixvoro.browser.net.HttpController;
import com.ixvoro.browser.utils.Util;
import com.ixvoro.browser.view.MyGridView;

import java.util.ArrayList;
import java.util.List;

public class InfoSubListActivity extends Activity implements View.OnClickListener {
	private TextView load;
	private MyGridView subedTypeList, unSubTypeList;
	private SubedTypeAdapter subedTypeAdapter;
	private UnSubTypeAdapter unSubTypeAdapter;
	private ImageView arrowBtn;
	private Context context;
	private SubedTypeTask subedTypeTask;
	private UnsubTypeTask typeListTask;

	/**
	 * Available sections backing the lower grid. UnsubTypeTask fills this list, and the adapter
	 * over it is created lazily.
	 */
	ArrayList<InformationFlowType> unSubFlowTypeList = new ArrayList<InformationFlowType>();
	ArrayList<InformationFlowType> subedFlowTypeList = new ArrayList<InformationFlowType>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.infos_sub_list_activity);
		context = this;
		init();
		// This extra is what InfoFlowMainFragmentActivity.onClick sends, and it is null when the
		// activity is launched without it.
		subedFlowTypeList = (ArrayList<InformationFlowType>) getIntent().getSerializableExtra("subedflowTypeList");

		// A list passed by the caller is shown at once. Otherwise the subscribed types are read
		// from the database first, and the unsubscribed types are fetched once they are in.
		if(subedFlowTypeList != null){
			subedTypeAdapter = new SubedTypeAdapter(context,subedFlowTypeList);
			subedTypeList.setAdapter(subedTypeAdapter);
			getUnSubData();
		}else{
			subedFlowTypeList = new ArrayList<InformationFlowType>();
			getSubedData();
		}
	}

	private void init() {
		load = (TextView) findViewById(R.id.load);
		arrowBtn = (ImageView) findViewById(R.id.arrowBtn);
		arrowBtn.setOnClickListener(this);
		subedTypeList = (MyGridView) findViewById(R.id.subedGrid);
		subedTypeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A click at the index equal to the list size is ignored.
				if(position == subedFlowTypeList.size()){
					return;
				}else{
					// Removal is refused when the adapter reports 2 items; with 3 items it goes
					// ahead.
					if(subedTypeAdapter.getCount()-1 ==1){
						Toast.makeText(getApplicationContext(), "最少保留一个定制内容", Toast.LENGTH_SHORT).show();
						return;
					}
					GridView listView = (GridView) parent;
					InformationFlowType flow = (InformationFlowType) listView.getItemAtPosition(position);
					subedTypeAdapter.removeItem(position);
					subedTypeAdapter.notifyDataSetChanged();
					// The available grid may have no adapter yet, because the network load is
					// still pending or returned nothing, so one is created here.
					if(unSubTypeAdapter ==null ){
						unSubTypeAdapter = new UnSubTypeAdapter(InfoSubListActivity.this,unSubFlowTypeList);
						unSubTypeList.setAdapter(unSubTypeAdapter);
					}
					unSubTypeAdapter.addItemLast(flow);
					unSubTypeAdapter.notifyDataSetChanged();
					InfoSubListDB db = InfoSubListDB.getInstace();
					db.deleteInfoSubType(flow.section_id);
					Intent intentAction = new Intent();
					intentAction.setAction("action.deleteSubInfo");
					intentAction.putExtra("flow",flow);
					// The position sent is the clicked index before removal, and the receiving
					// activity removes its page at that same index.
					intentAction.putExtra("position",position);
					intentAction.putExtra("subedList",subedTypeAdapter.getData());
					sendBroadcast(intentAction);	
				}
			}
		});
		
		unSubTypeList = (MyGridView) findViewById(R.id.unSubGrid);
		unSubTypeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				GridView listView = (GridView) parent;
				InformationFlowType flow = (InformationFlowType) listView.getItemAtPosition(position);
				// The item is appended at the end of the subscribed grid, matching the receiver,
				// which appends the section to its own list.
				subedTypeAdapter.addItemLast(flow);
				unSubTypeAdapter.removeItem(position);
				subedTypeAdapter.notifyDataSetChanged();
				unSubTypeAdapter.notifyDataSetChanged();
				InfoSubListDB db = InfoSubListDB.getInstace();
				db.addInfoSubType(flow);
				Intent intentAction = new Intent();
				intentAction.setAction("action.addSubInfo");
				intentAction.putExtra("flow", flow);
				intentAction.putExtra("subedList", subedTypeAdapter.getData());
				sendBroadcast(intentAction);
			}
		});
	}
	
	/**
	 * Replaces any running fetch of available sections with a new one; getSubedData does the same
	 * for the subscribed list.
	 */
	private void getUnSubData(){
		if (typeListTask != null) {
			Util.cancelTask(typeListTask, true);
		}
		typeListTask = new UnsubTypeTask();
		typeListTask.execute();		
	}
	
	private void getSubedData(){
		if (subedTypeTask != null) {
			Util.cancelTask(subedTypeTask, true);
		}
		subedTypeTask = new SubedTypeTask();
		subedTypeTask.execute();
	}
	

	/**
	 * Reads the subscribed sections from the database and, unless cancelled, then starts the fetch
	 * of available sections.
	 */
	class SubedTypeTask extends
			AsyncTask<Void, Integer, List<InformationFlowType>> {
		private boolean mCancel;

		@Override
		protected List<InformationFlowType> doInBackground(Void... params) {
			InfoSubListDB db = InfoSubListDB.getInstace();
			return db.getInfoSubTypeList();
		}

		@Override
		protected void onPostExecute(List<InformationFlowType> flowTypeList) {
			try {
				if (!mCancel && flowTypeList != null
						&& flowTypeList.size() > 0) {// 显示已订阅图标列表
					subedFlowTypeList.addAll(flowTypeList);
					// The adapter is built only once; later results are added to the same list and
					// the adapter is just refreshed.
					if (subedTypeAdapter == null ||subedFlowTypeList.size() == 0) {
						subedTypeAdapter = new SubedTypeAdapter(context,	subedFlowTypeList);
						subedTypeList.setAdapter(subedTypeAdapter);
					}
					subedTypeAdapter.notifyDataSetChanged();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Started even when the database returned nothing, so the available grid still loads.
			if (!mCancel) {
				getUnSubData();
			}
		}

		public void cancel() {
			mCancel = true;
		}
	}
	
	class UnsubTypeTask extends AsyncTask<Void, Integer, ArrayList<InformationFlowType>> {

		private boolean mCancel;

		protected ArrayList<InformationFlowType> doInBackground(Void... params) {
			// Runs on a worker thread and reads subedFlowTypeList, which is already filled because
			// this task starts only after the subscribed list is set.
			return HttpController.getInstance().getInformationFlowType(context, subedFlowTypeList);
		}

		@Override
		protected void onPostExecute(ArrayList<InformationFlowType> flowTypeList) {
			try {
				if (!mCancel) {
					if (flowTypeList != null && flowTypeList.size() > 0) {// 显示未订阅图标列表
						unSubFlowTypeList.addAll(flowTypeList);
						if (unSubTypeAdapter == null ||unSubFlowTypeList.size() == 0) {
							unSubTypeAdapter = new UnSubTypeAdapter(context,unSubFlowTypeList);
							unSubTypeList.setAdapter(unSubTypeAdapter);
						}
						unSubTypeAdapter.notifyDataSetChanged();
					}		
					// The loading label is hidden after any uncancelled result, even a null or
					// empty one.
					load.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void cancel() {
			mCancel = true;
		}
	}

	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	public void destory() {
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.arrowBtn:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// Both tasks are handed to Util.cancelTask before the activity goes away.
		if (typeListTask != null) {
			Util.cancelTask(typeListTask, true);
		}
		if (subedTypeTask != null) {
			Util.cancelTask(subedTypeTask, true);
		}
		super.onDestroy();
	}
}
