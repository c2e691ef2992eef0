/*
 * Links an Under Armour account and uploads runs in the same steps as RunKeeperManager: authorize
 * URL, background code exchange whose token goes to the listener, setAccessToken, then upload.
 * Each run started after the last sync date becomes a JSON workout posted to the workout endpoint,
 * and posting stops at the first rejection. The inner Ua answers isAuthenticated from the stored
 * token. setUp must run before anything that reaches Cloud.
 */
package com.cynerix.goup.thirdpartycloud;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Pair;

import com.example.strave.OAuthInit;
import com.cynerix.goup.R;
import com.cynerix.goup.db.GoUpDB;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.model.User;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;
import com.cynerix.goup.util.ServerUrls;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.codehaus.jettison.json.JSONObject;

/* Links an Under Armour (MapMyFitness) account by OAuth and uploads the stored runs as workouts. */
public class UnderArmourManager {

    public final static String REDIRECT_URL = "uasdk://mmf.oauth/authorization_callback/";
    public final static String TAG = "UnderArmourManager";
    /**
     * Used as the OAuth client id and also as the Api-Key header of every workout request.
     */
    private final static String CLIENT_ID = "YOUR_UA_CLIENT_ID";

    private Context context;

    private static UnderArmourManager instance = null;
    private Cloud cloud;
    private UnderArmourManagerListener listener;

    /* Stands in for the UA SDK's Ua object (not on Maven Central): the account is linked once a token is stored. */
    public class Ua {
        public boolean isAuthenticated() {
            // Reads the database on each call, so it reflects setAccessToken at once; it is false
            // before setUp or with no session user.
            return getAccessToken() != null;
        }
    }

    public Ua ua;

    public static synchronized UnderArmourManager getInstance() {
        if(instance == null)
        {
            instance = new UnderArmourManager();
        }
        return instance;
    }

    public void setUp(Context context) {
        if(this.context == null) {
            this.context = context;
            this.cloud = new Cloud(Cloud.Type.UnderArmour, context);
        }
    }

    public void initializeUa() {
        // The Ua is created only once, and later calls keep the same object.
        if (ua == null) {
            ua = new Ua();
        }
    }

    public void setListener(UnderArmourManagerListener listener) {
        this.listener = listener;
    }

