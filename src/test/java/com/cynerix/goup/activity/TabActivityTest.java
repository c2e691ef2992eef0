/*
 * Checks how TabActivity picks and swaps its content screen. The startFragment extra chooses the
 * first screen, and each tab button and each of the 13 menu entries replaces it. A first back from
 * a menu screen only warns, and the friend screen picked while the app is stopped appears on
 * return. Screens are read from the contentFragment container after idling the main looper. The
 * friend tests start FriendsServer and FriendFeedServer before building the activity.
 */
package com.cynerix.goup.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.cynerix.goup.R;
import com.cynerix.goup.fragment.ActivityFragment;
import com.cynerix.goup.fragment.CalibrateHomeFragment;
import com.cynerix.goup.fragment.DashSleepFragment;
import com.cynerix.goup.fragment.DashboardFragment;
import com.cynerix.goup.fragment.ExerciseHistoryFragment;
import com.cynerix.goup.fragment.FoodRootFragment;
import com.cynerix.goup.fragment.HeartRateFragment;
import com.cynerix.goup.fragment.HrmSFragment;
import com.cynerix.goup.fragment.RecordFragment;
import com.cynerix.goup.fragment.ReminderFragment;
import com.cynerix.goup.fragment.ScheduleFragment;
import com.cynerix.goup.fragment.SettingsFragment;
import com.cynerix.goup.fragment.ShareFragment;
import com.cynerix.goup.fragment.SleepFragment;
import com.cynerix.goup.fragment.UpgradeFragment;
import com.cynerix.goup.fragment.UserListFragment;
import com.cynerix.goup.fragment.WMFragment;
import com.cynerix.goup.fragment.WorkoutFragment;
import com.cynerix.goup.friend.FriendFragment;
import com.cynerix.goup.hosts.FriendFeedServer;
import com.cynerix.goup.hosts.FriendsServer;
import com.cynerix.goup.manager.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TabActivityTest {

	// TabActivity as its callers open it, after the start has set up the session
	private TabActivity open(TabActivity.StartFragment start) {
		// The session is set up first, as the launcher does before starting TabActivity. Each call
		// builds a new activity, so one test may open several.
		Session.getInstance().setUp(RuntimeEnvironment.getApplication());
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TabActivity.class);
		intent.putExtra("startFragment", start.ordinal());
		return Robolectric.buildActivity(TabActivity.class, intent).setup().get();
	}

	/**
	 * Idles the main looper first so that fragment transactions posted by clicks have run before
	 * the container is read.
	 */
	private Fragment screen(TabActivity tab) {
		shadowOf(Looper.getMainLooper()).idle();
		return tab.getFragmentManager().findFragmentById(R.id.contentFragment);
	}

	// the current screen's select button opens the menu; pick item
	private void menu(TabActivity tab, int item, int items) {
		// The list length is checked against items before the click, so a menu that grows or
		// shrinks fails here instead of opening an unexpected screen.
		screen(tab).getView().findViewById(R.id.selectButton).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(items, dialog.getListView().getCount());
		shadowOf(dialog.getListView()).performItemClick(item);
	}

	/**
	 * Polls up to 250 times, 20 ms apart (about 5 s), idling the looper on each round through
	 * screen. It then requires the exact class, the tag "TAG" and a shown view, labelling a
	 * failure with the simple name.
	 */
	private void assertScreen(TabActivity tab, Class<?> expected) throws InterruptedException {
		// the friend feed is fetched on another thread first
		for (int i = 0; i < 250 && !expected.isInstance(screen(tab)); i++) {
			Thread.sleep(20);
		}
		Fragment fragment = screen(tab);
		assertEquals(expected, fragment.getClass());
		assertEquals("TAG", fragment.getTag());
		assertTrue(expected.getSimpleName(), fragment.getView().isShown());
	}

	@Test
	public void firstTimeSettingsAndSettingsOpenSettings() {
		// FIRST_TIME_SETTINGS and SETTINGS open the same fragment class; isFirst and the next
		// button's visibility tell them apart.
		SettingsFragment first = (SettingsFragment) screen(open(TabActivity.StartFragment.FIRST_TIME_SETTINGS));
		assertTrue(first.isFirst);
		assertEquals(View.VISIBLE, first.getView().findViewById(R.id.nextButton).getVisibility());
		SettingsFragment settings = (SettingsFragment) screen(open(TabActivity.StartFragment.SETTINGS));
		assertFalse(settings.isFirst);
		assertEquals(View.INVISIBLE, settings.getView().findViewById(R.id.nextButton).getVisibility());
	}

	@Test
	public void everyTabAndMenuEntryOpensItsScreen() throws Exception {
		// Both servers start before the activity is built, so the friend screen, the last menu
		// entry, can load its feed.
		FriendsServer.start();
		FriendFeedServer.start();
		TabActivity tab = open(TabActivity.StartFragment.HOME);
		assertScreen(tab, DashboardFragment.class);
		// tabs and tabScreens are parallel arrays: the button at index i must open the screen at
		// the same index, and the tab bar must stay shown after each.
		int[] tabs = {R.id.tabDashboardButton, R.id.tabDashSleepButton, R.id.tabWorkoutButton, R.id.tabHeartRateButton,
				R.id.tabExerciseHistoryButton, R.id.tabActivityButton, R.id.tabSleepButton};
		Class<?>[] tabScreens = {DashboardFragment.class, DashSleepFragment.class, WorkoutFragment.class,
				HeartRateFragment.class, ExerciseHistoryFragment.class, ActivityFragment.class, SleepFragment.class};
		for (int i = 0; i < tabs.length; i++) {
			tab.findViewById(tabs[i]).performClick();
			assertScreen(tab, tabScreens[i]);
			assertTrue(tab.findViewById(R.id.tabBarLayout).isShown());
		}
		// Menu entries in list order: entry 0 is the dashboard and entry 12 the friend screen. The
		// array's length, 13, is also the count menu asserts.
		Class<?>[] menuScreens = {DashboardFragment.class, SettingsFragment.class, UserListFragment.class,
				RecordFragment.class, ReminderFragment.class, ScheduleFragment.class, CalibrateHomeFragment.class,
				FoodRootFragment.class, WMFragment.class, HrmSFragment.class, UpgradeFragment.class,
				ShareFragment.class, FriendFragment.class};
		for (int i = 0; i < menuScreens.length; i++) {
			menu(tab, i, menuScreens.length);
			assertScreen(tab, menuScreens[i]);
		}
	}

	@Test
	public void backGoesFirstToTheSelectedScreen() throws Exception {
		TabActivity tab = open(TabActivity.StartFragment.HOME);
		// Entry 5 of the 13-entry menu is the schedule screen.
		menu(tab, 5, 13);
		assertScreen(tab, ScheduleFragment.class);
		// The first back shows the l2_login_clickfromprevious toast and keeps the activity; only
		// the second back finishes it.
		tab.onBackPressed();
		assertEquals(tab.getString(R.string.l2_login_clickfromprevious), ShadowToast.getTextOfLatestToast());
		assertFalse(tab.isFinishing());
		tab.onBackPressed();
		assertTrue(tab.isFinishing());
	}

	@Test
	public void theFriendFeedArrivingInTheBackgroundOpensTheFriendScreenOnReturn() throws Exception {
		FriendsServer.start();
		FriendFeedServer.start();
		Session.getInstance().setUp(RuntimeEnvironment.getApplication());
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TabActivity.class);
		intent.putExtra("startFragment", TabActivity.StartFragment.HOME.ordinal());
		ActivityController<TabActivity> controller = Robolectric.buildActivity(TabActivity.class, intent).setup();
		TabActivity tab = controller.get();
		// Holding the FriendFeedServer class lock while picking entry 12 keeps the feed from
		// answering until the activity has paused, stopped and saved its state.
		synchronized (FriendFeedServer.class) {	// the feed answers only once the app is in the background
			menu(tab, 12, 13);
			controller.pause().stop().saveInstanceState(new Bundle());
		}
		// About 1 s of sleeping and idling lets the feed's answer reach the main looper while the
		// activity is stopped.
		for (int i = 0; i < 50; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// After start and resume, the friend screen opened by the late answer must be the one
		// shown.
		controller.start().resume();
		assertScreen(tab, FriendFragment.class);
	}
}
