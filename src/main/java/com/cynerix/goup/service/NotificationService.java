/*
 * Forwards each posted status-bar notification to this app as a "com.cynerix.notification"
 * broadcast, which the NotificationListener registered by CallMonitorService receives.
 */
package com.cynerix.goup.service;

import android.content.Intent;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.cynerix.goup.util.DLog;

public class NotificationService extends NotificationListenerService {
	private String TAG = NotificationService.class.getSimpleName();

	@Override
	public void onCreate() {
		super.onCreate();
		DLog.e(TAG, "onCreate");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		DLog.e(TAG, "onDestroy");
	}

	@Override
	public void onNotificationPosted(StatusBarNotification sbn) {
		DLog.e(TAG, "onNotificationPosted: " + sbn.getNotification().tickerText);
		DLog.e(TAG, "ID :" + sbn.getId() + "\t" + sbn.getNotification().tickerText
				+ "\t" + sbn.getPackageName());
		Intent i = new Intent("com.cynerix.notification");
		// Restricts delivery to this app's own receivers.
		i.setPackage(getPackageName());
		i.putExtra("application", sbn.getPackageName());
		i.putExtra("context", sbn.getNotification().tickerText);
		// Extras merged afterwards overwrite "application" or "context" if the notification's
		// extras use those keys.
		i.putExtras(sbn.getNotification().extras);
		sendBroadcast(i);
	}

	@Override
	public void onNotificationRemoved(StatusBarNotification sbn) {
		DLog.e(TAG, "onNotificationRemoved");
	}
}
