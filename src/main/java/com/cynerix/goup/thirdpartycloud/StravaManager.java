/*
 * Pushes the signed-in user's locally stored runs to Strava and keeps the OAuth token and
 * last-sync date for that service. The singleton must get a Context through setUp before anything
 * else, because the Cloud store it creates holds the token, the sync date and the state flag.
 * Authorization runs through getAuthorizeUrl, then retrieveAccessToken and setAccessToken. An
 * upload then reads the run table through getRunList, posts each run on a background task and
 * advances the sync date, so the next run of getRunList only returns newer runs.
 */
package com.cynerix.goup.thirdpartycloud;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Pair;

import com.example.strave.LastTimeUtils;
import com.example.strave.OAuthInit;
import com.cynerix.goup.db.GoUpDB;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.model.User;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;
import com.cynerix.goup.util.ServerUrls;
import com.cynerix.newco.core.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.jstrava.connector.JStravaV3;
import org.jstrava.entities.activity.Activity;

public class StravaManager {

    public final static String REDIRECT_URL = "http://www.myregistereddomain.com";
    public final static String TAG = "StravaManager";


    private Context context;

    /**
     * Read once, when the singleton is built; getRunList reads the session's time zone again
     * rather than this field.
     */
    protected TimeZone timeZone = Session.getInstance().appTimeZone;


    private static StravaManager instance = null;
    private Cloud cloud;
    private StravaManagerListener listener;


    /**
     * Synchronized so that two threads calling at once cannot build two instances.
     */
    public static synchronized StravaManager getInstance() {
        if(instance == null)
        {
            instance = new StravaManager();
        }
        return instance;
    }

    /**
     * Only the first non-null Context is kept. Later calls are ignored, so the Cloud store is
     * built only once.
     */
    public void setUp(Context context) {
        if(this.context == null) {
            this.context = context;
            this.cloud = new Cloud(Cloud.Type.Strava, context);
        }
    }

    public void setListener(StravaManagerListener listener) {
        this.listener = listener;
    }

    /**
     * If URL encoding fails, the state is marked ERROR and an empty string is returned, so callers
     * should check for that.
     */
    public String getAuthorizeUrl() {
        String myUrl = "";
        try {
            myUrl = ServerUrls.strava() + "/oauth/authorize?" + "redirect_uri=" +REDIRECT_URL + "&client_id=" + URLEncoder.encode( "YOUR_STRAVA_CLIENT_ID", "UTF-8" ) +
                    "&response_type=code&scope=write&state=mystate&approval_prompt=force";
        } catch (UnsupportedEncodingException e) {
            this.cloud.state = Cloud.State.ERROR;
            e.printStackTrace();
        }
        return myUrl;
    }

