/*
 * Holds one day's activity totals for one user and device, with walking and running figures kept
 * beside the full-day step, mileage and calorie totals. Extending LitePal's DataSupport makes each
 * instance a row in a local table, with save, update and query calls inherited from the
 * superclass. LitePal maps each field to a column by its name, so renaming a field changes the
 * stored schema. The class only stores values: it never checks that the walk and run parts add up
 * to the full-day figures, so callers must fill them consistently.
 */
package com.fendaza.model;

import org.litepal.crud.DataSupport;

/**
 * 日的运动数据
 *
 */
public class DaySportsData extends DataSupport {

    //id
    //此id为本地数据库的id号，非服务器上的id
    private long id;
    //用户Id
    private long ffuser_id;
    //存储设备的mac地址
    private String devices_mac;

    //日期
    private long daydate;
    //总里程
    private double fullday_mileage;
    //总步数
    private int fullday_steps;
    //总卡路里消耗
    private double day_consumption;

    //走路步数
    private int walkSteps;
    //走路里程
    private double walk_mileage;
    //走路卡路里消耗
    private double walk_consumption;

    //跑步里程
    private double run_mileage;
    /**
     * Running step count; unlike the snake_case fields around it, it is camelCase, and LitePal
     * takes that name as the column name.
     */
    private int runSteps;

    //跑步卡路里消耗
    private double run_consumption;


    /**
     * Activity durations are held as whole ints; their unit is whatever the caller that fills them
     * uses, since nothing here converts them.
     */
    private int run_time;
    private int walk_time;

    /**
     * Stored as given rather than computed, so it goes stale if step fields change later unless
     * the caller sets it again.
     */
    private int weekStepsAvg;

    /**
     * A second long timestamp separate from daydate; nothing in this class links or compares the
     * two.
     */
    private long summary_date;

    /**
     * Text form of the day, kept in its own column; nothing here derives it from daydate, so the
     * two agree only if callers set both.
     */
    private String daydate_str;

    public int getWalkSteps() {
        return walkSteps;
    }

    public void setWalkSteps(int walkSteps) {
        this.walkSteps = walkSteps;
    }

    public int getRunSteps() {
        return runSteps;
    }

    public void setRunSteps(int runSteps) {
        this.runSteps = runSteps;
    }

    public int getWeekStepsAvg() {
        return weekStepsAvg;
    }

    public void setWeekStepsAvg(int weekStepsAvg) {
        this.weekStepsAvg = weekStepsAvg;
    }

    public long getSummary_date() {
        return summary_date;
    }

    public void setSummary_date(long summary_date) {
        this.summary_date = summary_date;
    }

    public String getDaydate_str() {
        return daydate_str;
    }

    public void setDaydate_str(String daydate_str) {
        this.daydate_str = daydate_str;
    }

    public int getWalk_time() {
        return walk_time;
    }

    public void setWalk_time(int walk_time) {
        this.walk_time = walk_time;
    }

    public int getRun_time() {
        return run_time;
    }

    public void setRun_time(int run_time) {
        this.run_time = run_time;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getFfuser_id() {
        return ffuser_id;
    }

    public void setFfuser_id(long ffuser_id) {
        this.ffuser_id = ffuser_id;
    }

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

    public double getFullday_mileage() {
        return fullday_mileage;
    }

    public void setFullday_mileage(double fullday_mileage) {
        this.fullday_mileage = fullday_mileage;
    }

    public int getFullday_steps() {
        return fullday_steps;
    }

    public void setFullday_steps(int fullday_steps) {
        this.fullday_steps = fullday_steps;
    }

    public double getDay_consumption() {
        return day_consumption;
    }

    public void setDay_consumption(double day_consumption) {
        this.day_consumption = day_consumption;
    }

    public double getWalk_mileage() {
        return walk_mileage;
    }

    public void setWalk_mileage(double walk_mileage) {
        this.walk_mileage = walk_mileage;
    }

    public double getWalk_consumption() {
        return walk_consumption;
    }

    public void setWalk_consumption(double walk_consumption) {
        this.walk_consumption = walk_consumption;
    }

    public double getRun_mileage() {
        return run_mileage;
    }

    public void setRun_mileage(double run_mileage) {
        this.run_mileage = run_mileage;
    }

    public double getRun_consumption() {
        return run_consumption;
    }

    public void setRun_consumption(double run_consumption) {
        this.run_consumption = run_consumption;
    }
}
