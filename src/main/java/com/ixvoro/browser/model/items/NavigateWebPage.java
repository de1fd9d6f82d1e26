/*
 * Builds a page holding one list view from the listviewhead layout, with over-scroll turned off
 * and a new TctqWebPageAdapter attached. The adapter and list view are kept in static fields, so
 * each new instance replaces the ones other classes read through this class. The constructor opens
 * the "browser_spref" preferences and an editor before building the view.
 */
package com.ixvoro.browser.model.items;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.ixvoro.browser.R;
import com.ixvoro.browser.model.adapters.tctq.TctqWebPageAdapter;
import com.ixvoro.browser.ui.activities.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class NavigateWebPage extends FrameLayout {
    private RelativeLayout view;
    private MainActivity mActivity;
    /**
     * Static, so the latest page's adapter is shared across the app.
     */
    public static TctqWebPageAdapter mWebPageAdapter;
    ArrayList<Integer> herelist1 = new ArrayList<Integer>();
    ArrayList<Integer> herelist2 = new ArrayList<Integer>();
    SharedPreferences sp;
    SharedPreferences.Editor editor;
    public static HashMap<Integer, String> hash = new HashMap<>();
    public static int channel_id;
    public static boolean test = false;
    public static boolean test1 = false;
    int count;
    int first;
    public static ListView list;

    public NavigateWebPage(MainActivity activity) {
        super(activity);
        this.mActivity = activity;
        sp = mActivity.getSharedPreferences("browser_spref", Context.MODE_PRIVATE);
        editor = sp.edit();
        initView();
    }

    private void initView() {
        view = (RelativeLayout) LayoutInflater.from(mActivity).inflate(R.layout.listviewhead, null);
        this.addView(view);
        // The list reference is static and is overwritten by every new page.
        list = (ListView) view.findViewById(R.id.tq_NavigateWebPage_listview);
        list.setOverScrollMode(View.OVER_SCROLL_NEVER);

        mWebPageAdapter = new TctqWebPageAdapter();
        list.setAdapter(mWebPageAdapter);
    }


}
