/*
 * Pairs an Android Location with a Date; the coordinate getters fall back to 0 when no Location is
 * set.
 */
package com.cynerix.goup.model;

import android.location.Location;

import java.util.Date;

public class LocationRecord {
    public Location location;
    public Date time;

    // A point known by its coordinates only.
    public LocationRecord(double latitude, double longitude) {
        location = new Location("");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
    }

    public LocationRecord(Location location, Date time) {
        this.location = location;
        this.time = time;
    }

    // speed in km/h, as stored in the gps database
    public LocationRecord(double speed, double latitude, double longitude, Date time) {
        this(latitude, longitude);
        // Location speed is in metres per second, so the km/h value is divided by 3.6: 36 km/h is
        // stored as 10 m/s.
        location.setSpeed((float) (speed / 3.6));
        // A null time leaves the Location's time at 0 and the time field null.
        location.setTime(time == null ? 0 : time.getTime());
        this.time = time;
    }

    public double getLatitude() {
        // Only the Location-taking constructor can leave location null, and then this returns 0.
        return location == null ? 0 : location.getLatitude();
    }

    public double getLongitude() {
        return location == null ? 0 : location.getLongitude();
    }
}
