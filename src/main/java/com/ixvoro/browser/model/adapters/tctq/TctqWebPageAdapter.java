/*
 * Builds a home-page list in which every row is a card whose layout and contents come from the
 * SharedPreferences file browser_spref. A row position maps to a list id, the list id maps to a
 * card id, and the card id picks the bind method that builds the row. Each bind method inflates
 * its layout once and caches the child views in a ViewHolder on the row view. A matching setbind
 * method then reads that id's titles and links from preferences and passes the id to per-card grid
 * or list adapters. Clicks open URLs through MainActivity.INSTANCE.navigateToUrl, and several also
 * report through PostUtil.postRequst. The constructor starts a weather request whose callback
 * updates preferences and the TextViews stored in fields by the search card. Several fields
 * (holder, edit, the weather views, the refresh counters, the static child adapters) are shared by
 * all rows and hold whatever the last bind set.
 */
package com.ixvoro.browser.model.adapters.tctq;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.LocationClient;
import com.ixvoro.browser.MyApp;
import com.ixvoro.browser.R;
import com.ixvoro.browser.model.items.NavigateWebPage;
import com.ixvoro.browser.tool.CustomDialog;
import com.ixvoro.browser.tool.DownloadDate;
import com.ixvoro.browser.tool.PostUtil;
import com.ixvoro.browser.ui.activities.MainActivity;
import com.ixvoro.browser.utils.Constants;
import com.ixvoro.browser.utils.SPUtil;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The row count and every row's content come from preference keys. getItem returns null, so
 * callers work from the position and the stored data, not from item objects.
 */
public class TctqWebPageAdapter extends BaseAdapter {
	/**
	 * Row view types. The values 0 to 15 fill the 16 slots reported by getViewTypeCount, and
	 * getItemViewType returns the stored card id itself when it lies in 1 to 15.
	 */
	private final static int VIEW_ZERO_TYPE = 0;
	private final static int VIEW_ONE_TYPE = 1;
	private final static int VIEW_TWO_TYPE = 2;
	private final static int VIEW_THREE_TYPE = 3;
	private final static int VIEW_FOUR_TYPE = 4;
	private final static int VIEW_FIVE_TYPE = 5;
	private final static int VIEW_SIX_TYPE = 6;
	private final static int VIEW_SEVEN_TYPE = 7;
	private final static int VIEW_EIGHT_TYPE = 8;
	private final static int VIEW_NINE_TYPE = 9;
	private final static int VIEW_TEN_TYPE = 10;
	private final static int VIEW_ELEVEN_TYPE = 11;
	private final static int VIEW_TWELVE_TYPE = 12;
	private final static int VIEW_THIRTEEN_TYPE = 13;
	private final static int VIEW_FOURTEEN_TYPE = 14;
	private final static int VIEW_FIFTEEN_TYPE = 15;
	
	public static boolean is_show  = true;
	/**
	 * Refresh counters for the type-three and type-four cards. Each starts at 1 and is incremented
	 * before use, so the first refresh click passes 2 to DownloadDate.getDate_count. One counter
	 * is shared by every row of its card type.
	 */
	int count_tt = 1;
	int count_jxyd = 1;
	/**
	 * Weather views, assigned only when a search card's layout is inflated. The weather callback
	 * writes to them only when they are non-null, so a response that arrives before that card
	 * exists updates only the preferences.
	 */
	TextView cityTxt;
	TextView descTxt;
	TextView nowTemperatureTxt;
	TextView temperatureTxt;
	static SharedPreferences.Editor editor;
	/**
	 * Search box of the most recently inflated type-seven card. The search button's listener reads
	 * it at click time, not at bind time.
	 */
	EditText edit;
	/**
	 * Holder shared by the bind methods that declare no local holder. Each of those binds
	 * overwrites it, so its value is only meaningful right after that assignment.
	 */
	ViewHolder holder;
	String web_url;
	long close_time;
	/**
	 * Public static child adapters, replaced each time their card is populated, so each points at
	 * the adapter of the most recently bound row of that type.
	 */
	public static ListAdapter4jxyd jxyd_adp;
	public static ListAdapter3mrtt mrtt_adp;
	private Context mContext;
	public static GridViewImageAdapter9mn mnAdp;
	public static GridViewTagTitleAdapter9mn mnAdp2;
	HttpUtils hUtils = new HttpUtils();
	private LayoutInflater mLayoutInflater;
	SPUtil spUtil;
	public LocationClient mLocationClient;
	/**
	 * Source of the list length, list ids, card ids and every title, link and image URL shown in
	 * the cards.
	 */
	SharedPreferences sp;
	long now_time ;
	/**
	 * Takes the application instance as context and reads the location client from it. It starts
	 * the weather request before any row is drawn and sets both NavigateWebPage flags; the first
	 * flag makes getView record each drawn position.
	 */
	public TctqWebPageAdapter() {
		mContext = MyApp.getInstance();
		mLayoutInflater = LayoutInflater.from(mContext);
		spUtil=SPUtil.getInstant(mContext);
		mLocationClient = ((MyApp)mContext).mLocationClient;
		sp = mContext.getSharedPreferences("browser_spref", Context.MODE_PRIVATE);
		now_time = System.currentTimeMillis();
		getWeatherInfo();
		NavigateWebPage.test = true ;
		NavigateWebPage.test1 = true ;
	}

	/**
	 * Union of the child views any card may need. Each bind method fills only the fields present
	 * in its own layout and leaves the rest null, so a holder is valid only for the card type that
	 * created it.
	 */
	public class ViewHolder {
		RelativeLayout refresh;
		RelativeLayout more;
		RelativeLayout layout;
		ImageView img1;
		ImageView img2;
		
