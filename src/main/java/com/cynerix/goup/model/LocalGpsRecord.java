/*
 * Summary row of one stored GPS workout: file number, device, user, the day split into year, month
 * and day, start and end times, distance, max and average heart rate and speed, calories and time
 * in zone.
 */
package com.cynerix.goup.model;

import java.util.Date;

public class LocalGpsRecord {
    public int fileNo;
    public String deviceID;
    /**
     * The day is held apart from startTime, and the constructor never checks that the two agree.
     */
    public int year;
    public int month;
    public int day;
    public Date startTime;
    public Date endTime;
    public int userID;
    public double distance;
    public int maxHr;
    public int avgHr;
    public double maxSpeed;
    public double avgSpeed;
    public int calBurned;
    public long inZoneTime;

    public LocalGpsRecord(int fileNo, String deviceID, int year, int month, int day, Date startTime, Date endTime,
            int userID, double distance, int maxHr, int avgHr, double maxSpeed, double avgSpeed, int calBurned,
            long inZoneTime) {
        this.fileNo = fileNo;
        this.deviceID = deviceID;
        this.year = year;
        this.month = month;
        this.day = day;
        this.startTime = startTime;
        this.endTime = endTime;
        this.userID = userID;
        this.distance = distance;
        this.maxHr = maxHr;
        this.avgHr = avgHr;
        this.maxSpeed = maxSpeed;
        this.avgSpeed = avgSpeed;
        this.calBurned = calBurned;
        this.inZoneTime = inZoneTime;
    }
}
