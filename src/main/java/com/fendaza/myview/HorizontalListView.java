/*
 * Places adapter items left to right in one row and scrolls them by shifting every child by one
 * shared offset. A data change, from the observer or from setAdapter, only sets mDataChanged and
 * requests layout. The next onMeasure then rebuilds every child from the adapter, and onLayout
 * clamps the offset and positions the children. Scroll gestures change mOffsetX and request layout
 * again. Taps and long presses find the child under the finger and report its index.
 */
package com.fendaza.myview;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * A row of adapter items that scrolls sideways (the album strips of the profile screens). All
 * items are made at once; a tap on an item calls the item click listener, a long press the item
 * long click listener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
	private ListAdapter mAdapter;
	/**
	 * Starts true so that the first measure builds the children.
	 */
	private boolean mDataChanged = true;
	/** How far the row is scrolled to the left, in pixels. */
	private int mOffsetX = 0;
	/**
	 * The largest allowed offset: total child width minus the view's width, or 0 when everything
	 * fits. It is recomputed in each onLayout.
	 */
	private int mMaxOffsetX = 0;
	private GestureDetector mGesture;

	/**
	 * Both callbacks only mark the data as stale. The children are rebuilt in the next onMeasure,
	 * not here.
	 */
	private DataSetObserver mDataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			mDataChanged = true;
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			mDataChanged = true;
			requestLayout();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mGesture = new GestureDetector(context, mOnGesture);
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// Unregistering from the old adapter keeps its later changes from rebuilding this row.
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mDataObserver);
		}
		// A new adapter always starts scrolled to the left edge.
		mOffsetX = 0;
		mDataChanged = true;
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

	/** Makes one child per adapter item when the data changed. */
	private void fillChildren() {
		// Returning early keeps the existing children through layouts caused only by scrolling.
		if (!mDataChanged) {
			return;
		}
		mDataChanged = false;
		removeAllViewsInLayout();
		if (mAdapter == null) {
			return;
		}
		for (int i = 0; i < mAdapter.getCount(); i++) {
			// No view is passed in for reuse, so every rebuild creates fresh children.
			View child = mAdapter.getView(i, null, this);
			ViewGroup.LayoutParams params = child.getLayoutParams();
			// A child without params gets wrap-content width and full height.
			if (params == null) {
				params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.MATCH_PARENT);
			}
			addViewInLayout(child, -1, params, true);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		fillChildren();
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		// A child may be at most as tall as this view's given height, or any height when the
		// parent sets no limit.
		int childHeightSpec = heightMode == MeasureSpec.UNSPECIFIED
				? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
				: MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.AT_MOST);
		int maxHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			ViewGroup.LayoutParams params = child.getLayoutParams();
			// Only a positive pixel width is exact. match_parent and wrap_content are negative
			// constants, so both measure unlimited and each child takes its natural width.
			int childWidthSpec = params.width > 0
					? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			child.measure(childWidthSpec, params.height > 0
					? MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY) : childHeightSpec);
			maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
		}
		// Without an exact height the row is as tall as its tallest child. The width simply
		// follows the parent's spec.
		int height = heightMode == MeasureSpec.EXACTLY ? heightSize : maxHeight;
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		int totalWidth = 0;
		for (int i = 0; i < getChildCount(); i++) {
			totalWidth += getChildAt(i).getMeasuredWidth();
		}
		// Example: three children of 120 px in a 300 px view give 360 - 300 = 60, so the row
		// scrolls at most 60 px; with 250 px of children the result is 0.
		mMaxOffsetX = Math.max(0, totalWidth - (right - left));
		// Keeps the offset valid after the children or the view get narrower.
		mOffsetX = Math.min(mOffsetX, mMaxOffsetX);
		int childLeft = -mOffsetX;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(childLeft, 0, childLeft + child.getMeasuredWidth(), child.getMeasuredHeight());
			childLeft += child.getMeasuredWidth();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mGesture.onTouchEvent(event);
	}

	/** Index of the child under the point, or -1. */
	private int childAt(float x, float y) {
		Rect rect = new Rect();
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).getHitRect(rect);
			// Hit rects and event points share this view's coordinates, and the rects already
			// include the scroll shift applied in onLayout.
			if (rect.contains((int) x, (int) y)) {
				return i;
			}
		}
		return -1;
	}

	private GestureDetector.SimpleOnGestureListener mOnGesture = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// Stops a parent from intercepting once sideways scrolling has begun.
			getParent().requestDisallowInterceptTouchEvent(true);
			// distanceX is positive when the finger moves left. The sum is clamped to
			// 0..mMaxOffsetX, so an offset of 50 plus 30 with a max of 60 gives 60.
			mOffsetX = Math.max(0, Math.min(mMaxOffsetX, mOffsetX + (int) distanceX));
			requestLayout();
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			int i = childAt(e.getX(), e.getY());
			if (i >= 0) {
				// performItemClick calls the item click listener when one is set.
				performItemClick(getChildAt(i), i, mAdapter.getItemId(i));
			}
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			int i = childAt(e.getX(), e.getY());
			OnItemLongClickListener listener = getOnItemLongClickListener();
			if (i >= 0 && listener != null) {
				listener.onItemLongClick(HorizontalListView.this, getChildAt(i), i, mAdapter.getItemId(i));
			}
		}
	};

}
