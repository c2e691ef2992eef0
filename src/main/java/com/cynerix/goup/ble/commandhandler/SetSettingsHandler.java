/*
 * Drives a multi-packet settings write. Each device acknowledgement ending "n ff" either asks
 * DeviceManager to send the next packet or finishes the command once the device's packet count is
 * reached.
 */
package com.cynerix.goup.ble.commandhandler;

import com.cynerix.goup.ble.BLECommand;
import com.cynerix.goup.ble.BLEService;
import com.cynerix.goup.manager.DeviceManager;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.model.DeviceInfo;

public class SetSettingsHandler extends CommandHandler {

	public static final String TAG = "SetSettingsHandler";

	public SetSettingsHandler() {
		this.command = BLEService.Command.SET_SETTINGS;
		this.sendData = BLECommand.Get_Setting_Write;
	}

	@Override
	public void handleData(byte[] data, String txt) {

		// Example: with totalPackets 4 and hasThreeSettingsPackets true, acks 00, 01 and 02 send
		// packets 1, 2 and 3, and ack 03 finishes.
		int totalPackets = 3;
		DeviceInfo deviceInfo = Session.getInstance().deviceInfo;
		if (deviceInfo != null) {
			totalPackets = deviceInfo.getNoOfSettingsPackets();
		}
		
		if (txt.matches(".*00 ff ")) {
			DeviceManager.getInstance().setSettings(1);
		} else if (txt.matches(".*01 ff ")) {
			// Packet 2 is sent only when deviceInfo reports three packets. With no device info,
			// the command ends here.
			if (deviceInfo != null && deviceInfo.hasThreeSettingsPackets()) {
				DeviceManager.getInstance().setSettings(2);
			} else {
				finished = true;
			}
		} else if (txt.matches(".*02 ff ")) {
			if (totalPackets <= 3) {
				finished = true;
			} else {
				DeviceManager.getInstance().setSettings(3);
			}
		} else if (txt.matches(".*03 ff ")) {
			if (totalPackets == 4) {
				finished = true;
			} else {
				DeviceManager.getInstance().setSettings(4);
			}
		} else if (txt.matches(".*04 ff ")) {
			finished = true;
		}
	}
}
