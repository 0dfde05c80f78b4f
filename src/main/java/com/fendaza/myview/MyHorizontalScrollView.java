package com.fendaza.myview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * Horizontal strip of pictures from a HorizontalScrollViewAdapter (the DIY samples). The
 * left-most visible picture is the current one: the change listener hears it at start and
 * whenever scrolling brings another one there; a tap on a picture goes to the click listener.
 * Before either listener is called every picture's background is cleared, so the listener only
 * marks the new one. In the layout file the view holds one LinearLayout, which takes the items.
 */
public class MyHorizontalScrollView extends HorizontalScrollView {

	public interface CurrentImageChangeListener {
		void onCurrentImgChanged(int position, View viewIndicator);
	}

	public interface OnItemClickListener {
		void onClick(View view, int position);
	}

	private LinearLayout mContainer;
	private CurrentImageChangeListener mListener;
	private OnItemClickListener mOnClickListener;
	private int mCurrentIndex = -1;

	public MyHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCurrentImageChangeListener(CurrentImageChangeListener listener) {
		mListener = listener;
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		mOnClickListener = listener;
	}

	public void initDatas(HorizontalScrollViewAdapter adapter) {
		mContainer = (LinearLayout) getChildAt(0);
		mContainer.removeAllViews();
		for (int i = 0; i < adapter.getCount(); i++) {
			final int position = i;
			View view = adapter.getView(i, null, mContainer);
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					clearBackgrounds();
					if (mOnClickListener != null) {
						mOnClickListener.onClick(v, position);
					}
				}
			});
			mContainer.addView(view);
		}
		mCurrentIndex = -1;
		changeCurrent(0);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (mContainer == null) {
			return;
		}
		for (int i = 0; i < mContainer.getChildCount(); i++) {
			if (mContainer.getChildAt(i).getRight() > l) {
				changeCurrent(i);
				break;
			}
		}
	}

	private void changeCurrent(int index) {
		if (index == mCurrentIndex || index >= mContainer.getChildCount()) {
			return;
		}
		mCurrentIndex = index;
		clearBackgrounds();
		if (mListener != null) {
			mListener.onCurrentImgChanged(index, mContainer.getChildAt(index));
		}
	}

	private void clearBackgrounds() {
		for (int i = 0; i < mContainer.getChildCount(); i++) {
			mContainer.getChildAt(i).setBackgroundColor(Color.TRANSPARENT);
		}
	}
}
