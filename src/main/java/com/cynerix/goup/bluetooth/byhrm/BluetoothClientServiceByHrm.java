/*
 * Connects to the device whose address the start intent carries and runs its GATT operations one
 * at a time through the operations queue. Each request becomes a Runnable; the head of the queue
 * is the one in flight, and its GATT callback, or its own failure to start, calls nextOperation to
 * drop it and run the next. After discovery it queues notification enables for the watch's read
 * and activity characteristics and the heart rate characteristic, then a step that announces
 * readiness. Bound clients queue commands, alerts and reads through BluetoothBinder; states,
 * values, notifications and errors go out as local broadcasts.
 */
package com.cynerix.goup.bluetooth.byhrm;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.cynerix.goup.ble.BLEService;
import com.cynerix.goup.util.DLog;

import java.nio.charset.Charset;
import java.util.LinkedList;
import java.util.UUID;

/**
 * GATT client of the heart rate strap. Started with the device address, it connects, enables the notifications
 * of the services the device has (heart rate; the watch's own service too) and reports connection, values and
 * errors as local broadcasts, which DeviceManagerByHrm receives. GATT operations run one at a time.
 */
@SuppressLint("NewApi")
public class BluetoothClientServiceByHrm extends Service {

	/**
	 * getClass gives the subclass's name when the watch's client runs, so the two services log
	 * apart.
	 */
	private final String TAG = getClass().getSimpleName();

	private static final String PROXIMITY = "no.nordicsemi.android.nrftoolbox.proximity.";
	/**
	 * Extra of the start intent holding the address to connect; also sent with each connection
	 * state broadcast.
	 */
	private static final String EXTRA_DEVICE_ADDRESS = PROXIMITY + "EXTRA_DEVICE_ADDRESS";

	private final BluetoothBinder binder = new BluetoothBinder();
	/**
	 * Pending GATT operations, the head being the one in flight; guarded by its own lock because
	 * binder calls and GATT callbacks can come on different threads.
	 */
	private final LinkedList<Runnable> operations = new LinkedList<Runnable>();
	private BluetoothGatt bluetoothGatt;
	private BluetoothDevice device;
	/**
	 * True from the connected callback until a disconnect callback or closeBluetoothGatt.
	 */
	private boolean connected = false;
	private String findMeString;

	/** Put before the action of every broadcast: the watch's client has its own actions. */
	protected String getActionPrefix() {
		return "";
	}

	public class BluetoothBinder extends Binder {

		/** Text of the find-me alert; the alert itself is shown by the app. */
		public void setFindMeString(String string) {
			findMeString = string;
		}

		public boolean isConnected() {
			return connected;
		}

		public boolean isConnected(BluetoothDevice other) {
			// Matches by address, and false for a null device or while not connected.
			return connected && device != null && other != null && device.getAddress().equals(other.getAddress());
		}

		public void disconnect() {
			if (bluetoothGatt != null) {
				// When connected, the disconnect callback later broadcasts state 0 and clears the
				// queue; the GATT object stays until closeBluetoothGatt, connect or onDestroy
				// closes it.
				if (connected) {
					bluetoothGatt.disconnect();
				} else {
					// still connecting: give up the attempt
					closeBluetoothGatt();
				}
			}
		}

		public void closeBluetoothGatt() {
			BluetoothClientServiceByHrm.this.closeBluetoothGatt();
		}

		public void readBatteryLevel() {
			enqueueRead(BLEService.BATT_SERVICE_UUID, BLEService.BATT_CHAR_UUID);
		}

