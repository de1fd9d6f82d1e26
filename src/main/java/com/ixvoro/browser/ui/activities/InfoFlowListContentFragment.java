/*
 * Every load goes through LoadTask, whether it is the first page, a refresh or the next page.
 * LoadTask fetches one page off the main thread. On a non-empty reply it appends the page to the
 * adapter, records it as the current page and takes the page count from the first item. mPage and
 * mPageCount together decide in onLoadMore whether another request is made. Both the refresh and
 * the load-more indicators are ended after every task, whatever the reply.
 */
package com.ixvoro.browser.ui.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixvoro.browser.entity.InformationFlow;
import com.ixvoro.browser.model.adapters.InfoFlowListViewAdapter;
import com.ixvoro.browser.net.HttpController;
import com.ixvoro.browser.view.PullRefreshMoreListView;

import java.util.ArrayList;

/**
 * News list of one section (argument "section_id"). Page 1 is loaded at start and on pull-down
 * refresh; reaching the bottom loads the next page until the page count the server reports.
 */
public class InfoFlowListContentFragment extends Fragment implements PullRefreshMoreListView.OnRefreshMoreListener {

    /**
     * List handed to the adapter. It is checked in onCreateView, so a recreated view whose rows
     * were kept does not reload page 1.
     */
    public ArrayList<InformationFlow> allFlowTypeList = new ArrayList<InformationFlow>();

    private String mSectionId;
    private PullRefreshMoreListView mListView;
    private InfoFlowListViewAdapter mAdapter;
    /**
     * Last page loaded; 0 until the first successful reply.
     */
    private int mPage = 0;
    /**
     * Unknown until a reply reports it, so load-more is always allowed before then.
     */
    private int mPageCount = Integer.MAX_VALUE;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mSectionId = getArguments().getString("section_id");
        mListView = new PullRefreshMoreListView(getActivity());
        mAdapter = new InfoFlowListViewAdapter(getActivity(), allFlowTypeList, mListView);
        mListView.setAdapter(mAdapter);
        mListView.setOnRefreshMoreListener(this);
        if (allFlowTypeList.isEmpty()) {
            new LoadTask().execute(1);
        }
        return mListView;
    }

    @Override
    public void onRefresh() {
        new LoadTask().execute(1);
    }

    @Override
    public void onLoadMore() {
        // Example: with pagecount "5" and page 5 loaded, 5 >= 5 ends the indicator without a
        // request.
        if (mPage >= mPageCount) {
            mListView.onLoadMoreComplete();
        } else {
            new LoadTask().execute(mPage + 1);
        }
    }

    private class LoadTask extends AsyncTask<Integer, Void, ArrayList<InformationFlow>> {
        private int mLoadPage;

        @Override
        protected ArrayList<InformationFlow> doInBackground(Integer... params) {
            mLoadPage = params[0];
            return HttpController.getInstance().getInformationFlowList(mSectionId, mLoadPage, "");
        }

        @Override
        protected void onPostExecute(ArrayList<InformationFlow> result) {
            if (result != null && result.size() > 0) {
                // Page 1 replaces the rows instead of adding to them, which makes a pull-down
                // refresh start over.
                if (mLoadPage == 1) {
                    allFlowTypeList.clear();
                }
                mAdapter.addItemLast(result);
                mAdapter.notifyDataSetChanged();
                // Only a non-empty reply advances the page, so a failed or empty load is retried
                // from the same page next time.
                mPage = mLoadPage;
                String pageCount = result.get(0).pagecount;
                // A missing or non-numeric count keeps the previous value.
                if (!TextUtils.isEmpty(pageCount) && TextUtils.isDigitsOnly(pageCount)) {
                    mPageCount = Integer.parseInt(pageCount);
                }
            }
            // Called whatever the result, so a failed load still stops both indicators.
            mListView.onRefreshComplete();
            mListView.onLoadMoreComplete();
        }
    }
}
