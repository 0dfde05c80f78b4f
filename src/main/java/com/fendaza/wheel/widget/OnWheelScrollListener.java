package com.fendaza.wheel.widget;

import com.fendaza.wheel.widget.views.WheelView;

/**
 * Paired callbacks for when a wheel begins and ends a scroll.
 */
public interface OnWheelScrollListener {
	/**
	 * 滚动开始时调用
	 * 
	 * @param wheel
	 *            滚轮视图
	 */
	public void onScrollingStarted(WheelView wheel);

	/**
	 * 在滚动结束后调用
	 * 
	 * @param wheel
	 *            滚轮视图
	 */
	public void onScrollingFinished(WheelView wheel);
}
