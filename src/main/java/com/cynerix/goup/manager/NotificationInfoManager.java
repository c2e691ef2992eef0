/*
 * Maps Android package names to notification categories and stores each user's notification mode
 * per category in the notification table. getNotificationByPackage classifies a package by
 * matching it against a fixed prefix table, and falls back to a check for mail-like names.
 * loadNotificationInfo and save move a NotificationInfo to and from the database, keyed by user
 * ID. Both reach the database through the Context given to setUp, so setUp must run before either
 * of them.
 */
package com.cynerix.goup.manager;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cynerix.goup.db.GoUpDB;
import com.cynerix.goup.model.NotificationInfo;
import com.cynerix.goup.model.NotificationInfo.NotificationMode;
import com.cynerix.goup.model.NotificationInfo.NotificationType;
import com.cynerix.goup.model.User;
import com.cynerix.goup.util.DLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class NotificationInfoManager {

	public static final String TAG = "NotificationInfoManager";

	private static NotificationInfoManager instance = null;

	private Context context;
	public HashMap<String, NotificationType> packageMap;

	public NotificationInfoManager() {
		setUpPackageMap();
	}

	public static synchronized NotificationInfoManager getInstance() {
		if (instance == null) {
			instance = new NotificationInfoManager();
		}
		return instance;
	}

	/**
	 * Only the first context is kept, and later calls leave it unchanged.
	 */
	public void setUp(Context context2) {
		if (context == null) {
			context = context2;
		}
	}

	/**
	 * Keys are package-name prefixes, not exact names. None of them is a prefix of another, so at
	 * most one key can match a given package. Two keys map to EMAIL.
	 */
	private void setUpPackageMap() {
		packageMap = new HashMap<String, NotificationInfo.NotificationType>();

		packageMap.put("com.whatsapp", NotificationType.WHATS_APP);
		packageMap.put("com.tencent.mm", NotificationType.WE_CHAT);
		packageMap.put("jp.naver.line.android", NotificationType.LINE);
		packageMap.put("com.tencent.mobileqq", NotificationType.QQ);
		packageMap.put("com.android.email", NotificationType.EMAIL);
		packageMap.put("com.google.android.gm", NotificationType.EMAIL);
		packageMap.put("com.facebook", NotificationType.FACEBOOK);
		packageMap.put("com.twitter", NotificationType.TWITTER);
		packageMap.put("com.skype", NotificationType.SKYPE);

	}

	/**
	 * Matching is by prefix, so "com.facebook.katana" yields FACEBOOK. packageName must not be
	 * null.
	 */
	public NotificationType getNotificationByPackage(String packageName) {
		DLog.e(TAG, "getNotificationByPackage: " + packageName);
		for (Iterator<Map.Entry<String, NotificationType>> iterator = packageMap.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry<String, NotificationType> type = iterator.next();
			if (packageName.startsWith(type.getKey())) {
				return type.getValue();
			}

		}
		// Unknown packages whose last name segment mentions "mail" are treated as e-mail apps
		String[] parts = packageName.split("\\.");
		// For example, "com.example.hotmail" splits into three parts, and the last part,
		// "hotmail", contains "mail", so the result is EMAIL. Any other unmatched name falls
		// through to OTHERS.
		if (parts.length != 0 && parts[parts.length - 1].contains("mail")) {
			DLog.e(TAG, "set notification type: " + parts);
			return NotificationType.EMAIL;
		}
		return NotificationType.OTHERS;
	}

	/**
	 * Rows store enum ordinals, so reordering the NotificationType or NotificationMode constants
	 * changes the meaning of rows already saved.
	 */
	public NotificationInfo loadNotificationInfo(User user2) {
		NotificationInfo info = new NotificationInfo();
		SQLiteDatabase db = GoUpDB.getInstance(this.context).getWritableDatabase();
		String query = String
				.format(Locale.ENGLISH, "SELECT type, is_on FROM notification WHERE user_id=%d", user2.userID);
		Cursor c = db.rawQuery(query, null);
		while (c.moveToNext()) {
			int type = c.getInt(0);
			int mode = c.getInt(1);

			NotificationMode notificationMode = NotificationMode.OFF;
			// A stored mode beyond the known modes falls back to OFF. The type column has no such
			// guard, so it must hold a valid NotificationType ordinal.
			if(mode < NotificationInfo.NotificationMode.values().length) {
				notificationMode = NotificationInfo.NotificationMode.values()[mode];
			}

			info.parseWithType(NotificationInfo.NotificationType.values()[type], notificationMode);
		}
		c.close();
		return info;
	}

	/**
	 * Writes one row for each type present in info.notifications. A failed insert is only logged,
	 * and the remaining types are still written.
	 */
	public void save(NotificationInfo info, User user) {
		Set<NotificationType> set = info.notifications.keySet();
		for (Iterator<NotificationType> iterator = set.iterator(); iterator.hasNext();) {
			NotificationType type = iterator.next();
			int typeInt = type.ordinal();
			NotificationMode mode = info.getDBWithType(type);
			int modeInt = mode.ordinal();
			String query;

			SQLiteDatabase db = GoUpDB.getInstance(this.context).getWritableDatabase();

			query = String
					.format(Locale.ENGLISH, "INSERT OR REPLACE INTO notification(user_id, type, is_on) VALUES(%d, %d, %d)",
							user.userID, typeInt, modeInt);
			DLog.e(TAG, query);
			try {
				db.execSQL(query);
			} catch (Exception ex) {
				DLog.e(TAG, "INSERT failed");
			}
		}
	}
}
