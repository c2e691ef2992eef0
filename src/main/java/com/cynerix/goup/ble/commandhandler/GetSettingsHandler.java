/*
 * Follows the settings packets the device returns, numbered 00 to 04 before an ee ee trailer, and
 * finishes the command after the last one it expects.
 */
package com.cynerix.goup.ble.commandhandler;

import com.cynerix.goup.ble.BLECommand;
import com.cynerix.goup.ble.BLEService;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.model.DeviceInfo;

public class GetSettingsHandler extends CommandHandler {
	public static final String TAG = "GetSettingsHandler";

	public GetSettingsHandler() {
		this.command = BLEService.Command.GET_SETTINGS;
		this.sendData = BLECommand.Get_Setting_Write;
	}

	@Override
	public void handleData(byte[] data, String txt) {
		// Defaults to three packets when Session holds no device info, and otherwise uses the
		// device's own count. Example: with 4 packets, 00 02 does not finish (4 > 3) but 00 03
		// does (4 <= 4).
		int totalPackets = 3;
		DeviceInfo deviceInfo = Session.getInstance().deviceInfo;
		if (deviceInfo != null) {
			totalPackets = deviceInfo.getNoOfSettingsPackets();
		}

		if (txt.matches(".*00 00 ee ee ") || txt.matches(".*00 01 ee ee ")) {
			// The first two packets never end the transfer
		} else if (txt.matches(".*00 02 ee ee ")) {
			if (totalPackets <= 3) {
				finished = true;
			}
		} else if (txt.matches(".*00 03 ee ee ")) {
			if (totalPackets <= 4) {
				finished = true;
			}
		} else if (txt.matches(".*00 04 ee ee ")) {
			if (totalPackets <= 5) {
				finished = true;
			}
		}

	}

}
