/*
 * Finishes once a reply starts with the fixed six-byte prefix below; no data is read.
 */
package com.cynerix.goup.ble.commandhandler;

public class SetReminderHandler extends CommandHandler {

	@Override
	public void handleData(byte[] data, String txt) {
		if (txt.matches("52 45 4d 49 4f 4b .*")) {
			finished = true;

		}

	}
}
