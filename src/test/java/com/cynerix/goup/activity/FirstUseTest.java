/*
 * Drives the first-time screen a new user reaches from the launcher through each of its ways out:
 * skipping the watch, reading the manual, and linking a watch that belongs either to nobody yet or
 * to a user already stored on this phone. Each test starts from FirstUseSteps.start, which resets
 * the app's singletons and checks that StartActivity opened NewFirstTimeActivity. It then installs
 * a Watch on the application and builds the screen from the intent the launcher started, in that
 * order, so the reset comes before both.
 */
package com.cynerix.goup.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.cynerix.goup.R;
import com.cynerix.goup.hosts.Hosts;
import com.cynerix.goup.hosts.Watch;
import com.cynerix.goup.manager.DeviceInfoManager;
import com.cynerix.goup.manager.SettingsManager;
import com.cynerix.goup.manager.UserManager;
import com.cynerix.goup.model.DeviceInfo;
import com.cynerix.goup.model.Settings;
import com.cynerix.goup.model.User;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The first-time screen of a new user (StartActivity -> NewFirstTimeActivity). */
@RunWith(RobolectricTestRunner.class)
public class FirstUseTest {

	/**
	 * Built afresh in setUp from the launcher's intent, so each test gets a new first-time screen
	 * and its own Watch.
	 */
	private NewFirstTimeActivity screen;
	private Watch watch;

	@Before
	public void setUp() throws Exception {
		Intent first = FirstUseSteps.start();
		watch = Watch.install(RuntimeEnvironment.getApplication());
		screen = Robolectric.buildActivity(NewFirstTimeActivity.class, first).setup().get();
	}

	/**
	 * Names the activity the screen started next, followed by its startFragment extra, or -1 when
	 * the extra is absent; the sign-up form gives "com.cynerix.goup.activity.SignUpActivity -1".
	 * If the screen started nothing, next is null and this throws.
	 */
	private String nextScreen() {
		Intent next = shadowOf(screen).getNextStartedActivity();
		return next.getComponent().getClassName() + " " + next.getIntExtra("startFragment", -1);
	}

	@Test
	public void iDontHaveOneOpensTheTabs() {
		screen.findViewById(R.id.iDontHaveButton).performClick();
		// Skipping the watch opens the tabs on the home screen, and the first-time screen
		// finishes.
		assertEquals(TabActivity.class.getName() + " " + TabActivity.StartFragment.HOME.ordinal(), nextScreen());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void manualOpensInItsWebView() {
		// The manual's address comes from this system property, built by Hosts.url; the screen
		// then loads manuals/find.php under it.
		System.setProperty("goup.url.manual", Hosts.url("/manual"));
		screen.findViewById(R.id.useManualButton).performClick();
		// Idling the main looper lets the work posted by the click run before the WebView is read.
		shadowOf(Looper.getMainLooper()).idle();
		WebView web = (WebView) screen.findViewById(R.id.webView1);
		assertEquals(Hosts.url("/manual/manuals/find.php"), shadowOf(web).getLastLoadedUrl());
		// A progress dialog shows while the page loads. It closes in the WebView client's
		// onPageFinished, which the test calls itself because Robolectric's WebView loads nothing.
		ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		assertFalse(loading.isShowing());
	}

	@Test
	public void iHaveOneLinksANewWatchAndOpensTheSignUpForm() {
		// Links a watch that no stored user owns. The screen stays connected to it, then opens the
		// sign-up form with no startFragment extra.
		FirstUseSteps.iHaveOne(screen, watch);
		assertTrue(watch.isConnected());
		assertEquals(SignUpActivity.class.getName() + " -1", nextScreen());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void iHaveOneWithTheWatchOfAKnownUserOpensTheTabs() {
		// the watch's owner signed up on this phone before
		User user = new User("Ann", "Lee", "ann@example.org", "", new Date(0), 40, 60, 170, User.Gender.FEMALE, "");
		// The user, settings, calibration and device info are all stored before iHaveOne, so the
		// linked watch's address already maps to a known user.
		user.userID = UserManager.getInstance().addUser(user);
		SettingsManager.getInstance().addSettings(new Settings(), user);
		SettingsManager.getInstance().addCalibration(user);
		DeviceInfoManager.getInstance().updateDeviceInfo(new DeviceInfo(watch.getDevice().getAddress(), "Smart Gear",
				"M14-690D", 1, new Date(), "1-2-3-4-5", "1"), user);

		FirstUseSteps.iHaveOne(screen, watch);
		assertEquals(TabActivity.class.getName() + " " + TabActivity.StartFragment.HOME.ordinal(), nextScreen());
		Application app = RuntimeEnvironment.getApplication();
		// Linking a known watch signs its owner in by storing their id under userID in
		// MyPreferences, the same key StartActivityTest sets for a stored user.
		assertEquals(user.userID, app.getSharedPreferences("MyPreferences", 0).getInt("userID", 0));
	}
}
