/*
 * Runs as a started Android service that keeps a GATT server open for as long as the service
 * lives. onCreate opens the server and registers a primary service with three characteristics
 * under ANCS_SERVICE_UUID. When the stack reports that service as added, the callback registers a
 * second service holding one alert-level characteristic, so the two additions happen one after the
 * other. Read requests are answered with a characteristic's stored value, and writes are
 * acknowledged with success when the client asks for a response, without storing the written
 * bytes. onDestroy clears the services and closes the server, and the callbacks and helpers all
 * share the single server field.
 */
package com.cynerix.goup.bluetooth.byhrm;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.cynerix.goup.util.DLog;

import java.util.UUID;

/**
 * Suppresses lint API-level warnings for the GATT server calls used throughout the class.
 */
@SuppressLint("NewApi")
public class BluetoothServerServiceByHrm extends Service {
	public static final String TAG = BluetoothServerServiceByHrm.class
			.getSimpleName();
	public static final UUID ANCS_SERVICE_UUID = UUID
			.fromString("7905F431-B5CE-4E99-A40F-4B1E122D00D0");
	public static final UUID NOTIFICATION_SOURCE_UUID = UUID
			.fromString("9FBF120D-6301-42D9-8C58-25E699A21DBD");
	public static final UUID CONTROL_POINT_UUID = UUID
			.fromString("69D1D8F3-45E1-49A8-9821-9BBDFDAAD9D9");
	public static final UUID DATA_SOURCE_UUID = UUID
			.fromString("22EAC6E9-24D6-4BB5-BE44-B36ACE7C7BFB");
	public static final UUID IMMEIDIATE_ALERT_SERVICE_UUID = UUID
			.fromString("00001802-0000-1000-8000-00805f9b34fb");
	private static final UUID ALERT_LEVEL_CHARACTERISTIC_UUID = UUID
			.fromString("00002A06-0000-1000-8000-00805f9b34fb");
	private static final UUID CLIENT_CHARACTERISTIC_CONFIG_UUID = UUID
			.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/**
	 * One-byte alert levels for the alert-level characteristic; only HIGH_ALERT is written, as an
	 * unsigned 8-bit value at offset 0.
	 */
	private static final int NO_ALERT = 0;
	private static final int HIGH_ALERT = 2;

	/**
	 * Non-null only between openGattServer and closeGattServer; every callback below dereferences
	 * it to send responses.
	 */
	private BluetoothGattServer bluetoothGattServer;