    public String getAuthorizeUrl() {
        String myUrl = "";
        try {
            myUrl = ServerUrls.underArmour() + "/oauth2/uacf/authorize/?client_id=" + URLEncoder.encode(CLIENT_ID, "UTF-8") +
                    "&response_type=code&redirect_uri=" + URLEncoder.encode(REDIRECT_URL, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // An encoding failure marks the cloud as ERROR and returns an empty URL.
            this.cloud.state = Cloud.State.ERROR;
            e.printStackTrace();
        }
        return myUrl;
    }

    // The runs started after the last upload, as UA workouts
    public List<JSONObject> getRunList() throws Exception {
        // JSONObject.put can throw, which is why the method declares Exception; the upload task
        // treats that as a failed upload.
        List<JSONObject> workouts = new ArrayList<JSONObject>();
        User user = Session.getInstance().user;
        Date lastSyncDate = getLastSyncDate(0);
        if (null != user) {
            SQLiteDatabase db = GoUpDB.getInstance(this.context).getWritableDatabase();
            String sql = "SELECT start_time, end_time, distance, exercise_time, calories FROM run WHERE user_id = " + user.userID + " ORDER BY start_time";
            Cursor c = db.rawQuery(sql, null);
            while(c.moveToNext()) {
                Date startTime = AndUtils.dateFromString(c.getString(0));
                // Only runs strictly after the last sync date are listed; with no date yet every
                // run of the user is listed, in start-time order.
                if (lastSyncDate != null && !startTime.after(lastSyncDate)) continue;
                Date endTime = AndUtils.dateFromString(c.getString(1));

                JSONObject aggregates = new JSONObject();
                // Distance and active time are sent as stored, with no unit conversion here.
                aggregates.put("distance_total", c.getInt(2));
                aggregates.put("active_time_total", c.getLong(3));
                // Elapsed time is the span between start and end in seconds; a run from 10:00:00
                // to 10:45:30 gives 2730.
                aggregates.put("elapsed_time_total", (endTime.getTime() - startTime.getTime()) / 1000);
                // For example, 250 kcal give 250 * 4184 = 1,046,000.
                aggregates.put("metabolic_energy_total", c.getInt(4) * 4184); // kcal to joules

                JSONObject workout = new JSONObject();
                // The name is the start date in the app time zone, in MM/dd/yyyy form, followed by
                // the app name.
                workout.put("name", AndUtils.stringFromDate(startTime, Session.getInstance().appTimeZone, "MM/dd/yyyy") + " " + context.getString(R.string.app_name));
                workout.put("activity_type", "/v7.1/activity_type/16/"); // run
                // The start is sent in GMT with a literal Z, and start_locale_timezone carries the
                // app time zone's ID alongside it.
                workout.put("start_datetime", AndUtils.stringFromDate(startTime, TimeZone.getTimeZone("GMT"), "yyyy-MM-dd'T'HH:mm:ss'Z'"));
                workout.put("start_locale_timezone", Session.getInstance().appTimeZone.getID());
                workout.put("aggregates", aggregates);
                workouts.add(workout);
            }
            c.close();
        }
        return workouts;
    }

    public void upload() {
        assert cloud != null;
        User user = Session.getInstance().user;
        if(user!=null) {
            String accessToken = cloud.getAccessToken(user);
            if(accessToken != null) {
                new UnderArmourAsyncTask().execute(user, accessToken);
            } else {
                // With no stored token nothing is posted and the listener is not called; only the
                // state becomes ERROR.
                this.cloud.state = Cloud.State.ERROR;
            }
        }
    }

    // syncType: 0 = workouts
    public Date getLastSyncDate(int syncType) {
        User user = Session.getInstance().user;
        Date date = null;
        if(user!=null && cloud != null) {
            date = cloud.getLastSyncDate(user, syncType);
        }
        return date;
    }

    public Cloud.State getState() {
        // UNINITIALIZED is returned until setUp creates the Cloud.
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

    private String getAccessToken() {
        // Backs Ua.isAuthenticated. It returns null when no user is in session, setUp has not run
        // or no token is stored.
        String accessToken = null;
        User user = Session.getInstance().user;
        if(user!=null && cloud != null) {
            accessToken = cloud.getAccessToken(user);
        }
        return accessToken;
    }

    public void retrieveAccessToken(String code) {
        // The token is only handed to the listener, and storing it with setAccessToken is the
        // listener's job.
        new GetUnderArmourAccessToken().execute(code);
    }

    private class GetUnderArmourAccessToken extends AsyncTask<Object, Void, String> {

        @Override
        protected String doInBackground(Object... strings) {
            String code = (String)strings[0];
            OAuthInit authorize = new OAuthInit(CLIENT_ID, "YOUR_UA_CLIENT_SECRET", REDIRECT_URL);
            // Unlike the authorize page, which is on the underArmour host, the token exchange goes
            // to the API host.
            String accessToken = authorize.getAccessToken(code, ServerUrls.underArmourApi() + "/oauth2/uacf/access_token/");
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

    class UnderArmourAsyncTask extends AsyncTask<Object, Void, Pair<User, Boolean>> {
        /**
         * Start of the last workout the server accepted, parsed back from its GMT start_datetime;
         * null if none was accepted.
         */
        private Date lastAccepted;
        @Override
        protected void onPreExecute() { cloud.state = Cloud.State.UPLOADING; }
        @Override
        protected Pair<User, Boolean> doInBackground(Object... params) {
            // success starts as true, so an empty run list counts as success and moves the sync
            // date to now.
            boolean success = true;
            User user = (User) params[0];
            String accessToken = (String) params[1];
            try {
                // getRunList runs on this background thread, and if it throws, nothing is posted
                // and the result is a failure.
                for (JSONObject workout : getRunList()) {
                    HttpURLConnection conn = (HttpURLConnection) new URL(ServerUrls.underArmourApi() + "/workout/").openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Authorization", "Bearer " + accessToken);
                    conn.setRequestProperty("Api-Key", CLIENT_ID);
                    conn.setRequestProperty("Content-Type", "application/json");
                    OutputStream out = conn.getOutputStream();
                    // The workout JSON is written as UTF-8 bytes, and the stream is closed before
                    // the response code is read.
                    out.write(workout.toString().getBytes("UTF-8"));
                    out.close();
                    // Only 201 Created counts as accepted.
                    success = conn.getResponseCode() == HttpURLConnection.HTTP_CREATED;
                    conn.disconnect();
                    if (success) {
                        lastAccepted = AndUtils.dateFromString(workout.getString("start_datetime"), TimeZone.getTimeZone("GMT"), "yyyy-MM-dd'T'HH:mm:ss'Z'");
                    }
                    // The first rejection stops the loop, leaving the later runs for the next
                    // upload.
                    if (!success) break;
                }
            } catch (Exception ex) {
                DLog.e(TAG, "upload failed: " + ex);
                success = false;
            }
            return new Pair<User, Boolean>(user, success);
        }
        @Override
        protected void onPostExecute(Pair<User, Boolean> result) {
            // Full success stores now, and a partial upload stores the start of the last accepted
            // workout. With three runs and the second rejected, the first run's start is stored,
            // and the second and third are sent again next time.
            if (result.first != null && result.second) {
                cloud.setLastSyncDate(new Date(), result.first, 0);
            } else if (result.first != null && lastAccepted != null) {
                cloud.setLastSyncDate(lastAccepted, result.first, 0);
            }
            // The state goes to IDLE or ERROR before the listener hears the result.
            cloud.state = result.second ? Cloud.State.IDLE : Cloud.State.ERROR;
            if (listener != null) listener.onUploaded(result.second);
        }
    }
}
