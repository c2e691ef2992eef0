/*
 * Checks RunManager's stored runs from two sources: raw run packets fed to GetRunHandler, and a
 * workout filled into WorkoutManager by hand and saved with callSave. The queries then give back
 * totals, per-minute speeds and the track. The last test saves a workout with zero steps and
 * checks the step count worked out from its distance and the run stride.
 */
package com.cynerix.goup.manager;

import static com.cynerix.goup.manager.ActivityManagerTest.END;
import static com.cynerix.goup.manager.ActivityManagerTest.feed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cynerix.goup.ble.commandhandler.GetRunHandler;
import com.cynerix.goup.model.DeviceInfo;
import com.cynerix.goup.model.LocationRecord;
import com.cynerix.goup.model.RunInfo;
import com.cynerix.goup.model.RunRecord;
import com.cynerix.goup.model.TrackData;
import com.cynerix.goup.util.AndUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RunManagerTest {

	@Test
	public void runPacketsLandInTheDatabaseAndTheQueriesGiveThemBack() {
		// Sign-up gives the rows a user and sets the app time zone used by the queries.
		SettingsManagerTest.signUp();
		GetRunHandler handler = new GetRunHandler();
		// 10/3/15 7:15:00 to 7:45:30; exercise 0:30:20, rest 10 s, 4000 steps, 5000 m, 350 kcal, average 9.9 km/h,
		// max 14.0 km/h; then 30 minute speeds (0.1 km/h) in two packets, up to 13.0 km/h
		feed(handler, "00 0f 07 0a 03 0f 1e 2d 07 0a 03 0f 00 00 00 01 00 00 00 fb",
				"00 1e 14 00 00 00 0a 00 00 a0 0f 00 00 88 13 00 00 00 01 fb",
				"5e 01 00 00 63 00 8c 00 02 01 00 00 00 00 00 00 00 00 02 fb",
				"3c 40 46 50 5a 60 64 64 6e 78 82 82 78 6e 64 64 00 00 03 fb",
				"64 64 64 63 63 63 64 64 64 64 5a 5a 50 46 1a 1a 00 00 04 fb", END);
		assertTrue(handler.finished);

		RunManager manager = RunManager.getInstance();
		TimeZone zone = Session.getInstance().appTimeZone;
		Date day = AndUtils.getDateByInt(2015, 3, 10, zone);
		Date start = AndUtils.getDateByInt(2015, 3, 10, 7, 15, 0, zone);
		RunInfo info = manager.getDailyRunInfo1(day, 1);
		assertEquals(start, info.startTime);
		assertEquals(5000, info.distance);
		// 30 minutes 20 seconds is 1820 s.
		assertEquals(30 * 60 + 20, info.exerciseTime);
		assertEquals(10, info.restTime);
		assertEquals(4000, info.steps);
		assertEquals(350, info.calories);
		assertEquals(9.9f, info.speed, 0.01f);
		// The pace is in minutes per kilometre: 60 / 9.9 ≈ 6.06.
		assertEquals(60 / 9.9f, info.pace, 0.01f);
		// In a three-day window starting the day before, the middle slot holds the 5000 m as 5.0
		// km.
		assertEquals(Arrays.asList(0f, 5.0f, 0f), manager.getDailyRunValuesWithDistance(AndUtils.getDateOffsetDay(day, -1, zone), 3));
		assertEquals(start, manager.getFirstDate());
		assertEquals(350, manager.getCaloriesBurned(day), 0);
		assertEquals(1, manager.getRunList(5).size());

		RunRecord record = manager.getCurrentDayRunRecord(day, 0);
		// One speed per minute of the 30-minute run.
		assertEquals(30, record.speedKmPerMinutes.size());
		assertEquals(13.0f, record.speedKmPerMinutes.get(10), 0.01f);
		assertEquals(7.0f, record.speedKmPerMinutes.get(29), 0.01f);
		assertEquals(10.0f, record.values.get(0), 0.01f);
		assertEquals(4000, record.steps);

		TrackData track = manager.getTrackData(start);
		assertEquals((int) record.runId, track.runId);
		// A run from packets has no track file, so the file name is empty; a start time with no
		// run, here midnight of the day, gives runId -1.
		assertEquals("", track.fileName);
		assertEquals(-1, manager.getTrackData(day).runId);
	}

	@Test
	public void aSavedWorkoutComesBackWithItsTrack() {
		SettingsManagerTest.signUp();
		Session.getInstance().deviceInfo = new DeviceInfo("00:11:22:33:44:55", "Smart Gear", "M14-690D", 1, new Date(), "SN1", "");
		TimeZone zone = Session.getInstance().appTimeZone;
		Date start = AndUtils.getDateByInt(2015, 3, 11, 18, 0, 0, zone);

		// What the watch's activity data and the 1-second loop leave in WorkoutManager, then the save button
		WorkoutManager workout = WorkoutManager.getInstance();
		workout.updateStartTime(start);
		workout.updateEndTime(AndUtils.getDateOffsetSecond(start, 20, zone));
		// Twenty seconds of exercise; the 2.5 km distance is stored as 2500 m.
		workout.setExerciseTime(20);
		workout.setDistance(2.5);
		workout.setCalories(180);
		workout.setSteps(3100);
		workout.setAvgSpeed(9.5);
		workout.setMaxSpeed(11.0);
		workout.setMaxHeartRate(150);
		workout.setAvgHeartRate(135);
		workout.setInZoneTime(15);
		// Four samples taken 5 s apart.
		workout.interval = 5;
		workout.speeds = new ArrayList<Double>(Arrays.asList(8.0, 9.0, 10.0, 11.0));
		workout.heartRates = new ArrayList<Integer>(Arrays.asList(120, 130, 140, 150));
		workout.heartRates1 = new ArrayList<Integer>(Arrays.asList(0, 0, 0, 0));
		workout.locationRecords = new ArrayList<LocationRecord>();
		for (int i = 0; i < 4; i++) {
			workout.locationRecords.add(new LocationRecord(22.3 + i * 0.001, 114.1));
		}
		workout.callSave();

		RunManager manager = RunManager.getInstance();
		RunInfo info = manager.getDailyRunInfo1(start, 1);
		assertEquals(start, info.startTime);
		assertEquals(2500, info.distance);
		assertEquals(20, info.exerciseTime);
		assertEquals(3100, info.steps);
		assertEquals(180, info.calories);
		assertEquals(9.5f, info.speed, 0.01f);
		assertEquals(150, info.maxHr, 0);
		assertEquals(135, info.avgHr, 0);
		assertEquals(15, info.inZoneTime);
		assertEquals(start, manager.getRunList(1).get(0).startTime);

		// sampled every 5 s from the start: nothing yet at 18:00:00, then the samples of 18:00:05-18:00:15
		TrackData track = manager.getTrackDataS(start, 0);
		assertEquals(5, track.interval);
		assertEquals(Arrays.asList(0.0, 8.0, 9.0, 10.0), track.speeds);
		assertEquals(Arrays.asList(0, 120, 130, 140), track.heartRates);
		assertEquals(Arrays.asList(0, 0, 0, 0), track.heartRates1);
		assertEquals(3, track.locations.size());
		assertEquals(22.302, track.locations.get(2).getLatitude(), 1e-6);
		// Both track queries find the same saved run.
		assertEquals(track.runId, manager.getTrackData(start).runId);
	}

	@Test
	public void aWorkoutSavedWithoutStepsGetsThemFromItsDistanceAndTheRunStride() {
		SettingsManagerTest.signUp();
		Session.getInstance().deviceInfo = new DeviceInfo("00:11:22:33:44:55", "Smart Gear", "M14-690D", 1, new Date(), "SN1", "");
		Session.getInstance().calibration.runStride = 95; // cm, as the watch echoes it
		TimeZone zone = Session.getInstance().appTimeZone;
		Date start = AndUtils.getDateByInt(2015, 3, 12, 18, 0, 0, zone);

		// a GPS workout whose watch counted no steps: 2.5 km, then the save button
		WorkoutManager workout = WorkoutManager.getInstance();
		workout.updateStartTime(start);
		workout.updateEndTime(AndUtils.getDateOffsetSecond(start, 20, zone));
		workout.setExerciseTime(20);
		workout.setDistance(2.5);
		workout.setCalories(180);
		workout.setSteps(0);
		workout.setAvgSpeed(9.5);
		workout.setMaxSpeed(11.0);
		workout.interval = 5;
		workout.speeds = new ArrayList<Double>(Arrays.asList(8.0, 9.0, 10.0, 11.0));
		workout.heartRates = new ArrayList<Integer>(Arrays.asList(120, 130, 140, 150));
		workout.heartRates1 = new ArrayList<Integer>(Arrays.asList(0, 0, 0, 0));
		// An empty location list still saves.
		workout.locationRecords = new ArrayList<LocationRecord>();
		workout.callSave();

		RunInfo info = RunManager.getInstance().getDailyRunInfo1(start, 1);
		assertEquals(2500, info.distance);
		// 2.5 km is 250000 cm, and 250000 / 95 cm with integer division gives 2631 steps.
		assertEquals(250000 / 95, info.steps);
	}
}
