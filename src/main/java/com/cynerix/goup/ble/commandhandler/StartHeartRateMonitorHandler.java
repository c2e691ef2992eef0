/*
 * The longer six-byte prefix means success. Any other reply sharing its first four bytes finishes
 * with success false, so the longer test must come first.
 */
package com.cynerix.goup.ble.commandhandler;

public class StartHeartRateMonitorHandler extends CommandHandler{
	@Override
	public void handleData(byte[] data, String txt) {
		if (txt.matches("52 54 48 52 4f 4b .*")) {
			finished = true;
		} else if (txt.matches("52 54 48 52 .*")) {
			finished = true;
			success = false;
		}

	}
}
