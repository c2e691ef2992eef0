/*
 * Tests the dashboard against a fake watch and holds the helpers the other screen tests import. at
 * builds local times relative to today, text reads a TextView, and chart pulls the plotted y
 * values out of a chart view by reflection. The sync test seeds activity, sleep, a run and a
 * battery level, then checks the totals, the five goal rings and the two-page day pager. The other
 * tests cover the device list offered when the user's own watch isn't found, and sharing a
 * screenshot through a chooser.
 */
package com.cynerix.goup.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cynerix.goup.R;
import com.cynerix.goup.TestApp;
import com.cynerix.goup.activity.TabActivity;
import com.cynerix.goup.hosts.Watch;
import com.cynerix.goup.manager.DeviceInfoManager;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.model.DeviceInfo;
import com.cynerix.goup.model.User;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.achartengine.GraphicalView;
import org.achartengine.chart.XYChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DashboardFragmentTest {

	/** Midnight of today + dayOffset, then hour:minute. */
	static Date at(int dayOffset, int hour, int minute) {
		// The time of day is cleared first, so the result depends only on the arguments. Hour and
		// minute are added as minutes: at(-1, 23, 0) is 23:00 yesterday, and an hour of 24 would
		// roll into the next day.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		c.add(Calendar.DAY_OF_MONTH, dayOffset);
		c.add(Calendar.MINUTE, hour * 60 + minute);
		return c.getTime();
	}

	static String text(TabActivity tab, int id) {
		// Looks the id up from the decor view, so any view in the window can be read.
		return text(tab.getWindow().getDecorView(), id);
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The y values of each series of the chart a screen put into this layout (its last GraphicalView). */
	static List<double[]> chart(View layout) throws Exception {
		ViewGroup group = (ViewGroup) layout;
		GraphicalView view = null;
		// Keeps the last GraphicalView child. If the layout has none, view stays null and reading
		// the field below fails, so callers must wait until the chart has been added.
		for (int i = 0; i < group.getChildCount(); i++) {
			if (group.getChildAt(i) instanceof GraphicalView) {
				view = (GraphicalView) group.getChildAt(i);
			}
		}
		// Both fields are private to the chart library, so they are opened with setAccessible; the
		// dataset belongs to the XYChart the view draws.
		Field chart = GraphicalView.class.getDeclaredField("chart");
		chart.setAccessible(true);
		Field data = XYChart.class.getDeclaredField("dataset");
		data.setAccessible(true);
		XYMultipleSeriesDataset dataset = (XYMultipleSeriesDataset) data.get(chart.get(view));
		List<double[]> ys = new ArrayList<double[]>();
		// Builds one array per series, in series order, holding only y values; x values are
		// dropped.
		for (int s = 0; s < dataset.getSeriesCount(); s++) {
			XYSeries series = dataset.getSeriesAt(s);
			double[] y = new double[series.getItemCount()];
			for (int k = 0; k < y.length; k++) {
				y[k] = series.getY(k);
			}
			ys.add(y);
		}
		return ys;
	}

	@Test
	public void syncFillsTheRingsTotalsBatteryAndTheDayPager() throws Exception {
		TestApp.signUp();
		final Watch watch = Watch.install(RuntimeEnvironment.getApplication());
		watch.holdActivity(at(0, 1, 0), 5000, 3500, 1003, 30);
		watch.holdActivity(at(-1, 10, 0), 1234, 900, 80, 10);
		watch.holdSleep(at(-1, 23, 0), 60, 0, 0, 1, 1, 1, 2, 1, 1); // 2 h deep, 5 h light, 1 h awake
		// The run's 18 speed entries match the 0Hr18Min active time asserted below.
		int[] speeds = new int[18];
		Arrays.fill(speeds, 100);
		watch.holdRun(at(0, 0, 10), 3000, 2000, 150, speeds); // 18 min
		watch.setBattery(55);
		final TabActivity tab = TestApp.launch();

		tab.findViewById(R.id.syncButton).performClick();
		// Battery is the value waited for, with each poll moving 100 ms of watch traffic. The
		// assertions that follow expect the rest of the sync to have landed by then.
		TestApp.waitFor(() -> {
			watch.pump(100);
			return text(tab, R.id.batteryViewTextView).equals("55%");
		});
		assertEquals("5000", text(tab, R.id.stepsTextView));
		// The 3500 distance is shown in km as 3.50km.
		assertEquals("3.50km", text(tab, R.id.distanceTextView));
		assertEquals("0Hr18Min", text(tab, R.id.activeTimeTextView));
		assertEquals("1003", text(tab, R.id.caloriesTextView));
		assertEquals("7Hr0Min", text(tab, R.id.sleepTimeTextView));
		assertEquals("1Hr0Min", text(tab, R.id.awakeTimeTextView));
		// goals: 10000 steps, 5 km, 60 min, 2006 kcal, 8 h
		String[] rings = { "50%", "70%", "30%", "50%", "87%" };
		int[] ringIds = { R.id.progressBar1ProgressTextView, R.id.progressBar2ProgressTextView,
				R.id.progressBar3ProgressTextView, R.id.progressBar4ProgressTextView, R.id.progressBar5ProgressTextView };
		for (int i = 0; i < rings.length; i++) {
			assertEquals(rings[i], text(tab, ringIds[i]));
		}
		// last sync, in the user's yyyy-dd-MM format
		assertTrue(text(tab, R.id.dateTextView).startsWith(new SimpleDateFormat("yyyy-dd-MM").format(new Date())));

		// the day pager: yesterday, then today (shown)
		final ViewPager pager = (ViewPager) tab.findViewById(R.id.pager);
		// There are two pages for the two days with activity, and item 1, today, is selected.
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
		// Waits until both pages exist and each has added its chart, since chart() needs a
		// GraphicalView in place.
		TestApp.waitFor(() -> pager.getChildCount() == 2
				&& ((ViewGroup) pager.getChildAt(0).findViewById(R.id.todayTopContentLayout)).getChildCount() > 0
				&& ((ViewGroup) pager.getChildAt(1).findViewById(R.id.todayTopContentLayout)).getChildCount() > 0);
		// each page: its day's totals, and its chart's steps per hour (from 20:00 the day before)
		List<String> days = new ArrayList<String>();
		for (int i = 0; i < 2; i++) {
			View page = pager.getChildAt(i);
			// Index 0 is 20:00 the day before. So index 5 is 01:00, holding today's 5000 steps,
			// and index 14 is 10:00, holding yesterday's 1234.
			double[] steps = chart(page.findViewById(R.id.todayTopContentLayout)).get(0);
			days.add(text(page, R.id.graphDateTextView) + ": " + text(page, R.id.actDescTextView).split("\n")[1] + " "
					+ steps.length + " " + steps[4 + 1] + " " + steps[4 + 10]);
		}
		String yesterday = new SimpleDateFormat("yyyy MMM d").format(at(-1, 0, 0));
		// Pages are matched with contains, so the order of the pager's children doesn't matter.
		// The date label is Today for today and a yyyy MMM d date otherwise.
		assertTrue(days.toString(), days.contains("Today: 5000 steps 1003 kcal 32 5000.0 0.0"));
		assertTrue(days.toString(), days.contains(yesterday + ": 1234 steps 80 kcal 32 0.0 1234.0"));
	}

	@Test
	public void withoutTheUsersWatchInRangeTheDeviceListOffersAnother() throws Exception {
		User user = TestApp.signUp();
		// the user's watch is not in range, another one is
		DeviceInfoManager.getInstance().updateDeviceInfo(new DeviceInfo("D0:39:72:A1:10:99", "Smart Gear", "M14-690D", 211,
				new Date(), "SN9", ""), user);
		Session.getInstance().loadUser();
		TabActivity tab = TestApp.launch();
		Watch watch = Watch.install(RuntimeEnvironment.getApplication());
		tab.findViewById(R.id.syncButton).performClick();
		// 6000 ms of watch traffic lets the search run until the dialog offering a new device
		// appears.
		watch.pump(6000);
		AlertDialog found = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(tab.getString(R.string.c2_connect_new_device), shadowOf(found).getMessage());
		found.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestApp.idle();
		// Each click opens a new dialog, so getLatestDialog is read again after every step.
		AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(1, list.getListView().getCount());
		assertEquals("Smart Gear", list.getListView().getAdapter().getItem(0));
		shadowOf(list.getListView()).performItemClick(0);
		TestApp.idle();
		AlertDialog unknown = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(tab.getString(R.string.c2_new_device_found), shadowOf(unknown).getMessage());
	}

	@Test
	public void shareMailsAScreenshot() throws Exception {
		TabActivity tab = TestApp.start();
		TestApp.idle();
		tab.findViewById(R.id.shareButton).performClick();
		// Share starts a chooser, and the ACTION_SEND intent travels inside it as EXTRA_INTENT.
		Intent chooser = shadowOf(tab).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/*", send.getType());
		// The stream URI points to a file on disk, and a non-empty file shows the screenshot was
		// written before sharing.
		File screenshot = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertTrue(screenshot.length() > 0);
	}
}
