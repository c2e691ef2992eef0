/*
 * Runs once at launch: applies the saved language, sets up the session and loads the stored user,
 * starts the call monitor service, then opens the home tab or the first-time screen and closes
 * itself.
 */
package com.cynerix.goup.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.cynerix.goup.manager.Session;
import com.cynerix.goup.model.ElderlyInfo;
import com.cynerix.goup.service.CallMonitorService;
import com.cynerix.goup.util.DLog;

import java.util.Locale;

/**
 * Launcher: sets up the session, then opens the home screen if a user is stored, else the first-time screen.
 */
public class StartActivity extends Activity {

	private static final String TAG = StartActivity.class.getSimpleName();

	// the monitored person of the elderly-monitor build
	public static ElderlyInfo elderlyInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// the app language chosen in the settings (SettingsFragment.saveLanguage)
		String language = PreferenceManager.getDefaultSharedPreferences(this).getString("language", null);
		if (language != null) {
			Resources resources = getApplicationContext().getResources();
			Configuration config = resources.getConfiguration();
			// "CN" and "TW" map to the simplified and traditional Chinese locales; any other saved
			// value, such as "fr", is taken as a plain language code.
			config.locale = language.equals("CN") ? Locale.CHINA : language.equals("TW") ? Locale.TAIWAN : new Locale(language);
			resources.updateConfiguration(config, resources.getDisplayMetrics());
		}
		Session.getInstance().setUp(getApplicationContext());
		Session.getInstance().loadUser();
		startService(new Intent(this, CallMonitorService.class));

		// 0 is also the default when nothing is stored, so no saved user leads to the first-time
		// screen.
		int userID = getSharedPreferences("MyPreferences", MODE_PRIVATE).getInt("userID", 0);
		DLog.e(TAG, "stored userID:" + userID);
		Intent intent;
		if (userID != 0) {
			intent = new Intent(this, TabActivity.class);
			intent.putExtra("startFragment", TabActivity.StartFragment.HOME.ordinal());
		} else {
			intent = new Intent(this, NewFirstTimeActivity.class);
		}
		startActivity(intent);
		// Finishing keeps the launcher off the back stack, so back from the next screen does not
		// return here.
		finish();
	}
}
