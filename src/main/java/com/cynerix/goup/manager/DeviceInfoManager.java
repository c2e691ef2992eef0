/*
 * Keeps device records in the app database's device table, each tied to a user by user_id, and
 * reads them back as DeviceInfo objects. A single lazily created instance holds the Context stored
 * by setUp, and each method passes that Context to GoUpDB.getInstance to reach the database.
 * updateDeviceInfo writes a user's device. getDeviceInfo and loadDeviceInfo read a device by its
 * ID or by its user. getUserByDeviceID chains the device lookup into UserManager, and unlinkDevice
 * clears a device's user_id while keeping its row.
 */
package com.cynerix.goup.manager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cynerix.goup.db.GoUpDB;
import com.cynerix.goup.model.DeviceInfo;
import com.cynerix.goup.model.User;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;

import java.util.Date;
import java.util.Locale;

public class DeviceInfoManager {

	/**
	 * Created on the first getInstance call and shared by every caller afterwards.
	 */
	private static DeviceInfoManager instance;
	public static final String TAG = "DeviceInfoManager";

	private Context context;

	/**
	 * Synchronized so that two threads making the first call at once still end up with one
	 * instance.
	 */
	public static synchronized DeviceInfoManager getInstance() {
		if (instance == null) {
			instance = new DeviceInfoManager();
		}
		return instance;
	}

	/**
	 * Keeps the first non-null Context it is given and ignores later ones; the methods below hand
	 * it to GoUpDB.getInstance, so it should be set before any of them runs.
	 */
	public void setUp(Context con) {
		if (context == null) {
			context = con;
		}
	}

	/**
	 * Saves the device for the user: it deletes the user's rows, then updates the row for deviceID
	 * if one still exists, or inserts a new row.
	 */
	public void updateDeviceInfo(DeviceInfo deviceInfo, User user) {
		String deviceID = deviceInfo.deviceID;
		String name = deviceInfo.name;
		String model = deviceInfo.model;
		int version = deviceInfo.version;
		// Stored as text; the getters turn it back into a Date with AndUtils.dateFromString.
		String dateString = AndUtils.stringFromDate(deviceInfo.date);
		String serialNo = deviceInfo.serialNo;
		int userID = user.userID;
		int batteryLevel = deviceInfo.batteryLevel;
		String ble_version = deviceInfo.bleVersion;
		String hr_version = deviceInfo.hr_version;

		String m_deviceID = null;
		// Delete all record of current user first
		SQLiteDatabase database = GoUpDB.getInstance(context)
				.getWritableDatabase();

		// Clears every row of this user, so afterwards the user is linked only to deviceID.
		String sql = "DELETE from device WHERE user_id=" + user.userID;
		DLog.e(TAG, sql + "");
		// A failed delete is only logged, and the write below still runs.
		try {
			database.execSQL(sql);
			DLog.e(TAG, "DELETE success");
		} catch (Exception e) {
			DLog.e(TAG, "DELETE failed");

		}
		// A row found here must belong to another user, because this user's rows were just
		// deleted.
		sql = "SELECT device_id FROM device WHERE device_id=?";
		Cursor cursor = database.rawQuery(sql,
				new String[] { String.valueOf(deviceID) });
		if (cursor != null) {

			if (cursor.moveToFirst()) {
				m_deviceID = cursor.getString(0);
			}
			cursor.close();
		}
		Object[] bindArgs;
		// Existing row: it is moved to this user and all its columns are overwritten.
		if (m_deviceID != null) // exists
		{

			// Integers are formatted into the SQL with Locale.ENGLISH so the digits stay ASCII;
			// for example, version 3, battery 80 and user 7 give "version=3, battery_level=80,
			// user_id=7", while the text columns are bound through the ? markers.
			sql = String
					.format(Locale.ENGLISH, "UPDATE device SET device_id=?, name=?, model=?, version=%d, date=?, serial_no=?, battery_level=%d, user_id=%d, ble_version=?, hr_version=? WHERE device_id=?",
							version, batteryLevel, userID);
			// The order must match the ? markers, with m_deviceID last for the WHERE clause;
			// String.valueOf turns a null field into the text "null", and that text is what gets
			// stored.
			bindArgs = new Object[] { String.valueOf(deviceID),
					String.valueOf(name), String.valueOf(model),
					String.valueOf(dateString), String.valueOf(serialNo),
					String.valueOf(ble_version), String.valueOf(hr_version),
					String.valueOf(m_deviceID) };

		} else { // not exists
			// No row for this device: a new one is inserted, with the same number formatting as
			// the update.
			sql = String
					.format(Locale.ENGLISH, "INSERT INTO device(device_id, name, model, version, date, serial_no, battery_level, user_id, ble_version,hr_version) values (?, ?, ?, %d, ?, ?, %d, %d, ?, ?)",
							version, batteryLevel, userID);
			bindArgs = new Object[] { String.valueOf(deviceID),
					String.valueOf(name), String.valueOf(model),
					String.valueOf(dateString), String.valueOf(serialNo),
					String.valueOf(ble_version), String.valueOf(hr_version) };

		}
		DLog.e(TAG, sql);
		// Failures are logged and swallowed, so the caller cannot tell whether the write happened.
		try {
			database.execSQL(sql, bindArgs);
			DLog.e("", "UPDATE or INSERT success");
		} catch (Exception e) {
			DLog.e("", "UPDATE or INSERT failed");

		}
	}

