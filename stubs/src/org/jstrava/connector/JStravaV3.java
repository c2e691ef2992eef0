/* Stand-in for JStrava's connector (org.jstrava:jstrava, not on Maven Central; the app used a copy whose createActivity also
 * takes calories and average speed): creates an activity by POST <ServerUrls.strava()>/api/v3/activities with the Bearer token. */
package org.jstrava.connector;

import com.cynerix.goup.util.ServerUrls;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.jstrava.entities.activity.Activity;

public class JStravaV3 {
	private String accessToken;

	public JStravaV3(String accessToken) {
		this.accessToken = accessToken;
	}

	// Returns the activity the server created; throws when the server does not create it
	public Activity createActivity(String name, String type, String startDateLocal, int elapsedTime, String description,
			float distance, float calories, float averageSpeed) {
		try {
			String body = "name=" + URLEncoder.encode(name, "UTF-8") + "&type=" + URLEncoder.encode(type, "UTF-8")
					+ "&start_date_local=" + URLEncoder.encode(startDateLocal, "UTF-8") + "&elapsed_time=" + elapsedTime
					+ "&description=" + URLEncoder.encode(description, "UTF-8") + "&distance=" + distance
					+ "&calories=" + calories + "&average_speed=" + averageSpeed;
			HttpURLConnection conn = (HttpURLConnection) new URL(ServerUrls.strava() + "/api/v3/activities").openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Authorization", "Bearer " + accessToken);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_CREATED) {
				throw new RuntimeException("createActivity: HTTP " + code);
			}
			InputStream in = conn.getInputStream();
			Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
			JSONObject json = new JSONObject(scanner.hasNext() ? scanner.next() : "{}");
			in.close();
			conn.disconnect();

			// Only six fields are copied from the reply, so the id and all other Activity fields
			// stay unset; JStrava maps the whole JSON reply onto Activity with Gson.
			Activity activity = new Activity();
			activity.setName(json.optString("name", null));
			activity.setType(json.optString("type", null));
			activity.setStart_date(json.optString("start_date", null));
			activity.setStart_date_local(json.optString("start_date_local", null));
			activity.setElapsed_time(json.optInt("elapsed_time"));
			activity.setDistance((float) json.optDouble("distance", 0));
			return activity;
		} catch (IOException e) {
			throw new RuntimeException(e);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}
}
