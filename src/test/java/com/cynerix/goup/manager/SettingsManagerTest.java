/*
 * Checks the round trip from the watch's all-settings packet to stored rows and back. signUp
 * resets the shared Session, parses the packet into a user and settings, stores them with a
 * calibration and reloads them. The test then changes the settings, strides, heart-rate zones and
 * weight, and checks that a fresh loadUser returns each changed value. Session and the manager
 * singletons are shared state, so signUp must run before anything reads session.user or
 * session.settings; SleepManagerTest calls it for its own setup too.
 */
package com.cynerix.goup.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cynerix.goup.ble.commandhandler.SetStrideHandler;
import com.cynerix.goup.model.HeartRateSettings;
import com.cynerix.goup.model.Settings;
import com.cynerix.goup.model.User;
import com.cynerix.goup.util.AndUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsManagerTest {

	// The watch's all-settings answer (SettingsManager:76-109): 24 h, km, male, 35 years, 178 cm, 72 kg, idle alert on,
	// bed 22:30, wake 6:45, window 20 min, sleep goal 8 h, 12000 steps, 2200 kcal, idle 1 h
	static final byte[] ALL_SETTINGS = bytes(
			"00 00 00 00 00 00 01 00 01 01 23 b2 48 00 01 00 00 00 00 00"
			+ " 10 16 1e 06 2d 14 08 00 e0 2e 00 98 08 01 00 00 00 00 00 00");

	/**
	 * Turns space-separated hex pairs into bytes; the split pattern accepts runs of spaces, and
	 * the cast makes values above 7f negative, so "ff" gives -1. An empty string still splits into
	 * one empty part, which Integer.parseInt rejects.
	 */
	static byte[] bytes(String hex) {
		String[] parts = hex.trim().split(" +");
		byte[] data = new byte[parts.length];
		for (int i = 0; i < parts.length; i++) {
			data[i] = (byte) Integer.parseInt(parts[i], 16);
		}
		return data;
	}

	// The start, then SignUpActivity.performSignUp on the watch's settings: the user, settings and calibration are stored and loaded
	static User signUp() {
		Session session = Session.getInstance();
		session.setUp(RuntimeEnvironment.getApplication());
		// Clearing the user and settings makes the checks below depend on what
		// parseAllSettingsData and loadUser produce, not on an earlier test's state.
		session.user = null;
		session.settings = null;
		SettingsManager.getInstance().parseAllSettingsData(ALL_SETTINGS);
		User deviceUser = session.user;
		// The birthday is day 1 of month 1 of the current year minus the age the watch reports,
		// which the getAge() assertion of 35 relies on.
		Date birthday = AndUtils.getDateByInt(Calendar.getInstance().get(Calendar.YEAR) - deviceUser.deviceAge, 1, 1,
				TimeZone.getDefault());
		// nanoTime gives each call a different e-mail, so repeated sign-ups in one run register
		// separate users.
		String email = "ann" + System.nanoTime() + "@example.com";
		User user = new User("Ann", "O'Neil", email, "", birthday, deviceUser.deviceAge, deviceUser.weight,
				deviceUser.height, deviceUser.gender, "");
		Settings settings = session.settings;
		// The packet does not set these two goals; setting them here lets the test check that
		// goalDistance survives the store and reload.
		settings.goalExerciseTime = 3600;
		settings.goalDistance = 5000;
		// The ID returned by addUser is written into user before addSettings and addCalibration
		// receive it, so this call must come first.
		user.userID = UserManager.getInstance().addUser(user);
		SettingsManager.getInstance().addSettings(settings, user);
		SettingsManager.getInstance().addCalibration(user);
		// The stored preference ID is set before loadUser, which then fills the session from the
		// rows just added.
		session.setPreferenceUserID(user.userID);
		session.loadUser();
		return session.user;
	}

	@Test
	public void signUpThenSettingsStrideAndZonesAreSavedAndLoaded() {
		User user = signUp();
		Session session = Session.getInstance();
		assertEquals("O'Neil", user.lastName);
		assertEquals(User.Gender.MALE, user.gender);
		assertEquals(35, user.getAge());
		assertEquals(178, user.height);
		assertEquals(72, user.weight);
		assertTrue(UserManager.getInstance().isUserExist(user.email));
		Settings settings = session.settings;
		assertEquals(Settings.TimeFormat.FORMAT_24, settings.timeFormat);
		assertEquals(Settings.DateFormat.FORMAT_DDMM, settings.dateFormat);
		assertEquals(12000, settings.goalSteps);
		assertEquals(2200, settings.goalCalories);
		// Bed and wake times are seconds after midnight: 22:30 is (22 * 60 + 30) * 60 = 81000.
		assertEquals((22 * 60 + 30) * 60, settings.timeToBed);
		assertEquals((6 * 60 + 45) * 60, settings.wakeUpTime);
		// The 20-minute window is kept in seconds, 20 * 60 = 1200.
		assertEquals(1200, settings.window);
		assertEquals(8 * 3600, settings.goalSleep);
		assertEquals(3600, settings.idleTime);
		assertTrue(settings.idleTimeOn && settings.alarmOn);
		assertEquals(5000, settings.goalDistance);
		// A new calibration has no run stride; the stride packet handled below is what sets it.
		assertEquals(0, session.calibration.runStride);

		// SettingsFragment saves its changes; the watch echoes the strides (SetStrideHandler); the zones are saved
		settings.distanceUnit = Settings.DistanceUnit.MILE;
		settings.goalExerciseDistanceM = 3000;
		// lastSyncDate gets a fixed time so the reloaded value can be compared by equality.
		settings.lastSyncDate = AndUtils.getDateByInt(2015, 3, 10, 8, 0, 0, session.appTimeZone);
		SettingsManager.getInstance().save(settings, user);
		byte[] stride = bytes("52 45 47 55 00 00 46 5f 00 00 00 00 00 00 00 00 00 00 00 00");
		// The handler stores the strides the watch echoes into the session's calibration; the
		// reload below expects walk 70 and run 95.
		new SetStrideHandler().handleData(stride, AndUtils.stringFromBytes(stride));
		HeartRateSettingsManager.getInstance().save(new HeartRateSettings(90, 110, 110, 130, 130, 150, 2), user);
		user.weight = 70;
		UserManager.getInstance().save(user);

		// Clearing the session again forces loadUser to read every value asserted below from
		// storage rather than from the objects just edited.
		session.user = null;
		session.settings = null;
		session.loadUser();
		assertEquals(70, session.user.weight);
		assertEquals(Settings.DistanceUnit.MILE, session.settings.distanceUnit);
		assertEquals(3000, session.settings.goalExerciseDistanceM, 0.01);
		assertEquals(settings.lastSyncDate, session.settings.lastSyncDate);
		assertEquals(70, session.calibration.walkStride);
		assertEquals(95, session.calibration.runStride);
		assertEquals(150, session.heartRateSettings.getCurrentMax());
		// 70 kg is about 154.3 lb (70 × 2.2046 ≈ 154.32), inside the 0.1 tolerance.
		assertEquals(154.3f, UserManager.getInstance().getWeightInLB(session.user), 0.1f);
	}
}