		LinearLayout lin1;
		LinearLayout lin2;
		LinearLayout lin3;
		LinearLayout lin4;
		LinearLayout lin5;
		ListView listView;
		GridView gridView;
		GridView gridView2;
		TextView title;
		TextView more_title;
		TextView content;
		EditText editText;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// While NavigateWebPage.test is true, each drawn position is stored in
		// NavigateWebPage.hash with an empty value. Redrawing the same position just overwrites
		// the same key.
		if(NavigateWebPage.test){
			NavigateWebPage.hash.put(position, "");
		}
		int type = getItemViewType(position);
		View view = null;
		// view types start at 1, so each type binds the card one below it
		switch (type) {
		case VIEW_ONE_TYPE:
			view = bindZeroView(position, convertView, parent);
			break;
		case VIEW_TWO_TYPE:
			view = bindOneView(position, convertView, parent);
			break;
		case VIEW_THREE_TYPE:
			view = bindTwoView(position, convertView, parent);
			break;
		case VIEW_FOUR_TYPE:

			view = bindThreeView(position, convertView, parent);
			break;
		case VIEW_FIVE_TYPE:
			view = bindFourView(position, convertView, parent);
			break;
		case VIEW_SIX_TYPE:
			view = bindFiveView(position, convertView, parent);
			break;
		case VIEW_SEVEN_TYPE:
			view = bindSixView(position, convertView, parent);
			break;
		case VIEW_EIGHT_TYPE:
			view = bindSevenView(position, convertView, parent);
			break;
		case VIEW_NINE_TYPE:
			view = bindEightView(position, convertView, parent);
			break;
		case VIEW_TEN_TYPE:
			view = bindNineView(position, convertView, parent);
			break;
		case VIEW_ELEVEN_TYPE:
			view = bindTenView(position, convertView, parent);
			break;
		case VIEW_TWELVE_TYPE:

			view = bindElevenView(position, convertView, parent);

			break;
		case VIEW_THIRTEEN_TYPE:
			view = bindTwelveView(position, convertView, parent);
			break;
		case VIEW_FOURTEEN_TYPE:
			view = bindThirteenView(position, convertView, parent);
			break;
		case VIEW_FIFTEEN_TYPE:
			view = bindFourteenView(position, convertView, parent);
			break;
		// Reached for type -1, meaning a missing or unknown card id. Such rows get the
		// bindThirteenView layout, built with whatever list id is stored for that position.
		default:
			view = bindThirteenView(position, convertView, parent);
			break;
		}
		return view;
	}

