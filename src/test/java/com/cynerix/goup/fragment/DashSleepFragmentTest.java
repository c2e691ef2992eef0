/*
 * Checks the sleep dashboard after a sync from a fake watch holding three sleep records over two
 * nights. It covers the totals, the goal ring, bed and wake times, the hypnogram of one record and
 * the seven-day in-bed chart. Two helpers turn those charts into short strings so each assertion
 * compares one line. The arrows then step through last night's records, the whole night and the
 * night before, and each click changes what the hypnogram and week page show.
 */
package com.cynerix.goup.fragment;

import static com.cynerix.goup.fragment.DashboardFragmentTest.at;
import static com.cynerix.goup.fragment.DashboardFragmentTest.chart;
import static com.cynerix.goup.fragment.DashboardFragmentTest.text;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;

import com.cynerix.goup.R;
import com.cynerix.goup.TestApp;
import com.cynerix.goup.activity.TabActivity;
import com.cynerix.goup.hosts.Watch;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DashSleepFragmentTest {

	// hypnogram: start, end, minutes of deep (3) and light (2) sleep in its chart
	private String hypnogram(TabActivity tab) throws Exception {
		// Series 1 holds the deep-sleep curve and series 2 the light one. Each point at level 3 or
		// 2 counts as one minute, so a record with 2 h deep gives 120.
		List<double[]> series = chart(tab.findViewById(R.id.relative_yout21));
		int deep = 0, light = 0;
		for (double y : series.get(1)) {
			deep += y == 3 ? 1 : 0;
		}
		for (double y : series.get(2)) {
			light += y == 2 ? 1 : 0;
		}
		return text(tab, R.id.sleepStartTime) + "-" + text(tab, R.id.sleepEndTime) + " " + deep + " " + light;
	}

	// the 7-day page: its dates and the hours in bed of its last two days
	private String week(TabActivity tab) throws Exception {
		TestApp.idle();
		// The pager's first child is read. total[5] and total[6] are seconds in bed, divided by
		// 3600 into hours; for example, 32400 s gives 9.0.
		View page = ((ViewGroup) tab.findViewById(R.id.bottomPager)).getChildAt(0);
		double[] total = chart(page.findViewById(R.id.graphLayout)).get(0);
		return text(page, R.id.dateTextView) + " " + total[5] / 3600 + " " + total[6] / 3600;
	}

	@Test
	public void syncShowsLastNightAndTheArrowsGoThroughRecordsAndDays() throws Exception {
		TestApp.signUp();
		final Watch watch = Watch.install(RuntimeEnvironment.getApplication());
		watch.holdSleep(at(-2, 22, 0), 60, 0, 1, 1, 1, 1, 1, 1, 1, 2); // to 7:00 yesterday: 1 h deep, 7 h light, 1 h awake
		watch.holdSleep(at(-1, 23, 0), 60, 0, 0, 1, 1); // to 3:00 today: 2 h deep, 2 h light
		watch.holdSleep(at(0, 4, 0), 30, 1, 1, 2, 1, 1, 1); // to 7:00: 2.5 h light, 0.5 h awake
		final TabActivity tab = TestApp.launch();
		tab.findViewById(R.id.tabDashSleepButton).performClick();
		TestApp.idle();

		tab.findViewById(R.id.syncButton).performClick();
		// Polls with 100 ms of watch traffic per try until the total reaches 6Hr30Min. That is 2 h
		// deep plus 4.5 h light from the two records ending today, with awake time not counted.
		TestApp.waitFor(() -> {
			watch.pump(100);
			return text(tab, R.id.sleepTimeTextView).equals("6Hr30Min");
		});
		watch.pump(1000);
		// 6.5 h of the goal is 81.25%, shown as 81%.
		assertEquals("81%", text(tab, R.id.progressBar5ProgressTextView)); // of 8 h
		assertEquals("2Hr0Min 4Hr30Min 0Hr30Min", text(tab, R.id.deepSleepTextView) + " "
				+ text(tab, R.id.lightSleepTextView) + " " + text(tab, R.id.awakeTimeTextView));
		assertEquals("11:00 PM 7:00 AM", text(tab, R.id.toBedTextView) + " " + text(tab, R.id.wakeUpTextView));
		assertEquals("11:00PM-3:00AM 120 120", hypnogram(tab));
		SimpleDateFormat day = new SimpleDateFormat("MM/dd");
		// The week ends today. Yesterday holds the 9 h from 22:00 to 7:00, including the awake
		// hour; today holds 4 h plus 3 h from its two records.
		assertEquals(day.format(at(-6, 0, 0)) + "-" + day.format(new Date()) + " 9.0 7.0", week(tab));

		// the night's next record, then the whole night
		tab.findViewById(R.id.imageViewRight).performClick();
		// The 4:00 record has no deep minutes, and its five light half-hours give 150.
		assertEquals("4:00AM-7:00AM 0 150", hypnogram(tab));
		tab.findViewById(R.id.imageViewRight).performClick();
		// The whole night merges both records: 120 deep, and 120 + 150 light.
		assertEquals("11:00PM-7:00AM 120 270", hypnogram(tab));
		// back to the first record, then the night before
		tab.findViewById(R.id.imageViewLeft).performClick();
		tab.findViewById(R.id.imageViewLeft).performClick();
		tab.findViewById(R.id.imageViewLeft).performClick();
		// Three left clicks go from the whole night back through both records and on to the night
		// before.
		assertEquals(new SimpleDateFormat("dd MMM yyyy").format(at(-1, 0, 0)), text(tab, R.id.dateTextView));
		assertEquals("8Hr0Min", text(tab, R.id.sleepTimeTextView));
		assertEquals("10:00PM-7:00AM 60 420", hypnogram(tab));
		// With the night before on show, the week ends yesterday. The day before yesterday is
		// empty, and the 22:00 to 7:00 night counts for the day it ended.
		assertEquals(day.format(at(-7, 0, 0)) + "-" + day.format(at(-1, 0, 0)) + " 0.0 9.0", week(tab));
	}
}
