/*
 * Fills a SimpleCursorAdapter whose rows show the title and url columns. The query runs on a
 * worker thread and the cursor is swapped in through mHandler. Every reload goes through fillData:
 * at start, on the broadcast and after a delete. A choice ends either in openUrl, which hands the
 * URL back to the host activity's caller and finishes it, or in provider calls through
 * BookmarksProviderWrapper. The receiver is registered in onActivityCreated and unregistered in
 * onDestroy. mDestroyed makes a late query result close its cursor instead of reaching the
 * released adapter.
 */
package com.ixvoro.browser.ui.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import com.ixvoro.browser.MyApp;
import com.ixvoro.browser.R;
import com.ixvoro.browser.providers.BookmarksProviderWrapper;
import com.ixvoro.browser.ui.dialog.CustomAlertDialogBuilder;
import com.ixvoro.browser.utils.ApplicationUtils;

/**
 * History list, most recent first. A tap opens the page in the current tab; a long press offers
 * open in new tab, copy, bookmark and delete. It reloads on "action.refreshHistorymarkList" and
 * sends "action.refreshBookmarkList" after bookmarking an entry.
 */
public class HistoryListFragment extends Fragment implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {

    private SimpleCursorAdapter mAdapter;
    /**
     * Created with the fragment, so it posts to the looper of the thread that built the fragment.
     * fillData relies on it to touch the adapter from that thread rather than from the worker.
     */
    private final Handler mHandler = new Handler();
    /**
     * Set in onDestroy; a query still running sees it when its result is posted.
     */
    private boolean mDestroyed = false;

    private BroadcastReceiver mRefreshBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            fillData();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(getActivity());
        // Starts without a cursor, and rows appear once fillData delivers one. The flags value 0
        // asks for no automatic requery, so reloads happen only through fillData.
        mAdapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_2, null,
                new String[] { "title", "url" }, new int[] { android.R.id.text1, android.R.id.text2 }, 0);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        return listView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        fillData();
        // Any later broadcast simply triggers another full reload.
        getActivity().registerReceiver(mRefreshBroadcastReceiver, new IntentFilter("action.refreshHistorymarkList"));
    }

    @Override
    public void onDestroy() {
        mDestroyed = true;
        getActivity().unregisterReceiver(mRefreshBroadcastReceiver);
        // changeCursor closes the current cursor, so none stays open after the fragment is gone.
        mAdapter.changeCursor(null);
        super.onDestroy();
    }

    private void fillData() {
        new Thread() {
            @Override
            public void run() {
                // The query runs on this worker thread so the database read does not block the UI.
                final Cursor cursor = BookmarksProviderWrapper.getHistory(MyApp.getInstance().getContentResolver());
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mDestroyed) {
                            // The adapter has already been released, so the new cursor is closed
                            // here or it would stay open.
                            cursor.close();
                        } else {
                            // changeCursor also closes the previous cursor, so repeated reloads
                            // keep only one open.
                            mAdapter.changeCursor(cursor);
                        }
                    }
                });
            }
        }.start();
    }

    private void openUrl(String url, boolean newTab) {
        Intent result = new Intent();
        // The caller reads these two extras to choose between the current tab and a new one.
        result.putExtra("EXTRA_ID_NEW_TAB", newTab);
        result.putExtra("EXTRA_ID_URL", url);
        getActivity().setResult(Activity.RESULT_OK, result);
        // Finishing the host activity delivers the result; the fragment itself opens nothing.
        getActivity().finish();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // For a cursor adapter the item is the shared cursor moved to that row, so its values are
        // read at once.
        Cursor cursor = (Cursor) mAdapter.getItem(position);
        openUrl(cursor.getString(cursor.getColumnIndex("url")), false);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        Cursor cursor = (Cursor) mAdapter.getItem(position);
        // The row's fields are copied into finals before the dialog opens. A reload can move or
        // replace the cursor before an option is picked.
        final long rowId = cursor.getLong(cursor.getColumnIndex("_id"));
        final String title = cursor.getString(cursor.getColumnIndex("title"));
        final String url = cursor.getString(cursor.getColumnIndex("url"));
        String[] items = { getString(R.string.BookmarksListActivity_MenuOpenInTab),
                getString(R.string.BookmarksHistoryActivity_MenuCopyLinkUrl), getString(R.string.dialog_add_bookmark),
                getString(R.string.HistoryListActivity_MenuDelete) };
        new CustomAlertDialogBuilder(getActivity()).setTitle(title).setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ContentResolver resolver = getActivity().getContentResolver();
                // which follows the order of items: 0 new tab, 1 copy, 2 bookmark, 3 delete.
                // Reordering the array means reordering these cases.
                switch (which) {
                case 0:
                    openUrl(url, true);
                    break;
                case 1:
                    ApplicationUtils.copyTextToClipboard(getActivity(), url, getString(R.string.Commons_UrlCopyToastMessage));
                    break;
                case 2:
                    // A URL that is already bookmarked only gets a toast; nothing is written.
                    if (BookmarksProviderWrapper.checkBookmarkIsExist(resolver, url, -1)) {
                        Toast.makeText(getActivity(), R.string.BookmarksListActivity_RepeatAdd, Toast.LENGTH_SHORT).show();
                    } else {
                        BookmarksProviderWrapper.setAsBookmark(resolver, rowId, title, url, true);
                        // Tells the bookmark list to reload after the provider call.
                        getActivity().sendBroadcast(new Intent("action.refreshBookmarkList"));
                        Toast.makeText(getActivity(), R.string.add_success, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 3:
                    BookmarksProviderWrapper.deleteHistoryRecord(resolver, rowId);
                    // Reloads so the deleted row disappears; the broadcast receiver is not
                    // involved.
                    fillData();
                    break;
                default:
                    break;
                }
            }
        }).create().show();
        // Returning true marks the long press as handled, so no tap is delivered as well.
        return true;
    }
}
