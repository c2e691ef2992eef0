/*
 * Receives broadcasts describing notifications from other apps and forwards them to the connected
 * device. It acts only when the session holds device info, the sender package maps to a known
 * notification type, that type's mode is not OFF and vibration is on in settings. Supported email
 * goes out through sendEmail, and SMS from com.android.mms triggers an SMSContentObserver check.
 * Nothing is sent while a call is ringing. Any other notification goes out as a new email carrying
 * the notification title, or as a social alert.
 */
package com.cynerix.goup.listener;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.cynerix.goup.manager.DeviceManager;
import com.cynerix.goup.manager.NotificationInfoManager;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.model.DeviceInfo;
import com.cynerix.goup.model.NotificationInfo;
import com.cynerix.goup.util.DLog;

public class NotificationListener extends BroadcastReceiver {

	public static final String TAG = "NotificationListener";
	private Context context;

	@Override
	public void onReceive(Context context, Intent intent) {
		DeviceInfo deviceInfo = Session.getInstance().deviceInfo;
		if (deviceInfo != null) {
			String applicationString = intent.getStringExtra("application");
			Bundle bundle = intent.getExtras();
			String title = bundle.getString(Notification.EXTRA_TITLE);

			DLog.e(TAG, "title: " + title);
			DLog.e(TAG, "intent.getStringExtra(application)" + applicationString);
			// The pattern skips this app's own packages; a missing application extra also ends
			// processing.
			if (applicationString != null && !applicationString.matches("com.cynerix.*")) {
				DLog.e(TAG, "applicationString");
				NotificationInfo.NotificationType type = NotificationInfoManager.getInstance().getNotificationByPackage(applicationString);
				DLog.e(TAG, "onReceive:" + type);

				if (type != null) {
					NotificationInfo notificationInfo = Session.getInstance().notificationInfo;
					if (notificationInfo != null) {
						DLog.e(TAG, "notificationInfo != null)");

						NotificationInfo.NotificationMode mode = notificationInfo.getDBWithType(type);
						boolean isNotificationOn = false;
						if (Session.getInstance().settings != null) {
							isNotificationOn = Session.getInstance().settings.vibrationOn;
						}
						// With the mode OFF or vibration off, the notification is dropped.
						if (mode == NotificationInfo.NotificationMode.OFF || !isNotificationOn) {
						} else {
							if (deviceInfo.supportSendEmail() && type == NotificationInfo.NotificationType.EMAIL) {
								DeviceManager.getInstance().sendEmail();
								DLog.e(TAG, "send email!!!!");
							} else if (applicationString.equals("com.android.mms")) {
								// The observer is built on the spot and its onChange is run
								// directly instead of waiting for a content change.
								SMSContentObserver smscontentObserver = new SMSContentObserver(context, null);
								smscontentObserver.onChange(false);
							} else if (TelephonyManager.CALL_STATE_RINGING == ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
									.getCallState()) {
								// While a call is ringing nothing is forwarded; only a log line is
								// written.
								DLog.e(TAG, "ifififififififififiif");

							} else {
								DLog.e(TAG, "send social!!!!" + type);
								
								// Email that reaches this branch, because the device lacks email
								// support, is sent with the notification title.
								if(type == NotificationInfo.NotificationType.EMAIL){
									DeviceManager.getInstance().sendNewEmail(type, title);
								}
								else
									DeviceManager.getInstance().sendSocial(type);
							}
						}
					}
				}

			}
		}
	}

	public void setUp(Context context) {
		this.context = context;
	}

}
