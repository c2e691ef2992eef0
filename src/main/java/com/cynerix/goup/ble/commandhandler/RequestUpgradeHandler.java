/*
 * Finishes on the first reply, since .* accepts any text without line breaks.
 */
package com.cynerix.goup.ble.commandhandler;

public class RequestUpgradeHandler extends CommandHandler{
	@Override
	public void handleData(byte[] data, String txt) {
		
		if (txt.matches(".*")) {
			finished = true;

		}

	}
}
