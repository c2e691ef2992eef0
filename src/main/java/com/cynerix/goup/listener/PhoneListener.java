/*
 * Forwards incoming-call events from Android telephony to the connected device through
 * DeviceManager. setUp must run first: it prepares the shared Session and stores the context used
 * for contact lookup. On ringing, the caller is sent only when vibrationOn is set, the current
 * time of day is inside the phone-alert window from Settings, and caller-ID notifications are not
 * OFF. On idle, an end-call message is sent whenever vibrationOn is set.
 */
package com.cynerix.goup.listener;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.cynerix.goup.manager.DeviceManager;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.model.DeviceInfo;
import com.cynerix.goup.model.NotificationInfo;
import com.cynerix.goup.model.Settings;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;

import java.util.Date;

public class PhoneListener extends PhoneStateListener {
	public static final String TAG = "PhoneListener";
	/**
	 * Set only by setUp; onCallStateChanged uses it for contact lookup, so it must be set before
	 * the first state change.
	 */
	private Context context;
	private boolean isPhoneCalling = false;

	public void setUp(Context context) {
		Session.getInstance().setUp(context);
		Session.getInstance().loadUser();
		this.context = context;
	}

	/**
	 * Picks the first encoding the device reports, UTF-8 before GB2312; when Session has no
	 * DeviceInfo the plain form is used.
	 */
	public void sendTelephone(String caller) {
		DeviceInfo deviceInfo = Session.getInstance().deviceInfo;
		if (deviceInfo != null && deviceInfo.supportUTF8()) {
			DeviceManager.getInstance().sendTelephoneUTF8(caller);
			DLog.e(TAG, "sendTelephoneUTF8");
		} else if (deviceInfo != null && deviceInfo.supportGB2312()) {
			DeviceManager.getInstance().sendTelephoneGB2312(caller);
			DLog.e(TAG, "sendTelephoneGB2312");
		} else {
			DeviceManager.getInstance().sendTelephone(caller);
			DLog.e(TAG, "sendTelephone");
		}
	}

	@Override
	public void onCallStateChanged(int state, String incomingNumber) {

		// vibrationOn gates both the ringing and idle branches; missing settings count as off.
		boolean isNotificationOn = false;
		if (Session.getInstance().settings != null) {
			isNotificationOn = Session.getInstance().settings.vibrationOn;
		}

		if (TelephonyManager.CALL_STATE_RINGING == state && isNotificationOn) {
			DLog.e(TAG, "incomingNumber 0 :" + incomingNumber);

			String caller = AndUtils.getNameFormContactNumber(context, incomingNumber);
			DLog.e(TAG, "phone caller@@@@@ " + caller);
			NotificationInfo notificationInfo = new NotificationInfo();
			Settings setting = new Settings();

			// currentSecond is the number of seconds from this normalized date, taken in the app
			// time zone, to now.
			Date middayDate = AndUtils.getNormalizedDate(new Date(), Session.getInstance().appTimeZone);
			Date currentDate = new Date();
			long currentTimeStamp = currentDate.getTime();
			long midDayTimeStamp = middayDate.getTime();
			long currentTimeStampDifference = currentTimeStamp - midDayTimeStamp;
			long currentSecond = currentTimeStampDifference / 1000;
			long startTime, endTime, limitTime;
			// Seconds in one day (86400), used to carry a window across midnight.
			limitTime = 24 * 60 * 60;

			// Copies of the Session objects are used; without them, default NotificationInfo and
			// Settings apply.
			if (Session.getInstance().notificationInfo != null)
				notificationInfo = new NotificationInfo(Session.getInstance().notificationInfo);

			if (Session.getInstance().settings != null) {
				setting = new Settings(Session.getInstance().settings);
			}
			startTime = setting.phoneAlertStartTime;
			endTime = setting.phoneAlertEndTime;
			DLog.e(TAG, "start time:" + setting.phoneAlertStartTime + ", this moment:" + currentSecond + ", end time:" + setting.phoneAlertEndTime);
			// A start later than the end means the window wraps past midnight. For start 79200 and
			// end 21600, end becomes 108000; a current 3600 becomes 90000 and falls inside, while
			// a current 50000 becomes 136400 and falls outside.
			if (startTime > endTime) {
				endTime = endTime + limitTime;
				if (currentSecond < startTime)
					currentSecond = currentSecond + limitTime;
			}
			
			if (currentSecond >= startTime && currentSecond <= endTime
					&& (notificationInfo.getDBWithType(NotificationInfo.NotificationType.CALLER_ID) != NotificationInfo.NotificationMode.OFF)) {
				sendTelephone(caller);
				DLog.e(TAG, "phone call sent");
			}
		} else if (TelephonyManager.CALL_STATE_IDLE == state && isNotificationOn) {
			DLog.e(TAG, "state:" + state);
			DeviceManager.getInstance().sendEndCall();
		}
	}

}
