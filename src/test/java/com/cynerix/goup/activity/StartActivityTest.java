/*
 * Checks where the launcher sends the app. With no stored user, it sets up the session and opens
 * the first-time screen. With a user id in MyPreferences, it opens the tabs on the dashboard in
 * the language stored in the default preferences.
 */
package com.cynerix.goup.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.cynerix.goup.R;
import com.cynerix.goup.fragment.DashboardFragment;
import com.cynerix.goup.manager.Session;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

	@Test
	public void firstLaunchOpensFirstTimeScreen() {
		StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
		// The session is set up during the launcher's start even when no user exists.
		assertTrue(Session.getInstance().hasSetUp);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(NewFirstTimeActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void launchWithStoredUserOpensDashboardInTheChosenLanguage() {
		// every sign-in stores the user so; the settings store the app language so
		RuntimeEnvironment.getApplication().getSharedPreferences("MyPreferences", 0).edit().putInt("userID", 1).commit();
		// The language preference becomes the application's locale, which is checked last, after
		// the tabs are created.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("language", "fr").commit();
		StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(TabActivity.class.getName(), next.getComponent().getClassName());
		TabActivity tab = Robolectric.buildActivity(TabActivity.class, next).setup().get();
		assertTrue(tab.getFragmentManager().findFragmentById(R.id.contentFragment) instanceof DashboardFragment);
		// The tab bar is shown alongside the dashboard.
		assertTrue(tab.findViewById(R.id.tabBarLayout).isShown());
		assertEquals(Locale.FRENCH, RuntimeEnvironment.getApplication().getResources().getConfiguration().locale);
	}
}
