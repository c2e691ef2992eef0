/*
 * When a reply starts with the fixed four-byte prefix, passes the whole packet to
 * SettingsManager.parseStride and then finishes.
 */
package com.cynerix.goup.ble.commandhandler;

import com.cynerix.goup.manager.SettingsManager;

public class SetStrideHandler extends CommandHandler{
	
	@Override
	public void handleData(byte[] data, String txt) {
			if (txt.matches("52 45 47 55 .*")) {
				SettingsManager.getInstance().parseStride(data);
				finished = true;
			}
	}
	
}
