package com.fendaza.wheel.widget.views;

/**
 * 滚轮适配器
 */
public interface WheelAdapter {

    /**
     * 获取项目数
     * 
     * @return 轮询项目的数量
     */
    public int getItemsCount();

    /**
     * 按索引获取轮询项目
     * 
     * @param index
     *            项目编号从0到getItemsCount() - 1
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
