package com.cynerix.goup.model;

import android.location.Location;

import com.cynerix.goup.manager.Session;
import com.cynerix.goup.util.AndUtils;

import java.util.Date;

// One sample of a workout track: time, speed (km/h), watch and strap heart rates, position.
public class GpsTrackPoint {
    public Date pointTime;
    public float speed;
    public int heartRate;
    public int heartRate1;
    public Location location;
    public boolean valid;

    public GpsTrackPoint() {
    }

    public GpsTrackPoint(Date pointTime, float speed, int heartRate, int heartRate1, Location location) {
        this.pointTime = pointTime;
        this.speed = speed;
        this.heartRate = heartRate;
        this.heartRate1 = heartRate1;
        this.location = location;
        this.valid = true;
    }

    /**
     * Parses one 36-byte track record of the GPS watch. The position and speed use the layout of the live
     * position packet (GPSRealTimeHandler): [0..3] latitude as BCD degrees, minutes, minute/100, minute/10000,
     * [4] 'N'/'S', [5..9] longitude as BCD hundreds, degrees, minutes, minute/100, minute/10000, [10] 'E'/'W',
     * [11..12] speed in 0.1 km/h (big-endian). Then [13] heart rate and [14..16] the time since the lap start
     * (h, m, s). The point is valid when the hemisphere marks are present.
     */
    public GpsTrackPoint getGpsTrackPoint(byte[] data, Date lapStart) {
        GpsTrackPoint point = new GpsTrackPoint();
        if (data == null || data.length < 17 || lapStart == null) {
            return point;
        }
        boolean normalPosition = (data[4] == 'N' || data[4] == 'S') && (data[10] == 'E' || data[10] == 'W');
        if (normalPosition) {
            double minutes = AndUtils.bcdToDec(data[1]) + AndUtils.bcdToDec(data[2]) / 100.0
                    + AndUtils.bcdToDec(data[3]) / 10000.0;
            double latitude = AndUtils.bcdToDec(data[0]) + minutes / 60.0;
            if (data[4] == 'S') {
                latitude = -latitude;
            }
            minutes = AndUtils.bcdToDec(data[7]) + AndUtils.bcdToDec(data[8]) / 100.0
                    + AndUtils.bcdToDec(data[9]) / 10000.0;
            double longitude = AndUtils.bcdToDec(data[5]) * 100 + AndUtils.bcdToDec(data[6]) + minutes / 60.0;
            if (data[10] == 'W') {
                longitude = -longitude;
            }
            point.location = new Location("");
            point.location.setLatitude(latitude);
            point.location.setLongitude(longitude);
        }
        point.speed = (((data[11] & 0xff) << 8) | (data[12] & 0xff)) / 10.0f;
        point.heartRate = data[13] & 0xff;
        int seconds = (data[14] & 0xff) * 3600 + (data[15] & 0xff) * 60 + (data[16] & 0xff);
        point.pointTime = AndUtils.getDateOffsetSecond(lapStart, seconds, Session.getInstance().appTimeZone);
        point.valid = normalPosition;
        return point;
    }
}
