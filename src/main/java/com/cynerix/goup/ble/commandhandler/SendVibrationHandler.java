/*
 * Finishes once a reply starts with the fixed four-byte prefix below; no data is read.
 */
package com.cynerix.goup.ble.commandhandler;

public class SendVibrationHandler extends CommandHandler{
	@Override
	public void handleData(byte[] data, String txt) {
		if (txt.matches("53 44 56 43 .*")) {
			finished = true;

		}

	}

}
