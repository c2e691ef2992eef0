package com.cynerix.goup.model;

import java.util.List;

/**
 * Plain holder for one run's track: its ID, interval, file name, locations, speeds and two
 * heart-rate lists.
 */
public class TrackData {
    public int runId;
    public int interval;
    public String fileName;
    public List<LocationRecord> locations;
    public List<Double> speeds;
    public List<Integer> heartRates;
    public List<Integer> heartRates1;
}
