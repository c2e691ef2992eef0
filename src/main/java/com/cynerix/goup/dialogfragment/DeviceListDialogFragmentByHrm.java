/*
 * Shows a dialog listing the names of Bluetooth devices held by the shared DeviceManagerByHrm
 * instance and passes the tapped row's index to one registered listener. Each name is looked up by
 * device address in deviceNameValues. Devices with a null address are left out, so the reported
 * index counts rows of the shown list.
 */
package com.cynerix.goup.dialogfragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.Bundle;

import com.cynerix.goup.R;
import com.cynerix.goup.manager.DeviceManagerByHrm;

import java.util.ArrayList;
import java.util.List;

public class DeviceListDialogFragmentByHrm extends DialogFragment {

	public interface DeviceListDialogFragmentListener {
		void onDeviceSelected(int index);
	}

	/**
	 * Holds at most one callback; if it is null when a row is tapped, the selection is ignored.
	 */
	public DeviceListDialogFragmentListener listener;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		List<String> list = new ArrayList<String>();

		List<BluetoothDevice> devices = DeviceManagerByHrm.getInstance()
				.getDeviceList();
		// Skipping a device here shifts every later row up by one.
		for (BluetoothDevice device : devices) {
			String address = device.getAddress();
			if (address != null) {
				String dName = DeviceManagerByHrm.getInstance().deviceNameValues
						.get(address);
				list.add(dName);
			}
		}

		CharSequence[] cs = list.toArray(new CharSequence[list.size()]);

		// Set the dialog title
		builder.setTitle(R.string.c2_choose_your_device).setItems(cs,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The 'which' argument contains the index position of
						// the selected item
						if (listener != null) {
							// which is the row's position in cs.
							listener.onDeviceSelected(which);
						}
					}
				});

		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					// Empty handler: cancelling only closes the dialog and never notifies the
					// listener.
					public void onClick(DialogInterface dialog, int id) {
					}
				});

		return builder.create();
	}

	/**
	 * Replaces any earlier listener.
	 */
	public void addListener(DeviceListDialogFragmentListener listener) {
		this.listener = listener;
	}
}
