/*
 * Stores runs for a user in a SQLite database and reads them back as period summaries, per-minute
 * pace series, GPS tracks and device byte buffers. Every database call goes through GoUpDB with
 * the context given to setUp, and queries on the run table filter by a user ID, mostly that of
 * Session's current user. Device runs arrive as a 60-byte header handled by parseData, which
 * upserts the run row and primes the temp* fields, and then as detail packets that parseDetailData
 * or parseDetailData104 expand into the comma-separated record column, so parseData must run first
 * for each run. getBytes walks the same path in reverse, laying out a day's runs in the header and
 * 20-byte packet format those parsers read. A separate temp_track_point table holds the samples of
 * one track at a time for lookup by time.
 */
package com.cynerix.goup.manager;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.database.sqlite.SQLiteDatabase;

import com.cynerix.goup.db.GoUpDB;
import com.cynerix.goup.model.DeviceInfo;
import com.cynerix.goup.model.GpsTrackPoint;
import com.cynerix.goup.model.LocationRecord;
import com.cynerix.goup.model.RunInfo;
import com.cynerix.goup.model.RunRecord;
import com.cynerix.goup.model.Settings;
import com.cynerix.goup.model.TrackData;
import com.cynerix.goup.model.User;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Process-wide singleton; all state lives in the database except the context, the time zone and
 * the temp* fields shared by parseData and the detail parsers.
 */
public class RunManager {
	
	public static final String TAG = "RunManager";
	
    private static RunManager instance;

    /**
     * Set once by setUp and passed to GoUpDB on every call, so setUp has to run before any method
     * that touches the database.
     */
    private Context context;
    
    /**
     * Read from Session once, when the singleton is built; later changes to Session's zone are not
     * seen here, while parseData and getBytes read Session's zone directly.
     */
    protected TimeZone timeZone = Session.getInstance().appTimeZone;

    /**
     * Synchronized so two threads calling this at the same time can't each build an instance;
     * every caller gets the same object.
     */
    public static synchronized RunManager getInstance() {
        if (instance == null) {
            instance = new RunManager();
        }

        return instance;
    }
    
    /**
     * Returns the normalized current day when the date lies after it, else the date unchanged; a
     * range whose end is capped this way stops at the start of today, so runs starting today fall
     * outside the start_time < end bound.
     */
    private Date replaceByTodayIfNeeded(Date date) {
    	
    	Date today = AndUtils.getNormalizedDate(new Date(), timeZone);    	
    	if ( today.compareTo(date) < 0 ) {
    		return today;
    	} else {
    		return date;
    	}
    }

    /**
     * Sums the user's runs whose start_time lies in [startDate, endDate), then turns the totals
     * into per-day averages and a distance-weighted speed, and finally works out goal percentages
     * from Session's settings; with no user or no rows every number stays 0 and the times stay
     * null.
     */
    private RunInfo getRunInfo(Date startDate, Date endDate) {
        
        Date startTime = null;
        Date endTime = null;
        float pace = 0.0f;
    	int distance = 0;
    	long exerciseTime = 0;
    	int calories = 0;
    	int steps = 0;
    	float theSpeed = 0.0f;
    	long restTime = 0;
    	float maxSpeed = 0.0f;
    	float maxHr = 0.0f;
    	float avgHr = 0.0f;
    	long inZoneTime = 0;
    	
    	int goalExercisePercentage = 0;
    	int goalDistancePercentage = 0;

    	float tempDistGoal = 0.0f;
		float tempDist = 0.0f;
    	
        User user = Session.getInstance().user;
        if (user != null) {
            
            String startDateString = AndUtils.stringFromDate(startDate);
            String endDateString = AndUtils.stringFromDate(endDate);

            SQLiteDatabase db = GoUpDB.getInstance(context).getWritableDatabase();
            
            // Columns are read back by position below, so their order here must match the
            // getInt/getLong indexes 0 to 11.
            String sql = "SELECT start_time, end_time, average_speed, distance, exercise_time, calories, step, rest_time, max_speed, max_hr, averager_hr, in_zone_time FROM run WHERE ";
            
            sql += "start_time >= '" + startDateString + "' and ";
            sql += "start_time < '" + endDateString + "' and ";
            sql += "user_id = " + user.userID;
            Cursor c = db.rawQuery(sql, null);
            
            Date lastStartTime = null;
            int hrRuns = 0;

            double averageSpeed = 0;
            double distanceForAverage = 0;
            double timeForAverage = 0;
            int totalRunDays = 0;
            
            while (c.moveToNext()) {
            	
                String startTimeString = c.getString(0);
                Date startTimeDate = AndUtils.dateFromString(startTimeString);
                
                // startTime comes from the first row and endTime from the last row, in the order
                // the query returns them.
                if (startTime == null) {
                	startTime = startTimeDate;
                }
                
                String endTimeString = c.getString(1);
                endTime = AndUtils.dateFromString(endTimeString);
                
                int speed = c.getInt(2);
                double oneDistance = c.getInt(3);
                distance += oneDistance;
                exerciseTime += c.getLong(4);
                calories += c.getInt(5);
                steps += c.getInt(6);
                restTime += c.getLong(7);
                // Speed and heart-rate maxima are taken across all runs of the range, not averaged
                // like the totals.
                maxSpeed = Math.max(maxSpeed, c.getInt(8));
                maxHr = Math.max(maxHr, c.getInt(9));
                // Only runs with a positive average heart rate count toward hrRuns, so runs
                // without a heart rate don't pull the mean down.
                if (c.getInt(10) > 0) {
                	avgHr += c.getInt(10);
                	hrRuns++;
                }
                inZoneTime += c.getLong(11);
                
                // A run counts toward the speed only when its stored speed is positive; its time
                // is estimated as distance divided by speed, which gives a distance-weighted mean
                // below.
                if (speed > 0) {
                	averageSpeed += speed;
                	distanceForAverage += oneDistance;
                	timeForAverage += oneDistance/speed;
                }

                startTimeDate = AndUtils.getNormalizedDate(startTimeDate, timeZone);
                if (lastStartTime == null || !lastStartTime.equals(startTimeDate)) {
                	lastStartTime = startTimeDate;                    
                	totalRunDays++;
                }
            }
            
            // Totals are averaged over every day of the range
            int diffDays = AndUtils.daysBetween(startDate, endDate);
            // Example over 7 days with 10000 m in total: 10000 / 7 = 1428.57, plus 0.5, cast to
            // int gives 1429; the long fields use integer division and simply truncate.
            if (diffDays > 0) {
            	distance = (int) (distance * 1.0 / diffDays+ 0.5);
            	exerciseTime = exerciseTime / diffDays;
            	calories = (int) (calories * 1.0 / diffDays + 0.5);
            	steps = (int) (steps * 1.0 / diffDays + 0.5);
            	restTime = restTime / diffDays;
            	inZoneTime = inZoneTime / diffDays;
            }
            if (hrRuns > 0) {
            	avgHr = avgHr / hrRuns;
            }
            
			// Example: 5000 m at 100 and 5000 m at 50 give 50 + 100 = 150 time units, so 10000 /
			// 150 = 66.7, which the next step turns into 6.67 km/h, not the plain mean of 7.5.
			if ( timeForAverage > 0) {
				averageSpeed = distanceForAverage / timeForAverage;
			}
			
			// speeds are stored in 0.1 km/h
			theSpeed = (float) averageSpeed / 10.0f;
			// Pace is derived from the km/h figure, so both theSpeed and pace describe the same
			// weighted average.
			pace = AndUtils.paceFromSpeed(theSpeed);
			
			c.close(); 
        }
        
        // Calculate the percentage of both goalExercise and goalDistance in RunInfo
        Settings settings = Session.getInstance().settings;    
        
        // With no settings both percentages stay 0; the percentages use the per-day averages
        // computed above, not the raw totals.
        if (settings != null)
        {
        	long goalExerciseTime = settings.goalExerciseTime;
        	int goalDistance = settings.goalDistance;
        	if (goalExerciseTime > 0)
			{
        		// Example: 1800 s of exercise against a goal of 3600 s gives 1800 * 100 / 3600 =
        		// 50.
        		goalExercisePercentage = (int)((exerciseTime*100.0f)/goalExerciseTime);				
			}
			else
			{
				goalExercisePercentage = 0;
			}
        	if (settings.distanceUnit == Settings.DistanceUnit.MILE)
    		{
    			// In mile mode the goal is goalDistance divided by 100 and is compared with the
    			// run distance converted from km to miles; a goal of 500 becomes 5.0.
    			tempDistGoal = goalDistance/100.0f;
    			
    			tempDist = AndUtils.kmCovertToMile(distance/1000.0f);
    			if(tempDistGoal > 0)
    			{
    				goalDistancePercentage = (int)((tempDist/tempDistGoal)*100.0f);
    			}
    			else
    			{
    				goalDistancePercentage = 0;
    			}
    		}
    		else
    		{
    			if (goalDistance > 0)
    			{
    				// Example: 2500 against a goal of 5000 gives 2500 * 100 / 5000 = 50; distance
    				// and goal are used in the same unit.
    				goalDistancePercentage = (int)((distance*100.0f)/goalDistance);
    			}
    			else
    			{
    				goalDistancePercentage = 0;
    			}
    		}
        }
        
        RunInfo runInfo = new RunInfo(startTime, endTime, pace, distance, exerciseTime, restTime, calories, steps, theSpeed, maxSpeed, maxHr, avgHr, inZoneTime, goalExercisePercentage, goalDistancePercentage);
        
        return runInfo;
    }

