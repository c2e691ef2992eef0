/*
 * Holds the user's device and app preferences as public fields: unit choices, goals, sleep and
 * alarm timings, alert windows, display and workout options, with an enum type wherever the
 * choices are fixed. Three constructors fill it: one with built-in defaults, one from stored
 * values that fixes hrLevel and gpsTurnOn itself, and a field-by-field copy. setUnit and getUnit
 * translate between a single Unit choice and the separate weight, distance and height fields,
 * which can hold a mix that Unit cannot express. print writes part of the state to the log.
 */
package com.cynerix.goup.model;

import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;

import java.util.Date;

public class Settings {
    public static final String TAG = "Settings";
    public enum TimeFormat {
        FORMAT_12,
        FORMAT_24
    }
    public enum WeightUnit {
        KG,
        LB
    }
    public enum DistanceUnit {
        MILE,
        KM
    }
    public enum HeightUnit {
        CM,
        INCH
    }
    public enum DateFormat {
        FORMAT_MMDD,
        FORMAT_DDMM
    }
    public enum Sex {
        FEMALE,
        MALE
    }
    
    /**
     * The default constructor picks LEVEL1, and the restoring constructor always sets LEVEL1
     * whatever was stored.
     */
    public enum HrLevel {
        MANUAL, 
        LEVEL1, 
        LEVEL2, 
        LEVEL3
    }
    public enum Location {
        LEFT_HAND,
        RIGHT_HAND,
        WAIST
    }
    
    /**
     * Not stored as a field. getUnit derives it from the three unit fields, and setUnit writes
     * them.
     */
    public enum Unit {
        UK,
        US,
    }
    
    /**
     * The default constructor starts at Gps_Off, while the restoring constructor sets Gps_Phone.
     */
    public enum GpsTurnOn{
        Gps_Off,
        Gps_Phone,
        Gps_Watch,
    }
    
    public enum Language{
        ENGLISH,
        FRENCH,
        SPANISH,
        ITALIAN,
        GERMAN,
        DUTCH,
        PORTUGUESE,
        SIMPLIFIED_CHINESE, 
        TRADITIONAL_CHINESE,
    }
    
    public enum AutoLap{
        OFF,
        DISTANCE_400M,
        DISTANCE_1KM,
        DISTANCE_2KM,
        DISTANCE_3KM,
        DISTANCE_4KM,
        DISTANCE_5KM,
    }
    
    public enum Map{
        GOOGLE,
        BAIDU,
    }

    public int sleepAuto;
    public long timeToBed;
    public boolean alarmOn;
    public long wakeUpTime;
    public int window;
    public boolean vibrationOn;
    public int goalSteps;
    public int goalCalories;
    public long goalSleep;
    public long goalExerciseTime;
    public long goalActivityTime;
    public int goalDistance;
    public boolean idleTimeOn;
    public long idleTime;
    public int display;
    public DateFormat dateFormat;
    public WeightUnit weightUnit;
    public HeightUnit heightUnit;
    public DistanceUnit distanceUnit;
    public Date lastSyncDate;
    public TimeFormat timeFormat;
    public long phoneAlertStartTime;
    public long phoneAlertEndTime;
    public boolean hourlyAlertOn;
    public Location location;
    public float goalDailyDistanceM;
    /**
     * Kept as its own field rather than computed from goalDailyDistanceM. Only the no-argument
     * constructor derives it, and later changes to either field leave the other as it was.
     */
    public float goalDailyDistanceMile;
    public float goalExerciseDistanceM;
    /**
     * Only the copy constructor sets this, and it shares the source's array. The other two
     * constructors leave it null.
     */
    public int[] zoneHrs;
    
    public HrLevel hrLevel;
    public Language language;
    public GpsTurnOn gpsTurnOn;
    public AutoLap autoLap;
    public Map map;
    public boolean showFaceOn;
    
