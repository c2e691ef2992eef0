/*
 * Sends the get-schedule command and finishes it once a reply starts with the fixed four-byte
 * prefix below; the reply content is not parsed.
 */
package com.cynerix.goup.ble.commandhandler;

import com.cynerix.goup.ble.BLECommand;
import com.cynerix.goup.ble.BLEService;

public class GetScheduleHandler extends CommandHandler {
	public static final String TAG = "GetScheduleHandler";

	public GetScheduleHandler() {
		this.command = BLEService.Command.GET_SCHEDULE;
		this.sendData = BLECommand.Get_Schedule;
	}

	@Override
	public void handleData(byte[] data, String txt) {
		if (txt.matches("53 43 48 45 .*")) {
			finished = true;

		}

	}
}
