/*
 * Stores sleep sessions for the session user in the SQLite sleep table and reads them back as
 * per-day averages, per-day or per-week series and minute-by-minute records. Sessions arrive from
 * a device as one summary packet for parseData, followed by detail packets for parseDetailData;
 * they can also come from parseJson or makeTestData, and all of these write through addSleepEntry.
 * The detail packets build a comma-separated string of per-minute state codes in instance fields
 * and save it to the row once the last packet arrives, so parseData must run first for the same
 * session. Read methods select rows whose end_time falls in a half-open [start, end) window for
 * the session user. getBytes, toJson and toLenovoMovementJson write one day's rows back out. Every
 * database call passes the context stored by setUp to GoUpDB.
 */
package com.cynerix.goup.manager;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cynerix.goup.db.GoUpDB;
import com.cynerix.goup.model.DeviceInfo;
import com.cynerix.goup.model.Settings;
import com.cynerix.goup.model.SleepInfo;
import com.cynerix.goup.model.SleepRecord;
import com.cynerix.goup.model.User;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SleepManager {
	public static final String TAG = "SleepManager";
	private static SleepManager instance;
	private Context context;

	/**
	 * Number of detail packets announced by the last summary packet, read from bytes 11-12;
	 * parseDetailData uses it to know when the record is complete.
	 */
	private int tempDetailDataLength;
	/**
	 * Minutes that each detail sample stands for, read from byte 13 of the summary packet; each
	 * sample code is repeated this many times in the record.
	 */
	private int tempInputDataInterval;
	/**
	 * Length of the current session in minutes, from start to end; the record being built stops
	 * growing once it holds this many entries.
	 */
	private int tempNoOfMinutes;
	/**
	 * Minutes appended to tempString so far; parseData sets it back to zero for each new session.
	 */
	private int tempNoOfMinutesAdded;
	/**
	 * The record being built, as comma-separated codes 0, 1 or 2. A detail packet with sequence 2
	 * replaces it with a new buffer, and a later packet with no buffer in place adds nothing.
	 */
	private StringBuffer tempString;
    /**
     * Read from Session once, when the singleton is built. Methods that use this.timeZone do not
     * see later changes to Session.appTimeZone, while parseData, getBytes and the JSON methods
     * read Session each time.
     */
    protected TimeZone timeZone = Session.getInstance().appTimeZone;


	/**
	 * Creates the one instance on first use; synchronized so two threads cannot each build one.
	 */
	public static synchronized SleepManager getInstance() {
		if (instance == null) {
			instance = new SleepManager();
		}
		return instance;
	}

    /**
     * Clamps a range end that lies in the future to midnight at the start of today, in
     * this.timeZone. A week that starts two days ago then ends at today's midnight, so with the
     * half-open end_time test, rows that end today fall outside the range.
     */
    private Date replaceByTodayIfNeeded(Date date) {
        Date today = AndUtils.getNormalizedDate(new Date(), this.timeZone);
        if (today.compareTo(date) < 0) {
            return today ;
        }
        return date;
    }

	/**
	 * A null context is ignored, so a context stored earlier stays in use.
	 */
	public void setUp(Context context) {
		if (context != null) {
			this.context = context;
		}
	}

	/**
	 * Adds the five durations of every row for the session user whose end_time is in [startTime,
	 * endTime), then divides each sum by the number of days between the two bounds, giving a
	 * per-day average in the same units as the columns. With no user, all values are zero and both
	 * dates are null. dbStartTime is the start of the first row the cursor returns and dbEndTime
	 * is the end of the last one.
	 */
	public SleepInfo getSleepInfo(Date startTime, Date endTime) {
        long sleepTime = 0;
        long deepSleepTime = 0;
        long lightSleepTime = 0;
        long wakeUpTime = 0;
        long sleepTar = 0;
        int days = 0;
        Date dbStartTime = null;
        Date dbEndTime = null ;
		User user = Session.getInstance().user;
		if (user != null) {
            String s1 = AndUtils.stringFromDate(startTime);
            String s2 = AndUtils.stringFromDate(endTime);
			SQLiteDatabase db = GoUpDB.getInstance(context)
					.getWritableDatabase();
			String sql = "SELECT sleep_time, deep_sleep_time, light_sleep_time, wake_up_time, sleep_target, start_time, end_time FROM sleep WHERE ";
			// The bounds are formatted by AndUtils.stringFromDate and compared with end_time as
			// text, so rows are assigned to a period by when they end, not when they start.
			sql += "end_time >= '" + s1 + "' and end_time < '" + s2 + "' and ";
			sql += "user_id = " + user.userID;
            Cursor c = db.rawQuery(sql, null);
            Date before = null ;
			while (c.moveToNext()) {
                sleepTime += c.getLong(0);
                deepSleepTime += c.getLong(1) ;
                lightSleepTime += c.getLong(2);
                wakeUpTime += c.getLong(3);
                sleepTar += c.getLong(4) ;

                s1 = c.getString(5) ;
                s2 = c.getString(6);
                Date start = AndUtils.dateFromString(s1);
                Date end = AndUtils.dateFromString(s2) ;

                if (dbStartTime == null) {
                    dbStartTime = start ;
                }
                dbEndTime = end ;
                end = AndUtils.getNormalizedDate(end, this.timeZone) ;

                if (before != null && before.equals(end)) {
                    continue;
                }

                before = end ;
                days ++ ;
			}
            // The divisor is the calendar span of the request, not the number of rows, so days
            // with no data lower the average. Two rows of 28800 s in a 7-day range give 57600 / 7
            // = 8228 s with integer division.
            days = AndUtils.daysBetween(startTime, endTime);
            DLog.e(TAG, "sleep time: " + sleepTime + "count: "+days);
            // A zero-day span skips the division and returns the raw sums.
            if (days > 0) {
                sleepTime /= days;
                deepSleepTime /= days;
                lightSleepTime /= days;
                wakeUpTime /= days;
                sleepTar /= days;

            }
			c.close();
		}
        SleepInfo sleepInfo = new SleepInfo(sleepTime, deepSleepTime, lightSleepTime, wakeUpTime, sleepTar, dbStartTime, dbEndTime);
        return sleepInfo;
    }

    /**
     * Runs the same windowed query as getSleepInfo but returns only the row at the zero-based
     * position indexRacord in cursor order, with no averaging. An index past the last row gives
     * zeros and null dates.
     */
    private SleepInfo getSleepInfoByIndex(Date startTime, Date endTime, int indexRacord) {
        long sleepTime = 0;
        long deepSleepTime = 0;
        long lightSleepTime = 0;
        long wakeUpTime = 0;
        long sleepTar = 0;
        Date dbStartTime = null;
        Date dbEndTime = null ;
        User user = Session.getInstance().user;
        if (user != null) {
            String s1 = AndUtils.stringFromDate(startTime);
            String s2 = AndUtils.stringFromDate(endTime);
            SQLiteDatabase db = GoUpDB.getInstance(context)
                    .getWritableDatabase();
            String sql = "SELECT sleep_time, deep_sleep_time, light_sleep_time, wake_up_time, sleep_target, start_time, end_time FROM sleep WHERE ";
            sql += "end_time >= '" + s1 + "' and end_time < '" + s2 + "' and ";
            sql += "user_id = " + user.userID;
            Cursor c = db.rawQuery(sql, null);
            int index = 0 ;
            while (c.moveToNext()) {
                // Rows before the wanted position are counted and skipped. The loop breaks right
                // after the wanted row, so later rows are never read.
                if (indexRacord != index) {
                    index ++ ;
                    continue;
                }
                sleepTime = c.getLong(0);
                deepSleepTime = c.getLong(1) ;
                lightSleepTime = c.getLong(2);
                wakeUpTime = c.getLong(3);
                sleepTar = c.getLong(4) ;

                s1 = c.getString(5) ;
                s2 = c.getString(6);
                Date start = AndUtils.dateFromString(s1);
                Date end = AndUtils.dateFromString(s2) ;

                if (dbStartTime == null) {
                    dbStartTime = start ;
                }
                dbEndTime = end ;

                DLog.e("","sleepTime:" + sleepTime + " deepSleepTime:" + deepSleepTime + " lightSleepTime" + lightSleepTime);
                break;
            }
            c.close();
        }

        SleepInfo sleepInfo = new SleepInfo(sleepTime, deepSleepTime, lightSleepTime, wakeUpTime, sleepTar, dbStartTime, dbEndTime);
        return sleepInfo;
    }

    /**
     * Gives count values, one for each consecutive 7-day window from startTime, each the per-day
     * average of sleep_time in raw column units. Unlike getWeeklySleepValues, it does not convert
     * to hours.
     */
    private List<Float> getSleepValues(Date startTime, long interval, int count) {
        DLog.e(TAG, "getSleepValues");
        List<Float> results = new ArrayList<Float>();
        for (int i = 0 ; i < count ; i++) {
            startTime = AndUtils.getNormalizedDate(startTime, this.timeZone) ;
            SleepInfo sleepInfo = getDailySleepInfo(startTime, 7) ;
            float sleep = sleepInfo.sleepTime;
            results.add(sleep);
            startTime = AndUtils.getDateOffsetDay(startTime, 7, this.timeZone) ;
        }
        return results;
    }


	/**
	 * Latest end_time of any row for the session user; null when there is no user or no row.
	 */
	public Date getLastDate() {
        Date lastDate = null ;
		User user = Session.getInstance().user;
        if (user != null) {
            SQLiteDatabase db = GoUpDB.getInstance(context)
                    .getWritableDatabase();
            String sql = "SELECT end_time FROM sleep WHERE user_id =" + user.userID + " ORDER BY end_time DESC LIMIT 1";
            Cursor c = db.rawQuery(sql, null);
            if (c.moveToNext()) {
                String s1 = c.getString(0);
                lastDate = AndUtils.dateFromString(s1);
            }
            c.close();
        }
        return lastDate;
    }

    /**
     * Earliest start_time of any row for the session user; null when there is no user or no row.
     */
    public Date getFirstDate() {
        Date firstDate = null ;
        SQLiteDatabase db = GoUpDB.getInstance(context)
                .getWritableDatabase();
		User user = Session.getInstance().user;
		if (user != null) {
			String sql = "SELECT start_time FROM sleep WHERE user_id =" + user.userID + " ORDER BY start_time ASC LIMIT 1";
			Cursor c = db.rawQuery(sql, null);
			if (c.moveToNext()) {
                String s1 = c.getString(0);
                firstDate = AndUtils.dateFromString(s1);
			}
			c.close();
		}
		return firstDate;
	}

    /**
     * Counts sleep as the averaged deep plus light time, not the stored sleep_time. The target is
     * the averaged sleep_target when the connected device reports supportSleepTarget, otherwise
     * settings.goalSleep. For example, deep 18000 plus light 7200 is 25200; against a target of
     * 28800 that gives 25200 * 100 / 28800 = 87. With no target, a zero target or no settings, the
     * result is 0.
     */
    public float getGoalPercentage(Date date, int period) {
        DLog.e(TAG, "getGoalPercentage");
        SleepInfo sleepInfo = getDailySleepInfo(date, period);
        long deepSleepTime = sleepInfo.deepSleepTime;
        long lightSleepTime = sleepInfo.lightSleepTime;
        long sleepTime = deepSleepTime + lightSleepTime;
        int percentage = 0;
        DeviceInfo deviceInfo = Session.getInstance().deviceInfo;
        if (deviceInfo != null && deviceInfo.supportSleepTarget()) {
            long sTarget = sleepInfo.sleepTarget;
            if (sTarget > 0) {
                // The cast applies to sleepTime before the multiply, so this is int arithmetic and
                // the result is a whole percentage, truncated, that can exceed 100.
                percentage = (int) sleepTime * 100 / (int) sTarget;
            }
        } else {
            Settings settings = Session.getInstance().settings;
            if (settings != null) {
                long goal = settings.goalSleep;
                if (goal > 0) {
                    percentage = (int) sleepTime * 100 / (int) goal;
                }
            }
        }
        return percentage;
    }

	/**
	 * Window from the first day of date's month through the next `month` months, clamped to today,
	 * then averaged per day over that span.
	 */
	public SleepInfo getMonthlySleepInfo(Date date, int month) {
        Date start = AndUtils.getNormalizedMonth(date, this.timeZone) ;
        Date end = AndUtils.getDateOffsetMonth(start, month, this.timeZone) ;
        end = replaceByTodayIfNeeded(end);
        return getSleepInfo(start, end) ;
    }

    /**
     * Window of `days` days from midnight of date. Only a 7-day window is clamped to today; other
     * lengths may reach into the future and be averaged over their full span.
     */
    public SleepInfo getDailySleepInfo(Date date, int days) {
        Date start = AndUtils.getNormalizedDate(date, this.timeZone) ;
        Date end = AndUtils.getDateOffsetDay(start, days, this.timeZone) ;
        if (days == 7) {
            end = replaceByTodayIfNeeded(end);
        }
        DLog.e(TAG, "getDailySleepInfo: " + start + " ,,,: " + end);
        return getSleepInfo(start, end) ;
    }

    /**
     * Picks the indexRecord-th row whose end_time falls on date's calendar day; pairs with
     * getCurrentDaySleepRecord(date, index) for the same row position.
     */
    public SleepInfo getDailySleepInfoByIndex(Date date, int indexRecord) {
        Date start = AndUtils.getNormalizedDate(date, this.timeZone) ;
        Date end = AndUtils.getDateOffsetDay(start, 1, this.timeZone) ;
        return getSleepInfoByIndex(start, end, indexRecord) ;
    }

    /**
     * One value per day for count days from startTime: that day's sleep_time total in hours, since
     * a one-day window averages over 1 day. For example, 28800 s becomes 8.0.
     */
    public List<Float> getDailySleepValues(Date startTime, int count) {
        DLog.e(TAG, "getDailySleepValues");
        List<Float> results = new ArrayList<Float>();
        for (int i = 0 ; i < count; i++) {
            startTime = AndUtils.getNormalizedDate(startTime, this.timeZone) ;
            SleepInfo sleepInfo = getDailySleepInfo(startTime, 1) ;
            float sleepTime = sleepInfo.sleepTime * 1.0f / 60.0f / 60.0f;
            results.add(sleepTime);
            startTime = AndUtils.getDateOffsetDay(startTime, 1, this.timeZone) ;
        }
        return results;
    }

    /**
     * Computes exactly the same per-day hour values as getDailySleepValues.
     */
    public List<Float> getDailySleepValuesSleepTime(Date startTime, int count) {
        DLog.e(TAG, "getDailySleepValuesSleepTime");
        List<Float> results = new ArrayList<Float>();
        for (int i = 0 ; i < count; i++) {
            startTime = AndUtils.getNormalizedDate(startTime, this.timeZone) ;
            SleepInfo sleepInfo = getDailySleepInfo(startTime, 1) ;
            float sleepTime = sleepInfo.sleepTime * 1.0f / 60.0f / 60.0f;
            results.add(sleepTime);
            startTime = AndUtils.getDateOffsetDay(startTime, 1, this.timeZone) ;
        }
        return results;
    }

    /**
     * Same per-day hour series, but it starts 30 days before startTime; with count 30 the last
     * value is the day before startTime.
     */
    public List<Float> getDailySleepValuesOf30(Date startTime, int count) {
        DLog.e(TAG, "getDailySleepValuesOf30");
        List<Float> results = new ArrayList<Float>();
        startTime = AndUtils.getDateOffsetDay(startTime, -30, this.timeZone);
        for (int i = 0 ; i < count; i++) {
            startTime = AndUtils.getNormalizedDate(startTime, this.timeZone) ;
            SleepInfo sleepInfo = getDailySleepInfo(startTime, 1) ;
            float sleepTime = sleepInfo.sleepTime * 1.0f / 60.0f / 60.0f;
            results.add(sleepTime);
            startTime = AndUtils.getDateOffsetDay(startTime, 1, this.timeZone) ;
        }
        return results;
    }

    /**
     * Gives the day-start dates that line up, index by index, with getDailySleepValuesOf30 for the
     * same arguments.
     */
    public List<Date> getDailySleepValues1(Date startTime, int count) {
        List<Date> results = new ArrayList<Date>();
        startTime = AndUtils.getDateOffsetDay(startTime, -30, this.timeZone);
        for (int i = 0 ; i < count; i++) {
            startTime = AndUtils.getNormalizedDate(startTime, this.timeZone) ;
            results.add(startTime) ;
            startTime = AndUtils.getDateOffsetDay(startTime, 1, this.timeZone) ;
        }
        return results;
    }

    /**
     * Full SleepInfo for each of count days from startTime, each covering one day's window.
     */
    public List<SleepInfo> getDailySleepInfos(Date startTime, int count) {
        DLog.e(TAG, "getDailySleepInfos");
        List<SleepInfo> results = new ArrayList<SleepInfo>();
        for (int i = 0 ; i < count; i++) {
            startTime = AndUtils.getNormalizedDate(startTime, this.timeZone) ;
            SleepInfo sleepInfo = getDailySleepInfo(startTime, 1) ;
            results.add(sleepInfo);
            startTime = AndUtils.getDateOffsetDay(startTime, 1, this.timeZone) ;
        }
        return results;
    }


    /**
     * Each value is the per-day average, in hours, of one 7-day window, and windows advance by 7
     * days. Because of the 7-day clamp in getDailySleepInfo, a window reaching past today is
     * averaged over fewer days.
     */
    public List<Float> getWeeklySleepValues(Date startTime, int count) {
        DLog.e(TAG, "getWeeklySleepValues");
        List<Float> results = new ArrayList<Float>();
        for (int i = 0 ; i < count; i++) {
            startTime = AndUtils.getNormalizedDate(startTime, this.timeZone) ;
            SleepInfo sleepInfo = getDailySleepInfo(startTime, 7) ;
            float sleepTime = sleepInfo.sleepTime * 1.0f / 60.0f / 60.0f;
            results.add(sleepTime);
            startTime = AndUtils.getDateOffsetDay(startTime, 7, this.timeZone) ;
        }
        return results;
    }

    /**
     * Each value is that month's per-day average sleep in hours. The current month is clamped to
     * today, so it is averaged over the days elapsed so far.
     */
    public List<Float> getMonthlySleepValues(Date month, int count) {
        List<Float> results = new ArrayList<Float>();
        for (int i = 0 ; i < count; i++) {
            month = AndUtils.getNormalizedMonth(month, this.timeZone) ;
            SleepInfo sleepInfo = getMonthlySleepInfo(month, 1) ;
            float sleepTime = sleepInfo.sleepTime * 1.0f / 60.0f / 60.0f;
            results.add(sleepTime);
            month = AndUtils.getDateOffsetMonth(month, 1, this.timeZone) ;
        }
        return results;
    }

    /**
     * Builds a minute-by-minute list of State ordinals for the indexRecord-th row ending on date's
     * day. Codes 0, 1 and 2 map to deep, light and wake, and any other number maps to UNKNOWN. The
     * list is then padded to the session length in minutes. When no row has that index, the result
     * holds the day's midnight and an empty list. The stored values are enum ordinals, so
     * reordering SleepRecord.State changes what callers and getBytes decode.
     */
    public SleepRecord getCurrentDaySleepRecord(Date date, int indexRecord) {
        List<Integer> results = new ArrayList<Integer>();
        Date startTime = AndUtils.getNormalizedDate(date, this.timeZone) ;
        Date endTime = AndUtils.getDateOffsetDay(startTime, 1, this.timeZone) ;
        User user = Session.getInstance().user;
        if (user != null) {
            String s1 = AndUtils.stringFromDate(startTime);
            String s2 = AndUtils.stringFromDate(endTime);
            SQLiteDatabase db = GoUpDB.getInstance(context)
                    .getWritableDatabase();
            String sql = "SELECT start_time, record, end_time FROM sleep WHERE ";
            sql += "end_time >= '" + s1 + "' and end_time < '" + s2 + "' and ";
            sql += "user_id = " + user.userID;
            Cursor c = db.rawQuery(sql, null);
            int index = 0 ;
            while (c.moveToNext()) {
                if (index == indexRecord) {
                    s1 = c.getString(0);
                    String s3 = c.getString(1);
                    s2 = c.getString(2);
                    Date sTime = AndUtils.dateFromString(s1);
                    Date eTime = AndUtils.dateFromString(s2);
                    startTime = sTime ;
                    // A null record or a non-numeric field throws here. Because the catch is
                    // outside the loop, parsing stops at that field and keeps the entries already
                    // added.
                    try {
                        String[] t = s3.split(",");
                        for (int i = 0; i < t.length; i++) {
                            SleepRecord.State state = SleepRecord.State.UNKNOWN;
                            switch (Integer.parseInt(t[i])) {
                                case 0:
                                    state = SleepRecord.State.DEEP_SLEEP;
                                    break;
                                case 1:
                                    state = SleepRecord.State.LIGHT_SLEEP;
                                    break;
                                case 2:
                                    state = SleepRecord.State.WAKE_UP;
                                    break;
                                default:
                                    break;
                            }
                            results.add(state.ordinal());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    long timeDiff = eTime.getTime() - sTime.getTime();
                    long diffInSeconds = TimeUnit.MILLISECONDS.toSeconds(timeDiff);
                    long diffInMin = diffInSeconds / 60;

                    long numberToFill = 0 ;
                    // For example, a 22:00 to 23:00 session holds 60 minutes; a record with 55
                    // codes gets the last code repeated 5 more times. If the record is longer than
                    // the session, this is negative and nothing is added or removed.
                    numberToFill = diffInMin - results.size();
                    for (int i = 0 ; i < numberToFill; i++) {
                        if (results.size() > 0) {
                            results.add(results.get(results.size() - 1));
                        } else {
                            results.add(SleepRecord.State.UNKNOWN.ordinal());
                        }
                        // The check runs after each padded entry, so padding alone never grows the
                        // list past 1440 (one day of minutes), though a longer record is kept as
                        // it is.
                        if (results.size() >= 1440) {
                            break;
                        }
                    }
                }
                index ++ ;
            }
            c.close();
        }

        return new SleepRecord(startTime, results);
    }

    /**
     * Joins all of the day's rows into one timeline that starts at the first row's start. UNKNOWN
     * minutes fill the gaps between rows, and after each row the list is padded up to the minutes
     * from that first start to the row's end. For example, rows 01:00 to 02:00 with 60 codes and
     * 02:30 to 06:00 with 210 codes give 60, then 30 UNKNOWN, then 210, for 300 entries, which
     * equals 01:00 to 06:00. Rows are taken in cursor order, and overlapping rows add no gap.
     */
    public SleepRecord getCurrentDaySleepRecord(Date date) {
        List<Integer> results = new ArrayList<Integer>();
        Date startTime = AndUtils.getNormalizedDate(date, this.timeZone) ;
        Date sTimeFirst = startTime ;
        Date preETime = startTime ;
        Date endTime = AndUtils.getDateOffsetDay(startTime, 1, this.timeZone) ;
        User user = Session.getInstance().user;
        if (user != null) {
            String s1 = AndUtils.stringFromDate(startTime);
            String s2 = AndUtils.stringFromDate(endTime);
            SQLiteDatabase db = GoUpDB.getInstance(context)
                    .getWritableDatabase();
            String sql = "SELECT start_time, record, end_time FROM sleep WHERE ";
            sql += "end_time >= '" + s1 + "' and end_time < '" + s2 + "' and ";
            sql += "user_id = " + user.userID;
            Cursor c = db.rawQuery(sql, null);
            int index = 0 ;
            while (c.moveToNext()) {
                    s1 = c.getString(0);
                    String s3 = c.getString(1);
                    s2 = c.getString(2);
                    Date sTime = AndUtils.dateFromString(s1);
                    Date eTime = AndUtils.dateFromString(s2);
                    // The first row sets both the timeline origin and the previous end to its own
                    // values, so it never gets a gap fill ahead of it.
                    if (index == 0) {
                        sTimeFirst = sTime;
                        preETime = eTime ;
                    }
                // The gap fill and the code parsing share this try, so a bad record skips its
                // remaining codes, while the padding below still runs for that row.
                try {
                    String[] t = s3.split(",");
                    // fill the gap between the previous record and this one with unknown minutes
                    if (preETime.compareTo(sTime) < 0) {
                        long timeDiff = sTime.getTime() - preETime.getTime();
                        long diffInSecondsTemp = TimeUnit.MILLISECONDS.toSeconds(timeDiff);
                        long diffInMinTemp = diffInSecondsTemp / 60;
                        for (int j = 0 ; j < diffInMinTemp ; j ++) {
                            results.add(SleepRecord.State.UNKNOWN.ordinal());
                        }
                    }
                    // Updated before this row's codes are parsed, so the next row's gap is
                    // measured from this row's end even if parsing fails.
                    preETime = eTime ;

                        for (int i = 0; i < t.length; i++) {
                            SleepRecord.State state = SleepRecord.State.UNKNOWN;
                            switch (Integer.parseInt(t[i])) {
                                case 0:
                                    state = SleepRecord.State.DEEP_SLEEP;
                                    break;
                                case 1:
                                    state = SleepRecord.State.LIGHT_SLEEP;
                                    break;
                                case 2:
                                    state = SleepRecord.State.WAKE_UP;
                                    break;
                                default:
                                    break;
                            }
                            results.add(state.ordinal());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Measured from the first row's start, not this row's, so padding keeps the
                    // whole list aligned to wall-clock minutes since the origin.
                    long timeDiff = eTime.getTime() - sTimeFirst.getTime();
                    long diffInSeconds = TimeUnit.MILLISECONDS.toSeconds(timeDiff);
                    long diffInMin = diffInSeconds / 60;

                    long numberToFill = 0 ;
                    numberToFill = diffInMin - results.size();
                    for (int i = 0 ; i < numberToFill; i++) {
                        if (results.size() > 0) {
                            results.add(results.get(results.size() - 1));
                        } else {
                            results.add(SleepRecord.State.UNKNOWN.ordinal());
                        }
                        if (results.size() >= 1440) {
                            break;
                        }
                    }

                index ++ ;
            }
            c.close();
        }

        return new SleepRecord(sTimeFirst, results);
    }

    /**
     * Counts the rows for the session user whose end_time falls on date's calendar day; 0 with no
     * user. The count bounds the index loops in getBytes and the JSON methods.
     */
    public int getNoOfSleepRecords(Date date) {
        int count = 0 ;
        User user = Session.getInstance().user;
        if (user != null) {
            date = AndUtils.getNormalizedDate(date, this.timeZone) ;
            Date date1 = AndUtils.getDateOffsetDay(date, 1, this.timeZone) ;
            String s1 = AndUtils.stringFromDate(date);
            String s2 = AndUtils.stringFromDate(date1);
            SQLiteDatabase db = GoUpDB.getInstance(context)
                    .getWritableDatabase();
            String sql = "SELECT start_time FROM sleep WHERE ";
            sql += "end_time >= '" + s1 + "' and end_time < '" + s2 + "' and ";
            sql += "user_id = " + user.userID;
            Cursor c = db.rawQuery(sql, null);
            while (c.moveToNext()) {
                count ++ ;
            }
            c.close();
            return count ;
        }
        return count ;
    }


	/**
	 * Decodes a summary packet of at least 40 bytes. Bytes 0-4 and 5-9 hold start and end as
	 * minute, hour, day, month and year offset from 2000. Byte 10 is the sequence, bytes 11-12 are
	 * the detail packet count, low byte first, and byte 13 is the minutes per sample. Bytes 20-29
	 * hold minute and hour pairs for total, deep, light, wake and target. It returns the row id
	 * from addSleepEntry, or -1 for no user, a short packet, a start minute above 60, or a failed
	 * write.
	 */
	public int parseData(byte[] data) {
        int sleepID = -1 ;
		int startMin;
		int startHour;
		int startDay;
		int startMonth;
		int startYear;
		int endMin;
		int endHour;
		int endDay;
		int endMonth;
		int endYear;
		int seq;
		int noOfSleepData;
		int dailyStep;
		int deepSleepTime;
		int deepSleepTimeHour;
		int clearSleepTime;
		int clearSleepTimeHour;
		int lightSleepTime;
		int lightSleepTimeHour;
		int wakeTime;
		int wakeTimeHour;
		int sleepTarget;
		int sleepTargetHour;

		User user = Session.getInstance().user;
		if (user != null && data.length >= 40) {
			startMin = data[0] & 0xff;
			startHour = data[1] & 0xff;
			startDay = data[2] & 0xff;
			startMonth = data[3] & 0xff;
			startYear = 2000 + (data[4] & 0xff);

			endMin = data[5] & 0xff;
			endHour = data[6] & 0xff;
			endDay = data[7] & 0xff;
			endMonth = data[8] & 0xff;
			endYear = 2000 + (data[9] & 0xff);

			seq = data[10] & 0xff;

			// Low byte first: byte 11 = 0x20 and byte 12 = 0x01 give 0x0120 = 288 detail packets.
			noOfSleepData = ((data[12] & 0xff) << 8) | (data[11] & 0xff);
			dailyStep = (data[13] & 0xff);

			clearSleepTime = data[20] & 0xff ;
			clearSleepTimeHour = data[21] & 0xff ;
			deepSleepTime = data[22] & 0xff;
			deepSleepTimeHour = data[23] & 0xff;
			lightSleepTime = data[24] & 0xff ;
			lightSleepTimeHour = data[25] & 0xff ;
			wakeTime = data[26] & 0xff;
			wakeTimeHour = data[27] & 0xff;
			sleepTarget = data[28] & 0xff;
			sleepTargetHour = data[29] & 0xff;

            // A rejected packet returns before the temp fields are touched, so a detail stream
            // already in progress keeps its state.
            if (startMin > 60) {
                return sleepID;
            }

			tempDetailDataLength = noOfSleepData;
			tempInputDataInterval = dailyStep;

            TimeZone timezone = Session.getInstance().appTimeZone;
			Date startTimeDB = AndUtils.getDateByInt(startYear, startMonth, startDay, startHour, startMin, 0, timezone);
			Date endTimeDB = AndUtils.getDateByInt(endYear, endMonth, endDay, endHour, endMin, 0, timezone);
            long sleepTime = clearSleepTimeHour*60*60 + clearSleepTime*60 ;
            DLog.e(TAG, "sleepTime: " + sleepTime + " start time: " + startTimeDB + " end time: " + endTimeDB) ;
			// Each minute and hour pair becomes seconds: hour 7 and minute 30 give 7*3600 + 30*60
			// = 27000.
			deepSleepTime = deepSleepTimeHour*60*60 + deepSleepTime*60 ;
            lightSleepTime = lightSleepTimeHour*60*60 + lightSleepTime*60 ;
			wakeTime = wakeTimeHour*60*60 + wakeTime*60 ;
			sleepTarget = sleepTargetHour*60*60 + sleepTarget*60 ;

			// Session length in minutes, the cap for the detail record. 23:00 to 07:00 the next
			// day gives 480.
			tempNoOfMinutes = (int) ((endTimeDB.getTime() - startTimeDB.getTime()) / 1000 / 60);
			tempNoOfMinutesAdded = 0 ;

            // the stored total is the sum of deep and light sleep
            sleepTime = deepSleepTime + lightSleepTime;
            sleepID = addSleepEntry(startTimeDB, endTimeDB, seq, noOfSleepData, dailyStep,
                    sleepTime, deepSleepTime, lightSleepTime, wakeTime, sleepTarget, "", user.userID);
		}
        return sleepID ;
	}

	/**
	 * Takes one detail packet: bytes 0-15 are sample codes and byte 18 is its sequence number.
	 * Each code 0, 1 or 2 is written dataDaily times, once per minute it covers, and any other
	 * byte is skipped. Appending stops once tempNoOfMinutes entries exist. For example, with 5
	 * minutes per sample, codes 0, 0, 1 give "0,0,0,0,0,0,0,0,0,0,1,1,1,1,1". Packets must follow
	 * parseData for the same session, in sequence order, and sleepID must be the id it returned.
	 */
	public void parseDetailData(byte[] data, int sleepID) {
        int dataDaily = tempInputDataInterval;
        if (data.length >= 20) {
            int tag = data[0] & 0xff;
            int seq = data[18] & 0xff;
            boolean overTheTime = false ;
            // Sequence 2 starts a new record and drops whatever an earlier stream left in
            // tempString.
            if (seq == 2) {
                tempString = new StringBuffer();
                for (int i = 0; i < 16; i ++) {
                    if (overTheTime) {
                        break;
                    }
                    if (data[i] == 0 || data[i] == 1 || data[i] == 2) {
                        if (tempString.length() == 0) {
                            // StringBuffer.append(byte) goes through the int overload, so the code
                            // is written as its decimal digit.
                            tempString.append(data[i]);
                            tempNoOfMinutesAdded ++ ;
                            if (tempNoOfMinutesAdded >= tempNoOfMinutes) {
                                break;
                            }
                            // The first code is written once without a leading comma and then
                            // repeated dataDaily - 1 more times. With dataDaily 0 the first code
                            // still appears once while later codes add nothing.
                            for (int j = 1 ; j < dataDaily ; j ++) {
                                tempString.append("," + data[i]);
                                tempNoOfMinutesAdded ++ ;
                                if (tempNoOfMinutesAdded >= tempNoOfMinutes) {
                                    overTheTime = true ;
                                    break;
                                }
                            }
                        } else {
                            for (int j = 0 ; j < dataDaily ; j ++) {
                                tempString.append("," + data[i]) ;
                                tempNoOfMinutesAdded ++ ;
                                if (tempNoOfMinutesAdded >= tempNoOfMinutes) {
                                    overTheTime = true ;
                                    break;
                                }
                            }
                        }
                    }
                }
            } else if (seq <= tempDetailDataLength + 1 ) {
                if (tempString != null) {
                    for (int i = 0; i < 16; i++) {
                        if (overTheTime) {
                            break;
                        }
                        if (data[i] == 0 || data[i] == 1 || data[i] == 2) {
                            for (int j = 0; j < dataDaily; j++) {
                                tempString.append("," + data[i]) ;
                                tempNoOfMinutesAdded ++ ;
                                if (tempNoOfMinutesAdded >= tempNoOfMinutes) {
                                    overTheTime = true ;
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            // The record is saved when the final sequence (count + 1) arrives and again for any
            // later packet, each save overwriting the column. If packets were lost, the shorter
            // string is saved.
            if (seq >= tempDetailDataLength + 1) {
                if (tempString != null) {
                    this.updateSleepRecord(sleepID, tempString.toString());
                }
            }
        }
	}

    /**
     * Replaces the record column of row sleepID with the built string. An exception from execSQL
     * is caught, so the caller cannot tell whether the row changed.
     */
    private void updateSleepRecord(int sleepID, String record) {
        SQLiteDatabase db = GoUpDB.getInstance(context).getWritableDatabase();

        String sql = String.format(Locale.ENGLISH, "UPDATE sleep set record = '%s' WHERE sleep_id = %d", record, sleepID);
        try {
            db.execSQL(sql);
        } catch (Exception ex) {
        }
    }

	/**
	 * Upserts a session keyed on the formatted start_time plus user. A match updates every column
	 * and returns the existing id; otherwise it inserts and returns the new rowid. Sending a
	 * session with the same start again therefore replaces it instead of adding a duplicate. It
	 * returns -1 if the insert throws. The record text is bound through the ? placeholder while
	 * the other values are formatted into the SQL.
	 */
	private int addSleepEntry(Date startDate, Date endDate, int sequenceNo,
			int noOfSleepData, int noOfDaily, long sleepTime,
			long deepSleepTime,
			long lightSleepTime, long wakeUpTime, long sleepTarget,
			String record, int userID) {
		int id = -1;
		SQLiteDatabase db = GoUpDB.getInstance(context).getWritableDatabase();
		String s1 = AndUtils.stringFromDate(startDate);
		String s2 = AndUtils.stringFromDate(endDate);

		String sql = "SELECT sleep_id FROM sleep WHERE start_time='" + s1
                + "' AND user_id=" + userID;
		Cursor c = db.rawQuery(sql, null);
		if (c != null) {
			if (c.moveToFirst()) {
				id = c.getInt(0);
			}
			c.close();
		}

		if (id != -1) {
			sql = String
					.format(Locale.ENGLISH, "UPDATE sleep SET start_time='%s', end_time='%s', sequence_no=%d, no_of_data=%d, no_of_daily=%d, sleep_time=%d, deep_sleep_time=%d, light_sleep_time=%d, wake_up_time=%d, sleep_target=%d, record=? WHERE sleep_id=%d",
                            s1, s2,
							sequenceNo, noOfSleepData, noOfDaily, sleepTime,
							deepSleepTime,
							lightSleepTime, wakeUpTime, sleepTarget, id);
            try {
                db.execSQL(sql, new Object[] { record });
            } catch (Exception e) {
            }
		} else {
			sql = String
					.format(Locale.ENGLISH, "INSERT INTO sleep (start_time, end_time, sequence_no, no_of_data, no_of_daily, sleep_time, deep_sleep_time, light_sleep_time, wake_up_time, sleep_target, record, user_id) values ('%s', '%s', %d, %d, %d, %d, %d, %d, %d, %d, ?, %d)",
                            s1, s2,
							sequenceNo, noOfSleepData, noOfDaily, sleepTime,
							deepSleepTime,
							lightSleepTime, wakeUpTime, sleepTarget,
							userID);
            try {
                db.execSQL(sql, new Object[] { record });
                // last_insert_rowid() reports the row inserted on this connection, which is the
                // one just added.
                sql = "SELECT last_insert_rowid()";
                Cursor c3 = db.rawQuery(sql, null);
                if (c3 != null) {
                    if (c3.moveToFirst()) {
                        id = c3.getInt(0);
                    }
                }
                c3.close();
            } catch (Exception ex) {
            }
		}


		return id;
	}

	/**
	 * Deletes every sleep row for user; user must not be null, as its id is read directly.
	 */
	public void clearSleepData(User user) {
		SQLiteDatabase db = GoUpDB.getInstance(context).getWritableDatabase();
		String sql = String.format(
				Locale.ENGLISH, "DELETE FROM sleep WHERE user_id = %d", user.userID);
        try {
            db.execSQL(sql);
        } catch (Exception ex) {
        }
	}

    /**
     * Encodes every row ending on startTime's day in the layout parseData and parseDetailData
     * read, so the output can be parsed back. Per row: a 40-byte summary, then 20-byte detail
     * packets. The minute list is sampled every 5th entry, so 480 minutes give 96 samples and 96 /
     * 16 = 6 detail packets. ByteArrayOutputStream.write(int) keeps only the low 8 bits, so values
     * above 255, such as a 300-hour total, wrap.
     */
    public byte[] getBytes(Date startTime) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int recordCount = this.getNoOfSleepRecords(startTime);
        for (int i = 0; i < recordCount; i++) {
            SleepInfo sleepInfo = this.getDailySleepInfoByIndex(startTime, i);
            SleepRecord sleepRecord = this.getCurrentDaySleepRecord(startTime, i);
            int[] times = AndUtils.timeArrayByDate(sleepInfo.startTime, Session.getInstance().appTimeZone) ;
            // Indexes 4 down to 0 of the time array go to the positions parseData reads as minute,
            // hour, day, month and year.
            out.write(times[4]);
            out.write(times[3]);
            out.write(times[2]);
            out.write(times[1]);
            out.write(times[0]);
            times = AndUtils.timeArrayByDate(sleepInfo.endTime, Session.getInstance().appTimeZone) ;
            out.write(times[4]);
            out.write(times[3]);
            out.write(times[2]);
            out.write(times[1]);
            out.write(times[0]);
            int sequenceNo = 0 ;
            out.write(sequenceNo);
            int dataInterval = 5 ;
            List<Integer> datas = new ArrayList<Integer>();
            for (int j = 0 ; j < sleepRecord.values.size() ; j ++) {
                if (j % dataInterval == 0) {
                    datas.add(sleepRecord.values.get(j));
                }
            }
            int noOfSleepData = datas.size() ;
            // Rounds up to whole 16-sample packets: 96 gives 6 and 97 gives 7.
            if (noOfSleepData % 16 == 0) {
                noOfSleepData = noOfSleepData / 16;
            } else {
                noOfSleepData /= 16 ;
                noOfSleepData ++ ;
            }
            // Written low byte first, matching the byte 11 and byte 12 order parseData reads.
            out.write(noOfSleepData);
            out.write(noOfSleepData >> 8);
            out.write(dataInterval);
            byte[] reserved = new byte[5];
            out.write(reserved, 0, reserved.length);
            out.write(252);

            // Bytes 20-29: minute then hour for total, deep, light, wake and target, the same
            // pairs parseData turns back into seconds.
            times = AndUtils.timesFromTimeInterval(sleepInfo.sleepTime);
            int hours = times[0] ;
            int minutes = times[1];
            times = AndUtils.timesFromTimeInterval(sleepInfo.deepSleepTime);
            int hoursDeep = times[0];
            int minutesDeep = times[1];
            times = AndUtils.timesFromTimeInterval(sleepInfo.lightSleepTime);
            int hoursLight = times[0];
            int minutesLight = times[1];
            times = AndUtils.timesFromTimeInterval(sleepInfo.wakeUpTime);
            int hoursWake = times[0];
            int minutesWake = times[1];
            times = AndUtils.timesFromTimeInterval(sleepInfo.sleepTarget);
            int hoursTarget = times[0];
            int minutesTarget = times[1];

            out.write(minutes);
            out.write(hours);
            out.write(minutesDeep);
            out.write(hoursDeep);
            out.write(minutesLight);
            out.write(hoursLight);
            out.write(minutesWake);
            out.write(hoursWake);
            out.write(minutesTarget);
            out.write(hoursTarget);

            reserved = new byte[8];
            out.write(reserved, 0, reserved.length);
            // Bytes 38 and 39 close the 40-byte summary, so the detail packets begin right after.
            out.write(1);
            out.write(252);

            int dataIndex = 0 ;
            int indexZTimes = 0 ;
            // Each pass writes one 20-byte packet: 16 samples, with 26 filling the unused slots
            // (parseDetailData skips it, as it is not 0-2), then 26, the sequence high and low
            // bytes, and 252. The sequence starts at 2 so its low byte at offset 18 opens a new
            // record in parseDetailData.
            while (dataIndex < datas.size()) {
                for (int j = 0 ; j < 16 ; j ++) {
                    if (dataIndex < datas.size()) {
                        Integer intValue = datas.get(dataIndex) ;
                        // Turns the stored ordinal back into a State. UNKNOWN is sent as 2, the
                        // same code as WAKE_UP, so unknown minutes come back as wake after
                        // parsing.
                        SleepRecord.State state = SleepRecord.State.values()[intValue] ;
                        int valueW = 0 ;
                        switch (state) {
                            case DEEP_SLEEP:
                                valueW = 0 ;
                                break;
                            case LIGHT_SLEEP:
                                valueW = 1 ;
                                break;
                            case WAKE_UP:
                                valueW = 2 ;
                                break;
                            case UNKNOWN:
                                valueW = 2 ;
                                break;
                        }
                        out.write(valueW);
                        dataIndex++ ;
                    } else {
                        out.write(26);
                    }
                }

                int adata = indexZTimes + 2 ;
                out.write(26);
                out.write(adata >> 8) ;
                out.write(adata);
                out.write(252);
                indexZTimes ++ ;
            }
        }
        return out.toByteArray();
    }

   /**
    * Writes two synthetic sessions for the session user, picking one of three duration sets at
    * random. The first session runs from value1 hours before startTime's midnight to value2 hours
    * after; each value is in -2..7, so start can fall after end. The second is shifted 720 minutes
    * later. The 480-entry record lists deep minutes as 0, light as 1 and the rest as 2. For set 0
    * that is 300 zeros, 120 ones and 60 twos.
    */
   public void makeTestData(Date startTime){
       Random r = new Random() ;
       Date beginDate = AndUtils.getNormalizedDate(startTime, Session.getInstance().appTimeZone) ;
       Calendar calendar = Calendar.getInstance();
       int value1, value2 = 0 ;

        value1 = r.nextInt(10)-2 ;
        value2 = r.nextInt(10)-2 ;
        Date startDate = AndUtils.getDateOffsetMinute(beginDate, -60 * value1, Session.getInstance().appTimeZone);
        Date endDate = AndUtils.getDateOffsetMinute(beginDate, 60 * value2, Session.getInstance().appTimeZone) ;

       int sequenceNo = 0 ;
       int noOfSleepData = 480 ;
       int dailyStep = 1 ;
       int sleepTime = 28800 ;
       int deepSleepTime = 18000 ;
       int lightSleepTime = 7200 ;
       int wakeUpTime = 3600 ;
       int sleepTarget = 25200 ;

       int mod = r.nextInt(3) ;
       switch (mod) {
           case 0:
               sleepTime = 28800 ;
               deepSleepTime = 18000 ;
               lightSleepTime = 7200 ;
               wakeUpTime = 3600 ;
               break;
           case 1:
               sleepTime = 25200 ;
               deepSleepTime = 10800 ;
               lightSleepTime = 3600 ;
               wakeUpTime = 10800 ;
               break;
           case 2:
               sleepTime = 21600 ;
               deepSleepTime = 7200 ;
               lightSleepTime = 7200 ;
               wakeUpTime = 7200 ;
               break;
       }

       String record = new String() ;
       for (int i = 0 ; i < noOfSleepData ; i ++) {
           int recordV = 0 ;
           if (i < deepSleepTime / 60) {
               recordV = 0 ;
           } else if (i < (deepSleepTime + lightSleepTime) / 60) {
               recordV = 1 ;
           } else {
               recordV = 2 ;
           }
           if (i > 0) {
               record += ",";
           }
           record += recordV ;
       }

       User user = Session.getInstance().user;
       if (user != null) {
           this.addSleepEntry(startDate, endDate, sequenceNo, noOfSleepData,
                   dailyStep, sleepTime, deepSleepTime, lightSleepTime, wakeUpTime, sleepTarget, record, user.userID);
           startDate = AndUtils.getDateOffsetMinute(startDate, 720, this.timeZone) ;
           endDate = AndUtils.getDateOffsetMinute(endDate, 720, this.timeZone) ;
           this.addSleepEntry(startDate, endDate, sequenceNo, noOfSleepData,
                   dailyStep, sleepTime, deepSleepTime, lightSleepTime, wakeUpTime, sleepTarget, record, user.userID);
       }
   }

   /**
    * Lists each row ending on startTime's day under "Sleeps1" with its start and its deep plus
    * light time in whole minutes; 25200 s gives 420. A JSONException on one item is printed and
    * that item is added with whatever fields it already has.
    */
   public JSONObject toLenovoMovementJson(Date startTime) {
       int recordCount = this.getNoOfSleepRecords(startTime);
       JSONObject dataObject = new JSONObject();
       JSONArray arraySleep = new JSONArray();
       for (int i = 0; i < recordCount; i++) {
           JSONObject itemObject = new JSONObject();
           SleepInfo sleepInfo = this.getDailySleepInfoByIndex(startTime, i);
           try {
               itemObject.put("StartTime", AndUtils.jsonStringFromDateTime(sleepInfo.startTime, Session.getInstance().appTimeZone));
               itemObject.put("TotalSleepTime", (sleepInfo.deepSleepTime + sleepInfo.lightSleepTime) / 60);

           } catch (JSONException e) {
               e.printStackTrace();
           }
           arraySleep.put(itemObject);
       }
       try {
           dataObject.put("Sleeps1", arraySleep);
       } catch (JSONException e) {
           e.printStackTrace();
       }
       return dataObject ;
   }

	/**
	 * Builds one "SleepData" item per row ending on startTime's day. SleepInfo.toJson is the base,
	 * and every field of the matching SleepRecord.toJson is copied in as a string. A key in both
	 * keeps the record's value.
	 */
	public JSONObject toJson(Date startTime) {
        int recordCount = this.getNoOfSleepRecords(startTime);
        JSONObject dataObject = new JSONObject();
        JSONArray arraySleep = new JSONArray();
        for (int i = 0; i < recordCount; i++) {
            JSONObject itemObject = new JSONObject();
            SleepInfo sleepInfo = this.getDailySleepInfoByIndex(startTime, i);
            itemObject = sleepInfo.toJson();
            SleepRecord sleepRecord = this.getCurrentDaySleepRecord(startTime, i);
            JSONObject jsonObject = sleepRecord.toJson();
            // getString converts each value to text, so numbers and arrays from the record become
            // strings in the item.
            Iterator<?> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                try {
                    String ob = jsonObject.getString(key);
                    itemObject.put(key, ob);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            arraySleep.put(itemObject);
        }
        try {
            dataObject.put("SleepData", arraySleep);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return dataObject ;
    }

    /**
     * Imports every "SleepData" item as a session for user through addSleepEntry, so an item with
     * an existing start time replaces that row. Times are parsed as "yyyy-MM-dd HH:mm" in the app
     * time zone, and durations go through AndUtils.intervalFromString. The first missing or
     * wrong-typed field ends the whole import, leaving the earlier items stored.
     */
    public void parseJson(String data, User user) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            JSONArray arraySleep = jsonObject.getJSONArray("SleepData");
            for (int i = 0 ; i < arraySleep.length() ; i ++) {
                jsonObject = arraySleep.getJSONObject(i) ;
                String date = jsonObject.getString("T_SleepStartTime");
                Date startTime = AndUtils.dateFromString(date, Session.getInstance().appTimeZone, "yyyy-MM-dd HH:mm");
                date = jsonObject.getString("T_SleepEndTime");
                Date endTime = AndUtils.dateFromString(date, Session.getInstance().appTimeZone, "yyyy-MM-dd HH:mm");
                date = jsonObject.getString("T_SleepTotalTime");
                long sleepTime = AndUtils.intervalFromString(date);
                date = jsonObject.getString("T_SleepDeepTime");
                long sleepDeepTime = AndUtils.intervalFromString(date);
                date = jsonObject.getString("T_SleepLightTime");
                long sleepLightTime = AndUtils.intervalFromString(date);
                date = jsonObject.getString("T_SleepWakeUpTime");
                long sleepWakeUpTime = AndUtils.intervalFromString(date);
                date = jsonObject.getString("T_SleepTarget");
                long sleepTarget = AndUtils.intervalFromString(date);
                int dataInputInterval = jsonObject.getInt("T_SleepMinute");
                String record = jsonObject.getString("T_SleepType");
                // The "|"-separated type string is parsed only to count its entries for
                // no_of_data. The stored record is the same string with "|" turned into "," to
                // match the format parseDetailData writes.
                List<Float> datas = AndUtils.floatArrayFromString(jsonObject.getString("T_SleepType")) ;
                record = record.replace("|", ",") ;

                this.addSleepEntry(startTime, endTime, 0, datas.size(),
                        dataInputInterval, sleepTime, sleepDeepTime, sleepLightTime, sleepWakeUpTime, sleepTarget, record, user.userID);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
