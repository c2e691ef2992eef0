/*
 * Finishes once a reply starts with the fixed four-byte prefix below; no data is read.
 */
package com.cynerix.goup.ble.commandhandler;

public class SendUpgradeHandler extends CommandHandler{
	@Override
	public void handleData(byte[] data, String txt) {
		if (txt.matches("55 42 46 41 .*")) {
			finished = true;

		}

	}
}
