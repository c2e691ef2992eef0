/*
 * Logs every reply, then finishes once a reply starts with the fixed four-byte prefix below.
 */
package com.cynerix.goup.ble.commandhandler;

import android.util.Log;

public class SetUsernameHandler extends CommandHandler{
	
	public static final String TAG = "SetUsernameHandler";

	@Override
	public void handleData(byte[] data, String txt) {
		Log.e(TAG, "handleData"+txt);
		
		if (txt.matches("4e 41 4d 45 .*")) {
			finished = true;
		}
	}
}
