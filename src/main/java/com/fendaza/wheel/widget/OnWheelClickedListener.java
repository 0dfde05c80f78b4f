package com.fendaza.wheel.widget;

import com.fendaza.wheel.widget.views.WheelView;

/**
 * 滚轮点击监听器.
 */
public interface OnWheelClickedListener {
    /**
     * 项目点击时被调用.
     * 
     * @param wheel
     *            滚轮视图
     * @param itemIndex
     *            点击的项目
     */
    public void onItemClicked(WheelView wheel, int itemIndex);
}
