/*
 * Holds a sleep session's start date and a list of per-sample state codes. toJson encodes the
 * codes as one pipe-separated string.
 */
package com.cynerix.goup.model;

import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SleepRecord {
    public Date startTime; //start time.
    public List<Integer> values;
    
    public enum State{
        UNKNOWN,
        WAKE_UP,
        LIGHT_SLEEP,
        DEEP_SLEEP 
    }
    
    public SleepRecord(Date startTime, List<Integer> values) {
        super();
        this.startTime = startTime;
        this.values = values;
    }
    
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            StringBuilder stringBuilder = new StringBuilder();
            for(Integer val : values){
                //0=deep sleep, 1=light sleep, 2= awakening 
                if(stringBuilder.length() != 0){
                    stringBuilder.append("|");
                }
                int type = 0;
                // Codes 1, 2 and 3 match the ordinals of WAKE_UP, LIGHT_SLEEP and DEEP_SLEEP and
                // map to 2, 1 and 0. Any other value, including 0, emits 0. For example, [1, 3, 2]
                // gives "2|0|1", and an empty list gives "".
                switch(val){
                case 1:
                    type = 2;
                    break;
                case 2:
                    type = 1;
                    break;
                case 3:
                    type = 0;
                    break;
                }
                stringBuilder.append(type);
            }
            jsonObject.put("T_SleepType", stringBuilder.toString());
            
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
