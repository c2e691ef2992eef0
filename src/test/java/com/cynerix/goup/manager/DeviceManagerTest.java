/*
 * Runs DeviceManager's jobs against a Watch installed into a fresh app: scan, connect and link,
 * the chained sync, settings reads and writes, alerts, track download, packets the watch sends
 * unasked, and the reply timeout. Each test links through connectAndLink, calls a manager method,
 * then pumps the watch so its answers reach the manager. The listener records each callback as a
 * short string in heard. While chain is set, the settings, calibration and name callbacks each
 * start the next sync step. setUp makes a user with settings and calibration the session user,
 * since synced rows are stored under that user's id.
 */
package com.cynerix.goup.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.cynerix.goup.TestApp;
import com.cynerix.goup.gps.TrackRecordManager;
import com.cynerix.goup.gps.TrackRecordManagerListener;
import com.cynerix.goup.hosts.Watch;
import com.cynerix.goup.model.DeviceInfo;
import com.cynerix.goup.model.LocationRecord;
import com.cynerix.goup.model.Reminder;
import com.cynerix.goup.model.Settings;
import com.cynerix.goup.model.TrackData;
import com.cynerix.goup.model.User;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The watch's jobs, run through DeviceManager as the screens call it, against the watch stand-in.
@RunWith(RobolectricTestRunner.class)
public class DeviceManagerTest {

	/**
	 * Callbacks in the order they arrived; the tests compare them through toString.
	 */
	private final List<String> heard = new ArrayList<String>();
	/**
	 * Set only inside sync(), so tests that call syncCalibration or syncUsername directly do not
	 * set off the following steps.
	 */
	private boolean chain = false;
	private Application app;
	private Watch watch;
	private User user;
	private DeviceManager manager;

	private final DeviceManagerListener listener = new DeviceManagerListener() {
		public void onDeviceDiscover(boolean done, BluetoothDevice device) {
			heard.add("discover " + done + " " + (device != null ? device.getName() : null));
		}

		public void onServiceDiscover(boolean done) {
			heard.add("services " + done);
		}

		public void onDeviceLink(boolean done, BluetoothDevice device) {
			heard.add("link " + done);
		}

		public void onDeviceTimeout() {
			heard.add("timeout");
		}

		// the sync chain of the home screen: settings, calibration, user name, then day, sleep and run data
		public void onSettingsSync(boolean done) {
			heard.add("settings " + done);
			if (chain) {
				manager.syncCalibration();
			}
		}

		public void onCalibrationSync(boolean done) {
			heard.add("calibration " + done);
			if (chain) {
				manager.syncUsername();
			}
		}

		public void onUsernameSync(boolean done) {
			heard.add("name " + done);
			if (chain) {
				manager.syncData();
			}
		}

		public void onDataSync(boolean done) {
			heard.add("data " + done);
		}

		public void onAllSettingsGet(boolean done) {
			heard.add("all settings " + done);
		}

		public void onSendVibration(boolean done) {
			heard.add("vibration " + done);
		}

		public void onHeartRateSettingsSync(boolean done) {
			heard.add("zones " + done);
		}

		public void onSetReminder(boolean done) {
			heard.add("reminder " + done);
		}

		public void onSetEvent(boolean done) {
			heard.add("event " + done);
		}

		public void onUpdateHRM(boolean done, BluetoothDevice device, byte[] data) {
			// The second byte of the heart-rate data is read unsigned, so values above 127 do not
			// turn negative.
			heard.add("bpm " + (data[1] & 0xff));
		}

		public void onDataDelete(boolean done) {
			heard.add("deleted " + done);
		}

		public void onBatteryLevelUpdate(int level) {
			heard.add("battery " + level);
		}

		public void onSetWeather(boolean done) {
			heard.add("weather " + done);
		}
	};

	@Before
	public void setUp() throws Exception {
		TestApp.freshApp();
		app = RuntimeEnvironment.getApplication();
		Session.getInstance().setUp(app);
		user = new User("Ann", "Lee", "ann@example.org", "", new Date(0), 40, 60, 170, User.Gender.FEMALE, "");
		// The id returned by addUser is kept on the user, since every query below filters on
		// user_id.
		user.userID = UserManager.getInstance().addUser(user);
		SettingsManager.getInstance().addSettings(new Settings(), user);
		SettingsManager.getInstance().addCalibration(user);
		// Making this user the preference user and then loading it puts the user, settings and
		// calibration into Session, where DeviceManager reads them.
		Session.getInstance().setPreferenceUserID(user.userID);
		Session.getInstance().loadUser();
		manager = DeviceManager.getInstance();
		manager.setListener(listener);
	}

