package com.cynerix.goup.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cynerix.goup.manager.Session;
import com.cynerix.goup.model.ElderlyInfo;
import com.cynerix.goup.service.CallMonitorService;
import com.cynerix.goup.util.DLog;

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
		Session.getInstance().setUp(getApplicationContext());
		Session.getInstance().loadUser();
		startService(new Intent(this, CallMonitorService.class));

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
		finish();
	}
}
