/*
 * Callback base with empty bodies; subclasses override only the connection events they need.
 */
package com.cynerix.goup.manager;

import android.bluetooth.BluetoothDevice;

public class DeviceManagerConnectionListener {
	public void onDeviceConnected(BluetoothDevice bd) {
	}

	public void onDeviceDisconnected() {
	}
}