    /**
     * Upserts a run keyed by start_time and user_id and returns its run_id, or -1 when the insert
     * or the ID lookup fails; the heart-rate and record columns are left to the callers.
     */
    private int addRunEntry(Date startTime, Date endTime, int runNo, long exerciseTime, long restTime, int steps,
                            int distance, int calories, int averageSpeed, int maxSpeed, int userID) {

        int newID = -1;

        SQLiteDatabase db = GoUpDB.getInstance(context).getWritableDatabase();

        String startTimeString = AndUtils.stringFromDate(startTime);
        String endTimeString = AndUtils.stringFromDate(endTime);

        // A second upload of the same run has the same start time, so it updates the existing row
        // instead of adding a duplicate.
        String sql = "SELECT run_id FROM run WHERE start_time='" + startTimeString + "' AND user_id=" + userID;
        
        Cursor c = db.rawQuery(sql, null);

        if (c != null) {
            if (c.moveToFirst()) {
                newID = c.getInt(0);
            }
            c.close();
        }

        if (newID != -1) {
            // A failed update is ignored and the existing run_id is still returned.
            sql = String.format(Locale.ENGLISH, "UPDATE run SET start_time='%s', end_time='%s', run_no=%d, exercise_time=%d, rest_time=%d, step=%d, distance=%d, calories=%d, average_speed=%d, max_speed=%d WHERE run_id=%d", startTimeString, endTimeString, runNo, exerciseTime, restTime, steps, distance, calories, averageSpeed, maxSpeed, newID);
            try {
                db.execSQL(sql);
            } catch (Exception e) {

            }
        } else {
            // last_insert_rowid is read on the same database handle right after the insert, which
            // is what ties it to this row.
            sql = String.format(Locale.ENGLISH, "INSERT INTO run (start_time, end_time, run_no, exercise_time, rest_time, step, distance, calories, average_speed, max_speed, user_id) values ('%s', '%s', %d, %d, %d, %d, %d, %d, %d, %d, %d)", startTimeString, endTimeString, runNo, exerciseTime, restTime, steps, distance, calories, averageSpeed, maxSpeed, userID);
            try {
                db.execSQL(sql);
                sql = "SELECT last_insert_rowid()";
                Cursor idCursor = db.rawQuery(sql, null);
                if (idCursor != null) {
                    if (idCursor.moveToFirst()) {
                        newID = idCursor.getInt(0);
                    }

                }
                idCursor.close();
            } catch (Exception e) {

            }
        }
        return newID;
    }

    // A run recorded on the phone, with its heart-rate results (average heart rate goes to averager_hr)
    public int addRunEntry(Date startTime, Date endTime, int runNo, long exerciseTime, long restTime, int steps,
                           int distance, int calories, int averageSpeed, int maxSpeed, int maxHr, int avgHr, long inZoneTime, int userID) {

        // Writes the shared columns first and only adds the heart-rate columns once a run_id is
        // known; a failed heart-rate update is logged but the ID is still returned.
        int newID = addRunEntry(startTime, endTime, runNo, exerciseTime, restTime, steps, distance, calories, averageSpeed, maxSpeed, userID);

        if (newID != -1) {
            SQLiteDatabase db = GoUpDB.getInstance(context).getWritableDatabase();
            String sql = String.format(Locale.ENGLISH, "UPDATE run SET max_hr=%d, averager_hr=%d, in_zone_time=%d WHERE run_id=%d", maxHr, avgHr, inZoneTime, newID);
            try {
                db.execSQL(sql);
            } catch (Exception e) {
                DLog.e(TAG, "addRunEntry hr failed");
            }
        }
        return newID;
    }

    // A run with its per-minute speeds (0.1 km/h) and heart rates, comma separated
    public int addRealRunRecord(Date startTime, Date endTime, int runNo, long exerciseTime, long restTime, int steps,
                                int distance, int calories, int averageSpeed, int maxSpeed, int userID, String speeds, String heartRates) {

        int newID = addRunEntry(startTime, endTime, runNo, exerciseTime, restTime, steps, distance, calories, averageSpeed, maxSpeed, userID);

        if (newID != -1) {
            SQLiteDatabase db = GoUpDB.getInstance(context).getWritableDatabase();
            try {
                // The speeds and heart rates are passed as bound arguments, so commas or quotes in
                // the strings reach the columns unchanged.
                db.execSQL("UPDATE run SET record=?, hr_record=? WHERE run_id=?", new Object[] { speeds, heartRates, newID });
            } catch (Exception e) {
                DLog.e(TAG, "addRealRunRecord record failed");
            }
        }
        return newID;
    }

    // The coordinates of a run: "lat,lon,lat,lon,..."
    public boolean addLocationRecord(int runID, String coordinates) {
        SQLiteDatabase db = GoUpDB.getInstance(context).getWritableDatabase();
        try {
            // INSERT OR REPLACE replaces a row only when the new one conflicts with a unique key
            // of the location table; returns false on any exception.
            db.execSQL("INSERT OR REPLACE INTO location (run_id, coordinates) VALUES (?, ?)", new Object[] { runID, coordinates });
            return true;
        } catch (Exception e) {
            DLog.e(TAG, "addLocationRecord failed");
            return false;
        }
    }

    /**
     * Overwrites the record column of one run with a comma-separated list; errors are ignored, so
     * a missing run simply stays unchanged.
     */
    private void updateRunRecord(int runID, String record) {
    	
    	SQLiteDatabase db = GoUpDB.getInstance(context).getWritableDatabase();
    	
    	String sql = String.format(Locale.ENGLISH, "UPDATE run set record = '%s' WHERE run_id = %d", record, runID);
    	
    	try {
			db.execSQL(sql);
		} catch (Exception e) {

		}
    }

    /**
     * Later calls with another context are ignored; the first non-null context stays for the life
     * of the singleton.
     */
    public void setUp(Context context) {
        if (this.context == null) {
            this.context = context;
        }
    }

    /**
     * Latest end_time among the user's runs, or null when there is no user or no run.
     */
    public Date getLastDate() {
    	Date date = null;
    	
    	User user = Session.getInstance().user;
    	if (user != null) {
    		SQLiteDatabase db = GoUpDB.getInstance(context).getWritableDatabase();
    		int userID = user.userID;
    		Cursor c = db.rawQuery("SELECT end_time FROM run WHERE user_id =" + userID + " ORDER BY end_time DESC LIMIT 1", null); 
    		if (c.moveToNext()) {
    			String string = c.getString(0);
    			date = AndUtils.dateFromString(string);
    		}
    		c.close();
    	}
    	return date;
    }
    
