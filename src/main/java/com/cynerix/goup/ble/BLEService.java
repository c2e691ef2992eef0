/*
 * Holds one GATT connection to the watch for the first BLE screens and turns its callbacks into
 * messages on the handler an activity sets. Calls follow connect; setBLENotification and
 * sendData_Normal_Comm need the ready message first, since both look up discovered services.
 * Answers on the read characteristic then arrive as value messages with the raw bytes. Alongside,
 * it keeps the last command number and a data flag that the activities read and update as packets
 * come in. Its UUIDs are also used by the GATT client services.
 */
package com.cynerix.goup.ble;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.cynerix.goup.util.DLog;

import java.util.UUID;

/**
 * GATT link to the watch as the first BLE screens use it (MainActivity, LoadValue, SettingsActivity):
 * it connects one device and reports to the activity handler with messages
 * 1 connected, 2 disconnected, 3 ready (services discovered), 4 value received, 5 write done.
 * It also holds the watch's command list and GATT identifiers used by the device managers.
 */
@SuppressLint("NewApi")
public class BLEService extends Service {

	public static final String TAG = "BLEService";

	/** Commands sent to the watch; the ordinals are the keys of the command handlers. */
	public enum Command {
		NO_COMMAND,
		LINK,
		UNLINK,
		GET_ALL_SETTINGS,
		GET_SETTINGS,
		SET_SETTINGS,
		GET_ALL_DAY,
		GET_ALL_SLEEP,
		GET_ALL_RUN,
		SET_STRIDE,
		DELETE_DATA,
		SET_USERNAME,
		SEND_VIBRATION,
		SET_REMINDER,
		SET_EVENT,
		REQUEST_UPGRADE,
		SEND_UPGRADE,
		END_UPGRADE,
		START_HEART_RATE_MONITOR,
		STOP_HEART_RATE_MONITOR,
		SET_HEART_RATE_ZONE,
		START_EXERCISE,
		STOP_EXERCISE,
		SAVE_EXERCISE,
		GPS_LINK,
		GPS_GET_SETTINGS_0,
		GPS_GET_SETTINGS_1,
		GPS_GET_SETTINGS_2,
		GPS_SET_SETTINGS_0,
		GPS_SET_SETTINGS_1,
		GPS_SET_SETTINGS_2,
		GPS_START_EXE,
		GPS_STOP_EXE,
		GPS_SAVE_EXE,
		GPS_GET_BASIC,
		GPS_GET_FILE,
		GET_TRACK_RECORD,
		GET_ACTIVITY_DATA,
		GET_SCHEDULE
	}

	// the watch's own service: commands are written to NORMAL_WRITE, answers are notified on NORMAL_READ,
	// alerts (calls, messages, weather) are written to TELEPHONE, workout values are notified on ACTIVITY_DATA
	public static final UUID NORMAL_COMM_SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	public static final UUID NORMAL_WRITE_CHAR_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
	public static final UUID NORMAL_READ_CHAR_UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
	public static final UUID TELEPHONE_CHAR_UUID = UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb");
	public static final UUID ACTIVITY_DATA_CHAR_UUID = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");
	// standard services
	public static final UUID BATT_SERVICE_UUID = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
	public static final UUID BATT_CHAR_UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
	public static final UUID IMMEDIATE_ALERT_SERVICE_UUID = UUID.fromString("00001802-0000-1000-8000-00805f9b34fb");
	public static final UUID ALERT_LEVEL_CHAR_UUID = UUID.fromString("00002a06-0000-1000-8000-00805f9b34fb");
	public static final UUID DEVICE_INFO_SERVICE_UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
	public static final UUID MODEL_NUMBER_CHAR_UUID = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
	public static final UUID HRM_SERVICE_UUID = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
	public static final UUID HRM_CHAR_UUID = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
	public static final UUID CLIENT_CHARACTERISTIC_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	public class LocalBinder extends Binder {
		public BLEService getService() {
			return BLEService.this;
		}
	}

