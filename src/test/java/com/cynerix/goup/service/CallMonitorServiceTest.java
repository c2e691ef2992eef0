package com.cynerix.goup.service;

import static com.cynerix.goup.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;

import com.cynerix.goup.R;
import com.cynerix.goup.TestApp;
import com.cynerix.goup.activity.StartActivity;
import com.cynerix.goup.hosts.Contacts;
import com.cynerix.goup.hosts.Watch;
import com.cynerix.goup.manager.DeviceManager;
import com.cynerix.goup.manager.NotificationInfoManager;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.model.NotificationInfo;
import com.cynerix.goup.model.User;
import com.cynerix.goup.util.AndUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class CallMonitorServiceTest {

	// an incoming SMS as the radio delivers it: a GSM SMS-DELIVER PDU (international sender, UCS-2 text)
	private static Intent sms(String from, String text) throws Exception {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		// No SMSC address (length 0), then an SMS-DELIVER first octet, the sender's digit count
		// and 0x91 for an international number.
		pdu.write(new byte[] { 0, 4, (byte) from.length(), (byte) 0x91 });
		// Digits pack two per byte with the nibbles swapped, and an odd count is padded with F:
		// "85" becomes 0x58 and 11 digits take 6 bytes.
		for (int i = 0; i < from.length(); i += 2) {
			pdu.write((i + 1 < from.length() ? from.charAt(i + 1) - '0' : 0xF) << 4 | from.charAt(i) - '0');
		}
		// Protocol id 0, data coding 8 (UCS-2), then seven semi-octet timestamp bytes.
		pdu.write(new byte[] { 0, 8, 0x62, 0x21, 0x01, 0x21, 0x43, 0x65, 0x23 });
		// For UCS-2 the user data length counts octets, two per character: 13 characters give 26.
		pdu.write(text.length() * 2);
		pdu.write(text.getBytes("UTF-16BE"));
		Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
		intent.putExtra("pdus", new Object[] { pdu.toByteArray() });
		// Tells the receiver to parse the PDU as GSM (3GPP) rather than CDMA.
		intent.putExtra("format", "3gpp");
		return intent;
	}

	private static StatusBarNotification posted(String app, String title) {
		Notification notification = new Notification();
		notification.tickerText = title;
		notification.extras.putString(Notification.EXTRA_TITLE, title);
		return new StatusBarNotification(app, app, 1, null, 1000, 0, notification, Process.myUserHandle(), null, 0);
	}

	@Test
	public void callsMessagesAndNotificationsReachTheWatchAndFindMeRings() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		User user = TestApp.signUp();
		final Watch watch = Watch.install(app);
		Contacts.install();
		Contacts.add("Carol Ho", "+852 6123 0000", null);
		// the phone's alarm sound
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
				new ShadowMediaPlayer.MediaInfo(60000, 0));
		Robolectric.buildActivity(StartActivity.class).setup();
		CallMonitorService service = TestApp.startedService(CallMonitorService.class);
		assertSame(service, CallMonitorService.getInstance());
		// it connects the paired watch
		waitFor(() -> {
			watch.pump(100);
			return DeviceManager.getInstance().isConnected();
		});
		// calls and messages reach the watch in the user's phone alert hours only (06:30 to 23:00 by default): here, all day
		Session.getInstance().settings.phoneAlertStartTime = 0;
		Session.getInstance().settings.phoneAlertEndTime = 24 * 60 * 60;

		TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// The number arrives without spaces, but the alert still shows the contact's name as saved
		// with spaces.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "+85261230000");
		watch.pump(100);
		// Going back to idle sends "CALL END".
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
		// The SMS sender has no "+", but the 0x91 type marks it international and it still
		// resolves to the contact's name.
		app.sendBroadcast(sms("85261230000", "Lunch at one?"));
		watch.pump(100);
		// the user turned LINE alerts off in the settings
		NotificationInfo modes = Session.getInstance().notificationInfo;
		// The mode is saved before the notifications are posted, so only the first of the two
		// reaches the watch.
		modes.parseWithType(NotificationInfo.NotificationType.LINE, NotificationInfo.NotificationMode.OFF);
		NotificationInfoManager.getInstance().save(modes, user);
		NotificationService notifications = Robolectric.buildService(NotificationService.class).create().get();
		notifications.onNotificationPosted(posted("com.whatsapp", "Bob"));
		notifications.onNotificationPosted(posted("jp.naver.line.android", "Eve"));
		watch.pump(100);
		assertEquals(Arrays.asList("CALL:Carol Ho", "CALL END", "MSG:Carol Ho", "MSG:WHATSAPP"), watch.alerts());
		// outside those hours a call does not reach it
		long now = (new Date().getTime() - AndUtils.getNormalizedDate(new Date(), Session.getInstance().appTimeZone).getTime()) / 1000;
		// A one-hour window starting two hours from now, wrapped past midnight by the modulo: at
		// 23:00 it runs from 01:00 to 02:00.
		Session.getInstance().settings.phoneAlertStartTime = (now + 2 * 60 * 60) % (24 * 60 * 60);
		Session.getInstance().settings.phoneAlertEndTime = (now + 3 * 60 * 60) % (24 * 60 * 60);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "+85261230000");
		watch.pump(100);
		// Still four alerts: this call was not sent.
		assertEquals(4, watch.alerts().size());

		watch.pressFind(true);
		watch.pump(100);
		AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(alert.isShowing());
		assertEquals(app.getString(R.string.find_me), shadowOf(alert).getMessage().toString());
		// Reads the private field ringtoneAlarm by name, so renaming it breaks this test.
		Field ringtone = CallMonitorService.class.getDeclaredField("ringtoneAlarm");
		ringtone.setAccessible(true);
		Ringtone alarm = (Ringtone) ringtone.get(service);
		assertTrue(alarm.isPlaying());
		watch.pressFind(false);
		watch.pump(100);
		assertFalse(alarm.isPlaying());
	}
}
