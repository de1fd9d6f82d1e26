/*
 * Fills a grid of cards from entries stored under keys built from selete_id and group 1. Each card
 * has an image, a title and a second text line. getCount reads the entry count. getView reads the
 * title, sub-title, image URL and link for the position, binds them into a recycled row and loads
 * the image through MyApp.imageLoader. Tapping the card's layout opens the link in
 * MainActivity.INSTANCE and then reports the id, group 1 and the position through PostUtil.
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
 * 购物精选
 *
 */
public class GridViewImageAdapter7gwjx extends BaseAdapter {
    private LayoutInflater mLayoutInflater = LayoutInflater.from(MyApp.getInstance());
    /**
     * Fixed at construction and embedded in each key. For example, id 3 at position 1 reads its
     * sub-title from "MODE_DATE_SUB_TITLE3MODE_DATE_GROUP11".
     */
    int selete_id;

    public GridViewImageAdapter7gwjx(int selete_id) {
        this.selete_id = selete_id;
    }

    @Override
    public int getCount() {
        // When no count is stored, the default of 0 leaves the grid empty.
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
        if (convertView == null) {
            // Inflated only when the grid has no view to recycle. The holder keeps all four child
            // views for later binds.
            convertView = mLayoutInflater.inflate(R.layout.tq_item2_gwjx_pic,null);
            holder = new ViewHolder();
            holder.imageView = (ImageView) convertView.findViewById(R.id.tq_item2_gwjx_img);
            holder.title = (TextView) convertView.findViewById(R.id.tq_item2_gwjx_title);
            holder.price = (TextView) convertView.findViewById(R.id.tq_item2_gwjx_price);
            holder.layout = (LinearLayout) convertView.findViewById(R.id.tq_item2_gwjx_pic_layout);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        String title = SPUtil.getInstant(MainActivity.INSTANCE).get(
                "MODE_DATE_TITLE" + selete_id + "MODE_DATE_GROUP1" + position, "").toString();
        String sub_title = SPUtil.getInstant(MainActivity.INSTANCE).get(
                "MODE_DATE_SUB_TITLE" + selete_id + "MODE_DATE_GROUP1" + position, "").toString();
        // The image falls back to the text "null", the link to "", which navigateToUrl ignores.
        final String image_url = SPUtil.getInstant(MainActivity.INSTANCE).get(
                "MODE_DATE_IMGURL" + selete_id + "MODE_DATE_GROUP1" + position, "null").toString();
        final String link_url = SPUtil.getInstant(MainActivity.INSTANCE).get(
                "MODE_DATE_LINKURL" + selete_id + "MODE_DATE_GROUP1" + position, "").toString();
        holder.title.setText(title);
        // The sub-title is shown in the view held as price. An absent sub-title falls back to ""
        // and leaves that line blank.
        holder.price.setText(sub_title);
        // A "null" image URL skips loading and clears the image view.
        if(!"null".equals(image_url)){
            MyApp.imageLoader.displayImage(image_url, holder.imageView);
        }else{
            holder.imageView.setImageDrawable(null);
        }
        // Re-set on every bind, so a recycled card does not keep an earlier row's link or
        // position.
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
        LinearLayout layout;
        TextView price;
        TextView title;
        ImageView imageView;
    }
}
