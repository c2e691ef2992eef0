package com.cynerix.goup.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.cynerix.goup.R;
import com.cynerix.goup.db.GoUpDB;
import com.cynerix.goup.hosts.Watch;
import com.cynerix.goup.manager.ActivityManager;
import com.cynerix.goup.manager.ConnectionManager;
import com.cynerix.goup.manager.DeviceInfoManager;
import com.cynerix.goup.manager.DeviceManager;
import com.cynerix.goup.manager.DeviceManagerByHrm;
import com.cynerix.goup.manager.HeartRateManager;
import com.cynerix.goup.manager.RunManager;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.manager.SettingsManager;
import com.cynerix.goup.manager.SleepManager;
import com.cynerix.goup.manager.UpgradeManager;
import com.cynerix.goup.manager.UserManager;
import com.cynerix.goup.manager.WorkoutManager;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Steps of a new user's first use, shared by the first-use and account tests. */
public class FirstUseSteps {

	/** The app's singletons outlive a test in the one JVM: start them afresh, as a new process would (as DeviceManagerTest does). */
	public static void freshApp() throws Exception {
		for (Class<?> c : new Class<?>[] { Session.class, GoUpDB.class, DeviceManager.class, DeviceManagerByHrm.class,
				DeviceInfoManager.class, ConnectionManager.class, UserManager.class, SettingsManager.class,
				ActivityManager.class, SleepManager.class, RunManager.class, HeartRateManager.class,
				UpgradeManager.class, WorkoutManager.class, com.cynerix.goup.gps.TrackRecordManager.class }) {
			Field instance = c.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
		broadcasts.setAccessible(true);
		broadcasts.set(null, null);
	}

	/** The launcher of a new user: returns the screen it opens (the first-time screen). */
	public static Intent start() throws Exception {
		freshApp();
		Intent next = shadowOf(Robolectric.buildActivity(StartActivity.class).setup().get()).getNextStartedActivity();
		assertEquals(NewFirstTimeActivity.class.getName(), next.getComponent().getClassName());
		return next;
	}

	/** "I have one": scan, "device found" -> yes, pick the watch from the list; it connects and links. */
	public static void iHaveOne(NewFirstTimeActivity screen, Watch watch) {
		screen.findViewById(R.id.iHaveButton).performClick();
		watch.pump(3100);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Smart Gear", list.getListView().getAdapter().getItem(0).toString());
		shadowOf(list).clickOnItem(0);
		watch.pump(1500);
		watch.pump(100);
	}
}
