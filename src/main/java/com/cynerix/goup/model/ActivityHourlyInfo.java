/*
 * Holds steps, distance, calories and an hour value as public, mutable ints, all set together by
 * the constructor.
 */
package com.cynerix.goup.model;

public class ActivityHourlyInfo {
    public int steps;
    public int distance;
    public int calories;
    public int hour;

    public ActivityHourlyInfo(int steps, int distance, int calories, int hour) {
        this.steps = steps;
        this.distance = distance;
        this.calories = calories;
        this.hour = hour;
    }
}
