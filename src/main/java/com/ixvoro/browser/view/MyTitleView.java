/*
 * Builds a title bar at runtime. The Activity constructor inflates a layout and appends it to the
 * view with id ur_title, which must already be in the Activity's content view and must be a
 * MyTitleView. The instance built in code acts only as a controller: its setters change that
 * container and the inflated children. Menu icons are added under caller-chosen integer IDs and
 * tracked in view_map, so later calls can replace, remove, hide, restyle or gray them by the same
 * ID. A MenuImageResourceListener handles back taps and icon styling; it is called without a null
 * check, so set it before a back tap, a resource-based addMenuView or setImgBtnGray/Normal.
 */
package com.ixvoro.browser.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvoro.browser.R;

import java.util.HashMap;

public class MyTitleView extends LinearLayout {
	/**
	 * Created lazily by the first addMenuView and null before that, which is why the lookup
	 * methods check for null.
	 */
	HashMap<Integer, View> view_map;
	Activity context;
	MarqueeTextView title_text;
	TextView newsText;
	TextView second_title_text1, second_title_text2;
	ImageView back_img;
	MyTitleView myTitleView;
	LinearLayout menu_view;
	LinearLayout second_title_view;
	LinearLayout text_checkbox_ll;

	LinearLayout recomendNews;

	RelativeLayout lay_title_back;
	private boolean isParentPage;// 当前页面是否为父级（即首页）页面

