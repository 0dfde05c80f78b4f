package com.fendaza.wheel.widget;

/**
 * Wheel adapter.
 */
public interface WheelAdapter {

	/**
	 * Gets items count
	 * 
	 * @return the count of wheel items
	 */
	public int getItemsCount();

	/**
	 * Gets a wheel item by index.
	 * 
	 * @param index
	 *            项目从0到getItemsCount（）-1
	 * @return 格式化的项目文本
	 */
	public String getItem(int index);

	/**
	 * 获取项目的最大长度
	 * 
	 * @return 最大长度
	 */
	public int getMaximumLength();
}
