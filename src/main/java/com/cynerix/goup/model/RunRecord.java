/*
 * Holds one run's start time, sampled values, speed lists, run ID and step count. toJson turns
 * part of this into a JSON object whose values are all strings.
 */
package com.cynerix.goup.model;

import com.cynerix.goup.util.AndUtils;

import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RunRecord {
    
    public Date startTime; // start time.
    public List<Float> values;
    public List<Float> speedKmPerMinutes;
    public List<Float> speedKmPerHours;
    public Integer runId;
    public int steps;
    
    /**
     * speedKmPerHours is not among the parameters. It is a public field assigned separately, and
     * toJson reads it.
     */
    public RunRecord(Date startTime, List<Float> values, List<Float> speedKmPerMinutes, Integer runID, int steps) {
        super();
        this.startTime = startTime;
        this.values = values;
        this.speedKmPerMinutes = speedKmPerMinutes;
        this.runId = runID;
        this.steps = steps;
    }
    
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            // The packet count is the size of values as a decimal string, so 12 samples give "12".
            jsonObject.put("T_RunSPDataPacket", (values.size())+"");
            jsonObject.put("T_RunSPDataTime", "1");
            jsonObject.put("T_AvgSPDetail", "" + AndUtils.stringFromFloatArray(speedKmPerHours));
        } catch (JSONException e) {
        }
        return jsonObject;
    }
}
