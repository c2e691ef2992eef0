/*
 * Lazily created single instance that keeps a Context for the firmware upgrade. setUp stores the
 * first non-null context it receives and ignores any later ones.
 */
package com.cynerix.goup.manager;

import android.content.Context;

/**
 * Manager of the BLE firmware upgrade (Nordic DFU, see ConnectionManager.startDfuService).
 */
public class BleUpgradeManager {

	public static final String TAG = "BleUpgradeManager";

	private static BleUpgradeManager instance;

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized BleUpgradeManager getInstance() {
		if (instance == null) {
			instance = new BleUpgradeManager();
		}
		return instance;
	}

	private Context context;

	public void setUp(Context context) {
		if (this.context == null) {
			this.context = context;
		}
	}
}
