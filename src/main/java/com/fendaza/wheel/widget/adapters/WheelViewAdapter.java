package com.fendaza.wheel.widget.adapters;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * 滚轮视图适配器接口
 */
public interface WheelViewAdapter {

	/**
	 * 获取项目的数量
	 * 
	 * @return 项目的计数
	 */
	public int getItemsCount();

	/**
	 * 获取项目的视图
	 * 
	 * @param index
	 *            项的索引
	 * @param cachedView
	 *            如果有可重复使用的视图，则可以回收的视图及缓存视图
	 * @param parent
	 *            父母
	 * @return 项目视图
	 */
	public View getItem(int index, View cachedView, ViewGroup parent);

	/**
	 * 获取空项目的视图
	 * 
	 * @param cachedView
	 *            如果有可回收的视图，那么回收的视图也可以被缓存
	 * @param parent
	 *            父母
	 * @return 空项目的视图
	 */
	public View getEmptyItem(View cachedView, ViewGroup parent);

	/**
	 * 注册观察者
	 * 
	 * @param observer
	 *            更改/无效的注册观察器
	 */
	public void registerDataSetObserver(DataSetObserver observer);

	/**
	 * 取消注册观察者
	 * 
	 * @param observer
	 *            未注册的观察器
	 */
	public void unregisterDataSetObserver(DataSetObserver observer);

}
