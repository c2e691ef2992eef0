/*
 * Ships a prebuilt SQLite file inside the app's assets and brings it to the current schema through
 * a chain of DDL steps. The chain is tracked by an integer in SharedPreferences, not by
 * SQLiteOpenHelper versioning: getInstance always builds the helper with version 1, and onCreate
 * and onUpgrade only log. setUp reads the stored number, runs each upgradeFromXToY step whose
 * start matches the running value, and saves the value it reached. Every step gets the singleton's
 * overridden getWritableDatabase, which copies the asset into the databases directory first if the
 * file cannot be opened. The constructor sets the static DB_PATH, and all path, copy and check
 * helpers read it, so an instance must exist before any of them runs.
 */
package com.cynerix.goup.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import com.cynerix.goup.util.DLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class GoUpDB extends SQLiteOpenHelper {
	/**
	 * Number a fresh install is recorded at, and the target of the last step, upgradeFrom56To57.
	 * Adding a step means raising this and appending a matching `if (version == ...)` block at the
	 * end of setUp's chain.
	 */
	private static final int CURRENT_VERSION = 57;
	
	/**
	 * Lazily created singleton that keeps the Context from its first getInstance call. Every
	 * upgrade step and clearDatabase reach the database through it.
	 */
	private static GoUpDB instance;

	public static final String TAG = "GoUpDB";

	/**
	 * Empty until a constructor runs. Each construction overwrites it, so all instances share the
	 * last path computed. getDatabasePath, copyDatabase and checkDatabase all build on it.
	 */
	private static String DB_PATH = ""; 
	/**
	 * copyDatabase reads the asset at DB_ASSET + "/" + DB_NAME and writes it to DB_PATH + DB_NAME.
	 * DB_NAME is also the name handed to SQLiteOpenHelper.
	 */
	private static String DB_ASSET = "db";
	private static String DB_NAME = "goUp.sqlite";

	/**
	 * Separate handle set only by openDataBase. close releases it before the helper's own
	 * connection.
	 */
	private SQLiteDatabase myDataBase; 
	private Context myContext;
	/**
	 * Makes setUp run its version chain at most once per object. With the singleton, that means
	 * once for as long as the instance lives.
	 */
	private boolean hasSetUp = false;
	/**
	 * Builds the databases directory path either from the application's data directory or from
	 * /data/data/ plus the package name. It stores that in the static DB_PATH and keeps the
	 * context for asset access and preferences.
	 */
	public GoUpDB(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name,factory, version);

		if (Build.VERSION.SDK_INT >= 4.2){
			DB_PATH = context.getApplicationInfo().dataDir + "/databases/";
		} else {
			DB_PATH = "/data/data/" + context.getPackageName() + "/databases/";
		}
		
		DLog.e(TAG, DB_PATH + "");
		this.myContext = context;
	}

	/**
	 * Template shared by every step. It gets a writable database through the singleton, runs one
	 * DDL statement, and returns true only if execSQL did not throw. Any exception is logged and
	 * swallowed. A false result, e.g. because the table already exists, leaves setUp's version
	 * unchanged, so the same step is tried again at a later setUp.
	 */
	private boolean upgradeFrom13To15() {
		// Going through getInstance means the overridden getWritableDatabase runs. If the file
		// cannot be opened, the asset copy happens here before the DDL.
		SQLiteDatabase GoUpDB = getInstance(myContext).getWritableDatabase();

		// The cloud table keeps one row per user_id, which is both the primary key and UNIQUE.
		String sql = "CREATE TABLE 'cloud' ('last_upload_time' DATETIME, 'last_download_time' DATETIME, 'user_id' INTEGER PRIMARY KEY  NOT NULL  UNIQUE )";
		DLog.e(TAG, sql);
		boolean success;
		try {
			GoUpDB.execSQL(sql);
			DLog.e(TAG, "INSERT upgradeFrom13To15 success");
			success = true;
		} catch (Exception e) {
			DLog.e(TAG, "INSERT upgradeFrom13To15 failed");
			success =  false;
		}
		return success;
	}
	
	/**
	 * SQLite rejects ADD COLUMN for a column that already exists. Running this on a file that
	 * already has ble_version returns false.
	 */
	private boolean upgradeFrom15To16() {
		SQLiteDatabase GoUpDB = getInstance(myContext).getWritableDatabase();

		String sql = "ALTER TABLE device ADD COLUMN ble_version VARCHAR";
		DLog.e(TAG, sql);
		boolean success;
		try {
			GoUpDB.execSQL(sql);
			DLog.e(TAG, "INSERT upgradeFrom15To16 success");
			success = true;
		} catch (Exception e) {
			DLog.e(TAG, "INSERT upgradeFrom15To16 failed");
			success =  false;
		}
		return success;
	}

	/**
	 * The composite key (user_id, type) allows one on/off row per user and notification type. A
	 * duplicate insert for the same pair fails.
	 */
	private boolean upgradeFrom16To17() {
		SQLiteDatabase GoUpDB = getInstance(myContext).getWritableDatabase();

		String sql = "CREATE  TABLE 'notification' " +
				"('user_id' INTEGER NOT NULL , " +
				"'type' INTEGER NOT NULL , " +
				"'is_on' INTEGER NOT NULL , " +
				"PRIMARY KEY ('user_id', 'type'))";
		DLog.e(TAG, sql);
		boolean success;
		try {
			GoUpDB.execSQL(sql);
			DLog.e(TAG, "INSERT upgradeFrom16To17 success");
			success = true;
		} catch (Exception e) {
			DLog.e(TAG, "INSERT upgradeFrom16To17 failed");
			success =  false;
		}
		return success;
	}
	
	/**
	 * With DEFAULT '', existing run rows read hr_record as an empty string rather than null.
	 */
	private boolean upgradeFrom17To18() {
		SQLiteDatabase GoUpDB = getInstance(myContext).getWritableDatabase();

		String sql = "ALTER TABLE run ADD COLUMN hr_record TEXT DEFAULT ''" ;
		DLog.e(TAG, sql);
		boolean success;
		DLog.e(TAG, sql);
		try {
			GoUpDB.execSQL(sql);
			DLog.e(TAG, "INSERT upgradeFrom17To18 success");
			success = true;
		} catch (Exception e) {
			DLog.e(TAG, "INSERT upgradeFrom17To18 failed");
			success =  false;
		}
		return success;
	}
	
	/**
	 * One coordinates row per run_id. coordinates defaults to null.
	 */
	private boolean upgradeFrom18To19() {
		SQLiteDatabase GoUpDB = getInstance(myContext).getWritableDatabase();

		String sql = "CREATE TABLE 'location' ('run_id' INTEGER PRIMARY KEY NOT NULL , 'coordinates' TEXT DEFAULT null)" ;
		DLog.e(TAG, sql);
		boolean success;
		try {
			GoUpDB.execSQL(sql);
			DLog.e(TAG, "INSERT upgradeFrom17To18 success");
			success = true;
		} catch (Exception e) {
			DLog.e(TAG, "INSERT upgradeFrom17To18 failed");
			success =  false;
		}
		return success;
	}
	
	/**
	 * The reminder key is (event_id, user_id). The seven weekday columns are separate INTEGER
	 * flags next to the repeat and interval columns.
	 */
	private boolean upgradeFrom19To20() {
		SQLiteDatabase GoUpDB = getInstance(myContext).getWritableDatabase();

		String sql = "CREATE TABLE 'reminder' ('event_id' INTEGER NOT NULL , 'user_id' INTEGER NOT NULL , 'start_time' DOUBLE, 'end_time' DOUBLE, 'alarm_time' DOUBLE, 'interval_time' INTEGER, 'repeat' INTEGER, 'monday' INTEGER, 'tuesday' INTEGER, 'wednesday' INTEGER, 'thursday' INTEGER, 'friday' INTEGER, 'saturday' INTEGER, 'sunday' INTEGER, 'name' TEXT, PRIMARY KEY ('event_id', 'user_id'))" ;
		DLog.e(TAG, sql);
		boolean success;
		try {
			GoUpDB.execSQL(sql);
			DLog.e(TAG, "INSERT upgradeFrom19To20 success");
			success = true;
		} catch (Exception e) {
			DLog.e(TAG, "INSERT upgradeFrom19To20 failed");
			success =  false;
		}
		return success;
	}
	
	/**
	 * SQLite only accepts ADD COLUMN ... NOT NULL when a non-null default is given, so DEFAULT 0
	 * is required here. It also fills complete_by for existing settings rows.
	 */
	private boolean upgradeFrom20To21() {
		SQLiteDatabase GoUpDB = getInstance(myContext).getWritableDatabase();

		String sql  = "ALTER TABLE settings ADD COLUMN complete_by INTEGER NOT NULL DEFAULT 0";
		DLog.e(TAG, sql);
		boolean success;
		try {
			GoUpDB.execSQL(sql);
			DLog.e(TAG, "INSERT upgradeFrom20To21 success");
			success = true;
		} catch (Exception e) {
			DLog.e(TAG, "INSERT upgradeFrom20To21 failed");
			success =  false;
		}
		return success;
	}
	
	/**
	 * phone_loss holds at most one row per user_id. Its other columns are nullable.
	 */
	private boolean upgradeFrom21To22() {
		SQLiteDatabase GoUpDB = getInstance(myContext).getWritableDatabase();

		String sql  = "CREATE  TABLE 'phone_loss' (" +
				"'user_id' INTEGER PRIMARY KEY  NOT NULL , " +
				"'is_on' INTEGER, " +
				"'distance' INTEGER, " +
				"'vibration' INTEGER)";
		DLog.e(TAG, sql);
		boolean success;
		try {
			GoUpDB.execSQL(sql);
			DLog.e(TAG, "INSERT upgradeFrom21To22 success");
			success = true;
		} catch (Exception e) {
			DLog.e(TAG, "INSERT upgradeFrom21To22 failed");
			success =  false;
		}
		return success;
	}
	
	/**
	 * NOT NULL with DEFAULT '' gives every existing user row an empty nickname instead of failing.
	 */
	private boolean upgradeFrom22To23() {
		SQLiteDatabase GoUpDB = getInstance(myContext).getWritableDatabase();

		String sql  = "ALTER TABLE user ADD COLUMN nickname TEXT NOT NULL DEFAULT ''";
		DLog.e(TAG, sql);
		boolean success;
		try {
			GoUpDB.execSQL(sql);
			DLog.e(TAG, "INSERT upgradeFrom22To23 success");
			success = true;
		} catch (Exception e) {
			DLog.e(TAG, "INSERT upgradeFrom22To23 failed");
			success =  false;
		}
		return success;
	}
	
	/**
	 * Three min/max zone pairs plus selected_zone_index, one row per user_id.
	 */
	private boolean upgradeFrom23To24() {
		SQLiteDatabase GoUpDB = getInstance(myContext).getWritableDatabase();

		String sql  = "CREATE  TABLE 'heart_rate_settings' ('user_id' INTEGER PRIMARY KEY  NOT NULL , " +
				"'zone1_min' INTEGER, 'zone1_max' INTEGER, " +
				"'zone2_min' INTEGER, 'zone2_max' INTEGER, " +
				"'zone3_min' INTEGER, 'zone3_max' INTEGER, " +
				"'selected_zone_index' INTEGER)";
		DLog.e(TAG, sql);
		boolean success;
		try {
			GoUpDB.execSQL(sql);
			DLog.e(TAG, "INSERT upgradeFrom23To24 success");
			success = true;
		} catch (Exception e) {
			DLog.e(TAG, "INSERT upgradeFrom23To24 failed");
			success =  false;
		}
		return success;
	}
	
	/**
	 * DEFAULT 1 leaves every reminder that existed before this step marked as enabled.
	 */
	private boolean upgradeFrom24To25() {
		SQLiteDatabase GoUpDB = getInstance(myContext).getWritableDatabase();

		String sql  = "ALTER TABLE 'reminder' ADD COLUMN 'enabled' INTEGER NOT NULL DEFAULT 1";
		DLog.e(TAG, sql);
		boolean success;
		try {
			GoUpDB.execSQL(sql);
			DLog.e(TAG, "INSERT upgradeFrom24To25 success");
			success = true;
		} catch (Exception e) {
			DLog.e(TAG, "INSERT upgradeFrom24To25 failed");
			success =  false;
		}
		return success;
	}
	
	/**
	 * heart_rate has no primary key, so identical rows can be stored. Its user_id column only
	 * arrives in upgradeFrom27To28.
	 */
	private boolean upgradeFrom25To26() {
		SQLiteDatabase GoUpDB = getInstance(myContext).getWritableDatabase();

		String sql  = "CREATE TABLE 'heart_rate' ('day' DATETIME, 'time' DATETIME, 'hr' INTEGER)";
				DLog.e(TAG, sql);
		boolean success;
		try {
			GoUpDB.execSQL(sql);
			DLog.e(TAG, "INSERT upgradeFrom25To26 success");
			success = true;
		} catch (Exception e) {
			DLog.e(TAG, "INSERT upgradeFrom25To26 failed");
			success =  false;
		}
		return success;
	}
	
	/**
	 * Existing settings rows get goal_exercise_distance 0. NOT NULL needs that default, as in
	 * upgradeFrom20To21.
	 */
	private boolean upgradeFrom26To27() {
		SQLiteDatabase GoUpDB = getInstance(myContext).getWritableDatabase();

		String sql  = "ALTER TABLE 'settings' ADD COLUMN 'goal_exercise_distance' DOUBLE NOT NULL DEFAULT 0";
				DLog.e(TAG, sql);
		boolean success;
		try {
			GoUpDB.execSQL(sql);
			DLog.e(TAG, "INSERT upgradeFrom26To27 success");
			success = true;
		} catch (Exception e) {
			DLog.e(TAG, "INSERT upgradeFrom26To27 failed");
			success =  false;
		}
		return success;
	}
	
	/**
	 * Added without a default, so heart_rate rows stored before this step have a null user_id.
	 */
	private boolean upgradeFrom27To28() {
		SQLiteDatabase GoUpDB = getInstance(myContext).getWritableDatabase();

		String sql  = "ALTER TABLE 'heart_rate' ADD COLUMN 'user_id' INTEGER";
				DLog.e(TAG, sql);
		boolean success;
		try {
			GoUpDB.execSQL(sql);
			DLog.e(TAG, "INSERT upgradeFrom27To28 success");
			success = true;
		} catch (Exception e) {
			DLog.e(TAG, "INSERT upgradeFrom27To28 failed");
			success =  false;
		}
		return success;
	}
	
	/**
	 * Maps each user_id to one VARCHAR id. The UNIQUE constraint stops two users from sharing the
	 * same second id.
	 */
	private boolean upgradeFrom28To29() {
		SQLiteDatabase GoUpDB = getInstance(myContext).getWritableDatabase();

		String sql  = "CREATE  TABLE 'user_lenovo' " +
				"('user_id' INTEGER PRIMARY KEY  NOT NULL , " +
				"'lenovo_id' VARCHAR NOT NULL  UNIQUE)";
				DLog.e(TAG, sql);
		boolean success;
		try {
			GoUpDB.execSQL(sql);
			DLog.e(TAG, "INSERT upgradeFrom28To29 success");
			success = true;
		} catch (Exception e) {
			DLog.e(TAG, "INSERT upgradeFrom28To29 failed");
			success =  false;
		}
		return success;
	}
	
	/**
	 * This user_sync layout has a single NOT NULL sync_on time per (user_id, sync_type).
	 * upgradeFrom33To34 drops it and recreates it.
	 */
	private boolean upgradeFrom29To30() {
		SQLiteDatabase GoUpDB = getInstance(myContext).getWritableDatabase();

		String sql  = "CREATE TABLE user_sync " +
				"('user_id' INTEGER NOT NULL , " +
				"'sync_type' INTEGER NOT NULL , " +
				"'sync_on' DATETIME NOT NULL , " +
				"PRIMARY KEY ('user_id', 'sync_type'))";
		DLog.e(TAG, sql);
		boolean success;
		try {
			GoUpDB.execSQL(sql);
			DLog.e(TAG, "INSERT upgradeFrom29To30 success");
			success = true;
		} catch (Exception e) {
			DLog.e(TAG, "INSERT upgradeFrom29To30 failed");
			success =  false;
		}
		return success;
	}
	
	/**
	 * Nullable DATETIME, so existing settings rows start with no recorded sync time.
	 */
	private boolean upgradeFrom30To31() {
		SQLiteDatabase GoUpDB = getInstance(myContext).getWritableDatabase();

		String sql  = "ALTER TABLE settings ADD COLUMN 'last_sync_settings_time' DATETIME DEFAULT null";
		DLog.e(TAG, sql);
		boolean success;
		try {
			GoUpDB.execSQL(sql);
			DLog.e(TAG, "INSERT upgradeFrom30To31 success");
			success = true;
		} catch (Exception e) {
			DLog.e(TAG, "INSERT upgradeFrom30To31 failed");
			success =  false;
		}
		return success;
	}
	
	/**
	 * page_view keeps one count row per (page, operation, date). A second insert for the same
	 * triple fails on the key.
	 */
	private boolean upgradeFrom31To32() {
		SQLiteDatabase GoUpDB = getInstance(myContext).getWritableDatabase();

		String sql  = "CREATE TABLE 'page_view' ('page' INTEGER NOT NULL , " +
				"'operation' INTEGER NOT NULL , " +
				"'date' DATETIME NOT NULL , " +
				"'count' INTEGER NOT NULL , " +
				"PRIMARY KEY ('page', 'operation', 'date'))";
				DLog.e(TAG, sql);
		boolean success;
		try {
			GoUpDB.execSQL(sql);
			DLog.e(TAG, "upgradeFrom31To32 success");
			success = true;
		} catch (Exception e) {
			DLog.e(TAG, "upgradeFrom31To32 failed");
			success =  false;
		}
		return success;
	}
	
	/**
	 * Adds two settings columns. Only the second ALTER decides the result. If cloud_on already
	 * exists, its failure is just logged, and the step still returns true once web_log_on is
	 * added.
	 */
	private boolean upgradeFrom32To33() {
		SQLiteDatabase GoUpDB = getInstance(myContext).getWritableDatabase();

		String sql  = "ALTER TABLE 'settings' ADD COLUMN 'cloud_on' INTEGER DEFAULT 1";
		DLog.e(TAG, sql);
		try {
			GoUpDB.execSQL(sql);
			DLog.e(TAG, "upgradeFrom31To32 success");
		} catch (Exception e) {
			DLog.e(TAG, "upgradeFrom31To32 failed");
		}
		
		// Reuses sql for the second column. The first outcome has already been discarded at this
		// point.
		sql  = "ALTER TABLE 'settings' ADD COLUMN 'web_log_on' INTEGER DEFAULT 1";
		DLog.e(TAG, sql);
		boolean success;
		try {
			GoUpDB.execSQL(sql);
			DLog.e(TAG, "upgradeFrom31To32 success");
			success = true;
		} catch (Exception e) {
			DLog.e(TAG, "upgradeFrom31To32 failed");
			success =  false;
		}
		return success;
	}
	
	/**
	 * Replaces user_sync with a version holding separate web and app sync times, and loses any
	 * rows it held. The DROP's failure is ignored, so if the table is missing, the CREATE alone
	 * decides the result.
	 */
	private boolean upgradeFrom33To34() {
		SQLiteDatabase GoUpDB = getInstance(myContext).getWritableDatabase();

		String sql  = "drop table user_sync";
		DLog.e(TAG, sql);
		try {
			GoUpDB.execSQL(sql);
			DLog.e(TAG, "Drop table upgradeFrom31To32 success");
		} catch (Exception e) {
			DLog.e(TAG, "DROP tableupgradeFrom31To32 failed");
		}

		// Both sync time columns default to NULL, so a row can record one side without the other.
		sql  = "CREATE TABLE 'user_sync' " +
		"('user_id' INTEGER NOT NULL , 'sync_type' INTEGER NOT NULL , " +
		"'web_sync_on' DATETIME DEFAULT NULL , " +
		"'app_sync_on' DATETIME DEFAULT NULL, " +
		"PRIMARY KEY ('user_id', 'sync_type'))";
		DLog.e(TAG, sql);
		boolean success;
		try {
			GoUpDB.execSQL(sql);
			DLog.e(TAG, "upgradeFrom33To34 success");
			success = true;
		} catch (Exception e) {
			DLog.e(TAG, "upgradeFrom33To34 failed");
			success =  false;
		}
		return success;
	}
	
	/**
	 * connection_log has no key. Each insert adds a new (date, result) row.
	 */
	private boolean upgradeFrom34To35() {
		SQLiteDatabase GoUpDB = getInstance(myContext).getWritableDatabase();

		String sql  = "CREATE TABLE 'connection_log' ('date' DATETIME, 'result' INTEGER)";
		DLog.e(TAG, sql);
		boolean success;
		try {
			GoUpDB.execSQL(sql);
			DLog.e(TAG, "upgradeFrom34To35 success");
			success = true;
		} catch (Exception e) {
			DLog.e(TAG, "upgradeFrom34To35 failed");
			success =  false;
		}
		return success;
	}
	
	/**
	 * Creates two tables. The token table is attempted only after the first CREATE succeeds. The
	 * method returns true only when both succeed. If the first succeeds and the second fails, the
	 * result is false with the first table already in place.
	 */
	private boolean upgradeFrom35To36() {
		SQLiteDatabase GoUpDB = getInstance(myContext).getWritableDatabase();

		String sql  = "CREATE  TABLE 'third_party_cloud' ('user_id' INTEGER NOT NULL , 'third_party_id' INTEGER NOT NULL , 'sync_type' INTEGER NOT NULL , 'sync_time' DATETIME, PRIMARY KEY ('user_id', 'third_party_id', 'sync_type'))";
		DLog.e(TAG, sql);
		boolean success;
		try {
			GoUpDB.execSQL(sql);
			DLog.e(TAG, "upgradeFrom35To36 success");
			success = true;
			if (success) {
				sql  = "CREATE  TABLE 'third_party_cloud_token' ('user_id' INTEGER NOT NULL , 'third_party_id' INTEGER NOT NULL , 'token' TEXT NOT NULL DEFAULT '', PRIMARY KEY ('user_id', 'third_party_id'))";
				try {
					GoUpDB.execSQL(sql);
					DLog.e(TAG, "upgradeFrom35To36 success");
					success = true;
				} catch (Exception e) {
					DLog.e(TAG, "upgradeFrom35To36 failed");
					success =  false;
				}
			} 
		} catch (Exception e) {
			DLog.e(TAG, "upgradeFrom35To36 failed");
			success =  false;
		}
		return success;
	}
	
	/**
	 * Three settings columns added in sequence. Each later ALTER runs only if the previous one
	 * succeeded, and success holds the last attempted outcome. If language fails, neither goal
	 * column is tried.
	 */
	private boolean upgradeFrom36To37() {
		SQLiteDatabase GoUpDB = getInstance(myContext).getWritableDatabase();

		String sql  = "ALTER TABLE 'settings' ADD COLUMN 'language' INTEGER NOT NULL  DEFAULT 0";
		DLog.e(TAG, sql);
		boolean success;
		try {
			GoUpDB.execSQL(sql);
			DLog.e(TAG, "INSERT upgradeFrom36To37 success");
			success = true;
		} catch (Exception e) {
			DLog.e(TAG, "INSERT upgradeFrom36To37 failed");
			success =  false;
		}
		if(success)
		{
			sql  = "ALTER TABLE 'settings' ADD COLUMN 'goal_daily_distance_m' INTEGER NOT NULL  DEFAULT 0";
			DLog.e(TAG, sql);			
			try {
				GoUpDB.execSQL(sql);
				DLog.e(TAG, "INSERT upgradeFrom36To37 success");
				success = true;
			} catch (Exception e) {
				DLog.e(TAG, "INSERT upgradeFrom36To37 failed");
				success =  false;
			}
		}
		if(success)
		{
			sql  = "ALTER TABLE 'settings' ADD COLUMN 'goal_daily_distance_mile' FLOAT NOT NULL DEFAULT 0";
			DLog.e(TAG, sql);			
			try {
				GoUpDB.execSQL(sql);
				DLog.e(TAG, "INSERT upgradeFrom36To37 success");
				success = true;
			} catch (Exception e) {
				DLog.e(TAG, "INSERT upgradeFrom36To37 failed");
				success =  false;
			}
		}		
		return success;
	}

	/**
	 * run_lap is created only if track_data was created first. Its (run_id, lap_no) key allows one
	 * row per lap of a run.
	 */
	private boolean upgradeFrom37To38() {
		SQLiteDatabase GoUpDB = getInstance(myContext).getWritableDatabase();

		String sql  = "CREATE TABLE 'track_data' ('run_id' INTEGER PRIMARY KEY  NOT NULL , 'speed_record' TEXT, 'hr_record' TEXT, 'coordinates' TEXT, 'time_interval' INTEGER)";
		DLog.e(TAG, sql);
		boolean success;
		try {
			GoUpDB.execSQL(sql);
			DLog.e(TAG, "INSERT upgradeFrom37To38 success");
			success = true;
		} catch (Exception e) {
			DLog.e(TAG, "INSERT upgradeFrom37To38 failed");
			success =  false;
		}
		
		if(success)
		{
			sql  = "CREATE TABLE 'run_lap' ('run_id' INTEGER NOT NULL , 'lap_no' INTEGER NOT NULL , 'lap_run_id' INTEGER, PRIMARY KEY ('run_id', 'lap_no'))";
			DLog.e(TAG, sql);			
			try {
				GoUpDB.execSQL(sql);
				DLog.e(TAG, "INSERT upgradeFrom37To38 success");
				success = true;
			} catch (Exception e) {
				DLog.e(TAG, "INSERT upgradeFrom37To38 failed");
				success =  false;
			}
		}
		return success;
	}

	/**
	 * Existing settings rows get auto_lap 2. New rows also get 2 when the value is omitted.
	 */
	private boolean upgradeFrom38To39() {
		SQLiteDatabase GoUpDB = getInstance(myContext).getWritableDatabase();

		String sql  = "ALTER TABLE 'settings' ADD COLUMN 'auto_lap' INTEGER NOT NULL  DEFAULT 2";
		DLog.e(TAG, sql);
		boolean success;
		try {
			GoUpDB.execSQL(sql);
			DLog.e(TAG, "upgradeFrom38To39 success");
			success = true;
		} catch (Exception e) {
			DLog.e(TAG, "upgradeFrom38To39 failed");
			success =  false;
		}

		return success;
	}
	
	/**
	 * Existing and omitted values for map become 0.
	 */
	private boolean upgradeFrom39To40() {
		SQLiteDatabase GoUpDB = getInstance(myContext).getWritableDatabase();

		String sql  = "ALTER TABLE 'settings' ADD COLUMN 'map' INTEGER NOT NULL  DEFAULT 0";
		DLog.e(TAG, sql);
		boolean success;
		try {
			GoUpDB.execSQL(sql);
			DLog.e(TAG, "upgradeFrom39To40 success");
			success = true;
		} catch (Exception e) {
			DLog.e(TAG, "upgradeFrom39To40 failed");
			success =  false;
		}

		return success;
	}

	/**
	 * One web_user_id per local user_id. Both are required.
	 */
	private boolean upgradeFrom40To41() {
		SQLiteDatabase GoUpDB = getInstance(myContext).getWritableDatabase();

		String sql  = "CREATE TABLE 'user_web_user' ('user_id' INTEGER PRIMARY KEY  NOT NULL , 'web_user_id' INTEGER NOT NULL )";
		DLog.e(TAG, sql);
		boolean success;
		try {
			GoUpDB.execSQL(sql);
			DLog.e(TAG, "upgradeFrom40To41 success");
			success = true;
		} catch (Exception e) {
			DLog.e(TAG, "upgradeFrom40To41 failed");
			success =  false;
		}

		return success;
	}

	/**
	 * 'main' names SQLite's primary attached database, so the ALTER targets this file's run table.
	 * The column name averager_hr is used as it stands by any query reading it.
	 */
	private boolean upgradeFrom41To42() {
		SQLiteDatabase GoUpDB = getInstance(myContext).getWritableDatabase();

		String sql = "ALTER TABLE 'main'.'run' ADD COLUMN 'averager_hr' integer";
		DLog.e(TAG, sql);
		boolean success;
		try {
			GoUpDB.execSQL(sql);
			DLog.e(TAG, "upgradeFrom41To42 success");
			success = true;
		} catch (Exception e) {
			DLog.e(TAG, "upgradeFrom41To42 failed");
			success =  false;
		}

		return success;
	}

	/**
	 * Nullable max_hr on run. Older runs read null.
	 */
	private boolean upgradeFrom42To43() {
		SQLiteDatabase GoUpDB = getInstance(myContext).getWritableDatabase();

		String sql = "ALTER TABLE 'main'.'run' ADD COLUMN 'max_hr' integer";
		DLog.e(TAG, sql);
		boolean success;
		try {
			GoUpDB.execSQL(sql);
			DLog.e(TAG, "upgradeFrom42To43 success");
			success = true;
		} catch (Exception e) {
			DLog.e(TAG, "upgradeFrom42To43 failed");
			success =  false;
		}

		return success;
	}

	/**
	 * Nullable max_pace on run. Older runs read null.
	 */
	private boolean upgradeFrom43To44() {
		SQLiteDatabase GoUpDB = getInstance(myContext).getWritableDatabase();

		String sql = "ALTER TABLE 'main'.'run' ADD COLUMN 'max_pace' integer";
		DLog.e(TAG, sql);
		boolean success;
		try {
			GoUpDB.execSQL(sql);
			DLog.e(TAG, "upgradeFrom43To44 success");
			success = true;
		} catch (Exception e) {
			DLog.e(TAG, "upgradeFrom43To44 failed");
			success =  false;
		}

		return success;
	}

	/**
	 * in_zone_time is declared datetime with no default, so existing runs hold null.
	 */
	private boolean upgradeFrom44To45() {
		SQLiteDatabase GoUpDB = getInstance(myContext).getWritableDatabase();

		String sql = "ALTER TABLE 'main'.'run' ADD COLUMN 'in_zone_time' datetime";
		DLog.e(TAG, sql);
		boolean success;
		try {
			GoUpDB.execSQL(sql);
			DLog.e(TAG, "upgradeFrom44To45 success");
			success = true;
		} catch (Exception e) {
			DLog.e(TAG, "upgradeFrom44To45 failed");
			success =  false;
		}

		return success;
	}

	/**
	 * Creates three tables. Failures of the first two are logged and ignored, and only the
	 * current_lap CREATE decides the result. Each table is keyed on a single integer id.
	 */
	private boolean upgradeFrom45To46() {
		SQLiteDatabase GoUpDB = getInstance(myContext).getWritableDatabase();

		String sql = "CREATE TABLE 'current_track' ('track_id' INTEGER PRIMARY KEY  NOT NULL , 'heart_rate' INTEGER, 'speed' DOUBLE, 'height' DOUBLE, 'lap_no' INTEGER)";
		DLog.e(TAG, sql);
		try {
			GoUpDB.execSQL(sql);
			DLog.e(TAG, "upgradeFrom45To46 success");
		} catch (Exception e) {
			DLog.e(TAG, "upgradeFrom45To46 failed");
		}

		GoUpDB = getInstance(myContext).getWritableDatabase();
		sql = "CREATE TABLE 'current_location' ('track_id' INTEGER PRIMARY KEY  NOT NULL , 'latitude' DOUBLE, 'longitude' DOUBLE)";
		DLog.e(TAG, sql);
		try {
			GoUpDB.execSQL(sql);
			DLog.e(TAG, "upgradeFrom45To46 success");
		} catch (Exception e) {
			DLog.e(TAG, "upgradeFrom45To46 failed");
		}

		// In current_lap, trimmed and user_id default to 0, so inserts that omit them still get a
		// value. Every other column is nullable.
		sql = "CREATE TABLE 'current_lap' ('lap_id' INTEGER PRIMARY KEY  NOT NULL ," +
				"'state' INTEGER," +
				"'lap_no' INTEGER," +
				"'start_time' DATETIME," +
				"'end_time' DATETIME," +
				"'distance' DOUBLE," +
				"'calories_burned' INTEGER," +
				"'in_zone_time' DATETIME," +
				"'recovery_hr' INTEGER," +
				"'time_interval' INTEGER," +
				"'trimmed' INTEGER DEFAULT (0) ," +
				"'last_update_time' DATETIME," +
				"'exercise_time' DOUBLE, " +
				"'user_id' INTEGER DEFAULT 0" +
				")";
		DLog.e(TAG, sql);
		boolean success;
		try {
			GoUpDB.execSQL(sql);
			DLog.e(TAG, "upgradeFrom45To46 success");
			success = true;
		} catch (Exception e) {
			DLog.e(TAG, "upgradeFrom45To46 failed");
			success =  false;
		}


		return success;
	}

	/**
	 * Adds a nullable hr_version to device next to the ble_version added in upgradeFrom15To16.
	 */
	private boolean upgradeFrom46To47() {
		SQLiteDatabase GoUpDB = getInstance(myContext).getWritableDatabase();

		String sql  = "ALTER TABLE 'main'.'device' ADD COLUMN 'hr_version' integer";
		DLog.e(TAG, sql);
		boolean success;
		try {
			GoUpDB.execSQL(sql);
			DLog.e(TAG, "upgradeFrom46To47 success");
			success = true;
		} catch (Exception e) {
			DLog.e(TAG, "upgradeFrom46To47 failed");
			success =  false;
		}

		return success;
	}

	/**
	 * Nullable file_name on track_data, the table created in upgradeFrom37To38.
	 */
	private boolean upgradeFrom47To48() {
		SQLiteDatabase GoUpDB = getInstance(myContext).getWritableDatabase();

		String sql  = "ALTER TABLE 'main'.'track_data' ADD COLUMN 'file_name' TEXT";
		DLog.e(TAG, sql);
		boolean success;
		try {
			GoUpDB.execSQL(sql);
			DLog.e(TAG, "upgradeFrom47To48 success");
			success = true;
		} catch (Exception e) {
			DLog.e(TAG, "upgradeFrom47To48 failed");
			success =  false;
		}

		return success;
	}

	/**
	 * point_id is AUTOINCREMENT, so SQLite never reuses ids of deleted rows. Every data column is
	 * NOT NULL, so an insert must supply time, speed, heart rate and both coordinates.
	 */
	private boolean upgradeFrom48To49() {
		SQLiteDatabase GoUpDB = getInstance(myContext).getWritableDatabase();

		String sql  = "CREATE  TABLE 'temp_track_point' ('point_id' INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , 'point_time' DATETIME NOT NULL , 'speed' FLOAT NOT NULL , 'heart_rate' INTEGER NOT NULL , 'latitude' DOUBLE NOT NULL , 'longitude' DOUBLE NOT NULL )";
		DLog.e(TAG, sql);
		boolean success;
		try {
			GoUpDB.execSQL(sql);
			DLog.e(TAG, "upgradeFrom48To49 success");
			success = true;
		} catch (Exception e) {
			DLog.e(TAG, "upgradeFrom48To49 failed");
			success =  false;
		}

		return success;
	}

	/**
	 * Adds two columns to current_track. Both ALTERs always run, and the result is that of the
	 * longitude ALTER alone, since success is overwritten.
	 */
	private boolean upgradeFrom49To50() {
		SQLiteDatabase GoUpDB = getInstance(myContext).getWritableDatabase();

		String sql  = "ALTER TABLE 'current_track' ADD COLUMN 'latitude' DOUBLE";
		DLog.e(TAG, sql);
		boolean success;
		try {
			GoUpDB.execSQL(sql);
			DLog.e(TAG, "upgradeFrom49To50 success");
			success = true;
		} catch (Exception e) {
			DLog.e(TAG, "upgradeFrom49To50 failed");
			success =  false;
		}

		sql  = "ALTER TABLE 'current_track' ADD COLUMN 'longitude' DOUBLE";
		DLog.e(TAG, sql);		
		try {
			GoUpDB.execSQL(sql);
			DLog.e(TAG, "upgradeFrom49To50 success");
			success = true;
		} catch (Exception e) {
			DLog.e(TAG, "upgradeFrom49To50 failed");
			success =  false;
		}		

		return success;
	}
	
	/**
	 * show_face has no default, so existing settings rows read null for it.
	 */
	private boolean upgradeFrom50To51() {
		SQLiteDatabase GoUpDB = getInstance(myContext).getWritableDatabase();

		String sql  = "ALTER TABLE 'settings' ADD COLUMN 'show_face' INTEGER";
		DLog.e(TAG, sql);
		boolean success;
		try {
			GoUpDB.execSQL(sql);
			DLog.e(TAG, "upgradeFrom50To51 success");
			success = true;
		} catch (Exception e) {
			DLog.e(TAG, "upgradeFrom50To51 failed");
			success =  false;
		}

		return success;
	}

	/**
	 * Adds goal_activity_time with DEFAULT 0, so existing rows get 0 instead of null.
	 */
	private boolean upgradeFrom51To52() {
		SQLiteDatabase GoUpDB = getInstance(myContext).getWritableDatabase();

		String sql = "ALTER TABLE 'main'.'settings' ADD COLUMN 'goal_activity_time' DOUBLE DEFAULT 0";
		DLog.e(TAG, sql);
		boolean success;
		try {
			GoUpDB.execSQL(sql);
			DLog.e(TAG, "upgradeFrom51To52 success");
			success = true;
		} catch (Exception e) {
			DLog.e(TAG, "upgradeFrom51To52 failed");
			success =  false;
		}

		return success;
	}

	/**
	 * Adds a nullable heart_beat_heart_rate to current_track next to its heart_rate column.
	 */
	private boolean upgradeFrom52To53() {
		SQLiteDatabase GoUpDB = getInstance(myContext).getWritableDatabase();

		String sql = "ALTER TABLE 'main'.'current_track' ADD COLUMN 'heart_beat_heart_rate' INTEGER";
		DLog.e(TAG, sql);
		boolean success;
		try {
			GoUpDB.execSQL(sql);
			DLog.e(TAG, "upgradeFrom52To53 success");
			success = true;
		} catch (Exception e) {
			DLog.e(TAG, "upgradeFrom52To53 failed");
			success =  false;
		}

		return success;
	}

	/**
	 * Adds a nullable heart_rate1 column beside heart_rate in temp_track_point. It is outside the
	 * NOT NULL set of upgradeFrom48To49.
	 */
	private boolean upgradeFrom53To54() {
		SQLiteDatabase GoUpDB = getInstance(myContext).getWritableDatabase();

		String sql = "ALTER TABLE 'main'.'temp_track_point' ADD COLUMN 'heart_rate1' INTEGER";
		DLog.e(TAG, sql);
		boolean success;
		try {
			GoUpDB.execSQL(sql);
			DLog.e(TAG, "upgradeFrom53To54 success");
			success = true;
		} catch (Exception e) {
			DLog.e(TAG, "upgradeFrom53To54 failed");
			success =  false;
		}

		return success;
	}

	/**
	 * Adds a nullable hr_record1 to track_data beside its existing hr_record column.
	 */
	private boolean upgradeFrom54To55() {
		SQLiteDatabase GoUpDB = getInstance(myContext).getWritableDatabase();

		String sql = "ALTER TABLE 'main'.'track_data' ADD COLUMN 'hr_record1' TEXT";
		DLog.e(TAG, sql);
		boolean success;
		try {
			GoUpDB.execSQL(sql);
			DLog.e(TAG, "upgradeFrom54To55 success");
			success = true;
		} catch (Exception e) {
			DLog.e(TAG, "upgradeFrom54To55 failed");
			success =  false;
		}

		return success;
	}

	/**
	 * s_id is the AUTOINCREMENT primary key. Every other schedule column is nullable, user_id
	 * included.
	 */
	private boolean upgradeFrom55To56() {
		SQLiteDatabase GoUpDB = getInstance(myContext).getWritableDatabase();

		String sql = "CREATE  TABLE 'main'.'schedule' ( " +
				"'start_time' DATETIME, 'end_time' DATETIME, 'schedule_type' INTEGER, 'reminder' INTEGER, 'schedule_name_length' INTEGER, 'schedule_name' TEXT,  'total_schedule' INTEGER, 'schedule_no' INTEGER, 'user_id' INTEGER, 's_id' INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL )";
		DLog.e(TAG, sql);
		boolean success;
		try {
			GoUpDB.execSQL(sql);
			DLog.e(TAG, "upgradeFrom55To56 success");
			success = true;
		} catch (Exception e) {
			DLog.e(TAG, "upgradeFrom55To56 failed");
			success =  false;
		}

		return success;
	}

	/**
	 * Adds gmt_time to settings, defaulting to null for existing and new rows.
	 */
	private boolean upgradeFrom56To57() {
		SQLiteDatabase GoUpDB = getInstance(myContext).getWritableDatabase();

		String sql = "ALTER TABLE 'main'.'settings' ADD COLUMN 'gmt_time' DATETIME DEFAULT null";
		DLog.e(TAG, sql);
		boolean success;
		try {
			GoUpDB.execSQL(sql);
			DLog.e(TAG, "upgradeFrom56To57 success");
			success = true;
		} catch (Exception e) {
			DLog.e(TAG, "upgradeFrom56To57 failed");
			success =  false;
		}

		return success;
	}

	/**
	 * Call before code depends on the newest schema. A stored 0 (no record) with a file on disk
	 * becomes 13 and climbs the whole chain to 57. A stored 0 with no file becomes CURRENT_VERSION
	 * and runs no steps, since the asset copied later is taken as current. If a stored 40 meets a
	 * failing upgradeFrom40To41, every later check misses, 40 is saved, and the next setUp retries
	 * from 40.
	 */
	public void setUp() 
	{
		if(hasSetUp == false) 
		{
			// Checks the file directly, before any step can trigger an asset copy. This lets a
			// first launch be told apart from an existing install.
			File dataBase = new File(getDatabasePath());
			boolean dbexist = dataBase.exists();

			SharedPreferences preferences = myContext.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);

			// getInt returns 0 when the key is absent, so 0 means no version has ever been saved.
			int version = preferences.getInt("goUpDBVersion", 0);

			if(version == 0) {
				// A file with no saved version counts as version 13, the oldest start the chain
				// knows. Files older than that have no step here.
				if(dbexist){
					version = 13;
				} else {
					version = CURRENT_VERSION;
				}
			}

			// Each block tests the value left by the block above, so one pass can climb many
			// versions. The blocks must stay in ascending order, or a step would be skipped.
			if(version == 13) {
				boolean success = upgradeFrom13To15();
				if(success) {
					version = 15;
				}
			}
			
			// Logs the version after the first step, which helps tell whether the 13 to 15 step
			// ran.
			DLog.e(TAG, "version:" + version);
			
			if(version == 15) {
				boolean success = upgradeFrom15To16();
				if(success) {
					version = 16;
				}
			}
			
			if(version == 16) {
				boolean success = upgradeFrom16To17();
				if(success) {
					version = 17;
				}
			}
			
			if(version == 17) {
				boolean success = upgradeFrom17To18();
				if(success) {
					version = 18;
				}
			}
			
			if(version == 18) {
				boolean success = upgradeFrom18To19();
				if(success) {
					version = 19;
				}
			}	
				
			if(version == 19) {
				boolean success = upgradeFrom19To20();
				if(success) {
					version = 20;
				}
			}			
			
			if(version == 20) {
				boolean success = upgradeFrom20To21();
				if(success) {
					version = 21;
				}
			}
			
			if(version == 21) {
				boolean success = upgradeFrom21To22();
				if(success) {
					version = 22;
				}
			}
			
			if(version == 22) {
				boolean success = upgradeFrom22To23();
				if(success) {
					version = 23;
				}
			}
			
			if(version == 23) {
				boolean success = upgradeFrom23To24();
				if(success) {
					version = 24;
				}
			}
			
			if(version == 24) {
				boolean success = upgradeFrom24To25();
				if(success) {
					version = 25;
				}
			}
			
			if(version == 25) {
				boolean success = upgradeFrom25To26();
				if(success) {
					version = 26;
				}
			}
			
			if(version == 26) {
				boolean success = upgradeFrom26To27();
				if(success) {
					version = 27;
				}
			}
			if(version == 27) {
				boolean success = upgradeFrom27To28();
				if(success) {
					version = 28;
				}
			}

			if(version == 28) {
				boolean success = upgradeFrom28To29();
				if(success) {
					version = 29;
				}
			}
			
			if(version == 29) {
				boolean success = upgradeFrom29To30();
				if(success) {
					version = 30;
				}
			}

			if(version == 30) {
				boolean success = upgradeFrom30To31();
				if(success) {
					version = 31;
				}
			}

			if(version == 31) {
				boolean success = upgradeFrom31To32();
				if(success) {
					version = 32;
				}
			}

			if(version == 32) {
				boolean success = upgradeFrom32To33();
				if(success) {
					version = 33;
				}
			}

			if(version == 33) {
				boolean success = upgradeFrom33To34();
				if(success) {
					version = 34;
				}
			}

			if(version == 34) {
				boolean success = upgradeFrom34To35();
				if(success) {
					version = 35;
				}
			}

			if(version == 35) {
				boolean success = upgradeFrom35To36();
				if(success) {
					version = 36;
				}
			}

			if(version == 36) {
				boolean success = upgradeFrom36To37();
				if(success) {
					version = 37;
				}
			}

			if(version == 37) {
				boolean success = upgradeFrom37To38();
				if(success) {
					version = 38;
				}
			}

			if(version == 38) {
				boolean success = upgradeFrom38To39();
				if(success) {
					version = 39;
				}
			}

			if(version == 39) {
				boolean success = upgradeFrom39To40();
				if(success) {
					version = 40;
				}
			}

			if(version == 40) {
				boolean success = upgradeFrom40To41();
				if(success) {
					version = 41;
				}
			}

			if(version == 41) {
				boolean success = upgradeFrom41To42();
				if(success) {
					version = 42;
				}
			}

			if(version == 42) {
				boolean success = upgradeFrom42To43();
				if(success) {
					version = 43;
				}
			}

			if(version == 43) {
				boolean success = upgradeFrom43To44();
				if(success) {
					version = 44;
				}
			}

			if(version == 44) {
				boolean success = upgradeFrom44To45();
				if(success) {
					version = 45;
				}
			}

			if(version == 45) {
				boolean success = upgradeFrom45To46();
				if(success) {
					version = 46;
				}
			}

			if(version == 46) {
				boolean success = upgradeFrom46To47();
				if(success) {
					version = 47;
				}
			}

			if(version == 47) {
				boolean success = upgradeFrom47To48();
				if(success) {
					version = 48;
				}
			}
			
			if(version == 48) {
				boolean success = upgradeFrom48To49();
				if(success) {
					version = 49;
				}
			}

			if(version == 49) {
				boolean success = upgradeFrom49To50();
				if(success) {
					version = 50;
				}
			}
			
			if(version == 50) {
				boolean success = upgradeFrom50To51();
				if(success) {
					version = 51;
				}
			}

			if (version == 51) {
				boolean success = upgradeFrom51To52();
				if (success) {
					version = 52;
				}
			}

			if (version == 52) {
				boolean success = upgradeFrom52To53();
				if (success) {
					version = 53;
				}
			}

			if (version == 53) {
				boolean success = upgradeFrom53To54();
				if (success) {
					version = 54;
				}
			}

			if (version == 54) {
				boolean success = upgradeFrom54To55();
				if (success) {
					version = 55;
				}
			}

			if (version == 55) {
				boolean success = upgradeFrom55To56();
				if (success) {
					version = 56;
				}
			}

			if (version == 56) {
				boolean success = upgradeFrom56To57();
				if (success) {
					version = 57;
				}
			}
			
			// Saves the reached version even when it did not change. commit writes synchronously,
			// and its boolean result is not checked.
			SharedPreferences.Editor editor = preferences.edit();

			editor.putInt("goUpDBVersion", version);
			editor.commit();

			// Set after the save whether or not every step succeeded. A failed step is retried
			// only by a new object calling setUp.
			hasSetUp = true;
		}
	}

	private boolean upgradeFrom1To12() 
	{
		SQLiteDatabase GoUpDB = getInstance(myContext).getWritableDatabase();

		String sql  = "ALTER TABLE settings ADD COLUMN goal_distance INTEGER NOT NULL DEFAULT 1000";
		DLog.e(TAG, sql);

		try {
			GoUpDB.execSQL(sql);
			DLog.e(TAG, "INSERT upgradeFrom1To12 goal_distance success");
		} catch (Exception e) {
			DLog.e(TAG, "INSERT upgradeFrom1To12 goal_distance failed");
		}

		sql  = "ALTER TABLE settings ADD COLUMN height_unit INTEGER NOT NULL DEFAULT 0";
		DLog.e(TAG, sql);
		boolean success;
		try {
			GoUpDB.execSQL(sql);
			DLog.e(TAG, "INSERT upgradeFrom1To12 height_unit success");
			success = true;
		} catch (Exception e) {
			DLog.e(TAG, "INSERT upgradeFrom1To12 height_unit failed");
			success =  false;
		}

		return success;
	}

	/**
	 * Synchronized so concurrent callers cannot build two helpers. Version 1 is fixed, so
	 * SQLiteOpenHelper never sees a version change. Context arguments after the first call are
	 * ignored.
	 */
	public static synchronized GoUpDB getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new GoUpDB(context, DB_NAME, null, 1);
		}
		return instance;
	}

	/**
	 * checkDatabase tries opening the file itself. If that fails, the asset is copied over the
	 * path before the helper opens it. Returns null when the copy or the open throws, because the
	 * exception is swallowed. Callers such as the upgrade steps would then call execSQL on null,
	 * and their catch logs it as a failed step.
	 */
	@Override
	public synchronized SQLiteDatabase getWritableDatabase() {
		SQLiteDatabase sqldb = null;
		if (checkDatabase() == false)
		{
			try
			{
				copyDatabase();
				sqldb = super.getWritableDatabase();
			}
			catch (Exception e)
			{
			}
		}
		else
		{
			sqldb = super.getWritableDatabase();
		}
		return sqldb;
	}

	/**
	 * Concatenates the static DB_PATH with DB_NAME. Before a constructor has run, this is just the
	 * bare file name.
	 */
	private String getDatabasePath()
	{
		return DB_PATH + DB_NAME;
	}

	/**
	 * Copies the asset only when checkDatabase cannot open the file. The helper's
	 * getReadableDatabase call runs first, then copyDatabase writes the asset over the same path.
	 * A copy IOException becomes an unchecked Error.
	 */
	public void createDatabase() throws IOException
	{
		boolean dbExist = checkDatabase();

		if(!dbExist){
			this.getReadableDatabase();

			try { 
				copyDatabase(); 
			} 
			catch (IOException e) { 
				throw new Error("Error copying database"); 
			} 
		}
	}   

	/**
	 * Opens and immediately closes the file. It returns true only if SQLite could open it
	 * read-write. A missing or unreadable file raises SQLiteException, which is treated as absent;
	 * other exceptions propagate.
	 */
	private boolean checkDatabase(){
		SQLiteDatabase checkDB = null;

		try { 
			String myPath = getDatabasePath();
			checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE); 
		} catch(SQLiteException e){ 
			//database does't exist yet. 
		} 

		if(checkDB != null){ 
			checkDB.close(); 
		} 

		return checkDB != null ? true : false;
	}

	/**
	 * Creates DB_PATH with mkdir, which makes only the last directory level. It then overwrites
	 * any existing file at the path with the asset's bytes.
	 */
	private void copyDatabase() throws IOException 
	{ 
		InputStream myInput = myContext.getAssets().open(DB_ASSET + "/" + DB_NAME); 

		File dir = new File(DB_PATH);
		if(!dir.exists())
		{
			dir.mkdir();
		}

		//Path to the just created empty db 
		String outFileName = getDatabasePath();

		//Open the empty db as the output stream 
		OutputStream myOutput = new FileOutputStream(outFileName); 

		//transfer bytes from the inputfile to the outputfile 
		byte[] buffer = new byte[1024]; 
		int length; 
		// read returns -1 at end of stream, so the loop stops on any value not above 0. Each pass
		// writes only the length bytes actually read into the 1024-byte buffer.
		while ((length = myInput.read(buffer))>0){ 
			myOutput.write(buffer, 0, length); 
		} 

		//Close the streams 
		myOutput.flush(); 
		myOutput.close(); 
		myInput.close(); 
	}

	/**
	 * Opens a second, separate connection kept in myDataBase. A failed open throws
	 * SQLiteException, which is a subclass of the declared SQLException.
	 */
	public void openDataBase() throws SQLException { 

		//Open the database 
		String myPath = getDatabasePath();
		DLog.e(TAG, "openDataBase " + myPath);
		myDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
	}

	/**
	 * Closes the extra handle from openDataBase, if it was ever opened, and then the helper's own
	 * connection.
	 */
	@Override
	public synchronized void close() {
		if(myDataBase != null) {
			myDataBase.close();
		}

		super.close();
	}

	/**
	 * Nothing is created here. The schema comes from the copied asset and from setUp's steps.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		DLog.e(TAG, "onCreate");
	}

	/**
	 * Never reached by a version change, since getInstance always passes version 1. Schema changes
	 * go through setUp.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		DLog.e(TAG, "onUpgrade");
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		DLog.e(TAG, "onOpen");
	}

	/**
	 * Deletes every row from nine tables, each in its own try block, so a missing table only logs
	 * and the remaining deletes still run. Tables not listed, such as reminder, notification and
	 * heart_rate, keep their rows. The schema and the saved preference version are left untouched.
	 */
	public void clearDatabase() {
		SQLiteDatabase db = getWritableDatabase();

		String sql = String.format(
				"DELETE FROM activity");

		DLog.e("", "" + sql);
		try {
			db.execSQL(sql);
			DLog.e("", "DELETE activity success");
		} catch (Exception e) {
			DLog.e("", "DELETE failed");
		}

		sql = String.format(
				"DELETE FROM activity_detail");

		DLog.e("", "" + sql);
		try {
			db.execSQL(sql);
			DLog.e("", "DELETE FROM activity_detail success");
		} catch (Exception e) {
			DLog.e("", "DELETE failed");
		}

		sql = String.format(
				"DELETE FROM run");

		DLog.e("", "" + sql);
		try {
			db.execSQL(sql);
			DLog.e("", "DELETE FROM run success");
		} catch (Exception e) {
			DLog.e("", "DELETE failed");
		}

		sql = String.format(
				"DELETE FROM sleep");

		DLog.e("", "" + sql);
		try {
			db.execSQL(sql);
			DLog.e("", "DELETE FROM sleep success");
		} catch (Exception e) {
			DLog.e("", "DELETE failed");
		}

		sql = String.format(
				"DELETE FROM settings");

		DLog.e("", "" + sql);
		try {
			db.execSQL(sql);
			DLog.e("", "DELETE FROM settings success");
		} catch (Exception e) {
			DLog.e("", "DELETE failed");
		}

		sql = String.format(
				"DELETE FROM user");

		DLog.e("", "" + sql);
		try {
			db.execSQL(sql);
			DLog.e("", "DELETE FROM user success");
		} catch (Exception e) {
			DLog.e("", "DELETE failed");
		}
		
		// The last three deletes skip the SQL log line that the earlier ones write, but still log
		// success or failure.
		sql = String.format(
				"DELETE FROM track_data");
		try {
			db.execSQL(sql);
			DLog.e("", "DELETE FROM track_data success");
		} catch (Exception e) {
			DLog.e("", "DELETE failed");
		}
		
		sql = String.format(
				"DELETE FROM schedule");
		try {
			db.execSQL(sql);
			DLog.e("", "DELETE FROM schedule success");
		} catch (Exception e) {
			DLog.e("", "DELETE failed");
		}
		
		sql = String.format(
				"DELETE FROM third_party_cloud");
		try {
			db.execSQL(sql);
			DLog.e("", "DELETE FROM third_party_cloud success");
		} catch (Exception e) {
			DLog.e("", "DELETE failed");
		}
	}
}
