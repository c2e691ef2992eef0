/*
 * Drives the workout tab of TabActivity against an installed Watch. Each test signs up, connects
 * the watch by pressing sync, then presses the screen's buttons and checks the text views, the
 * route drawn on the map and the saved run row. Watch.pump advances the watch's side of the
 * exchange by the given milliseconds, so every click that needs an answer from the watch is
 * followed by a pump before anything is asserted. The route is read by reflection from the map
 * fragment's GoogleMap. runFor mixes pumps with real sleeps because the workout samples on
 * wall-clock time.
 */
package com.cynerix.goup.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.widget.TextView;

import com.cynerix.goup.R;
import com.cynerix.goup.TestApp;
import com.cynerix.goup.activity.TabActivity;
import com.cynerix.goup.hosts.Watch;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.manager.SettingsManager;
import com.cynerix.goup.model.Settings;
import com.cynerix.goup.model.User;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The workout tab with the watch: start, live values, laps, the route, stop, recovery heart rate, save. */
@RunWith(RobolectricTestRunner.class)
public class WorkoutFragmentTest {

	private TabActivity tab;
	private Watch watch;

	// the workout tab, after a sync has connected the watch
	private void openWorkout(String model) throws Exception {
		// Sign-up comes before the launch so the launched activity has a user, and the watch is
		// installed before the launch so the sync press can find it.
		TestApp.signUp();
		watch = Watch.install(RuntimeEnvironment.getApplication(), model);
		tab = TestApp.launch();
		TestApp.idle();
		tab.findViewById(R.id.tabWorkoutButton).performClick();
		TestApp.idle();
		tab.findViewById(R.id.syncButton).performClick();
		// Six seconds of watch time give the sync exchange room to finish before a test touches
		// the workout buttons.
		watch.pump(6000);
	}

	private String text(int id) {
		return ((TextView) tab.findViewById(id)).getText().toString();
	}

	// the points of the route on the map stand-in
	private List<LatLng> route() throws Exception {
		// The GPS button brings up the map fragment, and the pump lets it draw its line before the
		// private polylines list is read.
		tab.findViewById(R.id.gpsButton).performClick();
		watch.pump(6000);
		GoogleMap map = ((WorkoutMapFragment) tab.getFragmentManager().findFragmentById(R.id.mapContentFragment)).getMap();
		Field polylines = GoogleMap.class.getDeclaredField("polylines");
		polylines.setAccessible(true);
		List<?> lines = (List<?>) polylines.get(map);
		// A single polyline means the whole route is drawn as one line, so its point list holds
		// every sampled position in order.
		assertEquals(1, lines.size());
		return ((Polyline) lines.get(0)).getOptions().getPoints();
	}

	// the workout samples a position every 2 s of real time; the phone's GPS reports every 5 s
	private void runFor(int seconds) throws Exception {
		// Each pass pumps 200 ms of watch time and sleeps 100 ms of real time, so runFor(3) makes
		// 30 passes: 6 s for the watch and about 3 s of wall clock, which covers at least one 2 s
		// position sample.
		for (int i = 0; i < seconds * 10; i++) {
			watch.pump(200);
			Thread.sleep(100);
		}
	}