    /**
     * Covers noOfMonths months from the normalized month of the date; for the current month the
     * end is capped at today by replaceByTodayIfNeeded.
     */
    public RunInfo getMonthlyRunInfo(Date date, int noOfMonths) {

        Date startDate = AndUtils.getNormalizedMonth(date, timeZone);
        Date endDate = AndUtils.getDateOffsetMonth(startDate, noOfMonths, timeZone);
        
        endDate = replaceByTodayIfNeeded(endDate);

        return getRunInfo(startDate, endDate);
    }

    /**
     * Covers noOfDays days from the normalized day of the date.
     */
    public RunInfo getDailyRunInfo(Date date, int noOfDays) {
        Date startHour = AndUtils.getNormalizedDate(date, timeZone);
        Date endHour = AndUtils.getDateOffsetDay(startHour, noOfDays, timeZone);

        // Only exactly 7-day ranges are capped at today, so a 1-day query for today keeps its full
        // day.
        if (noOfDays == 7) {
        	endHour = replaceByTodayIfNeeded(endHour);	
        }

        
        return getRunInfo(startHour, endHour);
    }
    
    /**
     * One pace per day for noOfItems consecutive days, starting at the normalized date; a day
     * without runs adds the pace of a zero speed.
     */
    public List<Float> getDailyRunValues(Date date, int noOfItems) {

        List<Float> values = new ArrayList<Float>();

        for (int i = 0; i < noOfItems; i++) {

            date = AndUtils.getNormalizedDate(date, timeZone);

            RunInfo runInfo = getDailyRunInfo(date, 1);
            values.add(runInfo.pace);

            date = AndUtils.getDateOffsetDay(date, 1, timeZone);
        }

        return values;
    }

    /**
     * One pace per 7-day block; each block starts 7 days after the previous one, and a block
     * reaching past today is capped at today.
     */
    public List<Float> getWeeklyRunValues(Date date, int noOfItems) {

        List<Float> values = new ArrayList<Float>();
        for (int i = 0; i < noOfItems; i++) {

            date = AndUtils.getNormalizedDate(date, timeZone);

            RunInfo runInfo = getDailyRunInfo(date, 7);
            values.add(runInfo.pace);

            date = AndUtils.getDateOffsetDay(date, 7, timeZone);
        }

        return values;
    }

    /**
     * One pace per calendar month, each one starting at the next normalized month.
     */
    public List<Float> getMonthlyRunValues(Date date, int noOfItems) {

        List<Float> values = new ArrayList<Float>();

        for (int i = 0; i < noOfItems; i++) {

            date = AndUtils.getNormalizedMonth(date, timeZone);

            RunInfo runInfo = getMonthlyRunInfo(date, 1);
            values.add(runInfo.pace);

            date = AndUtils.getDateOffsetMonth(date, 1, timeZone);
        }

        return values;
    }
    
    /**
     * Returns the per-minute paces and speeds of the index-th run that started on the date's
     * normalized day, counted in the order the query returns rows; when index is past the last run
     * the lists are empty, runID is null and steps is 0.
     */
    public RunRecord getCurrentDayRunRecord(Date date, int index) {
    	
        Date startDate = AndUtils.getNormalizedDate(date, timeZone);
        
        List<Float> values = new ArrayList<Float>();
        
        List<Float> speedKmPerMinutes = new ArrayList<Float>();
        Integer runID = null;
        int steps = 0;
		
    	User user = Session.getInstance().user;
    	if (user != null) {
            
            Date endDate = AndUtils.getDateOffsetDay(startDate, 1, timeZone);
            
            String startDateString = AndUtils.stringFromDate(startDate);
            String endDateString = AndUtils.stringFromDate(endDate);

            SQLiteDatabase db = GoUpDB.getInstance(context).getWritableDatabase();
            
            String sql = "SELECT start_time, record, run_id, step FROM run WHERE ";
            
            sql += "start_time >= '" + startDateString + "' and ";
            sql += "start_time < '" + endDateString + "' and ";
            sql += "user_id = " + user.userID;
            
            Cursor c = db.rawQuery(sql, null);
            
            int count = 0;
            while (c.moveToNext()) {
                
            	// Every row is stepped through so the count reaches the index, but only that row
            	// is read.
            	if (count == index) {
            		
            		String startTimeString = c.getString(0);
            		String recordString = c.getString(1);
            		runID = c.getInt(2);
            		steps = c.getInt(3);
            		
            		Date startTimeDate = AndUtils.dateFromString(startTimeString);
            		// The record's start date becomes the run's own start time instead of the
            		// day's start.
            		startDate = startTimeDate;
            		
            		// The catch surrounds the whole loop, so a malformed entry stops parsing there
            		// and keeps the values already added.
            		try {
            			if (recordString != null) {
    						String[] strings = recordString.split(",");
    						
    						for (int i = 0; i < strings.length; i++) {
    							int speed = Integer.parseInt(strings[i]);
    							// The record holds speeds in 0.1 km/h: an entry of 105 becomes
    							// 10.5 km/h in speedKmPerMinutes and its pace in values.
    							float pace = AndUtils.paceFromSpeed(speed*1.0f/10);
    							speedKmPerMinutes.add(speed*1.0f/10);
    							values.add(Float.valueOf(pace));
    						}
    					}
            		} catch (Exception e) {

            		}
            	}
            	
            	count++;
            }
            
            c.close();
    	}
    	
        RunRecord runRecord = new RunRecord(startDate, values, speedKmPerMinutes, runID, steps);
        
        return runRecord;
    }
    
    /**
     * Joins every run of the date's normalized day into one minute series, starting at the first
     * run, with zero-pace minutes filling the gaps between runs; runID and start time are those of
     * the first row, and steps are summed over all rows.
     */
    public RunRecord getCurrentDayRunRecord(Date date) {
    	
    	Date firstStartTime = null;
        Date endTimeForCheck = null;
    	
        Date startDate = AndUtils.getNormalizedDate(date, timeZone);
        firstStartTime = startDate;
        endTimeForCheck = startDate;
        
        List<Float> values = new ArrayList<Float>();
        
        List<Float> speedKmPerMinutes = new ArrayList<Float>();
        Integer firstRunID = null;
        int steps = 0;
		
    	User user = Session.getInstance().user;
    	if (user != null) {
            
            Date endDate = AndUtils.getDateOffsetDay(startDate, 1, timeZone);
            
            String startDateString = AndUtils.stringFromDate(startDate);
            String endDateString = AndUtils.stringFromDate(endDate);

            SQLiteDatabase db = GoUpDB.getInstance(context).getWritableDatabase();
            
            String sql = "SELECT start_time, record, end_time record, run_id, step FROM run WHERE ";
            
            sql += "start_time >= '" + startDateString + "' and ";
            sql += "start_time < '" + endDateString + "' and ";
            sql += "user_id = " + user.userID;
            
            Cursor c = db.rawQuery(sql, null);
            
            int count = 0;
            while (c.moveToNext()) {
            	
        		String startTimeString = c.getString(0);
        		String recordString = c.getString(1);
        		String endTimeString = c.getString(2);
        		
        		Date startTimeDate = AndUtils.dateFromString(startTimeString);
        		Date endTime	= AndUtils.dateFromString(endTimeString);
        		
        		// For the first row endTimeForCheck becomes that run's own end, so no gap is
        		// filled before it.
        		if (count == 0) {
        			firstStartTime = startTimeDate;
        			endTimeForCheck = endTime;
        			firstRunID = c.getInt(3);
        		}
        		// Steps are added for every row, including runs whose record is null.
        		steps += c.getInt(4);
        		try {
        			if (recordString != null) {
        				
						String[] strings = recordString.split(",");
						// Example: the previous run ended at 08:30 and this one starts at 08:45,
						// so 15 zeros go into values before its minutes.
						if (endTimeForCheck.compareTo(startTimeDate) < 0)
						{
							// fill the minutes between the previous run and this one with 0
							long intervalInMinToFillEmpty = startTimeDate.getTime() - endTimeForCheck.getTime();	
							// Seconds divided by 60 with integer division, so a 90-second gap
							// fills 1 minute.
							intervalInMinToFillEmpty = TimeUnit.MILLISECONDS.toSeconds(intervalInMinToFillEmpty) / 60;
							for (int i = 0; i < intervalInMinToFillEmpty; i++) {	
								values.add(Float.valueOf(0.0f));
							}
						}
						// use this run's end time for the next run data
						endTimeForCheck = endTime;
						
						// Gap zeros go only into values, so values and speedKmPerMinutes have
						// different lengths when runs are apart.
						for (int i = 0; i < strings.length; i++) {
							int speed = Integer.parseInt(strings[i]);
							float pace = AndUtils.paceFromSpeed(speed*1.0f/10);							
							speedKmPerMinutes.add(speed*1.0f/10);							
							values.add(Float.valueOf(pace));
						}
					}
        		} catch (Exception e) {

        		}
            	
            	count++;
            	
            }
            
            c.close();
    	}
    	
        RunRecord runRecord = new RunRecord(firstStartTime, values, speedKmPerMinutes, firstRunID, steps);
        
        return runRecord;
    }
    
