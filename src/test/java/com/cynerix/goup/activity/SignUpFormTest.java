/*
 * Takes one new user from the launcher, through linking a new watch, to the sign-up form. It fills
 * in the name and email and checks what pressing next stores and opens. The result is read back
 * from the managers: the user found by the watch's address, that user's settings and calibration,
 * and the session's current user. The tabs are then built from the started intent to reach the
 * first-time settings screen.
 */
package com.cynerix.goup.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.cynerix.goup.R;
import com.cynerix.goup.fragment.SettingsFragment;
import com.cynerix.goup.hosts.Watch;
import com.cynerix.goup.manager.DeviceInfoManager;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.manager.SettingsManager;
import com.cynerix.goup.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The sign-up form a new watch opens: the user, settings and calibration, tied to the watch, then first-time settings. */
@RunWith(RobolectricTestRunner.class)
public class SignUpFormTest {

	@Test
	public void signUpCreatesTheUserOfTheWatchThenOpensFirstTimeSettings() throws Exception {
		Intent first = FirstUseSteps.start();
		Watch watch = Watch.install(RuntimeEnvironment.getApplication());
		NewFirstTimeActivity firstTime = Robolectric.buildActivity(NewFirstTimeActivity.class, first).setup().get();
		FirstUseSteps.iHaveOne(firstTime, watch);
		// The intent the first-time screen started after linking is the sign-up form's. It is
		// passed on unchanged, so the form gets whatever extras the first-time screen set.
		Intent form = shadowOf(firstTime).getNextStartedActivity();

		SignUpActivity screen = Robolectric.buildActivity(SignUpActivity.class, form).setup().get();
		watch.pump(100);	// link again and read the watch's settings
		((EditText) screen.findViewById(R.id.firstNameEditText)).setText("Dan");
		((EditText) screen.findViewById(R.id.lastNameEditText)).setText("Ng");
		((EditText) screen.findViewById(R.id.emailEditText)).setText("dan@example.org");
		// Next stores the new user; fields not typed here, such as height, are filled from what
		// the watch sent.
		screen.findViewById(R.id.nextButton).performClick();

		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(TabActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(TabActivity.StartFragment.FIRST_TIME_SETTINGS.ordinal(), next.getIntExtra("startFragment", -1));
		// Looking the user up by the watch's address shows that the device info was stored and
		// tied to the new user.
		User user = DeviceInfoManager.getInstance().getUserByDeviceID(watch.getDevice().getAddress());
		assertEquals("Dan Ng dan@example.org", user.firstName + " " + user.lastName + " " + user.email);
		assertEquals(178, user.height);	// from the watch's own settings
		assertNotNull(SettingsManager.getInstance().loadSettings(user));
		assertNotNull(SettingsManager.getInstance().loadCalibration(user));
		// The new user also becomes the session's current user without a new launch.
		assertEquals(user.userID, Session.getInstance().user.userID);

		TabActivity tabs = Robolectric.buildActivity(TabActivity.class, next).setup().get();
		SettingsFragment settings = (SettingsFragment) tabs.getFragmentManager().findFragmentById(R.id.contentFragment);
		// isFirst marks the settings screen opened for first-time setup; TabActivityTest also
		// shows its next button as visible.
		assertTrue(settings.isFirst);
	}
}
