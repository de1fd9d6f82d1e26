/*
 * Fills a grid of icon-and-label cells from values stored under keys built from selete_id and
 * group 1. getCount gives the number of entries. getView reads the image URL, title and link for
 * each position, binds them into a reused row and loads the icon through MyApp.imageLoader.
 * Tapping the cell's layout opens the link in MainActivity.INSTANCE and reports the tap to
 * PostUtil with the id, group 1 and the position.
 */
package com.ixvoro.browser.model.adapters.tctq;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvoro.browser.MyApp;
import com.ixvoro.browser.R;
import com.ixvoro.browser.tool.PostUtil;
import com.ixvoro.browser.ui.activities.MainActivity;
import com.ixvoro.browser.utils.SPUtil;

/**
 * 导航
 *
 */
public class GridViewImageAdapter1dh extends BaseAdapter {

    private LayoutInflater mLayoutInflater = LayoutInflater
            .from(MyApp.getInstance());
    /**
     * Selects the stored data set. For example, position 3 with id 6 reads its link from
     * "MODE_DATE_LINKURL6MODE_DATE_GROUP13".
     */
    int selete_id;

    public GridViewImageAdapter1dh(int selete_id) {
        this.selete_id = selete_id;
    }

    @Override
    public int getCount() {
        // When no length is stored, the default of 0 leaves the grid empty.
        int MODE_DATE_LENGTH = (int) SPUtil.getInstant(MainActivity.INSTANCE).get(
                "MODE_DATE_LENGTH" + selete_id + "MODE_DATE_GROUP1", 0);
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
        ViewHolder viewHolder = null;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            // GridViewImageAdapter5ssfw uses the same row layout and view ids, so a change to
            // tq_item2_dh_img5 affects both grids.
            convertView = mLayoutInflater.inflate(R.layout.tq_item2_dh_img5, null);
            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.tq_item2_dh2_img);
            viewHolder.textView = (TextView) convertView.findViewById(R.id.tq_item2_dh2_text);
            viewHolder.layout = (LinearLayout) convertView.findViewById(R.id.tq_item_dh2_layout);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Unlike the title and link, an absent image URL falls back to the literal text "null",
        // which the check below treats as no image.
        String image_url = SPUtil.getInstant(MainActivity.INSTANCE).get("MODE_DATE_IMGURL"
                    + selete_id + "MODE_DATE_GROUP1" + position, "null").toString();
        String title = SPUtil.getInstant(MainActivity.INSTANCE).get(
                "MODE_DATE_TITLE" + selete_id + "MODE_DATE_GROUP1" + position,
                "").toString();
        final String link_url = SPUtil.getInstant(MainActivity.INSTANCE).get(
                "MODE_DATE_LINKURL" + selete_id + "MODE_DATE_GROUP1" + position, "").toString();
        // When skipped, the image view is cleared.
        if (!"null".equals(image_url)) {
            MyApp.imageLoader.displayImage(image_url, viewHolder.imageView);
        } else {
            viewHolder.imageView.setImageDrawable(null);
        }
        viewHolder.textView.setText(title);
        // Replaced on every bind, so the closure holds this row's link and position even in a
        // recycled view.
        viewHolder.layout.setOnClickListener(new View.OnClickListener() {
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
        LinearLayout layout;
        TextView textView;
        ImageView imageView;
    }

}