    /**
     * Returns an empty list when no user is signed in. Rows are read in ascending start_time
     * order, which the upload task relies on when it records how far it got.
     */
    public List<Activity> getRunList() {
        List<Activity> activities = new ArrayList<Activity>();
        User user = Session.getInstance().user;
        Date lastSyncDate = getLastSyncDate();
        if (null != user) {
            SQLiteDatabase db = GoUpDB.getInstance(this.context).getWritableDatabase();
            String sql = "SELECT start_time, end_time, average_speed, distance, exercise_time, calories, step FROM run WHERE user_id = " + user.userID + " ORDER BY start_time";
            Cursor c = db.rawQuery(sql, null);
            while(c.moveToNext()) {

                String startTimeStr = c.getString(0);
                Date startTime = AndUtils.dateFromString(startTimeStr);
                // The comparison is strict, so a run starting exactly at the stored sync date is
                // treated as already uploaded.
                if (lastSyncDate != null && !startTime.after(lastSyncDate)) continue;

                String endTimeStr = c.getString(1);
                Date endTime = AndUtils.dateFromString(endTimeStr);

                // Distance is read as an integer, so any fractional metres stored in the column
                // are dropped.
                double distance = c.getInt(3);
                int distanceMeters = (int)distance;
                long exerciseTime = c.getLong(4);
                int no_of_steps = c.getInt(6);
                long avgSpeedStored = c.getLong(2);
                // Average speed is stored in tenths. For example, a stored value of 123 becomes
                // 12.3.
                float avgSpeed = avgSpeedStored * 1.0f / 10;


                Activity activity = new Activity();
                LastTimeUtils lastTimeUtils = new LastTimeUtils();
                Date currDate = lastTimeUtils.getCurrTime();

                String activityName = AndUtils.stringFromDate(startTime, Session.getInstance().appTimeZone, "MM/dd/yyyy");
                activity.setName(activityName + " " + context.getString(R.string.app_name));
                activity.setType("Run");

                /* Start date must be in UTC */
                String gmtTimeToString = AndUtils.stringFromDate(startTime, TimeZone.getTimeZone("GMT"), "yyyy-MM-dd'T'HH:mm:ss'Z'");
                activity.setStart_date(gmtTimeToString);
                // The local start time is formatted in the app time zone but still carries a
                // literal Z suffix, so only the text of the time shifts.
                activity.setStart_date_local(AndUtils.stringFromDate(startTime, Session.getInstance().appTimeZone, "yyyy-MM-dd'T'HH:mm:ss'Z'"));

                int elapoedTime = (int)exerciseTime;
                activity.setElapsed_time(elapoedTime);
                activity.setDistance((float)distance);
                // Calories are stored as text, and a value that is not a whole number makes
                // Integer.parseInt throw out of this method.
                int calories = Integer.parseInt(c.getString(5));
                activity.setCalories(calories);
                activity.setAverage_speed(avgSpeed);
                activities.add(activity);

            }
            c.close();
        }
        return activities;
    }

    /**
     * The second element of tokens is used as the access token. The activity is posted on the
     * calling thread, so this must not be called from the UI thread.
     */
    public void upload(Activity activity, OAuthInit stravaAuthService, String[] tokens) {
        JStravaV3 strava = new JStravaV3(tokens[1]);
        strava.createActivity(activity.getName(), activity.getType(), activity.getStart_date_local(), activity.getElapsed_time(), "wwwwwwssssssss", activity.getDistance(), activity.getCalories(), activity.getAverage_speed());

    }

    /**
     * Does nothing when no user is signed in. It marks ERROR when the user has no stored token,
     * and otherwise hands the user and token to the background task.
     */
    public void upload() {
        assert cloud != null;
        User user = Session.getInstance().user;
        if(user!=null) {
            String accessToken = cloud.getAccessToken(user);
            if(accessToken != null) {
                new StravaAsyncTask().execute(user, accessToken);
            } else {
                this.cloud.state = Cloud.State.ERROR;
            }
        }
    }

    /**
     * The trailing 0 passed to the Cloud store is the same key that setLastSyncDate and the upload
     * task use, so all three read and write one value.
     */
    public Date getLastSyncDate() {
        User user = Session.getInstance().user;
        Date date = null;
        if(user!=null && cloud != null) {
            date = cloud.getLastSyncDate(user, 0);
        }
        return date;
    }

    public void setLastSyncDate(Date date) {
        User user = Session.getInstance().user;
        if(user!=null && cloud != null) {
            cloud.setLastSyncDate(date, user, 0);
        }
    }

    /**
     * Reports UNINITIALIZED until setUp has created the Cloud store.
     */
    public Cloud.State getState() {
        Cloud.State state = Cloud.State.UNINITIALIZED;
        if(cloud != null)
            state = cloud.state;
        return state;
    }

    public void setAccessToken(String accessToken) {
        User user = Session.getInstance().user;
        if(user!=null && cloud != null) {
            cloud.setAccessToken(accessToken, user);
        }
    }

    public String getAccessToken() {
        String accessToken = null;
        User user = Session.getInstance().user;
        if(user!=null && cloud != null) {
            accessToken = cloud.getAccessToken(user);
        }
        return accessToken;
    }