	/**
	 * Returns the first row whose device_id matches, or null when there is none.
	 */
	public DeviceInfo getDeviceInfo(String deviceID) {
		DeviceInfo result = null;
		SQLiteDatabase database = GoUpDB.getInstance(context)
				.getWritableDatabase();
		String sql = "SELECT device_id, name, model, version, date, serial_no, battery_level, user_id, ble_version, hr_version FROM device WHERE device_id=?";
		DLog.e(TAG, sql);
		Cursor cursor = database.rawQuery(sql,
				new String[] { String.valueOf(deviceID) });
		if (cursor != null) {
			int i = 0;
			// Walks every matching row only to log its ID, which leaves the cursor past the end.
			while (cursor.moveToNext()) {

				String m_deviceID = cursor.getString(0);
				DLog.e(TAG, "i:" + i + ":" + m_deviceID);
				i++;

			}

			// Rewinds to the first row after the logging loop so the fields can be read.
			if (cursor.moveToFirst()) {
				String m_deviceID = cursor.getString(0);
				String name = cursor.getString(1);
				String model = cursor.getString(2);
				int version = cursor.getInt(3);
				String dateString = cursor.getString(4);
				String serialNo = cursor.getString(5);
				int batteryLevel = cursor.getInt(6);
				int userID = cursor.getInt(7);
				String ble_version = cursor.getString(8);
				String hr_version = cursor.getString(9);

				DLog.e(TAG, "getDeviceInfo:" + userID);

				Date date = AndUtils.dateFromString(dateString);
				result = new DeviceInfo(m_deviceID, name, model, version, date,
						serialNo, batteryLevel, userID, ble_version, hr_version);
				DLog.e(TAG, "" + result.toString());
			}
			cursor.close();

		}

		return result;
	}

	/**
	 * Looks the device up by the user's ID; if several rows match, the first one SQLite returns is
	 * used, because the query has no ORDER BY.
	 */
	public DeviceInfo getDeviceInfo(User user) {
		DeviceInfo result = null;
		SQLiteDatabase database = GoUpDB.getInstance(context)
				.getWritableDatabase();
		String sql = String
				.format(Locale.ENGLISH, "SELECT device_id, name, model, version, date, serial_no, battery_level, user_id, ble_version, hr_version FROM device WHERE user_id=%d",
						user.userID);
		DLog.e(TAG, sql);
		// The selection arguments are null because the user ID is already formatted into the SQL.
		Cursor cursor = database.rawQuery(sql, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				String m_deviceID = cursor.getString(0);
				String name = cursor.getString(1);
				String model = cursor.getString(2);
				int version = cursor.getInt(3);
				String dateString = cursor.getString(4);
				String serialNo = cursor.getString(5);
				int batteryLevel = cursor.getInt(6);
				int userID = cursor.getInt(7);
				String ble_version = cursor.getString(8);
				String hr_version = cursor.getString(9);
				DLog.e("DeviceInfoManager", "getDeviceInfo:" + userID);

				Date date = AndUtils.dateFromString(dateString);
				result = new DeviceInfo(m_deviceID, name, model, version, date,
						serialNo, batteryLevel, userID, ble_version, hr_version);
				DLog.e("DeviceInfoManager", "getDeviceInfo:" + result);
			}
			cursor.close();
		}

		return result;
	}

	/**
	 * Returns null when no device row exists; otherwise it loads the user whose ID is stored on
	 * that row.
	 */
	public User getUserByDeviceID(String deviceID) {

		User user = null;
		DeviceInfo deviceInfo = getDeviceInfo(deviceID);
		if (deviceInfo != null) {
			UserManager userManager = UserManager.getInstance();

			user = userManager.loadUser(deviceInfo.userID);
		}

		return user;
	}

	/**
	 * Keeps the row but sets user_id to an empty string, so the queries that match a numeric
	 * user_id no longer find it.
	 */
	public void unlinkDevice(DeviceInfo deviceInfo) {
		SQLiteDatabase database = GoUpDB.getInstance(context)
				.getWritableDatabase();
		String sql = "UPDATE device SET user_id ='' WHERE device_id = ?";
		DLog.e(TAG, sql + "");
		try {
			database.execSQL(sql,
					new Object[] { String.valueOf(deviceInfo.deviceID) });
			DLog.e(TAG, "unlinkDevice success");
		} catch (Exception e) {
			DLog.e(TAG, "unlinkDevice failed");

		}
	}

	/**
	 * Unlike getDeviceInfo(User), it does not read user_id but takes it from the passed user, and
	 * it leaves date null when the stored string is null or empty instead of parsing it.
	 */
	@SuppressLint("NewApi")
	public DeviceInfo loadDeviceInfo(User user) {
		DeviceInfo deviceInfo = null;
		SQLiteDatabase database = GoUpDB.getInstance(context)
				.getWritableDatabase();

		String sql = String
				.format(Locale.ENGLISH, "SELECT device_id, name, model, version, date, serial_no, battery_level, ble_version, hr_version FROM device WHERE user_id=%d",
						user.userID);
		Cursor cursor = database.rawQuery(sql, null);
		// On a new cursor moveToNext lands on the first row, so only that row is read.
		if (cursor.moveToNext()) {
			String deviceID = cursor.getString(0);

			String name = cursor.getString(1);
			String model = cursor.getString(2);
			int version = cursor.getInt(3);

			String dateString = cursor.getString(4);
			Date date = null;
			if (dateString != null && !dateString.isEmpty()) {
				date = AndUtils.dateFromString(dateString);

			}

			String serialNo = cursor.getString(5);
			int batteryLevel = cursor.getInt(6);
			String bleVersion = cursor.getString(7);
			String hr_version = cursor.getString(8);

			deviceInfo = new DeviceInfo(deviceID, name, model, version, date,
					serialNo, batteryLevel, user.userID, bleVersion, hr_version);
		}
		cursor.close();
		return deviceInfo;
	}
}
