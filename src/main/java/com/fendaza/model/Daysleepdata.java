/*
 * Stores one sleep record per device mac, with start and end times, the date it belongs to, and
 * total and deep sleep lengths, as a LitePal row. Two accessor pairs share the single wholesleep
 * field, so either name reads and writes the same value.
 */
package com.fendaza.model;

import org.litepal.crud.DataSupport;

public class Daysleepdata extends DataSupport {
    public long getSleepStartTime() {
        return sleepStartTime;
    }

    public void setSleepStartTime(long sleepStartTime) {
        this.sleepStartTime = sleepStartTime;
    }

    public long getSleepEndTime() {
        return sleepEndTime;
    }

    public void setSleepEndTime(long sleepEndTime) {
        this.sleepEndTime = sleepEndTime;
    }

    private String mac;
    /**
     * Nothing here checks that the end time falls after the start time.
     */
    private long sleepStartTime;
    private long sleepEndTime;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public long getSleepDataDate() {
        return sleepDataDate;
    }

    public void setSleepDataDate(long sleepDataDate) {
        this.sleepDataDate = sleepDataDate;
    }

    public double getWholesleep() {
        return wholesleep;
    }

    public void setWholesleep(double wholesleep) {
        this.wholesleep = wholesleep;
    }

    /**
     * Reads the same wholesleep field as getWholesleep, so the two getters always return equal
     * values.
     */
    public double getDaywholesleep() {
        return wholesleep;
    }

    public void setDaywholesleep(double wholesleep) {
        this.wholesleep = wholesleep;
    }

    public double getDaydeepsleep() {
        return daydeepsleep;
    }

    public void setDaydeepsleep(double daydeepsleep) {
        this.daydeepsleep = daydeepsleep;
    }

    /**
     * An int id, whereas the other models here use long.
     */
    private int id;
    private long sleepDataDate;
    //睡眠长度
    private double wholesleep;
    private double daydeepsleep;

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }
}
