/*
 * Thin facade over SettingsManager: each method hands its arguments straight to
 * SettingsManager.getInstance() and returns whatever that returns, so the parsing of received byte
 * arrays and the per-user settings and calibration storage all live there.
 */
package com.cynerix.goup.manager;

import android.content.Context;

import com.cynerix.goup.model.Calibration;
import com.cynerix.goup.model.Settings;
import com.cynerix.goup.model.User;

public class NCSettingsManager {

	private static NCSettingsManager instance = null;
	private Context context;

	/**
	 * Synchronized so that two threads arriving while instance is null cannot each build a
	 * separate object.
	 */
	public static synchronized NCSettingsManager getInstance() {
		if (instance == null) {
			instance = new NCSettingsManager();
		}
		return instance;
	}

	public void parseData(byte[] data) {
		SettingsManager.getInstance().parseData(data);
	}

	public void parseAllSettingsData(byte[] data) {
		SettingsManager.getInstance().parseAllSettingsData(data);
	}

	public void addSettings(Settings settings, User user) {
		SettingsManager.getInstance().addSettings(settings, user);
	}

	public void addCalibration(User user) {
		SettingsManager.getInstance().addCalibration(user);
	}

	public Settings loadSettings(User user) {
		return SettingsManager.getInstance().loadSettings(user);
	}

	public Calibration loadCalibration(User user) {
		return SettingsManager.getInstance().loadCalibration(user);
	}

	public void save(Settings settings, User user) {
		SettingsManager.getInstance().save(settings, user);
	}

	public void parseStride(byte[] data) {
		SettingsManager.getInstance().parseStride(data);
	}

	/**
	 * The overload is picked by the static argument type: a Calibration goes here, and a Settings
	 * goes to the save above.
	 */
	public void save(Calibration calibration, User user) {
		SettingsManager.getInstance().save(calibration, user);
	}
}
