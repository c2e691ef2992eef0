/*
 * Drives the calibration screen end to end. A stored calibration and one recorded walk are seeded;
 * the walk is picked from the run list and given its real distance. The resulting stride is then
 * checked on screen, on the watch after a sync, and again on the watch and in the database after a
 * reset.
 */
package com.cynerix.goup.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cynerix.goup.R;
import com.cynerix.goup.TestApp;
import com.cynerix.goup.activity.TabActivity;
import com.cynerix.goup.hosts.Watch;
import com.cynerix.goup.manager.RunManager;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.manager.SettingsManager;
import com.cynerix.goup.model.Calibration;
import com.cynerix.goup.model.User;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CalibrateFragmentTest {


	// a walk of 1000 steps really 750 m long: stride 75 cm, synced to the watch; reset gives the strides of 170 cm
	@Test
	public void strideFromARunIsSyncedAndResetFromHeight() throws Exception {
		User user = TestApp.signUp();
		// the strides the watch gave at the first sync
		SettingsManager.getInstance().save(new Calibration(70, 95), user);
		Session.getInstance().loadUser();
		Watch watch = Watch.install(RuntimeEnvironment.getApplication());
		// The walk ends an hour before now and starts 600000 ms (ten minutes) earlier.
		Date end = new Date(System.currentTimeMillis() - 3600000L);
		RunManager.getInstance().addRunEntry(new Date(end.getTime() - 600000L), end, 1, 600, 0, 1000, 800, 40, 48, 55, 0, 0, 0,
				user.userID);
		TabActivity tab = TestApp.launch();
		TestApp.menu(tab, 6);
		tab.findViewById(R.id.startCalibrationButton).performClick();
		TestApp.idle();
		ListView runs = (ListView) tab.findViewById(R.id.runListView);
		// Only the one seeded walk is listed, so item 0 is that walk.
		assertEquals(1, runs.getCount());
		shadowOf(runs).performItemClick(0);
		AlertDialog distance = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(distance).getView()).setText("750");
		distance.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.idle();
		// 750 m over 1000 steps gives 75 cm per step.
		assertEquals("75cm", ((TextView) tab.findViewById(R.id.strideTextView)).getText().toString());

		tab.findViewById(R.id.syncButton).performClick();
		watch.pump(3000);
		// Only the walk stride changes; the run stride keeps the 95 stored before launch.
		assertArrayEquals(new int[] { 75, 95 }, watch.strides());

		TestApp.menu(tab, 6);
		tab.findViewById(R.id.resetCalibrationButton).performClick();
		watch.pump(3000);
		// After the reset, both strides differ from the seeded 70 and 95, and the calibration row
		// holds the same pair the watch received.
		assertArrayEquals(new int[] { 71, 110 }, watch.strides());
		assertEquals("71,110", TestApp.row("SELECT walk_stride, run_stride FROM calibration"));
	}
}