    /**
     * Number of the user's runs that started on the date's normalized day; 0 when there is no
     * user.
     */
    public int getNoOfRunRecords(Date date) {
    	
    	int count = 0;
    	
    	User user = Session.getInstance().user;
    	if (user != null) {
            
            Date startDate = AndUtils.getNormalizedDate(date, timeZone);
            Date endDate = AndUtils.getDateOffsetDay(startDate, 1, timeZone);
            
            String startDateString = AndUtils.stringFromDate(startDate);
            String endDateString = AndUtils.stringFromDate(endDate);

            SQLiteDatabase db = GoUpDB.getInstance(context).getWritableDatabase();
            
            String sql = "SELECT start_time FROM run WHERE ";
            
            sql += "start_time >= '" + startDateString + "' and ";
            sql += "start_time < '" + endDateString + "' and ";
            sql += "user_id = " + user.userID;
            
            Cursor c = db.rawQuery(sql, null);
            
            while (c.moveToNext()) {
            	count++;
            }
            
            c.close();
            
            return count;
    	}
    	
    	return count;
    }
    
    /**
     * Values of the index-th run of the day alone, with the same row order as
     * getCurrentDayRunRecord(date, index) uses.
     */
    public RunInfo getDailyRunInfoByIndex(Date date, int index) {
        Date startHour = AndUtils.getNormalizedDate(date, timeZone);
        Date endHour = AndUtils.getDateOffsetDay(startHour, 1, timeZone);
        
        return getRunInfoByIndex(startHour, endHour, index);
    }
    
    /**
     * Reads a 60-byte device run header, stores the run through addRunEntry and primes the temp*
     * fields for the detail packets that follow; returns the run_id, or -1 when there is no user,
     * the buffer is short, the start second is above 60 or the run falls on the reset-year date.
     */
    public int parseData(byte[] data) {

        int newID = -1;

        User user = Session.getInstance().user;
        DeviceInfo deviceInfo = Session.getInstance().deviceInfo;

        if (user != null) {
            if (data.length >= 60) {
                // Each time is stored as second, minute, hour, day, month and year bytes, with the
                // year counted from 2000.
                int startSecond = data[0] & 0xff;
                int startMinute = data[1] & 0xff;
                int startHour = data[2] & 0xff;
                int startDay = data[3] & 0xff;
                int startMonth = data[4] & 0xff;
                int startYear = (data[5] & 0xff) + 2000;

                int endSecond = data[6] & 0xff;
                int endMinute = data[7] & 0xff;
                int endHour = data[8] & 0xff;
                int endDay = data[9] & 0xff;
                int endMonth = data[10] & 0xff;
                int endYear = (data[11] & 0xff) + 2000;

                int runNo = data[15] & 0xff;

                int exerciseHour = data[20] & 0xff;
                int exerciseMinute = data[21] & 0xff;
                int exerciseSecond = data[22] & 0xff;
                int exerciseTenths = (data[23] & 0xff) / 10;

                int restHour = data[24] & 0xff;
                int restMinute = data[25] & 0xff;
                int restSecond = data[26] & 0xff;
                int restTenths = (data[27] & 0xff) / 10;
                
                // Multi-byte fields are little-endian: bytes 29 to 32 equal to 0x10, 0x27, 0, 0
                // give 0x2710 = 10000 steps.
                int steps = ((data[32] & 0xff) << 24) | ((data[31] & 0xff) << 16) | ((data[30] & 0xff) << 8) | (data[29] & 0xff); 
                int distance = ((data[36] & 0xff) << 24) | ((data[35] & 0xff) << 16) | ((data[34] & 0xff) << 8) | (data[33] & 0xff);
                int calories = ((data[43] & 0xff) << 24) | ((data[42] & 0xff) << 16) | ((data[41] & 0xff) << 8) | (data[40] & 0xff);
                int averageSpeed = ((data[45] & 0xff) << 8) | (data[44] & 0xff);
                int maxSpeed = ((data[47] & 0xff) << 8) | (data[46] & 0xff);

                // A start second above 60 makes the whole header be skipped and -1 be returned.
                if (startSecond <= 60) {

            		// Skip records dated January 1st of the device's reset year or earlier
                    if (deviceInfo != null)
                    {
                    	if (startYear <= deviceInfo.getResetYear() && startMonth == 1 && startDay == 1) 
                    	{
                        	return newID;
                    	}
                    }
                    
                    // Shadows the field and reads Session's current zone, so a zone change after
                    // construction still applies to parsed runs.
                    TimeZone timeZone = Session.getInstance().appTimeZone;
                    Date startTime = AndUtils.getDateByInt(startYear, startMonth, startDay, startHour, startMinute, startSecond, timeZone);
                    Date endTime = AndUtils.getDateByInt(endYear, endMonth, endDay, endHour, endMinute, endSecond, timeZone);

                    // Example: 1 h 2 min 3 s becomes 3600 + 120 + 3 = 3723 seconds; the tenths
                    // bytes are not added.
                    long exerciseTime = exerciseHour * 60 * 60 + exerciseMinute * 60 + exerciseSecond;
                    long restTime = restHour * 60 * 60 + restMinute * 60 + restSecond;

                    // The detail parsers stop after tempNoOfMinutes values, use tempAverageSpeed
                    // in place of 0x1a bytes and count added minutes from 0, so this must run
                    // before the packets of the same run arrive.
                    tempNoOfMinutes = exerciseHour * 60 + exerciseMinute;
                    tempNoOfMinutesAdded = 0;
                    tempAverageSpeed = averageSpeed;

                    int userID = user.userID;
                    newID = addRunEntry(startTime, endTime, runNo, exerciseTime, restTime, steps, distance, calories, averageSpeed, maxSpeed, userID);
                }
            }
        }

        return newID;
    }

    /**
     * Shared between parseData and the detail parsers: set by the header, advanced by each packet;
     * tempString collects parseDetailData104's output across packets.
     */
    private int tempNoOfMinutes;
    private int tempAverageSpeed;
    private int tempNoOfMinutesAdded;
    private StringBuilder tempString;
    
