package com.cynerix.goup;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;

import com.cynerix.goup.activity.StartActivity;
import com.cynerix.goup.activity.TabActivity;
import com.cynerix.goup.db.GoUpDB;
import com.cynerix.goup.manager.DeviceInfoManager;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.manager.SettingsManager;
import com.cynerix.goup.manager.UserManager;
import com.cynerix.goup.model.DeviceInfo;
import com.cynerix.goup.model.Settings;
import com.cynerix.goup.model.User;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The app as a test finds it: its singletons started afresh (as a new process has them), a signed-up user, the start. */
public class TestApp {

	public static final String WATCH = "D0:39:72:A1:10:01"; // the address of the watch stand-in

	/**
	 * Names are relative to com.cynerix.goup, and each class must declare a static field named
	 * "instance", or freshApp throws. A singleton missing here keeps its state from an earlier
	 * test.
	 */
	private static final String[] SINGLETONS = { "db.FoodDB", "db.GoUpDB", "db.GpsDB", "gps.TrackRecordManager",
			"manager.ActivityManager", "manager.BleUpgradeManager", "manager.ConnectionManager", "manager.CurrentWorkoutManager",
			"manager.DeviceInfoManager", "manager.DeviceManager", "manager.DeviceManagerByHrm", "manager.FoodManager",
			"manager.FoodRecordManager", "manager.GpsRecordManager", "manager.HeartRateManager", "manager.HeartRateSettingsManager",
			"manager.HostLocationManager", "manager.NotificationInfoManager", "manager.ReminderManager", "manager.RunManager",
			"manager.ScheduleManager", "manager.Session", "manager.SettingsManager", "manager.SleepManager",
			"manager.UpgradeManager", "manager.UserManager", "manager.WorkoutManager", "newcocloud.CloudManager",
			"service.CallMonitorService", "signup.RegistrationManager", "thirdpartycloud.RunKeeperManager",
			"thirdpartycloud.StravaManager", "thirdpartycloud.UnderArmourManager" };

	/** The app's singletons outlive a test in the one JVM: start them afresh, as a new process would. */
	public static void freshApp() throws Exception {
		for (String name : SINGLETONS) {
			// getDeclaredField finds only fields declared on the class itself, not inherited ones.
			Field instance = Class.forName("com.cynerix.goup." + name).getDeclaredField("instance");
			instance.setAccessible(true);
			// Nulling the static field drops the old instance together with everything it held.
			instance.set(null, null);
		}
		// LocalBroadcastManager is a process-wide singleton as well; its receivers from earlier
		// tests would otherwise still get broadcasts.
		Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
		broadcasts.setAccessible(true);
		broadcasts.set(null, null);
		// AsyncTasks run at once, so that none outlives the test and answers into the next one
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/** A user stored as SignUpActivity stores one, with the watch paired; the app set up as the start does. */
	public static User signUp() throws Exception {
		// freshApp runs first, so the user goes into newly made managers rather than ones left
		// from an earlier test.
		freshApp();
		Application app = RuntimeEnvironment.getApplication();
		Session.getInstance().setUp(app);
		User user = new User("Ann", "Lee", "ann@example.org", "", new Date(0), 40, 60, 170, User.Gender.FEMALE, "");
		// The id that addUser returns is kept on the user, so settings, device info and session
		// all refer to the same row.
		user.userID = UserManager.getInstance().addUser(user);
		Settings settings = new Settings();
		settings.vibrationOn = true;
		SettingsManager.getInstance().addSettings(settings, user);
		SettingsManager.getInstance().addCalibration(user);
		DeviceInfoManager.getInstance().updateDeviceInfo(new DeviceInfo(WATCH, "Smart Gear", "M14-690D", 211, new Date(),
				"SN" + user.userID, ""), user);
		// The id is stored before loadUser reads it, so Session.user is set before any screen
		// opens.
		Session.getInstance().setPreferenceUserID(user.userID);
		Session.getInstance().loadUser();
		return user;
	}

	/** The launcher, then the screen it opens (TabActivity, with the home screen). */
	public static TabActivity launch() {
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		// StartActivity only starts the next screen; Robolectric records that intent, and
		// TabActivity is built from it.
		Intent next = shadowOf(start).getNextStartedActivity();
		return Robolectric.buildActivity(TabActivity.class, next).setup().get();
	}

	public static TabActivity start() throws Exception {
		signUp();
		return launch();
	}

	/** Creates the service the app started, as Android would (Robolectric does not). */
	public static <T extends Service> T startedService(Class<T> serviceClass) {
		Intent intent;
		// Each call takes one recorded start off the list, so starts of other services are dropped
		// on the way. The result is null when no start of this class remains.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (intent.getComponent().getClassName().equals(serviceClass.getName())) {
				return Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1).get();
			}
		}
		return null;
	}

	/** Picks a menu entry, as the user does with the current screen's select button. */
	public static void menu(TabActivity tab, int item) {
		// Idles first, so a pending fragment change has taken effect before the select button is
		// looked up.
		idle();
		tab.getFragmentManager().findFragmentById(R.id.contentFragment).getView().findViewById(R.id.selectButton).performClick();
		shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(item);
		idle();
	}

	/** The dialog shown last; its view (an input, a picker); its positive button; an item of its list. */
	public static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	public static View dialogView() {
		// Works only for dialogs given a view: that view is the single child of
		// android.R.id.custom.
		return ((ViewGroup) dialog().findViewById(android.R.id.custom)).getChildAt(0);
	}

	public static void ok() {
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	public static void pick(int item) {
		shadowOf(dialog().getListView()).performItemClick(item);
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (background work answers on it), at most 10 s. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// 500 rounds of 20 ms is about 10 s. On timeout it returns without failing, so the
		// caller's own assertion has to fail.
		for (int i = 0; i < 500 && !condition.call(); i++) {
			idle();
			Thread.sleep(20);
		}
	}

	/** The first row of the query on the app's database, its columns joined by commas ("" when none). */
	public static String row(String sql) {
		// A NULL column comes back from getString as null, which StringBuilder appends as "null".
		// No row gives "".
		Cursor c = GoUpDB.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase().rawQuery(sql, null);
		StringBuilder s = new StringBuilder();
		if (c.moveToFirst()) {
			for (int i = 0; i < c.getColumnCount(); i++) {
				s.append(i > 0 ? "," : "").append(c.getString(i));
			}
		}
		c.close();
		return s.toString();
	}
}
