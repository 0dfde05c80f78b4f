/*
 * Stores one day's summary for a user and device: step total, distance, calories, average steps
 * and sleep figures, saved as a local LitePal row through DataSupport. Accessors come first and
 * the backing fields are declared afterwards, which makes no difference to Java or to LitePal's
 * field-to-column mapping.
 */
package com.fendaza.model;

import org.litepal.crud.DataSupport;

public class Daydata extends DataSupport {

    public long getFfuser_id() {
        return ffuser_id;
    }

    public void setFfuser_id(long ffuser_id) {
        this.ffuser_id = ffuser_id;
    }

    /**
     * User key paired with devices_mac to tell apart rows from different users and devices.
     */
    private long ffuser_id;
    //此id为本地数据库的id号，非服务器上的id
    private long id;
    //存储设备的mac地址
    private String devices_mac;



    public String getDevices_mac() {
        return devices_mac;
    }

    public void setDevices_mac(String devices_mac) {
        this.devices_mac = devices_mac;
    }

    public long getDaydate() {
        return daydate;
    }

    public void setDaydate(long daydate) {
        this.daydate = daydate;
    }

    public int getDaysteps() {
        return daysteps;
    }

    public void setDaysteps(int daysteps) {
        this.daysteps = daysteps;
    }

    public double getDaydistance() {
        return daydistance;
    }

    public void setDaydistance(double daydistance) {
        this.daydistance = daydistance;
    }

    public double getCalorie() {
        return calorie;
    }

    public void setCalorie(double calorie) {
        this.calorie = calorie;
    }

    /**
     * Saved as supplied; it is not worked out from daysteps in this class.
     */
    public int getAveragesteps() {
        return averagesteps;
    }

    public void setAveragesteps(int averagesteps) {
        this.averagesteps = averagesteps;
    }

    /**
     * Sleep is kept as a String, not a number, so any caller doing arithmetic must parse it first.
     */
    public String getDaysleep() {
        return daysleep;
    }

    public void setDaysleep(String daysleep) {
        this.daysleep = daysleep;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    //日期
    private long daydate;
    //总步数
    private int daysteps;
    //总里程
    private double daydistance;
    //总卡路里消耗
    private double calorie;
    //平均步数
    private int averagesteps;
    //总睡眠,浅睡,深睡
    private String daysleep;
    private String daylightsleep;
    private String daydeepsleep;

}
