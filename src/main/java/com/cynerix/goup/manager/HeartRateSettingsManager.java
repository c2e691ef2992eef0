/*
 * Reads and writes each user's heart-rate zone settings in the heart_rate_settings table: three
 * min/max zone pairs plus a selected zone index, all stored as integers alongside user_id. setUp
 * must supply a Context before load or save, since both open the database through GoUpDB with it.
 * load returns null when the user has no row, so callers need their own default for that case.
 */
package com.cynerix.goup.manager;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cynerix.goup.db.GoUpDB;
import com.cynerix.goup.model.HeartRateSettings;
import com.cynerix.goup.model.User;

import java.util.Locale;

public class HeartRateSettingsManager {
	public final String TAG = this.getClass().getSimpleName();

	private static HeartRateSettingsManager instance;

	public static synchronized HeartRateSettingsManager getInstance() {
		if (instance == null) {
			instance = new HeartRateSettingsManager();
		}
		return instance;
	}

	private Context context;

	/**
	 * The first non-null context passed is kept; later calls are ignored.
	 */
	public void setUp(Context context) {
		if (this.context == null) {
			this.context = context;
		}
	}

	public HeartRateSettings load(User user) {

		HeartRateSettings heartRateSettings = null;

		SQLiteDatabase db = GoUpDB.getInstance(context).getWritableDatabase();

		String sql = String
				.format(Locale.ENGLISH, "SELECT zone1_min, zone1_max, zone2_min, zone2_max, zone3_min, zone3_max, selected_zone_index FROM heart_rate_settings WHERE user_id = %d",
						user.userID);

		Cursor cursor = db.rawQuery(sql, null);
		// Only the first matching row is used; the getInt indices follow the SELECT column order,
		// not the table's.
		if (cursor.moveToNext()) {
			int zone1Min = cursor.getInt(0);
			int zone1Max = cursor.getInt(1);
			int zone2Min = cursor.getInt(2);
			int zone2Max = cursor.getInt(3);
			int zone3Min = cursor.getInt(4);
			int zone3Max = cursor.getInt(5);
			int selectedZoneIndex = cursor.getInt(6);
			heartRateSettings = new HeartRateSettings(zone1Min, zone1Max,
					zone2Min, zone2Max, zone3Min, zone3Max, selectedZoneIndex);
		}
		cursor.close();

		return heartRateSettings;
	}

	public void save(HeartRateSettings heartRateSettings, User user) {

		int zone1Min = heartRateSettings.zone1Min;
		int zone1Max = heartRateSettings.zone1Max;
		int zone2Min = heartRateSettings.zone2Min;
		int zone2Max = heartRateSettings.zone2Max;
		int zone3Min = heartRateSettings.zone3Min;
		int zone3Max = heartRateSettings.zone3Max;
		int selectedZoneIndex = heartRateSettings.selectedZoneIndex;
		SQLiteDatabase db = GoUpDB.getInstance(context).getWritableDatabase();
		// INSERT OR REPLACE removes an existing row only when the new values collide with one of
		// the table's unique or primary keys; without such a collision another row is added.
		String sql = String
				.format(Locale.ENGLISH, "INSERT OR REPLACE INTO heart_rate_settings(zone1_min, zone1_max, zone2_min, zone2_max, zone3_min, zone3_max, selected_zone_index, user_id) VALUES (%d, %d, %d, %d, %d, %d, %d, %d)",
						zone1Min, zone1Max, zone2Min, zone2Max, zone3Min,
						zone3Max, selectedZoneIndex, user.userID);

		// Any SQL error is caught and dropped, so save reports nothing to its caller.
		try {
			db.execSQL(sql);
		} catch (Exception e) {
		}
	}
}
