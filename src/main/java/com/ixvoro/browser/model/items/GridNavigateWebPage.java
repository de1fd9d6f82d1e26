/*
 * Shows a grid of site shortcut tiles whose items live in the hosting activity's adapterList, with
 * one trailing null entry that draws as an "add site" tile. Tapping a tile opens its URL, logs the
 * click, copies per-site ad tracking values from preferences into Constants and posts a request;
 * tapping the null tile opens a dialog that adds a user site. becomeEditState removes the add tile
 * and turns on wobbling tiles with delete buttons, and deleteComplement ends that state, rewrites
 * the stored rows on a background thread and puts the add tile back. The inner GridAdapter reads
 * and writes the outer fields isEditState, flag and dialog directly, so both classes share that
 * state.
 */
package com.ixvoro.browser.model.items;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvoro.browser.R;
import com.ixvoro.browser.db.GridViewListDB;
import com.ixvoro.browser.entity.HotWebInfo;
import com.ixvoro.browser.loadimage.FileIconHelper;
import com.ixvoro.browser.log.StatisticsUtil;
import com.ixvoro.browser.net.NetworkStatus;
import com.ixvoro.browser.tool.PostUtil;
import com.ixvoro.browser.ui.activities.MainActivity;
import com.ixvoro.browser.utils.Constants;
import com.ixvoro.browser.utils.SPUtil;
import com.ixvoro.browser.utils.Util;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class GridNavigateWebPage extends FrameLayout implements AdapterView.OnItemClickListener {
    private GridAdapter mGridAdapter;
    private MainActivity mActivity;
    private GridViewListDB mGridViewListDB;
    private RotateAnimation mRotateAnimation;
    /**
     * Shared with GridAdapter: while true, item clicks are ignored, getView animates every tile
     * and wires its delete button, and touch-down asks ancestors not to intercept.
     */
    private boolean isEditState;
    private View mainView;

    private MyDragGridView gridview;
    /**
     * Holds whichever dialog, add or delete, was created last; the button listeners of both
     * dialogs dismiss through this field rather than through their own dialog.
     */
    private AlertDialog dialog;
    /**
     * Set in becomeEditState to whether the bottom bar was showing, so deleteComplement shows it
     * again only in that case.
     */
    private boolean flag;

    public GridNavigateWebPage(MainActivity activity) {
        super(activity);
        this.mActivity = activity;
        initView();
    }

    private void initView() {

        mainView = LayoutInflater.from(mActivity).inflate(R.layout.index_two_layout, null);
        this.addView(mainView);
        mGridViewListDB = new GridViewListDB(mActivity);


        gridview = (MyDragGridView) mainView.findViewById(R.id.gridview);
        mGridAdapter = new GridAdapter(mActivity, gridview);
        gridview.setAdapter(mGridAdapter);
        gridview.setOnItemClickListener(this);
        //creat the rotate animation
        mRotateAnimation = new RotateAnimation(-2f, +2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.0f);
        mRotateAnimation.setDuration(200);
        mRotateAnimation.setRepeatCount(-1);
        mRotateAnimation.setRepeatMode(Animation.REVERSE);
        // An already filled shared list is only redrawn; an empty one is built from listAll. The
        // listener registered afterwards rebuilds the list each time the activity reports newly
        // loaded data, and both steps run under the MainActivity.class lock.
        synchronized (MainActivity.class) {
            if (mGridAdapter.getList().size() == 0) {
                mGridAdapter.addItems(mActivity.listAll);
            } else {
                mGridAdapter.notifyDataSetChanged();
            }

            mActivity.setOnLoadedListener(new MainActivity.OnLoadedListener() {

                @Override
                public void onLoaded(ArrayList<HotWebInfo> listAll) {
                    mGridAdapter.addItems(listAll);
                }
            });

        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
        // The null entry at the end is the add tile, so a null item opens the add dialog instead
        // of a page.
        if (!isEditState) {
            final HotWebInfo sHotWebInfo = mGridAdapter.getItem(position);
            if (sHotWebInfo != null) {

                if (NetworkStatus.getInstance().isConnected()) {
                    // A site with neither an icon path nor a stored bitmap gets a callback, so the
                    // bitmap the activity later delivers becomes this tile's image; the clicked
                    // view and item are captured for it.
                    if (sHotWebInfo.icon == null && sHotWebInfo.bitmap == null) {
                        mActivity.setOnSaveBitmapListener(new MainActivity.OnSaveBitmapListener() {

                            @Override
                            public void saveBitmap(Bitmap bitmap) {
                                saveBitmap2DB(view, sHotWebInfo, bitmap);
                            }
                        });
                    }

                    // position + 1 reports a 1-based tile slot, so the first tile is logged as 1.
                    StatisticsUtil.addOpenGridUrl(sHotWebInfo.url, position + 1);
                    String url = sHotWebInfo.url;
                    mActivity.navigateToUrl(url);

                    // Tracking values use keys built as prefix + channel + url; with channel "7"
                    // and url "u" the ad slot key is "MODE_DATE_POS_ID7u". Missing keys give empty
                    // strings, and all four Constants fields are assigned before postRequst runs.
                    String channel = SPUtil.getInstant(mActivity).getString("CHINNEL_ID_JGG", "");

                    String posid = SPUtil.getInstant(mActivity).getString("MODE_DATE_POS_ID" + channel + url, "");

                    String ID = SPUtil.getInstant(mActivity).getString("MODE_DATE_ID" + channel + url, "");

                    String matid = SPUtil.getInstant(mActivity).getString("MODE_DATE_MAT_ID" + channel + url, "");


                    Constants.channelid = channel;         //渠道信息
                    Constants.posid = posid;               //广告位
                    Constants.adid = ID;                   //广告id
                    Constants.matid = matid;               //素材id

                    PostUtil.postRequst(-1, -1, -1);
                } else {
                    Toast.makeText(getContext(), R.string.net_unconnect, Toast.LENGTH_SHORT).show();
                }
            } else {
                showAddWebDailog();
            }
        }
    }

    /**
     * Shrinks the bitmap by encoding it as PNG and decoding it with inSampleSize set to the
     * smaller of width/116 and height/153, truncated to int. For 580x612 the scales are 5.0 and
     * 4.0, so the sample size is 4; a ratio under 1 truncates to 0, which BitmapFactory treats as
     * 1. The incoming bitmap is recycled right after encoding, so the caller must not draw it
     * again.
     */
    private void saveBitmap2DB(View view, HotWebInfo sHotWebInfo, Bitmap bitmap) {
        final ImageView iv = (ImageView) view.findViewById(R.id.iv_icon);
        float widthScale = (float) (bitmap.getWidth() * 1.0 / 116);
        float heightScale = (float) (bitmap.getHeight() * 1.0/ 153);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();// 字节数组输出流
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);// 压缩位图
        bitmap.recycle();
        byte[] bitmapByte = baos.toByteArray();
        BitmapFactory.Options opts = new BitmapFactory.Options();
        if (widthScale > heightScale ) {
            opts.inSampleSize = (int) heightScale;
        } else {
            opts.inSampleSize = (int) widthScale;
        }
        final Bitmap b = BitmapFactory.decodeByteArray(bitmapByte, 0, bitmapByte.length, opts);

        // post queues the image change on the view's message queue, so it runs on the UI thread
        // whichever thread delivered the bitmap.
        iv.post(new Runnable() {
            @Override
            public void run() {
                iv.setImageBitmap(b);
            }
        });


        // The decoded bitmap is kept on the item so getView shows it when tiles are rebuilt, and
        // the stored row is updated with it.
        sHotWebInfo.bitmap = b;
        mGridViewListDB.updateWebInfo(sHotWebInfo);
    }

    /**
     * 处理父类view的onInterceptTouchEvent方法,当button出现时，屏蔽父类的滑动事件
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        // The request holds only for the current gesture; super still decides whether this view
        // itself intercepts.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (getIsEditState()) {
                requestDisallowInterceptTouchEvent(true);
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    private void showAddWebDailog() {
        AlertDialog.Builder addWebDialog = new AlertDialog.Builder(mActivity);
        final View view = View.inflate(mActivity, R.layout.addwebdialog, null);
        addWebDialog.setView(view);
        TextView ensure = (TextView) view.findViewById(R.id.tv_ensure);
        TextView cancel = (TextView) view.findViewById(R.id.tv_cancel);
        // Not cancelable, so only the two buttons close the dialog, and each hides the keyboard
        // before dismissing.
        addWebDialog.setCancelable(false);

        ensure.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText et_url = (EditText) view.findViewById(R.id.addweb_url);
                EditText et_name = (EditText) view.findViewById(R.id.addweb_name);
                String url = et_url.getText().toString().trim();
                String name = et_name.getText().toString().trim();
                // Both fields are trimmed first; a URL or title matching an existing tile exactly,
                // case-sensitive, rejects the input, and the null add tile is skipped in the
                // check.
                if (TextUtils.isEmpty(url) || TextUtils.isEmpty(name)) {
                    Toast.makeText(mActivity, R.string.input_complete, Toast.LENGTH_SHORT).show();
                } else {
                    for (HotWebInfo mInfo : mGridAdapter.getList()) {
                        if (mInfo != null && url.equals(mInfo.url)) {
                            Toast.makeText(mActivity, R.string.url_exist, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (mInfo != null && name.equals(mInfo.title)) {
                            Toast.makeText(mActivity, R.string.name_exist, Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    HotWebInfo info = new HotWebInfo();
                    info.isdelete = false;
                    info.title = name;
                    info.url = url;
                    info.isnotweb = true;
                    // The id is one above the last stored id, and type 2 marks a user-added site,
                    // which deletion removes from the database at once instead of flagging.
                    info.id = mGridViewListDB.getLastID() + 1;
                    info.type = 2;
                    // Inserting at size - 1 places the site just before the trailing add tile;
                    // this works because clicks only reach here outside edit state, while the add
                    // tile is present.
                    mGridAdapter.getList().add(mGridAdapter.getList().size() - 1, info);
                    mGridAdapter.notifyDataSetChanged();
                    mGridViewListDB.addWebInfo(info, false, true);
                    InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    dialog.dismiss();
                }
            }
        });
        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                dialog.dismiss();
            }
        });

        // After create the same view is set again with zero spacing, so the custom layout fills
        // the dialog without the default insets.
        dialog = addWebDialog.create();
        dialog.setView(view, 0, 0, 0, 0);
        dialog.show();

    }

    /**
     * Adapter over the activity's shared adapterList; getView inflates a new item view on every
     * call and does not reuse convertView.
     */
    public class GridAdapter extends BaseAdapter {
        private int holdPosition;
        private AbsListView.LayoutParams mParentParams;
        private ViewGroup.LayoutParams mImageParams;
        private boolean isItemShow = false;
        private boolean isChanged = false;
        private GridView mGridView;
        private Context mContext;
        private LayoutInflater infalayout;
        private int mImgWidth;
        private int mWidth;

        public GridAdapter(Context context, GridView gridview) {
            mContext = context;
            mGridView = gridview;
            infalayout = LayoutInflater.from(mContext);

            int width = 0;
            // In landscape the height in pixels is used, so the column width is derived from the
            // shorter side in both orientations.
            if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                width = mContext.getResources().getDisplayMetrics().heightPixels;
            } else {
                width = mContext.getResources().getDisplayMetrics().widthPixels;
            }

            // rows is a field initializer, so it is already 4 here. A 1080 px side with 20 px
            // padding on each side gives (1080 - 40) / 4 = 260 px per cell and an icon of 260 / 5
            // * 3 = 156 px.
            mWidth = (width - mGridView.getPaddingLeft() - mGridView.getPaddingRight()) / rows;
            mParentParams = new AbsListView.LayoutParams(mWidth, AbsListView.LayoutParams.WRAP_CONTENT);
            mImgWidth = mWidth / 5 * 3;
        }

        public List<HotWebInfo> getList() {
            return mActivity.adapterList;
        }

        public void removeItems() {
            if (getList() != null) {
                getList().clear();
            }
        }

        /**
         * Rebuilds the shared list from scratch: built-in entries (type other than 2) flagged
         * deleted go to listDelete instead of the grid, user sites always show, and a null add
         * tile is appended last.
         */
        public void addItems(ArrayList<HotWebInfo> list) {
            removeItems();
            mActivity.listDelete.clear();
            for (HotWebInfo info : list) {
                if (info.type != 2 && info.isdelete == true) {
                    mActivity.listDelete.add(info);
                } else {
                    getList().add(info);
                }
            }

            getList().add(null);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return getList().size();
        }

        @Override
        public HotWebInfo getItem(int position) {
            return getList().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            View view = infalayout.inflate(R.layout.item, null);
            view.setLayoutParams(mParentParams);

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(mImgWidth, mImgWidth);
            lp.leftMargin = (mWidth - mImgWidth) / 2;
            lp.topMargin = Util.dip2px(mActivity, 16);
            ImageView img = (ImageView) view.findViewById(R.id.iv_icon);
            img.setLayoutParams(lp);
            final ImageView delete = (ImageView) view.findViewById(R.id.iv_deleteweb);
            TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
            final int indexGrid = position;
            HotWebInfo sHotWebInfo = getItem(position);

            view.setVisibility(View.VISIBLE);
            delete.setVisibility(View.VISIBLE);

            if (sHotWebInfo != null) {
                // After exchange the tile at holdPosition is hidden for one bind unless
                // setShowDropItem(true) was called; resetting isChanged makes the next bind show
                // it again.
                if (isChanged && (position == holdPosition) && !isItemShow) {
                    view.setVisibility(View.GONE);
                    delete.setVisibility(View.GONE);
                    isChanged = false;
                } else {
                    // Image priority is the icon path, then the stored bitmap, then the default
                    // icon.
                    if (sHotWebInfo.icon != null) {
                        FileIconHelper.getInstance().setIcon(img, sHotWebInfo.icon);
                    } else {
                        if (sHotWebInfo.bitmap == null) {
                            img.setImageResource(R.drawable.icon);
                        } else {
                            img.setImageBitmap(sHotWebInfo.bitmap);
                        }
                    }
                    tvTitle.setText(sHotWebInfo.title);
                }
            } else {
                img.setImageResource(R.drawable.lk_gridviewadd);
                tvTitle.setText(R.string.lk_addweb);
            }
            if (isEditState) {
                view.startAnimation(mRotateAnimation);
                final int indexList = position;
                delete.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        showDeleteDialog(indexList, parent.getChildAt(indexGrid));
                    }
                });
            } else {
                delete.setVisibility(View.GONE);
                view.clearAnimation();
            }
            return view;
        }

        /**
         * On confirm a built-in entry is flagged and kept in listDelete for deleteComplement to
         * store, while a user site is deleted from the database at once. Removing the last entry
         * ends edit state through deleteComplement, which also restores the add tile.
         */
        private void showDeleteDialog(final int position, View convertView) {
            AlertDialog.Builder deleteDialog = new AlertDialog.Builder(mActivity);
            final View view = View.inflate(mActivity, R.layout.deletewebdialog, null);
            deleteDialog.setView(view);
            TextView ensure = (TextView) view.findViewById(R.id.tv_ensure);
            TextView cancel = (TextView) view.findViewById(R.id.tv_cancel);
            deleteDialog.setCancelable(false);

            ensure.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    HotWebInfo info = getList().get(position);
                    if (info.type != 2) {
                        info.isdelete = true;
                        mActivity.listDelete.add(info);
                    } else {
                        mGridViewListDB.deleteWebInfo(info);
                    }
                    getList().remove(position);
                    if (getList().size() == 0) {
                        GridNavigateWebPage.this.invalidate();
                        deleteComplement();
                    } else {
                        mGridAdapter.notifyDataSetChanged();
                    }
                    dialog.dismiss();
                }
            });
            cancel.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog = deleteDialog.create();
            dialog.setView(view, 0, 0, 0, 0);
            dialog.show();

        }

        boolean isVisible = true;

        public void setShowDropItem(boolean show) {
            isItemShow = show;
        }

        public int remove_position = -1;
        /**
         * Column count, read by the constructor when sizing cells.
         */
        public int rows = 4;

        // 交换position和dropPosition的数据
        public void exchange(int dragPosition, int dropPosition) {
            holdPosition = dropPosition;
            HotWebInfo item = getItem(dragPosition);

            if (dragPosition < dropPosition) {
                getList().add(dropPosition + 1, item);
                getList().remove(dragPosition);
            } else {
                getList().add(dropPosition, item);
                getList().remove(dragPosition + 1);
            }
            isChanged = true;
        }

        // 设置是否进入编辑模式
        public void setIsEditState(boolean flag) {
            isEditState = flag;
        }

        // 获取是否处于编辑模式
        public boolean getIsEditState() {
            return isEditState;
        }

        // 改变GridViewAdapter view的状态为可编辑
        public void becomeEditState() {
            if (mActivity.isBottomBarState()) {
                flag = true;
            } else {
                flag = false;
            }
            setIsEditState(true);
            getList().remove(null);
            notifyDataSetChanged();
            mActivity.hideBottomBar();
            mActivity.setTopBarLayoutEnable(false);
        }
    }

    public boolean getIsEditState() {
        return isEditState;
    }

    public void updateAdapter() {
        mGridAdapter.notifyDataSetChanged();
    }

    /**
     * Meant to follow becomeEditState: called outside edit state it would append a second null add
     * tile.
     */
    public void deleteComplement() {
        isEditState = false;
        // Snapshots taken before the add tile is re-added, so no null is written and later changes
        // on the UI thread do not reach the save. Rows are fully rewritten: the visible entries
        // first, then flagged deletions, so deleted built-ins stay stored with isdelete set.
        final List<HotWebInfo> list = new ArrayList<HotWebInfo>();
        list.addAll(mGridAdapter.getList());
        final List<HotWebInfo> deleted = new ArrayList<HotWebInfo>(mActivity.listDelete);
        // The database writes run off the UI thread in a fixed order: clear, visible entries, then
        // flagged deletions.
        new Thread() {
            @Override
            public void run() {
                mGridViewListDB.deleteAll();
                mGridViewListDB.addAll(list);
                mGridViewListDB.addAll(deleted);
            }
        }.start();

        if (flag) {
            mActivity.showBottomBar();
        }
        mActivity.setTopBarLayoutEnable(true);
        mGridAdapter.getList().add(null);
        mGridAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Each configuration change calls stop on the drag grid.
        gridview.stop();
    }

}
