/*
 * Shows a load-failure placeholder built from a layout resource: an image, a message and a
 * clickable container. Each constructor inflates the layout, binds the child views and only then
 * attaches the click listener, because setListener needs lay_container to be bound. By default a
 * tap on the container opens the system Wi-Fi settings. Callers can replace that listener and
 * change the image and message through the setters.
 */
package com.ixvoro.browser.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvoro.browser.R;

/**
 * 自定义数据加载失败View
 */
public class LoadFailedView extends LinearLayout {
	private Context mContext;
	private TextView tv_failed_msg;
	private ImageView iv_failed_image;
	private LinearLayout lay_container;

	public LoadFailedView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		mContext = context;
		// Inflating with this view as root puts the layout's children directly under this
		// LinearLayout, which is what lets the findViewById calls in init find them.
		inflate(context, R.layout.lock_view_load_failed, this);
		init();
		setListener();
	}

	public LoadFailedView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		inflate(context, R.layout.lock_view_load_failed, this);
		init();
		setListener();
	}

	public LoadFailedView(Context context) {
		this(context, null);
	}

	private void init() {
		tv_failed_msg = (TextView) findViewById(R.id.tv_failed_msg);
		iv_failed_image = (ImageView) findViewById(R.id.iv_failed_image);
		lay_container = (LinearLayout) findViewById(R.id.lay_container);
	}

	private void setListener() {
		// 设置默认监听事件
		lay_container.setOnClickListener(clickListener);

	}

	/**
	 * 设置错误背景图片
	 * 
	 * @param imgResId
	 *            图片资源
	 */
	public void setFailedImage(int imgResId) {
		// Zero or negative IDs are ignored, so the image given by the layout stays; real resource
		// IDs are positive.
		if (imgResId > 0) {
			iv_failed_image.setImageResource(imgResId);
		}

	}

	/**
	 * 设置错误背景图片
	 * 
	 * @param bitmap
	 * @Title: setFailedImageBitmap
	 */
	public void setFailedImageBitmap(Bitmap bitmap) {
		// A null bitmap leaves the current image in place.
		if (bitmap != null) {
			iv_failed_image.setImageBitmap(bitmap);
		}

	}

	/**
	 * 设置错误提示信息
	 * 
	 * @param failedMsg
	 *            错误提示信息
	 */
	public void setFailedMsg(CharSequence failedMsg) {
		tv_failed_msg.setText(failedMsg);

	}

	/**
	 * 设置错误提示信息
	 * 
	 * @param failedMsgResId
	 *            错误提示信息资源ID
	 */
	public void setFailedMsg(int failedMsgResId) {
		tv_failed_msg.setText(failedMsgResId);

	}

	/**
	 * 默认点击监听器，进入系统设置页面，设置网络
	 */
	OnClickListener clickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {

			Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
			// NEW_TASK is needed because mContext need not be an Activity, and starting an
			// Activity from a non-Activity context without this flag throws.
			intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);

		}
	};

	/**
	 * 重新设置点击监听器，替换默认的事件
	 * 
	 * @param l
	 * @Title: setOnClickListener
	 */
	@Override
	public void setOnClickListener(OnClickListener l) {
		// Overrides the View method, so a caller's listener goes to lay_container in place of the
		// Wi-Fi default rather than to this view.
		clickListener = l;
		lay_container.setOnClickListener(l);
	}

}
