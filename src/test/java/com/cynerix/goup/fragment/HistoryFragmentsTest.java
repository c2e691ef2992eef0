/*
 * Checks the activity and sleep history screens after one sync of data held at three times: today
 * from midnight, seven days back and one month back. sync must run first in each test, since it
 * sets today to midnight, which at uses as its base, and it creates the tab and watch the helpers
 * use. click presses a button and lets 1000 ms of watch traffic pass. chart copies a list field of
 * the content fragment by reflection, searching up its class chain.
 */
package com.cynerix.goup.fragment;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.cynerix.goup.R;
import com.cynerix.goup.TestApp;
import com.cynerix.goup.activity.TabActivity;
import com.cynerix.goup.hosts.Watch;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The activity and sleep history tabs (GraphFragment): the day, the 31 days, weeks and months of the synced data. */
@RunWith(RobolectricTestRunner.class)
public class HistoryFragmentsTest {

	private TabActivity tab;
	private Watch watch;
	/**
	 * Starts as the construction time, and sync cuts it to midnight before any use.
	 */
	private Calendar today = Calendar.getInstance();

	private String text(int id) {
		return ((TextView) tab.findViewById(id)).getText().toString();
	}

	private void click(int id) {
		tab.findViewById(id).performClick();
		watch.pump(1000);
	}

	private Date at(int field, int amount) {
		Calendar d = (Calendar) today.clone();
		d.add(field, amount);
		return d.getTime();
	}

	// the values of the screen's bar chart (GraphFragment.values), or of its day chart
	private List<Number> chart(String name) throws Exception {
		Object screen = tab.getFragmentManager().findFragmentById(R.id.contentFragment);
		Class<?> c = screen.getClass();
		// Climbs from the fragment's class through its superclasses until one declares the field.
		// A copy of the list is returned, so later redraws can't change it.
		for (; ; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return new ArrayList<Number>((List<Number>) f.get(screen));
			} catch (NoSuchFieldException e) {
			}
		}
	}

	// what the watch holds from midnight on, 7 days and a month before; synced from the dashboard
	private void sync() throws Exception {
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		TestApp.signUp();
		watch = Watch.install(RuntimeEnvironment.getApplication());
		watch.holdActivity(today.getTime(), 1500, 1000, 70, 15);
		watch.holdActivity(at(Calendar.DAY_OF_MONTH, -7), 7000, 7000, 700, 70);
		watch.holdActivity(at(Calendar.MONTH, -1), 30000, 30000, 3000, 300);
		// Twelve 10-minute slots from 23:00 yesterday: five deep, five light and two awake, 120
		// minutes in all.
		watch.holdSleep(at(Calendar.MINUTE, -60), 10, 1, 0, 0, 0, 1, 2, 1, 0, 0, 2, 1, 1);
		// Six deep slots of 10 minutes give one hour, seven days back.
		watch.holdSleep(at(Calendar.DAY_OF_MONTH, -7), 10, 0, 0, 0, 0, 0, 0);
		tab = TestApp.launch();
		TestApp.idle();
		click(R.id.syncButton);
		watch.pump(10000);
	}

	@Test
	public void activityByDayWeekAndMonth() throws Exception {
		sync();
		click(R.id.tabActivityButton);
		assertEquals("1,500", text(R.id.stepsTextView));
		// The 1000 m distance shows as 1.00 km.
		assertEquals("1.00", text(R.id.distanceTextView));
		assertEquals(1500f, chart("popUpValues").get(0));
		click(R.id.popUpGraphLeftButton); // the day before
		assertEquals("0", text(R.id.stepsTextView));
		click(R.id.popUpGraphRightButton);
		assertEquals("1,500", text(R.id.stepsTextView));

		click(R.id.groupButton1); // 31 days up to today
		// The 31-day chart ends with today at index 30, so seven days back is index 23.
		assertEquals(1500f, chart("values").get(30));
		assertEquals(7000f, chart("values").get(23));

		click(R.id.groupButton2); // weeks: a week's daily average over its past days
		click(R.id.dateButton5);
		// The chosen week averages its 7000 steps over 7 days: 1,000.
		assertEquals("1,000", text(R.id.stepsTextView));
		assertEquals(1000f, chart("values").get(5));
		click(R.id.graphLeftButton);
		assertEquals("0", text(R.id.stepsTextView));
		// Going one week back shifts the bars right by one, so the 1000 bar moves from index 5 to
		// 6.
		assertEquals(1000f, chart("values").get(6));
		click(R.id.graphRightButton);
		assertEquals("1,000", text(R.id.stepsTextView));

		click(R.id.groupButton3); // the month before
		click(R.id.dateButton5);
		Calendar month = Calendar.getInstance();
		month.setTime(at(Calendar.MONTH, -1));
		Calendar week = Calendar.getInstance();
		week.setTime(at(Calendar.DAY_OF_MONTH, -7));
		// The seven-day-old activity is added only when it lies in the same calendar month as the
		// month-old one. The daily average is then rounded and formatted with grouping.
		int steps = 30000 + (week.get(Calendar.MONTH) == month.get(Calendar.MONTH) ? 7000 : 0);
		assertEquals(String.format("%,d", Math.round(steps * 1.0 / month.getActualMaximum(Calendar.DAY_OF_MONTH))),
				text(R.id.stepsTextView));
		click(R.id.calGroupButton1);
		// This bar holds the same daily average divided by ten.
		assertEquals(Math.round(steps / 10.0 / month.getActualMaximum(Calendar.DAY_OF_MONTH)), chart("values").get(5).intValue());
	}

	@Test
	public void sleepByDayWeekAndMonth() throws Exception {
		sync();
		click(R.id.tabSleepButton);
		// 100 minutes of sleep: 50 deep plus 50 light, with the 20 awake minutes not counted.
		assertEquals("01:40", text(R.id.sleepTimeTextView));
		assertEquals("00:50", text(R.id.deepSleepTextView));
		assertEquals("00:20", text(R.id.wakeUpTextView));
		assertEquals("11:00 PM", text(R.id.toBedTextView));
		// Bed at 23:00 plus 120 minutes of slots ends at 1:00, and the two awake slots count as
		// two wakings.
		assertEquals("1:00 AM", text(R.id.wakeUpSecondTextView));
		assertEquals("2X", text(R.id.wokeUpTextView));
		assertEquals(120, chart("popUpValues").size()); // the night minute by minute

		click(R.id.groupButton1);
		// Today's bar is in hours: 100 / 60 ≈ 1.667. The hour seven days back gives 1.
		assertEquals(100 / 60f, chart("values").get(30).floatValue(), 1e-4);
		assertEquals(1f, chart("values").get(23));

		click(R.id.groupButton2);
		click(R.id.dateButton5);
		// 60 / 7 = 8.57 minutes is cut to a whole minute, giving 00:08.
		assertEquals("00:08", text(R.id.sleepTimeTextView)); // 60 min over 7 days
		assertEquals("12:00 AM", text(R.id.toBedTextView));
		click(R.id.graphLeftButton);
		assertEquals("00:00", text(R.id.sleepTimeTextView));

		click(R.id.groupButton3);
		List<Number> months = chart("values");
		click(R.id.graphLeftButton);
		// One step back shifts the month bars right by one, so the first six values reappear at
		// indices 1 to 6.
		assertEquals(months.subList(0, 6), chart("values").subList(1, 7));
	}
}