	BluetoothGattServerCallback gattServerCallbacks = new BluetoothGattServerCallback() {
		@Override
		public void onCharacteristicReadRequest(BluetoothDevice device,
				int requestId, int offset,
				BluetoothGattCharacteristic characteristic) {
			DLog.e(TAG, "onCharacteristicWriteRequest:" + device.getName());
			// Sends the characteristic's whole stored value together with the requested offset;
			// for the alert-level characteristic that value is the single byte 2 set in
			// addImmediateAlertService.
			bluetoothGattServer.sendResponse(device, requestId,
					BluetoothGatt.GATT_SUCCESS, offset, characteristic.getValue());
		}

		@Override
		public void onCharacteristicWriteRequest(BluetoothDevice device,
				int requestId, BluetoothGattCharacteristic characteristic,
				boolean preparedWrite, boolean responseNeeded, int offset,
				byte[] value) {
			DLog.e(TAG, "onCharacteristicWriteRequest:" + device.getName());
			// The written bytes are not stored, so the characteristic keeps its earlier value; a
			// reply is sent only when the client requested one, as write-without-response expects
			// none.
			if (responseNeeded) {
				bluetoothGattServer.sendResponse(device, requestId,
						BluetoothGatt.GATT_SUCCESS, 0, null);
			}
		}

		@Override
		public void onConnectionStateChange(BluetoothDevice device, int status,
				int newState) {
			DLog.e(TAG, "onServiceConnectionStateChange(A)" + device.getName());
		}

		@Override
		public void onDescriptorReadRequest(BluetoothDevice device,
				int requestId, int offset, BluetoothGattDescriptor descriptor) {
			DLog.e(TAG, "onDescriptorReadRequest(A)" + device.getName());
		}

		@Override
		public void onDescriptorWriteRequest(BluetoothDevice device,
				int requestId, BluetoothGattDescriptor descriptor,
				boolean preparedWrite, boolean responseNeeded, int offset,
				byte[] value) {
			DLog.e(TAG, "onExecuteWrite(A)" + device.getName());
			// Descriptor writes, such as a client enabling notifications through a configuration
			// descriptor, are acknowledged but not recorded anywhere.
			if (responseNeeded) {
				bluetoothGattServer.sendResponse(device, requestId,
						BluetoothGatt.GATT_SUCCESS, 0, null);
			}
		}

		@Override
		public void onExecuteWrite(BluetoothDevice device, int requestId,
				boolean execute) {
			DLog.e(TAG, "onExecuteWrite(A)" + device.getName());
		}

		@Override
		public void onServiceAdded(int status, BluetoothGattService service) {
			DLog.e(TAG, "onServiceAdded(A) status:" + status);
			// Adding a service completes asynchronously, so the second service is registered only
			// after the first is reported. The status is not checked, so it is added even if the
			// first addition failed.
			if (ANCS_SERVICE_UUID.equals(service.getUuid())) {
				addImmediateAlertService();
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		openGattServer(this);
		DLog.e(TAG, "onCreate() executed");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		DLog.e(TAG, "onStartCommand() executed");
		// START_STICKY lets the system recreate the service after it is killed, which runs
		// onCreate again and reopens the server.
		return Service.START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		closeGattServer();
		DLog.e(TAG, "onDestroy() executed");
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind; the service is only started.
		return null;
	}

	private void openGattServer(Context context) {
		// The null check makes a repeated open a no-op, so the ANCS service is not registered
		// twice.
		if (bluetoothGattServer == null) {
			BluetoothManager bluetoothManager = (BluetoothManager) context
					.getSystemService(Context.BLUETOOTH_SERVICE);
			bluetoothGattServer = bluetoothManager.openGattServer(context,
					gattServerCallbacks);
			addAncsService();
		}
	}

	private void closeGattServer() {
		Log.e(TAG, "closeGattServer");
		if (bluetoothGattServer != null) {
			// Services are cleared before closing, and the field is reset so a later open builds a
			// fresh server.
			bluetoothGattServer.clearServices();
			bluetoothGattServer.close();
			bluetoothGattServer = null;
		}
	}

	private void addAncsService() {
		Log.e(TAG, "addAncsService(A)");
		if (null != bluetoothGattServer) {
			Log.e(TAG, "addAncsService(B)");
			// Skips building the service if a service with this UUID is already registered on the
			// server.
			BluetoothGattService service = bluetoothGattServer
					.getService(ANCS_SERVICE_UUID);
			if (service == null) {
				Log.e(TAG, "addAncsService(C)");
				// The two notify characteristics each get a client configuration descriptor, while
				// the control point is write-only and has none.
				BluetoothGattCharacteristic notificationSourceCharacteristic = new BluetoothGattCharacteristic(
						NOTIFICATION_SOURCE_UUID,
						BluetoothGattCharacteristic.PROPERTY_NOTIFY,
						BluetoothGattCharacteristic.PERMISSION_READ);

				BluetoothGattCharacteristic controlPointCharacteristic = new BluetoothGattCharacteristic(
						CONTROL_POINT_UUID,
						BluetoothGattCharacteristic.PROPERTY_WRITE,
						BluetoothGattCharacteristic.PERMISSION_WRITE);

				BluetoothGattCharacteristic dataSourceCharacteristic = new BluetoothGattCharacteristic(
						DATA_SOURCE_UUID,
						BluetoothGattCharacteristic.PROPERTY_NOTIFY,
						BluetoothGattCharacteristic.PERMISSION_READ);

				BluetoothGattService ancsService = new BluetoothGattService(
						ANCS_SERVICE_UUID,
						BluetoothGattService.SERVICE_TYPE_PRIMARY);
				// The descriptor is both readable and writable, so a client can read and set its
				// subscription state.
				notificationSourceCharacteristic.addDescriptor(new BluetoothGattDescriptor(
						CLIENT_CHARACTERISTIC_CONFIG_UUID,
						BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
				dataSourceCharacteristic.addDescriptor(new BluetoothGattDescriptor(
						CLIENT_CHARACTERISTIC_CONFIG_UUID,
						BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
				ancsService
						.addCharacteristic(notificationSourceCharacteristic);
				ancsService.addCharacteristic(controlPointCharacteristic);
				ancsService.addCharacteristic(dataSourceCharacteristic);
				// The result arrives later in onServiceAdded, which then triggers
				// addImmediateAlertService.
				bluetoothGattServer.addService(ancsService);
			}
		}
	}

	private void addImmediateAlertService() {
		Log.e(TAG, "addImmediateAlertService(A)");
		if (null != bluetoothGattServer) {
			BluetoothGattService service = bluetoothGattServer
					.getService(IMMEIDIATE_ALERT_SERVICE_UUID);
			if (service == null) {
				Log.e(TAG, "addImmediateAlertService(B)");
				// Uses write-without-response, so writes to this characteristic reach
				// onCharacteristicWriteRequest with responseNeeded false.
				BluetoothGattCharacteristic alertLevelCharacteristic = new BluetoothGattCharacteristic(
						ALERT_LEVEL_CHARACTERISTIC_UUID,
						BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
						BluetoothGattCharacteristic.PERMISSION_WRITE);
				// Stores the one-byte value 2 (HIGH_ALERT) as the characteristic's initial value.
				alertLevelCharacteristic.setValue(HIGH_ALERT,
						BluetoothGattCharacteristic.FORMAT_UINT8, 0);

				BluetoothGattService immediateAlertService = new BluetoothGattService(
						IMMEIDIATE_ALERT_SERVICE_UUID,
						BluetoothGattService.SERVICE_TYPE_PRIMARY);
				immediateAlertService.addCharacteristic(alertLevelCharacteristic);
				bluetoothGattServer.addService(immediateAlertService);
			}
		}
	}
}
