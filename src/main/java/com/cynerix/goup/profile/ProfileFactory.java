/*
 * Lazily creates one shared factory that builds a new Profile on each call.
 */
package com.cynerix.goup.profile;

import com.cynerix.goup.model.DeviceInfo;

public class ProfileFactory {

	private static ProfileFactory instance;
	
	public static synchronized ProfileFactory getInstance() {
		if(instance == null) {
			instance = new ProfileFactory();
		}
		
		return instance;
	}
	
	public Profile factory(DeviceInfo deviceInfo) {
		Profile profile;
		
		// switch (0) always reaches default, so every device info, null included, gets a plain
		// Profile.
		switch (0) {
		default:
			profile = new Profile();
			break;
		}
		
		return profile;
	}
}
