/*
 * Reads and writes a user's schedule rows in the local database. getScheduleListData turns every
 * row of the session user into a ScheduleInfo. addScheduleEntry uses the start time as a key to
 * decide whether to update an existing row or insert a new one. Dates are stored as strings
 * through AndUtils.stringFromDate and dateFromString, so the lookup matches only a value produced
 * by the same formatting. setUp must supply a Context before either method touches the database.
 */
package com.cynerix.goup.manager;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cynerix.goup.db.GoUpDB;
import com.cynerix.goup.model.ScheduleInfo;
import com.cynerix.goup.model.Settings;
import com.cynerix.goup.model.User;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ScheduleManager {

	public static final String TAG = "ScheduleManager";

	private static ScheduleManager instance = null;
	private Context mContext;

	public static synchronized ScheduleManager getInstance() {
		if (instance == null) {
			instance = new ScheduleManager();
		}
		return instance;
	}

	/**
	 * Only the first context is kept, and later calls are ignored.
	 */
	public void setUp(Context context) {
		if (this.mContext == null) {
			this.mContext = context;
		}
	}

	/**
	 * Returns an empty list, without touching the database, when the session has no user or no
	 * settings.
	 */
	public List<ScheduleInfo> getScheduleListData() {

		List<ScheduleInfo> items = new ArrayList<ScheduleInfo>();

		User user = Session.getInstance().user;

		if (user == null) {
			return items;
		}

		Settings settings = Session.getInstance().settings;
		if (settings == null) {
			return items;
		}

		String query;
		SQLiteDatabase db = GoUpDB.getInstance(this.mContext).getWritableDatabase();

		query = "SELECT start_time, end_time, schedule_type, reminder, schedule_name_length, total_schedule,schedule_no, s_id, schedule_name ";
		query += "FROM schedule ";
		query += "WHERE ";
		query += "user_id = " + user.userID;

		DLog.e(TAG, query);
		Cursor c = db.rawQuery(query, null);

		// Columns are read by index in the order of the SELECT. start_time and end_time come back
		// as text and are parsed into dates.
		while (c.moveToNext()) {

			DLog.e("dddddddd1",  "" + c.getString(0));
			DLog.e("dddddddd2",  "" + c.getString(1));

			Date startDate = AndUtils.dateFromString(c.getString(0));
			Date endDate = AndUtils.dateFromString(c.getString(1));
			DLog.e("sssssss", startDate.toGMTString());
			int schedule_type = c.getInt(2);
			int reminder = c.getInt(3);
			
			int schedule_name_length = c.getInt(4);
			int total_schedule = c.getInt(5);
			int schedule_no = c.getInt(6);
			int s_id = c.getInt(7);

			String descrText = c.getString(8);

			ScheduleInfo info = new ScheduleInfo(startDate, endDate, schedule_type, reminder,
					schedule_name_length, total_schedule, schedule_no, s_id, descrText);
			items.add(info);
		}
		c.close();
		return items;
	}

	/**
	 * Updates the schedule entry with the same start time for the user, or inserts a new one.
	 * 
	 * @return the entry's s_id, or -1 if it could not be determined
	 */
	public int addScheduleEntry(Date startDate, Date endDate, int schedule_type, int reminder,
			int schedule_name_length, int total_schedule, int schedule_no, int s_id,
			String descrText, int userID) {

		// Stays -1 unless the lookup finds a row or the insert reports a row ID.
		int ScheduleId = -1;
		String query;
		SQLiteDatabase db = GoUpDB.getInstance(this.mContext).getWritableDatabase();

		 
		String startDateString = AndUtils.stringFromDate(startDate);
		String endDateString = AndUtils.stringFromDate(endDate);
		DLog.e("ssssssssss", startDateString);

		query = "SELECT s_id FROM schedule WHERE start_time='" + startDateString
				+ "' AND user_id=" + userID;

		DLog.e(TAG, query);
		Cursor c = db.rawQuery(query, null);

		if (c != null) {
			DLog.e(TAG, "addActivityEntry(B)");
			// If several rows share the start time, only the first s_id returned is updated.
			if (c.moveToFirst()) {
				DLog.e(TAG, "addActivityEntry(C)");
				ScheduleId = c.getInt(0);
			}
			c.close();
		}

		if (ScheduleId != -1) {
			// Text values are passed as bound arguments
			query = "UPDATE schedule SET ";
			query += "start_time=?, ";
			query += "end_time=?, ";
			query += "schedule_type=" + schedule_type + ", ";
			query += "reminder=" + reminder + ", ";
			query += "schedule_name_length=" + schedule_name_length + ", ";
			query += "total_schedule=" + total_schedule + ", ";
			query += "schedule_no=" + schedule_no + ", ";
			query += "schedule_name=? ";
			query += "WHERE s_id=" + ScheduleId;

			DLog.e(TAG, query+"");
			try {
				// The bound values fill the three placeholders in order: start time, end time,
				// then name.
				db.execSQL(query, new Object[] { startDateString, endDateString, descrText });
				DLog.e(TAG, "UPDATE success");
			} catch (Exception ex) {
				DLog.e(TAG, "UPDATE failed");
			}
		} else {
			query = "INSERT into schedule ";
			query += "(start_time, end_time, schedule_type, reminder, schedule_name_length, total_schedule,schedule_no, schedule_name, user_id) values ";
			query += "(?, ?, "
					+ schedule_type + ", " + reminder + ", " + schedule_name_length + ", "
					+ total_schedule + ", " + schedule_no + ", ?, " + userID + ")";

			DLog.e(TAG, query);
			try {
				db.execSQL(query, new Object[] { startDateString, endDateString, descrText });
				// last_insert_rowid gives the rowid of the insert just run on this connection, and
				// that value is returned.
				query = "SELECT last_insert_rowid()";

				c = db.rawQuery(query, null);
				if (c != null) {
					if (c.moveToFirst()) {
						ScheduleId = c.getInt(0);
						DLog.e(TAG, ScheduleId+"");
					}
				}
				DLog.e(TAG, "INSERT success");
				c.close();
			} catch (Exception ex) {
				DLog.e(TAG, "INSERT failed");
			}
		}
		return ScheduleId;
	}
}