    public Date gmtDate;


    
    /**
     * Any value other than US, including null, selects KG, KM and CM.
     */
    public void setUnit(Unit unit){
        if(unit== Unit.US){
            weightUnit = WeightUnit.LB;
            distanceUnit = DistanceUnit.MILE;
            heightUnit = HeightUnit.INCH;
        }
        else{
            weightUnit = WeightUnit.KG;
            distanceUnit = DistanceUnit.KM;
            heightUnit = HeightUnit.CM;
        }
    }
    
    /**
     * Reports US only when all three units are imperial. A mix such as LB with KM reports UK, so
     * setUnit(getUnit()) turns a mixed setting into all metric.
     */
    public Unit getUnit(){
        if(weightUnit == WeightUnit.LB && distanceUnit == DistanceUnit.MILE && heightUnit == HeightUnit.INCH){
            return Unit.US;
        }
        else{
            return Unit.UK;
        }
    }
    

    /**
     * Builds defaults: metric units, 12-hour time, day-month dates, left hand, English, auto lap 1
     * KM, Google map and GPS off. Fields not set here, such as sleepAuto, alarmOn, vibrationOn,
     * display, idleTime, goalExerciseDistanceM and zoneHrs, keep Java's 0, false or null.
     */
    public Settings() {
        goalSteps = 10000;
        goalCalories = 2006;
        window = 10;
        timeToBed = 84600;
        wakeUpTime = 21600;
        goalSleep = 28800;
        lastSyncDate = null;
        weightUnit = WeightUnit.KG;
        distanceUnit = DistanceUnit.KM;
        heightUnit = HeightUnit.CM; 
        idleTimeOn = false;
        hourlyAlertOn = false;
        goalDistance = 5000;
        goalExerciseTime = 60*60;
        goalActivityTime = 60*60;
        phoneAlertStartTime = 23400;
        phoneAlertEndTime = 82800;
        location = Location.LEFT_HAND;
        goalDailyDistanceM = 5000.0f;
        // Derived from the metre goal just set, so the two agree at construction.
        goalDailyDistanceMile = AndUtils.mCovertToMile(goalDailyDistanceM);
        language = Language.ENGLISH;
        timeFormat = TimeFormat.FORMAT_12;
        dateFormat = DateFormat.FORMAT_DDMM;
        hrLevel = HrLevel.LEVEL1;
        gpsTurnOn = GpsTurnOn.Gps_Off;
        autoLap = AutoLap.DISTANCE_1KM;
        map = Map.GOOGLE;
        showFaceOn = true;
        // Takes the instant of construction.
        gmtDate = new Date();
    }

    /**
     * Restores each stored setting from its parameter. goalExerciseDistanceM and zoneHrs are not
     * parameters, so they stay 0 and null.
     */
    public Settings(TimeFormat _timeFormat, DistanceUnit _distanceUnit, WeightUnit _weightUnit, HeightUnit _heightUnit, Date _lastSyncDate, long _timeToBed, long _wakeUpTime, long _goalSleep, int _goalSteps, int _goalCalories, int _window, int _sleepAuto,
            int _display, long _idleTime, boolean _alarmOn, boolean _idleTimeOn, boolean _vibrationOn, DateFormat _dateFormat,
            long goalExerciseTime, long goalActivityTime, int _goalDistance, boolean _hourlyAlertOn, long _phoneAlertStartTime, long _phoneAlertEndTime, Location _location, 
            Language _language, float goalDailyDistM, float goalDailyDistMile, AutoLap _autoLap, Map _map, boolean _showFaceOn, Date _gmtDate) {
        timeFormat = _timeFormat;
        distanceUnit = _distanceUnit;
        weightUnit = _weightUnit;
        lastSyncDate = _lastSyncDate;
        timeToBed = _timeToBed;
        wakeUpTime = _wakeUpTime;
        goalSleep = _goalSleep;
        goalSteps = _goalSteps;
        goalCalories = _goalCalories;
        window = _window;
        sleepAuto = _sleepAuto;
        display = _display;
        idleTime = _idleTime;
        alarmOn = _alarmOn;
        idleTimeOn = _idleTimeOn;
        vibrationOn = _vibrationOn;
        dateFormat = _dateFormat;
        this.goalExerciseTime = goalExerciseTime;
        this.goalActivityTime = goalActivityTime;
        goalDistance = _goalDistance;
        heightUnit = _heightUnit;
        hourlyAlertOn = _hourlyAlertOn;
        phoneAlertStartTime = _phoneAlertStartTime;
        phoneAlertEndTime = _phoneAlertEndTime;
        location = _location;
        language = _language;
        goalDailyDistanceM = goalDailyDistM;
        // Taken as given, not recomputed from goalDailyDistM, so the caller has to pass values
        // that match.
        goalDailyDistanceMile = goalDailyDistMile;
        autoLap = _autoLap;
        map = _map;
        showFaceOn = _showFaceOn;
        gmtDate = _gmtDate;
        hrLevel = HrLevel.LEVEL1;
        gpsTurnOn = GpsTurnOn.Gps_Phone; // not stored: a loaded user's workout uses the phone's GPS (null was "on")
    }

