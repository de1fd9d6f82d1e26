/*
 * Drives the information-flow home-screen widget. onUpdate and the reload and refresh broadcasts
 * in onReceive all go through getInfoFlowWidget: it rebuilds the RemoteViews with click intents
 * and a remote list adapter, shows the cached rows, and starts a load only when the "isflowclick"
 * preference is set. Loading chains two AsyncTasks. AddDefaultSub seeds subscription types when
 * none exist, then LoadInfoFlowDataTask fetches or reuses a pushed list, rewrites the widget
 * table, fills the static bitmap map and falls back to the cache. Instance fields are shared with
 * the inner tasks, so infoFlowWidget must be built before either task runs.
 */
package com.ixvoro.browser.widget;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.ixvoro.browser.R;
import com.ixvoro.browser.db.InfoSubListDB;
import com.ixvoro.browser.db.WidgetDBManager;
import com.ixvoro.browser.entity.InformationFlow;
import com.ixvoro.browser.entity.InformationFlowType;
import com.ixvoro.browser.log.StatisticsUtil;
import com.ixvoro.browser.net.HttpController;
import com.ixvoro.browser.net.NetworkStatus;
import com.ixvoro.browser.service.WidgetService;
import com.ixvoro.browser.ui.activities.DetailPageActivity;
import com.ixvoro.browser.ui.activities.InfoFlowMainFragmentActivity;
import com.ixvoro.browser.ui.activities.RefreshActivity;
import com.ixvoro.browser.utils.SPUtil;
import com.ixvoro.browser.utils.SettingInfo;
import com.ixvoro.browser.utils.Util;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Description:资讯流
 */
public class InfoFlowWidgetReceiver extends AppWidgetProvider {

	/**
	 * Keyed by position in the loaded list, so key i holds the first image of item i. It is
	 * cleared before each refill and exposed through getBitmapList.
	 */
	@SuppressLint("UseSparseArrays")
	private static HashMap<Integer, Bitmap> bitmapList = new HashMap<>();
	/**
	 * The list last shown. getInfoFlowWidget sets it from the DB cache, a nonempty task result
	 * replaces it, and it may be null before either has run.
	 */
	private static ArrayList<InformationFlow> result;

	private LoadInfoFlowDataTask infoFlowTask;

	private AddDefaultSub task;

	/**
	 * Rebuilt on every getInfoFlowWidget call. The tasks change view visibility on this object,
	 * then refreshWidget pushes the whole object to every instance.
	 */
	private RemoteViews infoFlowWidget;
	private InfoSubListDB db = InfoSubListDB.getInstace();
	/**
	 * Passed as the page number of the request; nothing in this class changes it from 1.
	 */
	private int pageIndex = 1;
	/**
	 * Set when all request attempts and the cache fallback come back empty, and cleared when the
	 * cache supplies rows.
	 */
	private boolean isRequestError = false;
	/**
	 * List carried by a reload broadcast. When nonempty it replaces the network request and allows
	 * loading while offline.
	 */
	private ArrayList<InformationFlow> tmplist = null;
	private boolean isRelaodClick;

	/**
	 * Sends the reload broadcast that onReceive turns into tmplist plus a rebuild. It is gated on
	 * "isflowclick" with a default of true, while getInfoFlowWidget reads the same key with a
	 * default of false.
	 */
	public static void refreshInfoFlowWidget(ArrayList<InformationFlow> list,
			Context sContext) {
		if ((Boolean) SPUtil.getInstant(sContext).get("isflowclick", true) ) {
			Intent sIntent = new Intent("com.ixvoro.browser.click.reloadinfo");
			Bundle b = new Bundle();
			b.putSerializable("list", list);
			sIntent.putExtras(b);
			sContext.sendBroadcast(sIntent);
		}
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		StatisticsUtil.addWidgetLog(1);
	}

	/**
	 * Returns the shared static list, which is null until getInfoFlowWidget or a finished load has
	 * set it.
	 */
	public static ArrayList<InformationFlow> getList() {
		return result;
	}

	public static HashMap<Integer, Bitmap> getBitmapList() {
		return bitmapList;
	}

	@Override
	public void onUpdate(Context ctxt, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		// Runs before getInfoFlowWidget so that, on first install, the cache query there already
		// finds the placeholder rows.
		iniWidgetDb(ctxt);
		getInfoFlowWidget(ctxt);
		// Because this flag is saved on first sight, the order log is recorded once rather than on
		// every periodic update.
		if(!(Boolean) SPUtil.getInstant(ctxt).get("isflowwidgetorder",false)){
			//资讯流工作台添加
			SPUtil.getInstant(ctxt).save("isflowwidgetorder", true);
			StatisticsUtil.addWidgetOrderLog(1);
		}
		super.onUpdate(ctxt, appWidgetManager, appWidgetIds);
	}

