/*
 * Turns the link reply, a packet starting ee ee, into a DeviceInfo that is set on DeviceManager.
 * When Session holds a user, the DeviceInfo is also saved through DeviceInfoManager and Session
 * reloads it. There are two layouts: if byte 2 is 0x4d, bytes 2-9 are the model and bytes 15-19
 * are five one-byte serial parts; otherwise the model is seven bytes with M prefixed, and the
 * serial packs little-endian 16-bit fields.
 */
package com.cynerix.goup.ble.commandhandler;

import android.bluetooth.BluetoothDevice;

import com.cynerix.goup.ble.BLECommand;
import com.cynerix.goup.ble.BLEService;
import com.cynerix.goup.manager.DeviceInfoManager;
import com.cynerix.goup.manager.DeviceManager;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.model.DeviceInfo;
import com.cynerix.goup.model.User;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.TimeZone;

public class LinkHandler extends CommandHandler {

	public static final String TAG = "LinkHandler";

	public LinkHandler() {
		this.command = BLEService.Command.LINK;
		this.sendData = BLECommand.Link_Command_Write;
	}

	@Override
	public void handleData(byte[] data, String txt) {
		DLog.e(TAG, "CommandHandler(0)");

			// Both branches read up to index 19, so the packet must hold at least 20 bytes; a
			// reply without the ee ee prefix leaves the command unfinished.
			if (txt.matches("ee ee .* ")) {
					if (data[2] == 0x4d) {
					byte[] mo = new byte[8];
					for (int i = 2; i < 10; i++) {
						mo[i - 2] = data[i];
					}
					String model = "";
					try {
						model = new String(mo, "ASCII");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}

					// The year byte is an offset from 2010, so 5 gives 2015. The date passes only
					// that year, with month and day arguments of 1.
					int version = data[10] & 0xff;
					int y = (data[11] & 0xff) + 2010;

					int m = data[12] & 0xff;

					int d = data[13] & 0xff;

					int w = data[14] & 0xff;

					int dd = m * 100 + d * 10 + w;
					Date date = AndUtils.getDateByInt(y, 1, 1, TimeZone.getDefault());

					int serial0 = data[15] & 0xff;

					int serial1 = data[16] & 0xff;

					int serial2 = data[17] & 0xff;

					int serial3 = data[18] & 0xff;

					int serial4 = data[19] & 0xff;

					String deviceID = "";
					String name = "";
					// In this layout the name is looked up by address in deviceNameValues rather
					// than read from the device.
					BluetoothDevice device = DeviceManager.getInstance().connectedDevice;
					if (device != null) {
						deviceID = device.getAddress();
						if (deviceID != null) {
							name = DeviceManager.getInstance().deviceNameValues.get(deviceID);
						}
					}

					// Example: serial bytes 1, 2, 3, 4, 5 give "1-2-3-4-5". serial0 alone is also
					// the last DeviceInfo argument.
					String serialNo = String.format("%d-%d-%d-%d-%d", serial0, serial1, serial2, serial3, serial4);

					DeviceInfo deviceInfo = new DeviceInfo(deviceID, name, model, version, date, serialNo, serial0 + "");
					DeviceManager.getInstance().deviceInfo = deviceInfo;

					User user = Session.getInstance().user;
					DLog.e(TAG, "CommandHandler(A)");
					if (deviceInfo != null && user != null) {
						DLog.e(TAG, "CommandHandler(B)");
						DeviceInfoManager.getInstance().updateDeviceInfo(deviceInfo, user);
						Session.getInstance().loadDeviceInfo();
					}

				} else {
					DLog.e(TAG, "CommandHandler(C0)");
					byte[] mo = new byte[7];
					for (int i = 2; i < 9; i++) {
						mo[i - 2] = data[i];
						DLog.e(TAG, data[i] + "");
					}
					String model = "";
					try {
						// trim drops surrounding characters up to space, zero padding included,
						// before M is prefixed.
						model = new String(mo, "ASCII");
						model = model.trim();
						model = "M" + model;
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}

					int version = data[9] & 0xff;
					int hr_version = data[10] & 0xff;
					// custom, pr and id are little-endian, low byte first: data[11]=0x34 and
					// data[12]=0x12 give 0x1234 = 4660.
					int custom = (data[12] & 0xff) << 8 | (data[11] & 0xff);
					int pr = (data[14] & 0xff) << 8 | (data[13] & 0xff);
					// y keeps the raw year byte for the serial string, while year adds 2000 for
					// the date.
					int y = (data[15] & 0xff);
					int year = (data[15] & 0xff) + 2000;
					int m = (data[16] & 0xff);
					int d = (data[17] & 0xff);
					int id = (data[19] & 0xff) << 8 | (data[18] & 0xff);
					Date date = AndUtils.getDateByInt(year, m, d, TimeZone.getDefault());

					String deviceID = "";
					String name = "";
					BluetoothDevice device = DeviceManager.getInstance().connectedDevice;
					if (device != null) {
						deviceID = device.getAddress();
						name = device.getName();
					}

					// Example: hr_version 2, custom 4660, pr 7, y 1, m 2, d 3, id 15 give
					// 002-04660-00007-010203-00015.
					String serialString = String.format("%03d-%05d-%05d-%02d%02d%02d-%05d", hr_version, custom, pr, y, m, d, id);

					DLog.e(TAG, "deviceID:" + deviceID);
					DLog.e(TAG, "name:" + name);
					DLog.e(TAG, "model:" + model);
					DLog.e(TAG, "version:" + version);
					DLog.e(TAG, "date:" + date);
					DLog.e(TAG, "serialString:" + serialString);
					DLog.e(TAG, "hr_version:" + hr_version);

					DeviceInfo deviceInfo = new DeviceInfo(deviceID, name, model, version, date, serialString, hr_version + "");
					DeviceManager.getInstance().deviceInfo = deviceInfo;

					User user = Session.getInstance().user;
					DLog.e(TAG, "CommandHandler(C)");
					if (deviceInfo != null && user != null) {
						DLog.e(TAG, "CommandHandler(D)");
						// batteryLevel is not in this packet, so it is carried over from the
						// DeviceInfo that Session already holds before the save and reload.
						DeviceInfo info = Session.getInstance().deviceInfo;
						if(info != null){
							deviceInfo.batteryLevel = info.batteryLevel;
						}
						
						DeviceInfoManager.getInstance().updateDeviceInfo(deviceInfo, user);
						Session.getInstance().loadDeviceInfo();
					}
				}
				finished = true;
			}
		}
	}
