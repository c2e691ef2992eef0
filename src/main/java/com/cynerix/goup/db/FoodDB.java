/*
 * Serves the food catalogue through one SQLiteOpenHelper whose database file is copied from the
 * app's assets on first use. getInstance builds the helper. getWritableDatabase checks whether a
 * copy already exists in the app's databases folder by opening it directly, streams the asset
 * there if not, and then hands over to the normal helper open. The constructor sets DB_PATH, and
 * the path and copy methods read it, so a helper must exist before either runs. onCreate and
 * onUpgrade only log, so the helper's callbacks add no tables of their own.
 */
package com.cynerix.goup.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.cynerix.goup.util.DLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// The food catalogue (types, categories, foods and their units), read-only data shipped as an asset database.
public class FoodDB extends SQLiteOpenHelper {

	public static final String TAG = "FoodDB";

	/**
	 * Static but reset by every constructor call, so it always holds the path of the latest
	 * context.
	 */
	private static String DB_PATH;
	private static String DB_NAME = "food.sqlite";

	private static FoodDB instance = null;

	private Context myContext;

	public FoodDB(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
		// With DB_NAME appended by getDatabasePath, this gives "<dataDir>/databases/food.sqlite".
		DB_PATH = context.getApplicationInfo().dataDir + "/databases/";
		DLog.e(TAG, DB_PATH + "");
		myContext = context;
	}

	/**
	 * Synchronized so that two first calls racing cannot build two helpers. The context of the
	 * first call is kept for the app's lifetime, and the version is fixed at 1.
	 */
	public synchronized static FoodDB getInstance(Context context) {
		if (instance == null) {
			instance = new FoodDB(context, DB_NAME, null, 1);
		}
		return instance;
	}

	@Override
	public synchronized SQLiteDatabase getWritableDatabase() {
		SQLiteDatabase db = null;
		// If the copy throws, the error is logged and null is returned, so callers must cope with
		// a null database.
		if (checkDatabase() == false) {
			try {
				copyDatabase();
				db = super.getWritableDatabase();
			} catch (Exception e) {
				DLog.e(TAG, getDatabasePath() + " failed to copy correctly. " + e.getLocalizedMessage());
			}
		} else {
			db = super.getWritableDatabase();
		}
		return db;
	}

	private String getDatabasePath() {
		return DB_PATH + DB_NAME;
	}

	private boolean checkDatabase() {
		SQLiteDatabase checkDB = null;
		try {
			// The flags omit CREATE_IF_NECESSARY, so a missing file throws instead of creating an
			// empty database; that exception is what signals "not copied yet".
			checkDB = SQLiteDatabase.openDatabase(getDatabasePath(), null, SQLiteDatabase.OPEN_READWRITE);
		} catch (SQLiteException e) {
			// not copied yet
		}
		if (checkDB != null) {
			checkDB.close();
		}
		return checkDB != null;
	}

	// Copies the asset database to the databases folder
	private void copyDatabase() throws IOException {
		InputStream myInput = myContext.getAssets().open(DB_NAME);
		File dbDir = new File(DB_PATH);
		if (!dbDir.exists()) {
			// mkdir creates only the last folder, which is enough because dataDir already exists.
			dbDir.mkdir();
		}
		OutputStream myOutput = new FileOutputStream(getDatabasePath());
		byte[] buffer = new byte[1024];
		int length;
		// read returns -1 at end of stream, which ends the loop.
		while ((length = myInput.read(buffer)) > 0) {
			myOutput.write(buffer, 0, length);
		}
		myOutput.flush();
		myOutput.close();
		myInput.close();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		DLog.e(TAG, "onCreate");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		DLog.e(TAG, "onUpgrade");
	}
}
