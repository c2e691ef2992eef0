/*
 * Turns on the alarm in the given settings whatever the user is; the user argument is unused.
 */
package com.cynerix.goup.profile;

import com.cynerix.goup.model.Settings;
import com.cynerix.goup.model.User;

public class Profile {
	public void apply(User user, Settings settings) {
		switch (0) {
		default:
			settings.alarmOn = true;
			break;
		}
	}
}
