package com.cynerix.goup.manager;

import android.annotation.TargetApi;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.cynerix.goup.ble.BLECommand;
import com.cynerix.goup.bluetooth.BluetoothClientService;
import com.cynerix.goup.model.NotificationInfo.NotificationType;
import com.cynerix.goup.util.DLog;

import java.util.Date;

/**
 * The watch's manager: the device manager of DeviceManagerByHrm (which keeps the chest strap) bound to the watch's
 * own GATT client service, with the members only the watch has.
 */
@TargetApi(18)
public class DeviceManager extends DeviceManagerByHrm {

	public static final String TAG = "DeviceManager";

	private static DeviceManager instance;

	private DeviceManagerConnectionListener connectionListener;

	public static synchronized DeviceManager getInstance() {
		if (instance == null) {
			instance = new DeviceManager();
		}
		return instance;
	}

	@Override
	protected Class<?> getClientServiceClass() {
		return BluetoothClientService.class;
	}

	@Override
	protected String getActionPrefix() {
		return BluetoothClientService.ACTION_PREFIX;
	}

	/** Scans for devices; with bondedDevices the known watches the phone is bonded with are listed at once. */
	public void discoverAll(boolean bondedDevices) {
		discoverAll();
		if (bondedDevices) {
			addBondedDevices();
		}
	}

	/** Starts the exercise on the watch, as a GPS exercise (the watch records the track) or a running one. */
	public void wristbandStartExercise(Date date, boolean gps) {
		if (gps) {
			wristbandStartExerciseWithDate(date);
		} else {
			wristbandStartExercise(date);
		}
	}

	public void setConnectionListener(DeviceManagerConnectionListener connectionListener) {
		this.connectionListener = connectionListener;
	}

	public boolean ismDeviceConnected() {
		return mDeviceConnected;
	}

	@Override
	public void onDeviceConnected() {
		super.onDeviceConnected();
		if (connectionListener != null) {
			connectionListener.onDeviceConnected(connectedDevice);
		}
	}

	@Override
	public void onDeviceDisconnected() {
		super.onDeviceDisconnected();
		if (connectionListener != null) {
			connectionListener.onDeviceDisconnected();
		}
	}

	/** The watch asks the phone to ring (find my phone): CallMonitorService shows the alert. */
	public void sendShowAlertAction() {
		sendAction("DeviceManager.ShowAlert");
	}

	public void sendStopAlertAction() {
		sendAction("DeviceManager.StopAlert");
	}

	private void sendAction(String action) {
		Intent intent = new Intent("DeviceManager.Intent");
		intent.putExtra("action", action);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	/** An e-mail alert with its subject, shown on the watch as "EMAIL:subject". */
	public void sendNewEmail(NotificationType type, String title) {
		sendMessage(type.name(), title);
	}

	public void resetDevice() {
		DLog.e(TAG, "resetDevice");
		if (mBinder != null) {
			mBinder.sendTelephone(BLECommand.Reset_Device);
		}
	}
}
