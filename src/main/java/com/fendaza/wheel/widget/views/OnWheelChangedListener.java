package com.fendaza.wheel.widget.views;

/**
 * Same change contract as the widget package listener, but it takes views.WheelView.
 */
public interface OnWheelChangedListener {
    /**
     * 当前项更改时调用回调方法
     * 
     * @param wheel
     *            其状态已更改的车轮视图
     * @param oldValue
     *            当前项的旧值
     * @param newValue
     *            当前项的新值
     */
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
