/*
 * Checks the record screen's device and data maintenance buttons against a simulated watch and the
 * app database. Each test starts signed in, with the watch installed and menu entry 3 open.
 * confirm() presses a button, accepts its yes/no dialog and pumps the watch for 3000 ms in 100 ms
 * steps, so the exchange is over before the asserts run.
 */
package com.cynerix.goup.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.cynerix.goup.R;
import com.cynerix.goup.TestApp;
import com.cynerix.goup.activity.NewFirstTimeActivity;
import com.cynerix.goup.activity.TabActivity;
import com.cynerix.goup.hosts.Watch;
import com.cynerix.goup.manager.ActivityManager;
import com.cynerix.goup.manager.RunManager;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.model.User;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RecordFragmentTest {

	private TabActivity tab;
	private Watch watch;
	private User user;

	@Before
	public void openTheRecords() throws Exception {
		user = TestApp.signUp();
		watch = Watch.install(RuntimeEnvironment.getApplication());
		tab = TestApp.launch();
		TestApp.menu(tab, 3);
	}

	// a button, then "yes" on its confirmation, then the watch answers
	private void confirm(int button) {
		tab.findViewById(button).performClick();
		TestApp.idle();
		TestApp.ok();
		for (int i = 0; i < 30; i++) {
			watch.pump(100);
		}
	}

	private void holdAnHour() {
		// Integer division cuts the epoch milliseconds to a whole hour, so 10:47:12.345 becomes
		// 10:00:00.000. It is held again before the reset so that the reset also has data to
		// clear.
		watch.holdActivity(new Date(System.currentTimeMillis() / 3600000 * 3600000), 800, 600, 40, 10);
	}

	@Test
	public void clearAndResetTheWatchThenUnlinkIt() throws Exception {
		holdAnHour();
		confirm(R.id.clearAllDeviceDatautton);
		assertTrue(watch.isConnected());
		assertFalse(watch.holdsData());
		holdAnHour();
		confirm(R.id.resetDeviceButton);
		assertFalse(watch.holdsData());
		confirm(R.id.unlinkDeviceButton);
		assertFalse(watch.isConnected());
		assertTrue(Session.getInstance().deviceInfo != null);

		// After a plain unlink the session still holds the device info, and clearing data
		// reconnects the watch. Only the account unlink empties the session and leaves the device
		// row with an empty user_id.
		confirm(R.id.clearAllDeviceDatautton);
		assertTrue(watch.isConnected());
		confirm(R.id.unlinkDeviceToAccountButton);
		assertFalse(watch.isConnected());
		assertNull(Session.getInstance().deviceInfo);
		assertEquals(TestApp.WATCH, TestApp.row("select device_id from device where user_id = ''"));
	}

	@Test
	public void clearMyDataThenAllAppData() throws Exception {
		Date start = new Date(System.currentTimeMillis() - 3 * 3600000);
		// The run starts three hours ago and lasts 1800000 ms, 30 minutes, so it lies wholly in
		// the past.
		RunManager.getInstance().addRunEntry(start, new Date(start.getTime() + 1800000), 1, 1800, 0, 4000, 5000, 300, 100,
				120, 0, 0, 0, user.userID);
		ActivityManager.getInstance().addActivityEntry(start, 800, 600, 40, 600, 0, user.userID);
		confirm(R.id.clearAllMyDataDatautton);
		assertEquals(tab.getString(R.string.r1_data_was_cleared_successfully), shadowOf(TestApp.dialog()).getMessage().toString());
		assertEquals("0,0", TestApp.row("select (select count(*) from run), (select count(*) from activity)"));
		assertEquals("1", TestApp.row("select count(*) from user"));

		// Clearing all app data removes even the user, so the app starts the first-time screen and
		// finishes this one.
		confirm(R.id.clearAllAppDataDatautton);
		assertEquals("0", TestApp.row("select count(*) from user"));
		assertNull(Session.getInstance().user);
		assertEquals(NewFirstTimeActivity.class.getName(), shadowOf(tab).getNextStartedActivity().getComponent().getClassName());
		assertTrue(tab.isFinishing());
	}
}
