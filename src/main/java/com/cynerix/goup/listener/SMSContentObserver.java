/*
 * Watches the SMS store and, on each outside change, reads the newest inbox message and forwards
 * its sender and a shortened body to the connected device. A remembered message id keeps one
 * message from being forwarded twice. Delivery depends on vibrationOn, an SMS notification mode
 * other than OFF, and the current time lying in the phone-alert window, which is checked in the
 * same way as for calls. The send method is chosen from the device's reported abilities.
 */
package com.cynerix.goup.listener;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import com.cynerix.goup.manager.DeviceManager;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.model.DeviceInfo;
import com.cynerix.goup.model.NotificationInfo;
import com.cynerix.goup.model.Settings;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;

import java.util.Date;

public class SMSContentObserver extends ContentObserver {

	private Context mContext;
	private static String TAG = "SMSContentObserver";
	private Handler mHandler;
	private int MSG_OUTBOXCONTENT = 2;
	/**
	 * Id of the last message handled; starts at -1 so any real message id counts as new.
	 */
	private long mLastSmsId = -1;

	public SMSContentObserver(Context context, Handler handler) {
		super(handler);
		mContext = context;
		mHandler = handler;
	}

	@Override
	public void onChange(boolean selfChange) {
		DLog.e(TAG, "the sms table has changed  " + selfChange);
		// Changes that this observer reports for itself are ignored.
		if (selfChange == false) {
			Uri outSMSUri = Uri.parse("content://sms/inbox");
			// Sorted by date, newest first, so the first row is the latest incoming message.
			Cursor c = mContext.getContentResolver().query(outSMSUri, null, null, null, "date desc");
			if (c != null) {
				DLog.e(TAG, "the number of send is" + c.getCount());
				StringBuilder sb = new StringBuilder();
				String contactName = "";
				String msgBody = "";
				long smsId = -1;
				if (c.moveToFirst()) {
					// The sender's address is replaced with the matching contact name from the
					// lookup.
					smsId = c.getLong(c.getColumnIndex("_id"));
					contactName = c.getString(c.getColumnIndex("address"));
					contactName = AndUtils.getNameFormContactNumber(mContext, contactName);
					msgBody = c.getString(c.getColumnIndex("body"));
				}
				c.close();
				// Also returns when the inbox is empty, because smsId stays -1, and when the
				// change did not add a newer message, as with a deletion.
				if (smsId <= mLastSmsId) {
					return;
				}
				// Recorded before the filters run, so a message blocked by the window or settings
				// is not retried later.
				mLastSmsId = smsId;
				Settings setting = new Settings();
				Date middayDate = AndUtils.getNormalizedDate(new Date(), Session.getInstance().appTimeZone);
				Date currentDate = new Date();
				long currentTimeStamp = currentDate.getTime();
				long midDayTimeStamp = middayDate.getTime();
				long currentTimeStampDifference = currentTimeStamp - midDayTimeStamp;
				long currentSecond = currentTimeStampDifference / 1000;
				long startTime, endTime, limitTime;
				limitTime = 24 * 60 * 60;

				NotificationInfo notificationInfo = new NotificationInfo();
				if (Session.getInstance().notificationInfo != null)
					notificationInfo = new NotificationInfo(Session.getInstance().notificationInfo);
				if (Session.getInstance().settings != null) {
					setting = new Settings(Session.getInstance().settings);
				}
				startTime = setting.phoneAlertStartTime;
				endTime = setting.phoneAlertEndTime;
				// Same midnight wrap as for calls: for start 79200 and end 21600, end becomes
				// 108000 and an early-morning 3600 becomes 90000.
				if (startTime > endTime) {
					endTime = endTime + limitTime;
					if (currentSecond < startTime)
						currentSecond = currentSecond + limitTime;
				}
				// Keeps bodies to at most 32 characters; a 40-character body becomes its first 29
				// characters plus "...", 32 in all.
				if (msgBody.length() > 32) {
					msgBody = msgBody.substring(0, 29) + "...";
				}
				DeviceInfo deviceInfo = Session.getInstance().deviceInfo;
				boolean isNotificationOn = false;
				if (Session.getInstance().settings != null) {
					isNotificationOn = Session.getInstance().settings.vibrationOn;
				}
				// The empty branch suppresses sending; the later branches pick a send method in
				// order: UTF-8, GB2312, analog, then plain.
				if (notificationInfo.getDBWithType(NotificationInfo.NotificationType.SMS) == NotificationInfo.NotificationMode.OFF || !isNotificationOn
						|| currentSecond < startTime || currentSecond > endTime) {
				} else if (deviceInfo != null && deviceInfo.supportUTF8()) {
					// The UTF-8 form sends only the contact name, without the body.
					DeviceManager.getInstance().sendMessageUTF8(contactName);
				} else if (deviceInfo != null && deviceInfo.supportGB2312()) {
					DeviceManager.getInstance().sendMessageGB2312(contactName, msgBody);
				} else if (deviceInfo != null && deviceInfo.isAnalog()) {
					DeviceManager.getInstance().sendAnalogSms();
				} else if (deviceInfo != null) {
					DeviceManager.getInstance().sendMessage(contactName, msgBody);
				}
				DLog.e(TAG, sb.toString());

			}
		}
	}
}
