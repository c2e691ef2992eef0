/*
 * Turns real-time workout frames from a GPS watch into WorkoutManager updates, choosing the layout
 * by the last two bytes. A frame ending in a5 b0 carries position and current speed. One ending in
 * a6 b0 carries distance, calories, time, speeds and steps. One ending in a7 b0 carries heart
 * rates and in-zone time. Frames shorter than 20 bytes are skipped but still finish the command;
 * unmatched frames do neither.
 */
package com.cynerix.goup.ble.commandhandler;

import android.location.Location;

import com.cynerix.goup.manager.WorkoutManager;
import com.cynerix.goup.model.LocationRecord;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;

import java.util.Date;

public class GPSRealTimeHandler extends CommandHandler
{

    private final String TAG = this.getClass ().getSimpleName ();

    public GPSRealTimeHandler ()
    {
        super ();
    }

    @Override
    public void handleData (byte[] data, String formatData)
    {

        if (formatData.matches (".* a5 b0 ")) {
            if (data.length >= 20) {
                // Latitude is decoded degrees from byte 0 plus minutes split over bytes 1–3
                // (whole, hundredths, ten-thousandths), divided by 60; for example, decoded values
                // 22, 30, 15 and 0 give 22 + 30.15/60 ≈ 22.5025.
                float latitude = 0.0f;
                float latitudeDourMinute = 0.0f;
                latitude = AndUtils.bcdToDec (data[1]);
                latitudeDourMinute = AndUtils.bcdToDec (data[2]) * 1.0f / 100.0f;
                latitude += latitudeDourMinute;
                latitudeDourMinute = AndUtils.bcdToDec (data[3]) * 1.0f / 10000.0f;
                latitude += latitudeDourMinute;
                latitude /= 60.0f;
                latitude += AndUtils.bcdToDec (data[0]);
                // Byte 4 'S' makes the latitude negative, and byte 10 'W' does the same for the
                // longitude.
                if (data[4] == 'S') {
                    latitude = -latitude;
                }
                float longtitude = 0.0f;
                float longtitudeDourMinute = 0.0f;
                longtitude = AndUtils.bcdToDec (data[7]);
                longtitudeDourMinute = AndUtils.bcdToDec (data[8]) * 1.0f / 100.0f;
                longtitude += longtitudeDourMinute;
                longtitudeDourMinute = AndUtils.bcdToDec (data[9]) * 1.0f / 10000.0f;
                longtitude += longtitudeDourMinute;
                longtitude /= 60.0f;
                // Longitude degrees span two bytes, with byte 5 as hundreds, so decoded values 1
                // and 21 give 121 degrees plus the minutes fraction.
                longtitude += AndUtils.bcdToDec (data[5]) * 1.0f * 100;
                longtitude += AndUtils.bcdToDec (data[6]);
                if (data[10] == 'W') {
                    longtitude = -longtitude;
                }
                boolean normalPosition = true;
                // A fix is stored only when both hemisphere bytes are valid letters and neither
                // coordinate is exactly zero; speed is updated regardless.
                if (!(data[4] == 'N' || data[4] == 'S') || !(data[10] == 'W' || data[10] == 'E')) {
                    normalPosition = false;
                }
                if (normalPosition && latitude != 0.0f && longtitude != 0.0f) {
                    Location location = new Location ("");
                    location.setLatitude (latitude);
                    location.setLongitude (longtitude);
                    WorkoutManager.getInstance ().setLocationRecord (
                            new LocationRecord (location, new Date ()));
                }
                // Speed is a big-endian 16-bit value in tenths; bytes 0x01 0x2c give 300, which
                // becomes 30.0.
                int speed = ((data[11] & 0xff) << 8) | (data[12] & 0xff);
                float realTimeSpeed = speed * 1.0f / 10.0f;
                WorkoutManager.getInstance ().setSpeed (realTimeSpeed);
            }
            finished = true;
        } else if (formatData.matches (".* a6 b0 ")) {
            if (data.length >= 20) {
                // Distance and calories are big-endian 32-bit integers; distance is divided by 100
                // and then by 1000, so 250000 becomes 2.5, and calories are divided by 10000.
                int distance = ((data[0] & 0xff) << 24) | ((data[1] & 0xff) << 16) | ((data[2] & 0xff) << 8)
                        | (data[3] & 0xff);
                int calories = ((data[4] & 0xff) << 24) | ((data[5] & 0xff) << 16) | ((data[6] & 0xff) << 8)
                        | (data[7] & 0xff);
                int hour = data[8] & 0xff;
                int minute = data[9] & 0xff;
                int second = data[10] & 0xff;
                int avgSpeed = ((data[11] & 0xff) << 8) | (data[12] & 0xff);
                int maxSpeed = ((data[13] & 0xff) << 8) | (data[14] & 0xff);
                int steps = ((data[15] & 0xff) << 16) | ((data[16] & 0xff) << 8) | (data[17] & 0xff);
                // Hours, minutes and seconds become total seconds; for example, 1, 2 and 3 give
                // 3723.
                long totalSecond = hour * 3600;
                totalSecond += minute * 60;
                totalSecond += second;
                DLog.e (TAG, "time" + totalSecond);
                WorkoutManager.getInstance ().setCalories (calories * 1.0f / 10000.0f);
                WorkoutManager.getInstance ().setDistance (distance * 1.0f / 100.0f / 1000.0f);
                WorkoutManager.getInstance ().setExerciseTime (totalSecond);
                WorkoutManager.getInstance ().setAvgSpeed (avgSpeed * 0.1f);
                WorkoutManager.getInstance ().setMaxSpeed (maxSpeed * 0.1f);
                WorkoutManager.getInstance ().setSteps (steps);
            }
            finished = true;
        } else if (formatData.matches (".* a7 b0 ")) {
            if (data.length >= 20) {
                // Bytes 0 and 1 are read unsigned as maximum and average heart rate; bytes 2–4
                // give in-zone time as hours, minutes and seconds.
                int maxHR = data[0] & 0xff;
                int avgHR = data[1] & 0xff;
                int hour = data[2] & 0xff;
                int minute = data[3] & 0xff;
                int second = data[4] & 0xff;
                long totalSecond = hour * 3600;
                totalSecond += minute * 60;
                totalSecond += second;
                WorkoutManager.getInstance ().setMaxHeartRate (maxHR);
                WorkoutManager.getInstance ().setAvgHeartRate (avgHR);
                WorkoutManager.getInstance ().setInZoneTime (totalSecond);
            }
            finished = true;
        }
    }
}
