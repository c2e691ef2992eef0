/*
 * Callback base class for workout events whose methods are all empty, so a listener overrides only
 * the events it needs.
 */
package com.cynerix.goup.listener;

import android.bluetooth.BluetoothDevice;

public class WorkoutManagerListener {
	public void onStart() {

	}

	public void onStop() {

	}

	public void onReStart() {

	}

	public void onSavedData(boolean success) {

	}

	public void onUpdateHRM(boolean success, BluetoothDevice device, byte[] data) {

	}
}