	/**
	 * The same binder is returned to every client; getService hands out this instance for direct
	 * calls.
	 */
	private final IBinder binder = new LocalBinder();
	private Handler activityHandler;
	private BluetoothGatt bluetoothGatt;
	/**
	 * State of the current command; sendData_Normal_Comm resets all three, and the activities read
	 * and update them through the accessors below.
	 */
	private int sendCommand = 0;
	private boolean sendCheckNoneData = false;
	private int sendSequence = 0;

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		if (bluetoothGatt != null) {
			bluetoothGatt.close();
			bluetoothGatt = null;
		}
		super.onDestroy();
	}

	public void setActivityHandler(Handler handler) {
		activityHandler = handler;
	}

	/**
	 * Any earlier GATT is closed first so only one connection is held; with autoConnect true
	 * Android waits for the device to come in range instead of failing the attempt.
	 */
	public void connect(BluetoothDevice device, boolean autoConnect) {
		DLog.e(TAG, "connect " + device.getAddress());
		if (bluetoothGatt != null) {
			bluetoothGatt.close();
		}
		bluetoothGatt = device.connectGatt(this, autoConnect, gattCallback);
	}

	public void disconnect(BluetoothDevice device) {
		// The device argument is only checked for null; the held connection is dropped, and the
		// state callback then sends message 2.
		if (device != null && bluetoothGatt != null) {
			bluetoothGatt.disconnect();
		}
	}

	/**
	 * Enabling takes two steps: setCharacteristicNotification makes Android deliver the changes
	 * locally, and writing the client configuration descriptor asks the watch to send them; the
	 * descriptor write completes as message 5. A missing characteristic or connection writes
	 * nothing.
	 */
	public void setBLENotification(BluetoothDevice device, UUID serviceUuid, UUID charUuid, boolean enable) {
		BluetoothGattCharacteristic characteristic = getCharacteristic(device, serviceUuid, charUuid);
		if (characteristic == null) {
			DLog.e(TAG, "setBLENotification: no characteristic " + charUuid);
			return;
		}
		if (enable) {
			// Enabling records 12 as the last command, so a handler can tell this write's
			// completion from a command's; disabling leaves the number unchanged.
			sendCommand = 12;
		}
		bluetoothGatt.setCharacteristicNotification(characteristic, enable);
		BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_UUID);
		if (descriptor != null) {
			descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
					: BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
			bluetoothGatt.writeDescriptor(descriptor);
		}
	}

	public void sendData_Normal_Comm(BluetoothDevice device, byte[] data, int commandNo) {
		// The state is reset before the connection check, so even an unsent command replaces the
		// number and clears both counters; a sent packet's completion arrives as message 5.
		sendCommand = commandNo;
		sendCheckNoneData = false;
		sendSequence = 0;
		BluetoothGattCharacteristic characteristic = getCharacteristic(device, NORMAL_COMM_SERVICE_UUID, NORMAL_WRITE_CHAR_UUID);
		if (characteristic == null) {
			DLog.e(TAG, "sendData_Normal_Comm: not connected");
			return;
		}
		characteristic.setValue(data);
		bluetoothGatt.writeCharacteristic(characteristic);
	}

	/** The last command number sent: 1 link, 3 run, 5 daily, 7 sleep, 10 end, 12 notification being enabled. */
	public int Get_sendCommand() {
		return sendCommand;
	}

	/** Whether the current command has answered with data (not the "no data" packet). */
	public boolean Get_sendCheckNoneData() {
		return sendCheckNoneData;
	}

	public void Set_sendCheckNoneData() {
		sendCheckNoneData = true;
	}

	/** Counts the packets received for the current command. */
	public void Inc_sendSequence() {
		sendSequence++;
	}

	private BluetoothGattCharacteristic getCharacteristic(BluetoothDevice device, UUID serviceUuid, UUID charUuid) {
		// Null also before service discovery, as getService finds no services until then.
		if (device == null || bluetoothGatt == null) {
			return null;
		}
		BluetoothGattService service = bluetoothGatt.getService(serviceUuid);
		return service != null ? service.getCharacteristic(charUuid) : null;
	}

	private void sendMessage(int what, Bundle data) {
		if (activityHandler != null) {
			// With no handler set, events are dropped; Message.obtain takes a pooled message bound
			// to that handler.
			Message message = Message.obtain(activityHandler, what);
			if (data != null) {
				message.setData(data);
			}
			message.sendToTarget();
		}
	}

	private void sendValue(BluetoothGattCharacteristic characteristic, byte[] value) {
		Bundle data = new Bundle();
		// The UUID string is always sent; the bytes go under a key chosen by the characteristic,
		// e.g. battery [0x5A] under battval, while other characteristics such as heart rate send
		// only their UUID.
		data.putString("com.cynerix.ble.BLEService.uuidval", characteristic.getUuid().toString());
		if (BATT_CHAR_UUID.equals(characteristic.getUuid())) {
			data.putByteArray("com.cynerix.ble.BLEService.battval", value);
		} else if (NORMAL_READ_CHAR_UUID.equals(characteristic.getUuid())) {
			data.putByteArray("com.cynerix.ble.BLEService.normcomm", value);
		}
		sendMessage(4, data);
	}

	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			DLog.e(TAG, "onConnectionStateChange status:" + status + " state:" + newState);
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				sendMessage(1, null);
				// Message 1 comes at once, message 3 only after discovery succeeds; commands need
				// the later one.
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// The closed GATT is cleared only if it is still the current one, so a newer
				// connection opened by connect in the meantime is kept.
				gatt.close();
				if (bluetoothGatt == gatt) {
					bluetoothGatt = null;
				}
				sendMessage(2, null);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			DLog.e(TAG, "onServicesDiscovered status:" + status);
			if (status == BluetoothGatt.GATT_SUCCESS) {
				Bundle data = new Bundle();
				data.putParcelable(BluetoothDevice.EXTRA_DEVICE, gatt.getDevice());
				sendMessage(3, data);
			}
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			// Descriptor and characteristic writes both report message 5, whatever their status.
			sendMessage(5, null);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			sendMessage(5, null);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				sendValue(characteristic, characteristic.getValue());
			}
		}

		// Newer Android versions pass the value as an argument and older ones through the
		// characteristic; both overloads exist so every version reaches sendValue.
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				sendValue(characteristic, value);
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// Every notification, from any characteristic, is forwarded as message 4.
			sendValue(characteristic, characteristic.getValue());
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
			sendValue(characteristic, value);
		}
	};
}
