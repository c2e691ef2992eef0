/*
 * An Android Service that can host a GATT server publishing an ANCS-style notification service and
 * the standard Immediate Alert service. The lifecycle callbacks only log. onStartCommand asks the
 * system to restart the service with its last intent, and onBind returns null. The
 * bluetoothGattServer field is the shared state. openGattServer creates the server lazily with
 * gattServerCallbacks and registers the ANCS service. closeGattServer tears it down and resets the
 * field, so a later open builds everything again. Both add methods do nothing until the server
 * exists, and every server callback only logs what it receives.
 */
package com.cynerix.goup.bluetooth;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.cynerix.goup.util.DLog;

import java.util.UUID;

/**
 * 本端为服务器端、对端为客户端时的动作、ANCS发送用クラス
 */
@SuppressLint("NewApi")
public class BluetoothServerService extends Service {

	/**
	 * Log tag taken from the class's simple name, shared by the DLog and Log calls below.
	 */
	public final static String TAG = BluetoothServerService.class.getSimpleName();
	/** ANCSクライアントへの公開Service UUID */
	public final static UUID	ANCS_SERVICE_UUID = UUID.fromString("7905F431-B5CE-4E99-A40F-4B1E122D00D0");
	/** Notification Source */
	public final static UUID	NOTIFICATION_SOURCE_UUID = UUID.fromString("9FBF120D-6301-42D9-8C58-25E699A21DBD");
	/** Control Point */
	public final static UUID	CONTROL_POINT_UUID = UUID.fromString("69D1D8F3-45E1-49A8-9821-9BBDFDAAD9D9");
	/** Data Source */
	public final static UUID	DATA_SOURCE_UUID = UUID.fromString("22EAC6E9-24D6-4BB5-BE44-B36ACE7C7BFB");
	/** Immediate Alert */
	public final static UUID	IMMEIDIATE_ALERT_SERVICE_UUID = UUID.fromString("00001802-0000-1000-8000-00805f9b34fb");
	/** Alert Level */
	private final static UUID	ALERT_LEVEL_CHARACTERISTIC_UUID = UUID.fromString("00002A06-0000-1000-8000-00805f9b34fb");

    // 通知等のサーバー接続用
    private BluetoothGattServer bluetoothGattServer;

	@Override
	public void onCreate() {
		super.onCreate();
		DLog.e(TAG, "onCreate() executed");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		DLog.e(TAG, "onStartCommand() executed");
		// START_REDELIVER_INTENT means that if the process is killed after this returns, the
		// system restarts the service and passes the last intent again.
		return START_REDELIVER_INTENT;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		DLog.e(TAG, "onDestroy() executed");
	}

	@Override
	public void onRebind(Intent intent) {
		DLog.e(TAG, "onRebind");
		return;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		DLog.e(TAG, "onUnbind");
		// Returning true asks the system to call onRebind, rather than onBind, when clients bind
		// again after all of them have unbound.
		return true;
	}

	@Override
	public IBinder onBind(Intent intent) {
		DLog.e(TAG, "onBind");
		// A null binder gives binding clients no interface to call.
		return null;
	}

	private void openGattServer(Context context) {
		DLog.e(TAG, "openGattServer");

		// The null check makes repeated calls harmless: while a server is open, no second server
		// is opened and the ANCS service is not added again.
		if (bluetoothGattServer == null) {
		    BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
			bluetoothGattServer = bluetoothManager.openGattServer(context, gattServerCallbacks);

			// ANCSのサービスを登録
			addAncsService();
		}
	}

	private void closeGattServer() {
		Log.e(TAG, "closeGattServer");

		if (bluetoothGattServer != null) {
			// Services are cleared before close, and the field is nulled afterwards, so the next
			// openGattServer creates a fresh server and registers the services again.
			bluetoothGattServer.clearServices();
			bluetoothGattServer.close();
			bluetoothGattServer = null;
		}
	}

	/**
	 * Handed to openGattServer, and the framework calls it for every remote client. Each override
	 * only logs the device name or status. A handler that should react to requests has to be
	 * written here.
	 */
	BluetoothGattServerCallback gattServerCallbacks = new BluetoothGattServerCallback() {

		@Override
		public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset,
				BluetoothGattCharacteristic characteristic) {
			DLog.e(TAG, "onCharacteristicWriteRequest:" + device.getName());
		}