	@SuppressLint("NewApi")
	private void getInfoFlowWidget(Context ctxt) {
		infoFlowWidget = null;
		infoFlowWidget = new RemoteViews(ctxt.getPackageName(),
				R.layout.widget_infoflow);

		// 更多
		Intent moreIntent = new Intent(ctxt, InfoFlowMainFragmentActivity.class);
		moreIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		// Each PendingIntent has its own request code (1, 10001, 3, 0) so they are not merged.
		// FLAG_UPDATE_CURRENT replaces the extras of an existing match.
		PendingIntent morePit = PendingIntent.getActivity(ctxt, 1, moreIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		infoFlowWidget.setOnClickPendingIntent(R.id.tv_titel, morePit);
		infoFlowWidget.setOnClickPendingIntent(R.id.moreBtn, morePit);

		// 刷新
		Intent refreshIntent = new Intent(ctxt, RefreshActivity.class);
		refreshIntent.putExtra("type", 0);
		PendingIntent refreshPit = PendingIntent.getActivity(ctxt, 10001,
				refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		infoFlowWidget.setOnClickPendingIntent(R.id.ic_flow_refresh,
				refreshPit);

		// The widget's own reload button carries a null list. onReceive then leaves tmplist null,
		// so offline it only shows a toast and online it fetches from the network.
		Intent reloadIntent = new Intent("com.ixvoro.browser.click.reloadinfo");
		Bundle b = new Bundle();
		b.putSerializable("list", null);
		reloadIntent.putExtras(b);
		PendingIntent reloadPit = PendingIntent.getBroadcast(ctxt, 3,
				reloadIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		infoFlowWidget.setOnClickPendingIntent(R.id.reLoad, reloadPit);

		// 资讯具体内容
		Intent svcIntent = new Intent(ctxt, WidgetService.class);
		// Setting the intent's own URI as data makes this adapter intent compare as distinct from
		// other intents, which differ only in extras.
		svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));
		infoFlowWidget.setRemoteAdapter(R.id.list, svcIntent);

		// Template for list item clicks. onReceive expects each item's fill-in to supply the
		// "flow" and "from" extras.
		Intent clickIntent = new Intent("com.ixvoro.browser.click.infoitem");
		PendingIntent clickPI = PendingIntent.getBroadcast(ctxt, 0,
				clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		infoFlowWidget.setPendingIntentTemplate(R.id.list, clickPI);

		WidgetDBManager wdbm = new WidgetDBManager(ctxt);
		// Shows the cached rows at once, before any network load finishes.
		result = wdbm.query();
		refreshWidget(ctxt);

		isRelaodClick = (Boolean) SPUtil.getInstant(ctxt).get("isflowclick", false);
		// Loads only when the flag is set and either the device is online or a pushed list exists.
		// For example, offline with a pushed list of five items it loads; offline with no list it
		// keeps the cached view.
		if ((NetworkStatus.getInstance().isConnected() || (tmplist != null&&tmplist.size()>0))&&isRelaodClick) {
			loadInfoFlowData(ctxt);
		}
	}

	private void loadInfoFlowData(Context context) {
		// A pending AddDefaultSub is cancelled so that only the newest chain goes on to start a
		// LoadInfoFlowDataTask.
		if (task != null) {
			Util.cancelTask(task, true);
		}
		task = new AddDefaultSub(context);
		task.execute();
	}

	// 添加默认订阅
	private void addDefaultSub() {
		InformationFlowType info = new InformationFlowType();
		info.section_id = "1000002";
		info.title = "精选";
		db.addInfoSubType(info);
		InformationFlowType info1 = new InformationFlowType();
		info1.section_id = "22";
		info1.title = "新闻";
		db.addInfoSubType(info1);
		InformationFlowType info2 = new InformationFlowType();
		info2.section_id = "1";
		info2.title = "娱乐";
		db.addInfoSubType(info2);
		InformationFlowType info3 = new InformationFlowType();
		info3.section_id = "19";
		info3.title = "科学";
		db.addInfoSubType(info3);
		InformationFlowType info4 = new InformationFlowType();
		info4.section_id = "155";
		info4.title = "美食";
		db.addInfoSubType(info4);
	}

	class AddDefaultSub extends AsyncTask<Void, Integer, ArrayList<InformationFlowType>> {

		private Context mContext;

		public AddDefaultSub(Context context) {
			mContext = context;
		}

		@Override
		protected ArrayList<InformationFlowType> doInBackground(Void... params) {
			// 获取订阅列表
			ArrayList<InformationFlowType> flowType = db
					.getInfoSubTypeList();
			// On a null or empty table it seeds the defaults, but it still returns the original
			// value; onPostExecute does not use it.
			if(flowType == null || flowType.size() == 0){
				Log.e("AddDefaultSub", "flowType null----------------------------");
				addDefaultSub();
			}else{
				Log.e("AddDefaultSub", "flowType name--------------------" + flowType.get(0).title);
			}
			return flowType;
		}

		@Override
		protected void onPostExecute(ArrayList<InformationFlowType> flowTypeList) {
			// In both branches an unfinished load task is cancelled and a new one is started.
			// Offline, the new task can still serve tmplist or the cached rows.
			if (NetworkStatus.getInstance().isConnected()) {
				if (infoFlowTask != null
						&& infoFlowTask.getStatus() != Status.FINISHED) {
					infoFlowTask.cancel(true);
					infoFlowTask = null;
				}
				infoFlowTask = new LoadInfoFlowDataTask(mContext);
				infoFlowTask.execute(new String[] {  });
			} else {
				if (infoFlowTask != null
						&& infoFlowTask.getStatus() != Status.FINISHED) {
					infoFlowTask.cancel(true);
					infoFlowTask = null;
				}
				infoFlowTask = new LoadInfoFlowDataTask(mContext);
				infoFlowTask.execute(new String[] {  });
			}
		}
	}
	
	class LoadInfoFlowDataTask extends AsyncTask<String, String, ArrayList<InformationFlow>> {

		private Context mContext;

		public LoadInfoFlowDataTask(Context context) {
			mContext = context;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Shows the spinner and hides both the list and the reload button before the
			// background work starts.
			infoFlowWidget.setViewVisibility(R.id.reLoad, View.GONE);
			infoFlowWidget.setViewVisibility(R.id.list, View.GONE);
			infoFlowWidget.setViewVisibility(R.id.info_loading, View.VISIBLE);
			refreshWidget(mContext);
		}

		@Override
		protected ArrayList<InformationFlow> doInBackground(String... params) {
			// 获取订阅列表
			ArrayList<InformationFlowType> flowType = db.getInfoSubTypeList();
			ArrayList<InformationFlow> flowList = null;
			
			boolean loadtmp = false;
			if (tmplist != null && tmplist.size()>0) {
				loadtmp = true;
			}	
			// Only the first subscription's section_id is requested. With no subscriptions the
			// whole load is skipped and null is returned, which shows the reload button.
			int size = flowType.size();
			String id = null;
			if (size > 0) {
				id = flowType.get(0).section_id;
			}
			try {
				if (size > 0) {
					Log.e("LoadInfoFlowDataTask", "");
					// The loop repeats while the list is empty and the count is at most 2, so it
					// makes at most 3 attempts. Count 1 and count 2 go round again; at count 3 the
					// check 3 <= 2 fails and the loop stops. With tmplist set, every attempt
					// returns the same list.
					int resuestCount = 0;
					int maxResuest = 2;
					do {
						resuestCount++;
						if (loadtmp) {
							flowList = tmplist;
						} else {
							flowList = HttpController.getInstance().getInformationFlowList(id, pageIndex, "");
						}
						if (flowList != null && flowList.size() > 0) {
							
							WidgetDBManager wdbm = new WidgetDBManager(mContext);
							// Clearing before writing leaves the table holding only the new list.
							// This is the table the fallback below and getInfoFlowWidget read.
							wdbm.clearnDb();
							wdbm.updata(flowList);

							bitmapList.clear();
							// Images are decoded synchronously, which the background thread
							// allows. Each item has its own catch, so one failed image does not
							// stop the rest.
							for (int i = 0; i < flowList.size(); i++) {
								InformationFlow flow = flowList.get(i);
								if (flow != null) {
									try {
										if (flow.imageList != null
												&& flow.imageList.size() > 0
												&& flow.imageList.get(0) != null) {
											Bitmap b = ImageLoader.getInstance().loadImageSync(flow.imageList.get(0));
											bitmapList.put(i, b);
										}
									} catch (Exception e1) {
										e1.printStackTrace();
									}
								}
							}
						}
					} while ((flowList == null || flowList.size() == 0) && resuestCount <= maxResuest);

					// After the attempts fail, the cached table is read. isRequestError stays true
					// only if the cache is empty too.
					if (flowList == null || flowList.size() == 0) {// 无网络则读出缓存数据
						isRequestError = true;
						WidgetDBManager wdbm = new WidgetDBManager(mContext);
						ArrayList<InformationFlow> historyInfo = wdbm.query();
						if (historyInfo != null && historyInfo.size() > 0) {
							bitmapList.clear();
							flowList = historyInfo;
							isRequestError = false;
							for (int i = 0; i < historyInfo.size(); i++) {
								InformationFlow flow = historyInfo.get(i);
								if (flow != null) {
									try {
										if (flow.imageList != null
												&& flow.imageList.size() > 0
												&& flow.imageList.get(0) != null) {
											Bitmap b = ImageLoader.getInstance().loadImageSync(flow.imageList.get(0));
											bitmapList.put(i, b);
										}
									} catch (Exception e1) {
										e1.printStackTrace();
									}
								}
							}
							Log.d("abc", "--no-network--read-history--" + (historyInfo == null ? "null" : historyInfo.size()));
						}
					}
				}
			} catch (Exception e) {
				// An exception from the request or the DB ends the work; whatever flowList held at
				// that point is returned.
				Log.e("LoadInfoFlowDataTask", String.valueOf(e.getMessage()));
			}

			return flowList;
		}

		@SuppressLint("NewApi")
		@Override
		protected void onPostExecute(ArrayList<InformationFlow> resultlist) {
			// A nonempty result is published to the static result field and the list is shown.
			// Otherwise the reload button appears, and the list stays hidden from onPreExecute.
			if (resultlist != null && resultlist.size() != 0) {
				Log.e("LoadInfoFlowDataTask", "resultlist != null------------------------");
				result = resultlist;
				infoFlowWidget.setViewVisibility(R.id.reLoad, View.GONE);
				infoFlowWidget.setViewVisibility(R.id.list, View.VISIBLE);
				infoFlowWidget.setViewVisibility(R.id.info_loading,	View.GONE);
			} else {
				infoFlowWidget.setViewVisibility(R.id.reLoad, View.VISIBLE);
				infoFlowWidget.setViewVisibility(R.id.info_loading,	View.GONE);
			}
			refreshWidget(mContext);

			// Runs after both success and failure, asking CommonWidgetService to handle the
			// info-flow refresh alarm with "now" set to true.
			Bundle b = new Bundle();
			b.putBoolean("now", true);
			CommonWidgetService.actionCommonService(mContext, CommonWidgetService.ACTION_REFRESH_INFOFLOW_ALARM, b);

		}
	}

	@Override
	@SuppressLint("NewApi")
	public void onAppWidgetOptionsChanged(Context context,
			AppWidgetManager appWidgetManager, int appWidgetId,
			Bundle newOptions) {
		super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId,
				newOptions);

	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		// AlarmManager.cancel only removes an alarm whose PendingIntent matches this action and
		// request code 5000. This runs on every deletion, even when other instances remain.
		AlarmManager sAlarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		Intent sIntent = new Intent("com.ixvoro.browser.refresh.infoflow");
		PendingIntent operation = PendingIntent.getBroadcast(context, 5000,
				sIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		sAlarmManager.cancel(operation);
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		// Clearing the flag stops refreshInfoFlowWidget broadcasts. A newly added widget then
		// shows only the cache until the user reloads.
		SPUtil.getInstant(context).save("isflowclick", false);
		StatisticsUtil.addWidgetDeleteLog(1);
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();
		if (action.equals("com.ixvoro.browser.click.reloadinfo")) {
			// The list is null when the broadcast comes from the widget's reload button, which
			// leads to the network path.
			tmplist = (ArrayList<InformationFlow>) intent.getExtras().getSerializable("list");
			if (!NetworkStatus.getInstance().isConnected() && tmplist == null) {
				Toast.makeText(context, R.string.net_unconnect, Toast.LENGTH_SHORT).show();
				return;
			}
			// Setting the flag lets getInfoFlowWidget start a load instead of only showing the
			// cache.
			SPUtil.getInstant(context).save("isflowclick", true);
			getInfoFlowWidget(context);
			Log.e("xyz---------", "tmplist is null = " + String.valueOf((tmplist == null)));
		} else if (action.equals("com.ixvoro.browser.click.infomore")) {
			if (!NetworkStatus.getInstance().isConnected()) {
				Toast.makeText(context, R.string.net_unconnect, Toast.LENGTH_SHORT).show();
				return;
			}
			Intent moreIntent = new Intent(context,	InfoFlowMainFragmentActivity.class);
			moreIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(moreIntent);
		} else if (action.equals("com.ixvoro.browser.click.inforefresh")) {
			// Drops any pushed list so that this refresh always requests from the network.
			tmplist = null;
			if (!NetworkStatus.getInstance().isConnected()) {
				Toast.makeText(context, R.string.net_unconnect, Toast.LENGTH_SHORT).show();
				return;
			}
			SPUtil.getInstant(context).save("isflowclick", true);
			getInfoFlowWidget(context);
		} else if (action.equals("com.ixvoro.browser.click.infoitem")) {
			if (!NetworkStatus.getInstance().isConnected()) {
				Toast.makeText(context, R.string.net_unconnect, Toast.LENGTH_SHORT).show();
				return;
			}
			String from = intent.getStringExtra("from");
			InformationFlow flow = (InformationFlow) intent.getSerializableExtra("flow");
			// Rows whose content is "默认", as written by iniWidgetDb, show a hint toast instead of
			// opening the detail page.
			if (!TextUtils.isEmpty(flow.content) && flow.content.equals("默认")) {
				if (NetworkStatus.getInstance().isConnected()) {
					Toast.makeText(context, "点击顶部区域获取更多精彩内容", Toast.LENGTH_LONG).show();
				}
				return;
			}
			Intent detailActivityIntent = new Intent(context,
					DetailPageActivity.class);
			detailActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			detailActivityIntent.putExtra("from", from);
			detailActivityIntent.putExtra("flow", flow);
			System.out.println("from:" + from);
			context.startActivity(detailActivityIntent);
		}

		// Called last so that AppWidgetProvider still routes the system widget actions to
		// onUpdate, onEnabled, onDeleted and onDisabled.
		super.onReceive(context, intent);
	}

	@SuppressLint("NewApi")
	private void refreshWidget(Context appContext) {
		ComponentName provider = new ComponentName(appContext,
				InfoFlowWidgetReceiver.class);
		AppWidgetManager sAppWidgetManager = AppWidgetManager
				.getInstance(appContext);
		int[] appWidgetIds = sAppWidgetManager.getAppWidgetIds(provider);
		sAppWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds,
				R.id.list);
		sAppWidgetManager.updateAppWidget(appWidgetIds, infoFlowWidget);
	}
	
	private void iniWidgetDb(Context context) {
		// Inserts four placeholder rows marked "默认" so the widget has something to show before the
		// first load. The flag is saved only if the query returns rows, so a failed insert is
		// retried on the next onUpdate.
		if(!SettingInfo.getInstance().widgetDbInited){
			WidgetDBManager wdbm = new WidgetDBManager(context);
			List<InformationFlow> infos=new ArrayList<InformationFlow>();
			infos.add(new InformationFlow( "1-136854555-1000002", "null", "04-01 00:07", "果壳网", 1000002, "做决策，“从众”还是“从善”？", "默认", "type_99","http://2.im.guokr.com/wPvTCyBaarrAAaGyd5Q6r3xDNxqDg8EqMG0YFeapm7AmAgAAGgIAAFBO.png", "packagename_1", null, null, "pagecount_1","pagesize_1"));
			infos.add(new InformationFlow( "1-136843414-1000002", "null", "03-31 12:19", "果壳网", 1000002, "樱花，自然的起源和人类的起源", "默认", "type_29","http://1.im.guokr.com/7HtqCBEbPvOAV97o-lBP7pPOvhsLEiNwmVQp7EdIJdeAAgAA4AEAAEpQ.jpg?imageView2/1/w/555/h/416", "packagename_2", null, null, "pagecount_2","pagesize_2"));
			infos.add(new InformationFlow( "2-102-19", "null", "04-01 11:13", "04-01 11:13", 10001, "天文学家发现外星人广播信号？", "默认", "type_99", "http://cdn.example/Public/upload/material/20150211/10/1.jpg", "packagename_3", null, null, "pagecount_3","pagesize_3"));
			infos.add(new InformationFlow( "1-136679320-19", "null", "03-26 09:58", "科学松鼠会", 10002, "威鲸闯得出天关否？", "默认", "type_29", "url__4", "packagename_4", null, null, "pagecount_4","pagesize_4"));
			wdbm.updata(infos);
			List<InformationFlow> query = wdbm.query();
			if (query!=null&&query.size()>0) {
				SettingInfo.getInstance().widgetDbInited=true;
				SettingInfo.getInstance().save();
			}
		}
	}

}
