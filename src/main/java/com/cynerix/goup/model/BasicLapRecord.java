/*
 * Decodes one lap summary from two raw byte blocks into dates, durations, distance, speeds, heart
 * rates, calories and a file name, or holds the same fields passed in directly. The byte
 * constructor reads fixed offsets in each block, joins multi-byte values high byte first and
 * scales them. It then clears distance and speeds when the stored device info says the device has
 * no speed. The basic block must reach index 34 and the last-lap block index 26, or an index
 * exception is thrown.
 */
package com.cynerix.goup.model;

import com.cynerix.goup.manager.DeviceInfoManager;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

public class BasicLapRecord {
    public static final String TAG = "BasicLapRecord";
    public boolean downloaded = false;
    /**
     * Stays -1 for records built from bytes; only the full-field constructor sets it.
     */
    private int userID = -1;
    private String deviceID;
    private int fileNo;
    private Date startDateTime;
    private Date endDateTime;
    private int calBurned;
    private long inZoneTime;
    private long exerciseTime;
    private int distanceInM;
    private String fileName;
    public int trackPoint = 0;

    public double avgSpeed;
    public double maxSpeed;
    public int avgHr;
    public int maxHr;

    private int recordID;

    public BasicLapRecord() {

    }

    /**
     * Rebuilds a record from stored values with no conversion; fileNo here is what getFileID
     * returns.
     */
    public BasicLapRecord(int recordID, int fileNo, Date startDate, Date endTime, long exerciseTime, long inZoneTime,
                          int calBurned, int distanceInM, double avgSpeed, double maxSpeed, int avgHr,
                          int maxHr, String deviceId, int userID, boolean downloaded, String fileName) {
        this.recordID = recordID;
        this.fileNo = fileNo;
        this.startDateTime = startDate;
        this.endDateTime = endTime;
        this.exerciseTime = exerciseTime;
        this.inZoneTime = inZoneTime;
        this.calBurned = calBurned;
        this.distanceInM = distanceInM;
        this.avgSpeed = avgSpeed;
        this.maxSpeed = maxSpeed;
        this.avgHr = avgHr;
        this.maxHr = maxHr;
        this.deviceID = deviceId;
        this.userID = userID;
        this.downloaded = downloaded;
        this.fileName = fileName;
    }

