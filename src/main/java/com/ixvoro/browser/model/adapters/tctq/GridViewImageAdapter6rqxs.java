/*
 * Fills a grid of image cards with titles from entries stored under keys built from selete_id and
 * group 1. getCount reads how many entries exist. getView looks up the title, image URL and link
 * for the given position, binds them into a recycled row wrapped in a RelativeLayout and loads the
 * image through MyApp.imageLoader. A tap on the card opens the link in MainActivity.INSTANCE and
 * reports the id, group 1 and the position through PostUtil.
 */
package com.ixvoro.browser.model.adapters.tctq;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvoro.browser.MyApp;
import com.ixvoro.browser.R;
import com.ixvoro.browser.tool.PostUtil;
import com.ixvoro.browser.ui.activities.MainActivity;
import com.ixvoro.browser.utils.SPUtil;

public class GridViewImageAdapter6rqxs extends BaseAdapter {

    private LayoutInflater mLayoutInflater = LayoutInflater.from(MyApp.getInstance());
    /**
     * Identifies the data set. For example, id 8 counts its entries under
     * "MODE_DATE_LENGTH8MODE_DATE_GROUP1".
     */
    int selete_id;

    public GridViewImageAdapter6rqxs(int selete_id) {
        this.selete_id = selete_id;
    }

    @Override
    public int getCount() {
        // When no length is stored, the default of 0 means the grid shows nothing.
        int MODE_DATE_LENGTH= (int) SPUtil.getInstant(MainActivity.INSTANCE).get("MODE_DATE_LENGTH"+selete_id+"MODE_DATE_GROUP1", 0);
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
        ViewHolder holder;
        if(convertView==null){
            // Built only when no recycled view is offered. The holder saved as the tag carries the
            // three child views to later binds.
            convertView = mLayoutInflater.inflate(R.layout.tq_item2_rqxs, null);
            holder = new ViewHolder();
            holder.imageView = (ImageView) convertView.findViewById(R.id.tq_item2_img3_img);
            holder.title = (TextView) convertView.findViewById(R.id.tq_item2_img3_title);
            holder.layout = (RelativeLayout) convertView.findViewById(R.id.tq_item2_rqxs_layout);
            convertView.setTag(holder);
        }else{
            holder=(ViewHolder) convertView.getTag();
        }
        String title = SPUtil.getInstant(MainActivity.INSTANCE)
                .get("MODE_DATE_TITLE" + selete_id + "MODE_DATE_GROUP1" + position,
                        "").toString();
        // The image falls back to the text "null"; the title and the link fall back to "".
        final String image_url = SPUtil.getInstant(MainActivity.INSTANCE)
                .get("MODE_DATE_IMGURL" + selete_id + "MODE_DATE_GROUP1" + position,
                        "null").toString();
        final String link_url = SPUtil.getInstant(MainActivity.INSTANCE)
                .get("MODE_DATE_LINKURL" + selete_id + "MODE_DATE_GROUP1" + position,
                        "").toString();
        holder.title.setText(title);
        // A "null" image URL skips loading and clears the image view.
        if (!"null".equals(image_url)) {
            MyApp.imageLoader.displayImage(image_url, holder.imageView);
        } else {
            holder.imageView.setImageDrawable(null);
        }
        // Set again on every bind, so the captured link and position follow the row now shown in
        // this view.
        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.INSTANCE.navigateToUrl(link_url);
                PostUtil.postRequst(selete_id, 1, position);
            }
        });
        return convertView;
    }

    class ViewHolder {
        RelativeLayout layout;
        TextView title;
        ImageView imageView;
    }
}
