/*
 * Singleton facade over DeviceInfoManager: each device-info method forwards its arguments
 * unchanged to DeviceInfoManager.getInstance() and returns that result, so lookups, updates and
 * unlinking behave exactly as they do there.
 */
package com.cynerix.goup.manager;

import android.content.Context;

import com.cynerix.goup.model.DeviceInfo;
import com.cynerix.goup.model.User;

public class NCDeviceInfoManager {

	private static NCDeviceInfoManager instance;
	private Context context;

	public static synchronized NCDeviceInfoManager getInstance() {
		if (instance == null) {
			instance = new NCDeviceInfoManager();
		}
		return instance;
	}

	/**
	 * Only the first non-null context is kept; later calls cannot replace it.
	 */
	public void setUp(Context context) {
		if (this.context == null) {
			this.context = context;
		}
	}

	public void updateDeviceInfo(DeviceInfo deviceInfo, User user) {
		DeviceInfoManager.getInstance().updateDeviceInfo(deviceInfo, user);
	}

	public DeviceInfo getDeviceInfo(String deviceID) {
		return DeviceInfoManager.getInstance().getDeviceInfo(deviceID);
	}

	public DeviceInfo getDeviceInfo(User user) {
		return DeviceInfoManager.getInstance().getDeviceInfo(user);
	}

	/**
	 * The parameter named address is passed on as the device ID.
	 */
	public User getUserByDeviceID(String address) {
		return DeviceInfoManager.getInstance().getUserByDeviceID(address);
	}

	public void unlinkDevice(DeviceInfo deviceInfo) {
		DeviceInfoManager.getInstance().unlinkDevice(deviceInfo);
	}

	public DeviceInfo loadDeviceInfo(User user) {
		return DeviceInfoManager.getInstance().loadDeviceInfo(user);
	}
}
