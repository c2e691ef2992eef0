/*
 * Links each third-party service from the share screen through an OAuth page and checks that a
 * stored run is uploaded to it. Before each test, the three service hosts and the app are started,
 * a 30-minute run that began 26 hours earlier is stored, and menu item 11 is opened. link plays
 * the browser round trip: it loads the authorize page from the OAuthServer host, follows the allow
 * or deny link through the WebViewClient, and hands the page's result back to the tab activity.
 * Uploads are confirmed by the services' recorded lists, the completion alert and the last-upload
 * label.
 */
package com.cynerix.goup.thirdpartycloud;

import static com.cynerix.goup.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.cynerix.goup.R;
import com.cynerix.goup.activity.TabActivity;
import com.cynerix.goup.activity.WebViewFinishedActivity;
import com.cynerix.goup.hosts.OAuthServer;
import com.cynerix.goup.hosts.RunKeeperServer;
import com.cynerix.goup.hosts.StravaServer;
import com.cynerix.goup.hosts.UnderArmourServer;
import com.cynerix.goup.manager.RunManager;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.TestApp;
import com.cynerix.goup.util.AndUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ShareFragmentTest {

	private TabActivity tab;
	private Date runStart;

	@Before
	public void openShareWithARun() throws Exception {
		StravaServer.start();
		RunKeeperServer.start();
		UnderArmourServer.start();
		tab = TestApp.start();
		// The start is rounded down to a whole second and set 26 hours back, so it lies on an
		// earlier calendar day than now.
		runStart = new Date(System.currentTimeMillis() / 1000 * 1000 - 26 * 3600 * 1000L);
		RunManager.getInstance().addRunEntry(runStart, new Date(runStart.getTime() + 1800 * 1000L), 1, 1800, 0, 4000, 5000, 300,
				100, 120, 0, 0, 0, Session.getInstance().user.userID);
		TestApp.menu(tab, 11);
	}

	// taps the service's button; on the authorize page that opens the user taps "allow" or "deny", and comes back
	private void link(int button, String choice) throws Exception {
		tab.findViewById(button).performClick();
		// The button starts the web page for a result; its intent is replayed in a
		// WebViewFinishedActivity built here.
		Intent web = shadowOf(tab).getNextStartedActivityForResult().intent;
		ActivityController<WebViewFinishedActivity> page = Robolectric.buildActivity(WebViewFinishedActivity.class, web).setup();
		WebView webView = (WebView) page.get().findViewById(R.id.webView);
		String html = OAuthServer.open(shadowOf(webView).getLastLoadedUrl());
		// Passing the chosen link to shouldOverrideUrlLoading plays the redirect that follows the
		// user's choice, and the page must finish on it.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, OAuthServer.link(html, choice));
		assertTrue(page.get().isFinishing());
		// receiveResult delivers the page's result code and intent to the tab activity, as a
		// return from the page would.
		shadowOf(tab).receiveResult(web, shadowOf(page.get()).getResultCode(), shadowOf(page.get()).getResultIntent());
	}

	private void assertUploaded(int dateTextView) {
		assertEquals(tab.getString(R.string.t1_upload_complete), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		// One second of main-looper work runs before the label is read.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// The label shows today's date in the default locale's medium format.
		assertEquals("LAST UPLOAD " + DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date()),
				((TextView) tab.findViewById(dateTextView)).getText().toString());
	}

	@Test
	public void eachServiceIsLinkedThenGetsTheRun() throws Exception {
		final int strava = StravaServer.activities.size();
		TimeZone zone = Session.getInstance().appTimeZone;
		// The app zone is switched to GMT+08:00 only for the Strava upload and restored in
		// finally, so start_date_local can be checked against a known offset and the other steps
		// keep the original zone.
		Session.getInstance().appTimeZone = TimeZone.getTimeZone("GMT+08:00");
		try {
			link(R.id.stravaButton, "allow");
			waitFor(() -> StravaManager.getInstance().getLastSyncDate() != null);
		} finally {
			Session.getInstance().appTimeZone = zone;
		}
		// strava holds the list's size from before linking, so it indexes the newly uploaded
		// activity.
		assertEquals("1800", StravaServer.activities.get(strava).get("elapsed_time"));
		// Strava takes the local start time
		assertEquals(AndUtils.stringFromDate(runStart, TimeZone.getTimeZone("GMT+08:00"), "yyyy-MM-dd'T'HH:mm:ss'Z'"),
				StravaServer.activities.get(strava).get("start_date_local"));
		assertUploaded(R.id.stravaDateTextView);

		final int runKeeper = RunKeeperServer.fitnessActivities.size();
		link(R.id.runKeeperButton, "allow");
		// Each later service follows the same pattern: note the count, link, wait for the
		// manager's sync date, then expect one more entry.
		waitFor(() -> RunKeeperManager.getInstance().getLastSyncDate() != null);
		assertEquals(runKeeper + 1, RunKeeperServer.fitnessActivities.size());
		assertEquals(1800.0, RunKeeperServer.fitnessActivities.get(runKeeper).getDouble("duration"), 0);
		assertUploaded(R.id.runKeeperDateTextView);

		final int underArmour = UnderArmourServer.workouts.size();
		link(R.id.underArmourButton, "allow");
		waitFor(() -> UnderArmourManager.getInstance().getLastSyncDate(0) != null);
		assertEquals(underArmour + 1, UnderArmourServer.workouts.size());
		// The run's distance of 5000 is sent as the aggregate distance_total.
		assertEquals(5000, UnderArmourServer.workouts.get(underArmour).getJSONObject("aggregates").getInt("distance_total"));
		assertUploaded(R.id.underArmourDateTextView);
	}

	@Test
	public void aRefusedAuthorizationShowsTheError() throws Exception {
		// link asserts that the page finishes even after deny, so the result still returns to the
		// tab and the failure alert appears.
		link(R.id.runKeeperButton, "deny");
		AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(tab.getString(R.string.upload_failure), shadowOf(alert).getMessage().toString());
		assertEquals(null, RunKeeperManager.getInstance().getLastSyncDate());
	}
}
