/*
 * Finishes once a reply starts with the fixed six-byte prefix below; no data is read.
 */
package com.cynerix.goup.ble.commandhandler;

public class SetHeartRateZoneHandler extends CommandHandler{
	@Override
	public void handleData(byte[] data, String txt) {
		
		if (txt.matches("53 48 52 5a 4f 4b .*")) {
			finished = true;

		}

	}
}
