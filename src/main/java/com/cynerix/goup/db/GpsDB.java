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

public class GpsDB extends SQLiteOpenHelper {

    public static final String TAG = "GpsDB";

    // The Android's default system path of your application database.
    private static String DB_PATH;

    private static String DB_NAME = "gps.sqlite";
    private SQLiteDatabase myDataBase;
    private Context myContext;

    private static final int CURRENT_VERSION = 4;

    private boolean hasSetUp = false;

    /**
     * Constructor Takes and keeps a reference of the passed context in order to
     * access to the application assets and resources.
     *
     * @param context
     */
    public GpsDB(Context context, String name, SQLiteDatabase.CursorFactory factory,
            int version) {

        super(context, name, factory, version);
        if (android.os.Build.VERSION.SDK_INT >= 4.2) {
            DB_PATH = context.getApplicationInfo().dataDir + "/databases/";
        } else {
            DB_PATH = "/data/data/" + context.getPackageName() + "/databases/";
        }
        DLog.e(TAG, DB_PATH + "");
        myContext = context;
    }

    private boolean upgradeFrom1To2() {
        SQLiteDatabase db = GpsDB.getInstance(myContext).getWritableDatabase();
        String cmd = "ALTER TABLE FileInfo ADD COLUMN 'inZoneTime' INTEGER DEFAULT 0";
        DLog.e(TAG, cmd);
        try {
            db.execSQL(cmd);
            DLog.e(TAG, "GpsDb upgradeFrom1To2 success");
            return true;
        } catch (Exception ex) {
            DLog.e(TAG, "GpsDb upgradeFrom1To2 failed");
            return false;
        }
    }

    private boolean upgradeFrom2To3() {
        SQLiteDatabase db = GpsDB.getInstance(myContext).getWritableDatabase();
        // version 2 -> 3
        // create a table for pre-compute lap result
        String cmd = "CREATE TABLE 'Basic_Lap' ('reocrd_id' INTEGER PRIMARY KEY  NOT NULL , 'fileNo' INTEGER,  "
                + "'start_time' DATETIME, 'end_time' DATETIME, 'exercise_time' INTEGER DEFAULT 0, "
                + "'inZone_time' INTEGER DEFAULT 0, 'cal_burned' INTEGER DEFAULT 0, 'distance' INTEGER DEFAULT 0, 'avg_speed' DOUBLE DEFAULT 0, 'max_speed' DOUBLE DEFAULT 0, "
                + "'avg_hr' INTEGER DEFAULT 0, 'max_hr' INTEGER DEFAULT 0, 'device_id' TEXT, 'user_id' INTEGER, 'downloaded' BOOL NOT NULL  DEFAULT 0)";
        DLog.e(TAG, cmd);

        try {
            db.execSQL(cmd);
            DLog.e(TAG, "GpsDb upgradeFrom2To3 success");
            return true;
        } catch (Exception ex) {
            DLog.e(TAG, "GpsDb upgradeFrom2To3 failed");
            return false;
        }
    }

    private boolean upgradeFrom3To4() {
        SQLiteDatabase db = GpsDB.getInstance(myContext).getWritableDatabase();
        String cmd = "ALTER TABLE Basic_Lap ADD COLUMN fileName TEXT";
        DLog.e(TAG, cmd);
        try {
            db.execSQL(cmd);
            DLog.e(TAG, "GpsDb upgradeFrom3To4 success");
            return true;
        } catch (Exception ex) {
            DLog.e(TAG, "GpsDb upgradeFrom3To4 failed\n" + ex);
            return false;
        }
    }

    public void clearDatabase() {
    }

    public void setUp() {
        if (!hasSetUp) {
            File f = new File(getDatabasePath());
            boolean isExist = f.exists();
            // read current version
            SharedPreferences userPref = myContext.getSharedPreferences(
                    "MyPreferences", Context.MODE_PRIVATE);
            int currentVersion = userPref.getInt("gpsDBVersion", 0);
            DLog.e(TAG, "ver:" + currentVersion + "");

            if (currentVersion == 0) {
                if (isExist) {
                    // an existing database without a stored version is version 1;
                    // if the database doesn't exist, directly set it to latest
                    // version
                    currentVersion = 1;
                } else {
                    currentVersion = CURRENT_VERSION;
                }
            }

            if (currentVersion == 1) {
                // upgrade from 1 to 2
                if (upgradeFrom1To2()) {
                    currentVersion = 2;
                }
            }

            if (currentVersion == 2) {
                if (upgradeFrom2To3()) {
                    currentVersion = 3;
                }
            }

            if (currentVersion == 3) {
                if (upgradeFrom3To4()) {
                    currentVersion = 4;
                }
            }

            // update version
            SharedPreferences.Editor editor = userPref.edit();
            editor.putInt("gpsDBVersion", currentVersion);
            editor.commit();
            hasSetUp = true;
        }
    }

