/*
 * Bundles a workout's speed samples, two heart-rate series, a step value and a list of Android
 * locations.
 */
package com.cynerix.goup.model;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public class SpeedHeartRateInfo {
    public  List<Double> speeds;
    public  List<Integer> heartRates;
    public List<Integer> heartRates1;
    public int step;
    public List<Location> locations;
    
    /**
     * Starts with empty lists and step 5; locations stays null until assigned.
     */
    public SpeedHeartRateInfo() {
        super();
        this.speeds = new ArrayList<Double>();
        this.heartRates = new ArrayList<Integer>();
        this.heartRates1 = new ArrayList<Integer>();
        this.step = 5;
    }

    /**
     * Keeps the given lists themselves, so later changes by the caller show here.
     */
    public SpeedHeartRateInfo(int _step, List<Double> _speeds, List<Integer> _heartRates, List<Integer> _heartRates1, List<Location> _locations) {
        super();
        speeds = _speeds;
        heartRates = _heartRates;
        heartRates1 = _heartRates1;
        step = _step;
        locations = _locations;
    }
    
}
