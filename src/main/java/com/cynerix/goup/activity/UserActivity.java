package com.cynerix.goup.activity;

import android.app.Activity;

/**
 * Older activity version of the user screen (UserFragment), opened by SettingsActivity.
 */
public class UserActivity extends Activity {

}
