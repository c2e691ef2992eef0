/*
 * Hosts one screen at a time in contentFragment; tab buttons, the menu dialog (opened through
 * onShowMenu) and the start extra each build a new fragment and hand it to showFragment, which
 * empties the back stack first so every chosen screen becomes the root. The friend screen loads
 * its feed on a worker thread and, if state has already been saved by then, waits in
 * pendingFriendFragment until onPostResume shows it. Back presses go first to the fragment
 * registered through setSelectedFragment, then to the back stack.
 */
package com.cynerix.goup.activity;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;

import com.cynerix.goup.R;
import com.cynerix.goup.fragment.ActivityFragment;
import com.cynerix.goup.fragment.BaseFragmentListener;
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
import com.cynerix.goup.login.BackHandledFragment;
import com.cynerix.goup.login.BackHandledInterface;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.util.DLog;
import com.cynerix.goup.util.JsonUtils;

import java.util.Date;

/**
 * Main screen: the screens go into contentFragment; the tab bar holds the daily screens,
 * the menu (every screen's select button) the others.
 */
public class TabActivity extends FragmentActivity implements BaseFragmentListener, BackHandledInterface {

	public static final String TAG = TabActivity.class.getSimpleName();

	// screen to open, sent as ordinal in the int extra "startFragment"
	public enum StartFragment {
		HOME, FIRST_TIME_SETTINGS, SETTINGS
	}

	/**
	 * Set in onCreate before any screen is shown, so fragments can call setTabBarVisibility from
	 * their first callbacks.
	 */
	private View tabBar;
	/**
	 * Last fragment registered through setSelectedFragment; may be null, or a fragment that has
	 * since been removed.
	 */
	private BackHandledFragment mBackHandedFragment;
	/**
	 * True from onSaveInstanceState until the next onPostResume, the span in which committing a
	 * fragment transaction throws IllegalStateException.
	 */
	private boolean stateSaved;
	/**
	 * Holds at most one friend screen whose feed arrived while stateSaved was true; a later one
	 * overwrites it.
	 */
	private FriendFragment pendingFriendFragment;

