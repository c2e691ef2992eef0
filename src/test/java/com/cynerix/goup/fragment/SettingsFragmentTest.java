/*
 * Drives the settings screen through its picker dialogs. It checks what is saved to the user,
 * settings and calibration tables, and what a simulated watch receives on sync. Each small helper
 * taps a field, sets the dialog it opened (a list item, a number wheel, a time picker or a text
 * field) and accepts it. The tests switch to another menu entry before reading the database, since
 * leaving the screen is what stores the values. The first-time test starts TabActivity with a
 * startFragment extra instead of going through the menu.
 */
package com.cynerix.goup.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.cynerix.goup.R;
import com.cynerix.goup.TestApp;
import com.cynerix.goup.activity.TabActivity;
import com.cynerix.goup.hosts.Watch;
import com.cynerix.goup.manager.DeviceInfoManager;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.model.DeviceInfo;
import com.cynerix.goup.model.Settings;
import com.cynerix.goup.model.User;
import com.cynerix.goup.util.AndUtils;

import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

	private TabActivity tab;

	private void tap(int id) {
		tab.findViewById(id).performClick();
		TestApp.idle();
	}

	private void pick(int id, int item) {
		tap(id);
		TestApp.pick(item);
	}

	private void number(int id, int value) {
		tap(id);
		((NumberPicker) TestApp.dialogView()).setValue(value);
		TestApp.ok();
	}

	private void time(int id, int hour, int minute) {
		tap(id);
		((TimePickerDialog) TestApp.dialog()).updateTime(hour, minute);
		TestApp.ok();
	}

	private void type(int id, String value) {
		tap(id);
		((EditText) TestApp.dialogView()).setText(value);
		TestApp.ok();
	}

	// as the user turns the wheel (which moves the other wheel of the weight pop-up)
	private static void turn(Dialog dialog, int pickerId, int value) {
		NumberPicker picker = (NumberPicker) dialog.findViewById(pickerId);
		int old = picker.getValue();
		picker.setValue(value);
		// NumberPicker.setValue does not notify its OnValueChangeListener, so the listener is
		// called by hand with the old and new values to make the paired wheel follow.
		shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, value);
	}

	private String text(int id) {
		return ((TextView) tab.findViewById(id)).getText().toString();
	}

	private void sync(Watch watch, int button) {
		tap(button);
		// Gives the watch 4000 ms in 100 ms steps before the checks.
		for (int i = 0; i < 40; i++) {
			watch.pump(100);
		}
	}

	@Test
	public void profileUnitsAndGoalsAreSavedOnPauseAndReadBack() throws Exception {
		tab = TestApp.start();
		TestApp.menu(tab, 1);
		pick(R.id.genderTextView, 1);
		tap(R.id.ageTextView);
		((DatePickerDialog) TestApp.dialog()).updateDate(1990, 5, 15);
		TestApp.ok();
		tap(R.id.weightTextView);
		turn(TestApp.dialog(), R.id.kgNumberPicker, 72);
		TestApp.ok();
		number(R.id.heightTextView, 180);
		// 72 / 1.8² = 72 / 3.24 = 22.22, shown to one decimal as 22.2.
		assertEquals("22.2", text(R.id.bmiTextView));
		number(R.id.stepsTextView, 12000);
		type(R.id.dailyDistanceTextView, "9000");
		time(R.id.exerciseTimeTextView, 1, 15);
		type(R.id.exerciseDistanceTextView, "6000");
		pick(R.id.distanceUnitTextView, 1);
		// After the switch to miles, 6000 m / 1609.344 = 3.728, which shows as 3.73 mi.
		assertEquals("3.73 mi", text(R.id.exerciseDistanceTextView));
		number(R.id.caloriesTextView, 2100);

		TestApp.menu(tab, 0);
		// With miles chosen, the user row holds 158 for 72 kg (72 × 2.2046 = 158.7) and 70 for 180
		// cm (70.87 in), each with the fraction dropped. Gender item 1, Male, is stored as 0.
		assertEquals("0,1990-06-15 00:00:00,158,70", TestApp.row("select gender, date_of_birth, weight, height from user"));
		// goal_daily_distance_m keeps 9000 metres. goal_exercise_time is 1:15 in seconds (75 × 60
		// = 4500), and goal_distance 373 is 3.73 mi in hundredths.
		assertEquals("0,12000,2100,9000,4500,373", TestApp.row("select distance_unit, goal_steps, goal_calories, "
				+ "goal_daily_distance_m, goal_exercise_time, goal_distance from settings"));
		TestApp.menu(tab, 1);
		// The daily distance shows as 9000 / 1609.344 = 5.59 mi, and 70 inches show as 5 ft 10 in.
		assertEquals("Male 158 lb 5 ft 10 in 2100 5.59 mi 1:15:00 3.73 mi", text(R.id.genderTextView) + " "
				+ text(R.id.weightTextView) + " " + text(R.id.heightTextView) + " " + text(R.id.caloriesTextView) + " "
				+ text(R.id.dailyDistanceTextView) + " " + text(R.id.exerciseTimeTextView) + " " + text(R.id.exerciseDistanceTextView));
	}

	@Test
	public void sleepAlertsFormatsLanguagesAndZonesAreSyncedToTheWatch() throws Exception {
		User user = TestApp.signUp();
		Watch watch = Watch.install(RuntimeEnvironment.getApplication(), "M15-266D"); // in English and German
		// The session's device info names the same model as the installed watch.
		DeviceInfoManager.getInstance().updateDeviceInfo(new DeviceInfo(TestApp.WATCH, "Smart Gear", "M15-266D", 211,
				new Date(), "SN1", ""), user);
		tab = TestApp.launch();
		TestApp.menu(tab, 1);
		pick(R.id.sleepAutoTextView, 1);
		time(R.id.timeToBedTextView, 23, 10);
		time(R.id.wakeUpTextView, 6, 40);
		number(R.id.windowTextView, 15);
		pick(R.id.moveTextView, 1);
		tap(R.id.timeTextView);
		((NumberPicker) TestApp.dialog().findViewById(R.id.lbNumberPicker)).setValue(2);
		((NumberPicker) TestApp.dialog().findViewById(R.id.kgNumberPicker)).setValue(30);
		TestApp.ok();
		pick(R.id.hourlyAlertTextView, 1);
		pick(R.id.locationTextView, 2);
		number(R.id.displayTimeoutTextView, 12);
		pick(R.id.autoLapTextView, 3);
		pick(R.id.mapTextView, 1);
		pick(R.id.showFaceTextView, 0);
		time(R.id.phoneAlertStartTextView, 22, 0);
		time(R.id.phoneAlertEndTextView, 7, 5);
		pick(R.id.incomingCallTextView, 0);
		pick(R.id.timeFormatTextView, 1);
		pick(R.id.deviceLanguageTextView, 1);
		pick(R.id.heartRateLevelTextView, 1);
		number(R.id.heartRateUpperBoundTextView, 150);
		number(R.id.heartRateLowerBoundTextView, 110);
		// The height feeds the stride values that are compared with the calibration table after
		// the sync.
		number(R.id.heightTextView, 180);
		assertEquals("Auto 23:10 6:40 15 min On 2:30 Waist Baidu German",
				text(R.id.sleepAutoTextView) + " " + text(R.id.timeToBedTextView) + " " + text(R.id.wakeUpTextView) + " "
				+ text(R.id.windowTextView) + " " + text(R.id.moveTextView) + " " + text(R.id.timeTextView) + " "
				+ text(R.id.locationTextView) + " " + text(R.id.mapTextView) + " " + text(R.id.deviceLanguageTextView));

		sync(watch, R.id.syncButton);
		assertEquals(1, watch.settings(0)[6]); // 24 h
		// Bytes 1 to 5 of settings block 1 carry bed time, wake time and the 15-minute window, in
		// that order.
		assertArrayEquals(new byte[] {23, 10, 6, 40, 15}, Arrays.copyOfRange(watch.settings(1), 1, 6));
		assertArrayEquals(new byte[] {2, 30}, Arrays.copyOfRange(watch.settings(1), 13, 15));
		assertArrayEquals(new byte[] {1, 22, 0, 7, 5}, Arrays.copyOfRange(watch.settings(2), 0, 5));
		assertArrayEquals(new byte[] {(byte) Settings.Language.GERMAN.ordinal(), (byte) Settings.AutoLap.DISTANCE_2KM.ordinal(), 1},
				Arrays.copyOfRange(watch.settings(3), 11, 14));
		// 150 needs a cast because it exceeds the signed byte range and wraps to -106. 110 and 150
		// are the chosen lower and upper bounds.
		assertArrayEquals(new byte[] {1, 100, 120, 110, (byte) 150, (byte) 140, (byte) 160}, watch.heartRateZones());
		assertEquals(0, watch.vibration()[5]); // calls: off
		assertEquals(TestApp.row("select walk_stride, run_stride from calibration"), watch.strides()[0] + "," + watch.strides()[1]);
		assertFalse(TestApp.dialog().isShowing());
		assertEquals("12,1,1", TestApp.row("select display, map, time_format from settings"));

		// Choosing app language item 3 stores de and restarts TabActivity on the settings
		// fragment.
		pick(R.id.applanguageTextView, 3);
		Intent restart = shadowOf(tab).getNextStartedActivity();
		assertEquals(TabActivity.class.getName(), restart.getComponent().getClassName());
		assertEquals(TabActivity.StartFragment.SETTINGS.ordinal(), restart.getIntExtra("startFragment", -1));
		assertEquals("de", PreferenceManager.getDefaultSharedPreferences(tab).getString("language", null));
	}

	@Test
	public void firstTimeSyncsTheStridesOfTheHeightThenNextGoesToTheProfileAndBack() throws Exception {
		TestApp.signUp();
		Watch watch = Watch.install(RuntimeEnvironment.getApplication());
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TabActivity.class);
		intent.putExtra("startFragment", TabActivity.StartFragment.FIRST_TIME_SETTINGS.ordinal());
		// setup() takes the activity through create, start and resume, so the first-time settings
		// fragment is showing.
		tab = Robolectric.buildActivity(TabActivity.class, intent).setup().get();
		TestApp.idle();
		number(R.id.heightTextView, 160);
		sync(watch, R.id.syncButtonfirst);
		String strides = TestApp.row("select walk_stride, run_stride from calibration");
		// A 160 cm height must give non-zero strides, and the watch must hold the same pair as the
		// calibration table.
		assertFalse("0,0".equals(strides));
		assertEquals(strides, watch.strides()[0] + "," + watch.strides()[1]);

		tap(R.id.nextButton);
		assertTrue(tab.getFragmentManager().findFragmentById(R.id.contentFragment) instanceof UserFragment);
		assertTrue(tab.findViewById(R.id.nextButton).isShown());
		tap(R.id.nextButton);
		// The second next returns to settings still in first-time mode, with the 160 cm height
		// kept.
		assertTrue(((SettingsFragment) tab.getFragmentManager().findFragmentById(R.id.contentFragment)).isFirst);
		assertEquals("160 cm", text(R.id.heightTextView));
	}

	@Test
	public void withNoWatchLinkedGenderAndHeightChangeAndTheCalorieGoalFollowsTheHeight() throws Exception {
		TestApp.signUp();
		// the watch unlinked from the account, as the records' "unlink device to my account" leaves it
		DeviceInfoManager.getInstance().unlinkDevice(Session.getInstance().deviceInfo);
		tab = TestApp.launch();
		TestApp.menu(tab, 1);
		pick(R.id.genderTextView, 1);
		number(R.id.heightTextView, 180);
		assertEquals("180 cm", text(R.id.heightTextView));
		int age = AndUtils.getAge(Session.getInstance().user.dateOfBirth);
		// The calorie goal is recomputed from the age, male gender, weight 60 and the new height
		// 180, then cut to a whole number.
		assertEquals("" + (int) AndUtils.getCalories(age, User.Gender.MALE, 60, 180), text(R.id.caloriesTextView));

		TestApp.menu(tab, 0);
		// Gender item 1 is stored as 0, and the height stays 180.
		assertEquals("0,180", TestApp.row("select gender, height from user"));
	}
}
