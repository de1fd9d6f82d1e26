/*
 * Fills a grid of tags, each an image and a title, from values stored under keys built from
 * selete_id and group 3. getCount reads the entry count. getView reads each position's title,
 * image URL and link, binds them into a recycled row and loads the image through
 * MyApp.imageLoader. A tap on the row's layout opens the link in MainActivity.INSTANCE and reports
 * it through PostUtil with group number 3.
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
 * 底部的标签
 *
 */
public class GridViewImageAdapter0db extends BaseAdapter {

    private LayoutInflater mLayoutInflater = LayoutInflater
            .from(MyApp.getInstance());
    /**
     * Picks the data set. With id 4, position 0 reads its title from
     * "MODE_DATE_TITLE4MODE_DATE_GROUP30".
     */
    int selete_id;

    public GridViewImageAdapter0db(int selete_id) {
        this.selete_id = selete_id;
    }

    @Override
    public int getCount() {
        // When no count is stored, the default of 0 gives no rows.
        int MODE_DATE_LENGTH = (int) SPUtil.getInstant(MainActivity.INSTANCE).get(
                "MODE_DATE_LENGTH" + selete_id + "MODE_DATE_GROUP3", 0);
        return MODE_DATE_LENGTH;
    }

    @Override
    public Object getItem(int position) {
        // There are no item objects, since getView reads each row's values from the store by
        // position. The position itself is therefore returned as both item and id.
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
            // Inflated without a parent, and only when no view is offered for reuse. The holder
            // caches the three child views, so rebinding a recycled row skips the findViewById
            // lookups.
            convertView = mLayoutInflater.inflate(R.layout.tq_item2_db_tag,
                    null);
            viewHolder = new ViewHolder();
            viewHolder.imageView = (ImageView) convertView
                    .findViewById(R.id.tq_item2_tag_img);
            viewHolder.title = (TextView) convertView
                    .findViewById(R.id.tq_item2_tag_title);
            viewHolder.layout = (LinearLayout) convertView
                    .findViewById(R.id.tq_item2_tag_layout);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        String title = SPUtil.getInstant(MainActivity.INSTANCE).get(
                "MODE_DATE_TITLE" + selete_id + "MODE_DATE_GROUP3" + position,
                "").toString();
        // A missing image URL falls back to the text "null". That skips the load below and clears
        // the image view.
        String image_url = SPUtil.getInstant(MainActivity.INSTANCE)
                .get("MODE_DATE_IMGURL" + selete_id + "MODE_DATE_GROUP3" + position,
                        "null").toString();
        // A missing link falls back to "", which navigateToUrl ignores.
        final String link_url = SPUtil.getInstant(MainActivity.INSTANCE)
                .get("MODE_DATE_LINKURL" + selete_id + "MODE_DATE_GROUP3" + position,
                        "").toString();
        viewHolder.title.setText(title);
        if (!"null".equals(image_url)) {
            MyApp.imageLoader.displayImage(image_url, viewHolder.imageView);
        } else {
            viewHolder.imageView.setImageDrawable(null);
        }

        // Set on every bind so a recycled row never keeps an older row's link or position. The 3
        // passed to postRequst matches the group in the keys.
        viewHolder.layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MainActivity.INSTANCE
                        .navigateToUrl(link_url);
                PostUtil.postRequst(selete_id, 3, position);
            }
        });

        return convertView;
    }

    class ViewHolder {
        LinearLayout layout;
        TextView title;
        ImageView imageView;
    }
}
