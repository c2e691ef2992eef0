/*
 * Holds the summary figures of one run as public, mutable fields and turns a subset of them into a
 * JSON object whose values are all strings. Dates are formatted in the session's app time zone,
 * durations go through an AndUtils interval formatter, and speeds are rounded to two decimals.
 * Heart-rate, zone and user keys are always written as empty strings, and pace is only logged.
 */
package com.cynerix.goup.model;

import com.cynerix.goup.manager.Session;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;

import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class RunInfo {

    /**
     * getClass() is resolved at runtime, so a subclass logs under its own simple name.
     */
    public final String TAG = this.getClass().getSimpleName();
    public Date startTime;
    public Date endTime;
    public float pace;
    public int distance;
    public long exerciseTime;
    public long restTime;
    public int calories;
    public int steps;
    public float speed;
    public float maxSpeed;
    public float maxHr;
    public float avgHr;
    public long inZoneTime;
    public int goalExercisePercentage;
    public int goalDistancePercentage;

    /**
     * Each argument is copied to the matching field without checks, so null dates reach toJson
     * unchanged.
     */
    public RunInfo(Date _startTime, Date _endTime, float _pace, int _distance, long _exerciseTime, long _restTime, int _calories,
            int _steps, float _speed, float _maxSpeed, float _maxHr, float _avgHr, long _inZoneTime, int _goalExercisePercentage,
            int _goalDistancePercentage) {
        startTime = _startTime;
        endTime = _endTime;
        pace = _pace;
        distance = _distance;
        exerciseTime = _exerciseTime;
        restTime = _restTime;
        calories = _calories;
        steps = _steps;
        speed = _speed;
        maxSpeed = _maxSpeed;
        maxHr = _maxHr;
        avgHr = _avgHr;
        inZoneTime = _inZoneTime;
        goalExercisePercentage = _goalExercisePercentage;
        goalDistancePercentage = _goalDistancePercentage;
    }
    
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            // The time zone is read from the Session singleton when toJson runs, not when the
            // object is built.
            jsonObject.put("T_RunStartTime", AndUtils.stringFromDate(startTime, Session.getInstance().appTimeZone, "yyyy-MM-dd HH:mm:ss"));
            jsonObject.put("T_RunEndTime", AndUtils.stringFromDate(endTime, Session.getInstance().appTimeZone, "yyyy-MM-dd HH:mm:ss"));
            jsonObject.put("T_RunExTime", AndUtils.stringFromTimeIntervalWithMesc(exerciseTime));
            jsonObject.put("T_RestTime", AndUtils.stringFromTimeIntervalWithMesc(restTime));
            jsonObject.put("T_RunStep", steps+"");
            jsonObject.put("T_RunDistance", distance+"");
            jsonObject.put("T_RunCal", calories+"");
            // Locale.US keeps a dot as the decimal separator whatever the device locale, so 3.456
            // becomes "3.46".
            jsonObject.put("T_RunAvgSpeed", String.format(Locale.US, "%.2f", speed));
            jsonObject.put("T_RunMaxSpeed", String.format(Locale.US, "%.2f", maxSpeed));
            DLog.e(TAG, "this.distance" + distance);
            DLog.e(TAG, "this.exerciseTime" + exerciseTime);
            DLog.e(TAG, "this.pace" + pace);
            DLog.e(TAG, "this.speed" + speed);
            DLog.e(TAG, "this.maxSpeed" + maxSpeed);
            // These keys get empty strings even when maxHr, avgHr or inZoneTime hold values.
            jsonObject.put("T_RunAvgHR", "");
            jsonObject.put("T_RunMaxHR", "");
            jsonObject.put("T_RunInZoneTime", "");
            jsonObject.put("T_RunHRDataPacket", "");
            jsonObject.put("T_RunHRDataTime", "");
            jsonObject.put("T_UserID", "");
        } catch (JSONException e) {
        }
        
        // A JSONException is swallowed, so the returned object holds only the keys put before the
        // failing call.
        return jsonObject;
    }
}
