/*
 * Feeds GetAllDayHandler raw watch packets written as hex strings, then reads the stored day back
 * through ActivityManager's queries. It checks the daily totals, the per-day and per-hour value
 * lists, the first date and the calories over a single day and over a range. feed and END are
 * package-level so RunManagerTest can reuse them.
 */
package com.cynerix.goup.manager;

import static com.cynerix.goup.manager.SettingsManagerTest.bytes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cynerix.goup.ble.commandhandler.CommandHandler;
import com.cynerix.goup.ble.commandhandler.GetAllDayHandler;
import com.cynerix.goup.model.ActivityInfo;
import com.cynerix.goup.util.AndUtils;

import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityManagerTest {

	// Feeds packets to a command handler as DeviceManagerByHrm.handleData does
	static void feed(CommandHandler handler, String... packets) {
		// Packets go to the handler one at a time in the order given, each as bytes together with
		// its string form.
		for (String packet : packets) {
			byte[] data = bytes(packet);
			handler.handleData(data, AndUtils.stringFromBytes(data));
		}
	}

	/**
	 * Twenty 0xff bytes; once fed, the handler reports finished, as the assertion after each feed
	 * checks.
	 */
	static final String END = "ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff";

	@Test
	public void dayPacketsLandInTheDatabaseAndTheQueriesGiveThemBack() {
		// Sign-up comes first so the stored rows have a user and Session has the app time zone
		// used below.
		SettingsManagerTest.signUp();
		GetAllDayHandler handler = new GetAllDayHandler();
		// 10/3/15: 5432 steps, 4100 m, 321 kcal, active 1:25, idle 10:30; then hours 7 and 8
		feed(handler, "0a 03 0f 38 15 00 04 10 00 41 01 00 00 19 01 1e 0a 00 00 fa",
				"b0 04 84 03 00 00 46 00 07 88 10 80 0c 00 00 fb 00 08 01 fa", END);
		assertTrue(handler.finished);

		ActivityManager manager = ActivityManager.getInstance();
		TimeZone zone = Session.getInstance().appTimeZone;
		Date day = AndUtils.getDateByInt(2015, 3, 10, zone);
		// Asking at hour 15 of the day still returns that day's totals.
		ActivityInfo info = manager.getDailyActivityInfo(AndUtils.getDateOffsetHour(day, 15, zone), 1);
		assertEquals(5432, info.steps);
		assertEquals(4100, info.distance);
		assertEquals(321, info.calories);
		// Active 1:25 is 3600 + 25 × 60 = 5100 seconds.
		assertEquals(3600 + 25 * 60, info.activeTime);
		// A three-day window starting the day before puts the day's 5432 steps in the middle slot.
		assertEquals(Arrays.asList(0f, 5432f, 0f), manager.getDailyActivityValues(AndUtils.getDateOffsetDay(day, -1, zone), 3));
		// Slots 6 to 8 of the per-hour list; the 1200 and 4232 in hours 7 and 8 add up to the
		// day's 5432 steps.
		assertEquals(Arrays.asList(0f, 1200f, 4232f), manager.getCurrentDayActivityValues(day, 9).subList(6, 9));
		// With the extra argument 2, hours 7 and 8 give 900 and 3200, which add up to the day's
		// 4100 m distance.
		assertEquals(Arrays.asList(900f, 3200f), manager.getCurrentDayActivityValues(day, 9, 2).subList(7, 9));
		assertEquals(day, manager.getFirstDate());
		assertEquals(321, manager.getCaloriesBurned(day), 0);
		// A range from three days before up to the day still holds only this day's 321 kcal.
		assertEquals(321, manager.getCaloriesBurned(AndUtils.getDateOffsetDay(day, -3, zone), day), 0);
	}
}
