/*
 * Drives the RunKeeper link and upload. The code from the OAuth redirect is exchanged for a token
 * in a background task, the listener gets the token, and the caller stores it with setAccessToken.
 * upload then reads the token through Cloud, fetches the user resource and posts each run started
 * after the last sync date as a fitness activity, one request per run. setUp must give the
 * singleton a context first; before that there is no Cloud, getState reports UNINITIALIZED and the
 * token and date methods do nothing or return null.
 */
package com.cynerix.goup.thirdpartycloud;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Pair;

import com.example.strave.OAuthInit;
import com.isobar.isohealth.models.NewFitnessActivity;
import com.cynerix.goup.R;
import com.cynerix.goup.db.GoUpDB;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.model.User;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;
import com.cynerix.goup.util.JsonUtils;
import com.cynerix.goup.util.ServerUrls;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/* Links a RunKeeper (Health Graph) account by OAuth and uploads the stored runs as fitness activities. */
public class RunKeeperManager {

    public final static String REDIRECT_URL = "http://www.callback-site.example";
    public final static String TAG = "RunKeeperManager";

    private Context context;

    private static RunKeeperManager instance = null;
    private Cloud cloud;
    private RunKeeperManagerListener listener;

    public static synchronized RunKeeperManager getInstance() {
        if(instance == null)
        {
            instance = new RunKeeperManager();
        }
        return instance;
    }

    public void setUp(Context context) {
        // Only the first context is kept, so later calls neither replace the Cloud nor reset its
        // state.
        if(this.context == null) {
            this.context = context;
            this.cloud = new Cloud(Cloud.Type.RunKeeper, context);
        }
    }

    public void setListener(RunKeeperManagerListener listener) {
        this.listener = listener;
    }