    public BasicLapRecord(List<Byte> basicLapList, List<Byte> lastLapList, String deviceID) {
        this.deviceID = deviceID;
        // Both lists are unboxed into primitive arrays so single bytes can be masked by index.
        Byte[] basicLapAry = basicLapList.toArray(new Byte[basicLapList.size()]);
        Byte[] lastLapAry = lastLapList.toArray(new Byte[lastLapList.size()]);
        byte[] basicLap = ArrayUtils.toPrimitive(basicLapAry);
        byte[] lastLap = ArrayUtils.toPrimitive(lastLapAry);

        String bLapString = AndUtils.stringFromBytes(basicLap);
        String lLapString = AndUtils.stringFromBytes(lastLap);

        DLog.e(TAG, "basicLap: " + bLapString);
        DLog.e(TAG, "lastLap: " + lLapString);

        // Each byte is masked with 0xff so values 128 to 255 read as positive; the year byte
        // counts from 2000, so 24 gives 2024.
        int sec = basicLap[0] & 0xff;
        int min = basicLap[1] & 0xff;
        int hr = basicLap[2] & 0xff;
        int day = basicLap[3] & 0xff;
        int month = basicLap[4] & 0xff;
        int year = (basicLap[5] & 0xff) + 2000;
        startDateTime = AndUtils.getDateByInt(year, month, day, hr, min, sec, Session.getInstance().appTimeZone);
        DLog.e(TAG, "year" + year);
        DLog.e(TAG, "startDate" + startDateTime);

        // Four bytes join high byte first into centimetres; integer division then drops the
        // remainder, so 12,345 cm becomes 123 m.
        int distInCm = (lastLap[4] & 0xff) << 24 | (lastLap[5] & 0xff) << 16 |
                (lastLap[6] & 0xff) << 8 | (lastLap[7] & 0xff);
        distanceInM = distInCm/100;

        int hrHour = (lastLap[24] & 0xff);
        int hrMin = (lastLap[25] & 0xff);
        int hrSec = (lastLap[26] & 0xff);

        // Hours, minutes and seconds become total seconds: 1 h 2 min 3 s gives 3,723.
        inZoneTime = hrMin * 60 + hrSec + hrHour * 60 * 60;

        // Only the low six bits form the file number, so it ranges from 0 to 63.
        fileNo = basicLap[34] & 0x3f;

        // Speeds are two-byte values in tenths: bytes 0x01 and 0x2C give 300, stored as 30.0; the
        // track point count is read the same way.
        int maxSpeedInt = (basicLap[8] & 0xff) << 8 | (basicLap[9] & 0xff);
        int avgSpeedInt = (basicLap[10] & 0xff) << 8 | (basicLap[11] & 0xff);
        trackPoint = (basicLap[14] & 0xff) << 8 | (basicLap[15] & 0xff);
        maxSpeed = maxSpeedInt / 10d;
        avgSpeed = avgSpeedInt / 10d;
        // Max heart rate comes from the last-lap block, average from the basic block.
        maxHr = lastLap[22] & 0xff;
        avgHr = basicLap[25] & 0xff;
        int endMin = basicLap[26] &0xff;
        int endHour = basicLap[27] &0xff;
        // The end time reuses the start date and start seconds, because only the end hour and
        // minute are read.
        endDateTime = AndUtils.getDateByInt(year, month, day, endHour, endMin, sec, Session.getInstance().appTimeZone);
        // The lap ended after midnight: move the end to the next day
        if (endDateTime.compareTo(startDateTime) < 0) {
            endDateTime = AndUtils.getDateOffsetDay(endDateTime, 1, Session.getInstance().appTimeZone);
        }

        int exeHr = lastLap[0] & 0xff;
        int exeMin = lastLap[1] & 0xff;
        int exeSec = lastLap[2] & 0xff;
        // Same conversion as the in-zone time, giving exercise time in seconds.
        exerciseTime = exeHr * 60 * 60 + exeMin * 60 + exeSec;

        int calBurnedInt = (lastLap[8] & 0xff) << 24 | (lastLap[9] & 0xff) << 16 |
                (lastLap[10] & 0xff) << 8 | (lastLap[11] & 0xff);
        // The raw value is divided by 10 and by 1000, then truncated: 123,456 gives 12.3456 and is
        // stored as 12.
        calBurned = (int) (calBurnedInt / 10d / 1000d);

        // Seven bytes, indexes 18 to 24 of the basic block, are read as ASCII; trim strips padding
        // at both ends, and on an encoding error the name stays empty.
        byte[] fileNameData = new byte[7];
        for (int i = 18; i < 25; i++) {
            fileNameData[i - 18] = basicLap[i];
        }
        String fileName = "";
        try {
            fileName = new String(fileNameData, "ASCII");
            fileName = fileName.trim();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        this.fileName = fileName;

        DeviceInfo deviceInfo = DeviceInfoManager.getInstance().getDeviceInfo(deviceID);
        // If no device info exists for this ID, the decoded distance and speeds are kept.
        if (deviceInfo != null && !deviceInfo.hasSpeed) {
            distanceInM = 0;
            avgSpeed = 0;
            maxSpeed = 0;
        }

        DLog.e(TAG, "file name:" + fileName);
        DLog.e(TAG, "file no:" + fileNo);
        DLog.e(TAG, "start time:" + startDateTime);
        DLog.e(TAG, "end time:" + endDateTime);
        DLog.e(TAG, "dist:" + distanceInM);
        DLog.e(TAG, "zone time:" + AndUtils.stringFromTimeIntervalWithSec(inZoneTime) + " " + inZoneTime);
        DLog.e(TAG, "exe time:" + AndUtils.stringFromTimeIntervalWithSec(exerciseTime) + " " +  exerciseTime);
        DLog.e(TAG, "avg speed:" + avgSpeed + ", max speed:" + maxSpeed);
        DLog.e(TAG, "avg hr:" + avgHr + ", max hr:" + maxHr);
        DLog.e(TAG, "cal burned:" + calBurned);
        DLog.e(TAG, "trackPoint:" + trackPoint);
    }

    public Date getStartDateTime() {
        return startDateTime;
    }

    public Date getEndDateTime() {
        return endDateTime;
    }

    public String getDeviceID() {
        return deviceID;
    }

    /**
     * Returns the six-bit file number from the byte block, or the value passed to the full
     * constructor.
     */
    public int getFileID() {
        return fileNo;
    }

    public int getCaloriesBurned() {
        return calBurned;
    }

    public long getInZoneTime() {
        return inZoneTime;
    }

    public long getExerciseTime() {
        return exerciseTime;
    }

    public int getDistance() {
        return distanceInM;
    }


    public boolean isDownloaded() {
        return downloaded;
    }

    public int getUserID() {
        return userID;
    }

    public String getFileName() {
        return fileName;
    }

    public int getTrackPoint() {
        return trackPoint;
    }
}
