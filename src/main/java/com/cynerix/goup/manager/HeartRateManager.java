/*
 * Stores and reads heart-rate samples per user in the heart_rate table of the app's SQLite
 * database, reached through GoUpDB. Each row holds a day string normalized in the session's app
 * time zone, a full time string, an hr value and a user id, both strings produced by AndUtils.
 * Most reads sort by the time column descending, so the first row is the one with the greatest
 * time value, and the paging methods use SQLite's LIMIT offset, count. setUp must supply a Context
 * before any query, because every database call opens the database through that stored context.
 */
package com.cynerix.goup.manager;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cynerix.goup.db.GoUpDB;
import com.cynerix.goup.model.User;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class HeartRateManager {

	public static final String TAG = "HeartRateManager";

	private static HeartRateManager instance;

	/**
	 * Lazily creates the shared instance; synchronized so that concurrent first calls still
	 * produce one instance, which has no context until setUp is called.
	 */
	public static synchronized HeartRateManager getInstance() {
		if (instance == null) {
			instance = new HeartRateManager();
		}
		return instance;
	}

	/**
	 * Read once when the singleton is constructed, so it keeps whatever Session's appTimeZone
	 * referred to at that moment; addHrRecord and the day lookups use it to compute the day
	 * column.
	 */
	protected TimeZone timeZone = Session.getInstance().appTimeZone;
	private Context context;

	/**
	 * The first non-null context passed is kept and later calls do nothing, so setUp must run
	 * before any method that touches the database.
	 */
	public void setUp(Context context) {
		if (this.context == null) {
			this.context = context;
		}
	}

	/**
	 * 
	 * @param userID
	 *            user id
	 * @return minimum value
	 */
	public int getMinValueFromUser(int userID) {

		// Stays 0 when the cursor has no first row.
		int min = 0;

		SQLiteDatabase db = GoUpDB.getInstance(context).getWritableDatabase();

		String sql = "SELECT min(hr) FROM heart_rate WHERE user_id = " + userID;
		Cursor cursor = db.rawQuery(sql, null);

		if (cursor != null && cursor.moveToFirst()) {
			min = cursor.getInt(0);
		}

		cursor.close();

		return min;
	}

	/**
	 * 
	 * @param userID
	 *            user id
	 * @return maximum value
	 */
	public int getMaxValueFromUser(int userID) {

		int max = 0;

		SQLiteDatabase db = GoUpDB.getInstance(context).getWritableDatabase();

		String sql = "SELECT max(hr) FROM heart_rate WHERE user_id = " + userID;
		Cursor cursor = db.rawQuery(sql, null);

		if (cursor != null && cursor.moveToFirst()) {
			max = cursor.getInt(0);
		}
		cursor.close();

		return max;
	}

	/**
	 * Pages through the user's hr values in descending time order with LIMIT offset, count:
	 * startNo 20 and total 10 return the 21st to 30th rows, and fewer or none when the user has
	 * fewer rows.
	 */
	public List<Integer> getHrList(int startNo, int total, int userID) {

		List<Integer> hrs = new ArrayList<Integer>();

		SQLiteDatabase db = GoUpDB.getInstance(context).getWritableDatabase();

		String sql = "SELECT hr FROM heart_rate WHERE user_id = " + userID
				+ " ORDER BY time DESC LIMIT " + startNo + ", " + total;

		Cursor cursor = db.rawQuery(sql, null);

		while (cursor.moveToNext()) {

			int temp = cursor.getInt(0);
			hrs.add(temp);
		}
		cursor.close();

		return hrs;
	}

	/**
	 * Uses the same filter, ordering and LIMIT as getHrList, so calling both with equal arguments
	 * pages over the same ordering; each time string is parsed back with AndUtils.dateFromString.
	 */
	public List<Date> getDateList(int startNo, int total, int userID) {

		List<Date> dates = new ArrayList<Date>();

		SQLiteDatabase db = GoUpDB.getInstance(context).getWritableDatabase();

		String sql = "SELECT time FROM heart_rate WHERE user_id = " + userID
				+ " ORDER BY time DESC LIMIT " + startNo + ", " + total;

		DLog.e(TAG, "sql:" + sql);

		Cursor cursor = db.rawQuery(sql, null);

		while (cursor.moveToNext()) {
			String dateStr = cursor.getString(0);
			Date day = AndUtils.dateFromString(dateStr);
			dates.add(day);
		}
		cursor.close();

		return dates;
	}

	/**
	 * Logs one page of rows. Columns are read by position from SELECT *, so this relies on the
	 * table's second column being time and the third hr; the first is read and discarded, and
	 * number counts from 0 within the page rather than from startNo.
	 */
	public void printRange(int startNo, int count, int userID) {

		SQLiteDatabase db = GoUpDB.getInstance(context).getWritableDatabase();

		String sql = "SELECT * FROM heart_rate WHERE user_id = " + userID
				+ " ORDER BY time DESC LIMIT " + startNo + ", " + count;
		DLog.e(TAG, sql);

		int number = 0;
		Cursor cursor = db.rawQuery(sql, null);
		while (cursor.moveToNext()) {

			cursor.getString(0);
			String timeStr = cursor.getString(1);
			int hr = cursor.getInt(2);

			String msg = number + ", hr:" + hr + ", time:" + timeStr;
			DLog.e(TAG, msg);
			number++;
		}
		cursor.close();
	}

	/**
	 * Counts by stepping through every matching row, so the work grows with the number of samples;
	 * returns 0 when the user has none, and the ORDER BY has no effect on the count.
	 */
	public int getTotalCount(int userID) {

		int count = 0;
		SQLiteDatabase db = GoUpDB.getInstance(context).getWritableDatabase();

		String sql = "SELECT * FROM heart_rate WHERE user_id = " + userID
				+ " ORDER BY time DESC";
		Cursor cursor = db.rawQuery(sql, null);

		while (cursor.moveToNext()) {
			count++;
		}
		cursor.close();

		return count;
	}

	/**
	 * theDay is stored twice: normalized in timeZone as the day column used by the day lookups,
	 * and unchanged as the time column that the read methods sort on.
	 */
	public void addHrRecord(Date theDay, int hr, int userID) {

		Date dayDate = AndUtils.getNormalizedDate(theDay, timeZone);
		Date timeDate = theDay;
		String dayStr = AndUtils.stringFromDate(dayDate);
		String timeStr = AndUtils.stringFromDate(timeDate);

		SQLiteDatabase db = GoUpDB.getInstance(context).getWritableDatabase();

		String sql = "INSERT into heart_rate (day, time, hr, user_id) values ";
		sql += "('" + dayStr + "', '" + timeStr + "', " + hr + ", " + userID
				+ ")";

		DLog.e(TAG, "sql:" + sql);

		// A failed insert is caught and only logged, so the caller gets no signal that the sample
		// was not stored.
		try {
			db.execSQL(sql);
			DLog.e("", "INSERT hr success");
		} catch (Exception e) {
			DLog.e("", "INSERT hr failed");
		}
	}

	/**
	 * Logs every row of the user with the same column-position reads as printRange, numbering from
	 * 0.
	 */
	public void printAllHeartRates(int userID) {
		SQLiteDatabase db = GoUpDB.getInstance(context).getWritableDatabase();

		String sql = "SELECT * FROM heart_rate WHERE user_id = " + userID
				+ " ORDER BY time DESC";

		int count = 0;
		Cursor cursor = db.rawQuery(sql, null);
		while (cursor.moveToNext()) {
			cursor.getString(0);
			String timeStr = cursor.getString(1);
			int hr = cursor.getInt(2);

			String msg = count + ", hr:" + hr + ", time:" + timeStr;
			DLog.e(TAG, msg);
			count++;
		}
		cursor.close();

	}

	/**
	 * Only the first row of the descending order is read, giving the greatest stored time; null is
	 * returned when the user has no samples.
	 */
	public Date getLastTime(int userID) {
		Date lastTime = null;
		SQLiteDatabase db = GoUpDB.getInstance(context).getWritableDatabase();

		String sql = "SELECT time FROM heart_rate WHERE user_id = " + userID
				+ " ORDER BY time DESC";
		Cursor cursor = db.rawQuery(sql, null);

		if (cursor != null && cursor.moveToFirst()) {
			String lastTimeString = cursor.getString(0);
			lastTime = AndUtils.dateFromString(lastTimeString);
		}

		cursor.close();

		return lastTime;
	}

	public void clearData(int userID) {

		SQLiteDatabase db = GoUpDB.getInstance(context).getWritableDatabase();

		// Locale.ENGLISH keeps %d as ASCII digits whatever the device locale; every sample of this
		// user is removed and other users' rows stay.
		String sql = String.format(Locale.ENGLISH,
				"DELETE FROM heart_rate WHERE user_id = %d", userID);
		try {
			db.execSQL(sql);
			DLog.e("", "DELETE success");
		} catch (Exception e) {
			DLog.e("", "DELETE failed");
		}

	}

	/**
	 * Returns hr from the same row getLastTime reads, or 0 when the user has no samples.
	 */
	public int getlastValue(int userID) {
		int lastValue = 0;

		SQLiteDatabase db = GoUpDB.getInstance(context).getWritableDatabase();
		String sql = "SELECT hr FROM heart_rate WHERE user_id = " + userID
				+ " ORDER BY time DESC";
		Cursor cursor = db.rawQuery(sql, null);

		if (cursor != null && cursor.moveToFirst()) {
			lastValue = cursor.getInt(0);
		}

		cursor.close();

		return lastValue;

	}

	/**
	 * Adds 60 samples for the session user, first putting a new User with ID 1 into the Session
	 * when none is set.
	 */
	public void makeTestData() {

		Date date = new Date();

		User user = Session.getInstance().user;
		if (user == null) {
			user = new User();
			user.userID = 1;
			Session.getInstance().user = user;
		}

		for (int i = 0; i < 60; i++) {
			// Math.random() lies in [0, 1), so the cast gives 0 to 99 and the rate ranges from 60
			// to 159.
			int heartRate = (int) (Math.random() * 100) + 60;
			// Stepping back before each insert makes the first sample one minute before now and
			// the last one 60 minutes before now.
			date = AndUtils.getDateOffsetMinute(date, -1,
					Session.getInstance().appTimeZone);
			addHrRecord(date, heartRate, Session.getInstance().user.userID);
		}
	}

	/**
	 * Both bounds are normalized to days and compared as text against the day column, inclusive at
	 * both ends; only the first matching row is read, so the list holds at most one value.
	 */
	private List<Integer> getRangeRecord(Date startDate, Date endDate) {
		List<Integer> result = new ArrayList<Integer>();

		Date normalizedDate = AndUtils.getNormalizedDate(startDate, timeZone);
		Date normalizedDate1 = AndUtils.getNormalizedDate(endDate, timeZone);

		String startDateStr = AndUtils.stringFromDate(normalizedDate);
		String endDateStr = AndUtils.stringFromDate(normalizedDate1);

		SQLiteDatabase db = GoUpDB.getInstance(context).getWritableDatabase();
		String sql = "SELECT hr FROM heart_rate WHERE day>='" + startDateStr
				+ "' and day<='" + endDateStr + "'";
		Cursor cursor = db.rawQuery(sql, null);
		if (cursor.moveToNext()) {
			int hr = cursor.getInt(0);

			result.add(hr);
		}
		cursor.close();

		return result;
	}

	/**
	 * Looks rows up by normalized day; with time descending the first row is the latest sample of
	 * that day, and 0 is returned when the day has none.
	 */
	private Integer getDayRecord(Date theDay) {
		int hr = 0;

		Date dayDate = AndUtils.getNormalizedDate(theDay, timeZone);
		String dayStr = AndUtils.stringFromDate(dayDate);

		SQLiteDatabase db = GoUpDB.getInstance(context).getWritableDatabase();

		String sql = "SELECT hr FROM heart_rate WHERE day='" + dayStr
				+ "' ORDER BY time DESC"; // Get last heartbeat for the day
		Cursor cursor = db.rawQuery(sql, null);
		if (cursor != null && cursor.moveToFirst()) {
			hr = cursor.getInt(0);
		}

		cursor.close();

		return Integer.valueOf(hr);
	}

	/**
	 * checkoutDay picks the branch: when any row already has this normalized day, the UPDATE
	 * rewrites time and hr on every row with that day; otherwise a single row is inserted with
	 * day, time and hr.
	 */
	private void updateHrRecord(Date theDay, int hr) {

		boolean haveDay = checkoutDay(theDay);

		Date dayDate = AndUtils.getNormalizedDate(theDay, timeZone);
		Date timeDate = theDay;
		String dayStr = AndUtils.stringFromDate(dayDate);
		String timeStr = AndUtils.stringFromDate(timeDate);

		SQLiteDatabase db = GoUpDB.getInstance(context).getWritableDatabase();

		String sql;
		if (haveDay) {
			sql = "UPDATE heart_rate SET time='" + timeStr + "', hr=" + hr
					+ " ";
			sql += "WHERE day='" + dayStr + "'";

			// Exceptions in both branches are caught without logging.
			try {
				db.execSQL(sql);
				DLog.e("", "UPDATE hr success");
			} catch (Exception e) {
			}
		} else {
			sql = "INSERT into heart_rate (day, time, hr) values ";
			sql += "('" + dayStr + "', '" + timeStr + "', " + hr + ")";

			try {
				db.execSQL(sql);
				DLog.e("", "INSERT hr success");
			} catch (Exception e) {
			}
		}

	}

	/**
	 * True when at least one row carries the normalized day of theDay; the cursor is closed in
	 * either outcome.
	 */
	private boolean checkoutDay(Date theDay) {
		boolean haveDay = false;

		Date normalizedDate = AndUtils.getNormalizedDate(theDay, timeZone);

		SQLiteDatabase db = GoUpDB.getInstance(context).getWritableDatabase();

		String dateString = AndUtils.stringFromDate(normalizedDate);
		String sql = "SELECT * FROM heart_rate WHERE day='" + dateString + "'";
		Cursor cursor = db.rawQuery(sql, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				haveDay = true;
			}
			cursor.close();
		}

		return haveDay;
	}
}
