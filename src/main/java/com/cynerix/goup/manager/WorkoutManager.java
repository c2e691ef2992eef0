/*
 * Tracks one workout session as an app-wide singleton. startExercise resets the per-session
 * buffers, reads heart-rate zone and GPS settings, and starts three things: location updates, a
 * handler-driven one-second tick and heart-rate callbacks. Each tick advances exercise and lap
 * seconds and pushes a live track point to CurrentWorkoutManager, which may resample the buffers
 * and change the sampling interval. Every interval ticks, it also appends heart rate, speed and
 * the latest location record to parallel lists that share one index. holdExercise, restartExercise
 * and stopExercise switch runMode and GPS, and callSave writes a run entry plus 5-second track
 * strings through RunManager. setUp must run first, because location lookups use its context.
 */
package com.cynerix.goup.manager;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.location.Criteria;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.cynerix.goup.listener.WorkoutManagerListener;
import com.cynerix.goup.model.Calibration;
import com.cynerix.goup.model.DeviceInfo;
import com.cynerix.goup.model.GpsTrackPoint;
import com.cynerix.goup.model.HeartRateSettings;
import com.cynerix.goup.model.LocationRecord;
import com.cynerix.goup.model.Settings;
import com.cynerix.goup.model.SpeedHeartRateInfo;
import com.cynerix.goup.model.User;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Holds all session state in one shared instance, so every screen that calls getInstance reads and
 * writes the same counters and lists.
 */
public class WorkoutManager
{

    /**
     * Receives onReStart from restartExercise and onStop from stopExercise; both calls are skipped
     * while this is null.
     */
    public WorkoutManagerListener listener;
    public int speedHeartRateInterval;

    public void setListener(WorkoutManagerListener listener)
    {
        this.listener = listener;
    }

    /**
     * IDLE after a save, START while seconds are counted and samples taken, STOP after hold or
     * stop; timerRunnable only counts in START.
     */
    public enum RunMode
    {
        RUN_MODE_IDLE,
        RUN_MODE_START,
        RUN_MODE_STOP,

    }

    /**
     * Created lazily by the synchronized getInstance, so concurrent first calls still yield a
     * single instance.
     */
    private static WorkoutManager instance = null;

    public static final String TAG =  "WorkoutManager";

    public Context context;

    /**
     * Wall-clock reference for timerRunnable; a tick fires once the whole seconds elapsed since
     * this time reach timerCount.
     */
    private Date timerStartTime;
    /**
     * Number of one-second ticks handled since startUpdateTime(true); it advances in every run
     * mode, while exerciseTime advances only in START.
     */
    private int timerCount;
    private final int SEC_PER_HR = 4;


    /**
     * Read by timerRunnable to decide whether a tick counts; saveData and callSave return it to
     * IDLE.
     */
    public RunMode runMode = RunMode.RUN_MODE_IDLE;


    /**
     * Last known fix from the provider chosen in startGetLocation; it is only logged and is not
     * fed into the track.
     */
    private Location location;

    public synchronized static WorkoutManager getInstance() {
        if (instance == null) {
            instance = new WorkoutManager();
        }
        return instance;
    }


    /**
     * Whole seconds of active exercise, incremented once per START tick in timerRunnable.
     */
    private long exerciseTime = 0;
    /**
     * Seconds in the current lap; while currentLap is 0 it is resynced to exerciseTime on every
     * tick, and addLap zeroes it.
     */
    private long lapTime = 0;
    private long inZoneTime = 0;
    public Integer currentLap = 0;
    /**
     * Multiplied by 1000 to give the minimum time in milliseconds between location updates in
     * startGetLocation.
     */
    public Integer secondsToUpdateGPS = 5; // update every five seconds

    // GPS
    private Integer locationSecCount = 0;
    /**
     * Copied from settings in startExercise; while it is Gps_Off, turnOnGPS never starts location
     * updates.
     */
    private Settings.GpsTurnOn gpsTurnOn = Settings.GpsTurnOn.Gps_Off;

    private Integer sumHr = 0;

    // Speed
    private double avgSpeed = 0.0;
    private double maxSpeed = 0.0;
    private double sumSpeed = 0.0;

    // Pace
    private double avgPace = 0.0;
    private double maxPace = 0.0;
    private double sumPace = 0.0;


    // Distance
    private double sumDistance = 0.0;

    // HeartRate
    private Integer maxHeartRate = 0;
    private Integer avgHeartRate = 0;

    public void setSpeed(double speed) {
        this.speed = speed;
    }

