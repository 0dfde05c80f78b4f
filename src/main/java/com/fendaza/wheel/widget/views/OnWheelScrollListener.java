package com.fendaza.wheel.widget.views;

/**
 * Scroll start and finish callbacks, typed for views.WheelView rather than the widget class.
 */
public interface OnWheelScrollListener {
    /**
     * 滚动正在开始
     * 
     * @param wheel
     *            滚轮视图
     */
    public void onScrollingStarted(WheelView wheel);

    /**
     * 滚动完成
     * 
     * @param wheel
     *            滚轮视图
     */
    public void onScrollingFinished(WheelView wheel);
}
