/*
 * Holds one sleep period's total, deep, light and awake durations, its target, and its start and
 * end dates. toJson turns these into a JSON object whose values are all strings. Dates are
 * formatted in the app time zone held by the Session singleton, and durations go through
 * AndUtils.stringFromTimeInterval.
 */
package com.cynerix.goup.model;

import com.cynerix.goup.manager.Session;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SleepInfo {
    public long sleepTime;
    public long deepSleepTime;
    public long lightSleepTime;
    public long wakeUpTime;
    public long sleepTarget;
    public Date startTime;
    public Date endTime;

    public SleepInfo(long sleepTime, long deepSleepTime, long lightSleepTime, long wakeUpTime, long sleepTarget, Date startTime, Date endTime) {
        this.sleepTime = sleepTime;
        this.deepSleepTime = deepSleepTime;
        this.lightSleepTime = lightSleepTime;
        this.wakeUpTime = wakeUpTime;
        this.sleepTarget = sleepTarget;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    /**
     * Logs only the four durations, with an empty tag. The target and the dates are not printed.
     */
    public void Print() {
        DLog.e("", "sleepTime" + sleepTime);
        DLog.e("", "deepSleepTime" + deepSleepTime);
        DLog.e("", "lightSleepTime" + lightSleepTime);
        DLog.e("", "wakeUpTime" + wakeUpTime);
    }
    
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            // A missing start date is sent as an empty string rather than leaving the key out. The
            // end date below follows the same rule.
            if(startTime != null){
                jsonObject.put("T_SleepStartTime", AndUtils.stringFromDate(startTime,Session.getInstance().appTimeZone, "yyyy-MM-dd HH:mm"));
            }
            else{
                jsonObject.put("T_SleepStartTime", "");
            }
            
            if(endTime != null){
                jsonObject.put("T_SleepEndTime", AndUtils.stringFromDate(endTime,Session.getInstance().appTimeZone, "yyyy-MM-dd HH:mm"));
            }
            else{
                jsonObject.put("T_SleepEndTime", "");
            }
            
            // T_SleepMinute is always "1"; it is not read from any field.
            int sleepMinute = 1;
            jsonObject.put("T_SleepMinute", sleepMinute+"");
            
            jsonObject.put("T_SleepTotalTime", AndUtils.stringFromTimeInterval(sleepTime));
            jsonObject.put("T_SleepDeepTime", AndUtils.stringFromTimeInterval(deepSleepTime));
            jsonObject.put("T_SleepLightTime", AndUtils.stringFromTimeInterval(lightSleepTime));
            jsonObject.put("T_SleepWakeUpTime", AndUtils.stringFromTimeInterval(wakeUpTime));
            // T_Cnumber and T_UserID are sent but blank, since this class holds neither value.
            jsonObject.put("T_Cnumber", "");
            jsonObject.put("T_SleepTarget", "" + AndUtils.stringFromTimeInterval(sleepTarget));
            jsonObject.put("T_UserID", "");
        } catch (JSONException e) {
            // A failed put is printed, and the object built so far is still returned, so later
            // keys may be absent.
            e.printStackTrace();
        }
        return jsonObject;
    }
}