    /**
     * Expands a 40-byte packet into per-minute speeds, writing each byte 15 times and stopping
     * once tempNoOfMinutes values exist, then stores the list in the run's record column; buffers
     * shorter than 40 bytes are ignored.
     */
    public void parseDetailData(byte[] data, int runID) {
    	
    	int inputDataUnit = 15;
    	int lastValue = 0;
    	
    	StringBuilder string = new StringBuilder();
    	
    	if (data.length >= 40) {
    		
    		for (int i = 0; i < 16; i++) {
				int value = data[i] & 0xff;
				
				// A 0x1a byte is replaced by the header's average speed before it is repeated.
				if (value == 0x1a) {
					value = tempAverageSpeed;
				}
				
				lastValue = value;
				
				// The check before the inner loop stops the first block once the run's minutes are
				// full.
				if (tempNoOfMinutesAdded >= tempNoOfMinutes) {
					break;
				}
				
				// Example: for a 20-minute run the first byte is written 15 times and the second 5
				// times, then the counter reaches 20 and the loops stop.
				for (int j = 0; j < inputDataUnit; j++) {
					
					if (tempNoOfMinutesAdded == 0) {
						string.append(value);
					} 
					else {
						string.append("," + value);
					}
					
					tempNoOfMinutesAdded++;
					
					if (tempNoOfMinutesAdded >= tempNoOfMinutes) {
						break;
					}
				}	
			}
    		
    		// Bytes 20 to 35 form a second block of 16 values, read only while minutes are still
    		// missing; here a 0x1a byte repeats the previous value.
    		if (tempNoOfMinutesAdded < tempNoOfMinutes) {
    			for (int i = 20; i < 36; i++) {
    				
    				int value = data[i] & 0xff;
    				
    				if (value == 0x1a) {
    					value = lastValue;
    				}
    				
    				lastValue = value;
    				
    				for (int j = 0; j < inputDataUnit; j++) {
    					
    					if (tempNoOfMinutesAdded == 0) {
    						string.append(value);
    					} else {
    						string.append("," + value);
    					}
    					
    					tempNoOfMinutesAdded++;
    					
    					if (tempNoOfMinutesAdded >= tempNoOfMinutes) {
    						break;
    					}
    				}
    			}
    		}
    		  		
    		// Writes only the values built in this call, overwriting whatever the record column
    		// held before.
    		updateRunRecord(runID, string.toString());
    	}
    }
    
    /**
     * The user's newest runs first, at most number of them, each with start and end time,
     * distance, exercise time, steps and speed; pace, calories, rest time and heart rate are left
     * at 0.
     */
    public List<RunInfo> getRunList(int number) {
    	
    	Date startTime = null;
        Date endTime = null;
        
    	int distance = 0;
    	long exerciseTime = 0;
    	int steps = 0;
    	float theSpeed = 0.0f;
    	
    	List<RunInfo> runList = new ArrayList<RunInfo>();
    	
        User user = Session.getInstance().user;
        if (user != null) {
                        
            SQLiteDatabase db = GoUpDB.getInstance(context).getWritableDatabase();
            
            String sql = "SELECT start_time, end_time, average_speed, distance, exercise_time, calories, step FROM run WHERE ";          
            sql += "user_id = " + user.userID;
            sql += " ORDER BY";
            sql += " start_time DESC";
            
            Cursor c = db.rawQuery(sql, null);
            int count = 0;
                    
            while (c.moveToNext()) {
            	
            	// The cursor is still walked to the end, but rows past number are only counted.
            	if (count < number)
            	{
            		startTime = null;
                    endTime = null;
                    
                	distance = 0;
                	exerciseTime = 0;
                	steps = 0;
                	theSpeed = 0.0f;
                	
                    String startTimeString = c.getString(0);
                    Date startTimeDate = AndUtils.dateFromString(startTimeString);
                    
                    if (startTime == null) {
                    	startTime = startTimeDate;
                    }
                    
                    String endTimeString = c.getString(1);
                    endTime = AndUtils.dateFromString(endTimeString);
                    
                    double oneDistance = c.getInt(3);
                    distance = (int) oneDistance;
                    exerciseTime = c.getLong(4);
                    steps = c.getInt(6);
                    // Stored speed is in 0.1 km/h, so 105 becomes 10.5.
                    theSpeed = c.getLong(2)*1.0f/10;
                    
                    RunInfo run = new RunInfo(startTime, endTime, 0.0f, distance, exerciseTime, 0, 0, steps, theSpeed, 0, 0, 0, 0, 0, 0);
                    runList.add(run);
            	}
            	count++;
            }
            		
            c.close();
    			
        }
        return runList;
    }

    /**
     * Like getRunInfo but for the single index-th run of the range: the fields are that run's own
     * values, with no per-day division, and with no such row they stay 0 and the times null.
     */
    private RunInfo getRunInfoByIndex(Date startDate, Date endDate, int index) {
        
        Date startTime = null;
        Date endTime = null;
        float pace = 0.0f;
    	int distance = 0;
    	long exerciseTime = 0;
    	int calories = 0;
    	int steps = 0;
    	float theSpeed = 0.0f;
    	long restTime = 0;
    	float maxSpeed = 0.0f;
    	float maxHr = 0.0f;
    	float avgHr = 0.0f;
    	long inZoneTime = 0;
    	
    	int goalExercisePercentage = 0;
    	int goalDistancePercentage = 0;
    	
    	float tempDistGoal = 0.0f;
		float tempDist = 0.0f;
		
        User user = Session.getInstance().user;
        if (user != null) {
        	
        	double totalDistance = 0;
    		double totalHour = 0;
    		double averageSpeed = 0;
            
            String startDateString = AndUtils.stringFromDate(startDate);
            String endDateString = AndUtils.stringFromDate(endDate);
            
            SQLiteDatabase db = GoUpDB.getInstance(context).getWritableDatabase();
            
            String sql = "SELECT start_time, end_time, average_speed, distance, exercise_time, calories, step, rest_time, max_speed, max_hr, averager_hr, in_zone_time FROM run WHERE ";
            
            sql += "start_time >= '" + startDateString + "' and ";
            sql += "start_time < '" + endDateString + "' and ";
            sql += "user_id = " + user.userID;
            
            Cursor c = db.rawQuery(sql, null);
            int i = 0;
            
            while (c.moveToNext()) {
            	
            	// Rows before the index are skipped by counting, in the order the query returns
            	// them.
            	if (i != index) {
            		i++;
            		continue;
            	}
            	
                String startTimeString = c.getString(0);
                Date startTimeDate = AndUtils.dateFromString(startTimeString);
                
                if (startTime == null) {
                	startTime = startTimeDate;
                }
                
                String endTimeString = c.getString(1);
                endTime = AndUtils.dateFromString(endTimeString);
                
                int speed = c.getInt(2);
                double oneDistance = c.getInt(3);
                distance += oneDistance;
                exerciseTime += c.getLong(4);
                calories += c.getInt(5);
                steps += c.getInt(6);
                restTime = c.getLong(7);
                maxSpeed = c.getInt(8);
                maxHr = c.getInt(9);
                avgHr = c.getInt(10);
                inZoneTime = c.getLong(11);
                
                // For one run, distance / (distance / speed) gives back the stored speed; when its
                // distance is 0, totalHour stays 0 and the stored speed is used as it is.
                if (speed > 0) {
                	totalDistance += oneDistance;
                	totalHour += oneDistance/speed;
                	averageSpeed += speed;
                }
                
                // Only one row is read; the break leaves the rest of the cursor unread.
                break;
            }
            
			if ( totalHour > 0) {
				averageSpeed = totalDistance / totalHour;
			}
			
			// speeds are stored in 0.1 km/h
			theSpeed = (float)averageSpeed / 10.0f;
			pace = AndUtils.paceFromSpeed(theSpeed);
            
			c.close(); 
        }
        
        // Calculate the percentage of both goalExercise and goalDistance in RunInfo
        Settings settings = Session.getInstance().settings;        
        // Same goal rules as getRunInfo, applied to this one run's totals.
        if (settings != null)
        {
        	long goalExerciseTime = settings.goalExerciseTime;
        	int goalDistance = settings.goalDistance;
        	if (goalExerciseTime > 0)
			{
				goalExercisePercentage = (int)((exerciseTime*100.0f)/goalExerciseTime);				
			}
			else
			{
				goalExercisePercentage = 0;
			}
        	if (settings.distanceUnit == Settings.DistanceUnit.MILE)
    		{
    			tempDistGoal = goalDistance/100.0f;
    			
    			tempDist = AndUtils.kmCovertToMile(distance/1000.0f);
    			if(tempDistGoal > 0)
    			{
    				goalDistancePercentage = (int)((tempDist/tempDistGoal)*100.0f);				
    			}
    			else
    			{
    				goalDistancePercentage = 0;
    			}
    		}
    		else
    		{
    			if (goalDistance > 0)
    			{
    				goalDistancePercentage = (int)((distance*100.0f)/goalDistance);
    			}
    			else
    			{
    				goalDistancePercentage = 0;
    			}
    		}
        }
          
        RunInfo runInfo = new RunInfo(startTime, endTime, pace, distance, exerciseTime, restTime, calories, steps, theSpeed, maxSpeed, maxHr, avgHr, inZoneTime, goalExercisePercentage, goalDistancePercentage);
        
        return runInfo;
    }
    
