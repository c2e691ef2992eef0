/* Stand-in for the Radius Networks BluetoothCrashResolver (Android iBeacon library, renamed "ByHrm" in the app;
 * no artifact carries that name): the real class works around a Bluetooth stack crash of Android 4.3 while
 * scanning. Later Android versions do not need it, so this stand-in does nothing. */
package com.radiusnetworks.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

public class BluetoothCrashResolverByHrm {

	public BluetoothCrashResolverByHrm(Context context) {
	}

	public void start() {
	}

	public void stop() {
	}

	public void notifyScannedDevice(BluetoothDevice device, BluetoothAdapter.LeScanCallback scanCallback) {
	}
}
