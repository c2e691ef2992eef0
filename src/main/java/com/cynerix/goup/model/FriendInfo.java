/*
 * A mutable bean for one feed entry: who, the text and a display time, an avatar drawable or image
 * URL, an update type number, a map track and two image resource ids. There is only the default
 * constructor, so every field starts at its Java default (null or 0) until its setter is called.
 */
package com.cynerix.goup.model;

import android.graphics.drawable.Drawable;

// One entry of the friends' feed.
public class FriendInfo {
    private String name;
    private String message;
    /**
     * Kept as a ready-made display String, not a Date, so it cannot be sorted or reformatted by
     * time.
     */
    private String time;
    private Drawable drawable;
    /**
     * There is a setter but no getter, so this URL can only be read from inside this class.
     */
    private String potoImageURL;
    private int updateType;
    /**
     * Stored and returned by reference, so changes through either the setter's array or the
     * getter's result affect the same data; its row and column shape is never checked.
     */
    private double[][] mapData;
    private String distanceTextViewValues;
    private int dailyImageId;
    private int lifeTimeImageId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public Drawable getDrawable() {
        return drawable;
    }

    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
    }

    public void setPotoImageURL(String potoImageURL) {
        this.potoImageURL = potoImageURL;
    }

    public int getUpdateType() {
        return updateType;
    }

    public void setUpdateType(int updateType) {
        this.updateType = updateType;
    }

    public double[][] getMapData() {
        return mapData;
    }

    public void setMapData(double[][] mapData) {
        this.mapData = mapData;
    }

    public String getDistanceTextViewValues() {
        return distanceTextViewValues;
    }

    public void setDistanceTextViewValues(String distanceTextViewValues) {
        this.distanceTextViewValues = distanceTextViewValues;
    }

    public int getDailyImageId() {
        return dailyImageId;
    }

    public void setDailyImageId(int dailyImageId) {
        this.dailyImageId = dailyImageId;
    }

    public int getLifeTimeImageId() {
        return lifeTimeImageId;
    }

    public void setLifeTimeImageId(int lifeTimeImageId) {
        this.lifeTimeImageId = lifeTimeImageId;
    }
}
