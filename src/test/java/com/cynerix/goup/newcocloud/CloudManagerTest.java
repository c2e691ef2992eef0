/*
 * Checks that one uploadInfo call sends the user's stored data to the SyncServer host and moves
 * the Newco last-sync dates to today. It stores activity on two days, one night of sleep and one
 * run with a GPS track, and counts the uploads of each kind beforehand. It then waits until the
 * cloud's type-2 sync date reaches the moment of the call and compares the counts and the payload
 * fields.
 */
package com.cynerix.goup.newcocloud;

import static com.cynerix.goup.TestApp.waitFor;
import static org.junit.Assert.assertEquals;

import com.cynerix.goup.hosts.SyncServer;
import com.cynerix.goup.manager.ActivityManager;
import com.cynerix.goup.manager.RunManager;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.manager.SleepManager;
import com.cynerix.goup.model.User;
import com.cynerix.goup.TestApp;
import com.cynerix.goup.thirdpartycloud.Cloud;
import com.cynerix.goup.util.AndUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class CloudManagerTest {

	/**
	 * Upload kinds in the order used by the before and uploaded arrays: index 3 is activities, 4
	 * sleeps, 5 workouts.
	 */
	private static final String[] KINDS = { "users", "profiles", "settings", "activities", "sleeps", "workouts" };

	@Test
	public void uploadsEveryDayFromTheLastSyncAndAdvancesIt() throws Exception {
		SyncServer.start();
		TestApp.start();
		final User user = Session.getInstance().user;
		TimeZone zone = Session.getInstance().appTimeZone;
		// Days are normalized to midnight in the app zone, so the stored dates and the start_time
		// strings compared below agree.
		Date today = AndUtils.getNormalizedDate(new Date(), zone);
		Date yesterday = AndUtils.getDateOffsetDay(today, -1, zone);
		Date twoDaysAgo = AndUtils.getDateOffsetDay(today, -2, zone);
		// what a sync of the watch stored: two days of activity, a night's sleep and a run, nothing on the other days
		ActivityManager.getInstance().addActivityEntry(twoDaysAgo, 8000, 6000, 300, 3600, 0, user.userID);
		// Yesterday gets no activity entry, so the activities count is expected to rise by two,
		// not three.
		ActivityManager.getInstance().addActivityEntry(today, 2000, 1500, 80, 900, 0, user.userID);
		SimpleDateFormat minutes = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		minutes.setTimeZone(zone);
		// Bed is 60 minutes before yesterday's midnight and rise 420 minutes after it, an 8-hour
		// night written to the minute in the app zone.
		Date bed = AndUtils.getDateOffsetMinute(yesterday, -60, zone), rise = AndUtils.getDateOffsetMinute(yesterday, 420, zone);
		SleepManager.getInstance().parseJson("{\"SleepData\":[{\"T_SleepStartTime\":\"" + minutes.format(bed)
				+ "\",\"T_SleepEndTime\":\"" + minutes.format(rise) + "\",\"T_SleepTotalTime\":\"8:00\",\"T_SleepDeepTime\":\"5:00\","
				+ "\"T_SleepLightTime\":\"2:00\",\"T_SleepWakeUpTime\":\"1:00\",\"T_SleepTarget\":\"8:00\",\"T_SleepMinute\":1,"
				+ "\"T_SleepType\":\"0|0|1|2\"}]}", user);
		// The run starts at 18:15 yesterday and lasts 30 minutes; its track holds two
		// latitude/longitude pairs.
		Date run = AndUtils.getDateOffsetMinute(yesterday, 18 * 60 + 15, zone);
		int runID = RunManager.getInstance().addRunEntry(run, AndUtils.getDateOffsetMinute(run, 30, zone), 1, 1800, 0, 4000,
				5000, 300, 100, 120, 0, 0, 0, user.userID);
		RunManager.getInstance().addTrackData(runID, 5, "100,110", "0,0", "22.28,114.15,22.29,114.16", "");
		int webId = Session.getInstance().webId;
		// The server's lists may already hold entries for this webId, so counts are taken first
		// and only the increase is asserted.
		int[] before = new int[KINDS.length];
		for (int i = 0; i < KINDS.length; i++) {
			before[i] = SyncServer.uploads(webId, KINDS[i]).size();
		}

		CloudManager.getInstance().uploadInfo();
		final Cloud cloud = new Cloud(Cloud.Type.Newco, RuntimeEnvironment.getApplication());
		final Date now = new Date();
		// The upload runs in the background; polling until the type-2 sync date is no earlier than
		// now is how the test knows it has finished.
		waitFor(() -> cloud.getLastSyncDate(user, 2) != null && !cloud.getLastSyncDate(user, 2).before(now));

		SimpleDateFormat seconds = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Expected increase per kind: one each, except two activity days.
		int[] uploaded = { 1, 1, 1, 2, 1, 1 };
		for (int i = 0; i < KINDS.length; i++) {
			assertEquals(KINDS[i], before[i] + uploaded[i], SyncServer.uploads(webId, KINDS[i]).size());
		}
		List<JSONObject> activities = SyncServer.uploads(webId, "activities");
		assertEquals(seconds.format(twoDaysAgo), activities.get(before[3]).getString("start_time"));
		assertEquals(8000, activities.get(before[3]).getInt("steps"));
		assertEquals(seconds.format(today), activities.get(before[3] + 1).getString("start_time"));
		assertEquals(seconds.format(rise), SyncServer.uploads(webId, "sleeps").get(before[4]).getString("end_time"));
		JSONObject workout = SyncServer.uploads(webId, "workouts").get(before[5]);
		assertEquals(seconds.format(run), workout.getString("start_time"));
		// The flat coordinate string goes out as a list of pairs, each latitude then longitude.
		assertEquals("[[22.28,114.15],[22.29,114.16]]", workout.getJSONObject("track").getString("coordinates"));
		// The type 0 and 1 sync dates are compared only to the day and must both land on today.
		for (int type = 0; type < 2; type++) {
			assertEquals(AndUtils.getNormalizedDate(now, zone), AndUtils.getNormalizedDate(cloud.getLastSyncDate(user, type), zone));
		}
	}
}
