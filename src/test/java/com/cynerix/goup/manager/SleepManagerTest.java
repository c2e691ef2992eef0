/*
 * Feeds one night's sleep packets through GetSleepHandler, using the feed helper and END marker
 * from ActivityManagerTest, after a fresh sign-up. It then checks that SleepManager's daily
 * totals, per-day hours, first and last dates and minute-by-minute record come back from the
 * database. The sign-up runs first so that a user is loaded in the session when the packets are
 * stored.
 */
package com.cynerix.goup.manager;

import static com.cynerix.goup.manager.ActivityManagerTest.END;
import static com.cynerix.goup.manager.ActivityManagerTest.feed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cynerix.goup.ble.commandhandler.GetSleepHandler;
import com.cynerix.goup.model.SleepInfo;
import com.cynerix.goup.model.SleepRecord;
import com.cynerix.goup.util.AndUtils;

import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SleepManagerTest {

	@Test
	public void sleepPacketsLandInTheDatabaseAndTheQueriesGiveThemBack() {
		SettingsManagerTest.signUp();
		GetSleepHandler handler = new GetSleepHandler();
		// 9/3/15 23:30 to 10/3/15 6:30, one stage packet of 30-minute values;
		// deep 2:30, light 4:00, awake 0:30, target 8:00
		feed(handler, "1e 17 09 03 0f 1e 06 0a 03 0f 00 01 00 1e 00 00 00 00 00 fc",
				"00 00 1e 02 00 04 1e 00 00 08 00 00 00 00 00 00 00 00 01 fc",
				"01 01 00 00 01 00 00 01 01 00 01 01 01 02 ff ff 00 00 02 fc", END);
		// finished shows the handler took the whole sequence up to END before any query runs.
		assertTrue(handler.finished);

		SleepManager manager = SleepManager.getInstance();
		TimeZone zone = Session.getInstance().appTimeZone;
		Date day = AndUtils.getDateByInt(2015, 3, 10, zone);
		SleepInfo info = manager.getDailySleepInfo(day, 1);
		// Total sleep is deep plus light, 2:30 + 4:00 = 6:30, with the 30 awake minutes left out.
		assertEquals(6 * 3600 + 30 * 60, info.sleepTime);
		assertEquals(2 * 3600 + 30 * 60, info.deepSleepTime);
		assertEquals(4 * 3600, info.lightSleepTime);
		assertEquals(30 * 60, info.wakeUpTime);
		assertEquals(8 * 3600, info.sleepTarget);
		// Three days starting the day before give hours per day: the night counts on the day it
		// ends, 6.5, and the days on either side give 0.
		assertEquals(Arrays.asList(0f, 6.5f, 0f), manager.getDailySleepValues(AndUtils.getDateOffsetDay(day, -1, zone), 3));
		Date start = AndUtils.getDateByInt(2015, 3, 9, 23, 30, 0, zone);
		assertEquals(start, manager.getFirstDate());
		assertEquals(AndUtils.getDateByInt(2015, 3, 10, 6, 30, 0, zone), manager.getLastDate());
		assertEquals(1, manager.getNoOfSleepRecords(day));

		SleepRecord record = manager.getCurrentDaySleepRecord(day);
		assertEquals(start, record.startTime);
		// The record holds one value per minute: 23:30 to 6:30 is 7 hours, 420 minutes, so index
		// 419 is the last minute and indexes 59 and 60 straddle the end of the first hour.
		assertEquals(420, record.values.size());
		assertEquals(SleepRecord.State.LIGHT_SLEEP.ordinal(), (int) record.values.get(59));
		assertEquals(SleepRecord.State.DEEP_SLEEP.ordinal(), (int) record.values.get(60));
		assertEquals(SleepRecord.State.WAKE_UP.ordinal(), (int) record.values.get(419));
	}
}
