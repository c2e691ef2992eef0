/*
 * Records the points of the workout in progress in the SQLite table current_track and reads them
 * back thinned out, choosing a sampling stride from the elapsed exercise time. A shared instance
 * from getInstance keeps the Context used to open GoUpDB for every query. addTrackPoint appends
 * rows, and getSpeedHeartRateInfo(long) maps the time to a stride through getStepWithExerciseTime
 * and keeps only rows whose track_id is a multiple of it. needResample tells a caller when that
 * stride has changed, so an earlier result should be rebuilt. deleteCurrentRecord empties
 * current_lap, current_track and current_location so the next workout starts with no rows.
 */
package com.cynerix.goup.manager;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import com.cynerix.goup.db.GoUpDB;
import com.cynerix.goup.model.SpeedHeartRateInfo;
import com.cynerix.goup.util.DLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CurrentWorkoutManager {
    /**
     * Created lazily by getInstance; the Context passed on that first call is the one kept for
     * every later database access.
     */
    private static CurrentWorkoutManager instance = null;
    public static final String TAG = CurrentWorkoutManager.class.getSimpleName();

    private Context context = null;

    /**
     * Range limits are in seconds, so exercise times passed to this class are compared as seconds.
     */
    final int TIME_RANGE_10_MINS = 10 * 60;  // 10 mins
    final int TIME_RANGE_1_HOUR = 60 * 60;  // 1 hour
    final int TIME_RANGE_2_HOUR = 2 * TIME_RANGE_1_HOUR;  // 2 hours
    final int TIME_RANGE_3_HOUR = 3 * TIME_RANGE_1_HOUR;  // 3 hours
    final int TIME_RANGE_4_HOUR = 4 * TIME_RANGE_1_HOUR;  // 4 hours
    final int TIME_RANGE_5_HOUR = 5 * TIME_RANGE_1_HOUR;
    final int TIME_RANGE_6_HOUR = 6 * TIME_RANGE_1_HOUR;
    final int TIME_RANGE_7_HOUR = 7 * TIME_RANGE_1_HOUR;
    final int TIME_RANGE_8_HOUR = 8 * TIME_RANGE_1_HOUR;
    final int TIME_RANGE_9_HOUR = 9 * TIME_RANGE_1_HOUR;
    final int TIME_RANGE_10_HOUR = 10 * TIME_RANGE_1_HOUR;
    final int TIME_RANGE_11_HOUR = 11 * TIME_RANGE_1_HOUR;
    final int TIME_RANGE_12_HOUR = 12 * TIME_RANGE_1_HOUR;
    final int TIME_RANGE_13_HOUR = 13 * TIME_RANGE_1_HOUR;
    final int TIME_RANGE_14_HOUR = 14 * TIME_RANGE_1_HOUR;
    final int TIME_RANGE_15_HOUR = 15 * TIME_RANGE_1_HOUR;
    final int TIME_RANGE_16_HOUR = 16 * TIME_RANGE_1_HOUR;
    final int TIME_RANGE_17_HOUR = 17 * TIME_RANGE_1_HOUR;
    final int TIME_RANGE_18_HOUR = 18 * TIME_RANGE_1_HOUR;
    final int TIME_RANGE_19_HOUR = 19 * TIME_RANGE_1_HOUR;
    final int TIME_RANGE_20_HOUR = 20 * TIME_RANGE_1_HOUR;
    final int TIME_RANGE_21_HOUR = 21 * TIME_RANGE_1_HOUR;
    final int TIME_RANGE_22_HOUR = 22 * TIME_RANGE_1_HOUR;
    final int TIME_RANGE_23_HOUR = 23 * TIME_RANGE_1_HOUR;
    final int TIME_RANGE_24_HOUR = 24 * TIME_RANGE_1_HOUR;

    /**
     * Strides in rows; a stride of 6 keeps track_ids 6, 12, 18 and so on.
     */
    final int STEP_10_MINS = 2;
    final int STEP_1_HOUR = 6;
    final int STEP_2_HOUR = 12;
    final int STEP_3_HOUR = 36;
    final int STEP_4_HOUR = 36;
    final int STEP_5_HOUR = 36;
    final int STEP_6_HOUR = 36;
    final int STEP_7_HOUR = 72;
    final int STEP_8_HOUR = 72;
    final int STEP_9_HOUR = 72;
    final int STEP_10_HOUR = 72;
    final int STEP_11_HOUR = 72;
    final int STEP_12_HOUR = 72;
    final int STEP_13_HOUR = 144;
    final int STEP_14_HOUR = 144;
    final int STEP_15_HOUR = 144;
    final int STEP_16_HOUR = 144;
    final int STEP_17_HOUR = 144;
    final int STEP_18_HOUR = 144;
    final int STEP_19_HOUR = 144;
    final int STEP_20_HOUR = 144;
    final int STEP_21_HOUR = 144;
    final int STEP_22_HOUR = 144;
    final int STEP_23_HOUR = 144;
    final int STEP_24_HOUR = 144;

    public CurrentWorkoutManager(Context context) {
        this.context = context;
    }

    /**
     * Synchronized so two threads calling at once cannot each build an instance; any Context
     * passed after the first is ignored.
     */
    public static synchronized CurrentWorkoutManager getInstance(Context context) {
        if (instance == null) {
            instance = new CurrentWorkoutManager(context);
        }

        return instance;

    }

    /**
     * Returns true once the time has crossed into a range with another stride; e.g. info built at
     * 3000 s has step 6, and at 3700 s the stride is 12, so this returns true.
     */
    public boolean needResample(SpeedHeartRateInfo info, long exerciseTime) {
        int step = getStepWithExerciseTime(exerciseTime);
        boolean result = false;
        if (step != info.step) {
            result = true;
        }

        return result;
    }

    /**
     * Data for the chart at the given elapsed time; each call runs a fresh query, so the result
     * reflects rows inserted up to now.
     */
    public SpeedHeartRateInfo getSpeedHeartRateInfo(long exerciseTime) {
        int step = getStepWithExerciseTime(exerciseTime);

        SpeedHeartRateInfo result = getSpeedHeartRateInfo(step);
        return result;

    }

    /**
     * Locale.US keeps '.' as the decimal separator whatever the device locale, so the numbers stay
     * valid SQL; speed is rounded to 2 decimals and coordinates to 6. Height is always written as
     * 0 and lap_no as 1, which the read query filters on. location must not be null, since it is
     * read before any try.
     */
    public void addTrackPoint(double speed, int heartRate,int hbHeartRate, Location location) {
        String strSQL = String.format(Locale.US, "INSERT INTO current_track (heart_rate, heart_beat_heart_rate, speed, height, latitude, longitude, lap_no) VALUES (%d,%d, %.2f, 0, %.6f, %.6f, 1)",
                heartRate,hbHeartRate, speed, location.getLatitude(), location.getLongitude());

        SQLiteDatabase db = GoUpDB.getInstance(this.context).getWritableDatabase();

        // Insert errors are logged and swallowed, so a failed point is just missing from the
        // track.
        try {
            db.execSQL(strSQL);
            DLog.e(TAG, "addTrackPoint success");
        } catch (Exception ex) {
            DLog.e(TAG, "addTrackPoint failure");
        }
    }

    /**
     * Each DELETE has its own try, so a failure on one table still lets the others be cleared; the
     * three are not one transaction.
     */
    public void deleteCurrentRecord() {
        // current_lap
        String strSQL = "DELETE FROM current_lap";

        SQLiteDatabase db = GoUpDB.getInstance(this.context).getWritableDatabase();

        try {
            db.execSQL(strSQL);
            DLog.e(TAG, "DELETE FROM current_lap success");
        } catch (Exception ex) {
            DLog.e(TAG, "DELETE FROM current_lap failure");
        }

        // current_track
        strSQL = "DELETE FROM current_track";

        try {
            db.execSQL(strSQL);
            DLog.e(TAG, "DELETE FROM current_track success");
        } catch (Exception ex) {
            DLog.e(TAG, "DELETE FROM current_track failure");
        }

        // current_location
        strSQL = "DELETE FROM current_location";

        db = GoUpDB.getInstance(this.context).getWritableDatabase();

        try {
            db.execSQL(strSQL);
            DLog.e(TAG, "DELETE FROM current_location success");
        } catch (Exception ex) {
            DLog.e(TAG, "DELETE FROM current_location failure");
        }

    }

    /**
     * Builds four parallel lists in which index i holds the speed, heart rate, second heart rate
     * and position of the same row, in track_id order. The stride comes from
     * getStepWithExerciseTime, so it is never 0 in the modulo.
     */
    private SpeedHeartRateInfo getSpeedHeartRateInfo(int step) {

        List<Double> speeds = new ArrayList<Double>();
        List<Integer> heartRates = new ArrayList<Integer>();
        List<Integer> heartBeatHeartRates = new ArrayList<Integer>();
        List<Location> locations = new ArrayList<Location>();

        SQLiteDatabase db = GoUpDB.getInstance(this.context).getWritableDatabase();


        // %% becomes a literal % for SQLite's modulo, so only rows whose track_id is a multiple of
        // step are returned.
        String strSQL = String.format(Locale.US, "SELECT track_id, heart_rate, speed, height, latitude, longitude,heart_beat_heart_rate " +
                "FROM current_track WHERE lap_no = 1 AND track_id %% %d = 0 " +
                "ORDER BY track_id", step);

        Cursor c = db.rawQuery(strSQL, null);
        if (c != null) {
            while (c.moveToNext()) {
                // Column indexes follow the SELECT list order: 1 heart_rate, 2 speed, 4 latitude,
                // 5 longitude, 6 heart_beat_heart_rate.
                int heart_rate = c.getInt(1);
                double speed = c.getDouble(2);
                double latitude = c.getDouble(4);
                double longitude = c.getDouble(5);
                int hbHeart_rate = c.getInt(6);
                speeds.add(speed);
                heartRates.add(heart_rate);
                heartBeatHeartRates.add(hbHeart_rate);
                // The Location only carries the coordinates; no other field is set.
                Location location = new Location("");
                location.setLatitude(latitude);
                location.setLongitude(longitude);
                locations.add(location);

            }
            c.close();
        }

        // With a null cursor or no matching rows the lists are empty but the info still records
        // the stride.
        SpeedHeartRateInfo info = new SpeedHeartRateInfo(step, speeds, heartRates,heartBeatHeartRates,locations);

        return info;
    }

    /**
     * Returns the stride that cuts trackPoints rows to about time/step samples. E.g. time 1800 s
     * gives step 6 and requestPoints 300; with 900 rows resultPoints is 150, so the stride is
     * 900/300 = 3; with 3600 rows it is 3600/300 = 12.
     */
    public int getStepWithTrackPointsAndExerciseTime(int trackPoints, long time) {
        // get step with exercise time
        int step = getStepWithExerciseTime(time);



        step = getStepWithExerciseTime(time);

        int requestPoints = (int)(time / step);
        int resultPoints = trackPoints / step;
        DLog.e(TAG,"total track point:" + trackPoints);
        DLog.e(TAG, "track result:" + resultPoints + " request:" + requestPoints);

        // step bases on track time
        int resultStep = 1;
        if (resultPoints < requestPoints) {
            // Below 10 minutes, when there are fewer rows than requested, every row is kept. From
            // 600 s on, requestPoints is at least 100, so the division below cannot be by zero.
            if (time < TIME_RANGE_10_MINS) {
                resultStep = 1;
            } else {
                resultStep = trackPoints/requestPoints;
                resultStep = Math.max(1,resultStep);
            }
        } else {
            // very short workouts request no points at all
            resultStep = requestPoints > 0 ? trackPoints/requestPoints : 1;
            resultStep = Math.max(1,resultStep);
        }

        DLog.e(TAG, "trackSteps:" + resultStep);

        return resultStep;
    }

    /**
     * Effective strides: up to 600 s gives 2, up to 1 h 6, up to 2 h 12, up to 6 h 36, up to 12 h
     * 72, beyond that 144. Limits are exclusive, so exactly 3600 s still gives 6.
     */
    public int getStepWithExerciseTime(long time) {
        int step = STEP_10_MINS;
        if (time > TIME_RANGE_24_HOUR) {
            step = STEP_24_HOUR;
        } else if(time > TIME_RANGE_23_HOUR) {
            step = STEP_23_HOUR;
        } else if(time > TIME_RANGE_22_HOUR) {
            step = STEP_22_HOUR;
        } else if(time > TIME_RANGE_21_HOUR) {
            step = STEP_21_HOUR;
        } else if(time > TIME_RANGE_20_HOUR) {
            step = STEP_20_HOUR;
        } else if(time > TIME_RANGE_19_HOUR) {
            step = STEP_19_HOUR;
        } else if(time > TIME_RANGE_18_HOUR) {
            step = STEP_18_HOUR;
        } else if(time > TIME_RANGE_17_HOUR) {
            step = STEP_17_HOUR;
        } else if(time > TIME_RANGE_16_HOUR) {
            step = STEP_16_HOUR;
        } else if(time > TIME_RANGE_15_HOUR) {
            step = STEP_15_HOUR;
        } else if(time > TIME_RANGE_14_HOUR) {
            step = STEP_14_HOUR;
        } else if(time > TIME_RANGE_13_HOUR) {
            step = STEP_13_HOUR;
        } else if(time > TIME_RANGE_12_HOUR) {
            step = STEP_13_HOUR;
        } else if(time > TIME_RANGE_11_HOUR) {
            step = STEP_12_HOUR;
        } else if(time > TIME_RANGE_10_HOUR) {
            step = STEP_12_HOUR;
        } else if(time > TIME_RANGE_9_HOUR) {
            step = STEP_12_HOUR;
        } else if(time > TIME_RANGE_8_HOUR) {
            step = STEP_12_HOUR;
        } else if(time > TIME_RANGE_7_HOUR) {
            step = STEP_12_HOUR;
        } else if(time > TIME_RANGE_6_HOUR) {
            step = STEP_12_HOUR;
        } else if(time > TIME_RANGE_5_HOUR) {
            step = STEP_6_HOUR;
        } else if(time > TIME_RANGE_4_HOUR) {
            step = STEP_5_HOUR;
        } else if(time > TIME_RANGE_3_HOUR) {
            step = STEP_4_HOUR;
        } else if(time > TIME_RANGE_2_HOUR) {
            step = STEP_3_HOUR;
        } else if(time > TIME_RANGE_1_HOUR) {
            step = STEP_2_HOUR;
        } else if(time > TIME_RANGE_10_MINS) {
            step = STEP_1_HOUR;
        }

        return step;
    }
}
