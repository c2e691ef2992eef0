/*
 * Listener for events from a Bluetooth device link: connection, link loss, service discovery,
 * bonding and errors. It also receives raw byte payloads sorted by kind, along with battery, alert
 * and model-number values.
 */
package com.cynerix.goup.bluetooth.byhrm;

public interface BluetoothClientManagerCallbacksByHrm {
	void onDeviceConnected();
	void onDeviceDisconnected();
	void onLinklossOccur();
	void onServicesDiscovered(final boolean optionalServicesFound);
	void onDeviceNotSupported();
	void onBatteryValueReceived(final int value);
	void onHRMCommRead(byte[] buff);
	void onBIKECommRead(byte[] buff);
	void onActivityDataRead(byte[] buff);
	void onSHOESCommRead(byte[] buff);
	void onNormalCommRead(byte[] buff);
	void onAlertValueReceived(final int value);
	void onModelNoRead(String title);
	void onBondingRequired();
	void onBonded();
	void onError(final String message, final int errorCode);
}
