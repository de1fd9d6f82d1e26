/*
 * Serves the rows of the info-flow widget's collection view. A factory is made per
 * onGetViewFactory with the application context. onDataSetChanged swaps in the current item list,
 * and getViewAt builds one row per position, pairing item and bitmap by that position. Each row's
 * fill-in intent carries the item and FROM_SCREEN, which the framework merges into the list's
 * click template.
 */
package com.ixvoro.browser.service;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.ixvoro.browser.R;
import com.ixvoro.browser.db.WidgetDBManager;
import com.ixvoro.browser.entity.InformationFlow;
import com.ixvoro.browser.ui.activities.DetailPageActivity;
import com.ixvoro.browser.widget.InfoFlowWidgetReceiver;

import java.util.ArrayList;

/**
 * Rows of the info-flow widget list: the receiver's current items (or the WidgetDBManager cache)
 * with the images it preloaded by position.
 */
public class WidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new InfoFlowViewsFactory(getApplicationContext());
    }

    private static class InfoFlowViewsFactory implements RemoteViewsFactory {
        private Context mContext;
        /**
         * Empty at first, so getCount is 0 until onDataSetChanged runs.
         */
        private ArrayList<InformationFlow> mList = new ArrayList<InformationFlow>();

        InfoFlowViewsFactory(Context context) {
            mContext = context;
        }

        @Override
        public void onCreate() {
        }

        @Override
        public void onDataSetChanged() {
            // The receiver's in-memory list is preferred; the database is read only when it is
            // null, and an empty list is used as it is.
            ArrayList<InformationFlow> list = InfoFlowWidgetReceiver.getList();
            if (list == null) {
                list = new WidgetDBManager(mContext).query();
            }
            mList = list;
        }

        @Override
        public void onDestroy() {
            mList.clear();
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public RemoteViews getViewAt(int position) {
            InformationFlow flow = mList.get(position);
            RemoteViews rv = new RemoteViews(mContext.getPackageName(), R.layout.infos_flow_view_list_item_1_small);
            rv.setTextViewText(R.id.title, flow.title);
            rv.setTextViewText(R.id.content, flow.content);
            rv.setTextViewText(R.id.source, flow.source);
            rv.setTextViewText(R.id.time, flow.time);
            // The bitmap list is indexed by the same positions as mList, so the two must line up.
            Bitmap bitmap = InfoFlowWidgetReceiver.getBitmapList().get(position);
            if (bitmap != null) {
                rv.setImageViewBitmap(R.id.img, bitmap);
                rv.setViewVisibility(R.id.img, View.VISIBLE);
            } else {
                rv.setViewVisibility(R.id.img, View.GONE);
            }
            Intent fillIn = new Intent();
            // putExtra accepts the item only because InformationFlow is Serializable or
            // Parcelable.
            fillIn.putExtra("flow", flow);
            fillIn.putExtra("from", DetailPageActivity.FROM_SCREEN);
            rv.setOnClickFillInIntent(R.id.title, fillIn);
            rv.setOnClickFillInIntent(R.id.content, fillIn);
            rv.setOnClickFillInIntent(R.id.img, fillIn);
            return rv;
        }

        @Override
        public RemoteViews getLoadingView() {
            // Returning null makes the host show its default loading view.
            return null;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public long getItemId(int position) {
            // The id is the position and hasStableIds is false, so the host cannot follow items
            // across refreshes.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }
    }
}
