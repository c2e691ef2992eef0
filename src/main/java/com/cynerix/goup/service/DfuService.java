/*
 * Extends the Nordic DFU base service with debug logging of creation and of each handled intent,
 * and supplies the activity its notification opens from the shared session.
 */
package com.cynerix.goup.service;

import android.app.Activity;
import android.content.Intent;

import com.cynerix.goup.manager.Session;
import com.cynerix.goup.util.DLog;

import no.nordicsemi.android.dfu.DfuBaseService;

public class DfuService extends DfuBaseService {
	String TAG = this.getClass().getSimpleName();
	static DfuService instance;
	
	public static synchronized DfuService getInstance() {
		if (instance == null) {
			instance = new DfuService();
		}
		return instance;
	}	

	@Override
	public void onCreate() {
		DLog.e(TAG, "onCreate");
		// Logs first, then delegates so the base class still does its own setup.
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		DLog.e(TAG, "onHandleIntent");
		super.onHandleIntent(intent);
	}

	// You must implement this method
	@Override
	public Class<? extends Activity> getNotificationTarget() {
		// The target is read from the Session singleton each time it is asked for.
		return Session.getInstance().getBleNotificationActivity();
	}
}