    /**
     * Copies every field one by one. Enums and primitives are independent afterwards. zoneHrs,
     * lastSyncDate and gmtDate refer to the same array and Date objects as the source, so mutating
     * one shows in both.
     */
    public Settings(Settings settings) {
        sleepAuto = settings.sleepAuto;
        timeToBed = settings.timeToBed;
        alarmOn = settings.alarmOn;
        wakeUpTime = settings.wakeUpTime;
        window = settings.window;
        vibrationOn = settings.vibrationOn;
        goalSteps = settings.goalSteps;
        goalCalories = settings.goalCalories;
        goalSleep = settings.goalSleep;
        goalExerciseTime = settings.goalExerciseTime;
        goalActivityTime = settings.goalActivityTime;
        goalDistance = settings.goalDistance;
        lastSyncDate = settings.lastSyncDate;
        idleTimeOn = settings.idleTimeOn;
        idleTime = settings.idleTime;
        dateFormat = settings.dateFormat;
        timeFormat = settings.timeFormat;
        phoneAlertStartTime = settings.phoneAlertStartTime;
        phoneAlertEndTime = settings.phoneAlertEndTime;
        hourlyAlertOn = settings.hourlyAlertOn;
        display = settings.display;
        distanceUnit = settings.distanceUnit;
        weightUnit = settings.weightUnit;
        heightUnit = settings.heightUnit;
        location = settings.location;
        language = settings.language;
        goalDailyDistanceM = settings.goalDailyDistanceM;
        goalDailyDistanceMile = settings.goalDailyDistanceMile;
        autoLap = settings.autoLap;
        map = settings.map;
        showFaceOn = settings.showFaceOn;
        gmtDate = settings.gmtDate;
        goalExerciseDistanceM = settings.goalExerciseDistanceM;
        hrLevel = settings.hrLevel;
        gpsTurnOn = settings.gpsTurnOn;
        zoneHrs = settings.zoneHrs;
    }

    /**
     * Logs thirteen fields as name:value lines under TAG through DLog.e. The height unit, the
     * other goals and the remaining options are not printed.
     */
    public void print(){
        DLog.e(TAG, "timeFormat:"+timeFormat);
        DLog.e(TAG, "distanceUnit:"+distanceUnit);
        DLog.e(TAG, "weightUnit:"+weightUnit);
        DLog.e(TAG, "lastSyncDate:"+lastSyncDate);
        DLog.e(TAG, "timeToBed:"+timeToBed);
        DLog.e(TAG, "wakeUpTime:"+wakeUpTime);
        DLog.e(TAG, "goalSteps:"+goalSteps);
        DLog.e(TAG, "goalCalories:"+goalCalories);
        DLog.e(TAG, "goalSleep:"+goalSleep);
        DLog.e(TAG, "window:"+window);
        DLog.e(TAG, "sleepAuto:"+sleepAuto);
        DLog.e(TAG, "display:"+display);
        DLog.e(TAG, "idleTime:"+idleTime);
    }
    

    
}
