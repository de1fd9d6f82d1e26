/*
 * Fills a grid of image-only tiles from values stored under keys built from selete_id and group 1.
 * getCount reads the entry count. getView reads each position's image URL, link and package name
 * and loads the image through MyApp.imageLoader. Tapping the image hands the link and package name
 * to TctqWebPageAdapter.showAlertDialog. A tap neither navigates directly nor reports through
 * PostUtil.
 */
package com.ixvoro.browser.model.adapters.tctq;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.ixvoro.browser.MyApp;
import com.ixvoro.browser.R;
import com.ixvoro.browser.ui.activities.MainActivity;
import com.ixvoro.browser.utils.SPUtil;

public class GridViewImageAdapter12yyyx extends BaseAdapter {
    private LayoutInflater mLayoutInflater = LayoutInflater.from(MyApp.getInstance());
    int selete_id;

    public GridViewImageAdapter12yyyx(int selete_id) {
        this.selete_id = selete_id;
    }


    /**
     * Holds only the image view, which is also the click target.
     */
    class ViewHolder {
        ImageView imageView;
    }

    @Override
    public int getCount() {
        // For id 9 the key is "MODE_DATE_LENGTH9MODE_DATE_GROUP1". When nothing is stored, the
        // default of 0 gives no tiles.
        int MODE_DATESIZE = (int) SPUtil.getInstant(MainActivity.INSTANCE).get(
                "MODE_DATE_LENGTH" + selete_id + "MODE_DATE_GROUP1",0);
        return MODE_DATESIZE;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * position needs no final modifier, because the click listener captures only link_url and
     * pkgname.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.tq_item2_game1, null);
            viewHolder = new ViewHolder();
            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.tq_item2_img2_img);
            convertView.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // This adapter reads through getString. All three values fall back to "", and an empty
        // image URL skips loading and clears the image view.
        String image_url = SPUtil.getInstant(MainActivity.INSTANCE)
                .getString("MODE_DATE_IMGURL"+selete_id+"MODE_DATE_GROUP1"+position, "").toString();
        final String link_url = SPUtil.getInstant(MainActivity.INSTANCE)
                .getString("MODE_DATE_LINKURL" + selete_id + "MODE_DATE_GROUP1" + position, "").toString();
        final String pkgname= SPUtil.getInstant(MainActivity.INSTANCE)
                .getString("MODE_DATE_APP_PKGNAME" + selete_id + "MODE_DATE_GROUP1" + position, "").toString();
        if (!"".equals(image_url)) {
            MyApp.imageLoader.displayImage(image_url, viewHolder.imageView);
        } else {
            viewHolder.imageView.setImageDrawable(null);
        }
        // Reset on every bind, so a recycled tile passes the current row's link and package name
        // and not those it showed earlier.
        viewHolder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TctqWebPageAdapter.showAlertDialog(link_url, pkgname);
            }
        });
        return convertView;
    }
}
