/*
 * Checks the heart-rate screen: the pager of past readings, five per page, and a live measurement
 * taken over the fake watch. pages turns each pager child into its five text fields and the y
 * values of its chart's third series, collected in a set so the order of the children doesn't
 * matter. screenKeptOn reads the window's keep-screen-on flag. One test stores a 72 bpm reading
 * and sees it join the pages; the other gets no usable reading and ends when the countdown runs
 * out.
 */
package com.cynerix.goup.fragment;

import static com.cynerix.goup.fragment.DashboardFragmentTest.at;
import static com.cynerix.goup.fragment.DashboardFragmentTest.chart;
import static com.cynerix.goup.fragment.DashboardFragmentTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;

import com.cynerix.goup.R;
import com.cynerix.goup.TestApp;
import com.cynerix.goup.activity.TabActivity;
import com.cynerix.goup.hosts.Watch;
import com.cynerix.goup.manager.ConnectionManager;
import com.cynerix.goup.manager.HeartRateManager;
import com.cynerix.goup.model.User;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HeartRateFragmentTest {

	// each page of the pager: its five readings, and the readings its chart holds
	private Set<String> pages(TabActivity tab) throws Exception {
		// Idles first so pages redrawn after the last click are in place.
		TestApp.idle();
		ViewPager pager = (ViewPager) tab.findViewById(R.id.pager);
		Set<String> pages = new HashSet<String>();
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			StringBuilder s = new StringBuilder();
			for (int id : new int[] { R.id.topTextView0, R.id.topTextView1, R.id.topTextView2, R.id.topTextView3, R.id.topTextView4 }) {
				s.append(text(page, id)).append(",");
			}
			// Series 2 holds the readings. A page with fewer than five readings shows its empty
			// fields first.
			pages.add(s + " " + Arrays.toString(chart(page.findViewById(R.id.graphContentLayout)).get(2)));
		}
		return pages;
	}

	private boolean screenKeptOn(TabActivity tab) {
		// The flag is set while a measurement runs and cleared when it ends, as both tests check.
		return (tab.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
	}

	@Test
	public void aMeasurementShowsIsStoredAndJoinsThePastReadings() throws Exception {
		User user = TestApp.signUp();
		for (int i = 0; i < 6; i++) {
			// Adds six readings, 60 to 65 bpm, at 9:00 on each of the six days before today.
			HeartRateManager.getInstance().addHrRecord(at(-6 + i, 9, 0), 60 + i, user.userID);
		}
		final Watch watch = Watch.install(RuntimeEnvironment.getApplication());
		watch.setHeartRate(72);
		TabActivity tab = TestApp.launch();
		tab.findViewById(R.id.tabHeartRateButton).performClick();
		// Six readings on five-slot pages: the oldest, 60, sits alone after four empty fields, and
		// the other five fill the next page.
		assertEquals(new HashSet<String>(Arrays.asList(",,,,60, [60.0]", "61,62,63,64,65, [61.0, 62.0, 63.0, 64.0, 65.0]")),
				pages(tab));

		tab.findViewById(R.id.syncButton).performClick();
		// Measuring needs the watch connected, so the sync is pumped 100 ms at a time until the
		// connection manager reports it.
		TestApp.waitFor(() -> {
			watch.pump(100);
			return ConnectionManager.getInstance().isCurrentDeivceConnected();
		});
		watch.pump(2000);
		tab.findViewById(R.id.heartRateButton).performClick();
		TestApp.idle();
		// While detecting, the status text is shown and the screen is kept on.
		assertEquals(tab.getString(R.string.n1_detecting), text(tab, R.id.statusTextView));
		assertTrue(screenKeptOn(tab));

		// 1500 ms brings the 72 bpm reading, which ends the measurement.
		watch.pump(1500);
		assertEquals("72", text(tab, R.id.heartRateTextView));
		assertEquals(tab.getString(R.string.n1_bpm), text(tab, R.id.bpmTextView));
		assertTrue(!screenKeptOn(tab));
		assertEquals("72", TestApp.row("SELECT hr FROM heart_rate ORDER BY time DESC"));
		// The new reading makes seven, so every reading moves one slot: 60 and 61 share the older
		// page, and 72 ends the newer one.
		assertEquals(new HashSet<String>(Arrays.asList(",,,60,61, [60.0, 61.0]", "62,63,64,65,72, [62.0, 63.0, 64.0, 65.0, 72.0]")),
				pages(tab));
	}

	@Test
	public void aMeasurementWithoutAReadingEndsWithTheCountdown() throws Exception {
		TestApp.signUp();
		final Watch watch = Watch.install(RuntimeEnvironment.getApplication());
		watch.setHeartRate(0); // the app ignores a 0 reading
		TabActivity tab = TestApp.launch();
		tab.findViewById(R.id.tabHeartRateButton).performClick();
		tab.findViewById(R.id.syncButton).performClick();
		TestApp.waitFor(() -> {
			watch.pump(100);
			return ConnectionManager.getInstance().isCurrentDeivceConnected();
		});
		watch.pump(2000);
		tab.findViewById(R.id.heartRateButton).performClick();
		TestApp.idle();
		assertTrue(screenKeptOn(tab));

		// 52000 ms covers the countdown with 2 s to spare, after which the screen returns to its
		// tap-to-detect state.
		watch.pump(52000); // the 50 s countdown
		assertEquals(tab.getString(R.string.n1_tap_to_detect), text(tab, R.id.statusTextView));
		assertTrue(!screenKeptOn(tab));
	}
}