	private View.OnClickListener tabButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Every tap builds a new fragment, so tapping the current tab rebuilds that screen;
			// ids outside the seven set in setUpTabButtons are ignored.
			switch (v.getId()) {
			case R.id.tabDashboardButton:
				showFragment(new DashboardFragment());
				break;
			case R.id.tabDashSleepButton:
				showFragment(new DashSleepFragment());
				break;
			case R.id.tabWorkoutButton:
				showFragment(new WorkoutFragment());
				break;
			case R.id.tabHeartRateButton:
				showFragment(new HeartRateFragment());
				break;
			case R.id.tabExerciseHistoryButton:
				showFragment(new ExerciseHistoryFragment());
				break;
			case R.id.tabActivityButton:
				showFragment(new ActivityFragment());
				break;
			case R.id.tabSleepButton:
				showFragment(new SleepFragment());
				break;
			default:
				break;
			}
		}
	};

	// items in the order of R.array.tab_menu_items
	private DialogInterface.OnClickListener menuItemClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// which is the index of the tapped item; only index 12 is not shown at once, since its
			// data must load first.
			switch (which) {
			case 0:
				showFragment(new DashboardFragment());
				break;
			case 1:
				showFragment(new SettingsFragment());
				break;
			case 2:
				showFragment(new UserListFragment());
				break;
			case 3:
				showFragment(new RecordFragment());
				break;
			case 4:
				showFragment(new ReminderFragment());
				break;
			case 5:
				showFragment(new ScheduleFragment());
				break;
			case 6:
				showFragment(new CalibrateHomeFragment());
				break;
			case 7:
				showFragment(new FoodRootFragment());
				break;
			case 8:
				showFragment(new WMFragment());
				break;
			case 9:
				showFragment(new HrmSFragment());
				break;
			case 10:
				showFragment(new UpgradeFragment());
				break;
			case 11:
				showFragment(new ShareFragment());
				break;
			case 12:
				showFriendFragment();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		DLog.e(TAG, "onCreate(A)");
		super.onCreate(savedInstanceState);
		// setUpTabButtons looks up views in sc_tab, so the layout must be set before it.
		setContentView(R.layout.sc_tab);
		tabBar = findViewById(R.id.tabBarLayout);
		setUpTabButtons();

		// On re-creation the fragment manager restores the shown screen itself, so only a fresh
		// start picks one.
		if (savedInstanceState == null) {
			// The extra holds a StartFragment ordinal and defaults to HOME; a value outside 0..2
			// makes values()[start] throw ArrayIndexOutOfBoundsException.
			int start = getIntent().getIntExtra("startFragment", StartFragment.HOME.ordinal());
			switch (StartFragment.values()[start]) {
			case FIRST_TIME_SETTINGS:
				SettingsFragment settingsFragment = new SettingsFragment();
				// isFirst is set before the fragment is committed, so it is in place when the
				// fragment is created.
				settingsFragment.isFirst = true;
				showFragment(settingsFragment);
				break;
			case SETTINGS:
				showFragment(new SettingsFragment());
				break;
			default:
				showFragment(new DashboardFragment());
				break;
			}
		}
	}

	private void setUpTabButtons() {
		// Each id must exist in sc_tab, as the listener is set on findViewById's result without a
		// null check.
		int[] ids = {R.id.tabDashboardButton, R.id.tabDashSleepButton, R.id.tabWorkoutButton,
				R.id.tabHeartRateButton, R.id.tabExerciseHistoryButton, R.id.tabActivityButton,
				R.id.tabSleepButton};
		for (int id : ids) {
			findViewById(id).setOnClickListener(tabButtonClickListener);
		}
	}

	// a root screen replaces the current one, after clearing the screens stacked on it
	private void showFragment(Fragment fragment) {
		FragmentManager fm = getFragmentManager();
		// A null name with POP_BACK_STACK_INCLUSIVE pops every entry, and immediately, so the
		// replace below starts from an empty stack; with two screens pushed on the dashboard, both
		// go before the new screen replaces it.
		fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		FragmentTransaction transaction = fm.beginTransaction();
		// Every screen uses the same tag, so a lookup by "TAG" finds whichever one is current.
		transaction.replace(R.id.contentFragment, fragment, "TAG");
		// The replace is not added to the back stack, so back on a root screen finds no entry and
		// leaves the activity.
		transaction.commit();
	}

	// the friend screen gets the feed as its "jsonString" argument, fetched off the main thread
	private void showFriendFragment() {
		// Created before the thread starts so the worker can read its urlString.
		final FriendFragment fragment = new FriendFragment();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The network call runs on the worker thread; only the result is handed to the UI
				// thread.
				final String jsonString = JsonUtils.returnHttpResult(fragment.urlString, TabActivity.this);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A result that arrives after the activity began finishing is dropped.
						if (!isFinishing()) {
							Bundle bundle = new Bundle();
							bundle.putString("jsonString", jsonString);
							fragment.setArguments(bundle);
							if (stateSaved) {
								pendingFriendFragment = fragment;
							} else {
								showFragment(fragment);
							}
						}
					}
				});
			}
		}).start();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// From here until onPostResume, fragment commits are deferred.
		stateSaved = true;
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		// Cleared after super.onPostResume, when commits are allowed again; the parked screen is
		// shown and the field cleared so it is shown once.
		stateSaved = false;
		if (pendingFriendFragment != null) {
			showFragment(pendingFriendFragment);
			pendingFriendFragment = null;
		}
	}

	@Override
	public void setTabBarVisibility(int visibility) {
		tabBar.setVisibility(visibility);
	}

	@Override
	public void onShowMenu() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.tab_menu);
		builder.setItems(R.array.tab_menu_items, menuItemClickListener);
		builder.show();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Runs for every touch before any view handles it, so the session sees the time even of
		// touches that children consume.
		Session.getInstance().lastTouchTime = new Date();
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void setSelectedFragment(BackHandledFragment selectedFragment) {
		// Only the last registration is kept.
		this.mBackHandedFragment = selectedFragment;
	}

	@Override
	public void onBackPressed() {
		// a selected fragment that has since been removed is not asked
		if (mBackHandedFragment == null || !mBackHandedFragment.isAdded() || !mBackHandedFragment.onBackPressed()) {
			// showFragment adds no entries, so a non-zero count comes only from transactions made
			// outside this class; with none, the default back finishes the activity.
			if (getFragmentManager().getBackStackEntryCount() == 0) {
				super.onBackPressed();
			} else {
				getFragmentManager().popBackStack();
			}
		}
	}
}
