package com.ixvoro.browser.model.adapters;

import android.content.Context;
import android.database.Cursor;
import android.widget.SimpleCursorAdapter;

/**
 * URL bar suggestion rows, fed with the cursors of BookmarksProviderWrapper.getUrlSuggestions.
 */
public class UrlSuggestionCursorAdapter extends SimpleCursorAdapter {

	public UrlSuggestionCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to, 0);
	}
}
