/*
 * Stores each user's daily activity totals and hourly details in the SQLite tables activity and
 * activity_detail, and converts them to and from device byte packets and JSON. Incoming data
 * follows one path: parse (a summary packet), parseJson or makeTestData reaches addActivityEntry,
 * which returns the activity_id that hourly rows from parseDetailData or the JSON list are then
 * keyed to. Reads average the rows in a date range through getActivityInfo, and the chart helpers
 * call it once per day, week or month. One shared instance holds the Context from setUp, which
 * must run before any database access, plus a time zone taken from Session, and most reads return
 * null, zero or empty results when Session has no user.
 */
package com.cynerix.goup.manager;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cynerix.goup.db.GoUpDB;
import com.cynerix.goup.model.ActivityHourlyInfo;
import com.cynerix.goup.model.ActivityInfo;
import com.cynerix.goup.model.Settings;
import com.cynerix.goup.model.User;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityManager {

	public final static String TAG = "ActivityManager";

	/**
	 * Shared instance created lazily by the synchronized getInstance; toJson also goes through it.
	 */
	private static ActivityManager instance;

	/**
	 * Copied once from Session at construction, so a later change to Session.appTimeZone does not
	 * reach the date normalization done through this field; parse, getBytes, getCaloriesBurned and
	 * parseJson read Session directly instead.
	 */
	protected TimeZone timeZone;

	/**
	 * Used for every GoUpDB.getInstance call; it stays null until setUp runs.
	 */
	private Context context;
	private List<HostLocationListener> listeners;

	public static synchronized ActivityManager getInstance() {
		if (instance == null)
			instance = new ActivityManager();
		return instance;
	}

	public ActivityManager() {

		this.listeners = new ArrayList<HostLocationListener>();
		// Session must already be usable when the first instance is built, because its time zone
		// is read here.
		this.timeZone = Session.getInstance().appTimeZone;
	}

	/**
	 * Clamps a range end that lies after today's normalized start down to that start, so weekly
	 * and monthly ranges stop at today and the day count used for averaging shrinks with them;
	 * earlier dates or today itself come back unchanged.
	 */
	public Date replaceByTodayIfNeeded(Date aDate) {

		Date today = AndUtils.getNormalizedDate(new Date(), this.timeZone);
		if (today.compareTo(aDate) < 0)
			return today;

		return aDate;
	}

	/**
	 * Only the first non-null Context is kept, and later calls cannot replace it.
	 */
	public void setUp(Context context) {
		if (this.context == null)
			this.context = context;
	}

	/**
	 * Inserts or updates the single summary row for one user and date, and returns its
	 * activity_id, which the detail methods need as their key. If a row already matches the date
	 * string and user it is overwritten in place and keeps its id, so repeated syncs of the same
	 * day do not duplicate it. If the insert fails, the exception is swallowed and -1 is returned.
	 */
	public int addActivityEntry(Date aDay, int steps, int distance,
			int calories, long activeTime, long noActiveTime, int userID) {

		int newID = -1;

		SQLiteDatabase db = GoUpDB.getInstance(this.context)
				.getWritableDatabase();

		// Convert the date to a string
		String strDay = AndUtils.stringFromDate(aDay);
		DLog.e(TAG, "addActivityEntry date string: " + strDay);

		// Check whether the entry with the date already exists or not.
		// 如果记录存在，则修改，否则新插入
		//
		String sql = "SELECT activity_id FROM activity WHERE date='" + strDay
				+ "'" + " AND user_id=" + userID;

		DLog.e(TAG, sql);

		Cursor c = db.rawQuery(sql, null);
		if (c != null) {
			// Only the first match is used, so the update touches one row even if several rows
			// share a date and user.
			if (c.moveToFirst()) {
				newID = c.getInt(0);
			}
			c.close();
		}

		if (newID != -1) {

			sql = "UPDATE activity SET date='" + strDay + "', step=" + steps
					+ ", distance=" + distance + ", calories=" + calories
					+ ", active_time=" + activeTime + ", no_active_time="
					+ noActiveTime + " WHERE activity_id=" + newID;

			DLog.e(TAG, "" + sql);
			try {
				db.execSQL(sql);
			} catch (Exception e) {
			}

		} else {

			sql = "INSERT into activity "
					+ "(date, step, distance, calories, active_time, no_active_time, user_id) "
					+ "values " + "('" + strDay + "'" + ", " + steps + ", "
					+ distance + ", " + calories + ", " + activeTime + ", "
					+ noActiveTime + ", " + userID + ")";
			DLog.e(TAG, sql);
			try {
				db.execSQL(sql);

				// The new row's id is read back on the same connection right after the insert,
				// because that is what later detail rows are linked to.
				sql = "SELECT last_insert_rowid()";
				Cursor cur = db.rawQuery(sql, null);
				if (cur != null && cur.moveToFirst()) {
					newID = cur.getInt(0);
				}
				cur.close();

			} catch (Exception e) {
			}
		}

		return newID;
	}

	/**
	 * Upserts one hourly detail row, keyed by the parent activity_id and an hour index. An
	 * existing pair is updated and never duplicated, and any SQL failure is ignored. Callers pass
	 * hours 0 to 23 from packets, or list positions from JSON.
	 */
	public void addActivityDetailEntry(int activityID, int steps, int distance,
			int calories, int hour) {

		int newID = -1;

		SQLiteDatabase db = GoUpDB.getInstance(this.context)
				.getWritableDatabase();

		// Check whether the entry with the date already exists or not.
		// 如果记录存在，则修改，否则新插入
		String sql = String.format(Locale.ENGLISH,
				"SELECT activity_id FROM activity_detail WHERE activity_id=%d AND hour=%d",
				activityID, hour);

		Cursor c = db.rawQuery(sql, null);
		if (c != null) {
			if (c.moveToFirst()) {
				newID = c.getInt(0);
			}
			c.close();
		}

		if (newID != -1) {

			sql = String
					.format(Locale.ENGLISH, "UPDATE activity_detail SET step=%d, distance=%d, calories=%d WHERE activity_id=%d AND hour=%d",
							steps, distance, calories, activityID, hour);
			try {
				db.execSQL(sql);
			} catch (Exception e) {
			}

		} else {

			sql = String
					.format(Locale.ENGLISH, "INSERT OR REPLACE INTO activity_detail (activity_id, step, distance, calories, hour) values(%d, %d, %d, %d, %d)",
							activityID, steps, distance, calories, hour);
			try {
				db.execSQL(sql);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Returns the latest stored date for the session user, going by the database's ordering of the
	 * date column, or null if there is no user or no rows.
	 */
	public Date getLastDate() {

		Date last_date = null;

		SQLiteDatabase db = GoUpDB.getInstance(this.context)
				.getWritableDatabase();

		User user = Session.getInstance().user;
		if (user == null) {
			return last_date;
		}
		int userID = user.userID;

		Cursor c = db.rawQuery("SELECT date FROM activity WHERE user_id ="
				+ userID + " ORDER BY date DESC LIMIT 1", null);
		if (c.moveToNext()) {

			String strDate = c.getString(0);
			last_date = AndUtils.dateFromString(strDate);
		}
		c.close();

		return last_date;
	}

	/**
	 * Averages daily steps over [beginDate, endDate) for the session user, rounding half up, and
	 * returns 0 without a user. For example, rows of 6000, 8000 and 7000 in a range that
	 * daysBetween counts as 7 give 21000 / 7 = 3000.
	 */
	public int getAverageSteps(Date beginDate, Date endDate) {

		float total = 0.0f;
		int count = 0;

		User user = Session.getInstance().user;
		if (user == null) {
			return (int) (total + 0.5);
		}

		String bDateString = AndUtils.stringFromDate(beginDate);
		String eDateString = AndUtils.stringFromDate(endDate);

		SQLiteDatabase db = GoUpDB.getInstance(this.context)
				.getWritableDatabase();

		String sql = "SELECT step FROM activity WHERE ";
		sql += "date >= '" + bDateString + "' and date < '" + eDateString
				+ "' and ";
		sql += "user_id = " + user.userID;

		Cursor c = db.rawQuery(sql, null);

		while (c.moveToNext()) {

			total += c.getInt(0);
			count += 1;
		}

		// The row count is discarded here, so days with no stored row still count as zero-step
		// days in the average.
		count = AndUtils.daysBetween(beginDate, endDate); // average over all days in the span,
															// including days without data
		if (count > 0)
			total = total / count;

		c.close();

		return (int) (total + 0.5);
	}

	/**
	 * Core aggregation behind every daily, weekly and monthly read. It sums the five columns over
	 * rows with begin <= date < end for the session user, divides each sum by the days in the
	 * span, rounds half up and computes whole-number goal percentages. The returned info carries
	 * beginDate as its date.
	 */
	public ActivityInfo getActivityInfo(Date beginDate, Date endDate) {

		float total_steps = 0.0f;
		float total_distance = 0.0f;
		double active_time = 0.0;
		float total_calories = 0.0f;

		int count = 0;

		int goal_steps = 0;
		int goal_calories = 0;
		int goal_distance = 0;

		double active_minute = 0.0;
		int goalDistanceInM = 0;

		DLog.e(TAG, "getActivityInfo start time: " + beginDate);
		DLog.e(TAG, "getActivityInfo end time: " + endDate);

		User user = Session.getInstance().user;
		Settings settings = Session.getInstance().settings;

		// Without a user or settings, every value is still zero, so this branch returns an
		// all-zero info with zero progress and makes no query.
		if ((user == null) || (settings == null)) {

			int steps = (int) (total_steps + 0.5);
			int distance = (int) (total_distance + 0.5);

			long activeTime = (long) (active_time + 0.5);
			int calories = (int) (total_calories + 0.5);
			long noActiveTime = (long) (active_minute + 0.5);

			int progress_steps = 0;
			if (goal_steps != 0)
				progress_steps = steps * 100 / goal_steps;

			int progress_calories = 0;
			if (goal_calories != 0)
				progress_calories = calories * 100 / goal_calories;

			int progress_distance = 0;
			if (goal_distance != 0)
				progress_distance = distance * 100 / goal_distance;

			ActivityInfo info = new ActivityInfo(progress_steps,
					progress_calories, progress_distance, steps, distance,
					activeTime, calories, noActiveTime);
			info.date = beginDate;
			return info;
		}

		String bDateString = AndUtils.stringFromDate(beginDate);
		String eDateString = AndUtils.stringFromDate(endDate);

		SQLiteDatabase db = GoUpDB.getInstance(this.context)
				.getWritableDatabase();

		String sql = "SELECT step, distance, active_time, calories, no_active_time FROM activity WHERE ";
		sql += "date >= '" + bDateString + "' and date < '" + eDateString
				+ "' and ";
		sql += "user_id = " + user.userID;

		DLog.e(TAG, sql);

		Cursor c = db.rawQuery(sql, null);

		while (c.moveToNext()) {

			total_steps += c.getInt(0);
			total_distance += c.getInt(1);
			active_time += c.getLong(2);

			DLog.e(TAG, "while steps : " + total_steps);
			DLog.e(TAG, "while activeTime : " + active_time);

			total_calories += c.getInt(3);
			active_minute += c.getLong(4);

			count += 1;
		}

		// Averages across the whole span, including days with no row, so a week with one 7000-step
		// day reports about 1000.
		count = AndUtils.daysBetween(beginDate, endDate); // average over all days in the span,
															// including days without data
		if (count > 0) {
			total_steps = total_steps / count;
			total_distance = total_distance / count;
			active_time = active_time / count;
			total_calories = total_calories / count;
			active_minute = active_minute / count;
		}

		c.close();

		goal_steps = settings.goalSteps;
		goal_calories = settings.goalCalories;
		goalDistanceInM = settings.goalDistance;

		// In miles mode the stored goal is divided by 100 before conversion, and the converted
		// value is multiplied by 1000 and truncated, so distance progress is compared in the same
		// units as the stored distance sums.
		if (settings.distanceUnit == Settings.DistanceUnit.MILE) {
			goalDistanceInM = (int) (1000 * AndUtils
					.mileCovertToKm(1.0f * settings.goalDistance / 100));
		}

		int steps = (int) (total_steps + 0.5);
		int distance = (int) (total_distance + 0.5);

		long activeTime = (long) (active_time + 0.5);
		int calories = (int) (total_calories + 0.5);
		long noActiveTime = (long) (active_minute + 0.5);

		int progress_steps = 0;
		// Integer percentage with truncation, guarded against a zero goal. For example, 7450 steps
		// against 10000 gives 745000 / 10000 = 74.
		if (goal_steps != 0)
			progress_steps = steps * 100 / goal_steps;

		int progress_calories = 0;
		if (goal_calories != 0)
			progress_calories = calories * 100 / goal_calories;

		int progress_distance = 0;
		if (goalDistanceInM != 0)
			progress_distance = distance * 100 / goalDistanceInM;

		ActivityInfo info = new ActivityInfo(progress_steps, progress_calories,
				progress_distance, steps, distance, activeTime, calories,
				noActiveTime);
		info.date = beginDate;

		return info;
	}

	/**
	 * Normalizes aDay to the start of its day and queries daySpan days from there. Only a 7-day
	 * span is clamped to today, so the current week averages over the days up to today.
	 */
	public ActivityInfo getDailyActivityInfo(Date aDay, int daySpan) {

		DLog.e(TAG, "getDailyActivityInfo(AAAA)");
		Date beginDay = AndUtils.getNormalizedDate(aDay, this.timeZone);
		Date endDay = AndUtils.getDateOffsetDay(beginDay, daySpan,
				this.timeZone);

		if (daySpan == 7)
			endDay = replaceByTodayIfNeeded(endDay);

		return getActivityInfo(beginDay, endDay);
	}

	/**
	 * Same range as getDailyActivityInfo but never clamped, so a 7-day span that reaches into the
	 * future still divides by the full span.
	 */
	public ActivityInfo getDailyActivityInfo1(Date aDay, int daySpan) {

		DLog.e(TAG, "getDailyActivityInfo(BBBB)");
		Date beginDay = AndUtils.getNormalizedDate(aDay, this.timeZone);
		Date endDay = AndUtils
				.getDateOffsetDay(beginDay, daySpan, this.timeZone);

		return getActivityInfo(beginDay, endDay);
	}

	/**
	 * Starts at the normalized month start and always clamps the end to today, so the current
	 * month is averaged only up to today.
	 */
	public ActivityInfo getMonthlyActivityInfo(Date aDay, int monthSpan) {

		Date beginDay = AndUtils.getNormalizedMonth(aDay, this.timeZone);
		Date endDay = AndUtils.getDateOffsetMonth(beginDay, monthSpan,
				this.timeZone);

		endDay = replaceByTodayIfNeeded(endDay);

		return getActivityInfo(beginDay, endDay);
	}

	/**
	 * Returns one average-step value per day for consecutive days starting at beginDay, and the
	 * list length always equals days. Each step re-normalizes the cursor date before querying and
	 * advancing it.
	 */
	public List<Float> getDailyActivityValues(Date beginDay, int days) {

		List<Float> values = new ArrayList<Float>();

		for (int i = 0; i < days; i++) {
			beginDay = AndUtils.getNormalizedDate(beginDay, this.timeZone);
			ActivityInfo info = getDailyActivityInfo(beginDay, 1);
			int steps = info.steps;
			values.add((float) steps);
			beginDay = AndUtils.getDateOffsetDay(beginDay, 1, this.timeZone);
		}

		return values;
	}

	/**
	 * Starts 30 days before beginDay and walks forward one day at a time. Type 0 picks steps, 1
	 * calories, 2 distance and 3 active time (cast to int), and any other type gives 0. The dates
	 * match getDateActivityValues1 with the same arguments, so the two lists line up index by
	 * index.
	 */
	public List<Float> getDailyActivityValues1(Date beginDay, int days,
			int type) {

		List<Float> values = new ArrayList<Float>();

		beginDay = AndUtils.getDateOffsetDay(beginDay, -30, this.timeZone);
		for (int i = 0; i < days; i++) {

			beginDay = AndUtils.getNormalizedDate(beginDay, this.timeZone);
			ActivityInfo info = getDailyActivityInfo(beginDay, 1);
			int step = 0;
			if (type == 0)
				step = info.steps;
			else if (type == 1)
				step = info.calories;
			else if (type == 2)
				step = info.distance;
			else if (type == 3)
				step = (int) info.activeTime;

			values.add((float) step);
			beginDay = AndUtils.getDateOffsetDay(beginDay, 1, this.timeZone);
		}

		return values;
	}

	public List<Float> getDailyActivityValuesSteps(Date beginDay, int days) {

		List<Float> values = new ArrayList<Float>();

		for (int i = 0; i < days; i++) {

			beginDay = AndUtils.getNormalizedDate(beginDay, this.timeZone);
			ActivityInfo info = getDailyActivityInfo(beginDay, 1);
			int step = info.steps;

			values.add((float) step);
			beginDay = AndUtils.getDateOffsetDay(beginDay, 1, this.timeZone);

		}

		return values;
	}

	/**
	 * Produces the normalized dates for the same 30-days-back window as getDailyActivityValues1,
	 * used as that series' labels.
	 */
	public List<Date> getDateActivityValues1(Date beginTestDay, int days) {
		List<Date> values = new ArrayList<Date>();

		beginTestDay = AndUtils.getDateOffsetDay(beginTestDay, -30,
				this.timeZone);
		for (int i = 0; i < days; i++) {

			beginTestDay = AndUtils
					.getNormalizedDate(beginTestDay, this.timeZone);
			values.add(beginTestDay);
			beginTestDay = AndUtils.getDateOffsetDay(beginTestDay, 1,
					this.timeZone);

		}
		return values;
	}

	/**
	 * One value per 7-day block. Each block goes through getDailyActivityInfo with span 7, so it
	 * is a per-day average clamped to today, not a weekly total.
	 */
	public List<Float> getWeeklyActivityValues(Date beginDay, int weeks) {

		List<Float> values = new ArrayList<Float>();

		for (int i = 0; i < weeks; i++) {

			beginDay = AndUtils.getNormalizedDate(beginDay, this.timeZone);
			ActivityInfo info = getDailyActivityInfo(beginDay, 7);
			int steps = info.steps;
			values.add((float) steps);
			beginDay = AndUtils.getDateOffsetDay(beginDay, 7, this.timeZone);
		}

		return values;
	}

	/**
	 * Like the step-only weekly series, using the same type codes as getDailyActivityValues1.
	 */
	public List<Float> getWeeklyActivityValues(Date beginDay, int weeks,
			int type) {

		List<Float> values = new ArrayList<Float>();

		for (int i = 0; i < weeks; i++) {

			beginDay = AndUtils.getNormalizedDate(beginDay, this.timeZone);
			ActivityInfo info = getDailyActivityInfo(beginDay, 7);

			int step = 0;
			if (type == 0)
				step = info.steps;
			else if (type == 1)
				step = info.calories;
			else if (type == 2)
				step = info.distance;
			else if (type == 3)
				step = (int) info.activeTime;

			values.add((float) step);

			beginDay = AndUtils.getDateOffsetDay(beginDay, 7, this.timeZone);
		}

		return values;
	}

	/**
	 * One per-day average per calendar month, with the cursor normalized to the month start before
	 * each query and then moved forward one month.
	 */
	public List<Float> getMonthlyActivityValues(Date beginDay, int months) {

		List<Float> values = new ArrayList<Float>();

		for (int i = 0; i < months; i++) {

			beginDay = AndUtils.getNormalizedMonth(beginDay, this.timeZone);
			ActivityInfo info = getMonthlyActivityInfo(beginDay, 1);
			int steps = info.steps;
			values.add((float) steps);

			beginDay = AndUtils
					.getDateOffsetMonth(beginDay, 1, this.timeZone);
		}

		return values;
	}

	/**
	 * Monthly series selectable by the type codes shared with the daily and weekly variants.
	 */
	public List<Float> getMonthlyActivityValues(Date beginDay, int months,
			int type) {

		List<Float> values = new ArrayList<Float>();

		for (int i = 0; i < months; i++) {

			beginDay = AndUtils.getNormalizedMonth(beginDay, this.timeZone);
			ActivityInfo info = getMonthlyActivityInfo(beginDay, 1);

			int step = 0;
			if (type == 0)
				step = info.steps;
			else if (type == 1)
				step = info.calories;
			else if (type == 2)
				step = info.distance;
			else if (type == 3)
				step = (int) info.activeTime;

			values.add((float) step);

			beginDay = AndUtils
					.getDateOffsetMonth(beginDay, 1, this.timeZone);
		}

		return values;
	}

	/**
	 * Reads hourly steps for hours 0 to hours-1 of the normalized day, one query per hour, and
	 * adds 0 for hours without a detail row. The list length equals hours when a user is set and
	 * is empty otherwise.
	 */
	public List<Float> getCurrentDayActivityValues(Date aDay, int hours) {

		DLog.e(TAG, "getCurrentDayActivityValues: " + aDay);

		List<Float> values = new ArrayList<Float>();

		SQLiteDatabase db = GoUpDB.getInstance(this.context)
				.getWritableDatabase();

		User user = Session.getInstance().user;
		if (user == null)
			return values;

		Date today = AndUtils.getNormalizedDate(aDay, this.timeZone);
		String strToday = AndUtils.stringFromDate(today);

		DLog.e(TAG, "getCurrentDayActivityValues: " + strToday);

		// The join goes through activity so that date and user_id filter the detail rows; hour
		// values alone are shared across days.
		for (int i = 0; i < hours; i++) {

			String sql = "SELECT activity_detail.step FROM activity, activity_detail WHERE activity.activity_id = activity_detail.activity_id"
					+ " and activity.date = '"
					+ strToday
					+ "'"
					+ " and activity_detail.hour = "
					+ i
					+ " and user_id = "
					+ user.userID;

			DLog.e(TAG, sql);

			Cursor c = db.rawQuery(sql, null);
			if (c.moveToFirst()) {
				int step = c.getInt(0);
				values.add((float) step);
			} else
				values.add((float) 0);
			c.close();
		}

		return values;
	}

	/**
	 * Per-hour variant where type 0 reads steps, 1 calories and 2 distance. A type of 3 or any
	 * other value gives 0 even when a row exists, because detail rows hold no active time.
	 */
	public List<Float> getCurrentDayActivityValues(Date aDay, int hours,
			int type) {

		List<Float> values = new ArrayList<Float>();

		SQLiteDatabase db = GoUpDB.getInstance(this.context)
				.getWritableDatabase();

		User user = Session.getInstance().user;
		if (user == null)
			return values;

		Date today = AndUtils.getNormalizedDate(aDay, this.timeZone);
		String strToday = AndUtils.stringFromDate(today);

		for (int i = 0; i < hours; i++) {

			String sql = "SELECT activity_detail.step,activity_detail.calories,activity_detail.distance FROM activity, activity_detail WHERE activity.activity_id = activity_detail.activity_id"
					+ " and activity.date = '"
					+ strToday
					+ "'"
					+ " and activity_detail.hour = "
					+ i
					+ " and user_id = "
					+ user.userID;

			DLog.e(TAG, sql);

			Cursor c = db.rawQuery(sql, null);
			if (c.moveToFirst()) {
				int step = 0;
				if (type == 0)
					step = c.getInt(0);
				else if (type == 1)
					step = c.getInt(1);
				else if (type == 2)
					step = c.getInt(2);
				else if (type == 3)
					step = 0;

				values.add((float) step);
			} else
				values.add((float) 0);
			c.close();
		}

		return values;
	}

	// The hours in this parameters start from 00:00:00.
	public List<Float> getCurrentDayActivityValues(Date aDay, int[] hours) {

		List<Float> values = new ArrayList<Float>();

		SQLiteDatabase db = GoUpDB.getInstance(this.context)
				.getWritableDatabase();

		User user = Session.getInstance().user;
		if (user == null)
			return values;

		Date today = AndUtils.getNormalizedDate(aDay, this.timeZone);
		String strToday = AndUtils.stringFromDate(today);

		for (int i = 0; i < hours.length; i++) {

			String sql = "SELECT activity_detail.step FROM activity, activity_detail WHERE activity.activity_id = activity_detail.activity_id"
					+ " and activity.date = '"
					+ strToday
					+ "'"
					+ " and activity_detail.hour = "
					+ hours[i]
					+ " and user_id = " + user.userID;

			Cursor c = db.rawQuery(sql, null);
			if (c.moveToFirst()) {
				int step = c.getInt(0);
				values.add((float) step);
			} else
				values.add((float) 0);
			c.close();
		}

		return values;
	}

	/**
	 * Always yields 24 entries when a user is set, and each entry carries its own hour index.
	 * Hours without data get zeros, so index i in the list is hour i.
	 */
	public List<ActivityHourlyInfo> getActivityHourlyValues(Date aDay) {

		List<ActivityHourlyInfo> values = new ArrayList<ActivityHourlyInfo>();

		User user = Session.getInstance().user;
		if (user == null)
			return values;

		Date today = AndUtils.getNormalizedDate(aDay, this.timeZone);
		String strToday = AndUtils.stringFromDate(today);

		for (int i = 0; i < 24; i++) {

			SQLiteDatabase db = GoUpDB.getInstance(this.context)
					.getWritableDatabase();

			String sql = "SELECT activity_detail.step, activity_detail.distance, activity_detail.calories FROM activity, activity_detail WHERE activity.activity_id = activity_detail.activity_id"
					+ " and activity.date = '"
					+ strToday
					+ "'"
					+ " and activity_detail.hour = "
					+ i
					+ " and user_id = "
					+ user.userID;

			Cursor c = db.rawQuery(sql, null);
			if (c.moveToFirst()) {

				int step = c.getInt(0);
				int distance = c.getInt(1);
				int calories = c.getInt(2);

				ActivityHourlyInfo activityItem = new ActivityHourlyInfo(step,
						distance, calories, i);
				values.add(activityItem);

			} else {
				values.add(new ActivityHourlyInfo(0, 0, 0, i));
			}

			c.close();
		}

		return values;
	}

	/**
	 * Decodes a device summary packet of at least 20 bytes and stores it through addActivityEntry,
	 * returning the activity_id or -1. It returns -1 with no user, with a short packet, when the
	 * year and month fall before a fixed cutoff, or when the day is over 31. Bytes 0 to 2 are day,
	 * month and year minus 2000, and bytes 3 to 11 hold three 3-byte little-endian counters.
	 */
	public int parse(byte[] bytes) {

		int newID = -1;

		User user = Session.getInstance().user;
		if (user == null)
			return newID;

		if (bytes.length < 20)
			return newID;

		int day = bytes[0] & 0xff;
		int month = bytes[1] & 0xff;
		int year = (bytes[2] & 0xff) + 2000;

		// Little-endian 24-bit value. For example, bytes 3 to 5 of 0x10, 0x27, 0x00 give 0x002710
		// = 10000 steps.
		int steps = (int) ((bytes[5] & 0xff) << 16
				| ((bytes[4] & 0xff) << 8 | (bytes[3] & 0xff)));
		int distance = (int) ((bytes[8] & 0xff) << 16
				| ((bytes[7] & 0xff) << 8 | (bytes[6] & 0xff)));
		int calories = (int) ((bytes[11] & 0xff) << 16
				| ((bytes[10] & 0xff) << 8 | (bytes[9] & 0xff)));;

		int dataMark = bytes[12] & 0xff;
		// Times arrive as separate minute and hour bytes, minute first, and are combined into
		// seconds below.
		int activeMin = bytes[13] & 0xff;
		int activeHour = bytes[14] & 0xff;
		int noActiveMin = bytes[15] & 0xff;
		int noActiveHour = bytes[16] & 0xff;

		DLog.e(TAG, activeHour + "-activeHour--" + activeMin);
		DLog.e(TAG, noActiveHour + "--noActiveHour-" + noActiveHour);
		DLog.e(TAG, steps + "-steps--" + steps);
		DLog.e(TAG, calories + "--calories-" + calories);

		if (year < 2013 || (year == 2013 && month < 7))
			return newID;

		if (day > 31) {
			return newID;
		}

		TimeZone timezone = Session.getInstance().appTimeZone;

		Date aDay = AndUtils.getDateByInt(year, month, day, timezone);

		// Converted to seconds. For example, 2 hours and 30 minutes give 2*3600 + 30*60 = 9000.
		long activeTime = activeHour * 60 * 60 + activeMin * 60;
		long noActiveTime = noActiveHour * 60 * 60 + noActiveMin * 60;

		int userID = user.userID;

		newID = addActivityEntry(aDay, steps, distance, calories, activeTime,
				noActiveTime, userID);

		return newID;
	}

	/**
	 * Decodes a detail packet that carries two hourly records of 9 bytes each, at offsets 0 and 9,
	 * both stored under activityID. Each record holds 16-bit steps, 32-bit distance, 16-bit
	 * calories and an hour byte, all little-endian, and bytes 18 and 19 are not read. activityID
	 * should come from parse for the same day.
	 */
	public void parseDetailData(byte[] bytes, int activityID) {

		if (bytes.length < 20)
			return;

		int steps, distance, calories, hour;

		steps = (bytes[1] & 0xff) << 8 | (bytes[0] & 0xff);
		distance = (bytes[5] & 0xff) << 24 | ((bytes[4] & 0xff) << 16
				| ((bytes[3] & 0xff) << 8 | (bytes[2] & 0xff)));
		calories = (bytes[7] & 0xff) << 8 | (bytes[6] & 0xff);
		hour = bytes[8] & 0xff;

		this.addActivityDetailEntry(activityID, steps, distance, calories, hour);

		steps = (bytes[10] & 0xff) << 8 | (bytes[9] & 0xff);
		distance = (bytes[14] & 0xff) << 24 | ((bytes[13] & 0xff) << 16
				| ((bytes[12] & 0xff) << 8 | (bytes[11] & 0xff)));
		calories = (bytes[16] & 0xff) << 8 | (bytes[15] & 0xff);
		hour = bytes[17] & 0xff;

		this.addActivityDetailEntry(activityID, steps, distance, calories, hour);
	}

	/**
	 * Removes every hourly row for one activity.
	 */
	public void clearActivityDetail(int activityID) {

		SQLiteDatabase db = GoUpDB.getInstance(this.context)
				.getWritableDatabase();

		String sql = String.format(Locale.ENGLISH,
				"DELETE FROM activity_detail WHERE activity_id=%d", activityID);
		try {
			db.execSQL(sql);
		} catch (Exception e) {
		}
	}

	/**
	 * Deletes the user's detail rows first, while their activity_ids can still be found through
	 * the activity table, and then deletes the user's summary rows. Reversing the order would
	 * leave the detail rows with nothing to find them by.
	 */
	public void clearActivityData(User user) {

		SQLiteDatabase db = GoUpDB.getInstance(this.context)
				.getWritableDatabase();

		String sql = String
				.format(Locale.ENGLISH, "SELECT activity_id FROM activity WHERE user_id=%d",
						user.userID);
		Cursor c = db.rawQuery(sql, null);

		while (c.moveToNext()) {

			int activityID = c.getInt(0);
			this.clearActivityDetail(activityID);
		}
		c.close();

		sql = String.format(Locale.ENGLISH, "DELETE FROM activity WHERE user_id=%d",
				user.userID);
		try {
			db.execSQL(sql);
		} catch (Exception e) {
		}
	}

	/**
	 * Re-encodes one stored day in the layout that parse and parseDetailData read. It starts with
	 * a 20-byte summary: 3 date bytes, three 3-byte counters, a fixed byte, active and inactive
	 * minute/hour pairs, two zero bytes and a closing byte. Then come 24 hourly records of 9 bytes
	 * each. It returns an empty array when the day has no summary row.
	 */
	public byte[] getBytes(Date date) {

		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

		boolean ret = hasActivity(date);
		if (ret == true) {

			ActivityInfo itemData = getDailyActivityInfo(date, 1);

			// The calendar fields come from date in the app time zone. The hour, minute and second
			// are read but never written.
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			calendar.setTimeZone(Session.getInstance().appTimeZone);

			int year = calendar.get(Calendar.YEAR) - 2000;
			int month = calendar.get(Calendar.MONTH) + 1;
			int day = calendar.get(Calendar.DAY_OF_MONTH);

			int hour = calendar.get(Calendar.HOUR_OF_DAY);
			int minute = calendar.get(Calendar.MINUTE);
			int second = calendar.get(Calendar.SECOND);

			int steps = itemData.steps;
			int distance = itemData.distance;
			int calories = itemData.calories;

			// Index 0 is taken as hours and index 1 as minutes. They are written minute first to
			// match the order parse reads.
			int times[] = AndUtils
					.timesFromTimeInterval(itemData.activeTime);
			int activeTimeHour = times[0];
			int activeTimeMin = times[1];

			times = AndUtils.timesFromTimeInterval(itemData.noActiveTime);
			int noActiveTimeHour = times[0];
			int noActiveTimeMin = times[1];

			byteArrayOutputStream.write((byte) day);
			byteArrayOutputStream.write((byte) month);
			byteArrayOutputStream.write((byte) year);

			byteArrayOutputStream.write((byte) (steps & 0xff));
			byteArrayOutputStream.write((byte) (steps >> 8 & 0xff));
			byteArrayOutputStream.write((byte) (steps >> 16 & 0xff));

			byteArrayOutputStream.write((byte) (distance & 0xff));
			byteArrayOutputStream.write((byte) (distance >> 8 & 0xff));
			byteArrayOutputStream.write((byte) (distance >> 16 & 0xff));

			byteArrayOutputStream.write((byte) (calories & 0xff));
			byteArrayOutputStream.write((byte) (calories >> 8 & 0xff));
			byteArrayOutputStream.write((byte) (calories >> 16 & 0xff));

			byteArrayOutputStream.write((byte) 0x0c);

			byteArrayOutputStream.write((byte) activeTimeMin);
			byteArrayOutputStream.write((byte) activeTimeHour);

			byteArrayOutputStream.write((byte) noActiveTimeMin);
			byteArrayOutputStream.write((byte) noActiveTimeHour);

			byteArrayOutputStream.write((byte) 0x00);
			byteArrayOutputStream.write((byte) 0x00);

			byteArrayOutputStream.write((byte) 0xfa);

			List<ActivityHourlyInfo> hourInfo = this
					.getActivityHourlyValues(date);

			for (int i = 0; i < 24; i++) {

				int interval_steps = 0;
				int interval_distance = 0;
				int interval_calories = 0;

				// Hours missing from the list are written as zeros, so exactly 24 records are
				// always emitted.
				if (i < hourInfo.size()) {

					interval_steps = hourInfo.get(i).steps;
					interval_distance = hourInfo.get(i).distance;
					interval_calories = hourInfo.get(i).calories;
				}

				byteArrayOutputStream.write((byte) (interval_steps & 0xff));
				byteArrayOutputStream
						.write((byte) (interval_steps >> 8 & 0xff));

				byteArrayOutputStream.write((byte) (interval_distance & 0xff));
				byteArrayOutputStream.write((byte) (interval_distance >> 8 & 0xff));
				byteArrayOutputStream.write((byte) (interval_distance >> 16 & 0xff));
				byteArrayOutputStream.write((byte) (interval_distance >> 24 & 0xff));

				byteArrayOutputStream.write((byte) (interval_calories & 0xff));
				byteArrayOutputStream.write((byte) (interval_calories >> 8 & 0xff));

				byteArrayOutputStream.write((byte) (i & 0xff));

				// After every odd hour, a pair number from 1 to 12 and a closing byte finish a
				// 20-byte packet holding two 9-byte hour records, the same framing parseDetailData
				// expects. The full output is 20 + 12 * 20 = 260 bytes.
				if (i % 2 == 1) {

					byteArrayOutputStream.write((byte) (i / 2) + 1);
					byteArrayOutputStream.write((byte) 0xfa);
				}
			}
		}

		return byteArrayOutputStream.toByteArray();
	}

	/**
	 * Returns the earliest stored date for the session user, going by the database's ordering of
	 * the date column, or null if there is no user or no rows.
	 */
	public Date getFirstDate() {

		Date first_date = null;

		SQLiteDatabase db = GoUpDB.getInstance(this.context)
				.getWritableDatabase();

		User user = Session.getInstance().user;
		if (user == null) {
			return first_date;
		}
		int userID = user.userID;

		Cursor c = db.rawQuery("SELECT date FROM activity WHERE user_id ="
				+ userID + " ORDER BY date ASC LIMIT 1", null);
		if (c.moveToNext()) {

			String strDate = c.getString(0);
			first_date = AndUtils.dateFromString(strDate);
		}
		c.close();

		return first_date;
	}

	/**
	 * True when the session user has at least one summary row in the normalized day [start, start
	 * + 1 day). getBytes uses it to decide whether anything is encoded.
	 */
	public boolean hasActivity(Date aDay) {

		boolean ret = false;

		Date beginDay = AndUtils.getNormalizedDate(aDay, this.timeZone);
		Date endDay = AndUtils
				.getDateOffsetDay(beginDay, 1, this.timeZone);

		User user = Session.getInstance().user;
		if (user == null)
			return ret;

		String bDateString = AndUtils.stringFromDate(beginDay);
		String eDateString = AndUtils.stringFromDate(endDay);

		SQLiteDatabase db = GoUpDB.getInstance(this.context)
				.getWritableDatabase();

		String sql = "SELECT step, distance, active_time, calories, no_active_time FROM activity WHERE ";
		sql += "date >= '" + bDateString + "' and date < '" + eDateString
				+ "' and ";
		sql += "user_id = " + user.userID;

		Cursor c = db.rawQuery(sql, null);

		if (c.moveToNext()) {
			ret = true;
		}
		c.close();

		return ret;
	}

	/**
	 * Sums raw calories, not an average, over normalized days where both ends are inclusive,
	 * unlike the half-open ranges used in getActivityInfo. It returns 0 without a user.
	 */
	public double getCaloriesBurned(Date beginDate, Date endDate) {
		double caloriesBurned = 0;

		User user = Session.getInstance().user;
		if (user == null) {
			return caloriesBurned;
		}

		int userID = user.userID;
		Date beginDay = AndUtils.getNormalizedDate(beginDate,
				Session.getInstance().appTimeZone);
		Date endDay = AndUtils.getNormalizedDate(endDate, Session
				.getInstance().appTimeZone);

		String bDateString = AndUtils.stringFromDate(beginDay);
		String eDateString = AndUtils.stringFromDate(endDay);

		SQLiteDatabase db = GoUpDB.getInstance(this.context)
				.getWritableDatabase();

		String sql = "SELECT calories FROM activity WHERE ";
		sql += "date >= '" + bDateString + "' and date <= '" + eDateString
				+ "' and ";
		sql += "user_id = " + userID;

		Cursor c = db.rawQuery(sql, null);

		while (c.moveToNext()) {

			double calories = c.getDouble(0);
			caloriesBurned += calories;
		}
		c.close();

		return caloriesBurned;

	}

	/**
	 * Sums calories for rows whose date string exactly matches the normalized day.
	 */
	public double getCaloriesBurned(Date theDay) {
		double caloriesBurned = 0;

		User user = Session.getInstance().user;
		if (user == null) {
			return caloriesBurned;
		}

		int userID = user.userID;
		Date beginDay = AndUtils.getNormalizedDate(theDay, Session
				.getInstance().appTimeZone);

		String bDateString = AndUtils.stringFromDate(beginDay);

		SQLiteDatabase db = GoUpDB.getInstance(this.context)
				.getWritableDatabase();

		String sql = "SELECT calories FROM activity WHERE ";
		sql += "date = '" + bDateString + "' and ";
		sql += "user_id = " + userID;

		Cursor c = db.rawQuery(sql, null);

		while (c.moveToNext()) {

			double calories = c.getDouble(0);
			caloriesBurned += calories;
		}
		c.close();

		return caloriesBurned;

	}

	/**
	 * Builds the upload form of one day: the one-day averaged info from getActivityInfo plus the
	 * 24 hourly step values under T_HourlyDailyStep, the key that parseJson reads back. A failure
	 * to add the hourly list leaves the summary JSON intact.
	 */
	public JSONObject toJson(Date aDay) {

		JSONObject json = null;

		Date beginDay = AndUtils.getNormalizedDate(aDay, this.timeZone);
		Date endDay = AndUtils
				.getDateOffsetDay(beginDay, 1, this.timeZone);

		ActivityInfo info = getActivityInfo(beginDay, endDay);
		json = info.toJson();

		if (json != null) {

			List<Float> values = ActivityManager.getInstance()
					.getCurrentDayActivityValues(beginDay, 24);

			if (values != null) {

				try {

					json.put("T_HourlyDailyStep",
							AndUtils.stringFromFloatArray(values));

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		return json;
	}

	/**
	 * Writes a synthetic summary and hourly rows for the session user through the normal entry
	 * methods. It needs a non-null user, and detail hours come from the loop index.
	 */
	public void makeTestData(Date date) {

		TimeZone timezone = Session.getInstance().appTimeZone;
		Date aDay = AndUtils.getNormalizedDate(date, timezone);

		int steps = 123400;
		int distance = 4567;
		int calories = 7890;

		int activeTime = 10 * 60 * 60;
		int noActiveTime = 14 * 60 * 60;

		User user = Session.getInstance().user;

		int activityID = this.addActivityEntry(aDay, steps, distance, calories,
				activeTime, noActiveTime, user.userID);

		for (int i = 0; i < 128; i++) {
			steps = 100 * i;
			distance = 20 * i;
			calories = 30 * i;

			this.addActivityDetailEntry(activityID, steps, distance, calories,
					i);
		}

		return;
	}

	/**
	 * Imports one day from JSON for the given user. Distance is scaled by 1000, so 3.25 is stored
	 * as 3250. Hourly steps are stored by list position as the hour, with zero distance and
	 * calories, and only if the summary insert returned an id. A missing hourly key leaves the
	 * list empty, while any other missing or malformed field aborts the whole import.
	 */
	public void parseJson(String jsonStr, User user) {

		try {

			JSONObject jd = new JSONObject(jsonStr);
			Date daily_date = AndUtils.dateFromString(
					jd.getString("T_DailyDate"),
					Session.getInstance().appTimeZone, "yyyy-MM-dd");
			int daily_step = jd.getInt("T_DailyStep");

			int daily_distance = (int) (jd.getDouble("T_DailyDistance") * 1000);
			int daily_calories = jd.getInt("T_DailyTotalCal");
			long daily_activeTime = AndUtils.intervalFromString(jd
					.getString("T_DailyActiveTime"));
			long daily_noActiveTime = AndUtils.intervalFromString(jd
					.getString("T_DailyNATime"));

			List<Float> stepList = new ArrayList<Float>();

			try {
				String str = jd.getString("T_HourlyDailyStep");
				if (str != null) {
					stepList = AndUtils.floatArrayFromString(str);
				}
			} catch (JSONException e2) {
			}

			// 2014-06-30
			Date latest = AndUtils.getDateByInt(2014, 6, 30,
					Session.getInstance().appTimeZone);

			// Only dates strictly after the fixed cutoff built above are stored, and earlier days
			// are silently skipped.
			if (daily_date.after(latest)) {
				int id = this.addActivityEntry(daily_date, daily_step,
						daily_distance, daily_calories, daily_activeTime,
						daily_noActiveTime, user.userID);

				if (id != -1) {
					int h = 0;
					for (Float f : stepList) {
						addActivityDetailEntry(id, f.intValue(), 0,
								0, h);
						h++;
					}
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
}
