/*
 * Fills a grid of icon-and-label cells for the group-1 entries of selete_id held in the store
 * behind SPUtil. getCount reads the number of entries. getView reads the title, image URL and link
 * by position, binds them into a recycled tq_item2_dh_img5 row and loads the icon through
 * MyApp.imageLoader. A tap on the row opens the link in MainActivity.INSTANCE and then posts the
 * id, group 1 and the position through PostUtil. Every read goes back to the store, so changed
 * values show on the next bind.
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
 * 顶部的搜索服务
 *
 */
public class GridViewImageAdapter5ssfw extends BaseAdapter {
    private LayoutInflater mLayoutInflater = LayoutInflater.from(MyApp.getInstance());
    /**
     * Fixed per adapter and embedded in every key. For example, id 1 at position 0 reads its title
     * from "MODE_DATE_TITLE1MODE_DATE_GROUP10".
     */
    int selete_id;

    public GridViewImageAdapter5ssfw(int selete_id) {
        this.selete_id = selete_id;
    }

    @Override
    public int getCount() {
        // When no count is stored, the default of 0 gives no rows.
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
            holder= new ViewHolder();
            // Row views are created only when the grid offers none to reuse. The holder set as the
            // tag lets later binds skip the view lookups.
            convertView = mLayoutInflater.inflate(R.layout.tq_item2_dh_img5, null);
            holder.imageView = (ImageView) convertView.findViewById(R.id.tq_item2_dh2_img);
            holder.textView = (TextView) convertView.findViewById(R.id.tq_item2_dh2_text);
            holder.layout = (LinearLayout) convertView.findViewById(R.id.tq_item_dh2_layout);
            convertView.setTag(holder);
        }else{
            holder=(ViewHolder) convertView.getTag();
        }
        String title = SPUtil.getInstant(MainActivity.INSTANCE).get("MODE_DATE_TITLE"+selete_id+"MODE_DATE_GROUP1"+position, "").toString();
        // The image falls back to the text "null", the link to "", which navigateToUrl ignores.
        String image_url = SPUtil.getInstant(MainActivity.INSTANCE).get("MODE_DATE_IMGURL"+selete_id+"MODE_DATE_GROUP1"+position, "null").toString();
        final String link_url = SPUtil.getInstant(MainActivity.INSTANCE).get("MODE_DATE_LINKURL"+selete_id+"MODE_DATE_GROUP1"+position, "").toString();
        holder.textView.setText(title);
        // Skipping the load clears the image view.
        if(!"null".equals(image_url)){
            MyApp.imageLoader.displayImage(image_url, holder.imageView);
        }else{
            holder.imageView.setImageDrawable(null);
        }
        // A fresh listener on each bind keeps a recycled row from opening the link of the row it
        // showed before.
        holder.layout.setOnClickListener(new View.OnClickListener() {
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