	public MyTitleView(Activity activity) {
		super(activity);
		this.context = activity;
		// The cast requires the view with id ur_title to be a MyTitleView; the inflated bar is
		// added to that view rather than to this instance.
		myTitleView = (MyTitleView) this.context.findViewById(R.id.ur_title);
		setOrientation(LinearLayout.HORIZONTAL);
		View sViewGroup = LayoutInflater.from(activity)
				.inflate(R.layout.lock_ur_title_view, null);
		title_text = (MarqueeTextView) sViewGroup
				.findViewById(R.id.title_text_view);
		title_text.requestFocus();

		newsText = (TextView) sViewGroup.findViewById(R.id.newsText);

		menu_view = (LinearLayout) sViewGroup.findViewById(R.id.menu_view);
		text_checkbox_ll = (LinearLayout) sViewGroup
				.findViewById(R.id.text_checkbox_ll);
		recomendNews = (LinearLayout) sViewGroup
				.findViewById(R.id.recomendNews);
		lay_title_back = (RelativeLayout) sViewGroup
				.findViewById(R.id.lay_title_back);
		back_img = (ImageView) sViewGroup.findViewById(R.id.title_img_icon);

		// isParentPage is read at tap time, so the value set by the two-argument constructor after
		// this one returns is the one used; the listener receives its negation as isCanBack.
		lay_title_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 点击返回处理逻辑，
				// isParentPage 父级（首页）页面时，不做响应
				imageResourceListener.goBackPreviousPage(!isParentPage);
			}
		});
		myTitleView.addView(sViewGroup, new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	/**
	 * 构造函数
	 * 
	 * @param activity
	 *            当前界面Activity
	 * @param isParentPage
	 *            当前页面是否为父级（即首页）页面，true 表示为父级页面，其余为false
	 */
	public MyTitleView(Activity activity, boolean isParentPage) {
		this(activity);
		this.isParentPage = isParentPage;
		// On a parent page the back area is made non-clickable, so goBackPreviousPage is not
		// reached. On a child page the back area is shown and recomendNews is hidden but keeps its
		// space.
		if (isParentPage) {
			lay_title_back.setClickable(false);
		} else {
			lay_title_back.setClickable(true);
			recomendNews.setVisibility(View.INVISIBLE);
			lay_title_back.setVisibility(View.VISIBLE);
		}
	}

	public void setTitleViewVisibility(int visibility) {
		// Acts on the ur_title container, which holds the inflated bar, not on this instance.
		myTitleView.setVisibility(visibility);
	}

	public int getLayoutHeight() {
		// Returns 0 until the container has been laid out.
		return myTitleView.getHeight();
	}

	/**
	 * Used when layout XML declares a MyTitleView, such as the ur_title container. This path
	 * inflates nothing and leaves every field null, so such an instance serves only as the
	 * container.
	 */
	public MyTitleView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTitle(String title) {
		// A null title leaves the current text unchanged.
		if (title != null)
			title_text.setText(title);
	}

	/**
	 * INVISIBLE rather than GONE keeps the title's space, so neighbouring views do not shift.
	 */
	public void setLaybackTitleVisibility(boolean visible) {
		if (visible)
			title_text.setVisibility(View.VISIBLE);
		else
			title_text.setVisibility(View.INVISIBLE);
	}

	public void setCenterTitleVisibility(boolean visible) {
		if (visible)
			recomendNews.setVisibility(View.VISIBLE);
		else
			recomendNews.setVisibility(View.INVISIBLE);
	}

	public void setCenterTitleText(String text) {
		newsText.setText(text);
	}

	public void setTitleColor(int color) {
		title_text.setTextColor(color);
	}

	/**
	 * lay_title_back is null on an instance built by the XML constructor, and the check turns the
	 * call into a no-op there.
	 */
	public void setTitleBackGround(int resid) {
		if (lay_title_back != null) {
			lay_title_back.setBackgroundResource(resid);
		}
	}

	public void setTitle(int resId) {
		// Non-positive IDs are ignored, since real resource IDs are positive.
		if (resId > 0)
			title_text.setText(resId);
	}

	/**
	 * Only the back icon gets this listener; the lay_title_back listener set in the constructor
	 * stays in place.
	 */
	public void setBackClicklintener(View.OnClickListener listener) {
		back_img.setOnClickListener(listener);
	}

	public void setImgBtnUnclickable(int _id) {
		view_map.get(_id).setClickable(false);
	}

	public void setImgBtnClickable(int _id) {
		view_map.get(_id).setClickable(true);
	}

	/**
	 * An existing icon with the same ID is removed first, so each ID appears once in both view_map
	 * and menu_view. The new icon is inserted at index 0, making it the first child. For example,
	 * adding IDs 1 then 2 gives children [2, 1]; re-adding 1 gives [1, 2]. After the resource is
	 * set, the listener hook may restyle the icon.
	 */
	public void addMenuView(int _id, int resId,
			View.OnClickListener listener) {
		if (view_map == null) {
			view_map = new HashMap<Integer, View>();
		}

		if (view_map.containsKey(_id)) {
			View view = view_map.get(_id);
			menu_view.removeView(view);
			view_map.remove(_id);
		}

		ImageView menu_img = new ImageView(context);
		if (menu_img != null) {
			menu_img.setImageResource(resId);
			imageResourceListener.setMenuImageResource(menu_img, _id);
			menu_img.setOnClickListener(listener);
			DisplayMetrics displayMetrics = new DisplayMetrics();
			this.context.getWindowManager().getDefaultDisplay()
					.getMetrics(displayMetrics);
			// Sized from dimension resources; getDimension returns pixels as a float, and the cast
			// truncates them.
			menu_view
					.addView(
							menu_img,
							0,
							new LinearLayout.LayoutParams(
									(int) getResources()
											.getDimension(
													R.dimen.lock_iv_title_menu_width),
									(int) getResources()
											.getDimension(
													R.dimen.lock_iv_title_menu_height)));
			view_map.put(_id, menu_img);
		}
	}

	/**
	 * Follows the same replace-then-insert-at-0 rule as the resource overload. Here the icon is
	 * WRAP_CONTENT wide, fills the height and is padded horizontally by screen width, and the
	 * listener hook is not called.
	 */
	public void addMenuView(int _id, Bitmap drawable,
			View.OnClickListener listener) {
		if (view_map == null) {
			view_map = new HashMap<Integer, View>();
		}

		if (view_map.containsKey(_id)) {
			View view = view_map.get(_id);
			menu_view.removeView(view);
			view_map.remove(_id);
		}

		ImageView menu_img = new ImageView(context);
		if (menu_img != null) {
			menu_img.setImageBitmap(drawable);
			menu_img.setOnClickListener(listener);
			DisplayMetrics displayMetrics = new DisplayMetrics();
			this.context.getWindowManager().getDefaultDisplay()
					.getMetrics(displayMetrics);
			// Padding is chosen by display width in raw pixels: up to 240 gives 5, up to 320 gives
			// 8, up to 640 gives 12, and wider gives 20. For example, a 480-pixel-wide screen gets
			// 12 pixels on each side.
			if (displayMetrics.widthPixels <= 240)
				menu_img.setPadding(5, 0, 5, 0);
			else {
				if (displayMetrics.widthPixels <= 320)
					menu_img.setPadding(8, 0, 8, 0);
				else if (displayMetrics.widthPixels <= 480)
					menu_img.setPadding(12, 0, 12, 0);
				else if (displayMetrics.widthPixels <= 550)
					menu_img.setPadding(12, 0, 12, 0);
				else if (displayMetrics.widthPixels <= 640)
					menu_img.setPadding(12, 0, 12, 0);
				else
					menu_img.setPadding(20, 0, 20, 0);
			}
			// 自适应图片大小
			menu_view.addView(menu_img, 0, new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT));
			view_map.put(_id, menu_img);
		}
	}

	public void addMenuView(int _id, int resId, View view,
			View.OnClickListener listener) {

	}

	/**
	 * Does nothing before any icon is added or for an unknown ID; an entry mapped to null is still
	 * dropped from the map.
	 */
	public void removeMenuView(int id) {
		if (view_map != null && view_map.containsKey(id)) {
			View view = view_map.get(id);
			if (view != null) {
				menu_view.removeView(view);
			}
			view_map.remove(id);
		}
	}

	/**
	 * Unknown IDs, or no icons yet, make this a no-op.
	 */
	public void setMenuViewStatue(int id, int visibility) {
		if (view_map != null && view_map.containsKey(id)) {
			View menuview = view_map.get(id);
			menuview.setVisibility(visibility);
		}
	}

	/**
	 * Returns null both for an unknown ID and before any icon has been added.
	 */
	public View getMenuView(int id) {
		if (view_map != null && view_map.containsKey(id)) {
			return view_map.get(id);
		}
		return null;
	}

	/**
	 * Hides or shows the whole icon strip, whereas setMenuViewVisibility acts on text_checkbox_ll.
	 */
	public void setMenuVisibility(int visibility) {
		menu_view.setVisibility(visibility);
	}

	public void setMenuViewVisibility(int visibility) {
		text_checkbox_ll.setVisibility(visibility);
	}

	/**
	 * Replaces the image content of an ImageView entry, not the view background. A non-positive
	 * resource ID, no map yet, an unknown ID or a non-ImageView entry makes this a no-op.
	 */
	public void setMenuBackground(int id, int resId) {
		if (resId <= 0) {
			return;
		}

		if (view_map == null) {
			return;
		}

		View view = view_map.get(id);
		if (view != null && view instanceof ImageView) {
			((ImageView) view).setImageResource(resId);
		}
	}

	/**
	 * Same lookup rules as the resource overload; a null drawable is ignored.
	 */
	public void setMenuBackground(int id, Drawable drawable) {
		if (drawable == null) {
			return;
		}

		if (view_map == null) {
			return;
		}

		View view = view_map.get(id);
		if (view != null && view instanceof ImageView) {
			((ImageView) view).setImageDrawable(drawable);
		}
	}

	/**
	 * Same lookup rules; a null bitmap is ignored.
	 */
	public void setMenuBackground(int id, Bitmap bitmap) {
		if (bitmap == null) {
			return;
		}

		if (view_map == null) {
			return;
		}

		View view = view_map.get(id);
		if (view != null && view instanceof ImageView) {
			((ImageView) view).setImageBitmap(bitmap);
		}
	}

	/**
	 * Buttons are appended at the end of menu_view and are not recorded in view_map, so none of
	 * the ID-based methods can find or remove them.
	 */
	public void addMenuButton(String text,
			View.OnClickListener listener) {
		Button button = new Button(context);
		button.setText(text);
		button.setOnClickListener(listener);
		menu_view.addView(button, new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT));
	}

	public void setSecondTitleVisibility(int visibility) {
		second_title_view.setVisibility(visibility);
	}

	public void setSecondText1(int resId) {
		if (resId > 0)
			second_title_text1.setText(resId);
	}

	public void setSecondText1(String text) {
		if (text != null)
			second_title_text1.setText(text);
	}

	public void setSecondText2Visibility(int visibility) {
		second_title_text2.setText(visibility);
	}

	public void setSecondText2(int resId) {
		if (resId > 0)
			second_title_text2.setText(resId);
	}

	public void setSecondText2(String text) {
		if (text != null)
			second_title_text2.setText(text);
	}

	/**
	 * Hands the icon and its ID to the listener, which decides how the gray look is drawn; an ID
	 * never added passes a null view.
	 */
	public void setImgBtnGray(int id) {
		imageResourceListener.setImageBtnGray((ImageView) view_map.get(id), id);
	}

	public void setImgBtnNormal(int id) {
		imageResourceListener.setImageBtnNormal((ImageView) view_map.get(id), id);
	}

	/**
	 * Set by the owner after construction; the constructor's back listener reads it only when a
	 * tap happens.
	 */
	private MenuImageResourceListener imageResourceListener;

	public void setMenuImageResourceListener(
			MenuImageResourceListener imageResourceListener) {
		this.imageResourceListener = imageResourceListener;
	}

	/**
	 * Callbacks through which the owner of the bar styles menu icons and handles back taps.
	 */
	public interface MenuImageResourceListener {

		public void setMenuImageResource(ImageView menu_img, int id);

		public void goBackPreviousPage(boolean isCanBack);

		public void setImageBtnGray(ImageView imageView, int id);

		public void setImageBtnNormal(ImageView imageView, int id);
	}
}
