/*
 * Receives the SMS-received broadcast, joins the message parts and sends the sender's contact name
 * to the watch through DeviceManager. For some watches it also sends the trimmed text. Nothing is
 * sent unless SMS alerts are on and the current time falls inside the alert window. The settings,
 * notification modes, device info and time zone all come from the Session singleton, so they must
 * be loaded before a message arrives.
 */
package com.cynerix.goup.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.cynerix.goup.manager.DeviceManager;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.model.DeviceInfo;
import com.cynerix.goup.model.NotificationInfo;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;

import java.util.Date;

// Forwards an incoming SMS (android.provider.Telephony.SMS_RECEIVED) to the watch, as SMSContentObserver does for the inbox
public class SMSListener extends BroadcastReceiver {
	public static final String TAG = "SMSListener";
	private Context context;

	@Override
	public void onReceive(Context context, Intent intent) {
		// getMessagesFromIntent rebuilds the messages carried by the broadcast, and a broadcast
		// with none is ignored.
		SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
		if (messages == null || messages.length == 0) {
			return;
		}
		// The parts of a long SMS come in one broadcast: joined, they go to the watch once
		StringBuilder sb = new StringBuilder();
		for (SmsMessage message : messages) {
			sb.append(message.getMessageBody());
		}
		String contactName = AndUtils.getNameFormContactNumber(context, messages[0].getOriginatingAddress());
		String msgBody = sb.toString();
		DLog.e(TAG, "onReceive, parts:" + messages.length);
		// Texts longer than 32 characters are cut to 29 characters plus "...", which is exactly
		// 32; a 40-character text becomes 32.
		if (msgBody.length() > 32) {
			msgBody = msgBody.substring(0, 29) + "...";
		}

		NotificationInfo notificationInfo = new NotificationInfo();
		if (Session.getInstance().notificationInfo != null) {
			notificationInfo = Session.getInstance().notificationInfo;
		}
		DeviceInfo deviceInfo = Session.getInstance().deviceInfo;
		boolean isNotificationOn = false;
		Date middayDate = AndUtils.getNormalizedDate(new Date(), Session.getInstance().appTimeZone);
		// currentSecond counts the seconds elapsed since the date getNormalizedDate returns for
		// the app time zone, and is compared with the alert start and end times.
		long currentSecond = (new Date().getTime() - middayDate.getTime()) / 1000;
		long startTime = 0, endTime = 0, limitTime = 24 * 60 * 60;
		if (Session.getInstance().settings != null) {
			isNotificationOn = Session.getInstance().settings.vibrationOn;
			startTime = Session.getInstance().settings.phoneAlertStartTime;
			endTime = Session.getInstance().settings.phoneAlertEndTime;
		}
		// A window whose start is after its end is unrolled past one day. With start 79200 and end
		// 25200, end becomes 111600. A current second of 3600 becomes 90000, which is inside;
		// 50000 becomes 136400, which is outside.
		if (startTime > endTime) {
			endTime = endTime + limitTime;
			if (currentSecond < startTime)
				currentSecond = currentSecond + limitTime;
		}
		// The empty branch sends nothing when SMS alerts are OFF, vibration is off or the time is
		// outside the window. Otherwise the first matching watch capability picks the format, and
		// with no device info nothing is sent.
		if (notificationInfo.getDBWithType(NotificationInfo.NotificationType.SMS) == NotificationInfo.NotificationMode.OFF || !isNotificationOn
				|| currentSecond < startTime || currentSecond > endTime) {
		} else if (deviceInfo != null && deviceInfo.supportUTF8()) {
			// UTF-8 watches get only the contact name, not the message body.
			DeviceManager.getInstance().sendMessageUTF8(contactName);
		} else if (deviceInfo != null && deviceInfo.supportGB2312()) {
			DeviceManager.getInstance().sendMessageGB2312(contactName, msgBody);
		} else if (deviceInfo != null && deviceInfo.isAnalog()) {
			// Analog watches get a bare SMS signal without any text.
			DeviceManager.getInstance().sendAnalogSms();
		} else if (deviceInfo != null) {
			DeviceManager.getInstance().sendMessage(contactName, msgBody);
		}
	}

	public void setUp(Context context) {
		this.context = context;
	}
}
