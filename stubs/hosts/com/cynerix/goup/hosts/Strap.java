/*
 * Stand-in for the heart-rate chest strap, which can't be had here: a Bluetooth LE device (see Peripheral) named
 * "Smart HRM" with the Heart Rate service. Once the app's client is connected and has turned the notifications on,
 * it sends a Heart Rate Measurement (flags, bpm) on 0x2A37 every second; to the app's BluetoothLeScanner scans
 * (the share mode of HrmSFragment) it advertises the rate as service data of 0x180D, also every second.
 *
 *   Strap strap = Strap.install(context);   // discoverable by DeviceManagerByHrm.discoverAll()
 *   strap.setHeartRate(128);
 *   strap.pump(ms);                          // runs the main looper for ms
 */
package com.cynerix.goup.hosts;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;

import com.cynerix.goup.ble.BLEService;
import com.cynerix.goup.bluetooth.byhrm.BluetoothClientServiceByHrm;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothLeScanner;

public class Strap extends Peripheral {

	private final BluetoothGattCharacteristic measurement;
	private int heartRate = 75;
	private boolean beating = false;

	public static Strap install(Context context) {
		return new Strap(context);
	}

	private Strap(Context context) {
		super(context, "D0:39:72:A2:20:02", "Smart HRM", BluetoothClientServiceByHrm.class);
		measurement = addCharacteristic(addService(BLEService.HRM_SERVICE_UUID), BLEService.HRM_CHAR_UUID,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY);
		addCharacteristic(addService(BLEService.BATT_SERVICE_UUID), BLEService.BATT_CHAR_UUID,
				BluetoothGattCharacteristic.PROPERTY_READ).setValue(new byte[] { 100 });
	}

	public void setHeartRate(int bpm) {
		heartRate = bpm;
	}

	@Override
	protected void check() {
		super.check();
		if (!beating && scanner() != null && !scanner().getScanCallbacks().isEmpty()) {
			beating = true;
			handler.postDelayed(beat, 1000);
		}
	}

	@Override
	protected void onConnected() {
		if (!beating) {
			beating = true;
			handler.postDelayed(beat, 1000);
		}
	}

	@Override
	protected void onWrite(UUID characteristic, byte[] value) {
		// the strap takes no commands
	}

	@Override
	protected byte[] advertisement() {
		byte[] name = super.advertisement();
		byte[] data = new byte[name.length + 5];
		System.arraycopy(name, 0, data, 0, name.length);
		data[name.length] = 4;
		data[name.length + 1] = 0x16; // service data, 16-bit UUID 0x180D, bpm
		data[name.length + 2] = 0x0D;
		data[name.length + 3] = 0x18;
		data[name.length + 4] = (byte) heartRate;
		return data;
	}

	private ShadowBluetoothLeScanner scanner() {
		BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
		return scanner != null ? shadowOf(scanner) : null;
	}

	private final Runnable beat = new Runnable() {
		@Override
		public void run() {
			notifyClient(measurement, new byte[] { 0, (byte) heartRate });
			ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), -55, 0);
			List<ShadowBluetoothLeScanner.ScanParams> scans = new ArrayList<ShadowBluetoothLeScanner.ScanParams>();
			if (scanner() != null) {
				scans.addAll(scanner().getActiveScans());
			}
			for (ShadowBluetoothLeScanner.ScanParams scan : scans) {
				boolean match = scan.scanFilters().isEmpty();
				for (ScanFilter filter : scan.scanFilters()) {
					match |= filter.matches(result);
				}
				if (match && scan.scanCallback() != null) {
					scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
				}
			}
			if (isConnected() || !scans.isEmpty()) {
				handler.postDelayed(this, 1000);
			} else {
				beating = false;
			}
		}
	};
}