	/**
	 * Discovery, a stop, a connect to the first device found with 1500 ms for service discovery,
	 * then the data link; heard is cleared afterwards so each test sees only the callbacks of its
	 * own job.
	 */
	private void connectAndLink(String model) {
		watch = Watch.install(app, model);
		manager.discoverAll(false);
		watch.pump(100);
		manager.stopDiscover();
		manager.connectDevice(manager.getDeviceList().get(0));
		watch.pump(1500);
		manager.makeDataLink();
		watch.pump(100);
		heard.clear();
	}

	private void sync() {
		chain = true;
		// One call runs the whole chain within the single 100 ms pump, because each callback
		// starts the next step while chain is true.
		manager.syncSettings();
		watch.pump(100);
		chain = false;
	}

	/**
	 * Today's local date shifted by dayOffset days, at the given hour and minute with seconds and
	 * milliseconds zeroed, so the stored times compare exactly.
	 */
	private static Date at(int dayOffset, int hour, int minute) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, dayOffset);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}

	@Test
	public void scanConnectAndLinkStoreTheWatch() {
		// Installed without a model; the stored model M14-690D and version 211 come from the
		// watch's own answers.
		watch = Watch.install(app);
		manager.discoverAll(false);
		watch.pump(100);
		assertEquals(Arrays.asList(watch.getDevice()), manager.getDeviceList());
		manager.stopDiscover();
		manager.connectDevice(manager.getDeviceList().get(0));
		watch.pump(1500);
		manager.makeDataLink();
		watch.pump(100);
		assertEquals("[discover true Smart Gear, services true, link true]", heard.toString());
		assertTrue(manager.isConnected());
		DeviceInfo stored = DeviceInfoManager.getInstance().getDeviceInfo(user);
		assertEquals(watch.getDevice().getAddress(), stored.deviceID);
		assertEquals("Smart Gear", stored.name);
		assertEquals("M14-690D", stored.model);
		assertEquals(211, stored.version);
		assertEquals("M14-690D", Session.getInstance().deviceInfo.model);
	}

	@Test
	public void fullSyncPutsTheWatchDataInTheDatabase() {
		connectAndLink("M14-690D");
		// Two hours of data that add up to the single day row checked below: 1200 + 800 = 2000
		// steps, 900 + 600 = 1500 m, 60 + 40 = 100 kcal and 20 + 10 = 30 minutes, stored as 1800 s
		// of active time.
		watch.holdActivity(at(-1, 9, 0), 1200, 900, 60, 20);
		watch.holdActivity(at(-1, 10, 0), 800, 600, 40, 10);
		watch.holdSleep(at(-2, 23, 0), 5, 2, 1, 1, 0, 0, 0, 1, 0, 0, 0, 1, 1, 0, 0, 0, 0, 1, 2);
		watch.holdRun(at(-1, 18, 0), 3000, 2500, 180, 80, 90, 100, 95, 85);
		sync();
		assertEquals("[settings true, calibration true, name true, data true]", heard.toString());
		int id = user.userID;
		assertEquals("2000,1500,100,1800", TestApp.row("SELECT step, distance, calories, active_time FROM activity WHERE user_id=" + id));
		assertEquals("1200,900,60", TestApp.row("SELECT d.step, d.distance, d.calories FROM activity_detail d JOIN activity a "
				+ "ON a.activity_id = d.activity_id WHERE d.hour = 9 AND a.user_id=" + id));
		assertEquals("4800,3000,1800,600", TestApp.row("SELECT sleep_time, deep_sleep_time, light_sleep_time, wake_up_time FROM sleep WHERE user_id=" + id));
		assertTrue(TestApp.row("SELECT record FROM sleep WHERE user_id=" + id).startsWith("2,2,2,2,2,1,1,1,1,1,1,1,1,1,1,0,0"));
		assertEquals("3000,2500,180,300,90", TestApp.row("SELECT step, distance, calories, exercise_time, average_speed FROM run WHERE user_id=" + id));
		// Strides of 70 and 95 are stored during the calibration step of the chain.
		assertEquals("70,95", TestApp.row("SELECT walk_stride, run_stride FROM calibration WHERE user_id=" + id));
		// A completed sync stamps lastSyncDate in the saved settings.
		assertNotNull(SettingsManager.getInstance().loadSettings(user).lastSyncDate);
		assertEquals("Ann", watch.userName());
	}

	@Test
	public void allSettingsComeFromTheWatch() {
		connectAndLink("M14-690D");
		manager.getAllSettings();
		watch.pump(100);
		assertEquals("[all settings true]", heard.toString());
		Settings settings = Session.getInstance().settings;
		assertEquals(12000, settings.goalSteps);
		assertEquals(2500, settings.goalCalories);
		assertEquals(Settings.TimeFormat.FORMAT_24, settings.timeFormat);
		assertEquals((22 * 60 + 30) * 60, settings.timeToBed);
		assertEquals((7 * 60 + 30) * 60, settings.goalSleep);
		assertEquals(33, Session.getInstance().user.deviceAge);
		assertEquals(178, Session.getInstance().user.height);
		assertEquals(72, Session.getInstance().user.weight);
	}

	@Test
	public void settingsStrideNameVibrationZonesRemindersAndEventsReachTheWatch() {
		connectAndLink("M14-690D");
		Session session = Session.getInstance();
		session.settings.goalSteps = 15000;
		manager.setSettings(0);
		watch.pump(100);
		// Bytes 8 and 9 of settings packet 1 form the goal as a little-endian 16-bit number: 15000
		// = 0x3A98, sent low byte first.
		assertEquals(15000, (watch.settings(1)[8] & 0xff) | (watch.settings(1)[9] & 0xff) << 8);
		session.calibration.walkStride = 72;
		session.calibration.runStride = 101;
		manager.syncCalibration();
		watch.pump(100);
		assertArrayEquals(new int[] { 72, 101 }, watch.strides());
		// The calibration sync both sends the strides to the watch and stores them in the
		// calibration row.
		assertEquals("72,101", TestApp.row("SELECT walk_stride, run_stride FROM calibration WHERE user_id=" + user.userID));
		manager.syncUsername();
		watch.pump(100);
		assertEquals("Ann", watch.userName());
		manager.sendVibrationControl();
		watch.pump(100);
		assertEquals("SDVC", new String(watch.vibration(), 0, 4));
		session.heartRateSettings.selectedZoneIndex = 2;
		manager.syncHeartRateSettings();
		watch.pump(100);
		assertEquals(2, watch.heartRateZones()[0]);
		Reminder walk = new Reminder("Walk");
		walk.eventID = 2;
		manager.setReminder(walk);
		watch.pump(100);
		assertArrayEquals(new byte[] { 6, 0, 23, 0, 7, 0, 4, 0, (byte) 0x80 }, watch.reminder(2));
		Reminder dentist = new Reminder("Dentist");
		dentist.eventID = 3;
		manager.setEvent(dentist);
		watch.pump(100);
		assertEquals("Dentist", watch.event(3));
		// Each job reports exactly once, in the order it was called.
		assertEquals("[settings true, calibration true, name true, vibration true, zones true, reminder true, event true]",
				heard.toString());
	}

	@Test
	public void gpsWatchRecordsAndTracksAreSynced() throws Exception {
		connectAndLink("M15-176D");
		Date start = at(-1, 7, 0);
		watch.holdRun(start, 1500, 1200, 90, 100, 110, 120, 120);
		// The 48 locations checked below are 4 × 60 / 5: sample 0 carries the first point, and
		// sample 47 carries the last point's longitude and its heart rate of 135.
		watch.holdTrack(start, 60, new double[] { 22.3, 114.2, 10, 120 }, new double[] { 22.301, 114.201, 11, 125 },
				new double[] { 22.302, 114.202, 12, 130 }, new double[] { 22.303, 114.203, 12, 135 });
		sync();
		final List<String> tracks = new ArrayList<String>();
		TrackRecordManager.getInstance().setListener(new TrackRecordManagerListener() {
			public void onTrackDataSync(boolean success) {
				tracks.add("synced " + success);
			}
		});
		TrackRecordManager.getInstance().syncTrackRecord();
		watch.pump(100);
		assertEquals("[synced true]", tracks.toString());
		TrackData track = null;
		// Polls at most 100 times, 20 ms apart, so about 2 s, until the parsed track has
		// locations.
		for (int i = 0; i < 100 && (track == null || track.locations.isEmpty()); i++) {
			Thread.sleep(20); // the track is parsed on another thread
			track = RunManager.getInstance().getTrackData(start);
		}
		// The file name comes from the watch's track record.
		assertEquals("R000001", track.fileName);
		assertEquals(4 * 60 / 5, track.locations.size());
		assertEquals(22.3, track.locations.get(0).location.getLatitude(), 0.0001);
		assertEquals(114.203, track.locations.get(47).location.getLongitude(), 0.0001);
		assertEquals(135, (int) track.heartRates.get(47));
	}

	@Test
	public void packetsTheWatchSendsByItselfGoBeforeTheCommandRunning() throws Exception {
		connectAndLink("M14-690D");
		watch.holdActivity(at(-1, 9, 0), 1200, 900, 60, 20);
		final List<String> actions = new ArrayList<String>();
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				actions.add(intent.getStringExtra("action"));
			}
		}, new IntentFilter("DeviceManager.Intent"));
		manager.syncData();
		// The find press and the weather request arrive while syncData is waiting. The weather
		// answer is reported before the data callback, and the find press turns into a ShowAlert
		// broadcast through LocalBroadcastManager.
		watch.pressFind(true);
		watch.askWeather();
		watch.pump(100);
		assertEquals("[weather true, data true]", heard.toString());
		assertEquals("[DeviceManager.ShowAlert]", actions.toString());
		assertTrue(Session.getInstance().isFirst);
		// The day's data is still stored even though packets from the watch came in between.
		assertEquals("1200", TestApp.row("SELECT step FROM activity WHERE user_id=" + user.userID));
		// a GPS position in the south and west, and the watch's start button while the phone is idle
		watch.sendPosition(-33.8688, -70.6693, 12.5);
		watch.pump(100);
		assertEquals(12.5, WorkoutManager.getInstance().getSpeed(), 0.01);
		// WorkoutManager keeps the last position in a private field, which is read by reflection.
		Field position = WorkoutManager.class.getDeclaredField("locationRecord");
		position.setAccessible(true);
		assertEquals(-33.8688, ((LocationRecord) position.get(WorkoutManager.getInstance())).getLatitude(), 0.0001);
		assertEquals(-70.6693, ((LocationRecord) position.get(WorkoutManager.getInstance())).getLongitude(), 0.0001);
		// A start pressed on the watch while the phone is idle puts WorkoutManager into
		// RUN_MODE_START and the watch into exercise.
		watch.pressWorkout(Watch.START);
		watch.pump(500);
		assertEquals(WorkoutManager.RunMode.RUN_MODE_START, WorkoutManager.getInstance().runMode);
		assertTrue(watch.isExercising());
	}

	@Test
	public void alertsAreSplitIntoPacketsForTheWatch() {
		connectAndLink("M14-690D");
		manager.sendTelephone("Christopher Columbus-Smith");
		manager.sendMessage("Bob", "See you at 7 at the station");
		manager.sendWeather(3, -4);
		watch.pump(100);
		// The watch puts each alert back together from its packets, tagged CALL: or MSG: by kind,
		// so the texts compare whole.
		assertEquals("[CALL:Christopher Columbus-Smith, MSG:Bob:See you at 7 at the station]", watch.alerts().toString());
		// The negative temperature must arrive as -4.
		assertArrayEquals(new int[] { 3, -4 }, watch.weather());
	}

	@Test
	public void aWatchThatDoesNotAnswerTimesOut() throws Exception {
		connectAndLink("M14-690D");
		// From here the watch stops answering.
		watch.setSilent(true);
		manager.syncData();
		watch.pump(100);
		// The timeout check compares real times, so 9.1 s of real waiting is what makes the wait
		// count as too long; the pump afterwards lets the check run and report it.
		Thread.sleep(9100); // the check compares real times
		watch.pump(10000);
		assertEquals("[timeout]", heard.toString());
	}
}
