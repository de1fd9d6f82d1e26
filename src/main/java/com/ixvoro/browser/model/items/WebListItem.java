package com.ixvoro.browser.model.items;

import android.graphics.Bitmap;

/**
 * Thumbnail and title of one open page in the tab gallery.
 */
public class WebListItem {
	private Bitmap mIcon;
	private String mTitle;
	private int mIndex;

	public WebListItem(Bitmap icon, String title, int index) {
		mIcon = icon;
		mTitle = title;
		mIndex = index;
	}

	public Bitmap getIcon() {
		return mIcon;
	}

	public void setIcon(Bitmap icon) {
		mIcon = icon;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}
}
