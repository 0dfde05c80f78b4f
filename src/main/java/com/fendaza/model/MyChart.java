package com.fendaza.model;

//用于配置一周或者一个月的运动统计条形图的数据格式
public class MyChart {

    //运动步数
    public int y;

    //平均值
    public int y2;

    //在x轴显示的文字
    public String x;
}
