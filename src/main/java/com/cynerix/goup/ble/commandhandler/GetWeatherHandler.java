/*
 * Finishes once a reply starts with the fixed seven-byte prefix below; nothing is parsed.
 */
package com.cynerix.goup.ble.commandhandler;

public class GetWeatherHandler extends CommandHandler {


	@Override
	public void handleData(byte[] data, String txt) {
		if (txt.matches("57 45 41 54 48 45 52 .*")) {
			finished = true;

		}

	}
}