    public void setMaxSpeed(double maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    public void setAvgSpeed(double avgSpeed) {
        this.avgSpeed = avgSpeed;
    }

    /**
     * Distance is kept in kilometres; saveData multiplies by 1000 for metres and by 100000 for
     * centimetres.
     */
    public double getDistance() {
        return sumDistance;
    }

    public void setHeartRate(int heartRate) {
        this.heartRate = heartRate;
    }


    public void setHeartRate1(int heartRate) {
        this.hr = heartRate;
    }

    public void setRecoveryHr(int recoveryHr) {
        this.recoveryHr = recoveryHr;
    }

    public void setMaxHeartRate(int hr) {
        maxHeartRate = hr;
    }

    public int getHeartRate() {
        return heartRate;
    }


    public int getRecoveryHr() {
        return recoveryHr;
    }

    public int getHeartRate1() {
        return hr;
    }


    /**
     * Set from outside through setAvgHeartRate; nothing in this class computes it from the
     * samples.
     */
    public int getAvgHeartRate() {
        return avgHeartRate;
    }
    public int getMaxHeartRate() {
        return maxHeartRate;
    }

    public void setExerciseTime(long exerciseTime) {
        this.exerciseTime = exerciseTime;
    }

    // Steps
    private int steps = 0;

    // Calories
    private double oldCB = 0.0;
    private double calories = 0.0;

    public void setDistance(double sumDistance) {
        this.sumDistance = sumDistance;
    }
    public void setCalories(double cal) {
        calories = cal;
    }
    public double getCalories() {
        return calories;
    }
    public Date getStartTime() {
        return startTime;
    }
    public Date getEndTime() {
        return endTime;
    }

    public void updateStartTime(Date date) {
        startTime = date;
    }

    public void updateEndTime(Date date) {
        endTime = date;
    }

    public double getAvgSpeed() {
        return  avgSpeed;
    }

    public double getMaxSpeed() {
        return maxSpeed;
    }

    public double getAvgPace() {
        return AndUtils.paceFromSpeedInDouble(getAvgSpeed());
    }

    public double getMaxPace() {
        return AndUtils.paceFromSpeedInDouble(getMaxSpeed());
    }

    public long getExerciseTime() {
        return  exerciseTime;
    }
    public long getInZoneTime() {
        return inZoneTime;
    }
    public long getLapTime() {
        return lapTime;
    }

    /**
     * Percent of the exercise-time goal, using truncating integer division, so it can exceed 100.
     * Example: 900 s against a goal of 1800 gives 900*100/1800 = 50. A missing settings object or
     * a goal of 0 or less returns 0.
     */
    public int getExerciseGoal() {
        Settings settings = Session.getInstance().settings;
        int exerciseGoal = 0;
        if (settings != null) {
            if (settings.goalExerciseTime > 0) {
                exerciseGoal = (int)(getExerciseTime() * 100 / settings.goalExerciseTime);
            }
        }
        return exerciseGoal;
    }

    /**
     * Converts kilometres to metres before taking the percent of the metre goal. Example: 2.5 km
     * against 5000 m gives 2500*100/5000 = 50. The result is 0 when there are no settings or the
     * goal is not positive.
     */
    public int getDistanceGoal() {
        Settings settings = Session.getInstance().settings;
        int distGoal = 0;
        if (settings != null) {
            if (settings.goalExerciseDistanceM > 0) {
                distGoal = (int) ((sumDistance * 1000) * 100 / settings.goalExerciseDistanceM);
                DLog.e(TAG,"sumDist:"+sumDistance);
                DLog.e(TAG,"goalExerciseDistanceM:"+settings.goalExerciseDistanceM);
            }
        }
        return distGoal;
    }

    /**
     * Current speed set from outside; it is sampled into speeds every interval ticks and sent live
     * to CurrentWorkoutManager.
     */
    private double speed = 0;
    public double getSpeed() {
        return speed;
    }
    /**
     * Pace is derived from the current speed on each call rather than stored, and the same holds
     * for getAvgPace and getMaxPace.
     */
    public double getPace() {
        return AndUtils.paceFromSpeedInDouble(getSpeed());
    }

    public int getSteps() {
        return this.steps;
    }
    public void setSteps(int steps) {
        this.steps = steps;
    }

    /**
     * Runs its body only while no context is stored yet, so the first caller's context stays and
     * later calls change nothing.
     */
    public void setUp(Context context) {
        if (this.context == null) {
            this.context = context;
            heartRates = new ArrayList<Integer>();
            heartRates1 = new ArrayList<Integer>();
            distAry = new ArrayList<Double>();
            hrTimeAry = new ArrayList<Date>();
            locationRecord = new LocationRecord(0.0, 0.0);
            locationRecords = new ArrayList<LocationRecord>();
            speeds = new ArrayList<Double>();
        }
    }

    /**
     * Takes the current zone bounds from heartRateSettings when present; the zone is left
     * unchanged when it is null.
     */
    public void initHrZone() {
        if (Session.getInstance().heartRateSettings != null) {
            HeartRateSettings hrSettings = Session.getInstance().heartRateSettings;
            zoneMax= hrSettings.getCurrentMax();
            zoneMin = hrSettings.getCurrentMin();
        }
    }


    /**
     * Tries the GPS provider's last fix first, then the network provider's. The result is null
     * when neither has one. The context must already be set by setUp.
     */
    public Location getLocation(){
        LocationManager locManger = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        Location loc = locManger.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if(loc == null){
            loc = locManger.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        return loc;
    }


    public LocationManager locationManager;
    /**
     * Builds an empty Location tagged with the best enabled provider for fine, low-power criteria;
     * it holds no fix. locationManager must be set, which startExercise does.
     */
    public Location setLocation() {
        // Instantiate the Criteria object.
        Criteria criteria = new Criteria();

        // Set the Criteria object attributes.
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_LOW);

        // Get a provider with the criteria.
        String provider = locationManager.getBestProvider(criteria, true);

        return new Location(provider);
    }

    /**
     * Normalized through the app time zone when set; saveData needs startTime and endTime non-null
     * to write a run.
     */
    private Date startTime;
    private Date endTime;
    private Date stopTime;

    /**
     * heartRates, heartRates1, speeds and locationRecords are parallel, one entry per sample;
     * saveData pairs them by index and CurrentWorkoutManager may replace them all when it
     * resamples.
     */
    public List<Integer> heartRates;
    public List<Integer> heartRates1;
    private List<Double> distAry;
    private List<Date> hrTimeAry;
    private Date lastTimestampForSpeedCalculation;

    /**
     * Latest location wrapped with its time; replaced on every location update and appended to
     * locationRecords at each sampling tick, so the same record repeats when no new fix arrives.
     */
    private LocationRecord locationRecord;

    public Location newLocation;
    public Location oldLocation;
    public List<LocationRecord> locationRecords;
    private double lastDistanceForSpeedCalculation = 0.0;
    public List<Double> speeds;

    /**
     * Order matters here: buffers and zones are set before GPS and the ticks start, and runMode
     * becomes START last so the first tick counts.
     */
    public void startExercise() {
        DLog.e(TAG,"startExercise");
        stopTime = null;
        // Clears the live record in CurrentWorkoutManager so the new session's track points do not
        // join the previous one.
        CurrentWorkoutManager.getInstance(context).deleteCurrentRecord();
        startTime = AndUtils.getNormalizedTime(new Date(), Session.getInstance().appTimeZone);
        // Both timestamps start equal, at the normalized start time.
        lastTimestampForSpeedCalculation = startTime;
        locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

        // reset values
        heartRates = new ArrayList<Integer>();
        heartRates1 = new ArrayList<Integer>();
        distAry  = new ArrayList<Double>();

        // Uses the last GPS or network fix when there is one; otherwise it falls back to an empty
        // Location from the best enabled provider, whose coordinates are zero.
        Location startLocation = null;
        if (getLocation() != null) {
            startLocation = getLocation();
        } else {
            // Instantiate the Criteria object.
            Criteria criteria = new Criteria();

            // Set the Criteria object attributes.
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            criteria.setAltitudeRequired(false);
            criteria.setBearingRequired(false);
            criteria.setCostAllowed(true);
            criteria.setPowerRequirement(Criteria.POWER_LOW);

            // Get a provider with the criteria.
            String provider = locationManager.getBestProvider(criteria, true);
            startLocation = new Location(provider);
        }

        locationRecord = new LocationRecord(startLocation, startTime);
        locationRecords = new ArrayList<LocationRecord>();
        hrTimeAry  = new ArrayList<Date>();
        speeds = new ArrayList<Double>();
        lastDistanceForSpeedCalculation = 0.0;
        sumDistance = 0.0;
        speed = 0.0;

        // Zone bounds come from settings first; heartRateSettings, when present, overrides them
        // below.
        Settings settings = Session.getInstance().settings;
        if (settings != null) {
            gpsTurnOn = settings.gpsTurnOn;
            // zoneHrs holds four min/max pairs; MANUAL uses the last pair (indices 6 and 7). Other
            // levels map ordinal n to indices (n-1)*2 and (n-1)*2+1, so ordinal 2 reads indices 2
            // and 3.
            if (settings.zoneHrs != null && settings.zoneHrs.length == 8) {
                int minIndex = 6, maxIndex = 7;
                if (settings.hrLevel != Settings.HrLevel.MANUAL) {
                    minIndex = (settings.hrLevel.ordinal() - 1) * 2;
                    maxIndex = (settings.hrLevel.ordinal() - 1) * 2 + 1;
                }
                zoneMin = settings.zoneHrs[minIndex];
                zoneMax = settings.zoneHrs[maxIndex];
            }
        }
        if (Session.getInstance().heartRateSettings != null) {
            HeartRateSettings hrSettings = Session.getInstance().heartRateSettings;
            zoneMax= hrSettings.getCurrentMax();
            zoneMin = hrSettings.getCurrentMin();
        }

        // The phone's GPS is requested only when there is no device or the device reports no GPS
        // support; otherwise any running updates are removed.
        DeviceInfo device = Session.getInstance().deviceInfo;
        if (device == null || device.supportGps() == false) {
            turnOnGPS(true); // the phone's GPS when the watch has none
        } else {
            turnOnGPS(false);
        }
        // Restarts timerCount at 0 and posts the first tick, which fires at once because zero
        // elapsed seconds already meet a count of 0.
        startUpdateTime(true);
        startUpdateHr();

        runMode = RunMode.RUN_MODE_START;
    }

    /**
     * Stops location updates and leaves the tick running in STOP mode, so timerCount advances
     * while exerciseTime and lapTime stay put.
     */
    public void holdExercise()
    {
        turnOnGPS(false);
        runMode = RunMode.RUN_MODE_STOP;
    }


    /**
     * Resets timerStartTime and timerCount through startUpdateTime before switching back to START,
     * then notifies the listener.
     */
    public void restartExercise()
    {
        turnOnGPS(true);
        startUpdateTime(true);
        startUpdateHr();
        stopTime = null;
        runMode = RunMode.RUN_MODE_START;

        if ( listener != null)
        {
            listener.onReStart();
        }


    }

    /**
     * Fixes endTime, which saveData needs, and removes the pending tick so no more seconds are
     * counted; heart-rate callbacks stay registered until saveData.
     */
    public void stopExercise() {
        stopTimer();
        endTime = AndUtils.getNormalizedTime(new Date(), Session.getInstance().appTimeZone);
        stopTime = endTime;
        turnOnGPS(false);
        startUpdateTime(false);
        runMode = RunMode.RUN_MODE_STOP;
        if ( listener != null) {
            listener.onStop();
        }
    }

    /**
     * After the first lap, lapTime is no longer resynced to exerciseTime in timerRunnable and
     * simply counts up from 0.
     */
    public void addLap() {
        lapTime = 0;
        currentLap += 1;
    }

    /**
     * saveData already sets IDLE; the assignment here repeats it after the call returns.
     */
    public void callSave() {
        this.saveData();
        runMode = RunMode.RUN_MODE_IDLE;
    }

    public Timer timer;
    /**
     * Schedules timerTask every 1000 ms only when no Timer exists yet; a cancelled TimerTask
     * cannot be scheduled again on a new Timer.
     */
    private void startTimer() {
        if (timer == null) {
            timer = new Timer();
            timer.schedule(timerTask, 0, 1000);
        }
    }


    /**
     * Cancel also discards the Timer's pending runs; the field is cleared so startTimer can create
     * a new one.
     */
    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
        }
        timer = null;
    }

    /**
     * A no-argument Handler binds to the Looper of the thread that creates this instance, so ticks
     * and updates run on that thread.
     */
    private Handler handler = new Handler();


    private Runnable currentWorkoutRunnable = new Runnable() {
        @Override
        public void run() {
            DLog.e(TAG, "currentWorkoutRunnable"+new Date());
            updateCurrentWorkoutManager();
        }
    };

    /**
     * Runs on the Timer thread and only posts work to the handler, so the update itself runs on
     * the handler's thread.
     */
    private TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
            handler.post(currentWorkoutRunnable);
        }
    };


    public int interval = 2; // as resetValues sets it (0 divides by zero in timerRunnable)
    /**
     * Removes any queued saveRunnable and unregisters heart-rate callbacks first, so neither saves
     * again nor adds samples while saving.
     */
    private void saveData()
    {
        handler.removeCallbacks(saveRunnable);
        stopUpdateHr();

        boolean saveSuccess = false;
        User user = Session.getInstance().user;
        DeviceInfo device = Session.getInstance().deviceInfo;
        // Writes nothing unless a user, a device and both session times exist; saveSuccess then
        // stays false but listeners are still told.
        if (user != null && device != null &&  startTime != null && endTime != null) {
            double distance = sumDistance;
            // The default stride is 70 cm unless a calibration supplies one.
            int runStride = 70;
            Calibration calib = Session.getInstance().calibration;
            if ( calib != null)
            {
                runStride = calib.runStride;
            }
            // Steps are estimated only when none were recorded. Example: 2.1 km with a 70 cm
            // stride gives 2.1*100000/70 = 3000 steps. A stride of 0 or less leaves steps at 0.
            if (steps == 0 && runStride > 0) {
                steps = (int)(distance * 100000 / (double)runStride); // km to cm
            }
            DLog.e(TAG, "distance:"+distance);
            DLog.e(TAG, "steps:"+steps);
            DLog.e(TAG,"startTime:"+startTime);
            // Speeds are stored times ten as integers, so 12.34 becomes 123; distance goes in as
            // whole metres and calories are truncated.
            int run_id = RunManager.getInstance().addRunEntry(
                    startTime,
                    endTime,
                    0,
                    exerciseTime,
                    0,
                    steps,
                    (int) (distance * 1000), // km to m
                    (int) calories,
                    (int) (avgSpeed * 10),
                    (int) (maxSpeed * 10),
                    maxHeartRate,
                    avgHeartRate,
                    inZoneTime,
                    user.userID
            );


            DLog.e(TAG, "runID:" + run_id + AndUtils.stringFromDate(startTime) + AndUtils.stringFromDate(endTime));
            // A run id of -1 means the entry was not added, and then no track data is written.
            if (run_id != -1) {

                // update to TempTrackPointsS
                List<GpsTrackPoint> realPoints = new ArrayList<GpsTrackPoint>();
                // Points are timestamped from startTime plus interval seconds per sample, so with
                // interval 2 the first three samples land at +2, +4 and +6 s.
                Date date = startTime;
                int speedCount = 0;

                for (Double speed : speeds) {
                    int hr = 0;
                    int hr1 =0;
                    // Heart rates missing for an index are written as 0.
                    if ( speedCount < heartRates.size()) {
                        hr = heartRates.get(speedCount);
                        hr1 = heartRates1.get(speedCount);
                    }
                    date = AndUtils.getDateOffsetSecond(date, interval, Session.getInstance().appTimeZone);
                    // An index with no location record gets an empty Location, so the point still
                    // has one.
                    Location location = new Location("");
                    if ( speedCount < locationRecords.size()) {
                        location = locationRecords.get(speedCount).location;
                    }
                    GpsTrackPoint gps = new GpsTrackPoint(date, speed.floatValue(), hr, hr1, location);
                    realPoints.add(gps);
                    speedCount++;
                }

                // These points are stored per timestamp; the loop below reads them back at fixed
                // 5-second steps, independent of the sampling interval.
                RunManager.getInstance().addTempTrackPointsS(realPoints);
                final int INTERVAL = 5;
                final int MAXCOUNT = 9999;
                StringBuilder hrSB = new StringBuilder();
                StringBuilder hrSB1 = new StringBuilder();
                StringBuilder speedSB = new StringBuilder();
                StringBuilder locationSB = new StringBuilder();

                // fetch tracks data here
                int trackCount = 0;
                Date startDate = startTime;
                Date stopDate = endTime;
                Date loopDate;
                loopDate = startDate;
                // Walks from startTime up to but not including endTime in 5-second steps. Example:
                // a 600 s session yields 120 entries.
                while (loopDate.compareTo(stopDate) < 0) {
                    GpsTrackPoint gps = RunManager.getInstance().getTempTrackPointS(loopDate);
                    // add to string
                    if (trackCount > 0) {
                        hrSB.append(",");
                        hrSB1.append(",");
                        speedSB.append(",");
                        locationSB.append(",");
                    }
                    DLog.e(TAG, "add location string : " + locationSB.toString() );
                    hrSB.append(gps.heartRate);
                    hrSB1.append(gps.heartRate1);
                    // Locale.US keeps a dot as the decimal separator whatever the device locale,
                    // so the comma-separated string stays parseable.
                    speedSB.append(String.format(Locale.US, "%.2f", gps.speed));
                    // A located entry adds latitude and longitude as two fields with six decimals.
                    if (gps.location != null) {
                        String latitudeString = String.format(Locale.US, "%.6f",gps.location.getLatitude());
                        String longitudeString = String.format(Locale.US, "%.6f",gps.location.getLongitude());
                        DLog.e(TAG,"latitudeString:"+latitudeString);
                        DLog.e(TAG,"longitudeString:"+longitudeString);
                        locationSB.append(latitudeString + "," + longitudeString);
                    } else {
                        // A missing location still adds a comma, so every step keeps two location
                        // fields and the pairs stay aligned.
                        locationSB.append(",");
                    }

                    trackCount++;
                    // Stops once 10000 entries have been appended.
                    if (trackCount > MAXCOUNT) {
                        break;
                    }
                    loopDate = AndUtils.getDateOffsetSecond(loopDate, INTERVAL, Session.getInstance().appTimeZone);
                }
                DLog.e(TAG, "speedString:"+speedSB.toString());
                DLog.e(TAG, "heartRateString:"+hrSB.toString());
                DLog.e(TAG, "locationString:"+locationSB.toString());
                RunManager.getInstance().addTrackDataS(run_id, INTERVAL, speedSB.toString(), hrSB.toString(), hrSB1.toString(), locationSB.toString(), "");
                saveSuccess = true;
            }
        }
        // Runs whether or not anything was written; onSavedData reports which.
        runMode = RunMode.RUN_MODE_IDLE;
        if ( otherHrListener != null)
        {
            otherHrListener.onSavedData(saveSuccess);
        }
    }


    private Runnable saveRunnable = new Runnable() {
        @Override
        public void run() {
            saveData();
        }
    };

    /**
     * heartRate holds the latest accepted sensor value; hr is the second channel, which
     * addHeartRate zeroes at each sample.
     */
    private int heartRate = 0;
    private int hr = 0;
    private int recoveryHr = 0;

    /**
     * Heart-rate zone bounds set by startExercise or initHrZone.
     */
    public int zoneMin = 0;
    public int zoneMax = 0;



    /**
     * Returns all counters and session times to their initial values and recreates the sample
     * lists. It also sets interval back to 2, and distAry and hrTimeAry stay null until
     * startExercise recreates them.
     */
    public void resetValues() {
        DLog.e(TAG,"resetValues");
        heartRates = null;
        heartRates1 = null;
        distAry = null;
        hrTimeAry = null;
        locationRecords = null;
        oldLocation = null;
        newLocation = null;
        // Cancels any Timer; the handler tick is not removed here.
        if ( timer != null)
        {
            timer.cancel();
            timer = null;
        }
        currentLap = 0;
        exerciseTime = 0;
        lapTime = 0;
        inZoneTime = 0;
        avgSpeed = 0.0;
        maxSpeed = 0.0;
        sumSpeed = 0.0;
        speed  =0.0;
        avgPace = 0.0;
        maxPace = 0.0;
        sumPace = 0.0;
        sumDistance = 0.0;
        steps = 0;
        maxHeartRate = 0;
        avgHeartRate = 0;
        heartRate = 0;
        hr = 0;
        sumHr = 0;
        recoveryHr = 0;
        startTime = null;
        endTime = null;
        stopTime = null;
        heartRates = new ArrayList<Integer>();
        heartRates1 = new ArrayList<Integer>();
        calories = 0.0;

        speeds = new ArrayList<Double>();
        locationRecords = new ArrayList<LocationRecord>();
        interval = 2;
    }


    /**
     * Reports true when either the GPS or the network provider is enabled, not only GPS.
     */
    private boolean openGPS() {
        boolean gpsEnabled = false;

        // getting GPS or network status
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            gpsEnabled = true;
        }
        return gpsEnabled;
    }

    /**
     * Starting needs on, a GPS setting other than Gps_Off and an enabled provider. When on is true
     * but those conditions are not met, nothing changes. When on is false, updates are removed if
     * a LocationManager exists.
     */
    private void turnOnGPS(boolean on) {
        if (on && gpsTurnOn != Settings.GpsTurnOn.Gps_Off) {
            if (openGPS()) {
                startGetLocation();
            }
        } else {
            if (locationManager != null) {
                locationManager.removeUpdates(locationListener);
            }
        }
    }

    /**
     * Only logs GPS engine events; it does not change state.
     */
    private GpsStatus.Listener gpsListener = new GpsStatus.Listener() {
        @Override
        public void onGpsStatusChanged(int event) {
            switch (event) {
                case GpsStatus.GPS_EVENT_FIRST_FIX:
                    DLog.e(TAG, "GPS_EVENT_FIRST_FIX");
                    break;
                case GpsStatus.GPS_EVENT_STARTED:
                    DLog.e(TAG, "GPS_EVENT_STARTED");
                    break;
                case GpsStatus.GPS_EVENT_STOPPED:
                    DLog.e(TAG, "GPS_EVENT_STOPPED");
                    break;
                case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                    DLog.e(TAG, "GPS_EVENT_SATELLITE_STATUS");
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Requires locationManager from startExercise; without GPS it takes the best enabled provider
     * for fine, low-power criteria.
     */
    private void startGetLocation() {
        // Prefer GPS, otherwise pick the best enabled provider by criteria
        DLog.e(TAG,"startGetLocation()");
        String provider;
        if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
            provider = LocationManager.GPS_PROVIDER;
        } else {
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            criteria.setAltitudeRequired(false);
            criteria.setBearingRequired(false);
            criteria.setCostAllowed(true);
            criteria.setPowerRequirement(Criteria.POWER_LOW);

            // Get a provider with the criteria
            provider = locationManager.getBestProvider(criteria, true);
            Log.i(TAG,"we choose "+provider);
        }
        // The last known fix is read for logging only; track locations come from the listener.
        location = locationManager.getLastKnownLocation(provider);
        if ( location != null)
        {
            double la = location.getLatitude();
            double lo = location.getLongitude();
            DLog.e(TAG,"last location: la:"+la+", lo:"+lo);
        } else {
            DLog.e(TAG,"there have not location....");
        }

        locationManager.addGpsStatusListener(gpsListener);
        // Updates arrive no more often than every secondsToUpdateGPS seconds (5000 ms by default)
        // and need at least 1 metre of movement.
        locationManager.requestLocationUpdates(provider, secondsToUpdateGPS * 1000, 1,
                locationListener);
    }


    /**
     * Only location changes are handled; provider and status changes are ignored.
     */
    private final LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            updateLocation(location);
        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    /**
     * Picks the last fix with the smallest accuracy radius among enabled providers, skipping
     * providers without one; it returns null when none has a fix.
     */
    private Location getLastKnownLocation() {
        List<String> providers = locationManager.getProviders(true);
        Location bestLocation = null;
        for (String provider : providers) {
            Location l = locationManager.getLastKnownLocation(provider);
            if (l == null) {
                continue;
            }
            if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) {
                bestLocation = l;
            }
        }
        if (bestLocation == null) {
            return null;
        }
        return bestLocation;
    }

    public void setLocationRecord(LocationRecord record)
    {
        DLog.e(TAG,"updateLocationRecord(A)"+record.getLatitude());
        DLog.e(TAG,"updateLocationRecord(B)"+record.getLongitude());
        locationRecord = record;
        DLog.e(TAG,"updateLocationRecord(C)");
    }

    /**
     * Stamps each new fix with the current time and makes it the record sampled by the next
     * interval tick; a null location is only logged.
     */
    private void updateLocation(Location location) {
        if (location != null) {
            LocationRecord locationRecord = new LocationRecord(location, new Date());
            setLocationRecord(locationRecord);
            DLog.e(TAG,"update location:"+new Date());
        } else {
            DLog.e(TAG, "updateLocation() get location = null");
        }
    }

    /**
     * Reads the second byte of the notification as an unsigned value, so a raw byte of -106
     * becomes 150. Payloads shorter than two bytes or with a false status are dropped, and values
     * of 30 or less are ignored.
     */
    private WorkoutManagerListener hrListener = new WorkoutManagerListener() {
        @Override
        public void onUpdateHRM(boolean status, BluetoothDevice device, byte[] value) {
            if (status) {
                if (value.length < 2) {
                    return;
                }
                int hr = (value[1] & 0xFF);
                DLog.e(TAG,"hr:"+hr);
                if (hr > 30) {
                    setHeartRate(hr);
                    setRecoveryHr(hr);
                }
            }
        }
    };

    /**
     * Receives onSavedData after each saveData.
     */
    public WorkoutManagerListener otherHrListener;
    /**
     * A null listener is ignored, so the current one cannot be cleared through this method.
     */
    public void setHrListener(WorkoutManagerListener listener) {
        if(listener != null) {
            otherHrListener = listener;
        }
    }

    /**
     * Registers hrListener with DeviceManager, so heart-rate notifications reach setHeartRate;
     * stopUpdateHr clears it by passing null.
     */
    public void startUpdateHr() {
        DeviceManager.getInstance().setHrListenter(hrListener);
    }

    public void stopUpdateHr() {
        DeviceManager.getInstance().setHrListenter(null);
    }


    /**
     * Polls every 100 ms and handles a tick once the elapsed whole seconds reach timerCount, so
     * late polls catch up one tick per poll instead of drifting.
     */
    private Runnable timerRunnable = new Runnable()  {
        @Override
        public void run() {
            Date curDate = new Date();
            long elapsedSeconds = TimeUnit.MILLISECONDS.toSeconds(curDate.getTime() - timerStartTime.getTime());
            if(elapsedSeconds >= timerCount) {
                if (runMode == RunMode.RUN_MODE_START) {
                    // During the first lap, lap time mirrors total exercise time.
                    if (currentLap == 0) {
                        lapTime = exerciseTime;
                    }
                    exerciseTime ++;
                    lapTime ++;
                    updateCurrentWorkoutManager();
                    // Samples are taken every interval ticks. With interval 2 they fall on ticks
                    // 0, 2 and 4, which matches the interval-second spacing saveData uses for
                    // timestamps.
                    if (timerCount % interval == 0) {
                        addHeartRate(heartRate);
                        addSpeed(speed);
                        addLocationRecord(locationRecord);
                    }
                }
                // Advances in every mode, so after a hold the tick schedule stays in step with
                // wall-clock time.
                timerCount++;
            }
            // Reposts itself until startUpdateTime(false) removes it.
            handler.postDelayed(this, 100);
        }
    };

    /**
     * Passing true restarts the second count from now; passing false removes the pending tick.
     */
    private void startUpdateTime(boolean on) {
        if (on) {
            timerStartTime = new Date();
            timerCount = 0;
            handler.post(timerRunnable);
        } else {
            handler.removeCallbacks(timerRunnable);
        }
    }

    /**
     * Takes the chest-strap reading from DeviceManagerByHrm when one is in use, otherwise the
     * value passed in. Each call appends one entry to heartRates, heartRates1 and hrTimeAry, so
     * they stay the same length.
     */
    private void addHeartRate(int hr) {
        if(Session.getInstance().chestStrap == false)
        {
            heartRates.add(hr);
        } else {
            heartRates.add(DeviceManagerByHrm.getInstance().heartRate);
        }

        // The second channel is recorded as 0 at every sample, and its current value is zeroed
        // too.
        heartRates1.add(0);
        this.hr = 0;


        hrTimeAry.add(new Date());

        // Adds the value passed in, even when the chest-strap value was stored.
        sumHr += hr;

        User user = Session.getInstance().user;
        DeviceInfo device = Session.getInstance().deviceInfo;

        if (user != null && hr > 0) {

            if (device != null && device.supportGps() == false) {
                int age = (int)exerciseTime / 60;
                double weightLb = UserManager.getInstance().getWeightInLB(user);
                double cb = this.calories / (double)this.exerciseTime * 1.8;
                if (cb < oldCB) {
                    cb = oldCB;
                }
                oldCB = cb;
            }
        }
    }

    /**
     * Called once per counted tick. It offers the current buffers to CurrentWorkoutManager, adopts
     * its resampled buffers and interval when it asks for them, then adds the live track point.
     * locationRecords must not be null.
     */
    private void updateCurrentWorkoutManager() {
        CurrentWorkoutManager manager = CurrentWorkoutManager.getInstance(context);
        List<Location> locations = new ArrayList<Location>();
        for (LocationRecord record : locationRecords) {
            locations.add(record.location);
        }
        // The check gets the current interval, the sample lists and the location list derived from
        // the records, plus the elapsed seconds.
        boolean bNeedResample = manager.needResample(new SpeedHeartRateInfo(interval, speeds, heartRates,
                        heartRates1, locations),
                exerciseTime);

        DLog.e(TAG, "updateCurrentWorkoutManager");
        if (bNeedResample) {

            DLog.e(TAG, "need resample old interval"+interval);
            SpeedHeartRateInfo realSpeedHeartRateInfo = manager.getSpeedHeartRateInfo(exerciseTime);
            // A new interval changes both the tick spacing of future samples and the timestamp
            // spacing in saveData.
            interval = realSpeedHeartRateInfo.step;
            speeds = realSpeedHeartRateInfo.speeds;
            heartRates = realSpeedHeartRateInfo.heartRates;
            heartRates1 = realSpeedHeartRateInfo.heartRates1;

            // locations ---> locationrecords
            List<LocationRecord> resampleLocationRecords = new ArrayList<LocationRecord>();
            // Resampled locations are wrapped back into LocationRecords so that locationRecords
            // stays index-aligned with the new lists.
            for (Location l : realSpeedHeartRateInfo.locations) {
                LocationRecord r = new LocationRecord(l.getLatitude(), l.getLongitude());
                r.location = l;
                resampleLocationRecords.add(r);
                DLog.e(TAG, "location"+l.getLatitude()+"  "+l.getLongitude());
            }
            locationRecords = resampleLocationRecords;
            DLog.e(TAG, "need resample new interval" + interval);
        }
        // The live point always uses the current values, whether or not a sample was taken on this
        // tick.
        manager.addTrackPoint(speed, heartRate, hr, locationRecord.location);
    }

    private void addSpeed(double speed) {
        if (speeds != null) {
            speeds.add(speed);
        }
    }

    /**
     * Null records are skipped, which leaves locationRecords shorter than speeds; saveData then
     * fills those indexes with empty locations.
     */
    private void addLocationRecord(LocationRecord record) {
        if (locationRecords != null && record != null) {
            locationRecords.add(record);
        }
    }


    public void setAvgHeartRate(int hr) {
        avgHeartRate = hr;
    }

    /**
     * Time in zone is supplied from outside; this class only resets and saves it.
     */
    public void setInZoneTime(long inTTTime) {
        inZoneTime = inTTTime;
    }

}