    /**
     * Takes packets of at least 20 bytes, one minute per byte from bytes 0 to 15, and appends them
     * to tempString until the run's tempNoOfMinutes are collected; only then is the whole list
     * written to the record column.
     */
    public void parseDetailData104(byte[] data, int runID) {
    	
    	int inputDataUnit = 1;
    	
    	StringBuilder string = new StringBuilder();
    	
    	if (data.length >= 20) {
    		
    		for (int i = 0; i < 16; i++) {
				int value = data[i] & 0xff;
				
				if (value == 0x1a) {
					value = tempAverageSpeed;
				}
				
				if (tempNoOfMinutesAdded >= tempNoOfMinutes) {
					break;
				}
				
				for (int j = 0; j < inputDataUnit; j++) {
					
					// The StringBuilder for the run is created when the first minute is added,
					// which is after parseData reset the counter to 0.
					if (tempNoOfMinutesAdded == 0) {
						string.append(""+value);
						tempString = new StringBuilder();
					} 
					else {
						string.append(""+","+value);
					}
					
					tempNoOfMinutesAdded++;
					
					if (tempNoOfMinutesAdded >= tempNoOfMinutes) {
						break;
					}
				}	
			}
    		
    		// Accumulate packets until all minutes of the run are received
    		if (tempString != null) {
    			tempString.append(string);

        		// Example: a 40-minute run arrives as packets of 16, 16 and 8 minutes, and only
        		// the third call writes the record.
        		if (tempNoOfMinutesAdded >= tempNoOfMinutes) {
            		updateRunRecord(runID, tempString.toString());		
        		}
    		}
    	}
    }	

    // Like getDailyRunInfo, without moving the end back to today
    public RunInfo getDailyRunInfo1(Date date, int noOfDays) {
        Date startHour = AndUtils.getNormalizedDate(date, timeZone);
        Date endHour = AndUtils.getDateOffsetDay(startHour, noOfDays, timeZone);

        return getRunInfo(startHour, endHour);
    }

    // Daily exercise time (s), starting 30 days before the date
    public List<Float> getDailyRunValuesExeTimeBack(Date date, int noOfItems) {

        List<Float> values = new ArrayList<Float>();

        // Example: with 31 items the values run from 30 days before the date up to the date's own
        // day.
        date = AndUtils.getDateOffsetDay(date, -30, timeZone);
        for (int i = 0; i < noOfItems; i++) {

            date = AndUtils.getNormalizedDate(date, timeZone);

            RunInfo runInfo = getDailyRunInfo1(date, 1);
            values.add((float) runInfo.exerciseTime);

            date = AndUtils.getDateOffsetDay(date, 1, timeZone);
        }

        return values;
    }

    // Daily distance (km), starting at the date
    public List<Float> getDailyRunValuesWithDistance(Date date, int noOfItems) {

        List<Float> values = new ArrayList<Float>();

        for (int i = 0; i < noOfItems; i++) {

            date = AndUtils.getNormalizedDate(date, timeZone);

            RunInfo runInfo = getDailyRunInfo1(date, 1);
            // Example: 2500 becomes 2.5.
            values.add(runInfo.distance / 1000.0f);

            date = AndUtils.getDateOffsetDay(date, 1, timeZone);
        }

        return values;
    }

    // The days of getDailyRunValuesExeTimeBack: starting 30 days before the date
    public List<Date> getDailyDateValues2(Date date, int noOfItems) {

        // Produces the same days in the same order as getDailyRunValuesExeTimeBack, so index i of
        // both lists refers to one day.
        List<Date> values = new ArrayList<Date>();

        date = AndUtils.getDateOffsetDay(date, -30, timeZone);
        for (int i = 0; i < noOfItems; i++) {

            date = AndUtils.getNormalizedDate(date, timeZone);
            values.add(date);
            date = AndUtils.getDateOffsetDay(date, 1, timeZone);
        }

        return values;
    }

    /**
     * Earliest start_time among the user's runs, or null when there is no user or no run.
     */
    public Date getFirstDate() {
    	Date date = null;

    	User user = Session.getInstance().user;
    	if (user != null) {
    		SQLiteDatabase db = GoUpDB.getInstance(context).getWritableDatabase();
    		Cursor c = db.rawQuery("SELECT start_time FROM run WHERE user_id =" + user.userID + " ORDER BY start_time ASC LIMIT 1", null);
    		if (c.moveToNext()) {
    			date = AndUtils.dateFromString(c.getString(0));
    		}
    		c.close();
    	}
    	return date;
    }

    // Calories of the runs started on that day
    public double getCaloriesBurned(Date date) {
        Date startDate = AndUtils.getNormalizedDate(date, timeZone);
        Date endDate = AndUtils.getDateOffsetDay(startDate, 1, timeZone);

        return getCaloriesBurnedInRange(startDate, endDate);
    }

    // Calories of the runs started from beginDate to lastDate, both days included
    public double getCaloriesBurned(Date beginDate, Date lastDate) {
        Date startDate = AndUtils.getNormalizedDate(beginDate, timeZone);
        // Example: a begin date of Monday afternoon and a last date of Wednesday morning give the
        // range from Monday's normalized day up to Thursday's, three whole days.
        Date endDate = AndUtils.getDateOffsetDay(AndUtils.getNormalizedDate(lastDate, timeZone), 1, timeZone);

        return getCaloriesBurnedInRange(startDate, endDate);
    }

    /**
     * Sums calories of the user's runs with start_time in [startDate, endDate); 0 when there is no
     * user or no run.
     */
    private double getCaloriesBurnedInRange(Date startDate, Date endDate) {
        double calories = 0;

        User user = Session.getInstance().user;
        if (user != null) {
            SQLiteDatabase db = GoUpDB.getInstance(context).getWritableDatabase();

            String sql = "SELECT calories FROM run WHERE ";
            sql += "start_time >= '" + AndUtils.stringFromDate(startDate) + "' and ";
            sql += "start_time < '" + AndUtils.stringFromDate(endDate) + "' and ";
            sql += "user_id = " + user.userID;

            Cursor c = db.rawQuery(sql, null);
            while (c.moveToNext()) {
                calories += c.getDouble(0);
            }
            c.close();
        }
        return calories;
    }

    // The run starting within offset seconds of startTime, or -1
    public int getRunIDByOffset(Date startTime, int offset) {
        int runID = -1;

        User user = Session.getInstance().user;
        if (user != null) {
            // The window is inclusive at both ends: an offset of 60 accepts runs starting up to
            // one minute before or after startTime.
            String fromString = AndUtils.stringFromDate(AndUtils.getDateOffsetSecond(startTime, -offset, timeZone));
            String toString = AndUtils.stringFromDate(AndUtils.getDateOffsetSecond(startTime, offset, timeZone));

            SQLiteDatabase db = GoUpDB.getInstance(context).getWritableDatabase();
            String sql = "SELECT run_id FROM run WHERE start_time >= '" + fromString + "' and start_time <= '" + toString
                    + "' and user_id = " + user.userID + " LIMIT 1";
            Cursor c = db.rawQuery(sql, null);
            if (c.moveToFirst()) {
                runID = c.getInt(0);
            }
            c.close();
        }
        return runID;
    }

    // The track of the index-th run of the day
    public TrackData getTrackData(Date date, int index) {
        // The run ID is -1 when the day has fewer runs than index + 1, which gives the empty
        // track.
        return getTrackData(getRunIDByIndex(date, index), false);
    }

    // As getTrackData, with the strap's heart rates
    public TrackData getTrackDataS(Date date, int index) {
        return getTrackData(getRunIDByIndex(date, index), true);
    }

