/*
 * Fills a grid of text-only cells from values stored under keys built from selete_id and group 1.
 * getCount reads the number of entries, and getView reads each position's title and link and binds
 * them into a recycled row. Tapping a cell's text opens the link in MainActivity.INSTANCE and
 * reports the tap through PostUtil with the id, group 1 and the position. Nothing is cached, so
 * every count and every bind reads the store again.
 */
package com.ixvoro.browser.model.adapters.tctq;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixvoro.browser.MyApp;
import com.ixvoro.browser.R;
import com.ixvoro.browser.tool.PostUtil;
import com.ixvoro.browser.ui.activities.MainActivity;
import com.ixvoro.browser.utils.SPUtil;

/**
 * 搜索热点的适配器
 *
 */
public class GridViewAdapter2ssrd extends BaseAdapter {
    private LayoutInflater mLayoutInflater = LayoutInflater
            .from(MyApp.getInstance());
    /**
     * Selects which stored data set the keys point at. It is fixed at construction and embedded in
     * every key this adapter builds.
     */
    int selete_id;

    public GridViewAdapter2ssrd(int selete_id) {
        this.selete_id = selete_id;
    }

    @Override
    public int getCount() {
        // With selete_id 5 the count key is "MODE_DATE_LENGTH5MODE_DATE_GROUP1". When nothing is
        // stored, the default of 0 leaves the grid empty.
        int MODE_DATE_LENGTH = (int) SPUtil.getInstant(MainActivity.INSTANCE).get(
                "MODE_DATE_LENGTH" + selete_id + "MODE_DATE_GROUP1",0);
        return MODE_DATE_LENGTH;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mLayoutInflater.inflate(R.layout.tq_item2_ssrd_title,
                    null);
            convertView.setTag(holder);
            holder.textView = (TextView) convertView
                    .findViewById(R.id.tq_item2_ssrd_title_text);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        String title = SPUtil.getInstant(MainActivity.INSTANCE).get(
                "MODE_DATE_TITLE" + selete_id + "MODE_DATE_GROUP1" + position,
                "").toString();
        final String link_url = SPUtil.getInstant(MainActivity.INSTANCE).get(
                "MODE_DATE_LINKURL" + selete_id + "MODE_DATE_GROUP1" + position, "")
                .toString();
        holder.textView.setText(title);
        // The listener is set on every bind, not only when the row is inflated, so a recycled view
        // opens the current row's link rather than one it showed before.
        holder.textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.INSTANCE
                        .navigateToUrl(link_url);
                PostUtil.postRequst(selete_id, 1, position);
            }
        });

        return convertView;
    }

    class ViewHolder {
        TextView textView;
    }

}
