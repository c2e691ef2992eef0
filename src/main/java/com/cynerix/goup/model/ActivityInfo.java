/*
 * Holds one day's activity totals and goals and turns them into a flat JSON object whose values
 * are all strings. The constructor fills the totals and derives inactive time; date and hourSteps
 * are left unset there, and toJson reads date but never hourSteps.
 */
package com.cynerix.goup.model;

import com.cynerix.goup.manager.Session;
import com.cynerix.goup.util.AndUtils;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityInfo {
    public int goal;
    public int goalCalories;
    public int goalDistance;
    public int steps;
    public int distance;
    public long activeTime;
    public long noActiveTime;
    public int calories;
    public Date date;
    public List<Float> hourSteps;

    public ActivityInfo(int goal, int goalCalories, int goalDistance,
                        int steps, int distance, long activeTime, int calories, long noActiveTime) {
        this.goal = goal;
        this.goalCalories = goalCalories;
        this.goalDistance = goalDistance;
        this.steps = steps;
        this.distance = distance;
        this.activeTime = activeTime;
        this.calories = calories;
        // Inactive time is the rest of an 86400-second day, so activeTime is in seconds, e.g. 3600
        // gives 82800.
        this.noActiveTime = 3600L * 24 - this.activeTime;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("T_DailyDate", AndUtils.stringFromDate(date, Session.getInstance().appTimeZone, "yyyy-MM-dd"));
            json.put("T_DailyStep", "" + steps);
            // Distance is divided by 1000 and printed with four decimals under the US locale so
            // the separator is a dot, e.g. 1234 becomes "1.2340".
            json.put("T_DailyDistance", "" + String.format(Locale.US, "%.4f", distance * 1.0f / 1000f));
            // Only the total carries calories; the breakdown fields are fixed at "0".
            json.put("T_DailyMbCal", "0");
            json.put("T_DailyExCal", "0");
            json.put("T_DailyActiveCal", "0");
            json.put("T_DailyTotalCal", "" + calories);
            json.put("T_DailyActiveTime", "" + AndUtils.stringFromTimeInterval(activeTime));
            json.put("T_DailyNATime", "" + AndUtils.stringFromTimeInterval(noActiveTime));
            json.put("T_HourlyDailyDistance", "");
            json.put("T_HourlyDailyCal", "");

        } catch (JSONException e) {
            // The exception is only printed, so a partly filled object is still returned.
            e.printStackTrace();
        }
        return json;
    }
}