	@Test
	public void aWorkoutOnTheBandIsTimedMappedAndSaved() throws Exception {
		openWorkout("M14-690D");
		LocationManager gps = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// The first, second and fourth values show up below as 800 steps, distance "1.10" and
		// speed "9.50", and the first two reach the saved run row unchanged.
		watch.setWorkout(800, 1100, 45, 9.5);
		watch.setHeartRate(150);
		// The same btn_start press starts the workout here and stops it again further down.
		tab.findViewById(R.id.btn_start).performClick();
		watch.pump(1000);
		assertTrue(watch.isExercising());
		// Two fixes 0.001 degrees of latitude apart, each followed by 3 s of running, so the
		// route's first and last points can be told apart.
		for (int i = 0; i < 2; i++) {
			Location here = new Location(LocationManager.GPS_PROVIDER);
			here.setLatitude(51.5 + i * 0.001);
			here.setLongitude(-0.12);
			here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			shadowOf(gps).simulateLocation(here);
			runFor(3);
		}
		// live values from the watch's packets; the 1 km auto lap (the default) has passed
		assertEquals("1.10", text(R.id.distanceTextView));
		assertEquals("800", text(R.id.stepsTextView));
		assertEquals("9.50", text(R.id.speedTextView));
		assertEquals("150", text(R.id.heartRateTextView));
		// 1100 m is one whole kilometre plus 100 m, so the lap counter has moved from lap 1 to lap
		// 2.
		assertEquals("Lap 2", text(R.id.lapTitle));
		List<LatLng> route = route();
		assertEquals(51.5, route.get(0).latitude, 1e-6);
		assertEquals(51.501, route.get(route.size() - 1).latitude, 1e-6);

		tab.findViewById(R.id.btn_start).performClick();
		watch.pump(1000);
		assertFalse(watch.isExercising());
		watch.setHeartRate(95);
		// The long pump after the stop covers the wait before the recovery heart rate is read, and
		// the 95 set just before the pump is the value that must appear.
		watch.pump(125000);
		assertEquals("95", text(R.id.recoveryHrTextView));

		// After the stop, btn_lap opens a confirmation dialog, and its positive button saves the
		// run.
		tab.findViewById(R.id.btn_lap).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The save lands in the database asynchronously, so the test polls until the run row has
		// its average heart rate before it compares columns.
		TestApp.waitFor(() -> !TestApp.row("select averager_hr from run").isEmpty());
		// The row holds distance 1100 m, 800 steps and the average of the steady 150 bpm fed
		// during the run.
		assertEquals("1100,800,150", TestApp.row("select distance, step, averager_hr from run"));
		watch.pump(6000);
		// The history tab shows the run just saved, with the same 1.10 distance.
		tab.findViewById(R.id.tabExerciseHistoryButton).performClick();
		watch.pump(1000);
		assertEquals("1.10", text(R.id.distanceTextView));
	}

	@Test
	public void theGpsWatchAsksForTheDeviceAndSendsTheRoute() throws Exception {
		// With this model, pressing start first asks where positions come from, and list item 0,
		// "GPS Device", picks the watch's own GPS.
		openWorkout("M15-176D");
		tab.findViewById(R.id.btn_start).performClick();
		AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("GPS Device", question.getListView().getItemAtPosition(0));
		shadowOf(question.getListView()).performItemClick(0);
		watch.pump(1000);
		assertTrue(watch.isExercising());
		// Two positions from the watch, 0.01 degrees of latitude apart, with 3 s of running after
		// each.
		watch.sendPosition(48.85, 2.35, 10);
		runFor(3);
		watch.sendPosition(48.86, 2.35, 10);
		runFor(3);
		List<LatLng> route = route();
		// The looser tolerance here, and the regex below that also accepts 48.849…, allow for
		// slight rounding of positions that come from the watch.
		assertEquals(48.85, route.get(0).latitude, 1e-4);
		assertEquals(48.86, route.get(route.size() - 1).latitude, 1e-4);

		// stopped and saved with the watch's own buttons
		watch.pressWorkout(Watch.STOP);
		// Stop and save are pressed on the watch itself, and the phone must pick up both without
		// any button on the screen.
		watch.pump(1000);
		watch.pressWorkout(Watch.SAVE);
		TestApp.waitFor(() -> !TestApp.row("select run_id from run").isEmpty());
		// The stored coordinates must contain a first latitude of 48.849… or 48.85… followed by
		// longitude 2.35.
		assertTrue(TestApp.row("select coordinates from track_data").matches(".*48\\.8(49|5)\\d*,2\\.35.*"));
	}

	@Test
	public void inMilesTheLivePaceIsPerMile() throws Exception {
		// The mile unit is saved before the launch, so the workout tab already reads it when the
		// workout starts.
		User user = TestApp.signUp();
		Settings settings = Session.getInstance().settings;
		settings.distanceUnit = Settings.DistanceUnit.MILE; // the user's distance unit
		SettingsManager.getInstance().save(settings, user);
		watch = Watch.install(RuntimeEnvironment.getApplication(), "M14-690D");
		tab = TestApp.launch();
		TestApp.idle();
		tab.findViewById(R.id.tabWorkoutButton).performClick();
		TestApp.idle();
		tab.findViewById(R.id.syncButton).performClick();
		watch.pump(6000);
		watch.setWorkout(800, 1100, 45, 9.5);
		tab.findViewById(R.id.btn_start).performClick();
		watch.pump(1000);
		runFor(3);
		// 9.5 km/h ÷ 1.609344 ≈ 5.903 mph, shown as 5.90; the pace is 60 ÷ 5.903 ≈ 10.164 minutes
		// per mile, shown with two decimals as 10.16.
		assertEquals("5.90", text(R.id.speedTextView)); // 9.5 km/h in mph
		assertEquals("10.16", text(R.id.paceTextView)); // min/mile
	}
}