    // The track of the run starting at startTime: runId -1 when there is no such run, fileName "" when no track is stored
    public TrackData getTrackData(Date startTime) {
        int runID = -1;

        User user = Session.getInstance().user;
        if (user != null && startTime != null) {
            SQLiteDatabase db = GoUpDB.getInstance(context).getWritableDatabase();
            // Only an exact start_time match is found; otherwise the ID stays -1 and the default
            // empty track is returned.
            String sql = "SELECT run_id FROM run WHERE start_time = '" + AndUtils.stringFromDate(startTime) + "' and user_id = " + user.userID;
            Cursor c = db.rawQuery(sql, null);
            if (c.moveToFirst()) {
                runID = c.getInt(0);
            }
            c.close();
        }
        return getTrackData(runID, false);
    }

    /**
     * Position index in the day's rows, in the order the query returns them; -1 when
     * moveToPosition fails because the index is out of range.
     */
    private int getRunIDByIndex(Date date, int index) {
        int runID = -1;

        User user = Session.getInstance().user;
        if (user != null) {
            Date startDate = AndUtils.getNormalizedDate(date, timeZone);
            Date endDate = AndUtils.getDateOffsetDay(startDate, 1, timeZone);

            SQLiteDatabase db = GoUpDB.getInstance(context).getWritableDatabase();

            String sql = "SELECT run_id FROM run WHERE ";
            sql += "start_time >= '" + AndUtils.stringFromDate(startDate) + "' and ";
            sql += "start_time < '" + AndUtils.stringFromDate(endDate) + "' and ";
            sql += "user_id = " + user.userID;

            Cursor c = db.rawQuery(sql, null);
            if (c.moveToPosition(index)) {
                runID = c.getInt(0);
            }
            c.close();
        }
        return runID;
    }

    /**
     * Builds a TrackData from the run's track_data row; the defaults (interval 5, empty file name,
     * empty lists) stay when the ID is -1 or no row exists.
     */
    private TrackData getTrackData(int runID, boolean withHeartRates1) {
        TrackData trackData = new TrackData();
        trackData.runId = runID;
        trackData.interval = 5;
        trackData.fileName = "";
        trackData.locations = new ArrayList<LocationRecord>();
        trackData.speeds = new ArrayList<Double>();
        trackData.heartRates = new ArrayList<Integer>();
        trackData.heartRates1 = new ArrayList<Integer>();

        if (runID == -1) {
            return trackData;
        }

        SQLiteDatabase db = GoUpDB.getInstance(context).getWritableDatabase();
        Cursor c = db.rawQuery("SELECT time_interval, speed_record, hr_record, coordinates, file_name, hr_record1 FROM track_data WHERE run_id = " + runID, null);
        if (c.moveToFirst()) {
            // A stored interval of 0 or less keeps the default of 5.
            if (c.getInt(0) > 0) {
                trackData.interval = c.getInt(0);
            }
            for (String value : splitRecord(c.getString(1))) {
                // Empty fields become 0 so each sample keeps its position in the list.
                trackData.speeds.add(value.length() > 0 ? Double.parseDouble(value) : 0.0);
            }
            for (String value : splitRecord(c.getString(2))) {
                trackData.heartRates.add(value.length() > 0 ? Integer.parseInt(value) : 0);
            }
            // "lat,lon" pairs; an empty pair is a sample without a position
            String[] coordinates = splitRecord(c.getString(3));
            // Example: "1.5,2.5,,,3,4" gives two locations, the empty middle pair is skipped and a
            // trailing unpaired value is ignored, so locations can be shorter than speeds.
            for (int i = 0; i + 1 < coordinates.length; i += 2) {
                if (coordinates[i].length() > 0 && coordinates[i + 1].length() > 0) {
                    trackData.locations.add(new LocationRecord(Double.parseDouble(coordinates[i]), Double.parseDouble(coordinates[i + 1])));
                }
            }
            if (c.getString(4) != null) {
                trackData.fileName = c.getString(4);
            }
            // heartRates1 stays empty unless the strap variant asked for it.
            if (withHeartRates1) {
                for (String value : splitRecord(c.getString(5))) {
                    trackData.heartRates1.add(value.length() > 0 ? Integer.parseInt(value) : 0);
                }
            }
        }
        c.close();

        return trackData;
    }

    /**
     * Null or empty gives no fields; the limit of -1 keeps trailing empties, so "5,," gives "5",
     * "" and "".
     */
    private String[] splitRecord(String record) {
        if (record == null || record.length() == 0) {
            return new String[0];
        }
        return record.split(",", -1);
    }

    // Keeps the samples of one track for resampling (replaces the previous ones)
    public void addTempTrackPoints(List<GpsTrackPoint> trackPoints) {
        addTempTrackPoints(trackPoints, false);
    }

    // As addTempTrackPoints, with the strap's heart rates
    public void addTempTrackPointsS(List<GpsTrackPoint> trackPoints) {
        addTempTrackPoints(trackPoints, true);
    }

