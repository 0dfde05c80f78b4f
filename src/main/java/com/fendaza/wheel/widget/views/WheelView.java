package com.fendaza.wheel.widget.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.fendaza.wheel.widget.adapters.WheelViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical wheel: shows visibleItems items of its adapter with the current one in the middle.
 * Dragging moves the items; the item that comes to the middle becomes current (changing
 * listeners hear each step), and on release the wheel settles on it (scrolling listeners hear
 * the start and the end of a drag).
 */
public class WheelView extends ViewGroup {

	private static final int DEF_VISIBLE_ITEMS = 5;

	private int visibleItems = DEF_VISIBLE_ITEMS;
	private int currentItem = 0;
	private WheelViewAdapter viewAdapter;
	/** Every item, with visibleItems / 2 empty items above and below so the ends can sit in the middle. */
	private LinearLayout itemsLayout;
	/** Pixels the items are dragged away from the current item's resting place. */
	private int scrollingOffset = 0;
	private boolean isScrollingPerformed = false;
	private float lastTouchedY;

	private List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		itemsLayout = new LinearLayout(context);
		itemsLayout.setOrientation(LinearLayout.VERTICAL);
		addView(itemsLayout);
	}

	public void setVisibleItems(int count) {
		visibleItems = count;
		buildItems();
	}

	public void setViewAdapter(WheelViewAdapter viewAdapter) {
		this.viewAdapter = viewAdapter;
		currentItem = 0;
		scrollingOffset = 0;
		buildItems();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/**
	 * Moves the wheel to the item at index; changing listeners hear it when the item changes.
	 * An index outside the adapter's items is ignored.
	 */
	public void setCurrentItem(int index) {
		if (viewAdapter == null || index < 0 || index >= viewAdapter.getItemsCount()) {
			return;
		}
		scrollingOffset = 0;
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			notifyChangingListeners(old, currentItem);
		}
		updateItemsPosition();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	private void notifyChangingListeners(int oldValue, int newValue) {
		for (OnWheelChangedListener listener : changingListeners) {
			listener.onChanged(this, oldValue, newValue);
		}
	}

	private void buildItems() {
		itemsLayout.removeAllViews();
		if (viewAdapter != null) {
			for (int i = 0; i < visibleItems / 2; i++) {
				itemsLayout.addView(viewAdapter.getEmptyItem(null, itemsLayout));
			}
			for (int i = 0; i < viewAdapter.getItemsCount(); i++) {
				itemsLayout.addView(viewAdapter.getItem(i, null, itemsLayout));
			}
			for (int i = 0; i < visibleItems / 2; i++) {
				itemsLayout.addView(viewAdapter.getEmptyItem(null, itemsLayout));
			}
		}
		requestLayout();
	}

	private int getItemHeight() {
		if (itemsLayout.getChildCount() == 0) {
			return 0;
		}
		return itemsLayout.getChildAt(0).getMeasuredHeight();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int childWidthSpec = widthMeasureSpec;
		if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
			childWidthSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec),
					MeasureSpec.AT_MOST);
		}
		itemsLayout.measure(childWidthSpec, unspecified);
		int width = resolveSize(itemsLayout.getMeasuredWidth(), widthMeasureSpec);
		int height = resolveSize(getItemHeight() * visibleItems, heightMeasureSpec);
		// Measured again at the wheel's width so the items fill it.
		itemsLayout.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), unspecified);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int itemHeight = getItemHeight();
		// With no offset, item 0 sits in the middle of the wheel.
		int top = (b - t - itemHeight) / 2 - (visibleItems / 2) * itemHeight;
		itemsLayout.layout(0, top, r - l, top + itemsLayout.getMeasuredHeight());
		updateItemsPosition();
	}

	private void updateItemsPosition() {
		itemsLayout.setTranslationY(scrollingOffset - currentItem * getItemHeight());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (viewAdapter == null) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastTouchedY = event.getY();
			// The wheel keeps vertical drags from a scrolling parent.
			getParent().requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_MOVE:
			if (!isScrollingPerformed) {
				isScrollingPerformed = true;
				for (OnWheelScrollListener listener : scrollingListeners) {
					listener.onScrollingStarted(this);
				}
			}
			int delta = (int) (event.getY() - lastTouchedY);
			lastTouchedY += delta;
			doScroll(delta);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			scrollingOffset = 0;
			updateItemsPosition();
			if (isScrollingPerformed) {
				isScrollingPerformed = false;
				for (OnWheelScrollListener listener : scrollingListeners) {
					listener.onScrollingFinished(this);
				}
			}
			break;
		}
		return true;
	}

	/**
	 * Drags the items by delta pixels (down shows earlier items). The item nearest the middle
	 * becomes current; the wheel does not move past its first or last item.
	 */
	private void doScroll(int delta) {
		int itemHeight = getItemHeight();
		int count = viewAdapter.getItemsCount();
		if (itemHeight == 0 || count == 0) {
			return;
		}
		scrollingOffset += delta;
		int pos = currentItem - Math.round((float) scrollingOffset / itemHeight);
		pos = Math.max(0, Math.min(pos, count - 1));
		scrollingOffset -= (currentItem - pos) * itemHeight;
		if ((pos == 0 && scrollingOffset > 0) || (pos == count - 1 && scrollingOffset < 0)) {
			scrollingOffset = 0;
		}
		if (pos != currentItem) {
			int old = currentItem;
			currentItem = pos;
			notifyChangingListeners(old, currentItem);
		}
		updateItemsPosition();
	}
}
