package com.fendaza.wheel.widget;

import com.fendaza.wheel.widget.views.WheelView;

/**
 * Receives the previous and new index of a wheel's current item each time it changes.
 */
public interface OnWheelChangedListener {
    /**
     * Callback method to be invoked when current item changed
     * 
     * @param wheel
     *            the wheel view whose state has changed
     * @param oldValue
     *            the old value of current item
     * @param newValue
     *            the new value of current item
     */
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