	private View bindZeroView(final int position, View convertView,
			ViewGroup parent) {
		// List id for this row, 0 when absent. It keys both the search prefix and the grid
		// adapter.
		final int selete_id = sp.getInt("MODE_LIST_ID"+position, 0);
		ViewHolder holder ;
		 final  ViewHolder holder1 ;

		// Only a newly inflated row updates the weather view fields. After recycling, those fields
		// still point at the views of the last inflated search card.
		if(convertView == null){
			convertView = mLayoutInflater.inflate(
					R.layout.tq_item_00tqss, null);
			holder = new ViewHolder();
			convertView.setTag(holder);
			holder.layout = (RelativeLayout) convertView
					.findViewById(R.id.tq_item_tqss_search);
			holder.editText = (EditText) convertView
					.findViewById(R.id.tq_item_tqss_edit);
			holder.gridView = (GridView) convertView
					.findViewById(R.id.tq_item_db_GridView);
			 nowTemperatureTxt = (TextView) convertView
						.findViewById(R.id.nowTemperatureTxt);
			 temperatureTxt = (TextView) convertView
						.findViewById(R.id.temperatureTxt);
			 cityTxt = (TextView) convertView
						.findViewById(R.id.cityTxt);
			 descTxt = (TextView) convertView
						.findViewById(R.id.descTxt);
		}
		else{
			holder = (ViewHolder) convertView.getTag();
		}
		// Shows the values cached by the last successful weather response; before any response
		// they are empty strings. The district comes from location_district, with a fixed default
		// name.
		String weather = sp.getString("V_PREFERENCE_WEATHER", "");
		String temperature = sp.getString("V_PREFERENCE_TEMPERATURE", "");
		String now_temperature = sp.getString("V_PREFERENCE_NOW_Temperature", "");
		String strDistrict = sp.getString("location_district", "北京");
		descTxt.setText(weather);
		cityTxt.setText(strDistrict);
		nowTemperatureTxt.setText(now_temperature);
		temperatureTxt.setText(temperature);
		// A new Typeface is loaded from the asset on every bind, including when a recycled row is
		// reused.
		Typeface typeFace = Typeface.createFromAsset(mContext.getAssets(),
				"fonts/wendu.otf");
		nowTemperatureTxt.setTypeface(typeFace);
		// Final copy of the holder so the listeners below can read and clear the edit box.
		holder1  = holder;
		holder.layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The prefix is this id's GROUP20 link, or the default search constant when that
				// link is absent. The typed text is appended as is, so empty input navigates to
				// the bare prefix.
				String borwser = sp.getString("MODE_DATE_LINKURL"+selete_id+"MODE_DATE_GROUP20", Constants.URL_SEARCH_BAIDU);
				String serch = holder1.editText.getText().toString();
				MainActivity.INSTANCE.navigateToUrl(borwser+serch);
				// Reports the search with the id and the codes 2 and 0 before the box is cleared.
				PostUtil.postRequst(selete_id, 2, 0);
				holder1.editText.setText("");
			}
		});
		holder.editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handler = false; 
				// Acts on the send IME action or on any key event carrying the Enter key code,
				// which covers soft and hardware keyboards. Returning true consumes the event;
				// false leaves it to other handlers.
				if (actionId == EditorInfo.IME_ACTION_SEND
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					
					String borwser = sp.getString("MODE_DATE_LINKURL"+selete_id+"MODE_DATE_GROUP20", Constants.URL_SEARCH_BAIDU);
					String serch = holder1.editText.getText().toString();
					MainActivity.INSTANCE.navigateToUrl(borwser+serch);
					PostUtil.postRequst(selete_id, 2, 0);
					holder1.editText.setText("");
					handler = true;
				}
				return handler;
			}
		});
		// A new grid adapter is built for the id on every bind, so a recycled row always shows the
		// current id's data.
		GridViewImageAdapter0db tagAdapter = new GridViewImageAdapter0db(selete_id);
		holder.gridView.setAdapter(tagAdapter);
		return convertView;
	}

	private View bindOneView(int position, View convertView, ViewGroup parent) {
		// The default here is -1, unlike the 0 used by the other cards, so a missing list id
		// reaches this adapter as -1.
		final int selete_id = sp.getInt("MODE_LIST_ID"+position, -1);
		 ViewHolder holder ;
		if(convertView == null){
			convertView = mLayoutInflater.inflate(
					R.layout.tq_item_01dh, null);
			holder = new ViewHolder();
			convertView.setTag(holder);
			holder.gridView = (GridView) convertView
					.findViewById(R.id.tq_item_daohang_GridView);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Rebuilt on every bind, like the search card's grid.
		GridViewImageAdapter1dh adp = new GridViewImageAdapter1dh(selete_id);
		holder.gridView.setAdapter(adp);
		
		return convertView;
	}

	private View bindTwoView(int position, View convertView, ViewGroup parent) {
		// Uses the shared holder field. Content is set only when the view is inflated, so a
		// recycled row keeps the title and grid of the id it was first built for.
		final int id = sp.getInt("MODE_LIST_ID"+position, 0);
		if(convertView == null){
			convertView = mLayoutInflater.inflate(
					R.layout.tq_item_02ssrd, null);
			 holder = new ViewHolder();
			holder.gridView = (GridView) convertView
					.findViewById(R.id.tq_item_ssrd_GridView);
			holder.title = (TextView) convertView
					.findViewById(R.id.searchTV);
			convertView.setTag(holder);
			setbindTwoView(holder,id);
			
		}else{
			 holder = (ViewHolder) convertView.getTag();
		}

		
		return convertView;
	}
	
	private void setbindTwoView(ViewHolder holder,int id){
		// Title defaults to empty when the id has no stored title.
		String title = sp.getString("MODE_LIST_TITLE"+id, "");
		holder.title.setText(title);
		GridViewAdapter2ssrd adp = new GridViewAdapter2ssrd(id);
		holder.gridView.setAdapter(adp);
	}

	private View bindThreeView(int position, View convertView, ViewGroup parent) {
		
		// Reads the id through SPUtil bound to MainActivity.INSTANCE rather than through sp. The
		// Integer cast unboxes whatever SPUtil returns for the key, given a default of 0.
		final	int selete_id = (Integer) SPUtil.getInstant(MainActivity.INSTANCE).get("MODE_LIST_ID"+position, 0);

		if(convertView == null){
			convertView = mLayoutInflater.inflate(
					R.layout.tq_item_03mrtt, null);
			holder = new ViewHolder();
		
			holder.img1 = (ImageView) convertView
					.findViewById(R.id.tq_item_mrtt_img);
			holder.listView = (ListView) convertView
					.findViewById(R.id.tq_item_mrtt_listview);
			holder.layout = (RelativeLayout) convertView
					.findViewById(R.id.tq_item_03mrtt_imglayout);
			holder.refresh = (RelativeLayout) convertView
					.findViewById(R.id.tq_tag_refresh);
			holder.more = (RelativeLayout) convertView
					.findViewById(R.id.tq_tag_more);
			holder.title = (TextView) convertView
					.findViewById(R.id.topTV);
			holder.more_title = (TextView) convertView
					.findViewById(R.id.tq_tag_more_text);
			holder.content = (TextView) convertView
					.findViewById(R.id.tq_item_mrtt_img_title);
			convertView.setTag(holder);
			setbindThreeView(holder,selete_id);
		}
		else{
			holder = ( ViewHolder) convertView.getTag();
		}
		// Repopulates a recycled row only while its more label is empty. setbindThreeView uses the
		// text "null" as that label's default, so a missing GROUP20 title leaves "null" in the
		// label and this check stops matching.
		if("".equals(holder.more_title.getText())){
		
			setbindThreeView(holder, selete_id);
		}
		
		
		
		return convertView;
	}
	private void setbindThreeView(ViewHolder holder,final int selete_id){
		// Keys join a prefix, the id and a group suffix. For id 7 the more link is
		// MODE_DATE_LINKURL7MODE_DATE_GROUP20, and the picture fields use GROUP10. The string
		// "null" marks a value that is not stored.
		final String title = sp.getString("MODE_LIST_TITLE"+selete_id, "");
		
		final String title_more = sp.getString("MODE_DATE_TITLE"+selete_id+"MODE_DATE_GROUP20", "null");
		final String more_link_url = sp.getString("MODE_DATE_LINKURL"+selete_id+"MODE_DATE_GROUP20", "null");
		String img_url = sp.getString("MODE_DATE_IMGURL"+selete_id+"MODE_DATE_GROUP10", "null");
		String img_title = sp.getString("MODE_DATE_TITLE"+selete_id+"MODE_DATE_GROUP10", "null");
		final String img_link_url = sp.getString("MODE_DATE_LINKURL"+selete_id+"MODE_DATE_GROUP10", "null");
		holder.title.setText(title);
		holder.more_title.setText(title_more);
		
		// A missing image URL hides the whole picture area, including its click target. Otherwise
		// the image loader fills the ImageView and the caption shows the image title.
		if("null".equals(img_url)){
			holder.layout.setVisibility(View.GONE);
		}else{
			holder.layout.setVisibility(View.VISIBLE);
			MyApp.imageLoader.displayImage(img_url, holder.img1);
			holder.content.setText(img_title);
		}
		// Replaces the static mrtt_adp so that it refers to this row's list adapter.
		mrtt_adp = new ListAdapter3mrtt(selete_id);
		holder.listView.setAdapter(mrtt_adp);
		holder.layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
					MainActivity.INSTANCE.navigateToUrl( img_link_url);
					// Picture clicks report code 1, where the more button reports code 2.
					PostUtil.postRequst(selete_id, 1, 0);
			}
		});
		holder.refresh.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
					// Increments the shared counter before requesting, so successive clicks ask
					// DownloadDate for pages 2, 3, 4 and so on for this id.
					count_tt++;
					DownloadDate.getDate_count(selete_id,count_tt);
			}
		});
		holder.more.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Does nothing when no GROUP20 link was stored. Otherwise it opens the link and
				// reports codes 2 and 0.
				if(!"null".equals(more_link_url)){
					MainActivity.INSTANCE.navigateToUrl( more_link_url);
					PostUtil.postRequst(selete_id, 2, 0);
				}
			}
		});
	}

	private View bindFourView(int position, View convertView, ViewGroup parent) {
		// Same SPUtil lookup as the type-three card. This method keeps a local holder instead of
		// the shared field.
		final int selete_id = (Integer) SPUtil.getInstant(MainActivity.INSTANCE).get("MODE_LIST_ID"+position, 0);
		ViewHolder holder;
		if(convertView == null){
			convertView = mLayoutInflater.inflate(
					R.layout.tq_item_04jxyd, null);
			holder = new ViewHolder();
			
			holder.listView = (ListView) convertView
					.findViewById(R.id.tq_item_jxyd_listview);
			holder.gridView = (GridView) convertView
					.findViewById(R.id.tq_item_jxyd_gridview);
			holder.refresh = (RelativeLayout) convertView
					.findViewById(R.id.tq_tag_refresh);
			holder.more = (RelativeLayout) convertView
					.findViewById(R.id.tq_tag_more);
			holder.title = (TextView) convertView
					.findViewById(R.id.topTV);
			holder.more_title = (TextView) convertView
					.findViewById(R.id.tq_tag_more_text);
			convertView.setTag(holder);
			
			setbindFourView(holder,selete_id);
		}else{
			holder = ( ViewHolder) convertView.getTag();
		}
		
		// The more title defaults to empty here, so a card with no GROUP30 title is rebuilt on
		// every reuse, with new adapters each time.
		if("".equals(holder.more_title.getText())){
			setbindFourView(holder, selete_id);
		}
		
		return convertView ;
	}
	
	private void setbindFourView(ViewHolder holder,final int selete_id){
		// This card reads its more link from group 30 and reports its clicks with code 3.
		final String more_title = sp.getString("MODE_DATE_TITLE"+selete_id+"MODE_DATE_GROUP30", "");
		final String more_title_link = sp.getString("MODE_DATE_LINKURL"+selete_id+"MODE_DATE_GROUP30", "null");
		String title = sp.getString("MODE_LIST_TITLE"+selete_id, "");
		holder.title.setText(title);
		holder.more_title.setText(more_title);
		// Replaces the static jxyd_adp. It is the one child adapter here that is also given the
		// context.
		jxyd_adp = new ListAdapter4jxyd(mContext,selete_id);
		
		holder.listView.setAdapter(jxyd_adp);
		
		GridViewTagTitleAdapter4jxyd tagAdapter = new GridViewTagTitleAdapter4jxyd(selete_id);
		holder.gridView.setAdapter(tagAdapter);
		holder.refresh.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Shared by all type-four rows and independent of count_tt.
				count_jxyd++;
					DownloadDate.getDate_count(selete_id,count_jxyd);
			}
		});
		holder.more.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(!"null".equals(more_title_link)){
					MainActivity.INSTANCE.navigateToUrl(more_title_link);
					PostUtil.postRequst(selete_id, 3, 0);
				}
			}
		});
	}

	private View bindFiveView(int position, View convertView, ViewGroup parent) {
	
		final int selete_id = ( Integer) SPUtil.getInstant(MainActivity.INSTANCE).get("MODE_LIST_ID"+position, 0);
		ViewHolder	holder;
		if(convertView == null){
			convertView = mLayoutInflater.inflate(
					R.layout.tq_item_05shfw, null);
			holder = new ViewHolder();
			
			holder.gridView = (GridView) convertView
					.findViewById(R.id.tq_item_shfw1_GridView);
			holder.gridView2 = (GridView) convertView
					.findViewById(R.id.tq_item_shfw2_tag_gridview);
			holder.more = (RelativeLayout) convertView
					.findViewById(R.id.tq_tag_more);
			holder.title = (TextView) convertView
					.findViewById(R.id.topTV);
			holder.more_title = (TextView) convertView
					.findViewById(R.id.tq_tag_more_text);
			convertView.setTag(holder);
			setbindFiveView(holder,selete_id);
		}else{
			holder = ( ViewHolder) convertView.getTag();
		}
		if("".equals(holder.more_title.getText())){
			setbindFiveView(holder, selete_id);
		}
		return convertView;
	}
	private void setbindFiveView(ViewHolder holder,final int selete_id){
		final String more_title = sp.getString("MODE_DATE_TITLE"+selete_id+"MODE_DATE_GROUP30", "");
		final String more_title_link = sp.getString("MODE_DATE_LINKURL"+selete_id+"MODE_DATE_GROUP30", "null");
		String title = sp.getString("MODE_LIST_TITLE"+selete_id, "");
		holder.title.setText(title);
		holder.more_title.setText(more_title);
		// The image grid and the tag grid both receive the same id.
		GridViewImageAdapter5ssfw adp = new GridViewImageAdapter5ssfw(selete_id);
		holder.gridView.setAdapter(adp);
	
		GridViewTagTitleAdapter5ssfw adp2 = new GridViewTagTitleAdapter5ssfw(selete_id);
		holder.gridView2.setAdapter(adp2);
		holder.more.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(!"null".equals(more_title_link)){
					MainActivity.INSTANCE.navigateToUrl(more_title_link);
					PostUtil.postRequst(selete_id, 3, 0);
				}
			}
		});
	}

	private View bindSixView(int position, View convertView, ViewGroup parent) {
		final int selete_id = sp.getInt("MODE_LIST_ID"+position, 0);
		if(convertView == null){
			convertView = mLayoutInflater.inflate(
					R.layout.tq_item_06rqxs, null);
			
			holder = new ViewHolder();
			
			holder.gridView = (GridView) convertView
					.findViewById(R.id.tq_item_rqxs1_GridView);
			holder.gridView2 = (GridView) convertView
					.findViewById(R.id.tq_item_rqxs2_tag_gridview);
			holder.more = (RelativeLayout) convertView
					.findViewById(R.id.tq_tag_more);
			holder.title = (TextView) convertView
					.findViewById(R.id.topTV);
			holder.more_title = (TextView) convertView
					.findViewById(R.id.tq_tag_more_text);
			holder.content = (TextView) convertView
					.findViewById(R.id.tq_tag_my_book);
			convertView.setTag(holder);
			setbindSixView(holder,selete_id);
		}
		else{
			holder = ( ViewHolder)convertView.getTag();
		}
		if("".equals(holder.more_title.getText())){
			setbindSixView(holder, selete_id);
		}
		return convertView;
	}
	private void setbindSixView(ViewHolder holder,final int selete_id){
		String title = sp.getString("MODE_LIST_TITLE"+selete_id, "");
		final String more_title = sp.getString("MODE_DATE_TITLE"+selete_id+"MODE_DATE_GROUP30", "");
		final String more_title_link = sp.getString("MODE_DATE_LINKURL"+selete_id+"MODE_DATE_GROUP30", "null");
		// Group 31 holds a second title and link, shown in the content text view. Clicking it
		// reports codes 3 and 1, which tells it apart from the more button's 3 and 0.
		String mybook = sp.getString("MODE_DATE_TITLE"+selete_id+"MODE_DATE_GROUP31", "");
		final String mybook_link = sp.getString("MODE_DATE_LINKURL"+selete_id+"MODE_DATE_GROUP31", "null");
		
		holder.title.setText(title);
		holder.more_title.setText(more_title);
		holder.content.setText(mybook);
		GridViewImageAdapter6rqxs adp = new GridViewImageAdapter6rqxs(selete_id);
		holder.gridView.setAdapter(adp);
	
		GridViewTagTitleAdapter6rqxs adp2 = new GridViewTagTitleAdapter6rqxs(selete_id);
		holder.gridView2.setAdapter(adp2);
		holder.more.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(!"null".equals(more_title_link)){
					MainActivity.INSTANCE.navigateToUrl( more_title_link);
					PostUtil.postRequst(selete_id, 3, 0);
				}
				
			}
		});
		holder.content.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(!"null".equals(mybook_link)){
					MainActivity.INSTANCE.navigateToUrl( mybook_link);
					PostUtil.postRequst(selete_id, 3, 1);
				}
			}
		});
	}

	private View bindSevenView(int position, View convertView, ViewGroup parent) {
		final int selete_id = sp.getInt("MODE_LIST_ID"+position, 0);
		ViewHolder holder ;
		if(convertView == null){
			
			convertView = mLayoutInflater.inflate(
					R.layout.tq_item_07gwjx, null);
			holder = new ViewHolder();
			
			holder.gridView = (GridView) convertView
			.findViewById(R.id.tq_item_gwjx_GridView);
			holder.gridView2 = (GridView) convertView
					.findViewById(R.id.tq_item_gwjx_GridView2);
			holder.listView = (ListView) convertView
					.findViewById(R.id.tq_item_gwjx_listview);
			// Stored in the adapter field, not in the holder, so every type-seven row's search
			// button reads the box of the most recently inflated one.
			edit  = (EditText) convertView
					.findViewById(R.id.tq_item_gwjx_edittext);
			holder.layout = (RelativeLayout) convertView
					.findViewById(R.id.tq_item_gwjx_btn);
			holder.more = (RelativeLayout) convertView.findViewById(R.id.tq_tag_more);
			holder.title = (TextView) convertView
					.findViewById(R.id.topTV);
			
			holder.more_title = (TextView) convertView
					.findViewById(R.id.tq_tag_more_text);
			convertView.setTag(holder);
			setbindSevenView(holder,selete_id);
		}
		else{
			holder = ( ViewHolder) convertView.getTag();
		}
		if("".equals(holder.more_title.getText())){
			setbindSevenView(holder, selete_id);
		}
		return convertView;
	}

	private void setbindSevenView(ViewHolder holder,final int selete_id){

		String title = sp.getString("MODE_LIST_TITLE"+selete_id, "");
		// This card takes its more link from group 50 and its search prefix from group 20. The
		// prefix defaults to empty, so without a stored prefix the typed text alone goes to
		// navigateToUrl.
		final String more_title = sp.getString("MODE_DATE_TITLE"+selete_id+"MODE_DATE_GROUP50", "");
		final String more_title_link = sp.getString("MODE_DATE_LINKURL"+selete_id+"MODE_DATE_GROUP50", "null");
		final String edit_link = sp.getString("MODE_DATE_LINKURL"+selete_id+"MODE_DATE_GROUP20", "");
	
		holder.title.setText(title);
		holder.more_title.setText(more_title);
		
		
		GridViewImageAdapter7gwjx adp2 = new GridViewImageAdapter7gwjx(selete_id);
		holder.gridView.setAdapter(adp2);
		ListAdapter7gwjx adp = new ListAdapter7gwjx(selete_id);
		holder.listView.setAdapter(adp);
		GridViewImageAdapter7gwjxTag adp3 = new GridViewImageAdapter7gwjxTag(selete_id);
		holder.gridView2.setAdapter(adp3);
		holder.layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Appends the box's current text to the prefix. This button sends no click report.
				MainActivity.INSTANCE.navigateToUrl(edit_link+edit.getText());
			}
		});
		holder.more.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(!"null".equals(more_title_link)){
					MainActivity.INSTANCE.navigateToUrl( more_title_link);
					// Reports code 5, matching the group 50 used for this link.
					PostUtil.postRequst(selete_id, 5, 0);
				}
			}
		});
	}

	private View bindEightView(int position, View convertView, ViewGroup parent) {
		final int selete_id = sp.getInt("MODE_LIST_ID"+position, 0);
		if(convertView == null){
			convertView = mLayoutInflater.inflate(
					R.layout.tq_item_08yx, null);
			holder = new ViewHolder();
			
			holder.gridView = (GridView) convertView
			.findViewById(R.id.tq_item_jbxyx_GridView);
			holder.listView = (ListView) convertView
					.findViewById(R.id.tq_item_jbxyx_gamaList);
			holder.more = (RelativeLayout) convertView
			.findViewById(R.id.tq_tag_more);
			holder.title = (TextView) convertView
					.findViewById(R.id.topTV);
			holder.more_title = (TextView) convertView
					.findViewById(R.id.tq_tag_more_text);
			convertView.setTag(holder);
			setbindEightView(holder,selete_id);
		}
		else{
			holder = ( ViewHolder) convertView.getTag();
		}
		if("".equals(holder.more_title.getText())){
			setbindEightView(holder, selete_id);
		}

		return convertView;
	}
	
	private void setbindEightView(ViewHolder holder,final int selete_id){
		String title = sp.getString("MODE_LIST_TITLE"+selete_id, "");
		final String more_title = sp.getString("MODE_DATE_TITLE"+selete_id+"MODE_DATE_GROUP30", "");
		final String more_title_link = sp.getString("MODE_DATE_LINKURL"+selete_id+"MODE_DATE_GROUP30", "null");
		holder.title.setText(title);
		holder.more_title.setText(more_title);
		GridViewImageAdapter8yx adp2 = new GridViewImageAdapter8yx(selete_id);
		holder.gridView.setAdapter(adp2);
		// A list adapter and an image grid, both keyed by the same id.
		ListAdapter8yx adp = new ListAdapter8yx(selete_id);
		holder.listView.setAdapter(adp);
		holder.more.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(!"null".equals(more_title_link)){
					MainActivity.INSTANCE.navigateToUrl( more_title_link);
					PostUtil.postRequst(selete_id, 3, 0);
				}
			}
		});
	}

	private View bindNineView(int position, View convertView, ViewGroup parent) {
		final  int selete_id = sp.getInt("MODE_LIST_ID"+position, 0);
		
		if(convertView == null){
			convertView = mLayoutInflater.inflate(
					R.layout.tq_item_09mn, null);
			holder= new ViewHolder();
			holder.gridView = (GridView) convertView
					.findViewById(R.id.tq_item_rqxs1_GridView);
			holder.gridView2 = (GridView) convertView
					.findViewById(R.id.tq_item_rqxs2_tag_gridview);
			holder.more = (RelativeLayout) convertView
					.findViewById(R.id.tq_tag_more);
			holder.title = (TextView) convertView
					.findViewById(R.id.topTV);
			holder.more_title = (TextView) convertView
					.findViewById(R.id.tq_tag_more_text);
			convertView.setTag(holder);
			
			 // Creates the static adapters and calls DownloadDate.getDate only at inflation, and
			 // it must do so before setbindNineView, which attaches them. A later repopulate
			 // attaches whichever static adapters were created last, which may belong to another
			 // row's id.
			 mnAdp = new GridViewImageAdapter9mn(selete_id);
			 mnAdp2 = new GridViewTagTitleAdapter9mn(selete_id);
			DownloadDate.getDate(selete_id);
			setbindNineView(holder,selete_id);
		}
		else{
			holder = ( ViewHolder) convertView.getTag();
		}
		if("".equals(holder.more_title.getText())){
			setbindNineView(holder, selete_id);
		}
		return convertView;
	}
	private void setbindNineView(ViewHolder holder,final int selete_id){
		String title = sp.getString("MODE_LIST_TITLE"+selete_id, "");
		
		final String more_title = sp.getString("MODE_DATE_TITLE"+selete_id+"MODE_DATE_GROUP30", "");
		final String more_title_link = sp.getString("MODE_DATE_LINKURL"+selete_id+"MODE_DATE_GROUP30", "null");
		holder.title.setText(title);
		holder.more_title.setText(more_title);
		// Builds no adapters itself; it relies on mnAdp and mnAdp2 having been set first.
		holder.gridView.setAdapter(mnAdp);
		holder.gridView2.setAdapter(mnAdp2);
		holder.more.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(!"null".equals(more_title_link)){
					MainActivity.INSTANCE.navigateToUrl( more_title_link);
					PostUtil.postRequst(selete_id, 3, 0);
				}
			}
		});
	}

	private View bindTenView(int position, View convertView, ViewGroup parent) {
		final int selete_id = sp.getInt("MODE_LIST_ID"+position, 0);
		if(convertView == null){
			convertView = mLayoutInflater.inflate(
					R.layout.tq_item_10ys, null);
			
			holder = new ViewHolder();
			holder.gridView = (GridView) convertView
					.findViewById(R.id.tq_item_rqxs1_GridView);
			holder.gridView2 = (GridView) convertView
					.findViewById(R.id.tq_item_rqxs2_tag_gridview);
			holder.more = (RelativeLayout) convertView
					.findViewById(R.id.tq_tag_more);
			holder.title = (TextView) convertView
					.findViewById(R.id.topTV);
			holder.more_title = (TextView) convertView
					.findViewById(R.id.tq_tag_more_text);
			convertView.setTag(holder);
			setbindTenView(holder,selete_id);
		}
		else{
			
			holder = ( ViewHolder) convertView.getTag();
		}
		if("".equals(holder.more_title.getText())){
			setbindTenView(holder, selete_id);
		}

		return convertView;
	}
	
	private void setbindTenView(ViewHolder holder,final int selete_id){
		String title = sp.getString("MODE_LIST_TITLE"+selete_id, "");
		
		final String more_title = sp.getString("MODE_DATE_TITLE"+selete_id+"MODE_DATE_GROUP30", "");
		final String more_title_link = sp.getString("MODE_DATE_LINKURL"+selete_id+"MODE_DATE_GROUP30", "null");
		holder.title.setText(title);
		holder.more_title.setText(more_title);
		// Image grid and tag grid keyed by the same id, with the more link from group 30.
		GridViewImageAdapter10ys adp = new GridViewImageAdapter10ys(selete_id);
		holder.gridView.setAdapter(adp);
		
		GridViewTagTitleAdapter10ys adp2 = new GridViewTagTitleAdapter10ys(selete_id);
		holder.gridView2.setAdapter(adp2);
		holder.more.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(!"null".equals(more_title_link)){
					MainActivity.INSTANCE.navigateToUrl( more_title_link);
					PostUtil.postRequst(selete_id, 3, 0);
				}
			}
		});
		
	}

	private View bindElevenView(int position, View convertView, ViewGroup parent) {
		final int selete_id = sp.getInt("MODE_LIST_ID"+position, 0);
		
if(convertView == null){
		convertView = mLayoutInflater.inflate(
				R.layout.tq_item_11xh, null);
		 holder = new ViewHolder();
		holder.gridView = (GridView) convertView
				.findViewById(R.id.tq_item_xh_tag_gridview);
		holder.more = (RelativeLayout) convertView
				.findViewById(R.id.tq_tag_more);
		holder.title = (TextView) convertView
				.findViewById(R.id.topTV);
		holder.content = (TextView) convertView
				.findViewById(R.id.tq_item_xh_text);
		holder.more_title = (TextView) convertView
				.findViewById(R.id.tq_tag_more_text);
		convertView.setTag(holder);
		setbindElevenView(holder,selete_id);
	}
else{
	holder = ( ViewHolder) convertView.getTag();
}
if("".equals(holder.more_title.getText())){
	setbindElevenView(holder, selete_id);
}
		return convertView;
	}
	
	private void setbindElevenView(ViewHolder holder,final int selete_id){
		String title = sp.getString("MODE_LIST_TITLE"+selete_id, "");
		// The card's free text comes from the CONTENT key of group 10 and defaults to empty.
		String coutent  = sp.getString("MODE_DATE_CONTENT"+selete_id+"MODE_DATE_GROUP10", "");
		final String more_title = sp.getString("MODE_DATE_TITLE"+selete_id+"MODE_DATE_GROUP30", "");
		final String more_title_link = sp.getString("MODE_DATE_LINKURL"+selete_id+"MODE_DATE_GROUP30", "null");
		holder.title.setText(title);
		holder.more_title.setText(more_title);
		holder.content.setText(coutent);
		// This card has a single tag-image grid.
		GridViewTagImgAdapter11xh adp2 = new GridViewTagImgAdapter11xh(selete_id);
		holder.gridView.setAdapter(adp2);
		holder.more.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(!"null".equals(more_title_link)){
					MainActivity.INSTANCE.navigateToUrl( more_title_link);
					PostUtil.postRequst(selete_id, 3, 0);
				}
			}
		});
	}

	private View bindTwelveView(int position, View convertView,
			ViewGroup parent) {
		final int selete_id = sp.getInt("MODE_LIST_ID"+position, 0);
		if(convertView == null){
			convertView = mLayoutInflater.inflate(
					R.layout.tq_item_12yyyx, null);
			holder = new ViewHolder();
			holder.gridView = (GridView) convertView
					.findViewById(R.id.tq_item_yyyx_GridView);
			holder.gridView2 = (GridView) convertView
					.findViewById(R.id.tq_item_yyyx_tag_gridview);
			holder.more = (RelativeLayout) convertView
					.findViewById(R.id.tq_tag_more);
			holder.title = (TextView) convertView
					.findViewById(R.id.topTV);
			holder.more_title = (TextView) convertView
					.findViewById(R.id.tq_tag_more_text);
			convertView.setTag(holder);	
			setbindTwelveView(holder,selete_id);
		}else{
			holder = ( ViewHolder) convertView.getTag();
		}
		
		if("".equals(holder.more_title.getText())){
			setbindTwelveView(holder, selete_id);
		}
		return convertView;
	}
	
	private void setbindTwelveView(ViewHolder holder,final int selete_id){
		String title = sp.getString("MODE_LIST_TITLE"+selete_id, "");
		final String more_title = sp.getString("MODE_DATE_TITLE"+selete_id+"MODE_DATE_GROUP30", "");
		final String more_title_link = sp.getString("MODE_DATE_LINKURL"+selete_id+"MODE_DATE_GROUP30", "null");
		holder.title.setText(title);
		holder.more_title.setText(more_title);
		// Image grid plus tag-image grid, both keyed by the same id.
		GridViewImageAdapter12yyyx adp = new GridViewImageAdapter12yyyx(selete_id);
		holder.gridView.setAdapter(adp);
	
		GridViewTagImgAdapter12yyyx adp2 = new GridViewTagImgAdapter12yyyx(selete_id);
		holder.gridView2.setAdapter(adp2);
		holder.more.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(!"null".equals(more_title_link)){
					MainActivity.INSTANCE.navigateToUrl( more_title_link);
					PostUtil.postRequst(selete_id, 3, 0);
				}
			}
		});
	}

	private View bindThirteenView(int position, View convertView,
			ViewGroup parent) {
		
		final int selete_id = sp.getInt("MODE_LIST_ID"+position, 0);
		if(convertView == null){
			convertView = mLayoutInflater.inflate(
					R.layout.tq_item_13gg, null);
			
			holder = new ViewHolder();
			holder.listView = (ListView) convertView
					.findViewById(R.id.tq_item_gg_listview);
			convertView.setTag(holder);
			// Gives the adapter both the id and the list view. The adapter is attached only at
			// inflation, so a recycled row keeps its first id.
			GridViewTagTitleAdapter13gg adp = new GridViewTagTitleAdapter13gg(selete_id, holder.listView);
			holder.listView.setAdapter(adp);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		
		return convertView;
	}
private View bindFourteenView(int position, View convertView,
			ViewGroup parent) {
		
		// The lookup result is discarded. This card reuses the type-thirteen layout, and its
		// adapter takes only the list view.
		sp.getInt("MODE_LIST_ID"+position, 0);
		if(convertView == null){
			convertView = mLayoutInflater.inflate(
					R.layout.tq_item_13gg, null);
			
			holder = new ViewHolder();
			holder.listView = (ListView) convertView
					.findViewById(R.id.tq_item_gg_listview);
			convertView.setTag(holder);
			GridViewTagTitleAdapter14ysgg adp = new GridViewTagTitleAdapter14ysgg(holder.listView);
			holder.listView.setAdapter(adp);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		
		return convertView;
	}
	@Override
	public int getCount() {
		// The row count is the stored MODE_LIST_LENGTH. When that key is absent the count is 0 and
		// the list is empty.
		int count = sp.getInt("MODE_LIST_LENGTH", 0);
		return count;
	}

	@Override
	public Object getItem(int arg0) {
		// No item objects exist; row data lives in preferences keyed by position.
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		// The position doubles as the row id.
		return arg0;
	}

	@Override
	public int getViewTypeCount() {
		// Sixteen slots cover types 0 to 15. Any type returned by getItemViewType must stay below
		// this count, or be the ignore value, for recycling to work.
		return 16;
	}

	@Override
	public int getItemViewType(int position) {
		// Does two lookups: position to list id (default 0), then list id to card id (default -1).
		// For example, MODE_LIST_ID3 = 42 and MODE_LIST_CARDID42 = 4 give type 4, which getView
		// renders with bindThreeView. Any card outside 1 to 15, including a missing one, gives -1,
		// the value of AdapterView.ITEM_VIEW_TYPE_IGNORE, so that row is never recycled.
		int type = -1;
		
		int id = sp.getInt("MODE_LIST_ID"+position, 0);
		int card = sp.getInt("MODE_LIST_CARDID"+id, -1);
		if (card == 1) {
			type = 1;
		} else if (card == 2) {
			type = 2;
		} else if (card == 3) {
			type = 3;
		} else if (card == 4) {

			type = 4;

		} else if (card == 5) {
			type = 5;
		} else if (card == 6) {
			type = 6;
		} else if (card == 7) {
			type = 7;
		} else if (card == 8) {
			type = 8;
		} else if (card == 9) {
			type = 9;
		} else if (card == 10) {
			type = 10;

		} else if (card == 11) {
			type = 11;

		} else if (card == 12) {

			type = 12;
		} else if (card == 13) {
			type = 13;
		} else if (card == 14) {
			type = 14;
		} else if (card == 15) {
			type = 15;
		} else {
			type = -1;
		}

		return type;
	}
	
	/**
	 * Sends one asynchronous GET and returns at once. Results arrive in the callback. Failures are
	 * ignored, so any values cached earlier stay in place.
	 */
	private void getWeatherInfo() {
		try {
			// The district is read under a fixed preference key with a fixed default and is
			// URL-encoded as UTF-8 before being added to the query.
			String strDistrict = sp.getString("北京市", "北京");
			String url = "http://api.browser-data.example:8081/public/v1/weather.json?location="
					+ URLEncoder.encode(strDistrict, "UTF-8");
			hUtils.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {

				@Override
				public void onFailure(HttpException arg0, String arg1) {
				}

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					try {
						// The body is URL-decoded before JSON parsing, so a '+' in the body text
						// becomes a space.
						String jsonStr = URLDecoder.decode(
								responseInfo.result, "utf-8");
						JSONObject jsonObject_weather = new JSONObject(jsonStr);
						// All three fields are read before anything is written, so a missing key
						// throws JSONException and leaves both the views and the preferences
						// unchanged.
						String temperature = jsonObject_weather
								.getString("temperature");
						String weather = jsonObject_weather.getString("weather");
						 String date = jsonObject_weather.getString("date");
						// The views are updated only if the search card has already been inflated.
						if (descTxt != null && weather != null) {
							descTxt.setText(weather);
						}
						// Each value is committed synchronously in its own edit, so later
						// bindZeroView calls read it back.
						sp.edit().putString("V_PREFERENCE_WEATHER",
						weather).commit();
						 // The date field is shown and cached as the current temperature with a
						 // degree sign appended; for example, 21 becomes 21°.
						 if (nowTemperatureTxt != null && date != null) {
							 nowTemperatureTxt.setText(date + "°");
						 }
						 sp.edit()
						 .putString("V_PREFERENCE_NOW_Temperature",
						 date +
						 "°").commit();
						 if (temperatureTxt != null && temperature != null) {
							 temperatureTxt.setText(temperature
							 );
						 }
						 sp.edit()
						 .putString("V_PREFERENCE_TEMPERATURE",
						 temperature
						).commit();
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}

			});
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
	}
	/**
	 * Static entry point that starts a download through MainActivity.INSTANCE. With no network it
	 * only shows a short toast, since the duration 0 equals Toast.LENGTH_SHORT. On Wi-Fi it
	 * downloads at once, and on any other network it asks for confirmation first. Both download
	 * paths pass identical arguments.
	 */
	public static void showAlertDialog(final String link_url,final String pkgname) {

		if (!PostUtil.checkNet(MyApp.getInstance())) {
			Toast.makeText(MyApp.getInstance(), "未连接网络", 0).show();
		} else { // 连接了网络
			if (PostUtil.isWifiNetwork(MyApp.getInstance())) {
				MainActivity.INSTANCE.doDownloadStart(link_url, "dalrarel"+pkgname, null, "9", 0L);
			} else { // 非WIFI网络
				// The dialog is built on MainActivity.INSTANCE because a dialog needs an activity
				// context. Cancel only dismisses it.
				CustomDialog.Builder builder = new CustomDialog.Builder(MainActivity.INSTANCE);
				builder.setMessage("当前为非WIFI网络,下载会消耗流量,确定下载吗?");
				builder.setTitle("温馨提示");
				builder.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});

				builder.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Dismisses the dialog, then starts the download with the same
								// name prefix and arguments as the Wi-Fi path.
								dialog.dismiss();
								MainActivity.INSTANCE.doDownloadStart(link_url, "dalrarel"+pkgname, null, "9", 0L);
							}
						});

				builder.create().show();
			}
		}

	}
}