		@Override
		public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic,
				boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
			DLog.e(TAG, "onCharacteristicWriteRequest:" + device.getName());
		}

		@Override
		public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
			DLog.e(TAG, "onServiceConnectionStateChange(A)" + device.getName());
			String stateString = "";
			// Maps newState to a readable label for the log. Any value outside these four cases
			// leaves the label empty.
			switch (newState) {
			case BluetoothProfile.STATE_CONNECTED:
				stateString = "STATE_CONNECTED";
				break;
			case BluetoothProfile.STATE_DISCONNECTED:
				stateString = "STATE_DISCONNECTED";
				break;
			case BluetoothProfile.STATE_CONNECTING:
				stateString = "STATE_CONNECTING";
				break;
			case BluetoothProfile.STATE_DISCONNECTING:
				stateString = "STATE_DISCONNECTING";
				break;
			}
        	Log.e(TAG, "status:" + status + " state:" + stateString);
		}

		@Override
		public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattDescriptor descriptor) {
			DLog.e(TAG, "onDescriptorReadRequest(A)" + device.getName());
		}

		@Override
		public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor,
				boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
			DLog.e(TAG, "onExecuteWrite(A)" + device.getName());
		}

		@Override
		public void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute) {
			DLog.e(TAG, "onExecuteWrite(A)" + device.getName());
		}

		@Override
		public void onServiceAdded(int status, BluetoothGattService service) {
			DLog.e(TAG, "onServiceAdded(A) status:" + status);
		}
	};

	/**
	 * Alert levels written as one unsigned byte. HIGH_ALERT, 0x02, is the initial value of the
	 * Alert Level characteristic.
	 */
	private static final int NO_ALERT = 0x00;
	private static final int HIGH_ALERT = 0x02;
	/**
	 * ANCSサービスを彼側に追加
	 */
	private void addAncsService() {
		Log.e(TAG, "addAncsService(A)");
		if (bluetoothGattServer != null) {
			Log.e(TAG, "addAncsService(B)");

			// Checking by UUID first keeps the same service from being registered twice on one
			// server.
			if (bluetoothGattServer.getService(ANCS_SERVICE_UUID) == null) {
				Log.e(TAG, "addAncsService(C)");

				// Notification Source and Data Source are notify-only characteristics with read
				// permission. Control Point takes plain writes, which arrive in
				// onCharacteristicWriteRequest.
				final BluetoothGattCharacteristic notificationSource = new BluetoothGattCharacteristic(NOTIFICATION_SOURCE_UUID,
						BluetoothGattCharacteristic.PROPERTY_NOTIFY,
						BluetoothGattCharacteristic.PERMISSION_READ);
				final BluetoothGattCharacteristic controlPoint = new BluetoothGattCharacteristic(CONTROL_POINT_UUID,
						BluetoothGattCharacteristic.PROPERTY_WRITE,
						BluetoothGattCharacteristic.PERMISSION_WRITE);
				final BluetoothGattCharacteristic dataSource = new BluetoothGattCharacteristic(DATA_SOURCE_UUID,
						BluetoothGattCharacteristic.PROPERTY_NOTIFY,
						BluetoothGattCharacteristic.PERMISSION_READ);

				final BluetoothGattService ancsService = new BluetoothGattService(ANCS_SERVICE_UUID,
						BluetoothGattService.SERVICE_TYPE_PRIMARY);
				ancsService.addCharacteristic(notificationSource);
				ancsService.addCharacteristic(controlPoint);
				ancsService.addCharacteristic(dataSource);

				// addService works asynchronously, and its outcome is reported later to
				// onServiceAdded with a status code.
				bluetoothGattServer.addService(ancsService);
			}
		}
	}

	/**
	 * 即時警告サービスを追加
	 */
	private void addImmediateAlertService() {
	    Log.e(TAG, "addImmediateAlertService(A)");
	    if (bluetoothGattServer != null) {
	        if (bluetoothGattServer.getService(IMMEIDIATE_ALERT_SERVICE_UUID) == null) {
	            Log.e(TAG, "addImmediateAlertService(B)");
	            // Clients can only write without response to Alert Level, so no reply is expected
	            // for these writes.
	            final BluetoothGattCharacteristic alertLevel = new BluetoothGattCharacteristic(ALERT_LEVEL_CHARACTERISTIC_UUID,
	                                                                                           BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
	                                                                                           BluetoothGattCharacteristic.PERMISSION_WRITE);
				// Stores the value 2 as FORMAT_UINT8 at offset 0, so the local value of the
				// characteristic is the single byte 0x02.
				alertLevel.setValue(HIGH_ALERT, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
				final BluetoothGattService immediateAlertService = new BluetoothGattService(IMMEIDIATE_ALERT_SERVICE_UUID,
						BluetoothGattService.SERVICE_TYPE_PRIMARY);
				immediateAlertService.addCharacteristic(alertLevel);
				bluetoothGattServer.addService(immediateAlertService);
	        }
	    }
	}
}
