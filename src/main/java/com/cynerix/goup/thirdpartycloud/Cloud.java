/*
 * Reads and writes, per user and per cloud service, the last-sync date of each sync type and the
 * access token in the app's SQLite database. Because the service is keyed by the Type's ordinal,
 * reordering or inserting enum constants would make existing rows point at another service. Each
 * manager owns one Cloud and updates its public state field around uploads.
 */
package com.cynerix.goup.thirdpartycloud;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cynerix.goup.db.GoUpDB;
import com.cynerix.goup.model.User;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;

import java.util.Date;
import java.util.Locale;

/**
 * One cloud account of the user: its last-sync dates (table third_party_cloud) and its access token
 * (table third_party_cloud_token), kept under third_party_id = the Type's ordinal.
 */
public class Cloud {

    public static final String TAG = "Cloud";

    public enum Type {
        Newco,
        Strava,
        RunKeeper,
        UnderArmour
    }

    public enum State {
        UNINITIALIZED,
        IDLE,
        UPLOADING,
        ERROR
    }

    /**
     * Starts as IDLE, and the managers move it to UPLOADING, IDLE or ERROR during an upload;
     * UNINITIALIZED is only reported by a manager that has no Cloud yet.
     */
    public State state = State.IDLE;
    private Type type;
    private Context context;

    public Cloud(Type type, Context context) {
        this.type = type;
        this.context = context;
    }

    // syncType: 0 = activities, 1 = sleep, 2 = workout
    public Date getLastSyncDate(User user, int syncType) {
        Date date = null;
        SQLiteDatabase db = GoUpDB.getInstance(context).getWritableDatabase();
        String sql = String.format(Locale.ENGLISH, "SELECT sync_time FROM third_party_cloud WHERE user_id=%d AND third_party_id=%d AND sync_type=%d",
                user.userID, type.ordinal(), syncType);
        Cursor c = db.rawQuery(sql, null);
        // The result is null when no row matches or the stored sync_time is null.
        if (c.moveToFirst() && c.getString(0) != null) {
            date = AndUtils.dateFromString(c.getString(0));
        }
        c.close();
        return date;
    }

    public void setLastSyncDate(Date date, User user, int syncType) {
        SQLiteDatabase db = GoUpDB.getInstance(context).getWritableDatabase();
        // INSERT OR REPLACE overwrites a row that conflicts on a unique constraint instead of
        // failing.
        String sql = String.format(Locale.ENGLISH, "INSERT OR REPLACE INTO third_party_cloud(user_id, third_party_id, sync_type, sync_time) VALUES(%d, %d, %d, '%s')",
                user.userID, type.ordinal(), syncType, AndUtils.stringFromDate(date));
        DLog.e(TAG, sql);
        // Any error is only logged, so callers cannot tell that the date was not saved.
        try {
            db.execSQL(sql);
        } catch (Exception e) {
            DLog.e(TAG, "setLastSyncDate failed");
        }
    }

    // null when the account is not linked
    public String getAccessToken(User user) {
        String token = null;
        SQLiteDatabase db = GoUpDB.getInstance(context).getWritableDatabase();
        String sql = String.format(Locale.ENGLISH, "SELECT token FROM third_party_cloud_token WHERE user_id=%d AND third_party_id=%d",
                user.userID, type.ordinal());
        Cursor c = db.rawQuery(sql, null);
        // An empty stored token counts as no token, the same as a missing row.
        if (c.moveToFirst() && c.getString(0) != null && c.getString(0).length() > 0) {
            token = c.getString(0);
        }
        c.close();
        return token;
    }

    // a null token unlinks the account
    public void setAccessToken(String token, User user) {
        SQLiteDatabase db = GoUpDB.getInstance(context).getWritableDatabase();
        // Unlike the other statements, these bind their values as arguments; a failure is logged
        // and swallowed, as in setLastSyncDate.
        try {
            if (token == null) {
                db.execSQL("DELETE FROM third_party_cloud_token WHERE user_id=? AND third_party_id=?",
                        new Object[] { user.userID, type.ordinal() });
            } else {
                db.execSQL("INSERT OR REPLACE INTO third_party_cloud_token(user_id, third_party_id, token) VALUES(?, ?, ?)",
                        new Object[] { user.userID, type.ordinal(), token });
            }
        } catch (Exception e) {
            DLog.e(TAG, "setAccessToken failed");
        }
    }
}