    /**
     * Replaces the whole temp_track_point table in one transaction; if any insert throws,
     * setTransactionSuccessful is skipped and the delete is rolled back too, so the previous
     * samples stay.
     */
    private void addTempTrackPoints(List<GpsTrackPoint> trackPoints, boolean withHeartRate1) {
        SQLiteDatabase db = GoUpDB.getInstance(context).getWritableDatabase();
        db.beginTransaction();
        try {
            db.execSQL("DELETE FROM temp_track_point");
            for (GpsTrackPoint point : trackPoints) {
                // A point without a location is stored as 0,0, which getTempTrackPoint reads back
                // as no position.
                double latitude = point.location != null ? point.location.getLatitude() : 0;
                double longitude = point.location != null ? point.location.getLongitude() : 0;
                db.execSQL("INSERT INTO temp_track_point (point_time, speed, heart_rate, heart_rate1, latitude, longitude) VALUES (?, ?, ?, ?, ?, ?)",
                        new Object[] { AndUtils.stringFromDate(point.pointTime), point.speed, point.heartRate,
                                withHeartRate1 ? point.heartRate1 : 0, latitude, longitude });
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            DLog.e(TAG, "addTempTrackPoints failed: " + e.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    // The last sample at or before the time; a blank sample (no position) when there is none
    public GpsTrackPoint getTempTrackPoint(Date time) {
        return getTempTrackPoint(time, false);
    }

    // As getTempTrackPoint, with the strap's heart rate
    public GpsTrackPoint getTempTrackPointS(Date time) {
        return getTempTrackPoint(time, true);
    }

    /**
     * Returns the newest sample at or before the time; with no such sample the blank point built
     * first is returned unchanged.
     */
    private GpsTrackPoint getTempTrackPoint(Date time, boolean withHeartRate1) {
        GpsTrackPoint point = new GpsTrackPoint(time, 0.0f, 0, 0, null);

        SQLiteDatabase db = GoUpDB.getInstance(context).getWritableDatabase();
        String sql = "SELECT speed, heart_rate, heart_rate1, latitude, longitude FROM temp_track_point WHERE point_time <= '"
                + AndUtils.stringFromDate(time) + "' ORDER BY point_time DESC LIMIT 1";
        Cursor c = db.rawQuery(sql, null);
        if (c.moveToFirst()) {
            point.speed = c.getFloat(0);
            point.heartRate = c.getInt(1);
            // Without the strap flag heartRate1 keeps the value from the constructor.
            if (withHeartRate1) {
                point.heartRate1 = c.getInt(2);
            }
            double latitude = c.getDouble(3);
            double longitude = c.getDouble(4);
            // 0,0 is a sample without a position
            if (latitude != 0 || longitude != 0) {
                Location location = new Location("");
                location.setLatitude(latitude);
                location.setLongitude(longitude);
                point.location = location;
            }
        }
        c.close();
        return point;
    }

    // The samples of a watch track (every interval seconds): speeds (km/h), heart rates, "lat,lon" pairs
    public void addTrackData(int runID, int interval, String speeds, String heartRates, String coordinates, String fileName) {
        // Without hr_record1; the strap variant below also writes that column. INSERT OR REPLACE
        // replaces a row only on a unique-key conflict, and failures are only logged.
        SQLiteDatabase db = GoUpDB.getInstance(context).getWritableDatabase();
        try {
            db.execSQL("INSERT OR REPLACE INTO track_data (run_id, time_interval, speed_record, hr_record, coordinates, file_name) VALUES (?, ?, ?, ?, ?, ?)",
                    new Object[] { runID, interval, speeds, heartRates, coordinates, fileName });
        } catch (Exception e) {
            DLog.e(TAG, "addTrackData failed: " + e.getMessage());
        }
    }

    // As addTrackData, with the strap's heart rates
    public void addTrackDataS(int runID, int interval, String speeds, String heartRates, String heartRates1, String coordinates, String fileName) {
        SQLiteDatabase db = GoUpDB.getInstance(context).getWritableDatabase();
        try {
            db.execSQL("INSERT OR REPLACE INTO track_data (run_id, time_interval, speed_record, hr_record, hr_record1, coordinates, file_name) VALUES (?, ?, ?, ?, ?, ?, ?)",
                    new Object[] { runID, interval, speeds, heartRates, heartRates1, coordinates, fileName });
        } catch (Exception e) {
            DLog.e(TAG, "addTrackDataS failed: " + e.getMessage());
        }
    }

    /**
     * Deletes only the user's rows in the run table; the other tables are not touched here.
     */
    public void clearRunData(User user) {
        
        SQLiteDatabase db = GoUpDB.getInstance(context).getWritableDatabase();
        
        String sql = String.format(Locale.ENGLISH, "DELETE FROM run WHERE user_id = %d", user.userID);
        
        try {
            db.execSQL(sql);
            DLog.e("", "DELETE success");
        } catch (Exception e) {
            DLog.e("", "DELETE failed");
        }
    }
	
	/**
	 * Serializes each run of the date's normalized day as a 60-byte header followed by 20-byte
	 * speed packets, matching the offsets parseData and parseDetailData104 read; each run is
	 * looked up twice by the same index, once for its totals and once for its minute speeds.
	 */
	public byte[] getBytes(Date date) {
		
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		
		int noOfRecords = getNoOfRunRecords(date);
		
		for (int index = 0; index < noOfRecords; index++) {
			
			RunInfo runInfo = getDailyRunInfoByIndex(date, index);
			RunRecord runRecord = getCurrentDayRunRecord(date, index);
			
			// startTime
			
			int[] intArray = AndUtils.timeArrayByDate(runInfo.startTime, Session.getInstance().appTimeZone);
			int year = intArray[0];
			int month = intArray[1];
			int day = intArray[2];
			int hour = intArray[3];
			int minute = intArray[4];
			int second = intArray[5];
			
			// ByteArrayOutputStream.write(int) keeps only the low 8 bits, so each time field takes
			// one byte, second first, at offsets 0 to 5 and 6 to 11.
			stream.write(second);
			stream.write(minute);
			stream.write(hour);
			stream.write(day);
			stream.write(month);
			stream.write(year);
			
			// endTime
			
			intArray = AndUtils.timeArrayByDate(runInfo.endTime, Session.getInstance().appTimeZone);
			year = intArray[0];
			month = intArray[1];
			day = intArray[2];
			hour = intArray[3];
			minute = intArray[4];
			second = intArray[5];
			
			stream.write(second);
			stream.write(minute);
			stream.write(hour);
			stream.write(day);
			stream.write(month);
			stream.write(year);
			
			// Offsets 12 to 18 are zero, so the run number byte parseData reads at offset 15 comes
			// back as 0; offset 19 carries 0xfb.
			byte[] zeros = {0,0,0,0,0,0,0};
			stream.write(zeros, 0, zeros.length);
			
			stream.write(0xfb);
			
			// exercise_time
			
			intArray = AndUtils.timesFromTimeInterval(runInfo.exerciseTime);
			int exerciseHour = intArray[0];
			int exerciseMinute = intArray[1];
			int exerciseSecond = intArray[2];
			
			// Offsets 20 to 22 hold hours, minutes and seconds of exercise and offset 23 the
			// tenths, written as 0.
			stream.write(exerciseHour);
			stream.write(exerciseMinute);
			stream.write(exerciseSecond);
			stream.write(0);
			
			int[] timesFromTimeInterval = AndUtils.timesFromTimeInterval(runInfo.exerciseTime);
			int exerciseHourTimes = timesFromTimeInterval[0];
			int exerciseMinuteTimes = timesFromTimeInterval[1];
			int exerciseSecondTimes = timesFromTimeInterval[2];
			
			// Offsets 24 to 28 are zero, so parseData reads no rest time from this buffer.
			stream.write(0);
			stream.write(0);
			stream.write(0);
			stream.write(0);
			stream.write(0);
			
			// step
			
			int steps = runInfo.steps;
			
			// Offsets 29 to 32, low byte first, as parseData rebuilds them; distance follows at 33
			// to 36.
			stream.write(steps);
			stream.write((steps >> 8));
			stream.write((steps >> 16));
			stream.write((steps >> 24));
			
			// distance
			
			int distance = runInfo.distance;
			stream.write(distance);
			stream.write((distance >> 8));
			stream.write((distance >> 16));
			stream.write((distance >> 24));
			
			// Offsets 37 to 39; calories then take 40 to 43.
			stream.write(0);
			stream.write(1);
			stream.write(0xfb);
			
			// calories
			
			int calories = runInfo.calories;
			stream.write(calories);
			stream.write((calories >> 8));
			stream.write((calories >> 16));
			stream.write((calories >> 24));
			
			// averageSpeed
			
			float pace = runInfo.pace;
			// Speed is rebuilt from the stored pace and written in 0.1 km/h at offsets 44 and 45,
			// truncated: 10.57 km/h becomes 105.
			float speed = AndUtils.speedFromPace(pace);
			int speedTimesTenInt = (int) (speed*10.0f);
			stream.write(speedTimesTenInt);
			stream.write((speedTimesTenInt >> 8));
			
			// maxSpeed
			
			int maxSpeed = 0;
			stream.write(maxSpeed);
			stream.write((maxSpeed >> 8));
			
			// data_counter
			
			int noOfData = runRecord.speedKmPerMinutes.size();
			
			// Ceiling division: 40 minutes need (40 + 15) / 16 = 3 packets, the last with 8
			// values.
			int noOfPackets = (noOfData + 15)/16;
			
			stream.write(noOfPackets);
			
			stream.write(1);
			
			byte[] zeros2 = {0, 0, 0, 0, 0, 0, 0, 0};
			stream.write(zeros2, 0, zeros2.length);
			
			// The header ends at offset 59, so one run's header is exactly the 60 bytes parseData
			// requires.
			stream.write(2);
			stream.write(0xfb);
			
			int noOfDataAdded = 0;
			
			int count = 0;
			
			// Each packet is 16 minute speeds in 0.1 km/h followed by four trailer bytes, 20 bytes
			// in all, the minimum parseDetailData104 accepts.
			while (noOfDataAdded < noOfData) {
				
				for (int j = 0; j < 16; j++) {
					
					if (noOfDataAdded < noOfData) {
						float speedKmPerMinute = runRecord.speedKmPerMinutes.get(noOfDataAdded);
						int speedKmPerMinuteTimesTen = (int) (speedKmPerMinute*10.0f);
						stream.write(speedKmPerMinuteTimesTen);
						noOfDataAdded++;
					}
					else {
						// Unused slots of the last packet are padded with 0x1a; parseDetailData104
						// stops at the minute count before reaching them.
						stream.write(0x1a);
					}
				}
				
				count++;
				
				stream.write(0);
				stream.write(0);
				// The header's byte 58 carries 2, so the packets follow with 3, 4 and so on.
				stream.write(count + 2);
				stream.write(0xfb);
			}
		}
		
		// Runs follow one another with no separator; with no runs on the day the array is empty.
		return stream.toByteArray();
	}
}