    public boolean hasAccessToken() {
        boolean hasAccessToken = false;
        String accessToken = getAccessToken();
        DLog.e(TAG, "hasAccessToken:"+(accessToken != null));
        if(accessToken != null) {
            hasAccessToken = true;
        }
        return hasAccessToken;
    }

    /**
     * The token exchange happens off the UI thread. The result reaches the listener in
     * onPostExecute, and the caller still has to persist it with setAccessToken.
     */
    public void retrieveAccessToken(String code) {
        new GetStravaAccessToken().execute(code);
    }

    private class GetStravaAccessToken extends AsyncTask<Object, Void, String> {

        @Override
        protected String doInBackground(Object... strings) {
            String code = (String)strings[0];
            OAuthInit authorize = new OAuthInit("YOUR_STRAVA_CLIENT_ID", "YOUR_STRAVA_CLIENT_SECRET", REDIRECT_URL);
            String accessToken = authorize.getAccessToken(code, ServerUrls.strava() + "/oauth/token");
            DLog.e(TAG, "accessToken" +(accessToken != null));
            return accessToken;
        }

        @Override
        protected void onPostExecute(String token) {
            if (listener != null) {
                listener.onAccessTokenRetrieved(token);
            }
        }
    }

    /**
     * State goes UPLOADING, then ERROR if a call throws, then IDLE in onPostExecute. So ERROR from
     * a failed upload is not what getState reports once the task has finished.
     */
    class StravaAsyncTask extends AsyncTask<Object, Void, Pair<User, Boolean>> {
        /**
         * This holds the start time of the newest run that Strava accepted, so a partial upload
         * can still advance the sync date.
         */
        private Date lastAccepted;
        @Override
        protected void onPreExecute() { cloud.state = Cloud.State.UPLOADING; }
        @Override
        protected Pair<User, Boolean> doInBackground(Object... params) {
            boolean success = false;
            User user = (User) params[0];
            String accessToken = (String) params[1];
            try {
                DLog.e(TAG, "StravaAsyncTask(A)");
                if(user!=null && accessToken != null) {
                    DLog.e(TAG, "StravaAsyncTask(B)");
                    JStravaV3 strava = new JStravaV3(accessToken);
                    List<Activity> activities = getRunList();
                    // Runs are posted in start order, and the first exception stops the loop. For
                    // example, if runs at 09:00, 10:00 and 11:00 fail on the third, lastAccepted
                    // stays at 10:00.
                    for(Activity activity : activities) {
                        DLog.e(TAG, "StravaAsyncTask(C)");
                        strava.createActivity(activity.getName(), activity.getType(), activity.getStart_date_local(), activity.getElapsed_time(), context.getString(R.string.app_name), activity.getDistance(), activity.getCalories(), activity.getAverage_speed());
                        // This parses back the GMT start string that getRunList wrote, so it
                        // matches the dates that getRunList compares against.
                        lastAccepted = AndUtils.dateFromString(activity.getStart_date(), TimeZone.getTimeZone("GMT"), "yyyy-MM-dd'T'HH:mm:ss'Z'");
                    }
                    success = true;
                }
            } catch (Exception ex) {
                cloud.state = Cloud.State.ERROR;
            }
            return new Pair<User, Boolean>(user, success);
        }
        @Override
        protected void onPostExecute(Pair<User, Boolean> result) {
            // On full success the sync date becomes now, even if there was nothing to upload. A
            // later run whose start time is before now would then be skipped.
            if (result.first != null && result.second) {
                cloud.setLastSyncDate(new Date(), result.first, 0);
            } else if (result.first != null && lastAccepted != null) {
                cloud.setLastSyncDate(lastAccepted, result.first, 0);
            }
            cloud.state = Cloud.State.IDLE;
            // The listener learns only whether the whole batch succeeded, not how many runs were
            // sent.
            if (listener != null) listener.onUploaded(result.second);
        }
    }
}
