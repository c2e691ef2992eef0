/*
 * Fills a watch stub with runs (today, a week back, a month back) and a GPS track, signs up,
 * launches the tab screen and syncs until the track reaches the database. It then steps through
 * the runs tab's day, week and month views and the speed, pace and map views, reading values from
 * text views and from private fields of the chart fragment. Finally it switches the session to
 * miles and reloads the tab.
 */
package com.cynerix.goup.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.cynerix.goup.R;
import com.cynerix.goup.TestApp;
import com.cynerix.goup.activity.TabActivity;
import com.cynerix.goup.fragment.graph.DailyExerciseFragment;
import com.cynerix.goup.hosts.Watch;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.model.Settings;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The runs tab: the runs the watch recorded, by day, week and month; a run's route, speed, pace and heart rate. */
@RunWith(RobolectricTestRunner.class)
public class ExerciseHistoryFragmentTest {

	private TabActivity tab;
	private Watch watch;

	private String text(int id) {
		return ((TextView) tab.findViewById(id)).getText().toString();
	}

	private void click(int id) {
		tab.findViewById(id).performClick();
		// Each click advances the installed watch by 2000, so whatever the click sets off has run
		// before the next assertion.
		watch.pump(2000);
	}

	// a field of the chart fragment shown below the totals
	private Object graph(String field) throws Exception {
		// Reads a private field of whichever chart fragment currently sits in
		// graphContentFragment. The field name must match that class, or getDeclaredField throws.
		Fragment graph = tab.getSupportFragmentManager().findFragmentById(R.id.graphContentFragment);
		Field f = graph.getClass().getDeclaredField(field);
		f.setAccessible(true);
		return f.get(graph);
	}

	private static Date at(Calendar c, int field, int amount) {
		// Works on a clone, so the base calendar passed in stays unchanged for later offsets.
		Calendar d = (Calendar) c.clone();
		d.add(field, amount);
		return d.getTime();
	}

	@Test
	public void runsByDayWeekAndMonthWithTheirRouteSpeedPaceAndHeartRate() throws Exception {
		TestApp.signUp();
		watch = Watch.install(RuntimeEnvironment.getApplication(), "M15-176D");
		Calendar today = Calendar.getInstance();
		// Pinning today at 00:10 keeps both the 00:10 run and the 00:40 run on the same day,
		// whatever time the test runs.
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 10);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		watch.holdRun(today.getTime(), 1000, 1500, 80, 90, 90, 100, 100, 110);
		watch.holdTrack(today.getTime(), 60, new double[] {51.50, -0.12, 9, 120}, new double[] {51.51, -0.12, 10, 130},
				new double[] {51.52, -0.12, 11, 140});
		watch.holdRun(at(today, Calendar.MINUTE, 30), 2000, 3300, 150, 120, 120, 120, 120, 120, 120, 120, 120, 120, 120);
		Date weekAgo = at(today, Calendar.DAY_OF_MONTH, -7);
		Date monthAgo = at(today, Calendar.MONTH, -1);
		watch.holdRun(weekAgo, 7000, 7000, 300, 100, 100);
		watch.holdRun(monthAgo, 9000, 9300, 400, 100, 100);
		tab = TestApp.launch();
		TestApp.idle();
		click(R.id.syncButton); // on the dashboard: runs and GPS tracks (a track is stored on a thread of its own)
		watch.pump(10000);
		// Polls the track_data table until a row appears, because the track is stored on a
		// separate thread and the tab would otherwise open without it.
		TestApp.waitFor(() -> !TestApp.row("select run_id from track_data").isEmpty());

		// today's first run, its heart rate, speeds, paces and route
		click(R.id.tabExerciseHistoryButton);
		assertEquals("1.50", text(R.id.distanceTextView));
		// 60 / 11 km/h = 5.45 minutes per km.
		assertEquals("5.45", text(R.id.maxPaceTextView)); // 11.0 km/h at most
		List<?> hr = (List<?>) graph("hrAry");
		// The first and last heart rates equal the fourth value of the first and last held track
		// points, 120 and 140.
		assertEquals(120, hr.get(0));
		assertEquals(140, hr.get(hr.size() - 1));
		click(R.id.speedButton);
		assertEquals(Arrays.asList(9f, 9f, 10f, 10f, 11f), graph("values"));
		click(R.id.paceButton);
		// Index 2 holds 10 km/h, and 60 / 10 = 6.0 minutes per km.
		assertEquals(6.0f, ((List<?>) graph("values")).get(2));
		click(R.id.gpsButton);
		GoogleMap map = ((RunMapFragment) tab.getFragmentManager().findFragmentById(R.id.mapContentFragment)).getMap();
		// The map's private polylines list is read to get the first route drawn. Its first and
		// last points are compared with the track's first and last latitudes.
		Field polylines = GoogleMap.class.getDeclaredField("polylines");
		polylines.setAccessible(true);
		List<LatLng> route = ((Polyline) ((List<?>) polylines.get(map)).get(0)).getOptions().getPoints();
		assertEquals(51.50, route.get(0).latitude, 1e-4);
		assertEquals(51.52, route.get(route.size() - 1).latitude, 1e-4);

		// the next run of the day and back
		click(R.id.graphRightButton);
		assertEquals("3.30", text(R.id.distanceTextView));
		click(R.id.graphLeftButton);
		assertEquals("1.50", text(R.id.distanceTextView));

		// the day's total; a week's and a month's daily average over their past days
		click(R.id.groupButton1);
		// 4.80 = 1.50 + 3.30, the two runs held today.
		assertEquals("4.80", text(R.id.distanceTextView));
		click(R.id.groupButton2);
		assertEquals("0", text(R.id.stepsTextView));
		DailyExerciseFragment weeks = (DailyExerciseFragment) tab.getSupportFragmentManager().findFragmentById(R.id.graphContentFragment);
		// The click goes through the week fragment's own view and is pumped by hand. The resulting
		// 1,000 is the 7000 of the run held a week back spread over 7 days.
		weeks.getView().findViewById(R.id.graphLeftButton).performClick();
		watch.pump(2000);
		assertEquals("1,000", text(R.id.stepsTextView));
		click(R.id.groupButton3);
		click(R.id.dateButton5);
		Calendar month = Calendar.getInstance();
		month.setTime(monthAgo);
		Calendar week = Calendar.getInstance();
		week.setTime(weekAgo);
		// The month view counts the week-back run only when it falls in the same calendar month as
		// the month-back one. For example, with both in a 30-day month, 16000 / 30 rounds to 533.
		int steps = 9000 + (week.get(Calendar.MONTH) == month.get(Calendar.MONTH) ? 7000 : 0);
		assertEquals("" + Math.round(steps * 1.0 / month.getActualMaximum(Calendar.DAY_OF_MONTH)), text(R.id.stepsTextView));

		// in miles, the first run's speed and heart rate chart holds mph, within its speed axis
		Session.getInstance().settings.distanceUnit = Settings.DistanceUnit.MILE;
		// Leaving the tab and opening it again reloads the runs tab, so the changed distance unit
		// is applied.
		click(R.id.tabDashboardButton);
		click(R.id.tabExerciseHistoryButton);
		double fastest = Collections.max((List<Double>) graph("speedAry"));
		// 11 km/h / 1.609344 = 6.835, which is within 0.01 of 6.84 mph.
		assertEquals(6.84, fastest, 0.01); // 11 km/h
		// The top of the speed axis, an Integer, must be at least the fastest mph value, so the
		// whole line fits on the chart.
		assertTrue(fastest <= (Integer) graph("maxY1"));
	}
}
