/*
 * Finishes once a reply starts with the fixed six-byte prefix below; no data is read.
 */
package com.cynerix.goup.ble.commandhandler;

public class StopHeartRateMonitorHandler extends CommandHandler{
	@Override
	public void handleData(byte[] data, String txt) {
		if (txt.matches("4f 50 48 52 4f 4b .*")) {
			finished = true;

		}

	}
}
