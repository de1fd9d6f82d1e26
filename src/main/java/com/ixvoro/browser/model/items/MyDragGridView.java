package com.ixvoro.browser.model.items;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;

/**
 * Site grid whose tiles are reordered by long-press and drag. A long press puts the adapter in edit
 * state and lifts the tile; the lifted copy follows the finger and the list item is moved through
 * GridAdapter.exchange whenever the finger enters another tile.
 */
public class MyDragGridView extends GridView implements AdapterView.OnItemLongClickListener {
	private GridNavigateWebPage.GridAdapter mAdapter;
	private int mDragPosition = INVALID_POSITION;
	private Bitmap mDragBitmap;
	private final Paint mDragPaint = new Paint();
	private float mLastX, mLastY;
	private float mOffsetX, mOffsetY;

	public MyDragGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDragPaint.setAlpha(200);
		setOnItemLongClickListener(this);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		if (adapter instanceof GridNavigateWebPage.GridAdapter) {
			mAdapter = (GridNavigateWebPage.GridAdapter) adapter;
			// The adapter sizes its tiles for this many columns.
			setNumColumns(mAdapter.rows);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// The trailing null entry is the "add site" tile, which is never dragged.
		if (mAdapter == null || mAdapter.getItem(position) == null) {
			return false;
		}
		mDragBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(mDragBitmap));
		mOffsetX = mLastX - view.getLeft();
		mOffsetY = mLastY - view.getTop();
		mDragPosition = position;
		getParent().requestDisallowInterceptTouchEvent(true);
		// Hides the lifted tile in place until it is dropped.
		mAdapter.setShowDropItem(false);
		mAdapter.exchange(position, position);
		if (mAdapter.getIsEditState()) {
			mAdapter.notifyDataSetChanged();
		} else {
			mAdapter.becomeEditState();
		}
		invalidate();
		return true;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		mLastX = ev.getX();
		mLastY = ev.getY();
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mDragPosition == INVALID_POSITION) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			int dropPosition = pointToPosition((int) ev.getX(), (int) ev.getY());
			if (dropPosition != INVALID_POSITION && dropPosition != mDragPosition
					&& dropPosition < mAdapter.getCount()) {
				mAdapter.exchange(mDragPosition, dropPosition);
				mDragPosition = dropPosition;
				mAdapter.notifyDataSetChanged();
			}
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			stop();
			break;
		}
		return true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mDragBitmap != null) {
			canvas.drawBitmap(mDragBitmap, mLastX - mOffsetX, mLastY - mOffsetY, mDragPaint);
		}
	}

	/**
	 * Ends any drag in progress and drops the tile where it is.
	 */
	public void stop() {
		if (mDragPosition == INVALID_POSITION) {
			return;
		}
		mDragPosition = INVALID_POSITION;
		if (mDragBitmap != null) {
			mDragBitmap.recycle();
			mDragBitmap = null;
		}
		mAdapter.setShowDropItem(true);
		mAdapter.notifyDataSetChanged();
		invalidate();
	}
}