    private static GpsDB instance = null;

    /**
     * Returns the shared instance of this class.
     *
     * @param context
     *            Context
     * @return GpsDB
     */
    public synchronized static GpsDB getInstance(Context context) {
        if (instance == null) {
            instance = new GpsDB(context, DB_NAME, null, 1);
        }
        return instance;
    }

    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        SQLiteDatabase ddb = null;

        DLog.e(TAG, "getWritableDatabase(A)");
        if (checkDatabase() == false) {
            try {
                DLog.e(TAG, "getWritableDatabase(B)");
                copyDatabase();
                DLog.e(TAG, "getWritableDatabase(C)");
                ddb = super.getWritableDatabase();
                DLog.e(TAG, "getWritableDatabase(D)");
            } catch (Exception e) {
                DLog.e(TAG,
                        getDatabasePath() + " failed to copy correctly. "
                                + e.getLocalizedMessage());
            }
        } else {
            DLog.e(TAG, "getWritableDatabase(F)");
            ddb = super.getWritableDatabase();
        }
        return ddb;
    }

    private String getDatabasePath() {
        return DB_PATH + DB_NAME;
    }

    /**
     * Creates a empty database on the system and rewrites it with your own
     * database.
     */
    public void createDatabase() throws IOException {
        boolean dbExist = checkDatabase();
        if (dbExist) {
            // do nothing - database already exist
        } else {
            // By calling this method and empty database will be created into
            // the default system path
            // of your application so we are gonna be able to overwrite that
            // database with our database.
            this.getReadableDatabase();
            try {
                copyDatabase();
            } catch (IOException e) {
                throw new Error("Error copying database");
            }
        }
    }

    /**
     * Check if the database already exist to avoid re-copying the file each
     * time you open the application.
     *
     * @return true if it exists, false if it doesn't
     */
    private boolean checkDatabase() {
        DLog.e(TAG, "checkDatabase(A)");
        SQLiteDatabase checkDB = null;
        try {
            DLog.e(TAG, "checkDatabase(B)");
            String myPath = getDatabasePath();
            DLog.e(TAG, "checkDatabase(B1) " + myPath);
            DLog.e(TAG, "checkDatabase(B1) " + myPath);
            checkDB = SQLiteDatabase.openDatabase(myPath, null,
                    SQLiteDatabase.OPEN_READWRITE);
            DLog.e(TAG, "checkDatabase(B2) " + myPath);
        } catch (SQLiteException e) {
            DLog.e(TAG, "checkDatabase(C)");
        }

        if (checkDB != null) {
            DLog.e(TAG, "checkDatabase(D)");
            checkDB.close();
        }

        return checkDB != null ? true : false;
    }

    /**
     * Copies your database from your local assets-folder to the just created
     * empty database in the system folder, from where it can be accessed and
     * handled. This is done by transfering bytestream.
     */
    private void copyDatabase() throws IOException {

        DLog.e(TAG, "copyDatabase(A0)");
        // open local db as input stream
        InputStream myInput = myContext.getAssets().open(DB_NAME);

        DLog.e(TAG, "copyDatabase(A)");
        // Path to the just created empty db
        File dbDir = new File(DB_PATH);

        if (!dbDir.exists()) {
            DLog.e(TAG, "copyDatabase(1B)");
            dbDir.mkdir();
        }
        DLog.e(TAG, "copyDatabase(C)");
        String outFileName = getDatabasePath();
        DLog.e(TAG, "copyDatabase(D)");
        // Open the empty db as the output stream
        OutputStream myOutput = new FileOutputStream(outFileName);
        DLog.e(TAG, "copyDatabase(E)");
        // transfer bytes from the inputfile to the outputfile
        int BUFFER_SIZE = 1024;
        byte[] buffer = new byte[BUFFER_SIZE];
        int length;
        while ((length = myInput.read(buffer)) > 0) {
            DLog.e(TAG, "copyDatabase(F) ");
            myOutput.write(buffer, 0, length);
        }

        // Close the streams
        myOutput.flush();
        myOutput.close();
        myInput.close();
    }

    /**
     * Open the database, so we can query it
     */
    public void openDataBase() throws SQLException {
        // Open the database
        String myPath = getDatabasePath();
        DLog.e(TAG, "openDataBase " + myPath);
        myDataBase = SQLiteDatabase.openDatabase(myPath, null,
                SQLiteDatabase.OPEN_READWRITE);
    }

    @Override
    public synchronized void close() {
        if (myDataBase != null)
            myDataBase.close();

        super.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        DLog.e(TAG, "onCreate");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        DLog.e(TAG, "onUpgrade");
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        DLog.e(TAG, "onOpen");
    }

}
