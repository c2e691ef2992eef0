package com.cynerix.goup.bluetooth;

import com.cynerix.goup.bluetooth.byhrm.BluetoothClientServiceByHrm;

/**
 * GATT client of the watch: the same client as the strap's, as a service of its own (the watch and the strap are
 * connected at once) whose broadcasts carry their own actions, received by DeviceManager.
 */
public class BluetoothClientService extends BluetoothClientServiceByHrm {

	/** Put before the action of every broadcast of the watch's client. */
	public static final String ACTION_PREFIX = "com.cynerix.goup.watch.";

	@Override
	protected String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
