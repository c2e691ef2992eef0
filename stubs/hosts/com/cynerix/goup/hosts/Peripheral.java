/*
 * Stand-in for the radio side of a Bluetooth LE device (the watch and the strap, which can't be had here), over
 * Robolectric's Bluetooth shadows: it turns the phone's adapter on, answers the app's LE scans with the device's
 * advertisement, gives the app's GATT client service (which Robolectric does not create) its start command and
 * binder, accepts the client's GATT connection with the device's services, and passes what the client writes to
 * the device, which answers with notifications. Everything runs on the main looper: the hook below runs whenever
 * the looper goes idle after a message, and pump(ms) runs it at once and then idles the looper for ms.
 */
package com.cynerix.goup.hosts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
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
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.MessageQueue;

import com.cynerix.goup.ble.BLEService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

public abstract class Peripheral {

	private static final String EXTRA_ADDRESS = "no.nordicsemi.android.nrftoolbox.proximity.EXTRA_DEVICE_ADDRESS";

	protected final Application app;
	protected final BluetoothDevice device;
	protected final Handler handler = new Handler(Looper.getMainLooper());
	protected final BluetoothAdapter adapter;
	private final Class<? extends Service> clientClass;
	private final Service client;
	private final List<BluetoothGattService> services = new ArrayList<BluetoothGattService>();
	private final Set<Object> scans = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
	private final Set<Intent> starts = Collections.newSetFromMap(new IdentityHashMap<Intent, Boolean>());
	private int startId = 0;
	private BluetoothGatt gatt, linking;
	private BluetoothGattCallback appCallback;

	protected Peripheral(Context context, String address, String name, Class<? extends Service> clientClass) {
		app = (Application) context.getApplicationContext();
		adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(true);
		device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setGattConnectionInterceptor(this::onNewGatt);
		this.clientClass = clientClass;
		client = Robolectric.buildService(clientClass).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, clientClass),
				new ComponentName(app, clientClass), client.onBind(null));
		Looper.getMainLooper().getQueue().addIdleHandler(new MessageQueue.IdleHandler() {
			@Override
			public boolean queueIdle() {
				if (RuntimeEnvironment.getApplication() != app) {
					return false; // a device of an earlier test
				}
				check();
				return true;
			}
		});
	}

	/** Answers new scans and delivers the client service's start commands; then runs the main looper for ms. */
	public void pump(long ms) {
		check();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	public BluetoothDevice getDevice() {
		return device;
	}

	public boolean isConnected() {
		return gatt != null && !shadowOf(gatt).isClosed();
	}

	protected BluetoothGattService addService(UUID uuid) {
		BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		services.add(service);
		return service;
	}

	protected BluetoothGattCharacteristic addCharacteristic(BluetoothGattService service, UUID uuid, int properties) {
		BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
				BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
		if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
			characteristic.addDescriptor(new BluetoothGattDescriptor(BLEService.CLIENT_CHARACTERISTIC_CONFIG_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
		}
		service.addCharacteristic(characteristic);
		return characteristic;
	}

	/** The advertisement: flags and the complete local name. */
	protected byte[] advertisement() {
		byte[] name = device.getName().getBytes();
		byte[] data = new byte[5 + name.length];
		data[0] = 2;
		data[1] = 0x01;
		data[2] = 0x06;
		data[3] = (byte) (name.length + 1);
		data[4] = 0x09;
		System.arraycopy(name, 0, data, 5, name.length);
		return data;
	}

	protected void check() {
		List<BluetoothAdapter.LeScanCallback> callbacks = new ArrayList<BluetoothAdapter.LeScanCallback>(shadowOf(adapter).getLeScanCallbacks());
		scans.retainAll(callbacks);
		for (BluetoothAdapter.LeScanCallback callback : callbacks) {
			if (scans.add(callback)) {
				callback.onLeScan(device, -60, advertisement());
			}
		}
		for (Intent intent : shadowOf(app).getAllStartedServices()) {
			if (intent.getComponent() != null && clientClass.getName().equals(intent.getComponent().getClassName())
					&& intent.hasExtra(EXTRA_ADDRESS) && starts.add(intent)) {
				client.onStartCommand(intent, 0, ++startId);
			}
		}
	}

	/** Sends a notification of the characteristic to the connected client. */
	protected void notifyClient(BluetoothGattCharacteristic characteristic, byte[] value) {
		if (isConnected()) {
			appCallback.onCharacteristicChanged(gatt, characteristic, value.clone());
		}
	}

	/** The device drops the connection. */
	protected void disconnect() {
		if (isConnected()) {
			shadowOf(gatt).notifyDisconnection(device.getAddress());
		}
	}

	protected void onConnected() {
	}

	protected void onDisconnected() {
	}

	/** A value the client wrote to a characteristic of the device. */
	protected abstract void onWrite(UUID characteristic, byte[] value);

	private void onNewGatt(final BluetoothGatt newGatt) {
		if (linking != null && !shadowOf(linking).isClosed()) {
			return; // taken: a device in a connection does not advertise, another central does not reach it
		}
		linking = newGatt;
		final ShadowBluetoothGatt shadow = shadowOf(newGatt);
		for (BluetoothGattService service : services) {
			shadow.addDiscoverableService(service);
			for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
				shadow.allowCharacteristicNotification(characteristic);
			}
		}
		final BluetoothGattCallback callback = shadow.getGattCallback();
		shadow.setGattCallback(new Relay(callback));
		// the link comes up after connectGatt has returned
		handler.post(new Runnable() {
			@Override
			public void run() {
				gatt = newGatt;
				appCallback = callback;
				shadow.notifyConnection(device.getAddress());
				onConnected();
			}
		});
	}

	// passes the GATT events to the client's callback; writes also go to the device
	private class Relay extends BluetoothGattCallback {

		private final BluetoothGattCallback to;

		Relay(BluetoothGattCallback to) {
			this.to = to;
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			if (newState == BluetoothProfile.STATE_DISCONNECTED && g == gatt) {
				gatt = null;
				linking = null;
				onDisconnected();
			}
			to.onConnectionStateChange(g, status, newState);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			to.onServicesDiscovered(g, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
			to.onDescriptorWrite(g, descriptor, status);
		}

		@SuppressWarnings("deprecation")
		@Override
		public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
			to.onCharacteristicRead(g, characteristic, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
			final UUID uuid = characteristic.getUuid();
			final byte[] value = characteristic.getValue().clone();
			to.onCharacteristicWrite(g, characteristic, status);
			handler.post(new Runnable() {
				@Override
				public void run() {
					onWrite(uuid, value);
				}
			});
		}
	}
}
