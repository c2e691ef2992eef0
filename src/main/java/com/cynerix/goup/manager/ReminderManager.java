/*
 * Keeps the current user's reminders in memory, loads and saves them through the reminder table,
 * and pushes them to a device one at a time. load replaces the list from the database, and save
 * renumbers the list and rewrites all of the user's rows. sync drives a callback chain through
 * DeviceManager that sends each reminder and then its event before moving on. setUp must be called
 * first, because it supplies the Context and an empty list. A sync reports its result once through
 * the registered ReminderManagerListener.
 */
package com.cynerix.goup.manager;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cynerix.goup.db.GoUpDB;
import com.cynerix.goup.model.Reminder;
import com.cynerix.goup.model.User;
import com.cynerix.goup.util.DLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ReminderManager {

	public static final String TAG = "ReminderManager";

	private static ReminderManager instance = null;
	private Context context;

	public static synchronized ReminderManager getInstance() {
		if (instance == null) {
			instance = new ReminderManager();
		}
		return instance;
	}

	/**
	 * Each call replaces the context and discards any reminders already held in memory.
	 */
	public void setUp(Context context2) {
		this.context = context2;
		reminders = new ArrayList<Reminder>();
	}

	public List<Reminder> reminders;

	/**
	 * The column indices read below follow the SELECT column order, so the two must change
	 * together.
	 */
	public void load(User user) {
		reminders = new ArrayList<Reminder>();
		SQLiteDatabase db = GoUpDB.getInstance(this.context).getWritableDatabase();
		String query = String
				.format(Locale.ENGLISH, "select event_id, start_time, end_time, alarm_time, interval_time, repeat, monday, tuesday, wednesday, thursday, friday, saturday, sunday, name from reminder where user_id = %d",
						user.userID);
		Cursor c = db.rawQuery(query, null);

		DLog.e(TAG, query);
		while (c.moveToNext()) {
			int eventID = c.getInt(0);

			DLog.e(TAG, "eventID:"+eventID);
			long startTime = c.getLong(1);
			long endTime = c.getLong(2);
			long alarmTime = c.getLong(3);
			long intervalTime = c.getLong(4);
			boolean repeat = (c.getInt(5) == 1);
			boolean monday = (c.getInt(6) == 1);
			boolean tuesday = (c.getInt(7) == 1);
			boolean wednesday = (c.getInt(8) == 1);
			boolean thursday = (c.getInt(9) == 1);
			boolean friday = (c.getInt(10) == 1);
			boolean saturday = (c.getInt(11) == 1);
			boolean sunday = (c.getInt(12) == 1);
			String name = c.getString(13);
			DLog.e(TAG, "name:"+name);
			// Day flags are kept Monday-first, with index 0 for Monday and index 6 for Sunday,
			// which is the order save reads them back in.
			List<Boolean> repeatDays = new ArrayList<Boolean>();
			repeatDays.add(monday);
			repeatDays.add(tuesday);
			repeatDays.add(wednesday);
			repeatDays.add(thursday);
			repeatDays.add(friday);
			repeatDays.add(saturday);
			repeatDays.add(sunday);

			Reminder reminder = new Reminder(eventID, name, startTime, endTime, alarmTime, intervalTime,
					repeat, repeatDays);
			reminders.add(reminder);
		}
		c.close();
	}

	/**
	 * Because all of the user's rows are deleted before inserting, reminders removed from the list
	 * disappear from the table. If the delete fails, it is only logged and the inserts still run.
	 */
	public void save(User user) {
		this.reorder();
		SQLiteDatabase db = GoUpDB.getInstance(this.context).getWritableDatabase();
		String query = String.format(Locale.ENGLISH, "delete from reminder where user_id = %d", user.userID);
		DLog.e(TAG, query);
		try {
			db.execSQL(query);
			DLog.e(TAG, "delete success");
		} catch (Exception e) {
			DLog.e(TAG, "delete failed");
		}
		for (Reminder reminder : reminders) {
			int eventID = reminder.eventID;
			String name = reminder.name;
			long startTime = reminder.startTime;
			long endTime = reminder.endTime;
			long alarmTime = reminder.alarmTime;
			long intervalTime = reminder.intervalTime;
			int repeat = (reminder.repeat) ? 1 : 0;
			int monday = 0;
			int tuesday = 0;
			int wednesday = 0;
			int thursday = 0;
			int friday = 0;
			int saturday = 0;
			int sunday = 0;
			// A null list, or one with fewer than seven flags, stores every day as 0.
			if (reminder.repeatDays != null && reminder.repeatDays.size() >= 7) {
				monday = reminder.repeatDays.get(0) ? 1 : 0;
				tuesday = reminder.repeatDays.get(1) ? 1 : 0;
				wednesday = reminder.repeatDays.get(2) ? 1 : 0;
				thursday = reminder.repeatDays.get(3) ? 1 : 0;
				friday = reminder.repeatDays.get(4) ? 1 : 0;
				saturday = reminder.repeatDays.get(5) ? 1 : 0;
				sunday = reminder.repeatDays.get(6) ? 1 : 0;
			}

			db = GoUpDB.getInstance(this.context).getWritableDatabase();
			// The name is passed as a bound argument
			query = String
					.format(Locale.ENGLISH, "insert or replace into reminder(event_id, user_id, start_time, end_time, alarm_time, interval_time, repeat, monday, tuesday, wednesday, thursday, friday, saturday, sunday, name) "
							+ "values (%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,?)", eventID,
							user.userID, startTime, endTime, alarmTime, intervalTime, repeat, monday, tuesday,
							wednesday, thursday, friday, saturday, sunday);
			DLog.e(TAG, query);
			try {
				db.execSQL(query, new Object[] { name });
				DLog.e(TAG, "save success");
			} catch (Exception e) {
				DLog.e(TAG, "save failed");
			}
		}
	}
	
	/**
	 * Gives reminders consecutive IDs from 0 in list order, so three reminders get 0, 1 and 2
	 * whatever IDs they had before.
	 */
	private void reorder() {
		int idx = 0;
		for(Reminder reminder : reminders) {
			reminder.eventID = idx;
			idx++;
		}
	}

	protected ReminderManagerListener listener;
	private int syncIndex;

	private enum SyncState {
		IDLE, SYNCHRONIZING
	};

	private SyncState syncState;
	/**
	 * Each reminder takes two device round trips: setReminder, answered by onSetReminder, and then
	 * setEvent for the same reminder, answered by onSetEvent, which advances syncIndex. With two
	 * reminders the chain runs setReminder(0), setEvent(0), index 1, setReminder(1), setEvent(1),
	 * index 2, and then finishes with success.
	 */
	private DeviceManagerListener deviceManagerListener = new DeviceManagerListener() {
		@Override
		public void onSetReminder(boolean success) {
			if (success && syncIndex < reminders.size()) {
				DeviceManager.getInstance().setEvent(reminders.get(syncIndex));
			} else {
				performFinish(false);
			}
		}
		
		
		@Override
		public void onSetEvent(boolean success) {
			syncIndex++;
			if (!success) {
				performFinish(false);
			} else if (syncIndex < reminders.size()) {
				DeviceManager.getInstance().setReminder(reminders.get(syncIndex));
			} else {
				performFinish(true);
			}
		}
		
		@Override
		public void onDeviceTimeout() {
			performFinish(false);
		}
	};

	/**
	 * Resets the connection host and detaches this listener from DeviceManager before notifying,
	 * so later device callbacks no longer reach this manager.
	 */
	private void performFinish(boolean success) {
		Session.getInstance().connectionHost = Session.ConnectionHost.UNKNOWN;
		DeviceManager.getInstance().setListener(null);
		syncState = SyncState.IDLE;
		if (this.listener != null) {
			this.listener.onSyncReminder(success);
		}
	}

	public void sync() {
		this.reorder();
		syncState = SyncState.SYNCHRONIZING;
		this.syncIndex = 0;
		DeviceManager.getInstance().setListener(deviceManagerListener);
		// An empty list finishes at once with success, without contacting the device.
		if (syncIndex < reminders.size()) {
			DeviceManager.getInstance().setReminder(reminders.get(syncIndex));
		} else {
			performFinish(true);
		}
	}

	public void setListener(ReminderManagerListener reminderListener) {
		listener = reminderListener;

	}
}