		public void sendCommand(byte[] data) {
			enqueueWrite(BLEService.NORMAL_COMM_SERVICE_UUID, BLEService.NORMAL_WRITE_CHAR_UUID, data,
					BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
		}

		public void sendTelephone(byte[] data) {
			enqueueWrite(BLEService.NORMAL_COMM_SERVICE_UUID, BLEService.TELEPHONE_CHAR_UUID, data,
					BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
		}

		public void showAlert() {
			// Alert level 2 is high and 0 stops it, per the Immediate Alert service; these writes
			// ask for no response.
			enqueueWrite(BLEService.IMMEDIATE_ALERT_SERVICE_UUID, BLEService.ALERT_LEVEL_CHAR_UUID, new byte[] { 2 },
					BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
		}

		public void stopAlert() {
			enqueueWrite(BLEService.IMMEDIATE_ALERT_SERVICE_UUID, BLEService.ALERT_LEVEL_CHAR_UUID, new byte[] { 0 },
					BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
		}

		public boolean hasDeviceInfoService() {
			// True only once discovery has found the device information service with its model
			// number characteristic.
			return getCharacteristic(BLEService.DEVICE_INFO_SERVICE_UUID, BLEService.MODEL_NUMBER_CHAR_UUID) != null;
		}

		/** Reads the model number; it arrives as the model broadcast. */
		public void getDeviceInfo() {
			enqueueRead(BLEService.DEVICE_INFO_SERVICE_UUID, BLEService.MODEL_NUMBER_CHAR_UUID);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The intent is checked for null anyway; with START_NOT_STICKY a killed service is not
		// recreated until started again.
		String address = intent != null ? intent.getStringExtra(EXTRA_DEVICE_ADDRESS) : null;
		DLog.e(TAG, "onStartCommand " + address);
		if (address != null) {
			connect(address);
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		closeBluetoothGatt();
		super.onDestroy();
	}

	private void connect(String address) {
		// Closing first clears the queue and any earlier GATT, so operations of an old link never
		// run on the new one; autoConnect false makes a direct attempt.
		closeBluetoothGatt();
		BluetoothAdapter adapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		device = adapter.getRemoteDevice(address);
		bluetoothGatt = device.connectGatt(this, false, gattCallback);
	}

	private void closeBluetoothGatt() {
		// Queued operations are dropped before closing so none runs against a closed or replaced
		// GATT.
		synchronized (operations) {
			operations.clear();
		}
		connected = false;
		if (bluetoothGatt != null) {
			bluetoothGatt.close();
			bluetoothGatt = null;
		}
	}

	private BluetoothGattCharacteristic getCharacteristic(UUID serviceUuid, UUID charUuid) {
		BluetoothGatt gatt = bluetoothGatt;
		BluetoothGattService service = gatt != null ? gatt.getService(serviceUuid) : null;
		return service != null ? service.getCharacteristic(charUuid) : null;
	}

	// GATT operations: Android runs one at a time, the next starts when the callback of the last arrives
	private void enqueue(Runnable operation) {
		boolean idle;
		synchronized (operations) {
			// The emptiness check and the add share one lock, so two callers cannot both see an
			// idle queue and start at once; the run itself is outside the lock.
			idle = operations.isEmpty();
			operations.add(operation);
		}
		if (idle) {
			operation.run();
		}
	}

	private void nextOperation() {
		Runnable next;
		synchronized (operations) {
			// poll drops the finished head and peek leaves the next in the list as the new
			// in-flight marker: [A, B] becomes [B] and B runs.
			operations.poll();
			next = operations.peek();
		}
		if (next != null) {
			next.run();
		}
	}

	private void enqueueWrite(final UUID serviceUuid, final UUID charUuid, byte[] data, final int writeType) {
		// Copied now, so a caller reusing its array cannot change a write still waiting in the
		// queue.
		final byte[] value = data.clone();
		enqueue(new Runnable() {
			@Override
			public void run() {
				BluetoothGattCharacteristic characteristic = getCharacteristic(serviceUuid, charUuid);
				boolean started = false;
				if (characteristic != null) {
					characteristic.setValue(value);
					characteristic.setWriteType(writeType);
					started = bluetoothGatt.writeCharacteristic(characteristic);
				}
				// No write started means no callback will come, so the queue is advanced here
				// instead of stalling.
				if (!started) {
					DLog.e(TAG, "write failed " + charUuid);
					nextOperation();
				}
			}
		});
	}

	private void enqueueRead(final UUID serviceUuid, final UUID charUuid) {
		enqueue(new Runnable() {
			@Override
			public void run() {
				BluetoothGattCharacteristic characteristic = getCharacteristic(serviceUuid, charUuid);
				if (characteristic == null || !bluetoothGatt.readCharacteristic(characteristic)) {
					DLog.e(TAG, "read failed " + charUuid);
					nextOperation();
				}
			}
		});
	}

	private void enqueueNotification(final UUID serviceUuid, final UUID charUuid) {
		enqueue(new Runnable() {
			@Override
			public void run() {
				BluetoothGattCharacteristic characteristic = getCharacteristic(serviceUuid, charUuid);
				boolean started = false;
				// A device lacking one of the three characteristics, such as a strap without the
				// watch's service, skips that step and the queue moves on.
				if (characteristic != null && bluetoothGatt.setCharacteristicNotification(characteristic, true)) {
					BluetoothGattDescriptor descriptor = characteristic.getDescriptor(BLEService.CLIENT_CHARACTERISTIC_CONFIG_UUID);
					if (descriptor != null) {
						descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
						started = bluetoothGatt.writeDescriptor(descriptor);
					}
				}
				if (!started) {
					nextOperation();
				}
			}
		});
	}

	private void broadcast(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private Intent newIntent(String action) {
		return new Intent(getActionPrefix() + action);
	}

	private void broadcastConnectionState(int state) {
		Intent intent = newIntent(PROXIMITY + "BROADCAST_CONNECTION_STATES");
		intent.putExtra(PROXIMITY + "EXTRA_CONNECTION_STATE", state);
		intent.putExtra(EXTRA_DEVICE_ADDRESS, device != null ? device.getAddress() : null);
		broadcast(intent);
	}

	private void broadcastError(String message, int errorCode) {
		Intent intent = newIntent(PROXIMITY + "BROADCAST_ERROR");
		intent.putExtra(PROXIMITY + "EXTRA_ERROR_MESSAGE", message);
		intent.putExtra(PROXIMITY + "EXTRA_ERROR_CODE", errorCode);
		broadcast(intent);
	}

	private void onValueRead(UUID uuid, byte[] value) {
		if (value == null) {
			return;
		}
		if (BLEService.BATT_CHAR_UUID.equals(uuid) && value.length > 0) {
			Intent intent = newIntent(PROXIMITY + "BROADCAST_BATTERY_LEVEL");
			// Masked to read the byte unsigned: 0x64 gives 100 and 0xC8 gives 200 instead of -56.
			intent.putExtra(PROXIMITY + "EXTRA_BATTERY_LEVEL", value[0] & 0xff);
			broadcast(intent);
		} else if (BLEService.MODEL_NUMBER_CHAR_UUID.equals(uuid)) {
			Intent intent = newIntent("com.cynerix.BROADCAST_MODEL_NO_READ");
			// trim also strips padding NULs, since it removes every character up to the space.
			intent.putExtra("com.cynerix.EXTRA_MODEL_NO_READ", new String(value, Charset.forName("UTF-8")).trim());
			broadcast(intent);
		}
	}

	private void onNotification(UUID uuid, byte[] value) {
		Intent intent = null;
		if (BLEService.NORMAL_READ_CHAR_UUID.equals(uuid)) {
			intent = newIntent("com.cynerix.BROADCAST_NORMAL_COMM_READ");
			intent.putExtra("com.cynerix.EXTRA_NORMAL_COMM_READ", value);
		} else if (BLEService.HRM_CHAR_UUID.equals(uuid)) {
			intent = newIntent("com.cynerix.BROADCAST_HRM_COMM_READS");
			intent.putExtra("com.cynerix.EXTRA_HRM_COMM_READ", value);
		} else if (BLEService.ACTIVITY_DATA_CHAR_UUID.equals(uuid)) {
			intent = newIntent("com.cynerix.BROADCAST_ACTIVITY_DATA_READ");
			intent.putExtra("com.cynerix.EXTRA_ACTIVITY_DATA_READ", value);
		}
		// Only the three notified characteristics are forwarded; others, and null values, are
		// dropped.
		if (intent != null && value != null) {
			broadcast(intent);
		}
	}

	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			DLog.e(TAG, "onConnectionStateChange status:" + status + " state:" + newState);
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				connected = true;
				broadcastConnectionState(1);
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// An abnormal disconnect sends the error first, then state 0.
				if (status != BluetoothGatt.GATT_SUCCESS) {
					broadcastError("Connection state change error", status);
				}
				connected = false;
				// Clearing lets an operation whose callback never came stop blocking requests made
				// after a reconnect.
				synchronized (operations) {
					operations.clear();
				}
				broadcastConnectionState(0);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			DLog.e(TAG, "onServicesDiscovered status:" + status);
			if (status != BluetoothGatt.GATT_SUCCESS) {
				broadcastError("Service discovery error", status);
				return;
			}
			// Queued in this order; the first starts at once when the queue is empty.
			enqueueNotification(BLEService.NORMAL_COMM_SERVICE_UUID, BLEService.NORMAL_READ_CHAR_UUID);
			enqueueNotification(BLEService.NORMAL_COMM_SERVICE_UUID, BLEService.ACTIVITY_DATA_CHAR_UUID);
			enqueueNotification(BLEService.HRM_SERVICE_UUID, BLEService.HRM_CHAR_UUID);
			// ready once the notifications are on
			enqueue(new Runnable() {
				@Override
				public void run() {
					// Runs only after the three enables have finished or been skipped, so
					// receivers can send commands with notifications already on; it then advances
					// the queue itself since it starts no GATT call.
					broadcast(newIntent(PROXIMITY + "BROADCAST_SERVICES_DISCOVERED"));
					nextOperation();
				}
			});
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			// The queue advances whatever the status; a failed enable is not retried.
			nextOperation();
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if (status != BluetoothGatt.GATT_SUCCESS) {
				DLog.e(TAG, "write error " + status);
			}
			// A failed write is only logged; the next operation still starts.
			nextOperation();
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				onValueRead(characteristic.getUuid(), characteristic.getValue());
			}
			// A failed read broadcasts nothing but still advances the queue.
			nextOperation();
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				onValueRead(characteristic.getUuid(), value);
			}
			nextOperation();
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// Notifications are not queued operations, so they do not advance the queue.
			onNotification(characteristic.getUuid(), characteristic.getValue());
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
			// The value comes as an argument on newer Android versions, from the characteristic on
			// older ones.
			onNotification(characteristic.getUuid(), value);
		}
	};
}