    public static String getAuthorizeUrl() {
        String myUrl = "";
        try {
            // The client id and redirect URL are URL-encoded into the query, and an encoding
            // failure leaves the empty string as the result.
            myUrl = ServerUrls.runKeeper() + "/apps/authorize?client_id=" + URLEncoder.encode("YOUR_RUNKEEPER_CLIENT_ID", "UTF-8") +
                    "&response_type=code&redirect_uri=" + URLEncoder.encode(REDIRECT_URL, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return myUrl;
    }

    // The runs started after the last upload
    public List<NewFitnessActivity> getRunList() {
        List<NewFitnessActivity> activities = new ArrayList<NewFitnessActivity>();
        User user = Session.getInstance().user;
        Date lastSyncDate = getLastSyncDate();
        if (null != user) {
            /* RunKeeper takes the local start time, in English */
            SimpleDateFormat startFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss", Locale.US);
            // Formatting in the app time zone sends the start in the user's local clock; the
            // upload task later parses this same text back with the same pattern and zone.
            startFormat.setTimeZone(Session.getInstance().appTimeZone);
            SQLiteDatabase db = GoUpDB.getInstance(this.context).getWritableDatabase();
            String sql = "SELECT start_time, exercise_time, calories FROM run WHERE user_id = " + user.userID + " ORDER BY start_time";
            Cursor c = db.rawQuery(sql, null);
            while(c.moveToNext()) {
                Date startTime = AndUtils.dateFromString(c.getString(0));
                // Only runs strictly after the last sync date are listed, so a run starting
                // exactly at that date is skipped; with no date yet every run of the user is
                // listed, in start-time order.
                if (lastSyncDate != null && !startTime.after(lastSyncDate)) continue;

                NewFitnessActivity activity = new NewFitnessActivity();
                activity.setType("Running");
                activity.setStart_time(startFormat.format(startTime));
                // exercise_time becomes the duration and calories the total calories, both widened
                // to double for the model's setters.
                activity.setDuration((double) c.getLong(1));
                activity.setTotal_calories((double) c.getInt(2));
                // Every activity gets the app name as its notes.
                activity.setNotes(context.getString(R.string.app_name));
                activities.add(activity);
            }
            c.close();
        }
        return activities;
    }

    public void upload() {
        assert cloud != null;
        User user = Session.getInstance().user;
        if(user!=null) {
            String accessToken = cloud.getAccessToken(user);
            if(accessToken != null) {
                // The user and token are handed to the task, so it uploads for the user who was
                // current at this call.
                new RunKeeperAsyncTask().execute(user, accessToken);
            } else {
                // Without a linked token no request is made and the listener is not told; only the
                // state changes to ERROR.
                this.cloud.state = Cloud.State.ERROR;
            }
        }
    }

    public Date getLastSyncDate() {
        User user = Session.getInstance().user;
        Date date = null;
        if(user!=null && cloud != null) {
            // Sync type 0 is the type the upload task writes.
            date = cloud.getLastSyncDate(user, 0);
        }
        return date;
    }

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

    public boolean hasAccessToken() {
        boolean hasAccessToken = false;
        User user = Session.getInstance().user;
        if(user!=null && cloud != null) {
            hasAccessToken = cloud.getAccessToken(user) != null;
        }
        DLog.e(TAG, "hasAccessToken:" + hasAccessToken);
        return hasAccessToken;
    }

    public void retrieveAccessToken(String code) {
        // The exchanged token is not stored here. onPostExecute hands it, possibly null, to the
        // listener, which has to call setAccessToken to link the account.
        new GetRunKeeperAccessToken().execute(code);
    }

    private class GetRunKeeperAccessToken extends AsyncTask<Object, Void, String> {

        @Override
        protected String doInBackground(Object... strings) {
            String code = (String)strings[0];
            OAuthInit authorize = new OAuthInit("YOUR_RUNKEEPER_CLIENT_ID", "YOUR_RUNKEEPER_CLIENT_SECRET", REDIRECT_URL);
            // The code is exchanged at the token endpoint inside doInBackground, off the main
            // thread, since it is a network call.
            String accessToken = authorize.getAccessToken(code, ServerUrls.runKeeper() + "/apps/token");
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

    class RunKeeperAsyncTask extends AsyncTask<Object, Void, Pair<User, Boolean>> {
        /**
         * Start time of the last run the server accepted in this upload; it stays null if none was
         * accepted.
         */
        private Date lastAcceptedStart;
        /**
         * onPreExecute runs on the main thread before doInBackground, so getState reports
         * UPLOADING while the requests are in flight.
         */
        @Override
        protected void onPreExecute() { cloud.state = Cloud.State.UPLOADING; }
        @Override
        protected Pair<User, Boolean> doInBackground(Object... params) {
            boolean success = false;
            User user = (User) params[0];
            String accessToken = (String) params[1];
            try {
                // The user resource names the path the fitness activities are posted to
                HttpURLConnection conn = (HttpURLConnection) new URL(ServerUrls.runKeeperApi() + "/user").openConnection();
                conn.setRequestProperty("Authorization", "Bearer " + accessToken);
                conn.setRequestProperty("Accept", "application/vnd.com.runkeeper.User+json");
                // The response is parsed into the model. A null fitness_activities path makes the
                // upload fail before any run is posted.
                com.isobar.isohealth.models.User runKeeperUser = (com.isobar.isohealth.models.User) new JsonUtils().jsonToObject(conn.getInputStream(), new com.isobar.isohealth.models.User());
                conn.disconnect();
                // With the path present and no new runs, success stays true and the sync date
                // later moves to now.
                success = runKeeperUser.getFitness_activities() != null;
                // getRunList runs here on the background thread and reads the database directly.
                for (NewFitnessActivity activity : getRunList()) {
                    // Runs are posted in start order, and the loop stops after the first one not
                    // answered with 201 Created; later runs wait for the next upload.
                    if (!success) break;
                    conn = (HttpURLConnection) new URL(ServerUrls.runKeeperApi() + runKeeperUser.getFitness_activities()).openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Authorization", "Bearer " + accessToken);
                    conn.setRequestProperty("Content-Type", "application/vnd.com.runkeeper.NewFitnessActivity+json");
                    new JsonUtils().objectToJson(conn.getOutputStream(), activity);
                    success = conn.getResponseCode() == HttpURLConnection.HTTP_CREATED;
                    conn.disconnect();
                    if (success) {
                        // The accepted run's start is recovered by parsing its formatted
                        // start_time back in the app time zone.
                        lastAcceptedStart = AndUtils.dateFromString(activity.getStart_time(), Session.getInstance().appTimeZone, "EEE, d MMM yyyy HH:mm:ss");
                    }
                }
            } catch (Exception ex) {
                // Any exception, such as a network or parsing error, turns the result into a
                // failure, but lastAcceptedStart still remembers the runs already accepted.
                DLog.e(TAG, "upload failed: " + ex);
                success = false;
            }
            return new Pair<User, Boolean>(user, success);
        }
        @Override
        protected void onPostExecute(Pair<User, Boolean> result) {
            // Full success stores now as the last sync date, while a partial upload stores the
            // start of the last accepted run. With runs at 09:00, 10:00 and 11:00 and 10:00
            // rejected, 09:00 is stored and the 10:00 and 11:00 runs are sent next time.
            if (result.first != null && result.second) {
                cloud.setLastSyncDate(new Date(), result.first, 0);
            } else if (result.first != null && lastAcceptedStart != null) {
                cloud.setLastSyncDate(lastAcceptedStart, result.first, 0);
            }
            // The state is set before the listener is called, and the listener hears only success
            // or failure.
            cloud.state = result.second ? Cloud.State.IDLE : Cloud.State.ERROR;
            if (listener != null) listener.onUploaded(result.second);
        }
    }
}
