/*
 * Reminder-sync callback with an empty default body, so the success flag is ignored unless
 * overridden.
 */
package com.cynerix.goup.manager;

public class ReminderManagerListener {
	public void onSyncReminder(boolean success) {
		
	}

}
